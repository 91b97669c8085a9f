/*
 * Drives a two-page home screen: a followed-media list page and a plaza page inside a ViewPager,
 * with the tab headers kept in step with the current page. Follow-list loads are requested from
 * SquareDataMgr and answered later by UIEventMsg events on the EventBus. The request paths set
 * mIsRefreshing or mIsPullDownRefreshing, and the event handlers clear them, so these flags,
 * together with mHasLoaded and mHasContent, keep two loads from overlapping. The inner
 * UploadStatusController runs an upload progress bar, which a successful upload and the list
 * refresh after it complete together. An SnsEventMs event opens a delete-confirmation dialog that
 * posts a delete request through Volley and reloads the lists on success.
 */
package air.mobi.xy3d.comics.view;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.comics.ComicsMgr;
import air.mobi.xy3d.comics.communicate.MediaItemWrapper;
import air.mobi.xy3d.comics.communicate.SquareDataMgr;
import air.mobi.xy3d.comics.communicate.view.FollowView;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.edit.ShareMgr;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.UIEventMsg;
import air.mobi.xy3d.comics.file.WeFileManager;
import air.mobi.xy3d.comics.helper.ToastUtil;
import air.mobi.xy3d.comics.helper.Util;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.sns.SnsMgr;
import air.mobi.xy3d.comics.transition.TransitionHelper;
import air.mobi.xy3d.comics.view.adapter.FollowAdapter;
import air.mobi.xy3d.comics.view.custom.CommonDialog;
import air.mobi.xy3d.comics.view.custom.FollowListView;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.theme.classic.SnsEventMs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectPostRequest;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class HomeView implements View.OnClickListener{
	private static final String TAG = HomeView.class.getSimpleName();
	/**
	 * Root view; init and UploadStatusController both look up their child views in it by id.
	 */
	private View mView;
	// header
	private TextView mFollowTextView;
	private TextView mPlazaTextView;
	private View mFollowSelectedView;
	private View mPlazaSelectedView;
	private RelativeLayout mFollowLayout;
	private RelativeLayout mPlazaLayout;
	private ViewPager mViewPager;
	private FollowView mFollowView;
	private PlazaView mPlazaView;
	private UploadStatusController mUploadStatusController;
	/**
	 * Page list shared by reference with HomePagerAdapter; slot 0 holds the follow list (index 0)
	 * and the plaza layout sits at index 1, and update swaps slot 0 between mListView and
	 * followView.
	 */
	private LinkedList<View> mViews;
	private ImageButton mSearchBtn;
	private FollowListView mListView;
	private FollowAdapter mFollowAdapter;
	/**
	 * Adapter-backed copy of SquareDataMgr's follow list; update refills this same object so the
	 * adapter never needs a new list.
	 */
	private ArrayList<MediaItemWrapper> mFollowList;
	/**
	 * Footer holding the spinner and status text; update attaches it once, on the first load.
	 */
	private View mFooterView;
	// 刷新
	private RotateAnimation mRotateAnimation;
	private ImageView mLoadingImageView;
	private TextView mInfoTextView;
	private LinearLayout mWarningLayout;
	
	// warning
	private ImageView  mAttentionImageView;
	/**
	 * Empty-state page put into pager slot 0 while the follow list has no items.
	 */
	private View followView;
	/**
	 * Set by a successful upload so that the next load result, success or failure, ends the upload
	 * progress bar.
	 */
	private boolean mIsUploadRefresh = false;
	/**
	 * True once update has attached the footer and adapter; until then onResume may start a load
	 * and a load failure also shows a toast.
	 */
	private boolean mHasLoaded = false;//第一次加载
	/**
	 * Cleared by the no-more event so bottom-reached paging stops; update sets it again.
	 */
	private boolean mHasContent = true;
	/**
	 * A non-pull-down load (first, paging, upload or delete refresh) is in flight; the pull-down
	 * and paging listeners refuse to start another while it is set.
	 */
	private boolean mIsRefreshing = false;
	/**
	 * A pull-down load is in flight; result handlers use it to choose between finishing the
	 * pull-down header and clearing mIsRefreshing.
	 */
	private boolean mIsPullDownRefreshing = false;
	
	/**
	 * init runs at once, so the passed view must already contain every id looked up there and in
	 * UploadStatusController.
	 */
	public HomeView(View view){
		mView = view;
		init();
	}
	
	/**
	 * Starts a load only before the list has been attached; if init already showed cached items,
	 * mHasLoaded is true and no load is started here.
	 */
	public void onResume(){
		if(!mHasLoaded && !mIsRefreshing){
			mIsRefreshing = true;
			SquareDataMgr.getInstance().loadFollowMediaList(true);
		}
	}
	
	public void onPause(){
		
	}

	/**
	 * The plaza page registers itself on the bus when it is built; this lets it go with the screen.
	 */
	public void destory(){
		EventBus.getDefault().unregister(mPlazaView);
	}
	
	@SuppressLint("InflateParams")
	private void init(){
		mFollowTextView = (TextView) mView.findViewById(R.id.followTextView);
		mPlazaTextView = (TextView) mView.findViewById(R.id.plazaTextView);
		mFollowSelectedView = mView.findViewById(R.id.followSelectedView);
		mPlazaSelectedView = mView.findViewById(R.id.plazaSelectedView);
		mFollowLayout = (RelativeLayout) mView.findViewById(R.id.followRelativelayout);
		mPlazaLayout = (RelativeLayout) mView.findViewById(R.id.plazaRelativelayout);
		mFollowLayout.setOnClickListener(this);
		mPlazaLayout.setOnClickListener(this);
		mWarningLayout = (LinearLayout) mView.findViewById(R.id.warningLayout);
		mAttentionImageView = (ImageView) mView.findViewById(R.id.attentionImageView );
		mAttentionImageView.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/attention.png"));
		mViewPager = (ViewPager) mView.findViewById(R.id.viewPager);
		mSearchBtn = (ImageButton) mView.findViewById(R.id.search_firends_btn);
		mSearchBtn.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/icon-search2.png"));
		mSearchBtn.setOnClickListener(this);
		mViews = new LinkedList<View>();
		initListView();// 关注
		mViews.add(mListView);
		
		// The follow list was added first, so the plaza page lands at index 1, matching the
		// indices used by selectTab and onClick.
		ViewGroup mPlazaViewLayout = (ViewGroup) LayoutInflater.from(CommicApplication.getsCurrentActivity()).inflate(R.layout.view_plaza,mViewPager,false);
		mPlazaView = new PlazaView(mPlazaViewLayout);
		mViews.add(mPlazaViewLayout);
		
		// Inflated with no parent because the pager adapter adds it to the container itself when
		// it is swapped into slot 0.
		followView = LayoutInflater.from(CommicApplication.getsCurrentActivity()).inflate(R.layout.view_empty_followed,
								null);
		mFollowView = new FollowView(followView);
		// The adapter is set only after both pages are in mViews, so it reports a count of two
		// from the start.
		mViewPager.setAdapter(new HomePagerAdapter(mViews));
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
		// Guards against a second registration of the same subscriber, which EventBus rejects.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		ComicsMgr.getInstance().loadTagList();
		mUploadStatusController = new UploadStatusController(mView);
		
		// Shows cached follow items without waiting for the network. mIsRefreshing is set first
		// because update clears it in its non-pull-down branch. For example, with 5 cached items,
		// update attaches the adapter and sets mHasLoaded, and onResume then starts no load.
		if (!mHasLoaded && !mIsRefreshing && SquareDataMgr.getInstance().getmFollowList().size() > 0) {//显示本地数据
			mIsRefreshing = true;
			update();
		}
	}
	/**
	 * 初始化关注
	 */
	private void initListView(){
		mListView = new FollowListView(CommicApplication.getContext());
		mListView.setDividerHeight(0);
		mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mListView.setLayoutParams(lp);
		mRotateAnimation = (RotateAnimation) AnimationUtils.loadAnimation(CommicApplication.getsCurrentActivity(), R.anim.rotating);
		// A linear interpolator makes the loading icon spin at constant speed instead of easing at
		// each turn.
		mRotateAnimation.setInterpolator(new LinearInterpolator());
		mFooterView = CommicApplication.getsCurrentActivity().getLayoutInflater().inflate(R.layout.load_foot_view, mListView, false);
		mLoadingImageView = (ImageView) mFooterView.findViewById(R.id.loadingImageView);
		mInfoTextView = (TextView) mFooterView.findViewById(R.id.infoTextView);
		mLoadingImageView.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/icon-loading.png"));
		mFollowList = new ArrayList<MediaItemWrapper>(SquareDataMgr.getInstance().getmFollowList());
		mFollowAdapter = new FollowAdapter(mFollowList,mListView);
		// Pull-down refresh: if a non-pull-down load is running it just closes the header, if
		// there is no network it shows the warning bar, and otherwise it reloads with the same
		// true argument used for the first load.
		mListView.setOnLoadStartListener(new FollowListView.OnLoadStartListener() {
			@Override
			public void onLoadStart() {
				if (mIsRefreshing) {
					mListView.finishLoading();
				} else if (!Util.isNetworkAvailable(CommicApplication.getsCurrentActivity())) {
					setWarningState(true);
					mListView.finishLoading();
				} else {
					setWarningState(false);
					SquareDataMgr.getInstance().loadFollowMediaList(true);
					mIsPullDownRefreshing=true;
				}
			}
		});
		// Paging: it does nothing while content is exhausted, another load runs, or the list is
		// empty; during a pull-down it only shows the refreshing text; otherwise it needs a
		// network and requests the next page with false.
		mListView.setOnBottomReachedListener(new FollowListView.OnBottomReachedListener() {
			@Override
			public void onBottomReached() {
				if (!mHasContent || mIsRefreshing || mFollowList.size() <= 0) {
					LogHelper.d(TAG, "mHasContent: " + mHasContent + mIsRefreshing + mFollowList.size());
				} else if (mIsPullDownRefreshing) {
					mLoadingImageView.clearAnimation();
					mLoadingImageView.setVisibility(View.INVISIBLE);
					mInfoTextView.setText(CommicApplication.getsCurrentActivity().getResources().getString(R.string.square_list_refreshing));
					mInfoTextView.setVisibility(View.VISIBLE);
				}else {
					LogHelper.i(TAG, "bottom reached");
					if (!Util.isNetworkAvailable(CommicApplication.getsCurrentActivity())) {
						mLoadingImageView.clearAnimation();
						mLoadingImageView.setVisibility(View.INVISIBLE);
						mInfoTextView.setText(CommicApplication.getsCurrentActivity().getResources().getString(R.string.square_list_fail));
						mInfoTextView.setVisibility(View.VISIBLE);
						setWarningState(true);
					} else {
						mIsRefreshing = true;
						mInfoTextView.setVisibility(View.INVISIBLE);
						mLoadingImageView.setVisibility(View.VISIBLE);
						mLoadingImageView.clearAnimation();
						mLoadingImageView.startAnimation(mRotateAnimation);
						setWarningState(false);
						SquareDataMgr.getInstance().loadFollowMediaList(false);
					}
				}
			}
		});
	}
	
	/**
	 * Ignored while an upload bar is already showing, because showUp acts only from NOT_START.
	 */
	public void startUpload(Bitmap bitmap) {
		mUploadStatusController.showUp(bitmap);
	}
	
	/**
	 * Reaches straight into the controller's retry layout to hide it.
	 */
	public void changeReUploadView(){
		mUploadStatusController.mReUploadLayout.setVisibility(View.GONE);;
	}
	
	/**
	 * On success it reloads the list unless a load is already running. mIsUploadRefresh is set
	 * either way, so a pull-down that was already running still completes the bar when its result
	 * arrives.
	 */
	public void updateUploadStatus(boolean isSuccess) {
		mUploadStatusController.finishUpload(isSuccess);
		if (isSuccess) {
			if (!mIsRefreshing && !mIsPullDownRefreshing) {
				SquareDataMgr.getInstance().loadFollowMediaList(true);
				mIsRefreshing = true;
				MainViewHolder.getInstance().refreshPersonalList();
			}
			mIsUploadRefresh = true;
		}
	}
	
	/**
	 * The selected flags are set only by selectTab, which the pager's page-change callback drives.
	 */
	public void jumpToFollow(){
		if(!mFollowLayout.isSelected()){
			mViewPager.setCurrentItem(0, true);
		}
	}
	
	/**
	 * The indices follow the mViews order, 0 for follow and 1 for plaza; any other index is
	 * ignored.
	 */
	private void selectTab(int index){
		if(index == 0){
			mFollowTextView.setTextColor(CommicApplication.getsCurrentActivity().getResources().getColor(R.color.black));
			mFollowSelectedView.setVisibility(View.VISIBLE);
			mPlazaTextView.setTextColor(CommicApplication.getsCurrentActivity().getResources().getColor(R.color.text_color));
			mPlazaSelectedView.setVisibility(View.INVISIBLE);
			mFollowLayout.setSelected(true);
			mPlazaLayout.setSelected(false);
		}else if(index ==1){
			mPlazaTextView.setTextColor(CommicApplication.getsCurrentActivity().getResources().getColor(R.color.black));
			mPlazaSelectedView.setVisibility(View.VISIBLE);
			mFollowTextView.setTextColor(CommicApplication.getsCurrentActivity().getResources().getColor(R.color.text_color));
			mFollowSelectedView.setVisibility(View.INVISIBLE);
			mPlazaLayout.setSelected(true);
			mFollowLayout.setSelected(false);
		}
	}
	/**
	 * Uses GONE instead of INVISIBLE so that a hidden warning bar takes no layout space.
	 */
	public void setWarningState(boolean bool) {
		if (bool) {
			mWarningLayout.setVisibility(View.VISIBLE);
		} else {
			mWarningLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.followRelativelayout:
			if(!mFollowLayout.isSelected()){
				mViewPager.setCurrentItem(0, true);
			}
			break;
		
		case R.id.plazaRelativelayout:
			if(!mPlazaLayout.isSelected()){
				mViewPager.setCurrentItem(1, true);
			}
			break;
		case R.id.search_firends_btn:
			TransitionHelper.startSearchFriends();
			break;
		}
	}
	
	/**
	 * Applies a finished load. It refills mFollowList, attaches or refreshes the list, clears
	 * whichever in-flight flag applies, ends an upload bar if one is waiting, and puts the list or
	 * the empty page into pager slot 0.
	 */
	private void update() {
		mFollowList.clear();
		mFollowList.addAll(SquareDataMgr.getInstance().getmFollowList());
		if (!mHasLoaded) {
			// The footer is added before setAdapter because ListView on older platform versions
			// accepts footers only before an adapter is set. The false argument makes the footer
			// non-selectable.
			mListView.addFooterView(mFooterView, null, false);
			mListView.setAdapter(mFollowAdapter);
			mHasLoaded = true;
		} else {
			mFollowAdapter.notifyDataSetChanged();
		}
		mHasContent = true;
		// Only one in-flight flag is cleared here; if a pull-down and another load both ran, the
		// other flag stays set until its own result arrives.
		if (mIsPullDownRefreshing) {
			mListView.finishLoading();
			mIsPullDownRefreshing = false;
		} else {
			mIsRefreshing = false;
		}
		if (mIsUploadRefresh) {
			mUploadStatusController.finishRefresh(mUploadFinishRunnable);
			mIsUploadRefresh = false;
		}
		
		// Swapping the list into slot 0 makes getItemPosition return POSITION_NONE for the view
		// that was removed, so the pager rebuilds page 0.
		if(mFollowList.size() <= 0){
			if (mViews.get(0) == mListView) {
				mViews.set(0,  followView);
				mViewPager.getAdapter().notifyDataSetChanged();
			}
		}else{
			if (mViews.get(0) == followView) {
				mViews.set(0, mListView);
				mViewPager.getAdapter().notifyDataSetChanged();
			}
		}
	}
	
	//==================监听
	public void onEventMainThread(UIEventMsg event) {
		if (EventID.LOAD_FOLLOW_MORE_SUCCESS == event.id) {
			update();
		} else if (EventID.LOAD_FOLLOW_MORE_FAIL == event.id) {
			// On a failed pull-down only the header closes; on a failed paging load the footer
			// spinner stops and shows the fail text.
			if (mIsPullDownRefreshing) {
				mListView.finishLoading();
				mIsPullDownRefreshing = false;//加载完成
			} else {
				mIsRefreshing = false;
				mLoadingImageView.clearAnimation();
				mLoadingImageView.setVisibility(View.INVISIBLE);
				mInfoTextView.setText(CommicApplication.getsCurrentActivity().getResources().getString(R.string.square_list_fail));
				mInfoTextView.setVisibility(View.VISIBLE);
			}
			if (mIsUploadRefresh) {
				mUploadStatusController.finishRefresh(null);
				mIsUploadRefresh = false;
			}
			// Before the first attach there is no footer to show the failure, so a toast is used
			// instead.
			if (!mHasLoaded) {
				Toast.makeText(CommicApplication.getsCurrentActivity(), CommicApplication.getsCurrentActivity().getResources().getString(R.string.square_list_fail), Toast.LENGTH_SHORT).show();
			}
		} else if (EventID.LOAD_FOLLOW_MORE_NO_MORE == event.id) {
			// The no-more text is shown even when the empty result came from a pull-down.
			mHasContent = false;
			mLoadingImageView.clearAnimation();
			mLoadingImageView.setVisibility(View.INVISIBLE);
			mInfoTextView.setText(CommicApplication.getsCurrentActivity().getResources().getString(R.string.square_list_no_more));
			mInfoTextView.setVisibility(View.VISIBLE);
			if (mIsPullDownRefreshing) {
				mListView.finishLoading();
				mIsPullDownRefreshing = false;
			} else {
				mIsRefreshing = false;
			}
			if (mIsUploadRefresh) {
				mUploadStatusController.finishRefresh(null);
				mIsUploadRefresh = false;
			}
		}
	}
	
	/**
	 * Passed to finishRefresh only after a successful load, so the list scrolls to its top once
	 * the upload bar hides.
	 */
	private Runnable mUploadFinishRunnable = new Runnable() {
		@Override
		public void run() {
			mListView.smoothScrollToPosition(0);
		}
	};
	
	/**
	 * Each page is a plain View. The list is the one HomeView.mViews refers to, so a replacement
	 * made by update is visible here.
	 */
	class HomePagerAdapter extends PagerAdapter {
		private List<View> mViews;
		public HomePagerAdapter(List<View> views){
			mViews  = views;
		}
		@Override
		public int getCount() {
			return mViews.size();
		}
		
		@Override
		public int getItemPosition(Object object) {
			// Views still in the list keep the default position; a view no longer present returns
			// POSITION_NONE, which makes the pager destroy it and instantiate whatever now fills
			// that slot.
			return mViews.contains(object) ? super.getItemPosition(object) : POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(mViews.get(position));
			return mViews.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
	
	

	/**
	 * Status runs NOT_START to START on showUp. A failed upload goes from START back to NOT_START
	 * and shows the retry layout. A successful one goes to UPLOAD_FINISH and waits for
	 * finishRefresh, which returns it to NOT_START after the closing animation.
	 */
	class UploadStatusController {
		private RelativeLayout mUploadStatusLayout;
		private RelativeLayout mReUploadLayout;
		private ImageView mUploadComicImageView;
		private ImageView mReUploadComicImg;
		private ImageView mEnsureUploadImg;
		private ImageView mCancleUploadImg;
		private TextView mUploadStatusTextView;
		private FrameLayout mUploadProcessLayout;
		private View mUploadProcessView;
		private Runnable mFinishRunnable;
		/**
		 * Full bar width in pixels, the screen width minus 114dp; for example, 1080 px at density
		 * 3 gives 1080 - 342 = 738.
		 */
		private int mProcessValue;
		private ValueAnimator mUploadAnimator;
		private ValueAnimator mFinishAnimator;
		private int mStatus = NOT_START;
		private static final int NOT_START = 0;
		private static final int START = 1;
		private static final int UPLOAD_FINISH = 2;

		/**
		 * Shared by both animators; it writes the animated int straight into the bar view's layout
		 * width.
		 */
		private ValueAnimator.AnimatorUpdateListener mProcessUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				ViewGroup.LayoutParams lp = mUploadProcessView.getLayoutParams();
				lp.width = (Integer) animation.getAnimatedValue();
				mUploadProcessView.setLayoutParams(lp);
			}
		};

		public UploadStatusController(View view) {
			mUploadStatusLayout = (RelativeLayout) view.findViewById(R.id.uploadStatusLayout);
			mUploadComicImageView = (ImageView)mUploadStatusLayout.findViewById(R.id.uploadComicImageView);
			mUploadStatusTextView = (TextView)mUploadStatusLayout.findViewById(R.id.uploadStatusTextView);
			mUploadProcessLayout = (FrameLayout)mUploadStatusLayout.findViewById(R.id.uploadProcessLayout);
			mUploadProcessView = mUploadStatusLayout.findViewById(R.id.uploadProcessView);
			mProcessValue = (int)(CommicApplication.ScreenWidth - 114 * mUploadProcessLayout.getResources().getDisplayMetrics().density);
			
			mReUploadLayout = (RelativeLayout) view.findViewById(R.id.reUploadLayout);
			mReUploadComicImg = (ImageView)mReUploadLayout.findViewById(R.id.reUploadComicImageView);
			mEnsureUploadImg = (ImageView)mReUploadLayout.findViewById(R.id.reUploadImg);
			mCancleUploadImg = (ImageView)mReUploadLayout.findViewById(R.id.reUploadDelete);
			mCancleUploadImg.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/up-delete.png"));
			mEnsureUploadImg.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/up-re.png"));
			
			// Dismissing the retry layout also tells SnsMgr that no re-upload is pending.
			mCancleUploadImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mReUploadLayout.setVisibility(View.GONE);
					SnsMgr.inst().setReUpload(false);
				}
			});
			
			// Without a network it only shows a toast, and the retry layout stays up; otherwise it
			// restarts the upload with ShareMgr's stored bitmap and shares again.
			mEnsureUploadImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!Util.isNetworkAvailable(CommicApplication.getContext())){
						if(CommicApplication.isInCountDownTimer()){
							CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.no_net_return));
						}
						ToastUtil.showToast(CommicApplication.getContext(), R.string.no_net_toast);
						return;
					}
					
					mReUploadLayout.setVisibility(View.GONE);
					MainViewHolder.getInstance().startUpload(ShareMgr.getInstance().getmBitmap());
					ShareMgr.getInstance().reShare();
				}
			});
		}

		/**
		 * Shows the bar and grows it from 1 to 90% of the full width over 15 s, so it stalls there
		 * until finishRefresh; with 738 px the target is (int)(664.2) = 664.
		 */
		public void showUp(Bitmap bitmap) {
			if (mStatus == NOT_START) {
				mUploadComicImageView.setImageBitmap(bitmap);
				mUploadStatusTextView.setText(CommicApplication.getContext().getResources().getString(R.string.uploading));
				ViewGroup.LayoutParams lp = mUploadProcessView.getLayoutParams();
				lp.width = 0;
				mUploadProcessView.setLayoutParams(lp);
				mUploadStatusLayout.setVisibility(View.VISIBLE);
				mUploadAnimator = new ValueAnimator();
				mUploadAnimator.setIntValues(1, (int) (mProcessValue * 0.9));
				mUploadAnimator.setDuration(15000);
				mUploadAnimator.addUpdateListener(mProcessUpdateListener);
				mUploadAnimator.start();
				mStatus = START;
			}
		}

		/**
		 * Acts only in START. A failure cancels the bar and posts the swap to the retry layout on
		 * the layout's queue. A success leaves the bar running and only marks UPLOAD_FINISH.
		 */
		public void finishUpload(boolean isSuccess) {
					
			if (mStatus == START) {
				if(!isSuccess){
					if (mUploadAnimator.isRunning()) {
						mUploadAnimator.cancel();
					}
					mUploadAnimator = null;
					mUploadStatusLayout.post(new Runnable() {
						@Override
						public void run() {
							mUploadStatusLayout.setVisibility(View.GONE);
							mReUploadLayout.setVisibility(View.VISIBLE);
							mReUploadComicImg.setImageBitmap(ShareMgr.getInstance().getmBitmap());
						}
					});
					mStatus = NOT_START;
				}else {
					mStatus = UPLOAD_FINISH;
				}
			}
		}
		
		/**
		 * Acts only in UPLOAD_FINISH, so load results that arrive with no finished upload do
		 * nothing. It runs the bar from its current width to full over 500 ms, shows the finished
		 * text, then hides the bar 500 ms later, resets the status and runs the runnable.
		 */
		public void finishRefresh(Runnable runnable){
			if(mStatus == UPLOAD_FINISH){
				if (mUploadAnimator.isRunning()) {
					mUploadAnimator.cancel();
				}
				mUploadAnimator = null;
				mFinishRunnable = runnable;
				mFinishAnimator = new ValueAnimator();
				mFinishAnimator.setDuration(500);
				mFinishAnimator.setIntValues(mUploadProcessView.getWidth(), mProcessValue);
				mFinishAnimator.addUpdateListener(mProcessUpdateListener);
				mFinishAnimator.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) { }
					
					@Override
					public void onAnimationRepeat(Animator animation) { }
					
					@Override
					public void onAnimationEnd(Animator animation) {
						mUploadStatusTextView.setText(CommicApplication.getContext().getResources().getString(R.string.upload_finished));
						mUploadStatusLayout.postDelayed(new Runnable() {
							@Override
							public void run() {
								mUploadStatusLayout.setVisibility(View.GONE);
								// The status returns to NOT_START only here, so showUp ignores new
								// uploads until the closing animation and its delay are over.
								mStatus = NOT_START;
								if (mFinishRunnable != null) {
									mFinishRunnable.run();
								}
							}
						}, 500);
					}
					
					@Override
					public void onAnimationCancel(Animator animation) { }
				});
				mFinishAnimator.start();	
			}		
		}
	}
	
	
	public void onEventMainThread(SnsEventMs snsEventMs) {
		LogHelper.e("ED", "...............................");
		// The lock flag keeps a second event from stacking another dialog; dismissing by either
		// button releases it.
		if (!TransitionHelper.isLockScreen()) {
			TransitionHelper.setLockScreen(true);
			final CommonDialog mDialog = new CommonDialog(CommicApplication.getsCurrentActivity(),
					R.style.UpdateDialog);
			mDialog.setTitle(CommicApplication.getContext().getResources().getString(R.string.confirm_delete));
			mDialog.setContent(CommicApplication.getContext().getResources().getString(R.string.delete_pic));
			mDialog.setOption(CommicApplication.getContext().getResources().getString(R.string.delete_cancel),
					CommicApplication.getContext().getResources().getString(R.string.delete_ensure));
			mDialog.setLeftClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
				}
			});
			mDialog.setRightClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With no network the dialog stays open and only a toast is shown.
					if(!Util.isNetworkAvailable(CommicApplication.getContext())){
						if(CommicApplication.isInCountDownTimer()){
							CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.no_net_return));
						}
						ToastUtil.showToast(CommicApplication.getContext(), R.string.no_net_toast);
						return;
					}
					
					postDeleteMedia();
					mDialog.dismiss();
				}
			});
			
			mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					TransitionHelper.setLockScreen(false);
				}
			});
			mDialog.show();
		}

	}

	/**
	 * Posts the user token and SnsMgr's current media id to the social base URL. A response
	 * without an "error" key counts as success and triggers the personal-data event and the list
	 * reloads.
	 */
	public void postDeleteMedia() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("token", WePlayerMgr.getUserData().getToken());
		params.put("id", SnsMgr.inst().getMedia_id() + "");

		String url = WeFileManager.getInstance().getconfig().getSocialBaseUrl() + "delete_media.json";
		JsonObjectPostRequest jsonRequest = new JsonObjectPostRequest(url, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				if (!response.has("error")) {
					EventBus.getDefault().post(new UIEventMsg(EventID.REFRESH_PERSONAL_DATA, "refresh", 0));
					// mIsRefreshing is set before the reload so that paging and pull-down wait for
					// its result.
					CommicApplication.getsCurrentActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mIsRefreshing = true;
							MainViewHolder.getInstance().refreshPersonalList();
							MainViewHolder.getInstance().deleteRefreshData();
							SquareDataMgr.getInstance().loadFollowMediaList(true);
						}
					});
				}else {
					Toast.makeText(CommicApplication.getContext(), CommicApplication.getContext().getResources().getString(R.string.delete_per_fail), Toast.LENGTH_SHORT).show();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(CommicApplication.getContext(), CommicApplication.getContext().getResources().getString(R.string.delete_per_fail), Toast.LENGTH_SHORT).show();
			}
		}, params);
		jsonRequest.setTag("delete_media");
		// 10 s timeout, zero retries and a backoff multiplier of 1, so a slow delete fails once
		// and reports through the error listener.
		jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, 1f));
		CommicApplication.getHttpQueue().add(jsonRequest);
		CommicApplication.getHttpQueue().start();
	}

}
