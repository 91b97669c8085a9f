/*
 * Loads the user's social feed data (unread count and notification, comment, interaction and
 * inform lists) by POSTing a token-bearing request for each kind to the app's shared Volley queue.
 * Each loader builds its URL from the configured social base URL and cancels any pending request
 * with the same tag. It gives the request a 10 s timeout with no retries. Response handlers parse
 * with Gson through helper methods that report FAIL, NO_MORE or SUCCESS. Parsed data is stored in
 * the shared FeedDataMgr, and a UIEventMsg is posted on EventBus so views can react.
 */
package air.mobi.xy3d.comics.create.view.controller;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.communicate.BaseNetRequest;
import air.mobi.xy3d.comics.data.FeedDataMgr;
import air.mobi.xy3d.comics.data.square.CommentsData;
import air.mobi.xy3d.comics.data.square.FeedCommentData;
import air.mobi.xy3d.comics.data.square.FeedInteractionData;
import air.mobi.xy3d.comics.data.square.FeedLikeData;
import air.mobi.xy3d.comics.data.square.FeedNotificationData;
import air.mobi.xy3d.comics.data.square.FeedUnreadCountData;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.UIEventMsg;
import air.mobi.xy3d.comics.file.WeFileManager;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.player.WePlayerMgr;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectPostRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageViewController {
	private static final String TAG = MessageViewController.class.getSimpleName();
	/**
	 * Eager singleton, built when the class loads; callers go through getInstance.
	 */
	private static MessageViewController messageViewController = new MessageViewController();;
	/**
	 * Status codes returned by parseFeedData and parseFeedArrayData; the response handlers switch
	 * on them.
	 */
	private static final int FAIL = -1;
	private static final int NO_MORE = 0;
	private static final int SUCCESS = 1;
	/**
	 * Captured once at class load; every successful response writes into this same FeedDataMgr
	 * instance.
	 */
	private static FeedDataMgr feedDataMgr = FeedDataMgr.getInstance();

	public static MessageViewController getInstance() {
		return messageViewController;
	}

	/**
	 * 取得新消息條數
	 */
	public void loadFeedUnreadCount() {
		LogHelper.d(TAG, "get unread count!!");
		final String url_tag = "get unread count";
		// Cancelling by tag keeps an earlier unread-count request from delivering its response
		// after this newer one is queued.
		CommicApplication.getHttpQueue().cancelAll(url_tag);
		// The URL is the social base URL followed by the endpoint file name; String.valueOf turns
		// a null base into the text "null" rather than throwing.
		String url = new StringBuilder(String.valueOf(WeFileManager.getInstance().getconfig().getSocialBaseUrl())).append("feed_unread_count_v1.json").toString();
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", WePlayerMgr.getUserData().getToken());
		JsonObjectPostRequest jsonRequest = new JsonObjectPostRequest(url, new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				LogHelper.w(TAG, "loadFeedUnreadCount onResponse: " + jsonObject.toString());
				Type dataType = new TypeToken<FeedUnreadCountData>() {}.getType();
				// A one-slot array serves as an out parameter, so parseFeedData can return a
				// status code and also hand back the parsed object.
				Object[] dataitem = new Object[1];
				Object u = dataitem;
				LogHelper.w(TAG, "Response: " + jsonObject.toString()+ " feedUnreadCountDataType:" + dataType +" dataitem:" + u);
				// parseFeedData only ever returns FAIL or SUCCESS, so the NO_MORE case never
				// arises here.
				switch (parseFeedData(jsonObject, dataType, dataitem)) {
				case FAIL:
					LogHelper.d(TAG, "loadfail ");
					EventBus.getDefault().post(new UIEventMsg(EventID.LOAD_FEED_UNREAD_COUNT_FAIL, "load fail", 0));
					break;
				case SUCCESS:
					// The object in slot 0 was built by Gson from the FeedUnreadCountData type
					// token, which is what makes this cast match.
					feedDataMgr.setmFeedUnreadCountData((FeedUnreadCountData) dataitem[0]);
					EventBus.getDefault().post(new UIEventMsg(EventID.LOAD_FEED_UNREAD_COUNT_SUCCESS, "load success", 0));
					break;
				default:
					break;
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				LogHelper.e(TAG, "loadFeedUnreadCount onResponse error: " + arg0.toString()+url);
				EventBus.getDefault().post(new UIEventMsg(EventID.LOAD_FEED_UNREAD_COUNT_FAIL, "load fail", 0));
			}
		}, params);
		jsonRequest.setTag(url_tag);
		// 10000 ms timeout and zero retries, so the backoff multiplier of 1.0 never comes into
		// play; a timeout reaches the error listener as a fail event.
		jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
		CommicApplication.getHttpQueue().add(jsonRequest);
		CommicApplication.getHttpQueue().start();
	}
	
	/**
	 * 取得通知消息列表
	 */
	public void loadFeedNotification() {
		LogHelper.d(TAG, "load feed notification list");
		final String url_tag = "get feed notification list";
		// The page is fixed at 0, so this loader always requests the first page.
		int page = 0;
		CommicApplication.getHttpQueue().cancelAll(url_tag);
		String url = new StringBuilder(String.valueOf(WeFileManager.getInstance().getconfig().getSocialBaseUrl())).append("feed_notification_v1.json").toString();
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", WePlayerMgr.getUserData().getToken());
		params.put("page", String.valueOf(page));
		JsonObjectPostRequest jsonRequest = new JsonObjectPostRequest(url, new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				LogHelper.w(TAG, "loadFeedNotification onResponse: " + jsonObject.toString());
				Type dataType = new TypeToken<FeedNotificationData>() {}.getType();
				ArrayList<Object> dataitems = new ArrayList<Object>();
				// FAIL comes from a nonzero "result", a missing "data" key or an exception.
				// NO_MORE means "data" exists but is not an array. SUCCESS covers any array,
				// including an empty one.
				switch (parseFeedArrayData(jsonObject, dataType, dataitems)) {
				case FAIL:
					EventBus.getDefault().post(new UIEventMsg(EventID.LOAD_FEED_NOTIFICATION_FAIL, "load fail", 0));
					break;
				case NO_MORE:
					EventBus.getDefault().post(new UIEventMsg(EventID.LOAD_FEED_NOTIFICATION_NO_MORE, "no more list", 0));
					break;
				case SUCCESS:
					// The stored list is cleared before refilling, so a SUCCESS replaces old
					// content entirely. An empty array therefore empties the list. Elements that
					// failed to parse were already skipped, so the list can be shorter than the
					// JSON array.
					feedDataMgr.getmFeedNotificationData().clear();
					for (Object dataitem : dataitems) {
						feedDataMgr.getmFeedNotificationData().add((FeedNotificationData) dataitem);
					}
					EventBus.getDefault().post(new UIEventMsg(EventID.LOAD_FEED_NOTIFICATION_SUCCESS, "load success", 0));
					break;
				default:
					break;
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				LogHelper.e(TAG, "loadFeedNotification onResponse error: " + arg0.toString()+url);
				EventBus.getDefault().post(new UIEventMsg(EventID.LOAD_FEED_NOTIFICATION_FAIL, "load fail", 0));
			}
		}, params);
		jsonRequest.setTag(url_tag);
		jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
		CommicApplication.getHttpQueue().add(jsonRequest);
		CommicApplication.getHttpQueue().start();
	}
	
	/**
	 * 取得评论列表
	 */
	public void loadFeedCommentData() {
		LogHelper.d(TAG, "load feed comment list");
		final String url_tag = "get feed comment list";
		// Always page 0, as in the other list loaders.
		int page = 0;
		CommicApplication.getHttpQueue().cancelAll(url_tag);
		String url = new StringBuilder(String.valueOf(WeFileManager.getInstance().getconfig().getSocialBaseUrl())).append("feed_comment_v1.json").toString();
		LogHelper.w(TAG,"feedCommentUrl:"+url);
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", WePlayerMgr.getUserData().getToken());
		params.put("page", String.valueOf(page));
		JsonObjectPostRequest jsonRequest = new JsonObjectPostRequest(url, new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				LogHelper.w(TAG, "loadComment onResponse: " + jsonObject.toString());
				Type dataType = new TypeToken<FeedCommentData>(){}.getType();
				ArrayList<Object> dataitems = new ArrayList<Object>();
				switch (parseFeedArrayData(jsonObject, dataType, dataitems)) {
				case FAIL:
					EventBus.getDefault().post(new UIEventMsg(EventID.LOAD_FEED_COMMENT_FAIL, "load fail", 0));
					break;
				case NO_MORE:
					EventBus.getDefault().post(new UIEventMsg(EventID.LOAD_FEED_COMMENT_NO_MORE, "no more list", 0));
					break;
				case SUCCESS:
					// Same replace-on-success rule as the notification list: clear first, then
					// copy in every parsed item in array order.
					feedDataMgr.getmFeedCommentData().clear();
					for (Object dataitem : dataitems) {
						feedDataMgr.getmFeedCommentData().add((FeedCommentData) dataitem);
					}
					EventBus.getDefault().post(new UIEventMsg(EventID.LOAD_FEED_COMMENT_SUCCESS, "load success", 0));
					break;
				default:
					break;
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				LogHelper.e(TAG, "loadFeedComment onResponse error: " + arg0.toString()+url);
				EventBus.getDefault().post(new UIEventMsg(EventID.LOAD_FEED_COMMENT_FAIL, "load fail", 0));
			}
		}, params);
		jsonRequest.setTag(url_tag);
		jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
		CommicApplication.getHttpQueue().add(jsonRequest);
		CommicApplication.getHttpQueue().start();
	}
	
	/**
	 *	取得新消息数的解析 
	 */
	private int parseFeedData(JSONObject responseObject, Type dataType, Object[] dataitem) {
		// A nonzero "result" is passed to BaseNetRequest.handlerError and gives FAIL. A missing
		// result counts as 0 and continues to parsing. A "data" value that is absent or not an
		// object makes getJSONObject throw, which is caught and leaves FAIL. So does a Gson error.
		int result = FAIL;
		int flag = responseObject.optInt("result", 0);
		if (flag != 0) {
			BaseNetRequest.handlerError(flag);
		} else {
			Gson gson = new Gson();
			JSONObject mediaObject = null;
			try {
				mediaObject = responseObject.getJSONObject("data");
				// The object is serialized back to a string so Gson can map it onto the requested
				// type.
				dataitem[0] = gson.fromJson(mediaObject.toString(), dataType);
				result = SUCCESS;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 *	取得消息列表的解析 
	 */
	private int parseFeedArrayData(JSONObject jsonObject, Type datatype, ArrayList<Object> list) {
		// Items are appended to the caller's list, and the return value tells the caller whether
		// to use them.
		int result = FAIL;
		try {
			int flag = jsonObject.optInt("result", 0);
			if (flag != 0) {
				BaseNetRequest.handlerError(flag);
			} else if (jsonObject.has("data")) {
				// optJSONArray gives null when "data" holds a non-array value such as JSON null,
				// and that leads to NO_MORE rather than FAIL.
				JSONArray jsonArray = jsonObject.optJSONArray("data");
				if (jsonArray != null) {
					Gson gson = new Gson();
					for (int i = 0; i < jsonArray.length(); i++) {
						// Each element gets its own try, so one malformed entry is skipped without
						// losing the rest. For example, with three elements where the second
						// fails, the result is two items and SUCCESS.
						try {
							Object dataitem = gson.fromJson(jsonArray.get(i).toString(), datatype);
							list.add(dataitem);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// SUCCESS is reported even when every element failed to parse and the list is
					// still empty.
					result = SUCCESS;
				} else {
					result = NO_MORE;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * 取得互动消息列表
	 */
	public void loadFeedInteraction() {
		LogHelper.d(TAG, "load feed interaction list");
		final String url_tag = "get feed interaction list";
		// Always page 0.
		int page = 0;
		CommicApplication.getHttpQueue().cancelAll(url_tag);
		String url = new StringBuilder(String.valueOf(WeFileManager.getInstance().getconfig().getSocialBaseUrl())).append("feed_interaction_v1.json").toString();
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", WePlayerMgr.getUserData().getToken());
		params.put("page", String.valueOf(page));
		JsonObjectPostRequest jsonRequest = new JsonObjectPostRequest(url, new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				LogHelper.w(TAG, "loadFeedInteraction onResponse: " + jsonObject.toString());
				Type dataType = new TypeToken<FeedInteractionData>() {}.getType();
				ArrayList<Object> dataitems = new ArrayList<Object>();
				switch (parseFeedArrayData(jsonObject, dataType, dataitems)) {
				case FAIL:
					EventBus.getDefault().post(new UIEventMsg(EventID.LOAD_FEED_INTERACTION_FAIL, "load fail", 0));
					break;
				case NO_MORE:
					EventBus.getDefault().post(new UIEventMsg(EventID.LOAD_FEED_INTERACTION_NO_MORE, "no more list", 0));
					break;
				case SUCCESS:
					// The interaction list is likewise cleared and refilled only on SUCCESS; FAIL
					// and NO_MORE leave the previous contents in place.
					feedDataMgr.getmFeedInteractionData().clear();
					for (Object dataitem : dataitems) {
						feedDataMgr.getmFeedInteractionData().add((FeedInteractionData) dataitem);
					}
					EventBus.getDefault().post(new UIEventMsg(EventID.LOAD_FEED_INTERACTION_SUCCESS, "load success", 0));
					break;
				default:
					break;
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				LogHelper.e(TAG, "loadFeedInteraction onResponse error: " + arg0.toString()+url);
				EventBus.getDefault().post(new UIEventMsg(EventID.LOAD_FEED_INTERACTION_FAIL, "load fail", 0));
			}
		}, params);
		jsonRequest.setTag(url_tag);
		jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
		CommicApplication.getHttpQueue().add(jsonRequest);
		CommicApplication.getHttpQueue().start();
	}
	
	/**
	 * 取得inform消息列表
	 */
	public void loadFeedInform() {
		LogHelper.d(TAG, "load feed informlist");
		final String url_tag = "get feed inform list";
		// Always page 0.
		int page = 0;
		CommicApplication.getHttpQueue().cancelAll(url_tag);
		String url = new StringBuilder(String.valueOf(WeFileManager.getInstance().getconfig().getSocialBaseUrl())).append("feed_inform_v1.json").toString();
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", WePlayerMgr.getUserData().getToken());
		params.put("page", String.valueOf(page));
		JsonObjectPostRequest jsonRequest = new JsonObjectPostRequest(url, new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				LogHelper.w(TAG, "loadFeedInform onResponse: " + jsonObject.toString());
				// A false result also covers the empty case: parseFeedInformData posts
				// LOAD_FEED_INFORM_NO_MORE itself before returning false, and this handler then
				// adds its own fail event.
				if (parseFeedInformData(jsonObject)) {
					EventBus.getDefault().post(new UIEventMsg(EventID.LOAD_FEED_INFORM_SUCCESS, "load success", 0));
				} else {
					EventBus.getDefault().post(new UIEventMsg(EventID.LOAD_FEED_INFORM_FAIL, "load fail", 0));
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				LogHelper.e(TAG, "loadFeedInform onResponse error: " + arg0.toString()+url);
				EventBus.getDefault().post(new UIEventMsg(EventID.LOAD_FEED_INFORM_FAIL, "load fail", 0));
			}
		}, params);
		jsonRequest.setTag(url_tag);
		jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
		CommicApplication.getHttpQueue().add(jsonRequest);
		CommicApplication.getHttpQueue().start();
	}



	/**
	 *	取得inform消息的解析 
	 */
	private boolean parseFeedInformData(JSONObject jsonObject) {
		// Splits the "data" array by each element's "type". Types "1" to "5" become FeedLikeData
		// in the like list, "subscribe" becomes CommentsData in the subscribe list, and any other
		// type is dropped. Each kept item's order is its index in the array. Example: types
		// ["2","subscribe","9","1"] give likes with orders 0 and 3, one subscribe item with order
		// 1, and nothing for index 2.
		boolean bool = false;

		try {
			int flag = jsonObject.optInt("result", 0);
			if (flag != 0) {
				BaseNetRequest.handlerError(flag);
				EventBus.getDefault().post(new UIEventMsg(EventID.LOAD_FEED_INFORM_FAIL, "load fail", 0));
			} else if (jsonObject.has("data")) {
				JSONArray jsonArray = jsonObject.optJSONArray("data");
				if (jsonArray != null) {
					Gson gson = new Gson();
					// Both lists are cleared only once an array is known to be present, so failed
					// responses keep the previous inform data.
					feedDataMgr.getmFeedInformData().getFeedLikeDatas().clear();
					feedDataMgr.getmFeedInformData().getFeedSubscribeDatas().clear();
					for (int i = 0; i < jsonArray.length(); i++) {
						try {								
							// toString on the raw value lets both a numeric 1 and the string "1"
							// match. An element with no "type" throws here and is skipped by the
							// inner catch.
							String type = jsonArray.getJSONObject(i).get("type").toString();
							if (type.equals("1")||type.equals("2")||type.equals("3")||type.equals("4")||type.equals("5")) {
								Type datatype = new TypeToken<FeedLikeData>() {}.getType();
								FeedLikeData dataitem = (FeedLikeData) gson.fromJson(jsonArray.get(i).toString(), datatype);
								// Keeping the array index lets the two separate lists be merged
								// back into the server's original order.
								dataitem.setOrder(i);
								feedDataMgr.getmFeedInformData().getFeedLikeDatas().add(dataitem);
								LogHelper.d("dataitem",dataitem.getMedia_caption()+dataitem.getMedia_id());
							}
							if (type.equals("subscribe")) {
								Type datatype = new TypeToken<CommentsData>() {}.getType();
								CommentsData dataitem = (CommentsData) gson.fromJson(jsonArray.get(i).toString(), datatype);
								dataitem.setOrder(i);
								feedDataMgr.getmFeedInformData().getFeedSubscribeDatas().add(dataitem);	
								LogHelper.d("dataitem",dataitem.getId()+dataitem.getText());
								
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// True once the array is walked, even if no element matched a known type.
					bool = true;
				} else {
					EventBus.getDefault().post(new UIEventMsg(EventID.LOAD_FEED_INFORM_NO_MORE, "no more list", 0));
				}
			} else {
				EventBus.getDefault().post(new UIEventMsg(EventID.LOAD_FEED_INFORM_FAIL, "load fail", 0));
			}
		} catch (Exception e) {
			EventBus.getDefault().post(new UIEventMsg(EventID.LOAD_FOLLOW_MORE_FAIL, "load fail", 0));
			e.printStackTrace();
		}
		return bool;
	}


}
