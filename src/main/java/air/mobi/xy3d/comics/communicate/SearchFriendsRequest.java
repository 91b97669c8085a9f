/*
 * Serves requests about one user's details, chosen by mRequestType. Type 21 loads the user's
 * avatar, type 22 loads one of the user's media images picked by the index passed as t, type 23
 * toggles the subscription to that user, and other types post to getRequestUrl. The image types
 * try the shared bitmap buffer first, then a local file, and otherwise hand the download to
 * DownloadWrapper. Posts go through the application's Volley queue and report back to the main
 * handler with a message whose what is mRequestId.
 */
package air.mobi.xy3d.comics.communicate;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.communicate.view.FriendCellView;
import air.mobi.xy3d.comics.data.square.UserDetailData;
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

public class SearchFriendsRequest<T> extends BaseNetRequest {

	private static final String TAG = SearchFriendsRequest.class.getSimpleName();
	private SquareViewMgr.IRegister mRegister;
	private T t;
	public volatile UserDetailData mUserDetailData;

	public SearchFriendsRequest(Handler mainHandler, SquareViewMgr.IRegister register, T t) {
		super(mainHandler);
		mRegister = register;
		this.t = t;
	}

	@Override
	public boolean preExecute() {
		// Returning true tells RequestHandler the request is already satisfied from the buffer, so
		// it is never queued.
		if (mRequestType == 21) {
			Bitmap bitmap = mGetDataInterface.getBuffer(generateBufferId(), mRequestType, mRequestId);
			if (bitmap != null && !bitmap.isRecycled()) {
				mView.setIcon(bitmap);
				return true;
			}
			return false;
		} else if (mRequestType == 22) {
			Bitmap bitmap = mGetDataInterface.getBuffer(generateBufferId(), mRequestType, mRequestId);
			if (bitmap != null && !bitmap.isRecycled()) {
				FriendCellView cell = (FriendCellView) mView;
				cell.setImage(bitmap, mResourceId);
				return true;
			}
			return false;
		} else {
			return super.preExecute();
		}
	}

	@Override
	public boolean execute() {
		HashMap<String, String> params = new HashMap<String, String>();
		switch (mRequestType) {
		case 21:
			String url = mUserDetailData.getUseravatar();
			int id = mUserDetailData.getUserid();
			// A negative user id ends the request without touching the view.
			if (id < 0) {
				LogHelper.w(TAG, "REQUEST_SEARCH_GETICON mUserDetailData.getData() < 0!");
				finish();
				return false;
			}
			LogHelper.d(TAG, "REQUEST_GETICON url: " + url);
			int resourceId = getVersionFromIconUrl(url);

			String path = getRequestImagePath(mRequestType, id, resourceId);
			// A file already on disk is loaded into the buffer and the main handler is signalled
			// with mRequestId, so no download is needed.
			if (new File(path).exists()) {
				mGetDataInterface.addBuffer(path, mRequestType, mRequestId, generateBufferId());
				mMainHandler.sendMessage(mMainHandler.obtainMessage(mRequestId));
				postExecute();
				finish();
				return false;
			}
			LogHelper.w(TAG + "DownloadWrapper", "REQUEST_GETICON");
			// The download is handed off and finish follows at once, so this request's own work
			// ends here.
			DownloadWrapper.getInstance().requestSquareIconImage(mRequestId, resourceId, false, buildUrl(url), id + "");
			finish();
			return false;
		case 22:
			// For this type t must be an Integer index into the user's media list; any other T
			// throws ClassCastException here.
			Integer index = (Integer) t;
			url = mUserDetailData.getPersonalViewMediaItemWrappers().get(index).getmMediaPopularData().getMedia_link();
			LogHelper.d(TAG, "REQUEST_SEARCH_GETIMAGE url: " + url);
			path = getRequestImagePath(mRequestType, url);
			if (new File(path).exists()) {
				mGetDataInterface.addBuffer(path, mRequestType, mRequestId, generateBufferId());
				mMainHandler.sendMessage(mMainHandler.obtainMessage(mRequestId));
				finish();
				return false;
			}
			resourceId = 0;
			try {
				// The version falls back to 0 when the URL's version part is not numeric.
				resourceId = Integer.valueOf(getVersionFromUrl(url));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			LogHelper.w(TAG + "DownloadWrapper", "REQUEST_GETIMAGE");
			DownloadWrapper.getInstance().requestSquareSmallImage(mRequestId, resourceId, false, buildUrl(url), getIDFromUrl(url));
			finish();
			return false;
		case 23:
			String token = WePlayerMgr.getUserData().getToken();
			params.put("token", token);
			params.put("target_id", String.valueOf(mUserDetailData.getUserid()));
			String action = null;
			// A status of subscribed or co_subscribed becomes unsubscribe, and no or subscribed_by
			// becomes subscribe; any other status leaves action null.
			if (mUserDetailData.getSubscribe_status().equalsIgnoreCase(SubscribeRequest.SUBSCRIBE_STATUS_SUBSCRIBED)
					|| mUserDetailData.getSubscribe_status().equalsIgnoreCase(SubscribeRequest.SUBSCRIBE_STATUS_CO_SUBSCRIBED)) {
				action = "unsubscribe";
			} else if (mUserDetailData.getSubscribe_status().equalsIgnoreCase(SubscribeRequest.SUBSCRIBE_STATUS_NO)
					|| mUserDetailData.getSubscribe_status().equalsIgnoreCase(SubscribeRequest.SUBSCRIBE_STATUS_SUBSCRIBED_BY)) {
				action = "subscribe";
			}
			params.put("action", action);
			LogHelper.d(TAG, "REQUEST_SEARCH_SUBSCRIBE action: " + action);
		// Case 23 has no break, so it falls through here and its filled params get posted; other
		// types post with empty params.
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
					// An error ends the request without any message to the main handler.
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
		}
		return false;
	}

	/**
	 * A response without an error key stores the new subscribe_status, and one with an error
	 * passes its result code to handlerError. Both paths then signal the main handler, but a JSON
	 * parse failure returns early without a message.
	 */
	private void parseSubscribe(JSONObject response) {
		try {
			if (!response.has("error")) {
				String subscribe_status = response.getJSONObject("data").getString("subscribe_status");
				mUserDetailData.setSubscribe_status(subscribe_status);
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

	@Override
	public boolean postExecute() {
		return super.postExecute();
	}

	@Override
	public void checkRequest(boolean flag) {
		// Only the first request for an id registers its view with the manager, because
		// RequestHandler passes false for duplicates.
		if (flag) {
			mRegister.registerView(mRequestId, mView);
		}
	}

}
