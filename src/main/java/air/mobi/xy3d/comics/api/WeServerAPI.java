/*
 * Static client for the app's JSON-over-HTTP server API. Each public call builds a form parameter
 * map, tags the request, and cancels any queued request that has the same tag. It then sets a
 * Volley retry policy, adds the request to the shared queue from CommicApplication and starts that
 * queue. URLs are built from the WeFileManager config, either apiBaseUrl() plus "/" or
 * getSocialBaseUrl(). Some calls wrap the caller's listener to check the reply's "result" code
 * against the constants below, hand file uploads to WeUploadMgr, and route failures through
 * handleErrorCode or tokenInvalid, which post EventBus events. The class holds no state of its
 * own, so every request's lifetime is governed only by its tag in the shared queue.
 */
package air.mobi.xy3d.comics.api;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.SnsEventMsg;
import air.mobi.xy3d.comics.event.UIEventMsg;
import air.mobi.xy3d.comics.file.WeFileManager;
import air.mobi.xy3d.comics.helper.ToastHelper;
import air.mobi.xy3d.comics.helper.Util;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.player.WePlayerMgr;

import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectPostRequest;
import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method is static. Requests are told apart only by their Volley tag: a new call cancels the
 * pending request that carries exactly the same tag string, and leaves other tags alone.
 */
public class WeServerAPI {

	/**
	 * Codes matched against the integer "result" field of server replies, or passed to
	 * handleErrorCode. NetWorkError and UNKNOWNERROR sit outside the 326xx/327xx server range.
	 */
	public static final int NetWorkError = 500;
	public static final int UNKNOWNERROR = 100000;
	/**
	 * A reply counts as a success only when it has a "result" key equal to 0. The upload methods
	 * check this before they touch any other field.
	 */
	public static final int API_ResultOK = 0;
	/**
	 * Code 32600 is handled in two ways. The avatar uploads treat it as an expired session and
	 * call tokenInvalid, while handleErrorCode maps it to a login failure event.
	 */
	public static final int IllegalRequest = 32600;
	public static final int MethodNotExist = 32601;
	public static final int IllegalParameter = 32602;
	public static final int InternalError = 32603;	
	public static final int Registered = 32604;
	public static final int	Binded = 32605;
	public static final int VertificationSendFailed = 32606;
	public static final int WrongPassword = 32607;
	public static final int WrongVertification = 32608;
	public static final int	VertificationExpired = 32609;		
	public static final int AccountNotExist = 32610;
	public static final int DataParseError = 32700;
	
	
	/**
	 * Registers a push client token on two servers: the main API and the social server. Both
	 * requests fire independently, and their outcome is only logged or ignored, so the caller gets
	 * no result.
	 */
	public static void uploadClientId(String accountId, String token)
	{
		// Without a prepared config the base URLs cannot be read, so the call returns before
		// building any URL.
		if(!WeFileManager.getInstance().getconfig().isConfigPrepared()){
			LogHelper.e("uploadClientId", "config file not prepared client id will not upload");
			return;
		}
		// Both values must be non-empty; otherwise nothing is sent and nothing is logged.
		if(!TextUtils.isEmpty(accountId) && !TextUtils.isEmpty(token))
		{
			// Resolves to the private five-argument overload; the listeners here only write a log
			// line on success or on failure.
			uploadClientId(
					new Response.Listener<JSONObject>() {
				        @Override
				        public void onResponse(JSONObject res) {
				        	LogHelper.w("updateClientId", "update cid suc");
				        }
				    }, 
				    new Response.ErrorListener() {
				        @Override
				        public void onErrorResponse(VolleyError error) {
				        	LogHelper.w("updateClientId", "update cid fail");
				        }
				    },
				    accountId,
				    token
		    );
			
			// Second registration with the social server. Its empty listeners drop both success
			// and error silently.
			uploadClientIdForLocal(new Response.Listener<JSONObject>() {
			        @Override
			        public void onResponse(JSONObject res) {
			        }
			    }, 
			    new Response.ErrorListener() {
			        @Override
			        public void onErrorResponse(VolleyError error) {
			        }
			    },
			    accountId,
			    token
	    );
		}
	}
	
	/**
	 * Sends apptoken and token to push_notification.json with a short timeout, because a slow
	 * reply here only delays a log line.
	 */
	private static void uploadClientId(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String accountId, String token)
	{			   
		// Fixed tag, so a second registration made while the first is still queued cancels the
		// first, whatever the account.
		String mTag = "updateclientId";
		CommicApplication.getHttpQueue().cancelAll(mTag);
		String url = WeFileManager.getInstance().getconfig().apiBaseUrl() + "/"
					+ "push_notification.json";
	    Map<String, String> params = new HashMap<String, String>();
		params.put("apptoken", accountId);
	    params.put("token", token);
	    JsonObjectPostRequest request = new JsonObjectPostRequest(url, listener, errorListener, params);
	    // Timeout is in milliseconds: 2000 by default and 500 on Wi-Fi. With one retry and
	    // Volley's default backoff multiplier of 1, a Wi-Fi attempt that times out at 500 ms is
	    // retried once with a 1000 ms timeout.
	    int timeout = 2000;
	    if(Util.isWifi(CommicApplication.getContext())){
	    	timeout = 500;
	    }
	      RetryPolicy retryPolicy = new DefaultRetryPolicy(
	              timeout,
	              1,
	              DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
	      request.setRetryPolicy(retryPolicy);
	    request.setTag(mTag);
	    CommicApplication.getHttpQueue().add(request);
	    CommicApplication.getHttpQueue().start();
	}
	
	/**
	 * Probes connectivity by posting to netcheck.json. The caller's listeners decide what a
	 * success or failure means.
	 */
	public static void netCheck(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
	{			   
		String mTag = "netcheck";
		CommicApplication.getHttpQueue().cancelAll(mTag);
		String url = WeFileManager.getInstance().getconfig().apiBaseUrl() + "/"
					+ "netcheck.json";
	    // No form parameters are sent; the request carries an empty POST body from the map's point
	    // of view.
	    Map<String, String> params = null;
	    JsonObjectPostRequest request = new JsonObjectPostRequest(url, listener, errorListener, params);
	    // Longer than the push timeouts: 5000 ms, or 2500 ms on Wi-Fi, again with one retry.
	    int timeout = 5000;
	    if(Util.isWifi(CommicApplication.getContext())){
	    	timeout = 2500;
	    }
	    RetryPolicy retryPolicy = new DefaultRetryPolicy(
	    		timeout,
	    		1,
	    		DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
	    request.setRetryPolicy(retryPolicy);
	    request.setTag(mTag);
	    CommicApplication.getHttpQueue().add(request);
	    CommicApplication.getHttpQueue().start();
	}
	
	/**
	 * Posts a feedback message with the contact name. The tag includes the name, so only a repeat
	 * from the same contact cancels a pending one.
	 */
	public static void discuss(String name, String comment, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
	{
		String mTag = "discuss|"+name;
		CommicApplication.getHttpQueue().cancelAll(mTag);
		String url = WeFileManager.getInstance().getconfig().apiBaseUrl() + "/"
				+ "discuss.json";
		Map<String, String> params = new HashMap<String, String>();
		params.put("contact", name);
		params.put("message", comment);
		JsonObjectPostRequest request = new JsonObjectPostRequest(url, listener,
				errorListener, params);
		request.setTag(mTag);
		// The 10 s timeout with zero retries used by most calls below: one attempt, and on timeout
		// the error listener fires.
		RetryPolicy retryPolicy = new DefaultRetryPolicy(10 * 1000, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);
		CommicApplication.getHttpQueue().add(request);
		CommicApplication.getHttpQueue().start();
	}
		

	/**
	 * Reports a login attempt. Requests are keyed per account, so two accounts can log at the same
	 * time.
	 */
	public static void loginlogs(String account, String name, String logintype,String message, 
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		String mTag = "loginlogs|" + account;
		CommicApplication.getHttpQueue().cancelAll(mTag);
		String url = WeFileManager.getInstance().getconfig().apiBaseUrl() + "/"
				+ "loginlogs.json";
		Map<String, String> params = new HashMap<String, String>();
		params.put("account", account);
		params.put("name", name);
		params.put("logintype", logintype);
		params.put("message", message);
		JsonObjectPostRequest request = new JsonObjectPostRequest(url, listener,
				errorListener, params);
		request.setTag(mTag);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(10 * 1000, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);
		CommicApplication.getHttpQueue().add(request);
		CommicApplication.getHttpQueue().start();
	}

	/**
	 * Posts the caller's map as the registration form; accountInfo is expected to carry "uid",
	 * which only feeds the tag.
	 */
	public static void newRegister(Map<String, String> accountInfo, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		// If "uid" is absent, string concatenation yields the tag "newRegister|null", which still
		// works as a unique-ish key.
		String mTag = "newRegister|"+(String)accountInfo.get("uid");
		CommicApplication.getHttpQueue().cancelAll(mTag);
		String url = WeFileManager.getInstance().getconfig().apiBaseUrl() + "/"
				+ "newregister.json";
		// These two entries are written into the caller's own map, so after this call accountInfo
		// also contains appid and apptok.
		accountInfo.put("appid", "YOUR_APP_ID");
		accountInfo.put("apptok", "YOUR_APP_TOKEN");
		JsonObjectPostRequest request = new JsonObjectPostRequest(url, listener,
				errorListener, accountInfo);
		request.setTag(mTag);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(10 * 1000, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);
		CommicApplication.getHttpQueue().add(request);
		CommicApplication.getHttpQueue().start();	
	}

	/**
	 * The parameter named weiboUID is sent under the form key "token"; the same pattern appears in
	 * login below.
	 */
	public static void newLogin(String weiboUID,Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
	{

		String mTag = "newLogin|"+weiboUID;
		CommicApplication.getHttpQueue().cancelAll(mTag);
		String url = WeFileManager.getInstance().getconfig().apiBaseUrl() + "/"
				+ "newlogin.json";		
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", weiboUID);
		JsonObjectPostRequest request = new JsonObjectPostRequest(url, listener,
				errorListener, params);		
		request.setTag(mTag);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(10 * 1000, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);		
		CommicApplication.getHttpQueue().add(request);
		CommicApplication.getHttpQueue().start();
	}


	/**
	 * Posts bindInfo unchanged as the form body; like newRegister, its "uid" entry is only used to
	 * build the tag.
	 */
	public static void bind(Map<String,String> bindInfo,Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
	{
		String mTag = "bind|"+(String)bindInfo.get("uid");
		CommicApplication.getHttpQueue().cancelAll(mTag);
		String url = WeFileManager.getInstance().getconfig().apiBaseUrl() + "/"
				+ "bind.json";		
		JsonObjectPostRequest request = new JsonObjectPostRequest(url, listener,
				errorListener, bindInfo);
		request.setTag(mTag);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(10 * 1000, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);		
		CommicApplication.getHttpQueue().add(request);
		CommicApplication.getHttpQueue().start();
	}

	/**
	 * The tag is keyed on unbindsnstype, so pending unbinds for different values of it do not
	 * cancel each other.
	 */
	public static void unbind(String callerToken,String bindsnstype,String unbindsnstype, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
	{
		String mTag = "unbind|"+unbindsnstype;
		CommicApplication.getHttpQueue().cancelAll(mTag);
		String url = WeFileManager.getInstance().getconfig().apiBaseUrl() + "/"
				+ "unbind.json";		
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", callerToken);
		// As the code stands, bindsnstype is sent as "type" and unbindsnstype as "uid".
		params.put("type", bindsnstype);
		params.put("uid", unbindsnstype);
		JsonObjectPostRequest request = new JsonObjectPostRequest(url, listener,
				errorListener, params);		
		request.setTag(mTag);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(10 * 1000, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);		
		CommicApplication.getHttpQueue().add(request);
		CommicApplication.getHttpQueue().start();
	}

	/**
	 * Sets a password with a verification code; keyed per uid.
	 */
	public static void setpwd(String token, String type, String uid, String pwd, String code,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
	{
		String mTag = "setpwd|" + uid;
		CommicApplication.getHttpQueue().cancelAll(mTag);
		String url = WeFileManager.getInstance().getconfig().apiBaseUrl() + "/"
				+ "setpwd.json";
		Map<String, String> params = new HashMap<String, String>();
		// A null token is left out of the form entirely rather than sent as a value, so callers
		// without a session can still use this call.
		if(token != null)
			params.put("token", token);
		params.put("type", type);
		params.put("uid", uid);
		params.put("pwd", pwd);
		params.put("code", code);
		
		JsonObjectPostRequest request = new JsonObjectPostRequest(url, listener,
				errorListener, params);		
		request.setTag(mTag);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(10 * 1000, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);		
		CommicApplication.getHttpQueue().add(request);
		CommicApplication.getHttpQueue().start();
	}

	/**
	 * Requests a templated text message for a mobile number; the tag is per number, so repeated
	 * taps for one number cancel the earlier pending send.
	 */
	public static void yp_tplsend(String type, String mobile, String status,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
	{
		String mTag = "yp_tplsend|" + mobile;
		CommicApplication.getHttpQueue().cancelAll(mTag);
		String url = WeFileManager.getInstance().getconfig().apiBaseUrl() + "/"
				+ "yp_tplsend.json";
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", type);
		params.put("mobile", mobile);
		params.put("status", status);
		
		JsonObjectPostRequest request = new JsonObjectPostRequest(url, listener,
				errorListener, params);
		request.setTag(mTag);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(10 * 1000, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);
		CommicApplication.getHttpQueue().add(request);
		CommicApplication.getHttpQueue().start();
	}

	/**
	 * The list is a pre-serialized string. The argument order differs from the callee, so list,
	 * type and token are reordered here.
	 */
	public static void saveFriends(String list,String userToken, String type, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
	{
		// Six arguments select the private saveFriendsOrFollows overload, which sends "snsmap" and
		// the given type, not the public one with "map" and "weibo".
		saveFriendsOrFollows(true, list, type, userToken, listener, errorListener);
	}
	
	/**
	 * Same as saveFriends, but it goes to save_follows.json with its own tag prefix.
	 */
	public static void saveFollows(String list,String userToken, String type,Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
	{
		saveFriendsOrFollows(false, list, type, userToken, listener, errorListener);
	}

	/**
	 * Registers a uid with register.json; the per-uid tag stops a double submit from sending twice
	 * while the first is queued.
	 */
	public static void registerAccount(String weiboUID,Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
		String mTag = "register|"+weiboUID;
		CommicApplication.getHttpQueue().cancelAll(mTag);
		String url = WeFileManager.getInstance().getconfig().apiBaseUrl() + "/"
				+ "register.json";
		Map<String, String> params = new HashMap<String, String>();
		params.put("udid", "");
		params.put("uid", weiboUID);
		JsonObjectPostRequest request = new JsonObjectPostRequest(url, listener,
				errorListener, params);
		request.setTag(mTag);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(10 * 1000, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);
		CommicApplication.getHttpQueue().add(request);
		CommicApplication.getHttpQueue().start();		
	}
	
	/**
	 * Older login endpoint, parallel to newLogin. It uses a different tag prefix, so the two never
	 * cancel each other.
	 */
	public static void login(String weiboUID,Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
	{

		String mTag = "login|"+weiboUID;
		CommicApplication.getHttpQueue().cancelAll(mTag);
		String url = WeFileManager.getInstance().getconfig().apiBaseUrl() + "/"
				+ "login.json";		
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", weiboUID);
		JsonObjectPostRequest request = new JsonObjectPostRequest(url, listener,
				errorListener, params);		
		request.setTag(mTag);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(10 * 1000, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);		
		CommicApplication.getHttpQueue().add(request);
		CommicApplication.getHttpQueue().start();
	}

	/**
	 * Fetches avatar data for accountID, optionally scoped to another account name.
	 */
	public static void getAvatar(String accountID ,String name,Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
		// A null name becomes "" in the tag, so calls with null and with "" share one tag and
		// cancel each other.
		String mTag = "get_avatar|" + accountID + "|" + (name == null ? "" : name);
		CommicApplication.getHttpQueue().cancelAll(mTag);
		String url = WeFileManager.getInstance().getconfig().apiBaseUrl() + "/"
				+ "get_avatar.json";
		LogHelper.e("Player", "getAvatar account: " + name);
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", accountID);
		// The "account" key is only present when a name is given; the server receives just the
		// token otherwise.
		if(name != null)
			params.put("account", name);
		JsonObjectPostRequest request = new JsonObjectPostRequest(url, listener,
				errorListener, params);
		request.setTag(mTag);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(10 * 1000, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);
		CommicApplication.getHttpQueue().add(request);
		CommicApplication.getHttpQueue().start();		
	}

	/**
	 * Loads the friend list from friendsnew.json for the given token, keyed per token.
	 */
	public static void friends(String accountID,Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
		LogHelper.e("Player", "getAvatar friends");
		String mTag = "friends|" + accountID;
		CommicApplication.getHttpQueue().cancelAll(mTag);
		String url = WeFileManager.getInstance().getconfig().apiBaseUrl() + "/"
				+ "friendsnew.json";
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", accountID);
		
		LogHelper.d("Player", "request friends url: " + url);
		JsonObjectPostRequest request = new JsonObjectPostRequest(url, listener,
				errorListener, params);
		request.setTag(mTag);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(10 * 1000, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);
		CommicApplication.getHttpQueue().add(request);
		CommicApplication.getHttpQueue().start();		
	}

	/**
	 * Same request shape as friends, but sent to the social server under the "/relationship/"
	 * path.
	 */
	public static void nienieFriends(String accountID,Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
		LogHelper.e("Player", "get nienie friends");
		String mTag = "nieniefriends|" + accountID;
		CommicApplication.getHttpQueue().cancelAll(mTag);
		String url = WeFileManager.getInstance().getconfig().getSocialBaseUrl() + "/relationship/"
				+ "nienie_friends.json";
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", accountID);
		
		LogHelper.d("Player", "request nienie friends url: " + url);
		JsonObjectPostRequest request = new JsonObjectPostRequest(url, listener,
				errorListener, params);
		request.setTag(mTag);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(10 * 1000, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);
		CommicApplication.getHttpQueue().add(request);
		CommicApplication.getHttpQueue().start();		
	}


	/**
	 * Asks share counts for several comics in one request; keyed per user token, so only the
	 * latest list for a user stays pending.
	 */
	public static void getShareNumberByComicIdxs(String userToken, List<String> comicIDList,Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
	{
		String mTag = "getShareNumber|" + userToken;
		CommicApplication.getHttpQueue().cancelAll(mTag);
		String url = WeFileManager.getInstance().getconfig().apiBaseUrl() + "/"
				+ "get_share_number.json";
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", userToken);
		
		// Gson turns the list into a JSON array string, e.g. ["12","34"], which is then sent as a
		// single form field.
		String comicIDString = new Gson().toJson(comicIDList);
		params.put("newComiclist", comicIDString);
		
		JsonObjectPostRequest request = new JsonObjectPostRequest(url, listener,
				errorListener, params);
		request.setTag(mTag);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(10 * 1000, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);
		CommicApplication.getHttpQueue().add(request);
		CommicApplication.getHttpQueue().start();		
		
	}
	
	/**
	 * Public variant: the second argument is the token and the third the list, sent as "map" with
	 * the type fixed to "weibo". It shares tags with the private overload, so each can cancel the
	 * other's pending request.
	 */
	public static void saveFriendsOrFollows(boolean friend, String userToken, String list,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		String mTag, url;
		if (friend) {
			mTag = "save_friends|" + userToken;
			url = WeFileManager.getInstance().getconfig().apiBaseUrl() + "/"
					+ "save_friends.json";
		} else {
			mTag = "save_follows|" + userToken;
			url = WeFileManager.getInstance().getconfig().apiBaseUrl() + "/"
					+ "save_follows.json";
		}
		CommicApplication.getHttpQueue().cancelAll(mTag);
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", userToken);
		params.put("type", "weibo");
		params.put("map", list);
		JsonObjectPostRequest request = new JsonObjectPostRequest(url, listener,
				errorListener, params);
		request.setTag(mTag);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(10 * 1000, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);
		CommicApplication.getHttpQueue().add(request);
		CommicApplication.getHttpQueue().start();
	}

	/**
	 * Saves the user's avatar record on the server, then, when avatarJsonPath is given, uploads
	 * the local JSON and PNG files using the storage tokens the server returns. A null
	 * avatarJsonPath sends onlyname=1 and skips the file upload.
	 */
	public static void uploadAvatarPath(final String avatarJsonPath, final String avatarPngPath, String name, String userToken, final Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener)
	{
		// uploadFriendAvatarPath adds the friend to its tag, so the two do not cancel each other.
		String mTag = "uploadAvatarPath|" + userToken;
		final String url = WeFileManager.getInstance().getconfig().apiBaseUrl() + "/"
				+ "qiniu_save_avatar.json";
		// The tag depends only on userToken, so a new avatar save replaces any pending one for the
		// same user.
		CommicApplication.getHttpQueue().cancelAll(mTag);
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", userToken);
		// An empty or null name is not sent at all.
		if(name != null && name.length() > 0) {
			params.put("name", name);
		}
		if (avatarJsonPath  == null) {
			params.put("onlyname", "1");
		}
		
		// The caller's listeners are wrapped: the server's "result" code decides which one is
		// called.
		JsonObjectPostRequest request = new JsonObjectPostRequest(url,
		new Response.Listener<JSONObject>() {
		        @Override
		        public void onResponse(JSONObject response) {
		        	
	        		try {
		        		// A reply with no "result" key fails getInt in the else branch. The
		        		// JSONException is only printed and neither listener is called. Any other
		        		// non-zero code is shown by handleErrorCode and passed to the error listener.
		        		if (response.has("result") && response.getInt("result") == API_ResultOK) {
		        		// The caller hears of success before the file upload starts, so listener
		        		// code cannot rely on the files being uploaded yet.
		        		listener.onResponse(response);
			        	 	// upload to 7qiniu
		        			if(avatarJsonPath != null)
		        			{
		        				// path, jsonToken and pngToken must all be present in a success
		        				// reply; a missing one throws JSONException, which the catch below
		        				// only prints.
		        				String path, jsontoken, pngToken;

		        				path = response.getString("path");
		        				jsontoken = response.getString("jsonToken");
		        				pngToken = response.getString("pngToken");
		        				WeUploadMgr.getInst().uploadAvatarToQiNiu(path, jsontoken, pngToken, avatarJsonPath, avatarPngPath);
		        			}
		        		} else if(response.getInt("result") == IllegalRequest){
                             // The caller's error listener runs before tokenInvalid posts
                             // SIGN_OUT. handleErrorCode is not called on this path, so no toast
                             // is shown.
                             errorListener.onErrorResponse(new VolleyError("token is invalid"));
                             tokenInvalid();							
		        		} else {
		        			// Shows the matching toast and posts the code's event before failing
		        			// the request with a generic VolleyError.
		        			handleErrorCode(response.getInt("result"));
		        			errorListener.onErrorResponse(new VolleyError("unknow error"));
		        		}
	        		} catch (JSONException e) {
						e.printStackTrace();
					}
		        }
		    }, 
		    new Response.ErrorListener() {
		        // Transport failures, such as a timeout or HTTP error, pass through unchanged.
		        @Override
		        public void onErrorResponse(VolleyError error) {
		        	errorListener.onErrorResponse(error);
		        }
		    },
		 params);
		request.setTag(mTag);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(10 * 1000, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);
		CommicApplication.getHttpQueue().add(request);
		CommicApplication.getHttpQueue().start();
	}
	

	/**
	 * Same flow as uploadAvatarPath, but for a friend's avatar identified by sns_type and sns_uid.
	 */
	public static void uploadFriendAvatarPath(final String avatarJsonPath, final String avatarPngPath,  String name, String userToken,  String friendType, String friendUID,  final Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener)
	{
		// Shares the "uploadAvatarPath|" prefix, but the friend fields make each friend's save
		// cancel only its own earlier request.
		String mTag = "uploadAvatarPath|" + userToken + "|" + friendType + "|" + friendUID;
		final String url = WeFileManager.getInstance().getconfig().apiBaseUrl() + "/"
				+ "qiniu_save_friend_avatar.json";
		
		CommicApplication.getHttpQueue().cancelAll(mTag);
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", userToken);
		if(name != null && name.length() > 0) {
			params.put("name", name);
		}
		params.put("sns_type", friendType);
		params.put("sns_uid", friendUID);
		if (avatarJsonPath  == null) {
			params.put("onlyname", "1");
		}
		
		JsonObjectPostRequest request = new JsonObjectPostRequest(url,
		new Response.Listener<JSONObject>() {
		        @Override
		        public void onResponse(JSONObject response) {
		        	
	        		try {
		        		// On success this variant reads path and tokens and calls the uploader
		        		// regardless of avatarJsonPath, passing the paths as given.
		        		if (response.has("result") && response.getInt("result") == API_ResultOK) {
		        		listener.onResponse(response);
			        	 	// upload to 7qiniu
		        			String path, jsontoken, pngToken;
		        			
		        			path = response.getString("path");
		        			jsontoken = response.getString("jsonToken");
		        			pngToken = response.getString("pngToken");
		        			WeUploadMgr.getInst().uploadAvatarToQiNiu(path, jsontoken, pngToken, avatarJsonPath, avatarPngPath);
		        		} else if(response.getInt("result") == IllegalRequest){
                             // Invalid token: the caller is notified, then SIGN_OUT is posted, as
                             // in uploadAvatarPath.
                             errorListener.onErrorResponse(new VolleyError("token is invalid"));
                             tokenInvalid();							
		        		} else {
						
		        			handleErrorCode(response.getInt("result"));	
		        			// Here the error listener receives null instead of a VolleyError, so
		        			// callers of this method must allow a null error.
		        			errorListener.onErrorResponse(null);
		        		}
	        		} catch (JSONException e) {
						e.printStackTrace();
					}
		        }
		    }, 
		    new Response.ErrorListener() {
		        @Override
		        public void onErrorResponse(VolleyError error) {
		        	errorListener.onErrorResponse(error);
		        }
		    },
		 params);
		request.setTag(mTag);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(10 * 1000, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);
		CommicApplication.getHttpQueue().add(request);
		CommicApplication.getHttpQueue().start();
	}
	
	
	/**
	 * Records one share of a comic. The reply is ignored, since both listeners are empty, so
	 * failures are silent.
	 */
	public static void setShareNumberWithComicID(String comicID, String shareType, String sceneType)
	{
		
		String mTag = "setShareNumberWithComicID|" + comicID;
		CommicApplication.getHttpQueue().cancelAll(mTag);
		String url = WeFileManager.getInstance().getconfig().apiBaseUrl() + "/"
				+ "set_share_number.json";
		Map<String, String> params = new HashMap<String, String>();
		params.put("comicid", comicID);
		params.put("sharetype", shareType);
		params.put("scenetype", sceneType);
		
		JsonObjectPostRequest request = new JsonObjectPostRequest(url,
				new Response.Listener<JSONObject>() {
			        @Override
			        public void onResponse(JSONObject response) {
			        }
			    }, 
			    new Response.ErrorListener() {
			        @Override
			        public void onErrorResponse(VolleyError error) {
			        }
			    },
			    params);
		request.setTag(mTag);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(10 * 1000, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);
		CommicApplication.getHttpQueue().add(request);
		CommicApplication.getHttpQueue().start();
	}
	
	
	/**
	 * Registers a comic share, then uploads the PNG file. The caller's listener is typed String[]
	 * and is never called here directly; it is passed to WeUploadMgr along with the loading dialog
	 * ticket.
	 */
	public static void uploadSharedComic(HashMap<String, String> params, final String token, final String pngPath, final Response.Listener<String[]> listener, final Response.ErrorListener errorListener, final int mLoadingDialogTicket)
	{
		String mTag = "comic_share|" + token;
		final String url = WeFileManager.getInstance().getconfig().apiBaseUrl() + "/"
				+ "comic_share.json";
		CommicApplication.getHttpQueue().cancelAll(mTag);


		
		// Adds the token into the caller's HashMap, which is then posted as the whole form.
		params.put("token", token);

		JsonObjectPostRequest request = new JsonObjectPostRequest(url,
				new Response.Listener<JSONObject>() {
			        @Override
			        public void onResponse(JSONObject response) {
			        	
		        		try {
			        		// If "result" is missing or non-zero, the error listener is called
			        		// directly, without handleErrorCode or tokenInvalid, even for 32600.
			        		if (response.has("result") && response.getInt("result") == API_ResultOK) {
			        			
				        	 	// upload to 7qiniu
			        			String  path, pngToken, sharePath;
			        			
			        			
			        			// The comic variant reads "qntoken" and "sharepath" rather than
			        			// the avatar's "jsonToken" and "pngToken" fields.
			        			path = response.getString("path");
			        			pngToken = response.getString("qntoken");
			        			sharePath = response.getString("sharepath");
			        			// The final false and the ticket are forwarded as-is; success
			        			// reporting to the caller now depends on the upload manager.
			        			WeUploadMgr.getInst().uploadComicToQiNiu(path, pngToken, pngPath, listener, mLoadingDialogTicket, sharePath, false);

			        		} else {
							
								// A generic error is sent even when the server gave a specific
								// code, so callers cannot tell the codes apart.
								errorListener.onErrorResponse(new VolleyError("unknow error"));
						
			        		}
		        		} catch (JSONException e) {
							e.printStackTrace();
						}
			        }
			    }, 
			    new Response.ErrorListener() {
			        @Override
			        public void onErrorResponse(VolleyError error) {
			        	errorListener.onErrorResponse(error);
			        }
			    },
			 params);
		request.setTag(mTag);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(10 * 1000, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);
		CommicApplication.getHttpQueue().add(request);
		CommicApplication.getHttpQueue().start();
	}

	/**
	 * Social-server twin of the private uploadClientId: same tokens plus the app version from
	 * config, same short timeout and one retry.
	 */
	private static void uploadClientIdForLocal(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String accountId, String token)
	{			   
		String mTag = "updateclientIdForSocial";
		CommicApplication.getHttpQueue().cancelAll(mTag);
		// getSocialBaseUrl() is joined directly to the file name with no "/" added, unlike
		// apiBaseUrl calls. The ignore and media-detail calls below follow the same form.
		String url = WeFileManager.getInstance().getconfig().getSocialBaseUrl()
					+ "push_noti.json";
	    Map<String, String> params = new HashMap<String, String>();
		params.put("apptoken", accountId);
	    params.put("token", token);
	    params.put("version", WeFileManager.getInstance().getconfig().getappversion());
	    JsonObjectPostRequest request = new JsonObjectPostRequest(url, listener, errorListener, params);
	    int timeout = 2000;
	    if(Util.isWifi(CommicApplication.getContext())){
	    	timeout = 500;
	    }
	      RetryPolicy retryPolicy = new DefaultRetryPolicy(
	              timeout,
	              1,
	              DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
	      request.setRetryPolicy(retryPolicy);
	    request.setTag(mTag);
	    CommicApplication.getHttpQueue().add(request);
	    CommicApplication.getHttpQueue().start();
	}

	/**
	 * Tells the social server to ignore or un-ignore likes for the signed-in user; the token comes
	 * from WePlayerMgr's user data, not from a parameter.
	 */
	public static void ignoreLike(int enable, String likeIds) {
		String url = WeFileManager.getInstance().getconfig().getSocialBaseUrl()
				+ "ignore_like.json";
		String mTag = "ignore_like";
	    // One fixed tag for all like ids: a second call made before the first is sent cancels the
	    // first, even for different ids.
	    CommicApplication.getHttpQueue().cancelAll(mTag);	    
	    Map<String, String> params = new HashMap<String, String>();
	    params.put("token", WePlayerMgr.getUserData().getToken());
	    // enable is sent as its decimal text, e.g. 1 becomes "1" and 0 becomes "0"; likeIds is
	    // passed through as one string.
	    params.put("ignore", String.valueOf(enable));
	    params.put("like_id", likeIds);
		JsonObjectPostRequest request = new JsonObjectPostRequest(url,
				new Response.Listener<JSONObject>() {
			        @Override
			        public void onResponse(JSONObject response) {
			        }
			    }, 
			    new Response.ErrorListener() {
			        @Override
			        public void onErrorResponse(VolleyError error) {
			        }
			    },
			    params);
		request.setTag(mTag);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(10 * 1000, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);
		CommicApplication.getHttpQueue().add(request);
	    CommicApplication.getHttpQueue().start();
	}

	/**
	 * Same as ignoreLike, for comments, with "comment_id" and its own fixed tag.
	 */
	public static void ignoreComment(int enable, String  commentIds) {
		String url = WeFileManager.getInstance().getconfig().getSocialBaseUrl()
				+ "ignore_comment.json";
		String mTag = "ignore_comment";
	    CommicApplication.getHttpQueue().cancelAll(mTag);	    
	    Map<String, String> params = new HashMap<String, String>();
	    params.put("token", WePlayerMgr.getUserData().getToken());
	    params.put("ignore", String.valueOf(enable));
	    params.put("comment_id", commentIds);
		JsonObjectPostRequest request = new JsonObjectPostRequest(url,
				new Response.Listener<JSONObject>() {
			        @Override
			        public void onResponse(JSONObject response) {
			        }
			    }, 
			    new Response.ErrorListener() {
			        @Override
			        public void onErrorResponse(VolleyError error) {
			        }
			    },
			    params);
		request.setTag(mTag);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(10 * 1000, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);
		CommicApplication.getHttpQueue().add(request);
	    CommicApplication.getHttpQueue().start();
	}

	/**
	 * Same as ignoreLike, for notifications, with "noti_id" and its own fixed tag.
	 */
	public static void ignoreNotification(int enable, String notificationIds) {
		String url = WeFileManager.getInstance().getconfig().getSocialBaseUrl()
				+ "ignore_notification.json";
		String mTag = "ignore_notification";
	    CommicApplication.getHttpQueue().cancelAll(mTag);	    
	    Map<String, String> params = new HashMap<String, String>();
	    params.put("token", WePlayerMgr.getUserData().getToken());
	    params.put("ignore", String.valueOf(enable));
	    params.put("noti_id", notificationIds);
		JsonObjectPostRequest request = new JsonObjectPostRequest(url,
				new Response.Listener<JSONObject>() {
			        @Override
			        public void onResponse(JSONObject response) {
			        }
			    }, 
			    new Response.ErrorListener() {
			        @Override
			        public void onErrorResponse(VolleyError error) {
			        }
			    },
			    params);
		request.setTag(mTag);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(10 * 1000, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);
		CommicApplication.getHttpQueue().add(request);
	    CommicApplication.getHttpQueue().start();
	}

	/**
	 * Fetches one media item for the signed-in user and hands the raw reply to the caller's
	 * listeners.
	 */
	public static void getMediaDetail(int mediaID, final Response.Listener<JSONObject> listener,
			final Response.ErrorListener errorListener) {
		String url = WeFileManager.getInstance().getconfig().getSocialBaseUrl()
				+ "media_detail.json";
		// The tag ignores mediaID. Asking for media 5 and then 7 before the first is dispatched
		// cancels the request for 5, and only 7's reply arrives.
		String mTag = "get_media_detail";
	    CommicApplication.getHttpQueue().cancelAll(mTag);	    
	    Map<String, String> params = new HashMap<String, String>();
	    params.put("token", WePlayerMgr.getUserData().getToken());
	    params.put("media_id", String.valueOf(mediaID));
		JsonObjectPostRequest request = new JsonObjectPostRequest(url,listener,
			   errorListener,
			    params);
		request.setTag(mTag);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(10 * 1000, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);
		CommicApplication.getHttpQueue().add(request);
	    CommicApplication.getHttpQueue().start();
	}
	
	/**
	 * Posts a SIGN_OUT UI event on the default EventBus; subscribers elsewhere decide what signing
	 * out does.
	 */
	public static void tokenInvalid() {
		EventBus.getDefault().post(new UIEventMsg(EventID.SIGN_OUT, "", 0));
	}
	
	/**
	 * The overload used by saveFriends and saveFollows. It differs from the public one in its
	 * parameter order, the "snsmap" key, and a caller-chosen type.
	 */
	private static void saveFriendsOrFollows(boolean friend, String list,
			String type, String userToken,
			Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		
		String mTag, url;
		if (friend) {
			mTag = "save_friends|" + userToken;
			url = WeFileManager.getInstance().getconfig().apiBaseUrl() + "/"
					+ "save_friends.json";
		} else {
			mTag = "save_follows|" + userToken;
			url = WeFileManager.getInstance().getconfig().apiBaseUrl() + "/"
					+ "save_follows.json";
		}
		CommicApplication.getHttpQueue().cancelAll(mTag);
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", userToken);
		params.put("type", type);
		params.put("snsmap", list);

		JsonObjectPostRequest request = new JsonObjectPostRequest(url, listener,
				errorListener, params);
		request.setTag(mTag);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(10 * 1000, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);
		CommicApplication.getHttpQueue().add(request);
		CommicApplication.getHttpQueue().start();
	}
	

	/**
	 * Turns a server or network code into a toast and, for some codes, an EventBus event. Codes
	 * with their own message but no event are Registered, VertificationExpired,
	 * VertificationSendFailed, WrongPassword, WrongVertification, AccountNotExist and
	 * UNKNOWNERROR.
	 */
	public static void handleErrorCode(int errorCode) {
		
		// Default for any code not matched below, such as 32601, 32602, 32603, 32605 or 32700.
		// Those codes also post ERROR_OTHER in the final else branch.
		int strId = R.string.ERRORCODE_Others;
		
		// 32600
		if (errorCode == WeServerAPI.IllegalRequest) {
			strId = R.string.ERRORCODE_IllegalRequest;
			// Illegal-request replies are reported as a failed login; the message text is fixed.
			EventBus.getDefault().post(new SnsEventMsg(EventID.LOGIN_FAIL, "login failed"));
		} else if (errorCode == WeServerAPI.Registered) {
			strId = R.string.ERRORCODE_Registered;
		} else if (errorCode == WeServerAPI.VertificationExpired) {
			strId = R.string.ERRORCODE_VertificationExpired;
		} else if (errorCode == WeServerAPI.VertificationSendFailed) {
			strId = R.string.ERRORCODE_VertificationSendFailed;
		} else if (errorCode == WeServerAPI.WrongPassword) {
			strId = R.string.ERRORCODE_WrongPassword;
		} else if (errorCode == WeServerAPI.WrongVertification) {
			strId = R.string.ERRORCODE_WrongVertification;
		} else if (errorCode == WeServerAPI.AccountNotExist) {
			strId = R.string.ERRORCODE_AccountNotExist;
	
		// net work error
		} else if (errorCode == WeServerAPI.NetWorkError) {
			// Only code 500 maps to the network message. Volley transport errors do not reach this
			// method unless a caller passes 500 itself.
			strId = R.string.ERRORCODE_NetWorkError;
			EventBus.getDefault().post(new SnsEventMsg(EventID.NETWORK_ERROR, ""));
        // UNKNOWNERROR
		} else if (errorCode == WeServerAPI.UNKNOWNERROR) {
			// UNKNOWNERROR gets its own message but, unlike the final else branch, posts no event.
			strId = R.string.ERRORCODE_UNKNOWNERROR;
		} else {
		// all other error
			EventBus.getDefault().post(new SnsEventMsg(EventID.ERROR_OTHER, ""));
		}		
		
		// Exactly one toast is shown for every code, using the chosen string resource, 2000L and 3
		// as passed to ToastHelper.
		ToastHelper.makeText(CommicApplication.getContext(), CommicApplication.getContext().getResources().getString(strId), 2000L, 3).show();

	}

}
