/*
 * Fetches the user's feed. execute posts the login token to the URL from getRequestUrl() and, on a
 * response without "error", passes the JSON to the FeedDataWrapper held by SquareViewMgr. Every
 * outcome (success, server error, bad JSON, network failure) calls finish(). The other
 * BaseNetRequest hooks do nothing or return false.
 */
package air.mobi.xy3d.comics.communicate;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.player.WePlayerMgr;

import android.os.Handler;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectPostRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedRequest extends BaseNetRequest {
	private static final String TAG = FeedRequest.class.getSimpleName();

	public FeedRequest(Handler handler) {
		super(handler);
	}

	@Override
	public <T> void binder(T t) {
	}

	@Override
	public boolean preExecute() {
		return false;
	}

	@Override
	public boolean execute() {
		String url = getRequestUrl();
		JsonObjectPostRequest jsonRequest = null;
		HashMap<String, String> params = new HashMap<String, String>();
		final String token = WePlayerMgr.getUserData().getToken();
		params.put("token", token);
		String tag = TAG;
		jsonRequest = new JsonObjectPostRequest(url,

		new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				LogHelper.w(TAG, "onResponse: " + response.toString());

				try {
					if (!response.has("error")) {
						SquareViewMgr.getInstance().getmFeedData()
								.setFeedData(response);
						finish();
					} else {
						// finish() runs before the error code is handled, so the request is closed
						// even if handlerError throws.
						finish();
						int errorkey = response.getInt("result");
						handlerError(errorkey);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					finish();
				}

			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				finish();
				LogHelper.e(TAG, "onResponse error: " + error.toString());

			}

		}, params);
		jsonRequest.setTag(tag);
		// 10000 ms timeout with no retries.
		jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
		;

		CommicApplication.getHttpQueue().add(jsonRequest);
		CommicApplication.getHttpQueue().start();
		LogHelper.v(TAG, "request url: " + url);

		// Returns false whether or not the request was queued. The outcome is reported only
		// through the callbacks above.
		return false;
	}

	@Override
	public void checkRequest(boolean requsetOk) {
	}

	@Override
	public boolean postExecute() {
		return false;
	}

	@Override
	public boolean isCancle() {
		return false;
	}

	@Override
	public void setOnCancle(boolean isCancle) {
	}

	@Override
	public void onResponse() {
	}
}
