/*
 * Sends subscription requests for a user taken from mSubscribeData or mCommentsData, with
 * mSubscribeData winning when both are set. Type 19 posts a subscribe or unsubscribe toggle, type
 * 20 loads the user's avatar from the bitmap buffer, a local file or a DownloadWrapper download,
 * and other types post to getRequestUrl with no params. The returned subscribe_status is written
 * back into the source data object, and the main thread then gets a message whose what is
 * mRequestId.
 */
package air.mobi.xy3d.comics.communicate;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.data.square.CommentsData;
import air.mobi.xy3d.comics.data.square.SubscribeData;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.volley.model.DownloadWrapper;

import android.graphics.Bitmap;
import android.os.Handler;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectPostRequest;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeRequest extends BaseNetRequest {

	public static final String SUBSCRIBE_STATUS_SUBSCRIBED = "subscribed";
	public static final String SUBSCRIBE_STATUS_CO_SUBSCRIBED = "co_subscribed";
	public static final String SUBSCRIBE_STATUS_SUBSCRIBED_BY = "subscribed_by";
	public static final String SUBSCRIBE_STATUS_NO = "no";

	public static final String SUBSCRIBE = "subscribe";
	public static final String UNSUBSCRIBE = "unsubscribe";

	private static final String TAG = SubscribeRequest.class.getSimpleName();
	private SquareViewMgr.IRegister mRegister;

	public volatile SubscribeData mSubscribeData;
	public volatile CommentsData mCommentsData;

	public SubscribeRequest(Handler mainHandler, SquareViewMgr.IRegister register) {
		super(mainHandler);
		mRegister = register;
	}

	@Override
	public boolean preExecute() {
		// Only a cached, unrecycled avatar short-circuits here; every other case, an uncached type
		// 20 included, defers to the base preExecute.
		if (mRequestType == 20) {
			Bitmap bitmap = mGetDataInterface.getBuffer(generateBufferId(), mRequestType, mRequestId);
			if (bitmap != null && !bitmap.isRecycled()) {
				mView.setIcon(bitmap);
				return true;
			}
		}
		return super.preExecute();
	}

	@Override
	public boolean execute() {
		HashMap<String, String> params = new HashMap<String, String>();
		switch (mRequestType) {
		case 19:
			String token = WePlayerMgr.getUserData().getToken();
			params.put("token", token);
			params.put("target_id", String.valueOf(getUserId()));
			String action = null;
			// A status of subscribed or co_subscribed becomes unsubscribe, and no or subscribed_by
			// becomes subscribe; any other status leaves action null.
			if (getSubscribe_status().equalsIgnoreCase(SubscribeRequest.SUBSCRIBE_STATUS_SUBSCRIBED)
					|| getSubscribe_status().equalsIgnoreCase(SubscribeRequest.SUBSCRIBE_STATUS_CO_SUBSCRIBED)) {
				action = SubscribeRequest.UNSUBSCRIBE;
			} else if (getSubscribe_status().equalsIgnoreCase(SubscribeRequest.SUBSCRIBE_STATUS_NO) || getSubscribe_status().equalsIgnoreCase(SubscribeRequest.SUBSCRIBE_STATUS_SUBSCRIBED_BY)) {
				action = SubscribeRequest.SUBSCRIBE;
			}
			params.put("action", action);
			LogHelper.d(TAG, "REQUEST_RELATIONSHIP action: " + action);
		// Case 19 falls through here to post its params. Case 20 below still matches directly by
		// its label, even though it follows default.
		default:
			String request_url = getRequestUrl();
			String tag = TAG;
			JsonObjectPostRequest jsonRequest = new JsonObjectPostRequest(request_url, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					LogHelper.w(TAG, "onResponse: " + response.toString());
					parseSubscribe(response);

				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					finish();
					LogHelper.e(TAG, "onResponse error: " + error.toString());
				}
			}, params);
			jsonRequest.setTag(tag);
			// Sets a 10-second timeout, zero retries and a backoff multiplier of 1.0.
			jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
			CommicApplication.getHttpQueue().add(jsonRequest);
			CommicApplication.getHttpQueue().start();
			LogHelper.v(TAG, "request url: " + request_url);
			break;
		case 20:
			String url = getUserAvatar();
			int id = getUserId();
			// getUserId returns -1 when neither data object is set, and that ends the request
			// here.
			if (id < 0) {
				finish();
				return false;
			}
			LogHelper.d(TAG, "REQUEST_GETICON url: " + url);
			int resourceId = getVersionFromIconUrl(url);

			String path = getRequestImagePath(mRequestType, id, resourceId);
			// A file already on disk goes into the buffer and the main handler is signalled at
			// once, skipping the download.
			if (new File(path).exists()) {
				mGetDataInterface.addBuffer(path, mRequestType, mRequestId, generateBufferId());
				mMainHandler.sendMessage(mMainHandler.obtainMessage(mRequestId));
				postExecute();
				finish();
				return false;
			}
			LogHelper.w("DownloadWrapper", "REQUEST_GETICON");
			DownloadWrapper.getInstance().requestSquareIconImage(mRequestId, resourceId, false, buildUrl(url), id + "");
			// The download is handed off and finish follows at once, so this request's own work
			// ends here.
			finish();
			return false;
		}
		return false;
	}

	@Override
	public boolean postExecute() {
		return super.postExecute();
	}

	@Override
	public void checkRequest(boolean flag) {
		if (flag) {
			// Only the first request for an id registers its view; RequestHandler passes false for
			// duplicates.
			mRegister.registerView(mRequestId, mView);
		}
	}

	/**
	 * A response without an error key stores the new status, and an error response hands its
	 * result code to handlerError. Both then signal the main handler, while a JSON parse failure
	 * returns without a message.
	 */
	private void parseSubscribe(JSONObject response) {
		try {
			if (!response.has("error")) {
				String subscribe_status = response.getJSONObject("data").getString("subscribe_status");
				setSubscribe_status(subscribe_status);
				finish();
			} else {
				finish();
				int errorkey = response.getInt("result");
				handlerError(errorkey);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			finish();
			return;
		}
		mMainHandler.sendMessage(mMainHandler.obtainMessage(mRequestId));
	}

	/**
	 * Each getter prefers mSubscribeData; for mCommentsData the user fields come from getFrom(),
	 * and -1 or null means neither object is set.
	 */
	private int getPage_cursor() {
		return (mSubscribeData != null) ? mSubscribeData.getPage_cursor() : ((mCommentsData != null) ? mCommentsData.getFrom().getPage_cursor() : -1);
	}

	private int getUserId() {
		return (mSubscribeData != null) ? mSubscribeData.getUserid() : (mCommentsData != null ? mCommentsData.getFrom().getUserid() : -1);
	}

	private String getUsername() {
		return (mSubscribeData != null) ? mSubscribeData.getUsername() : (mCommentsData != null ? mCommentsData.getFrom().getUsername() : null);
	}

	private String getSubscribe_status() {
		// Unlike the user fields, the comment's status is read from mCommentsData itself, not from
		// its getFrom().
		return (mSubscribeData != null) ? mSubscribeData.getSubscribe_status() : (mCommentsData != null ? mCommentsData.getSubscribe_status() : null);
	}
	
	/**
	 * Writes to the same object that getSubscribe_status reads, so the next toggle sees the new
	 * state; with neither object set it does nothing.
	 */
	private void setSubscribe_status(String subscribe_status) {
		if(mSubscribeData != null)
			mSubscribeData.setSubscribe_status(subscribe_status);
		else if(mCommentsData != null)
			mCommentsData.setSubscribe_status(subscribe_status);
	}

	private String getUserAvatar() {
		return (mSubscribeData != null) ? mSubscribeData.getUseravatar() : (mCommentsData != null ? mCommentsData.getFrom().getUseravatar() : null);
	}
}
