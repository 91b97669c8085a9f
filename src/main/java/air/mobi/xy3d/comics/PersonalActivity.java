/*
 * Shows a user's profile screen: a header with avatar, counts, an id line and two shortcut
 * buttons, above a grid of that user's media with pull-down reload and pull-up paging. Each load
 * goes through SquareDataMgr.loadUserDetail, and the outcome comes back as a UIEventMsg on the
 * main thread through EventBus. The handler stores the outcome in mLoadState and posts
 * mLoadRunnable, which merges items into mSquareList, shows or hides the empty footer and finishes
 * one refresh indicator. mIsLoading marks a running pull-up page request and mIsPullDownRefreshing
 * a running full reload, and together they decide which indicator gets finished and which new
 * requests are refused.
 */
package air.mobi.xy3d.comics;

import air.mobi.xy3d.comics.api.WeServerAPI;
import air.mobi.xy3d.comics.bitmapmanager.BitmapManager;
import air.mobi.xy3d.comics.communicate.MediaItemWrapper;
import air.mobi.xy3d.comics.communicate.SquareDataMgr;
import air.mobi.xy3d.comics.communicate.SquareViewMgr;
import air.mobi.xy3d.comics.communicate.view.PersonalCellView;
import air.mobi.xy3d.comics.communicate.view.PersonalDetailDialog;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.data.square.UserDetailData;
import air.mobi.xy3d.comics.event.UIEventMsg;
import air.mobi.xy3d.comics.helper.FileHelper;
import air.mobi.xy3d.comics.helper.ToastUtil;
import air.mobi.xy3d.comics.helper.Util;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.render.IRenderComicCallBack;
import air.mobi.xy3d.comics.render.RenderMgr;
import air.mobi.xy3d.comics.sns.ShareWrapper;
import air.mobi.xy3d.comics.sns.SnsMgr;
import air.mobi.xy3d.comics.transition.TransitionHelper;
import air.mobi.xy3d.comics.util.LoadingDialog;
import air.mobi.xy3d.comics.view.MainViewHolder;
import air.mobi.xy3d.comics.view.custom.GridViewWithHeaderAndFooter;
import air.mobi.xy3d.comics.view.custom.PersonalRefreshGridView;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PersonalActivity extends BaseActivity implements
		View.OnClickListener {

	private static final String TAG = PersonalActivity.class.getSimpleName();
	
	private TextView mTitleView;
	private ImageButton mBackBtn;
	private ImageButton mIconView;
	/**
	 * Rounded placeholder avatar, shown at start and again when the avatar download fails.
	 */
	private Bitmap mDefaultBitmap;
	private TextView mMediaCounts;
	private LinearLayout mComicLayout;
	
	private TextView mSubscribedByCounts;
	private LinearLayout mFansLayout;
	
	private TextView mSubscribedCounts;
	private LinearLayout mFollowLayout;
	
	private TextView mNienieId;
	private ImageView mTriangleView;
	
	private ImageView mBackgroundImageView;
	
	private ImageView mStoreImageView;
	private RelativeLayout mStoreLayout;
	private ImageView mChangeClothImageView;
	private RelativeLayout mChangeClothLayout;
	
	private ImageView mEmptyImageView;
	private TextView mEmptyTextView;
	
	private PersonalRefreshGridView mPersonalRefreshGridView;
	private GridViewWithHeaderAndFooter mGridView;
	
	/**
	 * Backing list for the adapter, also handed to the detail dialog; a reload replaces its
	 * contents and a page load appends to them.
	 */
	private ArrayList<MediaItemWrapper> mSquareList;
	private PersonalAdapter mAdapter;
	private PersonalDetailDialog mDialog;
	
	private View mHeadView;
	private View mEmptyFootView;
	
	private RelativeLayout mTitleLayout;
	
	/**
	 * Replaced by SquareDataMgr's current detail on each success event, before the header is
	 * refreshed and the list is merged.
	 */
	private UserDetailData mUserDetailData;
	
	/**
	 * Set after the first successful load; afterwards it only suppresses the failure toast.
	 */
	private boolean mIsLoaded = false;
	/**
	 * True while a pull-up page request is outstanding; blocks further pull-ups and makes a
	 * pull-down finish at once.
	 */
	private boolean mIsLoading = false;
	/**
	 * True while a full reload is outstanding; mLoadRunnable uses it to decide whether to finish
	 * the pull-down or the pull-up indicator.
	 */
	private boolean mIsPullDownRefreshing = false;
	/**
	 * Cleared by a no-more result and set again by any success; gates pull-up loading.
	 */
	private boolean mHasMore = true;
	
	private String mUserName;
	
	private static final int LOAD_SUCCESS = 0;
    private static final int LOAD_NO_MORE = 1;
    private static final int LOAD_FAIL = 2;
    /**
     * -1 means no result yet and matches no case in mLoadRunnable.
     */
    private int mLoadState = -1;
    
    /**
     * Ticket from LoadingDialog.show used to dismiss that dialog; both share paths overwrite it.
     */
    private int mLoadingDialogTicket;
    
    /**
     * Set by refreshList and consumed by onResume only when a page request is still running.
     */
    private boolean mRequiredRefresh = false;
    
    /**
     * Tells the next successful load whether to replace the list (true) or append to it (false);
     * set before each loadSquareList call.
     */
    private boolean isReload = true;
    
    /**
     * Created lazily on the first remote avatar download and stopped in onDestroy.
     */
    private RequestQueue mIconQueue;
   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(!EventBus.getDefault().isRegistered(this)){
			EventBus.getDefault().register(this);
		}
		mSquareList = new ArrayList<MediaItemWrapper>();
		mUserDetailData = new UserDetailData();
		// Android's getExtras returns null when the intent has no extras, so the launching intent
		// must carry a "username" extra or this line throws.
		mUserName = getIntent().getExtras().getString("username");
		setContentView(R.layout.view_personal);
		// The header and footer below are inflated through getsCurrentActivity(), so this
		// registration must come before them.
		CommicApplication.setsCurrentActivity(this);
		mPersonalRefreshGridView = (PersonalRefreshGridView) findViewById(R.id.personalRefreshGridView);
		mGridView = (GridViewWithHeaderAndFooter) findViewById(R.id.gridview);
		// Fully transparent selector, so tapping a cell shows no highlight.
		mGridView.setSelector(new ColorDrawable(0x00000000));
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Only one detail dialog at a time: clicks are ignored while mDialog is set, and
				// the dismiss listener clears it so the next click opens a fresh one.
				if (mDialog == null){
					mDialog = new PersonalDetailDialog(CommicApplication.getsCurrentActivity(),R.style.BusyDialog);
					mDialog.setmSquareList(mSquareList);
					mDialog.setmPosition(position);
					LogHelper.d(TAG,"position"+position);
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
		
		mTitleLayout = (RelativeLayout) findViewById(R.id.titleLayout);
		mTitleView = (TextView) findViewById(R.id.person_name);
		mBackBtn = (ImageButton) findViewById(R.id.person_friends);
		mBackBtn.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/back.png"));
		mBackBtn.setOnClickListener(this);
		mTitleView.setText(mUserName);
		
		// Inflating with the grid as parent but not attaching gives the header layout params,
		// which the height change below relies on.
		mHeadView = CommicApplication.getsCurrentActivity().getLayoutInflater().inflate(R.layout.personal_head, mGridView, false);
		
		//button、imageView
		mBackgroundImageView = (ImageView) mHeadView.findViewById(R.id.backgroundImageView);
		mBackgroundImageView.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/editAvatar/bg-userCenter3.2small.png"));
		mIconView = (ImageButton) mHeadView.findViewById(R.id.personal_avatar_imgView);
		mIconView.setOnClickListener(this);
		
		// Corner radius 200 on the default head image.
		mDefaultBitmap = Util.toRoundCorner(ResourceUtil.getBitmapByDpi("ComicImgs/editAvatar/head.png"), 200);
		mIconView.setImageBitmap(mDefaultBitmap);
		
		mMediaCounts = (TextView) mHeadView.findViewById(R.id.personal_comic_num);
		mComicLayout = (LinearLayout) mHeadView.findViewById(R.id.personal_comic_layout);
		mComicLayout.setOnClickListener(this);
		
		mSubscribedByCounts = (TextView) mHeadView.findViewById(R.id.personal_fans_num);
		mFansLayout = (LinearLayout) mHeadView.findViewById(R.id.personal_fans_layout);
		mFansLayout.setOnClickListener(this);
		
		mSubscribedCounts = (TextView) mHeadView.findViewById(R.id.personal_follow_num);
		mFollowLayout = (LinearLayout) mHeadView.findViewById(R.id.personal_follow_layout);
		mFollowLayout.setOnClickListener(this);
		
		mNienieId = (TextView) mHeadView.findViewById(R.id.person_nienie_id);
		mTriangleView = (ImageView) mHeadView.findViewById(R.id.personalTriangle);
		mTriangleView.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/triangle-g.png"));
		
		mStoreImageView = (ImageView) mHeadView.findViewById(R.id.personal_store_img);
		mChangeClothImageView = (ImageView) mHeadView.findViewById(R.id.personal_cloth_img);
		mStoreImageView.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/editAvatar/profile-bar-store.png"));
		mChangeClothImageView.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/editAvatar/profile-bar-mirror.png"));
		mStoreLayout = (RelativeLayout) mHeadView.findViewById(R.id.personal_store_layout);
		mChangeClothLayout = (RelativeLayout) mHeadView.findViewById(R.id.personal_cloth_layout);
		mStoreLayout.setOnClickListener(this);
		mChangeClothLayout.setOnClickListener(this);
		
		mEmptyFootView = CommicApplication.getsCurrentActivity().getLayoutInflater().inflate(R.layout.personal_foot, mGridView, false);
		
		mEmptyImageView = (ImageView) mEmptyFootView.findViewById(R.id.emptyImageView);
		mEmptyTextView = (TextView) mEmptyFootView.findViewById(R.id.emptyTextView);
		mEmptyImageView.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/editAvatar/empty-comic.png"));
		mEmptyTextView.setText(getResources().getString(R.string.empty_personal_comics));
		
		ViewGroup.LayoutParams params = mHeadView.getLayoutParams();
		// Half the screen height, multiplied before dividing so integer math keeps precision: a
		// 1920-pixel screen gives 1920*2/4 = 960.
		params.height = CommicApplication.ScreenHeight*2/4;
		mHeadView.setLayoutParams(params);
		
		mPersonalRefreshGridView.setTitleView(mTitleLayout);	
		
		//headerview
		mGridView.addHeaderView(mHeadView,null,false);
		
		ViewGroup.LayoutParams footParams = mEmptyFootView.getLayoutParams();
		footParams.height = CommicApplication.ScreenHeight*2/4; 
		mEmptyFootView.setLayoutParams(footParams);
		
		// A pull-down during a running page request finishes at once without loading; a second
		// pull-down during a reload does nothing.
		mPersonalRefreshGridView.setOnPullDownLoadListener(new PersonalRefreshGridView.OnPullDownLoadListener() {
			
			@Override
			public void onPullDownLoad() {
				if (mIsLoading) {
					mPersonalRefreshGridView.setPullDownLoadingFinished();
				} else if(!mIsPullDownRefreshing){
					mIsPullDownRefreshing = true;
					isReload = true;
					loadSquareList(-1,true);
				}
			}
		});
		
		// Every refused pull-up finishes its indicator, except when a page request is already
		// running, whose result will finish it.
		mPersonalRefreshGridView.setOnPullUpLoadListener(new PersonalRefreshGridView.OnPullUpLoadListener() {
			@Override
			public void onPullUpLoad() {
				if (mHasMore && !mIsPullDownRefreshing ) {
					if (!mIsLoading) {
						if (Util.isNetworkAvailable(CommicApplication.getsCurrentActivity())) {
							mIsLoading = true;
							isReload = false;
							// Both load paths pass -1 as the user id and differ only in the reload
							// flag.
							loadSquareList(-1,false);
						} else {
							mPersonalRefreshGridView.setPullUpLoadingFinished();
						}
					}
				} else {
					mPersonalRefreshGridView.setPullUpLoadingFinished();
				}
			}
		});
		
		// The empty placeholder is present from the start and is removed only by a success that
		// leaves the list non-empty.
		mGridView.addFooterView(mEmptyFootView,null,false);
		
		mAdapter = new PersonalAdapter();
		mGridView.setAdapter(mAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// With no page request running, each resume reloads the whole list and marks it as a
		// pull-down so the matching indicator gets finished.
		if(mIsLoading == false){
			mGridView.getFooterViewsCount();
			isReload = true;
			loadSquareList(-1,true);
			mIsPullDownRefreshing = true;
		}else if (mRequiredRefresh) {
			// The reload cancels the running page request, whose reply would clear the flag.
			mIsLoading = false;
			isReload = true;
			loadSquareList(-1,true);
			mIsPullDownRefreshing = true;
			mRequiredRefresh = false;
		}
		
		// Each resume scrolls the grid back to the top.
		mGridView.smoothScrollToPosition(0);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Clearing the pull-down flag here means a reply that arrives later takes the pull-up
		// branch of mLoadRunnable.
		mPersonalRefreshGridView.cancelLoading();
		if(mIsPullDownRefreshing){
			mIsPullDownRefreshing = false;
		}
		if(mTitleLayout != null){
			// Undoes the white title background set by a tap on the comic count.
			mTitleLayout.setBackgroundColor(0);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Unregistering stops further events reaching this activity, and stopping the queue halts
		// its avatar request dispatchers.
		if(EventBus.getDefault().isRegistered(this)){
			EventBus.getDefault().unregister(this);
		}
		if (mIconQueue != null) {
			mIconQueue.stop();
			mIconQueue = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on REFRESH_PERSONAL_DATA: removes the item whose id SnsMgr holds, redraws at once, then
	 * reloads the full list and passes the same id to an open dialog; with an empty list it does
	 * nothing at all.
	 */
	public void deleteRefresh(){
		if(mSquareList==null || mSquareList.size()==0){
			return;
		}
		checkSquareList(SnsMgr.inst().getMedia_id());
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		isReload = true;
		loadSquareList(-1,true);
		if(mDialog != null){
			mDialog.refreshData(SnsMgr.inst().getMedia_id(),true);
		}
	}
	
	/**
	 * @param mId 删除的gridview项的图片id
	 */
	public void checkSquareList(int mId){
		// Removes only the first item with a matching media id; the break keeps the loop from
		// running on after the list shifts.
		for (int i=0;i<mSquareList.size();i++){
			if(mSquareList.get(i).getmMediaPopularData().getMedia_id() == mId){
				mSquareList.remove(i);
				break;
			}
		}
		// The empty footer comes back when the removal leaves nothing.
		if (mSquareList.size()==0) {
			setFootViewVisisble(true);
		}
	}

	/**
	 * Reads from mUserDetailData, so it must run after that field is replaced; the title is taken
	 * from the local player rather than from the intent's username.
	 */
	public void prepareData() {
		updateName();
		updateIcon();
		setPersonalCounts();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.personal_avatar_imgView:
				// While the countdown timer runs, the click is recorded as a text label through
				// addProcess; the other buttons do the same.
				if(CommicApplication.isInCountDownTimer()){
					CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.click)+
							CommicApplication.getContext().getResources().getString(R.string.change_portrait));
				}
				TransitionHelper.startChangePortrait();
				break;
			
			case R.id.personal_comic_layout:
				// Only with items present: jumps the grid to position 3 and paints the title bar
				// white.
				if(mSquareList!= null && mSquareList.size()>0){
					mGridView.setSelection(3);
					mTitleLayout.setBackgroundColor(0xffffffff);
				}
				break;
				
			case R.id.personal_fans_layout:
				TransitionHelper.startListWithTitle("myfans");
				break;
				
			case R.id.personal_follow_layout:
				TransitionHelper.startListWithTitle("myfollow");
				break;
				
			case R.id.personal_store_layout:
				if(CommicApplication.isInCountDownTimer()){
					CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.click)+
							CommicApplication.getContext().getResources().getString(R.string.change_face));
				}
				// The store and dressing shortcuts both need a user player with an icon path; they
				// copy it to the editor player and open the creator with 4 and 2 (store) or 4 and
				// 3 (dressing), otherwise they defer to checkClick(null).
				if(WePlayerMgr.getUserPlayer()!=null && WePlayerMgr.getUserPlayer().getUserIconPath() != null){
					WePlayerMgr.setEditorPlayer(WePlayerMgr.getUserPlayer());
					TransitionHelper.startCreate(4, 2);
				}else{
					MainViewHolder.getInstance().checkClick(null);
				}
				break;
				
			case R.id.personal_cloth_layout:
				if(CommicApplication.isInCountDownTimer()){
					CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.click)+
							CommicApplication.getContext().getResources().getString(R.string.change_cloth));
				}
				if(WePlayerMgr.getUserPlayer()!=null && WePlayerMgr.getUserPlayer().getUserIconPath() != null){
					WePlayerMgr.setEditorPlayer(WePlayerMgr.getUserPlayer());
					TransitionHelper.startCreate(4, 3);
				}else{
					MainViewHolder.getInstance().checkClick(null);
				}
				break;
			
			case R.id.person_setting:
				TransitionHelper.startSetting();
				break;
			
			case R.id.person_friends:
				//顶部返回
				finish();
				break;
		}
	}
	
	/**
	 * Only sets a flag; the reload happens at the next onResume, and only if a page request is
	 * running then.
	 */
	public void refreshList() {
		mRequiredRefresh = true;
	}
	
	/**
	 * Reads mSquareList directly, so every list change must be followed by notifyDataSetChanged to
	 * reach the grid.
	 */
	public class PersonalAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mSquareList.size();
		}

		@Override
		public Object getItem(int position) {
			return mSquareList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// New cells come from SquareViewMgr and must carry a PersonalCellView tag; recycled
			// cells are rebound by setData on every call.
			if (convertView == null) {
				convertView = SquareViewMgr.getInstance().getPersonalView(
						position);
			}
			PersonalCellView squareCellView = (PersonalCellView) convertView
					.getTag();
			squareCellView.setData(mSquareList.get(position),position);
			return convertView;
		}
	}
	
	/**
	 * A footer is added only when the grid has none, so the placeholder is never added twice; the
	 * data change notice redraws the grid after the footer change.
	 */
	private void setFootViewVisisble(boolean visible) {
		if (mAdapter != null) {
			if (visible) {
				if (mGridView.getFooterViewsCount() == 0) {
					mGridView.addFooterView(mEmptyFootView,null,false);
				}
			} else {
				mGridView.removeFooterView(mEmptyFootView);
			}
			mAdapter.notifyDataSetChanged();
		}
	}
	
	public void updateIcon(){
		// A local icon file takes priority; if it yields no bitmap, the current image stays.
		if (WePlayerMgr.getUserPlayer() != null && WePlayerMgr.getUserPlayer().getUserIconPath() != null){
			Bitmap bt = FileHelper.getInstance().getRoundCornerUserIconBitmap(WePlayerMgr.getUserPlayer());
			if (bt != null) {
				mIconView.setImageBitmap(bt);
			}
		}else{
			if (mIconQueue == null) {
				// Otherwise the avatar URL from mUserDetailData is downloaded; with Volley, a max
				// width and height of 0 means the image is not scaled down.
				mIconQueue = Volley.newRequestQueue(CommicApplication.getContext());
			}
			RequestQueue mQueue = mIconQueue;
			ImageRequest imageRequest = new ImageRequest(mUserDetailData.getUseravatar(),
					new Response.Listener<Bitmap>() {
						@Override
						public void onResponse(final Bitmap response) {
							CommicApplication.getsCurrentActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// A radius of half the width turns a square avatar into a
									// circle, e.g. 200 pixels wide gives radius 100.
									mIconView.setImageBitmap(Util.toRoundCorner(response,response.getWidth()/2));
								}
							});
						}
					}, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							CommicApplication.getsCurrentActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mIconView.setImageBitmap(mDefaultBitmap);
								}
							});
						}
					});
			mQueue.add(imageRequest);
		}
	}
	
	/**
	 * Requires WePlayerMgr.getUserPlayer() to be non-null.
	 */
	public void updateName(){
		mTitleView.setText(WePlayerMgr.getUserPlayer().getName());
	}
	
	public void setPersonalCounts(){
		// Each count is turned into text by concatenating an empty string.
		mMediaCounts.setText(mUserDetailData.getCounts().getMedia()+"");
		mSubscribedCounts.setText(mUserDetailData.getCounts().getSubscribes()+"");
		mSubscribedByCounts.setText(mUserDetailData.getCounts().getSubscribed_by()+"");
		// The resource's literal "%s" is replaced with the id through String.replace, not through
		// format.
		String nienie = CommicApplication.getContext().getResources().getString(R.string.nienie_id).replace("%s", mUserDetailData.getNienie_id()+"");
		mNienieId.setText(nienie);
	}
	
	/**
	 * Results do not come back from this call; they arrive later as UIEventMsg events handled by
	 * onEventMainThread.
	 */
	public void loadSquareList(int userid,boolean reload) {
		SquareDataMgr.getInstance().loadUserDetail(userid,reload);
	}
	
    /**
     * Load events are acted on only when subSequence is -1, and the list change is posted to the
     * grid instead of being done inside the handler.
     */
    public void onEventMainThread(UIEventMsg event){
		switch(event.id){
		case LOAD_USER_DETAIL_SUCCESS:
			if(event.subSequence == -1){
			mUserDetailData = SquareDataMgr.getInstance().getmUserDetail();
			prepareData();
			mLoadState = LOAD_SUCCESS;
			mGridView.post(mLoadRunnable);
			}
			break;
		case LOAD_USER_DETAIL_FAIL:
			if(event.subSequence == -1){
			mLoadState = LOAD_FAIL;
			mGridView.post(mLoadRunnable);
			}
			break;
		case LOAD_USER_DETAIL_NO_MORE:
			if(event.subSequence == -1){
			mLoadState = LOAD_NO_MORE;
			mGridView.post(mLoadRunnable);
			}
			break;
		case REFRESH_PERSONAL_DATA:
			deleteRefresh();
			break;
			default:
				break;
		}
	}

    /**
     * One shared runnable that reads mLoadState when it runs, so if two results are posted before
     * it runs, both runs see the latest state.
     */
    private Runnable mLoadRunnable = new Runnable() {

        @Override
        public void run() {

            switch (mLoadState) {
            case LOAD_SUCCESS:
            	// A reload replaces and a page appends: with 12 items shown, a 6-item page makes
            	// 18, while a 6-item reload leaves 6.
            	if(isReload){
            		mSquareList.clear();
            	}
                mSquareList.addAll(mUserDetailData.getPersonalViewMediaItemWrappers());
                // An empty result leaves the footer as it was instead of hiding it.
                if (mSquareList.size() > 0) {
                	setFootViewVisisble(false);
                }
                if (!mIsLoaded) {
                    mIsLoaded = true;
                }
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                // Any success turns paging back on after an earlier no-more result.
                mHasMore = true;
                // Exactly one indicator is finished, chosen by the pull-down flag; the same choice
                // is repeated for the other two states.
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
                // The no-more toast appears only when items are already shown, so an empty profile
                // stays silent.
                if (mSquareList.size() > 0){
                	Toast.makeText(CommicApplication.getsCurrentActivity(),
                           CommicApplication.getsCurrentActivity().getResources().getString(R.string.square_list_no_more),Toast.LENGTH_SHORT).show();
              }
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
                // The failure toast appears only before the first success.
                if (!mIsLoaded) {
                    Toast.makeText(CommicApplication.getsCurrentActivity(),
                    		CommicApplication.getsCurrentActivity().getResources().getString(R.string.square_list_fail),Toast.LENGTH_SHORT).show();
               }
                break;
            }

        }
    };
    
    /**
     * Without a user icon it defers to checkClick(null). A stored icon (id -1) is watermarked,
     * uploaded and then shared through the returned link, while an indexed icon is first rendered
     * into a reusable 400x400 buffer and then shared through ShareWrapper. Both paths skip the
     * share sheet while another share is running.
     */
    private void shareIcon(){
    	if(WePlayerMgr.getUserPlayer() == null || WePlayerMgr.getUserPlayer().getUserIconPath() == null){
			MainViewHolder.getInstance().checkClick(null);
		}
    	if(WePlayerMgr.getUserPlayer() !=null && WePlayerMgr.getUserPlayer().getUserIconPath() != null){
    		Bitmap buffer = BitmapManager.getInstance().getReuseBitmap(BitmapManager.BITMAPTAG.ICON_BUFFER, 400, 400, Bitmap.Config.ARGB_8888);
    		final int index = WePlayerMgr.getUserData().getIconId();
			final String comicID = WePlayerMgr.getUserPlayer().getAccountId();
    		if (index == -1) {
    			String exdPath = FileHelper.getInstance().getRealPath(WePlayerMgr.getUserPlayer().getUserIconPath());
    			final String path = SnsMgr.inst().drawMark(exdPath);
    			if (!SnsMgr.inst().isSharing()) {
        			SnsMgr.inst().showShareActionSheet(true, 3, new  SnsMgr.shareActionSheetOnClickListener() {
    					@Override
    					public void onClick(final String type) {
    						mLoadingDialogTicket = LoadingDialog.show(CommicApplication.getsCurrentActivity(),CommicApplication.getContext().getString(R.string.sharing));
    						HashMap<String, String> params = new HashMap<String, String>();
    						params.put("scenetype", "2");
    						params.put("sharetype", "android");
    						params.put("comicid",comicID);
    						params.put("exttype", "png");
    						params.put("from_popular", "1");
    						params.put("media_public", "1");
    						WeServerAPI.uploadSharedComic(params, WePlayerMgr.getUserData().getToken(),
    								path, new Response.Listener<String[]>() {
										@Override
										public void onResponse(String[] response) {
											LoadingDialog.dismiss(mLoadingDialogTicket);				
											// The second element of the upload reply is used as
											// the share link, so the reply must hold at least two
											// entries.
											String sharepath = response[1];
											SnsMgr.inst().shareWithType(type,null,CommicApplication.getContext().getString(R.string.newmineportrait),path, null,sharepath,-2,true,null,false);
										}
									}, new Response.ErrorListener() {
										@Override
										public void onErrorResponse(VolleyError error) {
											// On failure the upload flag is cleared and the
											// loading dialog dismissed before the failure toast.
											SnsMgr.inst().setUpload(false);
											LoadingDialog.dismiss(mLoadingDialogTicket);
											ToastUtil.showToast(CommicApplication.getsCurrentActivity(),R.string.share_failed);
										}
									},mLoadingDialogTicket);
    					}
        			});
    			}
    		}else{
    			RenderMgr.getInstance().exportIcon(WePlayerMgr.getUserPlayer(), index, 1, buffer, new IRenderComicCallBack() {
    				
    				@Override
    				public void onRenderComicAvatarComplete(boolean result) {
    				}
    				
    				@Override
    				public void onRenderComicAvatarBackgroundComplete(Bitmap bg) {
    				}
    				
    				@Override
    				public void onExportComicComplete(final String exportedPath) {
    					if (!SnsMgr.inst().isSharing()) {
            				SnsMgr.inst().showShareActionSheet(true, 3, new  SnsMgr.shareActionSheetOnClickListener() {
            					@Override
            					public void onClick(final String type) {
            						
            						mLoadingDialogTicket = LoadingDialog.show(CommicApplication.getsCurrentActivity(),CommicApplication.getContext().getString(R.string.sharing));
            						HashMap<String, String> params = new HashMap<String, String>();
            						params.put("scenetype", "2");
            						params.put("sharetype", "android");
            						// The comic id sent is the icon index plus one, e.g. index 0
            						// gives "1".
            						params.put("comicid", (index+1)+"");
            						params.put("exttype", "png");
            						params.put("from_popular", "1");
            						params.put("media_public", "1");
            						String path = SnsMgr.inst().drawMark(exportedPath);
            						ShareWrapper wapper = new ShareWrapper();
            						List<String> types = new ArrayList<String>();
            						types.add(type);
            						wapper.share(params, path, types, null, CommicApplication.getContext().getString(R.string.newmineportrait), -2, true, false,mLoadingDialogTicket,false,false);
            					}
                			});
            			}
    				}
    			});
    		}
    	}
    }

	
}
