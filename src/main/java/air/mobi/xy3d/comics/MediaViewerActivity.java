/*
 * Shows one comic media item, identified by the "id" extra and opened from one of several screens
 * named by the "type" extra. onCreate either shows the item cached in MediaDataManager or, when
 * none is cached or the source is the plaza, fetches its details from the server behind a busy
 * dialog. The Volley listeners then parse, cache and show the item, or they fall back to the empty
 * state. mLoadData and mSetEmpty are the two display outcomes, and both pick the title, artwork
 * and cell layout from mType. mMediaItemWrapper must be set before mLoadData runs.
 */
package air.mobi.xy3d.comics;

import air.mobi.xy3d.comics.api.WeServerAPI;
import air.mobi.xy3d.comics.communicate.MediaDataManager;
import air.mobi.xy3d.comics.communicate.MediaItemWrapper;
import air.mobi.xy3d.comics.communicate.SquareViewMgr;
import air.mobi.xy3d.comics.communicate.view.MainCellView;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.data.square.MediaPopularData;
import air.mobi.xy3d.comics.sns.SnsMgr;
import air.mobi.xy3d.comics.view.custom.BusyDialog;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import org.json.JSONObject;

public class MediaViewerActivity extends BaseActivity {
	/**
	 * These are values of the "type" extra naming the screen the item was opened from. They select
	 * the title text, the empty-state art and the cell layout code.
	 */
	public static final int NOTIFICATION = 1;
	public static final int COMMENT = 2;
	public static final int ACTIVITY = 3;
	public static final int INTERACTION = 4;
	public static final int PLAZA = 5;
	public static final int ALBUM = 6;
	public static final int SEARCH = 7;
	private ImageButton mBackButton;
	private TextView mTitleTextView;
	private RelativeLayout mEmptyLayout;
	private ScrollView mScrollView;
	private ImageView mEmptyImageView;
	private TextView mEmptyTextView;
	private MainCellView mMainCellView;
	private MediaItemWrapper mMediaItemWrapper;
	/**
	 * Stays -1 when the extra is missing, which matches none of the constants. In that case no
	 * title is set, and mLoadData falls through to the -1 cell layout.
	 */
	private int mType = -1;
	/**
	 * Holds the time of the cached plaza item, read before the refetch replaces it. Stays 0 when
	 * the plaza item was not cached.
	 */
	private long mTime;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommicApplication.setsCurrentActivity(this);
		setContentView(R.layout.activity_media_viewer);	
		mBackButton = (ImageButton) findViewById(R.id.media_backImageButton);
		mTitleTextView = (TextView) findViewById(R.id.media_titleTextView);
		mEmptyLayout = (RelativeLayout) findViewById(R.id.emptyContainer);
		mScrollView = (ScrollView) findViewById(R.id.containerScrollView);
		mEmptyImageView = (ImageView) findViewById(R.id.emptyImageView);
		mEmptyTextView = (TextView) findViewById(R.id.emptyTextView);
		int id = getIntent().getIntExtra("id", -1);
		mType = getIntent().getIntExtra("type", -1);
		if(id != -1){
			mMediaItemWrapper = MediaDataManager.getInstance().getMedia(id);
			// Plaza items are refetched even when cached. Other types reuse a cached item and skip
			// the request.
			if(mMediaItemWrapper == null || mType == PLAZA){
				if(mMediaItemWrapper != null && mType == PLAZA){
					mTime = mMediaItemWrapper.getmMediaPopularData().getMedia_time();
				}
				BusyDialog.createDialog().show();
				WeServerAPI.getMediaDetail(id, listener, errorListener);
				// The title is set now so it shows while the request runs. mLoadData sets it again
				// once the item arrives, using the author's name for most types.
				if(mType == COMMENT || mType == NOTIFICATION || mType == INTERACTION || mType == PLAZA || mType == SEARCH)
					mTitleTextView.setText(getResources().getString(R.string.comic_tilte_no));
				else if(mType == ACTIVITY)
					mTitleTextView.setText(getResources().getString(R.string.notification_title));
				else if(mType == ALBUM)
					mTitleTextView.setText(getIntent().getStringExtra("album_name"));
			}else {
				// Posted so the layout work runs on the UI thread after onCreate returns.
				mTitleTextView.post(mLoadData);
			}
		}else{
			mTitleTextView.post(mSetEmpty);
		}
		mBackButton.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/back.png"));				
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Parses the response JSON with Gson into MediaPopularData, then wraps, caches and shows it. A
	 * malformed body or any other exception switches to the empty state, and the busy dialog is
	 * dismissed on every path.
	 */
	private Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			try {
				Gson gson = new Gson();
				Type type = new TypeToken<MediaPopularData>() {}.getType();
		      	MediaItemWrapper mediaItemWrapper = new MediaItemWrapper();
		      	MediaPopularData data = null;
		      	try{
		      		data = (MediaPopularData) gson.fromJson(
							response.toString(), type);
		      	}catch(JsonSyntaxException e){
		      		e.printStackTrace();
		      		mTitleTextView.post(mSetEmpty);
		      		BusyDialog.disappear();
		      		return;
		      	}
				mediaItemWrapper.setmMediaPopularData(data);
				// Assigned before mLoadData runs, because mLoadData reads the item from this
				// field.
				mMediaItemWrapper = mediaItemWrapper;
				MediaDataManager.getInstance().add(mediaItemWrapper);//添加进数据
				runOnUiThread(mLoadData);
				BusyDialog.disappear();
			} catch (Exception e) {
				mTitleTextView.post(mSetEmpty);
				BusyDialog.disappear();
			}
		}
	};
	
	/**
	 * Any network or server error shows the empty state and closes the busy dialog opened in
	 * onCreate.
	 */
	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			mTitleTextView.post(mSetEmpty);
			BusyDialog.disappear();
		}
	};
	
	/**
	 * Calls cancelAction and then finishAction on SnsMgr each time the viewer comes to the front.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		SnsMgr.inst().cancelAction();
		SnsMgr.inst().finishAction();
	}
	
	private Runnable mLoadData = new Runnable() {
		
		@Override
		public void run() {
			mEmptyLayout.setVisibility(View.GONE);
			View rootview = null;
			//title下面的文字
			if(mType == COMMENT  || mType == NOTIFICATION || mType == INTERACTION || mType == PLAZA || mType == SEARCH)
				mTitleTextView.setText(
						new StringBuilder(String.valueOf(mMediaItemWrapper.getmMediaPopularData().getMedia_author().getUsername()))
						.append(getResources().getString(R.string.comic_title_suffix)).toString());
			else if(mType == ACTIVITY)
				mTitleTextView.setText(getResources().getString(R.string.notification_title));
			else if(mType == ALBUM)
				mTitleTextView.setText(getIntent().getStringExtra("album_name"));
			// The layout code given to getMainCellView here must match the one passed to setData
			// below: ACTIVITY uses -5, PLAZA and ALBUM use -10, and every other type uses -1. For
			// example, type 5 (PLAZA) takes -10 and also receives mTime.
			if(mType == ACTIVITY)
				rootview = SquareViewMgr.getInstance().getMainCellView(-5, null);//活动滚动
			else if(mType == PLAZA || mType == ALBUM){
				rootview = SquareViewMgr.getInstance().getMainCellView(-10, null);//广场
				if(mType == PLAZA){
					// The cell controller is kept as the root view's tag. mTime is 0 here if the
					// plaza item had not been cached before the fetch.
					MainCellView mainCellView = (MainCellView) rootview.getTag();
					mainCellView.setTime(mTime);
				}
			}
			else
				rootview = SquareViewMgr.getInstance().getMainCellView(-1, null);//评论，派对，交互
			mScrollView.setBackgroundColor(Color.WHITE);
			mScrollView.addView(rootview);
			mMainCellView = (MainCellView) rootview.getTag();
			if(mType == ACTIVITY)
				mMainCellView.setData(mMediaItemWrapper, -5);//活动滚动
			else if(mType == PLAZA || mType == ALBUM)
				mMainCellView.setData(mMediaItemWrapper, -10);//广场
			else
				mMainCellView.setData(mMediaItemWrapper, -1);//评论，派对，交互
			mScrollView.setVisibility(View.VISIBLE);
		}
	};
	private Runnable mSetEmpty = new Runnable() {
		
		@Override
		public void run() {
			mScrollView.setVisibility(View.GONE);
			// The empty state depends on the source. Item screens get the deleted-comic art and
			// text, and ACTIVITY gets the ended-notification art. ALBUM only sets its title, so it
			// keeps the layout's own image and text.
			if(mType == COMMENT || mType == NOTIFICATION || mType == INTERACTION || mType == PLAZA || mType == SEARCH){
				mTitleTextView.setText(getResources().getString(R.string.comic_tilte_no));
				mEmptyImageView.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/editAvatar/empty-deleted.png"));
				mEmptyTextView.setText(getResources().getString(R.string.comic_empty_text));
			}
			else if(mType == ACTIVITY){
				mTitleTextView.setText(getResources().getString(R.string.notification_title));
				mEmptyImageView.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/editAvatar/empty-over.png"));
				mEmptyTextView.setText(getResources().getString(R.string.notification_end));
			}else if(mType == ALBUM)
				mTitleTextView.setText(MediaViewerActivity.this.getIntent().getStringExtra("album_name"));
			mEmptyLayout.setVisibility(View.VISIBLE);
		}
	};
}
