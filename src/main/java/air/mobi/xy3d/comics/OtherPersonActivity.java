/*
 * Shows another user's profile: a header with avatar, name, counts and a follow toggle above a
 * grid of that user's media items. Loading goes through SquareDataMgr, and results come back as
 * EventBus UIEventMsg events filtered by the user id. Each result is stored in mLoadState and then
 * handled by mLoadRunnable, posted to the grid. Pull-down replaces the list and pull-up appends to
 * it; the flags mIsLoading, mIsPullDownRefreshing and mHasMore keep the two from overlapping.
 * Tapping the follow toggle posts a relationship request through Volley and then reloads the
 * profile so the header reflects the new state.
 */
package air.mobi.xy3d.comics;

import air.mobi.xy3d.comics.communicate.BaseNetRequest;
import air.mobi.xy3d.comics.communicate.MediaItemWrapper;
import air.mobi.xy3d.comics.communicate.SquareDataMgr;
import air.mobi.xy3d.comics.communicate.SquareViewMgr;
import air.mobi.xy3d.comics.communicate.view.PersonalCellView;
import air.mobi.xy3d.comics.communicate.view.PersonalDetailDialog;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.data.square.UserDetailData;
import air.mobi.xy3d.comics.event.UIEventMsg;
import air.mobi.xy3d.comics.helper.Util;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.transition.TransitionHelper;
import air.mobi.xy3d.comics.view.FollowStateView;
import air.mobi.xy3d.comics.view.custom.GridViewWithHeaderAndFooter;
import air.mobi.xy3d.comics.view.custom.PersonalRefreshGridView;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectPostRequest;
import com.android.volley.toolbox.Volley;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OtherPersonActivity extends BaseActivity implements
		android.view.View.OnClickListener {

	private static final String TAG = OtherPersonActivity.class.getSimpleName();

	/**
	 * Values for mLoadState, set by onEventMainThread just before mLoadRunnable is posted. The
	 * initial -1 matches no case, so the runnable does nothing until a result has arrived.
	 */
	private static final int LOAD_SUCCESS = 0;
	private static final int LOAD_NO_MORE = 1;
	private static final int LOAD_FAIL = 2;

	private RelativeLayout mTitleLayout;

	private ImageView mBackgroundImageView;
	private TextView mMediaCounts;
	private LinearLayout mFansLayout;
	private TextView mSubscribedByCounts;
	private LinearLayout mFollowLayout;
	private TextView mSubscribedCounts;
	private FollowStateView mFollowState;
	private TextView mNienieId;
	private TextView mTitleView;
	private ImageButton mIconView;
	private ImageButton mBackImageButton;

	private GridViewWithHeaderAndFooter mGridView;

	private OtherPersonalAdapter mAdapter;
	private View mHeadView;
	private View mEmptyFootView;
	private PersonalRefreshGridView mPersonalRefreshGridView;
	private ImageView mEmptyImageView;
	private TextView mEmptyTextView;
	private PersonalDetailDialog mDialog;
	private LinearLayout mComicLayout;

	private Bitmap mDefaultBitmap;

	/**
	 * Becomes true after the first successful load. onResume uses it to decide between first-time
	 * setup and a conditional refresh, and the failure toast only shows while it is still false.
	 */
	private boolean mIsLoaded = false;
	/**
	 * True only while a pull-up (append) load is running. The pull-down listener refuses to start
	 * a reload while it is set.
	 */
	private boolean mIsLoading = false;
	/**
	 * Marks a full reload in progress. mLoadRunnable uses it to choose which loading indicator to
	 * finish and which flag to clear.
	 */
	private boolean mIsPullDownRefreshing = false;
	/**
	 * Cleared by a NO_MORE result, which makes pull-up finish at once. The next successful load
	 * sets it again.
	 */
	private boolean mHasMore = true;
	private int mLoadState = -1;
	/**
	 * When true and no append is running, onResume triggers a full reload and clears it.
	 */
	private boolean mRequiredRefresh = false;

	private String mUserName;
	private int mUserId;

	private UserDetailData mUserDetailData;

	private ArrayList<MediaItemWrapper> mSquareList;

	/**
	 * Tells the next successful result whether to replace (true) or append to (false) mSquareList.
	 * Every caller sets it before calling loadSquareList.
	 */
	private boolean isReload = true;

	/**
	 * Created lazily by updateIcon for avatar downloads; stopped and dropped in onDestroy.
	 */
	private RequestQueue mIconQueue;

	/* Load list of square data start */
	private Runnable mLoadRunnable = new Runnable() {
		// Runs on the UI thread through mGridView.post, so list changes and indicator updates
		// happen on the UI thread after the event handler has returned.
		public void run() {
			switch (mLoadState) {
			case LOAD_SUCCESS:
				// Example: with 12 items shown, a pull-down clears them and shows only the new
				// batch, while a pull-up keeps the 12 and adds the batch after them. The batch
				// comes from mUserDetailData, which onEventMainThread replaced before posting.
				if (isReload)
					mSquareList.clear();

				mSquareList.addAll(mUserDetailData
						.getPersonalViewMediaItemWrappers());

				// The empty-state footer is removed only when items exist. An empty result leaves
				// the footer as it was.
				if (mSquareList.size() > 0)
					setFootViewVisisble(false);

				if (!mIsLoaded) {
					mIsLoaded = true;
				}

				if (mAdapter != null)
					mAdapter.notifyDataSetChanged();

				// A success re-enables pull-up even after an earlier NO_MORE.
				mHasMore = true;
				// Exactly one flag is cleared and one indicator finished, matching whichever
				// gesture started the load. If onPause cleared the pull-down flag first, a late
				// result finishes the pull-up indicator instead.
				if (mIsPullDownRefreshing) {
					mIsPullDownRefreshing = false;
					mPersonalRefreshGridView.setPullDownLoadingFinished();
				} else {
					mIsLoading = false;
					mPersonalRefreshGridView.setPullUpLoadingFinished();
				}
				break;

			case LOAD_NO_MORE:
				mHasMore = false;
				// The "no more" toast only appears when there is a list to scroll; an empty
				// profile stays silent.
				if (mSquareList.size() > 0)
					Toast.makeText(
							CommicApplication.getsCurrentActivity(),
							CommicApplication
									.getsCurrentActivity()
									.getResources()
									.getString(R.string.square_list_no_more),
							Toast.LENGTH_SHORT).show();
				if (mIsPullDownRefreshing) {
					mIsPullDownRefreshing = false;
					mPersonalRefreshGridView.setPullDownLoadingFinished();
				} else {
					mIsLoading = false;
					mPersonalRefreshGridView.setPullUpLoadingFinished();
				}
				break;

			case LOAD_FAIL:
				if (mIsPullDownRefreshing) {
					mIsPullDownRefreshing = false;
					mPersonalRefreshGridView.setPullDownLoadingFinished();
				} else {
					mIsLoading = false;
					mPersonalRefreshGridView.setPullUpLoadingFinished();
				}
				// Failures are only reported before the first success; later failed refreshes or
				// appends just stop the indicator.
				if (!mIsLoaded) {
					Toast.makeText(
							CommicApplication.getsCurrentActivity(),
							CommicApplication
									.getsCurrentActivity()
									.getResources()
									.getString(R.string.square_list_fail),
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};
	/* Load list of square data end */

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The guard avoids registering twice, which EventBus rejects with an exception.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		mSquareList = new ArrayList<MediaItemWrapper>();
		mUserDetailData = new UserDetailData();
		// The starting intent must carry extras with "userid" and "username"; without extras
		// mBundle is null and the next line throws.
		Bundle mBundle = getIntent().getExtras();
		mUserId = mBundle.getInt("userid");
		mUserName = mBundle.getString("username");

		// Toasts, the detail dialog and the network callbacks all resolve their Context through
		// getsCurrentActivity, so this screen registers itself before building any of them.
		CommicApplication.setsCurrentActivity(OtherPersonActivity.this);
		setContentView(R.layout.view_other_personal);

		mPersonalRefreshGridView = (PersonalRefreshGridView) findViewById(R.id.ta_personalRefreshGridView);
		mGridView = (GridViewWithHeaderAndFooter) findViewById(R.id.gridview);
		// A transparent selector removes the grid's pressed highlight.
		mGridView.setSelector(new ColorDrawable(0));
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(android.widget.AdapterView<?> parent,
					View view, int position, long id) {

				// Only one dialog at a time: further taps are ignored until the dismiss listener
				// resets mDialog to null.
				if (mDialog == null) {
					mDialog = new PersonalDetailDialog(
							CommicApplication.getsCurrentActivity(),
							R.style.BusyDialog);
					mDialog.setmSquareList(mSquareList);
					mDialog.setmPosition(position);
					mDialog.setmUserName(mUserName);
					mDialog.show();
					mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							mDialog = null;
						}
					});
				}

			}
		});
		mTitleLayout = (RelativeLayout) findViewById(R.id.ta_person_titleLayout);

		mTitleView = (TextView) findViewById(R.id.ta_person_name);
		mTitleView.setText(mUserName);
		mBackImageButton = (ImageButton) findViewById(R.id.ta_person_back_Btn);
		mBackImageButton.setImageBitmap(ResourceUtil
				.getBitmapByDpi("ComicImgs/else3.1/back.png"));
		mBackImageButton.setOnClickListener(this);

		// Inflating with the grid as parent but not attaching gives the header LayoutParams, which
		// the height adjustment below reads and changes.
		mHeadView = getLayoutInflater().inflate(R.layout.other_personal_head,
				mGridView, false);
		mBackgroundImageView = (ImageView) mHeadView
				.findViewById(R.id.ta_person_header_backgroundImg);
		mBackgroundImageView.setImageBitmap(ResourceUtil
				.getBitmapByDpi("ComicImgs/editAvatar/bg-userCenter3.2small.png"));

		mIconView = (ImageButton) mHeadView
				.findViewById(R.id.ta_person_header_avatar_imgView);
		// The default avatar is rounded with radius 200 and reused by updateIcon when a download
		// fails.
		mDefaultBitmap = Util.toRoundCorner(ResourceUtil
				.getBitmapByDpi("ComicImgs/editAvatar/head.png"), 200);
		mIconView.setImageBitmap(mDefaultBitmap);
		mIconView.setOnClickListener(this);

		mMediaCounts = (TextView) mHeadView
				.findViewById(R.id.ta_personal_comic_num);
		mComicLayout = (LinearLayout) mHeadView
				.findViewById(R.id.ta_personal_comic_layout);
		mComicLayout.setOnClickListener(this);
		mSubscribedByCounts = (TextView) mHeadView
				.findViewById(R.id.ta_personal_fans_num);
		mFansLayout = (LinearLayout) mHeadView
				.findViewById(R.id.ta_personal_fans_layout);
		mFansLayout.setOnClickListener(this);
		mSubscribedCounts = (TextView) mHeadView
				.findViewById(R.id.ta_personal_follow_num);
		mFollowLayout = (LinearLayout) mHeadView
				.findViewById(R.id.ta_personal_follow_layout);
		mFollowLayout.setOnClickListener(this);
		mFollowState = (FollowStateView) mHeadView
				.findViewById(R.id.ta_person_header_follow_state);
		mFollowState.setOnClickListener(this);
		mNienieId = (TextView) mHeadView.findViewById(R.id.ta_person_nienie_id);

		mEmptyFootView = getLayoutInflater().inflate(R.layout.personal_foot,
				mGridView, false);
		mEmptyImageView = (ImageView) mEmptyFootView
				.findViewById(R.id.emptyImageView);

		mEmptyTextView = (TextView) mEmptyFootView
				.findViewById(R.id.emptyTextView);

		mEmptyImageView.setImageBitmap(ResourceUtil
				.getBitmapByDpi("ComicImgs/editAvatar/empty-comic.png"));
		mEmptyTextView.setVisibility(View.GONE);
		mEmptyImageView.setVisibility(View.GONE);

		ViewGroup.LayoutParams params = mHeadView.getLayoutParams();
		// The header and the empty footer are each half the screen height; for example, a
		// ScreenHeight of 1920 gives 960 pixels.
		params.height = CommicApplication.ScreenHeight * 2 / 4;
		mHeadView.setLayoutParams(params);
		mPersonalRefreshGridView.setTitleView(mTitleLayout);
		// The header is added as not selectable, so taps on it do not reach the item click
		// listener.
		mGridView.addHeaderView(mHeadView, null, false);

		ViewGroup.LayoutParams footParams = mEmptyFootView.getLayoutParams();
		footParams.height = CommicApplication.ScreenHeight * 2 / 4;
		mEmptyFootView.setLayoutParams(footParams);
		mPersonalRefreshGridView
				.setOnPullDownLoadListener(new PersonalRefreshGridView.OnPullDownLoadListener() {

					@Override
					public void onPullDownLoad() {
						// A pull-down during an append is ended at once rather than queued.
						if (mIsLoading) { // 如果正在上拉加载
							mPersonalRefreshGridView
									.setPullDownLoadingFinished();
						} else {
							if (!mIsPullDownRefreshing) {
								mIsPullDownRefreshing = true;
								isReload = true;
								loadSquareList(mUserId, true);
							}
						}

					}
				});

		mPersonalRefreshGridView
				.setOnPullUpLoadListener(new PersonalRefreshGridView.OnPullUpLoadListener() {

					@Override
					public void onPullUpLoad() {
						// Pull-up is stopped when the server reported no more items or while a
						// full reload is running.
						if (!mHasMore || mIsPullDownRefreshing) { // 没有更多，或正在下拉刷新
							mPersonalRefreshGridView.setPullUpLoadingFinished();
						} else {
							if (!mIsLoading) { // 未在上拉加载
								// Only appends check connectivity first. With no network, the
								// indicator is simply finished and no flags change.
								if (Util
										.isNetworkAvailable(CommicApplication
												.getsCurrentActivity())) {
									mIsLoading = true;
									isReload = false;
									// 开始加载新的列表
									loadSquareList(mUserId, false);
								} else { // 没有网络
									mPersonalRefreshGridView
											.setPullUpLoadingFinished();
								}
							}
						}
					}
				});

		// The title bar swallows all touches
		mTitleLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On the first resume the footer is added once (the count check prevents duplicates), the
		// adapter is attached after it, and the initial full load starts.
		if (!mIsLoaded && !mIsLoading) {
			if (mGridView.getFooterViewsCount() == 0) {
				mGridView.addFooterView(mEmptyFootView, null, false);
				mAdapter = new OtherPersonalAdapter();
				mGridView.setAdapter(mAdapter);
			}
			isReload = true;
			loadSquareList(mUserId, true);
			// Setting the flag after the call still works, because results are always handled by a
			// runnable posted to the grid, which runs after onResume returns.
			mIsPullDownRefreshing = true;
		} else {
			if (!mIsLoading && mRequiredRefresh) {
				isReload = true;
				loadSquareList(mUserId, true);
				mIsPullDownRefreshing = true;
				mRequiredRefresh = false;
			}
		}

		// Every resume scrolls the grid back to the top.
		mGridView.smoothScrollToPosition(0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Loading indicators are cancelled when leaving. Clearing the pull-down flag means a
		// result arriving later finishes the pull-up indicator instead.
		mPersonalRefreshGridView.cancelLoading();

		if (mIsPullDownRefreshing)
			mIsPullDownRefreshing = false;

		if (mTitleLayout != null) {
			// This undoes the opaque white title background set by tapping the comic count.
			mTitleLayout.setBackgroundColor(0);
		}
	}

	@Override
	protected void onDestroy() {
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		if (mIconQueue != null) {
			// Stopping the queue keeps pending avatar downloads from delivering after the screen
			// is gone.
			mIconQueue.stop();
			mIconQueue = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ta_personal_comic_layout:
			// Tapping the comic count jumps the grid to position 3 and makes the title bar white.
			mGridView.setSelection(3);
			mTitleLayout.setBackgroundColor(0xFFFFFFFF);
			break;
		case R.id.ta_personal_fans_layout:
			TransitionHelper.startListWithTitle("tafans", mUserId);
			break;
		case R.id.ta_personal_follow_layout:
			TransitionHelper.startListWithTitle("tafollow", mUserId);
			break;
		case R.id.personal_avatar_imgView:
			if (CommicApplication.isInCountDownTimer())
				CommicApplication.addProcess(CommicApplication.getContext()
						.getResources().getString(R.string.click)
						+ CommicApplication.getContext().getResources()
								.getString(R.string.change_portrait));
			TransitionHelper.startChangePortrait();
			break;
		case R.id.ta_person_back_Btn:
			finish();
			break;
		case R.id.ta_person_header_follow_state:
			// The action comes from the current status: "subscribed" or "co_subscribed" becomes
			// "unsubscribe", and "no" or "subscribed_by" becomes "subscribe".
			String token = WePlayerMgr.getUserData().getToken();
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("token", token);
			params.put("target_id", String.valueOf(mUserDetailData.getUserid()));
			String action = null;
			if ((mUserDetailData.getSubscribe_status()
					.equalsIgnoreCase("subscribed"))
					|| (mUserDetailData.getSubscribe_status()
							.equalsIgnoreCase("co_subscribed"))) {
				action = "unsubscribe";
			} else if ((mUserDetailData.getSubscribe_status()
					.equalsIgnoreCase("no"))
					|| (mUserDetailData.getSubscribe_status()
							.equalsIgnoreCase("subscribed_by"))) {
				action = "subscribe";
			}

			params.put("action", action);

			String url = BaseNetRequest.BASE_REQUEST_RELATIONSHIP;

			JsonObjectPostRequest jsonRequest = new JsonObjectPostRequest(url,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							LogHelper.w(TAG, "onResponse: " + response.toString());
							parseSubscribe(response);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							LogHelper.e(TAG, "onResponse error: " + error.toString());
						}
					}, params);
			jsonRequest.setTag(TAG);
			// Timeout is 10 seconds, with zero retries and a backoff multiplier of 1.0, so each
			// tap sends at most one attempt.
			jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000,
					0, 1.0f));
			// The request uses the application-wide queue, tagged with TAG, and the queue is
			// started after the add.
			CommicApplication.getHttpQueue().add(jsonRequest);
			CommicApplication.getHttpQueue().start();
			break;
		default:
			break;
		}

	}

	private void parseSubscribe(JSONObject json) {

		try {
			// A response containing "error" leaves the stored status unchanged. Otherwise the new
			// status is stored and the whole profile is reloaded so the counts refresh too.
			boolean haveError = json.has("error");

			if (!haveError) {
				JSONObject dataObj = json.getJSONObject("data");
				String subscriberStatus = dataObj.getString("subscribe_status");
				mUserDetailData.setSubscribe_status(subscriberStatus);
				isReload = true;
				loadSquareList(mUserId, true);
			} else {
				json.getInt("result");
			}
		} catch (JSONException e) {
			// A malformed response closes the screen without touching the follow view.
			e.printStackTrace();
			finish();
			return;
		}

		// After either JSON branch, the follow view is redrawn on the UI thread from the stored
		// status.
		CommicApplication.getsCurrentActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				setFollowedState();
			}
		});

	}

	/**
	 * Maps the stored status to a look: "no" or "subscribed_by" shows follow, "co_subscribed"
	 * shows mutual, and any other value shows followed. A null status throws here.
	 */
	public void setFollowedState() {
		String stateString = mUserDetailData.getSubscribe_status();
		if (stateString.equals("no") || stateString.equals("subscribed_by")) {
			mFollowState.followState();
		} else if (stateString.equals("co_subscribed")) {
			mFollowState.doubleState();
		} else {
			mFollowState.followedState();
		}
	}

	/**
	 * Does nothing until the adapter exists. When showing, the footer is added only if absent, and
	 * the adapter is notified in both directions.
	 */
	private void setFootViewVisisble(boolean visible) {
		if (mAdapter != null) {
			if (visible) {
				if (mGridView.getFooterViewsCount() == 0)
					mGridView.addFooterView(mEmptyFootView, null, false);
			} else
				mGridView.removeFooterView(mEmptyFootView);

			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Runs after each successful detail load to refresh every header field from mUserDetailData
	 * and reveal the follow toggle.
	 */
	public void prepareData() {
		updateName();
		updateIcon();
		setPersonalCounts();
		mFollowState.setVisibility(View.VISIBLE);
		setFollowedState();
	}

	/**
	 * Max width and height of 0 tell Volley not to resize, and the image is decoded as RGB_565. On
	 * success the radius is half the width, which turns a square image into a circle; for example,
	 * 200 pixels wide gives radius 100.
	 */
	public void updateIcon() {
		if (mIconQueue == null)
			mIconQueue = Volley
					.newRequestQueue(CommicApplication.getContext());
		ImageRequest imageRequest = new ImageRequest(
				mUserDetailData.getUseravatar(), new Response.Listener<Bitmap>() {
					@Override
					public void onResponse(final Bitmap response) {

						CommicApplication.getsCurrentActivity().runOnUiThread(
								new Runnable() {

									@Override
									public void run() {
										mIconView.setImageBitmap(Util
												.toRoundCorner(response, response.getWidth() / 2));
									}
								});
					}
				}, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						CommicApplication.getsCurrentActivity().runOnUiThread(
								new Runnable() {

									@Override
									public void run() {
										// A failed download shows the rounded default avatar
										// again.
										mIconView.setImageBitmap(mDefaultBitmap);
									}
								});
					}
				});
		mIconQueue.add(imageRequest);
	}

	public void updateName() {
		mTitleView.setText(mUserDetailData.getUsername());
	}

	public void setPersonalCounts() {
		mMediaCounts.setText(String.valueOf(mUserDetailData.getCounts()
				.getMedia()));
		mSubscribedCounts.setText(String.valueOf(mUserDetailData.getCounts()
				.getSubscribes()));
		mSubscribedByCounts.setText(String.valueOf(mUserDetailData.getCounts()
				.getSubscribed_by()));
		// The resource text has its "%s" replaced by the id through plain string replacement
		// rather than formatting.
		String nienie = CommicApplication.getContext().getResources()
				.getString(R.string.nienie_id)
				.replace("%s", String.valueOf(mUserDetailData.getNienie_id()));
		mNienieId.setText(nienie);
	}

	/**
	 * Only starts the request; the outcome arrives later through onEventMainThread.
	 */
	public void loadSquareList(int userid, boolean reload) {
		SquareDataMgr.getInstance().loadUserDetail(userid, reload);
	}

	/**
	 * EventBus calls this on the main thread. Events for other user ids are ignored. On success
	 * the singleton's detail object is taken first, the list update is posted, and prepareData
	 * refreshes the header immediately, before the list changes.
	 */
	public void onEventMainThread(UIEventMsg event) {
		switch (event.id) {
		case LOAD_USER_DETAIL_SUCCESS:
			if (event.subSequence == mUserId) {
				mUserDetailData = SquareDataMgr.getInstance().getmUserDetail();
				mLoadState = LOAD_SUCCESS;
				mGridView.post(mLoadRunnable);
				prepareData();
			}
			break;
		case LOAD_USER_DETAIL_FAIL:
			if (event.subSequence == mUserId) {
				mLoadState = LOAD_FAIL;
				mGridView.post(mLoadRunnable);
			}
			break;
		case LOAD_USER_DETAIL_NO_MORE:
			if (event.subSequence == mUserId) {
				mLoadState = LOAD_NO_MORE;
				mGridView.post(mLoadRunnable);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Reads mSquareList directly, so every change to the list must be followed by
	 * notifyDataSetChanged.
	 */
	public class OtherPersonalAdapter extends BaseAdapter {

		public int getCount() {
			return mSquareList.size();
		}

		public Object getItem(int item) {
			return mSquareList.get(item);
		}

		public long getItemId(int id) {
			// Every item reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new cell is built only when there is no recycled view. Either way, the
			// PersonalCellView stored as the view's tag is rebound to the item at this position.
			if (convertView == null) {
				convertView = SquareViewMgr.getInstance()
						.getPersonalView(position);
			}

			PersonalCellView personalCellView = (PersonalCellView) convertView
					.getTag();
			personalCellView.setData(mSquareList.get(position), position);

			return convertView;
		}
	}
}
