/*
 * Splits a feed response into three lists: comments, likes and notifications. setFeedData parses
 * the whole response into local lists under a lock on object. It then replaces the contents of the
 * three CopyOnWriteArrayLists. The getters hand out those same list instances, so callers see
 * later updates without asking again.
 */
package air.mobi.xy3d.comics.communicate;

import air.mobi.xy3d.comics.data.square.FeedCommentData;
import air.mobi.xy3d.comics.data.square.FeedLikeData;
import air.mobi.xy3d.comics.data.square.FeedNotificationData;
import air.mobi.xy3d.comics.log.LogHelper;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedDataWrapper {
	private static final String TAG = FeedDataWrapper.class.getSimpleName();
	private final int FEED_COMMENT = 0;
	private final int FEED_LIKE = 1;
	private final int FEED_NOTIFICATION =2;
	private final String COMMENT = "comment";
	private final String LIKE = "like";
	private final String NOTIFICATION = "notification";
	private CopyOnWriteArrayList<FeedCommentData> mFeedCommentDatas;
	private CopyOnWriteArrayList<FeedLikeData> mFeedLikeDatas;
	private CopyOnWriteArrayList<FeedNotificationData> mFeedNotificationDatas;
	/**
	 * Lock object shared by setFeedData and the getters.
	 */
	private Object object;
	
	public FeedDataWrapper() {
		mFeedCommentDatas = new CopyOnWriteArrayList<FeedCommentData>();
		mFeedLikeDatas = new CopyOnWriteArrayList<FeedLikeData>();
		mFeedNotificationDatas = new CopyOnWriteArrayList<FeedNotificationData>();
		object = new Object();
	}
	
	/**
	 * Expects {"data":[{"type":..., "data":[...]}, ...]}. The type is matched ignoring case, and
	 * groups of any other type are skipped. A group without an inner "data" array adds nothing.
	 */
	public void setFeedData(JSONObject feedJson) {
		LogHelper.d(TAG, ""+feedJson.toString());
		synchronized (object) {
			try {
				ArrayList<FeedCommentData> feedCommentDatas = new ArrayList<FeedCommentData>();
				ArrayList<FeedLikeData> feedLikeDatas = new ArrayList<FeedLikeData>();
				ArrayList<FeedNotificationData> feedNotificationDatas = new ArrayList<FeedNotificationData>();
				JSONArray jsonArray = feedJson.getJSONArray("data");
				JSONObject jsonObject;
				for (int i = 0; i < jsonArray.length(); i++) {
					jsonObject = jsonArray.getJSONObject(i);
					// A group without a "type" key throws JSONException. This stops the whole
					// parse before the lists are replaced, so they keep their previous contents.
					if (jsonObject.getString("type").equalsIgnoreCase(COMMENT)) {
						JSONArray jsonArray2 = jsonObject.optJSONArray("data");
						if (jsonArray2 != null) {
							for (int j = 0; j < jsonArray2.length(); j++) {
								JSONObject jsonObject2 = jsonArray2.getJSONObject(j);
								Gson gson = new Gson();
								Type t = new TypeToken<FeedCommentData>() {
								}.getType();
								try {
									FeedCommentData feedData = gson.fromJson(
											jsonObject2.toString(),t);
									// Entries whose ignore value equals 2 are dropped, as are
									// entries without a media link or comment. add(0, ...)
									// reverses the server order, so [a, b, c] is stored as [c, b,
									// a].
									if (feedData.getIgnore() != FEED_NOTIFICATION && feedData.getMedia_link() != null && feedData.getComment() != null) {
										feedCommentDatas.add(0,feedData);
									}
								} catch (JsonSyntaxException e) {
									e.printStackTrace();
								}
							}
						}
					}else if (jsonObject.getString("type").equalsIgnoreCase(LIKE)) {
						JSONArray jsonArray2 = jsonObject.optJSONArray("data");
						if (jsonArray2 != null) {
							for (int j = 0; j < jsonArray2.length(); j++) {
								JSONObject jsonObject3 = jsonArray2.getJSONObject(j);
								Gson gson = new Gson();
								Type t = new TypeToken<FeedLikeData>() {
								}.getType();
								try {
									FeedLikeData feedData = gson.fromJson(
											jsonObject3.toString(),t);
									if (feedData.getIgnore() != FEED_NOTIFICATION && feedData.getMedia_link() != null && feedData.getLike() != null) {
										feedLikeDatas.add(0,feedData);
									}
								} catch (JsonSyntaxException e) {
									e.printStackTrace();
								}
							}
						}
					}else if (jsonObject.getString("type").equalsIgnoreCase(NOTIFICATION)) {
						JSONArray jsonArray2 = jsonObject.optJSONArray("data");
						if (jsonArray2 != null) {
							for(int j =0;j < jsonArray2.length(); j++){
								JSONObject jsonObject3 = jsonArray2.getJSONObject(j);
								Gson gson = new Gson();
								Type t = new TypeToken<FeedNotificationData>() {
								}.getType();
								try {
									FeedNotificationData feedData = gson.fromJson(
											jsonObject3.toString(), t);
									// Notifications are also dropped once their end time has
									// passed. With media_endtime 1000 and a current epoch second
									// of 1001, the check 1001 <= 1000 fails and the entry is
									// skipped.
									if (System.currentTimeMillis()/1000 <= feedData.getMedia_endtime() && feedData.getIgnore() != FEED_NOTIFICATION && feedData.getMedia_link() != null && feedData.getMedia_author() != null) {
										feedNotificationDatas.add(0,feedData);
									}
								} catch (JsonSyntaxException e) {
									e.printStackTrace();
								}

							}
						}
					}
				}
				// Lists are refilled only after the full response has parsed, so readers never get
				// a half-parsed set from one response.
				mFeedCommentDatas.clear();
				mFeedCommentDatas.addAll(feedCommentDatas);
				mFeedLikeDatas.clear();
				mFeedLikeDatas.addAll(feedLikeDatas);
				mFeedNotificationDatas.clear();
				mFeedNotificationDatas.addAll(feedNotificationDatas);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Returns the live list, not a copy. Iterating a CopyOnWriteArrayList works on a snapshot, so
	 * a later setFeedData does not disturb an ongoing loop.
	 */
	public CopyOnWriteArrayList<FeedCommentData> getFeedComment() {
		synchronized (object) {
			return mFeedCommentDatas;
		}
	}
	
	public CopyOnWriteArrayList<FeedLikeData> getFeedLike() {
		synchronized (object) {
			return mFeedLikeDatas;
		}
	}
	
	public CopyOnWriteArrayList<FeedNotificationData> getFeedNotification() {
		synchronized (object) {
			return mFeedNotificationDatas;
		}
	}
}
