/*
 * Shows one titled list screen whose content is chosen by the "type" extra of the launching
 * intent. Feed lists (inform, comments, notification, interaction) are read at once from
 * FeedDataMgr and bound to their own adapters in onCreate. Follower, following and like lists are
 * instead requested from SquareDataMgr while a busy dialog shows, and the outcome comes back
 * through the default EventBus to onEventMainThread. There each event is matched against mTargetId
 * or -1 before the list or an empty-state image and message is shown.
 */
package air.mobi.xy3d.comics;

import air.mobi.xy3d.comics.communicate.SquareDataMgr;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.data.FeedDataMgr;
import air.mobi.xy3d.comics.data.square.FeedCommentData;
import air.mobi.xy3d.comics.data.square.FeedInformData;
import air.mobi.xy3d.comics.data.square.FeedInteractionData;
import air.mobi.xy3d.comics.data.square.FeedNotificationData;
import air.mobi.xy3d.comics.data.square.MediaPopularData;
import air.mobi.xy3d.comics.data.square.SubscribeData;
import air.mobi.xy3d.comics.event.UIEventMsg;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.view.adapter.FeedCommentAdapter;
import air.mobi.xy3d.comics.view.adapter.FeedInformAdapter;
import air.mobi.xy3d.comics.view.adapter.FeedInteractionAdapter;
import air.mobi.xy3d.comics.view.adapter.FeedNotificationAdapter;
import air.mobi.xy3d.comics.view.adapter.MainLikeMoreAdapter;
import air.mobi.xy3d.comics.view.adapter.SubscribeAdapter;
import air.mobi.xy3d.comics.view.custom.BusyDialog;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.concurrent.CopyOnWriteArrayList;

public class ListWithTitleActivity extends BaseActivity implements
		View.OnClickListener {

	private final static String TAG = ListWithTitleActivity.class
	.getSimpleName();
	private ImageButton mBackButton;
	private TextView mTitleTextView;
	/**
	 * Empty-state views: each path that shows the list hides both, while each path with no data
	 * only changes their image or text.
	 */
	private ImageView mEmptyImageView;
	private TextView mEmptyTextView;

	private ListView mListView;
	/**
	 * Shared by the four follower and following types; success handlers refill mSubscribeData in
	 * place and rebind it to this adapter.
	 */
	private SubscribeAdapter mSubscribeAdapter;				
	private CopyOnWriteArrayList<SubscribeData> mSubscribeData;
	private MainLikeMoreAdapter mLikeMoreAdapter;
	/**
	 * Set only for the like type, from SquareDataMgr once the media detail has arrived.
	 */
	private MediaPopularData mMediaDetailData;
	

	/**
	 * Read from the intent extras, where a missing key gives 0 because Bundle.getInt defaults to
	 * 0. mTargetId is a user id for tafans and tafollow and a media id for like; the two page
	 * values go unchanged to the SquareDataMgr loaders.
	 */
	private int mTargetId, mPage, mPage_cursor;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registering before any load request goes out means a result posted while onCreate is
		// still running is not missed; the check stops the same instance from being registered
		// twice.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		setContentView(R.layout.activity_list_with_title);
		CommicApplication.setsCurrentActivity(this);

		// Must run before the type branches, which all write to the title, list and empty views.
		initUI();
		
		mSubscribeAdapter = new SubscribeAdapter();
		mSubscribeData = new CopyOnWriteArrayList<SubscribeData>();
		
		Bundle mBundle = this.getIntent().getExtras();
		// The launching intent must carry extras with a non-null "type" string, since equals is
		// called on it directly.
		String type = mBundle.getString("type");
		
		mTargetId  = mBundle.getInt("userid");
		mPage  = mBundle.getInt("page");
		mPage_cursor  = mBundle.getInt("page_cursor");
		// Each recognised type sets the title; an unrecognised type matches no branch, so nothing
		// is loaded and the title stays as the layout sets it.
		if(type.equals("inform")){//通知
			mTitleTextView.setText(this.getResources().getString(R.string.notification));
			FeedInformData data = FeedDataMgr.getInstance().getmFeedInformData();
			  // The list is shown when likes and subscribes together are non-empty, e.g. 0 likes
			  // and 2 subscribes still shows it; only when both are 0 is the empty state used.
			  if (data.getFeedLikeDatas().size()+data.getFeedSubscribeDatas().size() > 0) {
				  	mListView.setVisibility(View.VISIBLE);
					FeedInformAdapter adapter = new FeedInformAdapter(data);
					mListView.setAdapter(adapter);
					
					mEmptyImageView.setVisibility(View.GONE);
					mEmptyTextView.setVisibility(View.GONE);
				} else {
					// The empty branch changes only the image and text; the visibility of these
					// views and of the list stays as the layout sets it.
					mEmptyImageView.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/editAvatar/empty-notice.png"));
					mEmptyTextView.setText(this.getResources().getString(R.string.empty_notification));
				}
		} else if (type.equals("comments")) {//评论
			mTitleTextView.setText(this.getResources().getString(R.string.new_comments));
			// Copies the manager's list into a new CopyOnWriteArrayList, so the adapter holds its
			// own snapshot and later changes to the manager's list do not reach this screen.
			CopyOnWriteArrayList<FeedCommentData> data = new CopyOnWriteArrayList<FeedCommentData>(FeedDataMgr.getInstance().getmFeedCommentData());
			if (data.size() > 0) {
				mListView.setVisibility(View.VISIBLE);
				FeedCommentAdapter adapter = new FeedCommentAdapter(data);
				mListView.setAdapter(adapter);
				mEmptyImageView.setVisibility(View.GONE);
				mEmptyTextView.setVisibility(View.GONE);
			} else {
				mEmptyImageView.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/editAvatar/empty-comment.png"));
				mEmptyTextView.setText(this.getResources().getString(R.string.empty_commets));
			}
		} else if (type.equals("notification")) {//公告
			mTitleTextView.setText(this.getResources().getString(R.string.official_notification));
			CopyOnWriteArrayList<FeedNotificationData> data = new CopyOnWriteArrayList<FeedNotificationData>(FeedDataMgr.getInstance().getmFeedNotificationData());
			if (data.size() > 0) {
				mListView.setVisibility(View.VISIBLE);
				FeedNotificationAdapter adapter = new FeedNotificationAdapter(data);
				mListView.setAdapter(adapter);
				mEmptyImageView.setVisibility(View.GONE);
				mEmptyTextView.setVisibility(View.GONE);
			} else {
				mEmptyImageView.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/editAvatar/empty-notice.png"));
				mEmptyTextView.setText(this.getResources().getString(R.string.empty_notification));
			}
		} else if (type.equals("interaction")) {//互动预览
			mTitleTextView.setText(this.getResources().getString(R.string.interaction));
			CopyOnWriteArrayList<FeedInteractionData> data = new CopyOnWriteArrayList<FeedInteractionData>(FeedDataMgr.getInstance().getmFeedInteractionData());
			if (data.size() > 0) {
				mListView.setVisibility(View.VISIBLE);
				FeedInteractionAdapter adapter = new FeedInteractionAdapter(data);
				mListView.setAdapter(adapter);
				mEmptyImageView.setVisibility(View.GONE);
				mEmptyTextView.setVisibility(View.GONE);
			} else {
				mEmptyImageView.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/editAvatar/empty-emotion.png"));
				mEmptyTextView.setText(this.getResources().getString(R.string.empty_interaction));
			}
		} else if (type.equals("myfans")) {//我的粉丝
			// Own-user loads take no target id, and the handlers for their results accept only
			// subSequence -1. The busy dialog stays up until a SUCCESS, FAIL or NO_MORE event for
			// that load arrives.
			SquareDataMgr.getInstance().loadUserSubscribedByList(mPage, mPage_cursor);
			mTitleTextView.setText(this.getResources().getString(R.string.my_fans));
			BusyDialog.createDialog().show();
		} else if (type.equals("myfollow")) {//我的关注
			SquareDataMgr.getInstance().loadUserSubscribeList(mPage, mPage_cursor);
			mTitleTextView.setText(this.getResources().getString(R.string.my_follow));
			BusyDialog.createDialog().show();
		} else if (type.equals("tafans")) {//他的粉丝
			// Target-user loads pass mTargetId, and their result handlers accept only events whose
			// subSequence equals it.
			SquareDataMgr.getInstance().loadSubscribedByList(mTargetId, mPage, mPage_cursor,true);
			mTitleTextView.setText(this.getResources().getString(R.string.his_fans));
			BusyDialog.createDialog().show();
		} else if (type.equals("tafollow")) {//他的关注
			SquareDataMgr.getInstance().loadSubscribeList(mTargetId, mPage, mPage_cursor,true);
			mTitleTextView.setText(this.getResources().getString(R.string.his_follow));
			BusyDialog.createDialog().show();
		} else if (type.equals("like")) {//相签点赞
			// For like, mTargetId is passed as the media id, and LOAD_MEDIA_DETAIL events are
			// matched against it.
			SquareDataMgr.getInstance().loadMediaDetail(mTargetId);
			mTitleTextView.setText(this.getResources().getString(R.string.like));
			BusyDialog.createDialog().show();
		}
		
	}

	private void initUI() {
		mBackButton = (ImageButton) this.findViewById(R.id.backImageButton);
		mTitleTextView = (TextView) this.findViewById(R.id.titleTextView);
		mListView = (ListView) this.findViewById(R.id.listView);
		mEmptyImageView = (ImageView) this.findViewById(R.id.emptyImageView);
		mEmptyTextView = (TextView) this.findViewById(R.id.emptyTextView);
		
		// The back button gets its bitmap from ResourceUtil at runtime, and this activity handles
		// its clicks in onClick.
		mBackButton.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/back.png"));
		mBackButton.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Unregisters before super.onDestroy, so no further events reach the finishing activity;
		// the check skips unregistering an instance that is not registered.
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.backImageButton:
			// Finishing returns to the previous screen; the back button is the only view wired to
			// this listener.
			this.finish();
			break;
		}
	}
	

	/**
	 * Binds the current mSubscribeData to mSubscribeAdapter and swaps the empty state for the
	 * list; each subscribe success handler calls it after refilling mSubscribeData.
	 */
	public void initListAdapter() {
		mSubscribeAdapter.setData(mSubscribeData);
		mListView.setAdapter(mSubscribeAdapter);
		mEmptyImageView.setVisibility(View.GONE);
		mEmptyTextView.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs on the main thread for every UIEventMsg on the default bus, including ones meant for
	 * other screens, so each case checks subSequence before touching views. BusyDialog.disappear
	 * is called in each handled case whether or not the id matched, so a reply for another id also
	 * closes the dialog.
	 */
	public void onEventMainThread(UIEventMsg event) {
		switch (event.id) {
		
		case LOAD_MEDIA_DETAIL_SUCCESS:
			// Matches the media id requested in onCreate; e.g. with mTargetId 42, an event with
			// subSequence 7 leaves the list unchanged but still closes the dialog.
			if (event.subSequence == mTargetId) {
				mMediaDetailData = new MediaPopularData();
				mMediaDetailData = SquareDataMgr.getInstance().getmMediaDetail();
				// The adapter is built from the likes of whatever media detail SquareDataMgr holds
				// when this event is handled.
				mLikeMoreAdapter = new MainLikeMoreAdapter(mMediaDetailData.getLikes());
				mListView.setAdapter(mLikeMoreAdapter);
				mEmptyImageView.setVisibility(View.GONE);
				mEmptyTextView.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				mLikeMoreAdapter.notifyDataSetChanged();
			}
			BusyDialog.disappear();
			break;
		case LOAD_MEDIA_DETAIL_FAIL:
			BusyDialog.disappear();
			// On failure only the image changes; the empty text keeps whatever the layout gave it.
			if (event.subSequence == mTargetId) {
				mEmptyImageView.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/editAvatar/empty-emotion.png"));
			}
			
			break;
		case LOAD_SUBSCRIBE_LIST_SUCCESS:
			if (event.subSequence == mTargetId) {
				// Clears and refills the same list object rather than replacing it, so the adapter
				// bound to it sees the new contents.
				mSubscribeData.clear();
				mSubscribeData.addAll(SquareDataMgr.getInstance().getmSubscribeList());
				initListAdapter();
				if (mSubscribeAdapter != null) 
					mSubscribeAdapter.notifyDataSetChanged();
			}
			BusyDialog.disappear();
			break;
		// FAIL and NO_MORE produce the same empty state for a target user's follow list; the
		// message differs only between the follow cases and the fans cases.
		case LOAD_SUBSCRIBE_LIST_FAIL:
			BusyDialog.disappear();
			if (event.subSequence == mTargetId) {
				mEmptyImageView.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/editAvatar/empty-emotion.png"));
				mEmptyTextView.setText(this.getResources().getString(R.string.un_TAfollow));
			}
			LogHelper.d(TAG, "LOAD_SUBSCRIBE_LIST_FAIL");
			break;
		case LOAD_SUBSCRIBE_LIST_NO_MORE:
			BusyDialog.disappear();
			if (event.subSequence == mTargetId) {
				mEmptyImageView.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/editAvatar/empty-emotion.png"));
				mEmptyTextView.setText(this.getResources().getString(R.string.un_TAfollow));
			}
			break;
		// Fans of a target user come from getmSubscribedByList, while follows come from
		// getmSubscribeList; both end up in the same mSubscribeData.
		case LOAD_SUBSCRIBED_BY_LIST_SUCCESS:
			if (event.subSequence == mTargetId) {
				mSubscribeData.clear();
				mSubscribeData.addAll(SquareDataMgr.getInstance().getmSubscribedByList());
				initListAdapter();
				if (mSubscribeAdapter != null) 
					mSubscribeAdapter.notifyDataSetChanged();
			}
			BusyDialog.disappear();
			break;
		case LOAD_SUBSCRIBED_BY_LIST_FAIL:
			BusyDialog.disappear();
			if (event.subSequence == mTargetId) {
				mEmptyImageView.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/editAvatar/empty-emotion.png"));
				mEmptyTextView.setText(this.getResources().getString(R.string.un_TAfans));
			}
			LogHelper.d(TAG, "LOAD_SUBSCRIBED_BY_LIST_FAIL");
			break;
		case LOAD_SUBSCRIBED_BY_LIST_NO_MORE:
			BusyDialog.disappear();
			if (event.subSequence == mTargetId) {
				mEmptyImageView.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/editAvatar/empty-emotion.png"));
				mEmptyTextView.setText(this.getResources().getString(R.string.un_TAfans));
			}
			
			break;
		case LOAD_USER_SUBSCRIBE_LIST_SUCCESS:
			// Own-user results are keyed by -1 rather than by mTargetId, so a target-user load
			// that finishes at the same time cannot fill this screen.
			if (event.subSequence == -1){
				mSubscribeData.clear();
				mSubscribeData.addAll(SquareDataMgr.getInstance().getmSubscribeList());
				initListAdapter();
				if (mSubscribeAdapter != null){
					mSubscribeAdapter.notifyDataSetChanged();
				}
			}	
			
			BusyDialog.disappear();
			break;
		// For the user's own follow list, NO_MORE and FAIL both show the un_myfollow message.
		case LOAD_USER_SUBSCRIBE_LIST_NO_MORE:
			BusyDialog.disappear();
			if (event.subSequence == -1){
				mEmptyImageView.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/editAvatar/empty-emotion.png"));
				mEmptyTextView.setText(this.getResources().getString(R.string.un_myfollow));
			}
			break;
		case LOAD_USER_SUBSCRIBE_LIST_FAIL:
			BusyDialog.disappear();
			if (event.subSequence == -1){
				mEmptyImageView.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/editAvatar/empty-emotion.png"));
				mEmptyTextView.setText(this.getResources().getString(R.string.un_myfollow));
			}
			break;
		case LOAD_USER_SUBSCRIBED_BY_LIST_SUCCESS:
			if (event.subSequence == -1) {
				mSubscribeData.clear();
				mSubscribeData.addAll(SquareDataMgr.getInstance().getmSubscribedByList());
				initListAdapter();
				if (mSubscribeAdapter != null) {
					mSubscribeAdapter.notifyDataSetChanged();
				}
			}
			
			BusyDialog.disappear();
			break;
		// For the user's own fans list, NO_MORE and FAIL both show the un_myfans message with the
		// same image.
		case LOAD_USER_SUBSCRIBED_BY_LIST_NO_MORE:
			BusyDialog.disappear();
			if (event.subSequence == -1) {
				mEmptyImageView.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/editAvatar/empty-emotion.png"));
				mEmptyTextView.setText(this.getResources().getString(R.string.un_myfans));
			}
			
			break;
		case LOAD_USER_SUBSCRIBED_BY_LIST_FAIL:
			BusyDialog.disappear();
			if (event.subSequence == -1) {
				mEmptyImageView.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/editAvatar/empty-emotion.png"));
				mEmptyTextView.setText(this.getResources().getString(R.string.un_myfans));
			}
			break;
		}
	}
}
