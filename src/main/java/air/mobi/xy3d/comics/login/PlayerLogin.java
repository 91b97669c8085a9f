/*
 * Logs in to the server with the stored token and turns a successful response into the current
 * account and player. Each outcome is reported by posting SnsEventMsg events on the default
 * EventBus. tokenLogin sends the request, and on result 0 it calls createAccounter, which fills a
 * WeModelAccount from the response, creates and loads the main player, and saves the social auth
 * data. createAccounter signals whether it succeeded through the shared accountCreated field, and
 * tokenLogin reads that field right after the call. The constructor registers the instance with
 * the EventBus, and dispose must be called to unregister it.
 */
package air.mobi.xy3d.comics.login;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.api.WeServerAPI;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.PlayerEventMsg;
import air.mobi.xy3d.comics.event.SnsEventMsg;
import air.mobi.xy3d.comics.helper.SharedSettingUtil;
import air.mobi.xy3d.comics.helper.Util;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.model.WeModelAccount;
import air.mobi.xy3d.comics.model.WeUserData;
import air.mobi.xy3d.comics.player.Player;
import air.mobi.xy3d.comics.player.WeAccountMgr;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.sns.SnsMgr;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerLogin {
	private final static String TAG = PlayerLogin.class.getSimpleName();
	/**
	 * Set false at the start of each createAccounter run, and set true only if that run reaches
	 * its end without an exception.
	 */
	private boolean accountCreated;

	/**
	 * Registering here makes onEventMainThread receive PlayerEventMsg events until dispose is
	 * called.
	 */
	public PlayerLogin() {
		EventBus.getDefault().register(this);
	}

	/**
	 * The isRegistered check means a second call to dispose does nothing.
	 */
	public void dispose() {
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	/**
	 * Under EventBus's onEventMainThread naming this runs on the main thread. It only logs for
	 * LOAD_PLAYER_SUCCESS.
	 */
	public void onEventMainThread(PlayerEventMsg event) {
		if (event.id == EventID.LOAD_PLAYER_SUCCESS) {
			LogHelper.w(TAG, "LOAD_PLAYER_FINISHED");
		}
	}

	/**
	 * autoLogin is passed through to createAccounter, where its negation goes to
	 * checkoutSNSAuthorize.
	 */
	public void tokenLogin(final boolean autoLogin) {
		// With no network only TOKEN_LOGIN_FAIL is posted; loginFailed is not called, so no
		// GET_TOKEN_FAILED event follows.
		if (!Util.isNetworkAvailable(CommicApplication.getContext())) {
			if(CommicApplication.isInCountDownTimer()){
				CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.no_net_return));
			}
			EventBus.getDefault().post(new SnsEventMsg(EventID.TOKEN_LOGIN_FAIL, ""));
			return;
		}

		WeServerAPI.newLogin(WePlayerMgr.getUserData().getToken(), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// Starting at -1 means a response without a readable "result" takes the failure
				// branch.
				int result = -1;
				try {
					result = response.getInt("result");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// On a server error, TOKEN_LOGIN_FAIL is posted before GET_TOKEN_FAILED. The
				// network-error listener below posts them in the reverse order.
				if (result != 0) {
					WeServerAPI.handleErrorCode(result);
					EventBus.getDefault().post(new SnsEventMsg(EventID.TOKEN_LOGIN_FAIL, ""));
					loginFailed();

				} else {
					LogHelper.w(TAG + "token login success", "result:" + result);
					
					// The default account "-1", which NieDefaultDialog sets up, gets icon id -1.
					if (WePlayerMgr.getUserData().getCurrentAccountID().equals("-1")) {
						WePlayerMgr.getUserData().setIconId(-1);
					}
					// The player is built before the login flag is set and the success event is
					// posted. On a parse error createAccounter posts GET_TOKEN_FAILED, and
					// TOKEN_LOGIN_FAIL is posted instead of success.
					createAccounter(response, autoLogin);
					if (!accountCreated) {
						EventBus.getDefault().post(new SnsEventMsg(EventID.TOKEN_LOGIN_FAIL, ""));
						return;
					}
					LoginStatus.setLogin(true);
										
					EventBus.getDefault().post(new SnsEventMsg(EventID.TOKEN_LOGIN_SUCCESS, ""));
					SharedSettingUtil.setBoolean("findFriendsRed", true);
					
					// 上传clientid
					WeServerAPI.uploadClientId(CommicApplication.ClientId, WePlayerMgr.getUserData().getToken());
					// The success event and the client id upload both happen before this call.
					loginSuccess();
				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Transport errors are mapped to WeServerAPI.NetWorkError, so no "result" code is
				// read.
				WeServerAPI.handleErrorCode(WeServerAPI.NetWorkError);
				loginFailed();
				EventBus.getDefault().post(new SnsEventMsg(EventID.TOKEN_LOGIN_FAIL, ""));
			}
		});
	}

	/**
	 * A missing "account" or "avatar_ver", or a non-object "snspwd", "sns" or "bind", throws a
	 * JSONException. The catch then calls loginFailed, and accountCreated stays false.
	 */
	private void createAccounter(JSONObject response, boolean autoLogin) {
		accountCreated = false;

		try {
			ArrayList<String> snsKeys = new ArrayList<String>();

			WeModelAccount accounter = WeAccountMgr.getInst().checkCreateAccount(response.getString("account"));
			if (response.has("name")) {
				accounter.setName(response.getString("name"));
			} else {
				accounter.setName("123");
			}
			// avatar_ver arrives as a string and is parsed. A value such as "2a" throws
			// NumberFormatException, which is caught below.
			accounter.setVersion(Integer.parseInt(response.getString("avatar_ver")));
			if (response.has("sns")) {
				accounter.setSnsString(response.getString("sns"));
				// Only the first key of the sns object is taken. An empty object adds no key.
				Iterator<String> snsIterator = response.getJSONObject("sns").keys();
				if (snsIterator.hasNext()) {
					snsKeys.add(snsIterator.next().toString());
				}
			}

			if (response.has("snsname")) {
				accounter.setSnsNameString(response.getString("snsname"));
			}

			if (response.has("snspwd")) {
				accounter.setSnspwdString(response.getString("snspwd"));
			} else {
				accounter.setSnspwdString("{}");
			}

			// Every key of bind is appended after the sns key, so a key found in both objects is
			// added twice.
			if (response.has("bind")) {
				accounter.setBindString(response.getString("bind"));
				JSONObject bsnsArray = response.getJSONObject("bind");
				Iterator<String> iterator = bsnsArray.keys();
				while (iterator.hasNext()) {
					snsKeys.add(iterator.next().toString());
				}
			} else {
				accounter.setBindString("{}");
			}

			if (response.has("avatars")) {
				accounter.setAvatarsString(response.getString("avatars"));
			} else {
				accounter.setAvatarsString("{}");
			}
			
			if (response.has("friend_names")) {
				accounter.setFriendsNameString(response.getString("friend_names"));
			} else {
				accounter.setFriendsNameString("{}");
			}
			

			// The player is created before the snspwd object is parsed. An exception thrown after
			// this point leaves that player in place even though accountCreated stays false.
			Player mainPlayer = WePlayerMgr.createPlayer(accounter, true);
			WePlayerMgr.setEditorPlayer(mainPlayer);
			WePlayerMgr.loadMainSecPlayers(mainPlayer);

			// 保存sns认证信息
			String sinaWeiboAuth = null;
			String qqAuth = null;
			String weixinAuth = null;
			WeUserData userData = WePlayerMgr.getUserData();

			// Each missing provider entry, or an absent snspwd, is stored as "{}". The null locals
			// are passed unchanged to checkoutSNSAuthorize.
			if (response.has("snspwd")) {
				if (response.getJSONObject("snspwd").has("qq")) {
					qqAuth = response.getJSONObject("snspwd").getString("qq");
					userData.setQqAuthDicString(qqAuth);
				} else {
					userData.setQqAuthDicString("{}");
				}

				if (response.getJSONObject("snspwd").has("weibo")) {
					sinaWeiboAuth = response.getJSONObject("snspwd").getString("weibo");
					userData.setWeiboAuthDicString(sinaWeiboAuth);
				} else {
					userData.setWeiboAuthDicString("{}");
				}

				if (response.getJSONObject("snspwd").has("weixin")) {
					weixinAuth = response.getJSONObject("snspwd").getString("weixin");
					userData.setWeixinAuthDicString(weixinAuth);
				} else {
					userData.setWeixinAuthDicString("{}");
				}

			} else {
				userData.setQqAuthDicString("{}");
				userData.setWeiboAuthDicString("{}");
				userData.setWeixinAuthDicString("{}");
			}
			WePlayerMgr.saveUserData();

			// Each key is prefixed with a comma: keys ["a","b"] give ",a,b", and an empty list
			// gives "".
			String snsKeysStr = "";
			for (String key : snsKeys) {
				snsKeysStr += ",";
				snsKeysStr += key;
			}
			accounter.setSnsKeyString(snsKeysStr);

			// The first argument is true when autoLogin is false. The failure callback posts
			// GET_TOKEN_FAILED through loginFailed.
			SnsMgr.inst().checkoutSNSAuthorize(false == autoLogin, snsKeys, sinaWeiboAuth, qqAuth, weixinAuth, new SnsMgr.voidBlock() {
				@Override
				public void voidBlockMethod() {
					loginSuccess();
				}
			}, new SnsMgr.voidBlock() {
				@Override
				public void voidBlockMethod() {
					loginFailed();
				}
			});
			// This flag is set as soon as checkoutSNSAuthorize returns, whether or not either of
			// its callbacks has run.
			accountCreated = true;

		} catch (NumberFormatException e) {
			e.printStackTrace();
			loginFailed();
		} catch (JSONException e) {
			e.printStackTrace();
			loginFailed();
		}
	}

	private void loginSuccess() {
	}

	/**
	 * Every failure path except the no-network return reports through this GET_TOKEN_FAILED event.
	 */
	private void loginFailed() {
		EventBus.getDefault().post(new SnsEventMsg(EventID.GET_TOKEN_FAILED, ""));
	}
}
