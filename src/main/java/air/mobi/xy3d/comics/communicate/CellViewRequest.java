/*
 * Carries out one network or image action for a feed cell and hands the result back to the UI
 * thread. binder takes the MediaItemWrapper from the bound view, and execute runs netRequest,
 * which switches on mRequestType. Social actions build a form map and post it with a Volley
 * JsonObjectPostRequest. Image and icon types first look for a cached file and otherwise pass the
 * work to DownloadWrapper. Successful JSON replies go through operateAfter or parseSubscribe,
 * which update the wrapper and then send a message whose what is mRequestId to mMainHandler.
 * checkRequest registers the view under mRequestId, and onCancle unregisters it.
 */
package air.mobi.xy3d.comics.communicate;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.communicate.view.MainCellView;
import air.mobi.xy3d.comics.communicate.view.PersonalCellView;
import air.mobi.xy3d.comics.communicate.view.SquareCellView;
import air.mobi.xy3d.comics.data.square.AlbumData;
import air.mobi.xy3d.comics.data.square.CommentsData;
import air.mobi.xy3d.comics.data.square.MediaPopularData;
import air.mobi.xy3d.comics.helper.ToastHelper;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.volley.model.DownloadWrapper;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectPostRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CellViewRequest extends BaseNetRequest {
	private static final String TAG = CellViewRequest.class.getSimpleName();
	/**
	 * Used to register the view under mRequestId when the network is present, and to unregister it
	 * on cancel.
	 */
	private SquareViewMgr.IRegister mRegister;
	/**
	 * Volatile so that a flag set by setOnCancle on one thread is seen by isCancle on another.
	 */
	private volatile boolean isCancle;
	/**
	 * Set by binder. It stays at its previous value, possibly null, when the bound view is none of
	 * the three cell types; netRequest then logs and stops.
	 */
	private volatile MediaItemWrapper mItemWrapper;

	public int mAuthorId;
	public int mCommendId;
	public int mCommendUserId;
	public int mIgnore;
	/**
	 * Sent as "text" by the comment request, type 3.
	 */
	public String mComment;
	/**
	 * Sent as "to_id" only when mCommentId is non-zero, which marks the comment as a reply.
	 */
	public int mCommentToId;

	public CellViewRequest(Handler mainHandler, SquareViewMgr.IRegister register) {
		super(mainHandler);
		mRegister = register;
	}

	@Override
	public void setOnCancle(boolean onCancle) {
		isCancle = onCancle;
	}

	@Override
	public boolean isCancle() {
		return isCancle;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> void binder(T cellObj) {
		mView = (IViewRequest) cellObj;
		if (mView instanceof MainCellView) {
			mItemWrapper = ((MainCellView) mView).getmMediaItemWrapper();
		} else if (mView instanceof PersonalCellView) {
			mItemWrapper = ((PersonalCellView) mView).getmMediaItemWrapper();
		} else if (mView instanceof SquareCellView) {
			mItemWrapper = ((SquareCellView) mView).getmMediaItemWrapper();
		}
	}

	@Override
	public boolean execute() {
		netRequest();
		return false;
	}

	@Override
	public boolean postExecute() {
		return false;
	}

	@Override
	public void onResponse() {
		// no implement
	}

	/**
	 * Each case either fills map and url and breaks to the shared POST at the end, or handles its
	 * own work and returns. The image types, 9 and 19 return early.
	 */
	private void netRequest() {
		String url = null;

		HashMap<String, String> map = new HashMap<String, String>();

		MediaPopularData mediaPopularData = null;
		AlbumData albumData = null;

		if (mItemWrapper == null) {
			LogHelper.e(TAG, "netRequest mediaItem is null");
			return;
		}

		// Only one of albumData and mediaPopularData is set. Type 28 needs an "album" item, and
		// the cases that read mediaPopularData need an "image" item.
		if (mItemWrapper.getDataType().equals("album")) {
			albumData = mItemWrapper.getmAlbumData();
		} else if (mItemWrapper.getDataType().equals("image")) {
			mediaPopularData = mItemWrapper.getmMediaPopularData();
			LogHelper.i(TAG, "netRequest: " + mediaPopularData.getMedia_caption() + "  " + mRequestId);
		}

		// The token is read once for all cases, but types 15 and 16 do not send it.
		String token = WePlayerMgr.getUserData().getToken();

		switch (mRequestType) {
		case 1: // commend
			map.put("token", token);
			map.put("media_id", String.valueOf(mediaPopularData.getMedia_id()));
			map.put("author_id", String.valueOf(mediaPopularData.getMedia_author().getUserid()));
			url = BASE_REQUEST_COMMEND;

			break;
		case 2: // cancel commend
			map.put("token", token);
			map.put("like_id", String.valueOf(mItemWrapper.getLikedId()));
			url = BASE_REQUEST_COMMEND_CANCLE;

			break;
		case 3: // comment
			map.put("media_id", String.valueOf(mediaPopularData.getMedia_id()));
			map.put("token", token);
			map.put("author_id", String.valueOf(mediaPopularData.getMedia_author().getUserid()));
			map.put("text", mComment);

			// mCommentId comes from the base class. A value of 0 means a top-level comment.
			if (mCommentId != 0) {
				map.put("to_id", String.valueOf(mCommentToId));
				map.put("to_comment_id", String.valueOf(mCommentId));
			}
			url = BASE_REQUEST_COMMENT;

			break;
		case 4: // delete comment

			LogHelper.d(TAG, "REQUEST_COMMENT_DELETE commentId: " + mCommentId);
			map.put("token", token);
			map.put("comment_id", String.valueOf(mCommentId));

			url = BASE_REQUEST_COMMENT_DELETE;
			break;
		case 5: // feed

			map.put("token", token);

			url = BASE_REQUEST_FEED;
			break;

		// Cache-first. If the file for this URL already exists, its path is added to the buffer
		// and the UI is notified at once, with no download.
		case 6: // media image

			url = mediaPopularData.getMedia_link();

			String imagePath2 = getRequestImagePath(mRequestType, url);

			File imgFile2 = new File(imagePath2);
			if (imgFile2.exists()) {

				mGetDataInterface.addBuffer(imagePath2, mRequestType, mRequestId, generateBufferId());

				// set to main.
				Message msg = mMainHandler.obtainMessage(mRequestId);
				mMainHandler.sendMessage(msg);
				finish();
				return;
			}

			// The version comes from the URL. If it is not numeric, the view is unregistered
			// through onCancle and nothing is fetched.
			int version2 = 0;
			try {
				version2 = Integer.valueOf(getVersionFromUrl(url));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				// no more operate.
				finish();
				onCancle();
				return;
			}
			LogHelper.w("DownloadWrapper", "REQUEST_GETIMAGE");
			// Delivery of the downloaded image is left to DownloadWrapper and is keyed by
			// mRequestId.
			DownloadWrapper.getInstance().requestSquareImage(mRequestId, version2, false, buildUrl(url), getIDFromUrl(url));

			finish();
			return;

		// The same flow as type 6, but it requests the thumbnail variant.
		case 26: // square thumbnail

			url = mediaPopularData.getMedia_link();

			String imagePath3 = getRequestImagePath(mRequestType, url);

			File imgFile3 = new File(imagePath3);
			if (imgFile3.exists()) {

				mGetDataInterface.addBuffer(imagePath3, mRequestType, mRequestId, generateBufferId());

				// set to main.
				Message msg = mMainHandler.obtainMessage(mRequestId);
				mMainHandler.sendMessage(msg);
				finish();
				return;
			}

			int version = 0;
			try {
				version = Integer.valueOf(getVersionFromUrl(url));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				// no more operate.
				finish();
				onCancle();
				return;
			}

			LogHelper.w("DownloadWrapper", "REQUEST_SQUARE_GETIMAGE");
			DownloadWrapper.getInstance().requestSquareThumbImage(mRequestId, version, false, buildUrl(url), getIDFromUrl(url));

			finish();
			return;

		// Album thumbnail. If the version fails to parse, albumVersion stays 0 and the download
		// still goes ahead, because this catch does not return.
		case 28: // album thumbnail

			url = albumData.getAlbum_link();
			LogHelper.d(TAG, "REQUEST_SQUARE_ALBUM_GETIMAGE url: " + url);

			String imagePath5 = getRequestImagePath(mRequestType, url);

			File imgFile5 = new File(imagePath5);
			if (imgFile5.exists()) {

				mGetDataInterface.addBuffer(imagePath5, mRequestType, mRequestId, generateBufferId());

				// set to main.
				Message msg = mMainHandler.obtainMessage(mRequestId);
				mMainHandler.sendMessage(msg);
				return;
			}

			int albumVersion = 0;
			try {
				albumVersion = Integer.valueOf(getVersionFromUrl(url));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				// no more operate.
				finish();
			}

			LogHelper.w("DownloadWrapper", "REQUEST_SQUARE_ALBUM_GETIMAGE");
			DownloadWrapper.getInstance().requestSquareThumbImage(mRequestId, albumVersion, false, buildUrl(url), getIDFromUrl(url));

			finish();
			return;

		// The icon is cached by user id and icon version, not by URL. A negative user id skips the
		// request, and the download id is the user id as a string.
		case 7: // author icon
		case 27:
			url = mediaPopularData.getMedia_author().getUseravatar();
			int userId = mediaPopularData.getMedia_author().getUserid();
			if (userId < 0) {
				finish();
				return;
			}

			LogHelper.d(TAG, "REQUEST_GETICON url: " + url);
			int iconVersion = getVersionFromIconUrl(url);

			String imagePath4 = getRequestImagePath(mRequestType, userId, iconVersion);

			File imgFile4 = new File(imagePath4);
			if (imgFile4.exists()) {

				mGetDataInterface.addBuffer(imagePath4, mRequestType, mRequestId, generateBufferId());

				// set to main.
				Message msg = mMainHandler.obtainMessage(mRequestId);
				mMainHandler.sendMessage(msg);
				postExecute();
				finish();
				return;
			}

			LogHelper.w("DownloadWrapper", "REQUEST_SQUARE_GETICON");
			DownloadWrapper.getInstance().requestSquareIconImage(mRequestId, iconVersion, false, buildUrl(url), userId + "");

			finish();
			return;

		case 9:
			return;

		// Types 16 and 15 add no parameters and post an empty map.
		case 16:
			url = BASE_REQUEST_USER_DETAIL;

			break;
		case 15:
			url = BASE_REQUEST_MEDIA_DETAIL;

			break;

		// The action comes from the current status. "subscribed" or "co_subscribed" gives
		// "unsubscribe", and "no" or "subscribed_by" gives "subscribe". Any other status puts a
		// null action in the map.
		case 19: // subscribe / unsubscribe the author
			map.put("token", token);
			map.put("target_id", String.valueOf(mediaPopularData.getMedia_author().getUserid()));

			String action = null;

			if (mediaPopularData.getSubscribe_status().equalsIgnoreCase("subscribed") || mediaPopularData.getSubscribe_status().equalsIgnoreCase("co_subscribed")) {
				action = "unsubscribe";
			} else if (mediaPopularData.getSubscribe_status().equalsIgnoreCase("no") || mediaPopularData.getSubscribe_status().equalsIgnoreCase("subscribed_by")) {
				action = "subscribe";
			}

			map.put("action", action);
			url = getRequestUrl();

			// This request's reply goes straight to parseSubscribe, bypassing operateAfter and the
			// shared "error" handling below.
			JsonObjectPostRequest request = new JsonObjectPostRequest(url, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject jsonObject) {
					LogHelper.w(TAG, "onResponse: " + jsonObject.toString());
					parseSubscribe(jsonObject);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError arg0) {
					finish();
					LogHelper.e(TAG, "onResponse error: " + arg0.toString());

				}
			}, map);

			request.setTag(TAG);
			// A 10-second timeout with zero retries, so one failed attempt reaches the error
			// listener.
			request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

			CommicApplication.getHttpQueue().add(request);
			CommicApplication.getHttpQueue().start();

			LogHelper.d(TAG, "REQUEST_RELATIONSHIP action: " + action);
			return;

		// Types 29 to 32 post to the commend endpoint with "typ" 2 to 5. operateAfter passes the
		// same number to addEmotion.
		case 29: // emotion typ 2

			map.put("token", token);
			map.put("media_id", String.valueOf(mediaPopularData.getMedia_id()));
			map.put("author_id", String.valueOf(mediaPopularData.getMedia_author().getUserid()));
			map.put("typ", String.valueOf(2));

			url = BASE_REQUEST_COMMEND;
			break;
		case 30: // emotion typ 3

			map.put("token", token);
			map.put("media_id", String.valueOf(mediaPopularData.getMedia_id()));
			map.put("author_id", String.valueOf(mediaPopularData.getMedia_author().getUserid()));
			map.put("typ", String.valueOf(3));

			url = BASE_REQUEST_COMMEND;
			break;
		case 31: // emotion typ 4

			map.put("token", token);
			map.put("media_id", String.valueOf(mediaPopularData.getMedia_id()));
			map.put("author_id", String.valueOf(mediaPopularData.getMedia_author().getUserid()));
			map.put("typ", String.valueOf(4));

			url = BASE_REQUEST_COMMEND;
			break;
		case 32: // emotion typ 5

			map.put("token", token);
			map.put("media_id", String.valueOf(mediaPopularData.getMedia_id()));
			map.put("author_id", String.valueOf(mediaPopularData.getMedia_author().getUserid()));
			map.put("typ", String.valueOf(5));

			url = BASE_REQUEST_COMMEND;
			break;
		case 33: // cancel emotion

			map.put("token", token);
			// Cancelling an emotion sends the emoted id under the same "like_id" key as cancelling
			// a commend.
			map.put("like_id", String.valueOf(mItemWrapper.getmEmotedId()));

			url = BASE_REQUEST_COMMEND_CANCLE;
			break;
		default:
			// An unknown type leaves url null, and the shared request below is still built with
			// it.
			break;
		}

		// A reply without an "error" key counts as success. With one, a toast is shown,
		// operateAfter(false) only logs, and handlerError receives the integer "result". A missing
		// "result" throws JSONException and ends in the catch.
		JsonObjectPostRequest request = new JsonObjectPostRequest(url, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				LogHelper.w(TAG, "onResponse: " + jsonObject.toString());

				try {
					if (!jsonObject.has("error")) {
						operateAfter(true, jsonObject);
					} else {
						finish();

						ToastHelper.makeText(CommicApplication.getsCurrentActivity(), mRequestType + " onResponse error: " + jsonObject.toString());
						operateAfter(false, null);

						int key = jsonObject.getInt("result");
						handlerError(key);

					}
				} catch (JSONException e) {
					e.printStackTrace();
					finish();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				finish();

				LogHelper.e(TAG, "onResponse error: " + arg0.toString());

			}
		}, map);

		// Tagged "" here, while the subscribe request is tagged TAG, so cancelling by TAG reaches
		// only the subscribe request.
		request.setTag("");
		request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		CommicApplication.getHttpQueue().add(request);
		CommicApplication.getHttpQueue().start();

		LogHelper.v(TAG, "request url: " + url);
	}

	/**
	 * Synchronized so that overlapping callbacks update the item one at a time. The item to update
	 * is chosen first: if the cell now shows other media than mResourceId, for example a request
	 * for media 42 while the wrapper shows 57, the action types look up 42 in SquareDataMgr and
	 * all other types stop without notifying the UI.
	 */
	private synchronized void operateAfter(boolean isSucess, JSONObject jsonObject) {

		// handler real clear and update data.
		if (!isSucess) {
			LogHelper.e(TAG, "operate after fail key: " + mRequestId);
			return;
		}
		MediaItemWrapper item = null;
		if (mResourceId != mItemWrapper.getmMediaPopularData().getMedia_id()) {

			if (mRequestType == 1 || mRequestType == 2 || mRequestType == 3 || mRequestType == 4
					|| mRequestType == 29 || mRequestType == 30 || mRequestType == 31 || mRequestType == 32
					|| mRequestType == 33) {
				item = SquareDataMgr.getInstance().getMediaItemWrapper(mResourceId);
			} else {
				finish();
				return;
			}

		} else {
			item = mItemWrapper;
		}

		switch (mRequestType) {
		case 5:
			// The feed reply is stored whole in SquareViewMgr's feed data.
			SquareViewMgr.getInstance().getmFeedData().setFeedData(jsonObject);

			break;
		case 1:

			// add commend
			try {
				// The created record sits at data[0].data[0]. If Gson rejects it, commentsData
				// stays null and is still passed on.
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				JSONObject m = jsonArray.getJSONObject(0);
				JSONArray jsonArray2 = m.getJSONArray("data");
				JSONObject jsonObject2 = jsonArray2.getJSONObject(0);

				Gson gson = new Gson();
				Type type = new TypeToken<CommentsData>() {
				}.getType();
				CommentsData commentsData = null;
				try {
					commentsData = gson.fromJson(jsonObject2.toString(), type);
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
					finish();
				}

				// Only this case checks for a missing item. The other cases call item directly, so
				// a SquareDataMgr lookup that returns null would throw there.
				if (item != null) {
					item.addCommend(commentsData);
				} else {
					LogHelper.w(TAG, "commend call back mediaItemWrapper is null!!");
				}

			} catch (JSONException e) {
				e.printStackTrace();
				finish();
			}

			break;
		case 2:
			item.deleteCommend();
			break;
		case 3:

			try {
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				JSONObject m = jsonArray.getJSONObject(0);
				JSONArray jsonArray2 = m.getJSONArray("data");
				JSONObject jsonObject2 = jsonArray2.getJSONObject(0);

				Gson gson = new Gson();
				Type type = new TypeToken<CommentsData>() {
				}.getType();
				CommentsData commentsData = null;
				try {
					commentsData = gson.fromJson(jsonObject2.toString(), type);
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
					finish();
				}

				item.addComment(commentsData);
			} catch (JSONException e) {
				e.printStackTrace();
				finish();
			}

			break;
		case 4:
			item.deleteComment(mCommentId);
			break;
		case 19:

			parseSubscribe(jsonObject);
			break;

		case 29:

			// add emotion
			try {
				// The emotion replies have the same data[0].data[0] shape as commend and comment.
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				JSONObject m = jsonArray.getJSONObject(0);
				JSONArray jsonArray2 = m.getJSONArray("data");
				JSONObject jsonObject2 = jsonArray2.getJSONObject(0);

				Gson gson = new Gson();
				Type type = new TypeToken<CommentsData>() {
				}.getType();
				CommentsData commentsData = null;
				try {
					commentsData = gson.fromJson(jsonObject2.toString(), type);
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				}

				item.addEmotion(commentsData, 2);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			break;
		case 30:

			// add emotion
			try {
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				JSONObject m = jsonArray.getJSONObject(0);
				JSONArray jsonArray2 = m.getJSONArray("data");
				JSONObject jsonObject2 = jsonArray2.getJSONObject(0);

				Gson gson = new Gson();
				Type type = new TypeToken<CommentsData>() {
				}.getType();
				CommentsData commentsData = null;
				try {
					commentsData = gson.fromJson(jsonObject2.toString(), type);
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				}

				item.addEmotion(commentsData, 3);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			break;
		case 31:

			// add emotion
			try {
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				JSONObject m = jsonArray.getJSONObject(0);
				JSONArray jsonArray2 = m.getJSONArray("data");
				JSONObject jsonObject2 = jsonArray2.getJSONObject(0);

				Gson gson = new Gson();
				Type type = new TypeToken<CommentsData>() {
				}.getType();
				CommentsData commentsData = null;
				try {
					commentsData = gson.fromJson(jsonObject2.toString(), type);
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				}

				item.addEmotion(commentsData, 4);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			break;
		case 32:

			// add emotion
			try {
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				JSONObject m = jsonArray.getJSONObject(0);
				JSONArray jsonArray2 = m.getJSONArray("data");
				JSONObject jsonObject2 = jsonArray2.getJSONObject(0);

				Gson gson = new Gson();
				Type type = new TypeToken<CommentsData>() {
				}.getType();
				CommentsData commentsData = null;
				try {
					commentsData = gson.fromJson(jsonObject2.toString(), type);
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				}

				item.addEmotion(commentsData, 5);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			break;
		case 33:
			item.deleteEmotion();
			break;
		}

		// notifiy ui

		Message msg = mMainHandler.obtainMessage(mRequestId);
		mMainHandler.sendMessage(msg);
	}

	@Override
	public void checkRequest(boolean netExsit) {
		// The view is registered under mRequestId only when the network is present. It is how the
		// reply finds its view.
		if (netExsit) {
			mRegister.registerView(mRequestId, mView);
		}
	}

	@Override
	public String getLog() {
		// Assumes an "image" item, because it reads the media caption.
		return mItemWrapper.getmMediaPopularData().getMedia_caption() + "  " + mResourceId + "  " + mRequestType + "  " + mRequestId;
	}
	
	

    @Override
    public boolean preExecute() {
        // Image types 6, 26 and 28, and icon types 7 and 27, first try a decoded bitmap from the
        // buffer. A live bitmap is set on the view and true is returned without consulting the
        // base check. A missing or recycled bitmap falls back to super.preExecute.
        boolean ret = true;
        
        if(mRequestType == 6 || mRequestType == 26 || mRequestType == 28){
            Bitmap bitmap = mGetDataInterface.getBuffer(generateBufferId(), mRequestType, mRequestId);
            if(null != bitmap && !bitmap.isRecycled()){
                  mView.setImage(bitmap);

            }else{
                ret = super.preExecute();
            }    
        }else if (mRequestType == 7 || mRequestType == 27) {
            Bitmap bitmap = mGetDataInterface.getBuffer(generateBufferId(), mRequestType, mRequestId);
            if (null != bitmap && !bitmap.isRecycled()) {
                mView.setIcon(bitmap);
      
            } else {
                ret = super.preExecute();
            }
        }else {
            ret = super.preExecute();
        }
        return ret;
    }

	/**
	 * The new status from data.subscribe_status is written to mItemWrapper, not to a wrapper
	 * looked up by mResourceId. The UI message is sent only on this success path; an error reply
	 * or a JSONException returns first.
	 */
	private void parseSubscribe(JSONObject jsonObject) {
		try {
			JSONObject m = null;

			if (!jsonObject.has("error")) {
				m = jsonObject.getJSONObject("data");
			} else {
				finish();

				int key = jsonObject.getInt("result");
				handlerError(key);

				return;

			}

			String subscribeStatus = m.getString("subscribe_status");
			mItemWrapper.getmMediaPopularData().setSubscribe_status(subscribeStatus);

			finish();
		} catch (JSONException e) {
			e.printStackTrace();
			finish();

			return;
		}

		Message msg = mMainHandler.obtainMessage(mRequestId);
		mMainHandler.sendMessage(msg);
	}

	@Override
	public void finish() {
	}

	@Override
	public void onCancle() {
		mRegister.unregisterView(mRequestId, mView);
	}
}
