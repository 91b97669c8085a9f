/*
 * Drives the signed-in user's profile screen: a header with avatar, counters and shortcuts sits
 * above a grid of the user's comics, with pull-down refresh and pull-up paging. Loads go through
 * SquareDataMgr.loadUserDetail, and the results come back as EventBus UIEventMsg events. Each
 * event stores an outcome in mLoadState and posts mLoadRunnable to the grid, which merges items
 * into mSquareList and stops the matching refresh indicator. The flags mIsLoading,
 * mIsPullDownRefreshing, isReload and mHasMore are shared between the pull listeners, onResume,
 * deleteRefresh and that runnable, and they decide whether a reply replaces or extends the list.
 * The host must call onResume and onPause with its lifecycle and destory to unregister from
 * EventBus.
 */
package air.mobi.xy3d.comics.view;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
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
import air.mobi.xy3d.comics.helper.SharedSettingUtil;
import air.mobi.xy3d.comics.helper.ToastUtil;
import air.mobi.xy3d.comics.helper.Util;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.render.IRenderComicCallBack;
import air.mobi.xy3d.comics.render.RenderMgr;
import air.mobi.xy3d.comics.sns.ShareWrapper;
import air.mobi.xy3d.comics.sns.SnsMgr;
import air.mobi.xy3d.comics.transition.TransitionHelper;
import air.mobi.xy3d.comics.util.LoadingDialog;
import air.mobi.xy3d.comics.view.custom.GridViewWithHeaderAndFooter;
import air.mobi.xy3d.comics.view.custom.PersonalRefreshGridView;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Class Purpose:this class help to show UserInformation.
 */

public class PersonalView implements View.OnClickListener{

    private View mView;
    /**
     * Header inflated from personal_head and added as the grid's non-selectable header; it holds
     * the avatar, counters, ID text and the store and wardrobe shortcuts.
     */
    private View mHeadView;
    private ImageView mTriangleView;

    /**
     * Footer holding the empty-list image and text; it is attached to the grid while the list is
     * empty and detached once items arrive.
     */
    private View mEmptyFootView;
    private PersonalRefreshGridView mPersonalRefreshGridView;
    private GridViewWithHeaderAndFooter mGridView;
    private RelativeLayout mTitleLayout;
    private TextView mTitleView;
    private ImageButton mSettingButton;
    private ImageButton mFriendsBtn;
    private ImageButton mIconView;
    private LinearLayout mFollowLayout;
    private LinearLayout mFansLayout;
    private LinearLayout mComicLayout;
    private TextView mSubscribedCounts;
    private TextView mSubscribedByCounts;
    private TextView mMediaCounts;
    private TextView mNienieId;
    private ImageView mEmptyImageView;
    private TextView mEmptyTextView;
    private FrameLayout rootLayout;
    private ImageView mStoreImageView;
    private ImageView mChangeClothImageView;
    private ImageView mBackgroundImageView;
    private RelativeLayout mStoreLayout;
    private RelativeLayout mChangeClothLayout;
    /**
     * Created on the first avatar tap and reused afterwards; only its content view is replaced on
     * each showing.
     */
    private PopupWindow mPopupWindow;
    /**
     * Only stored here and handed to the detail dialog's refreshData after a deletion; this class
     * never reads it otherwise.
     */
    private boolean isSeleted;

    /**
     * Ticket returned by LoadingDialog.show and later passed to dismiss; the two share flows
     * overwrite it on every share choice.
     */
    private int mLoadingDialogTicket;

    /* 是否已经加载出来 */
    private boolean mIsLoaded = false;

    /* 是否正在联网加载 */
    private boolean mIsLoading = false;

    /* 是否正在下拉刷新 */
    private boolean mIsPullDownRefreshing = false;

    /* 是否还有更多的数据 */
    private boolean mHasMore = true;

    private PersonalAdapter mAdapter;

    private ArrayList<MediaItemWrapper> mSquareList;
    private UserDetailData mUserDetailData;

    /**
     * Outcome codes written by onEventMainThread into mLoadState and read by mLoadRunnable.
     */
    private static final int LOAD_SUCCESS = 0;
    private static final int LOAD_NO_MORE = 1;
    private static final int LOAD_FAIL = 2;

    /**
     * Starts at -1, which matches none of the runnable's cases, so a stray run before any reply
     * does nothing.
     */
    private int mLoadState = -1;
    /**
     * Set by refreshList and read only in onResume's branch for a load that is already running.
     */
    private boolean mRequiredRefresh = false;
    /**
     * Read when a successful reply is applied: true replaces the list, false appends to it. Every
     * caller sets it before calling loadSquareList.
     */
    private boolean isReload = true;
    
    /**
     * Non-null only while a detail dialog is open; the item click handler uses this to avoid
     * opening a second one.
     */
    private PersonalDetailDialog mDialog;

    /**
     * Wires up the views and starts listening for load events. The actual data load happens later,
     * in onResume or a pull gesture.
     */
    public PersonalView(View view) {
        mView = view;
        init();

        // The empty footer starts attached, so the grid shows the empty hint until the first
        // successful load brings items.
        mGridView.addFooterView(mEmptyFootView, null, false);
        mAdapter = new PersonalAdapter();
        mGridView.setAdapter(mAdapter);
        // Returning true consumes every touch on the title bar, so those touches are not
        // dispatched any further.
        mTitleLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Starts a fresh first-page reload on each resume. The reload counts as a pull-down, so its
     * reply stops the pull-down indicator and leaves mIsLoading alone.
     */
    public void onResume() {
        if (!mIsLoading) {
            isReload = true;
            loadSquareList(-1, true);
            mIsPullDownRefreshing = true;
        } else {
            // While a pull-up page is in flight, a resume reloads only if refreshList asked for
            // it; otherwise the running request is left to finish.
            if (mRequiredRefresh) {
                // The reload cancels the running page request, whose reply would clear the flag.
                mIsLoading = false;
                isReload = true;
                loadSquareList(-1, true);
                mIsPullDownRefreshing = true;
                mRequiredRefresh = false;
            }
        }
        // Scrolls back to the top so the header is in view after every resume.
        mGridView.smoothScrollToPosition(0);
    }

    /**
     * Stops the refresh view's loading state. If a reload reply arrives after this, the cleared
     * flag sends it down the pull-up path, which clears mIsLoading.
     */
    public void onPause() {
    	mPersonalRefreshGridView.cancelLoading();
        if (mIsPullDownRefreshing) mIsPullDownRefreshing = false;
        // A colour of 0 is fully transparent, undoing the opaque title background set when the
        // comic counter is tapped.
        if (mTitleLayout != null) mTitleLayout.setBackgroundColor(0);
    }

    /**
     * Must be called when the screen is torn down; otherwise the EventBus registration from init
     * keeps delivering load events to this object.
     */
    public void destory() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Looks up and configures every view, builds the header and footer, and installs the
     * item-click and pull listeners. The constructor relies on mGridView, mEmptyFootView and
     * mTitleLayout being assigned here.
     */
    private void init() {
        // The guard keeps a second registration from being attempted if init runs again on the
        // same object.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);

        mSquareList = new ArrayList<MediaItemWrapper>();
        mUserDetailData = new UserDetailData();

        mPersonalRefreshGridView = (PersonalRefreshGridView) mView.findViewById(R.id.personalRefreshGridView);
        mGridView = (GridViewWithHeaderAndFooter) mView.findViewById(R.id.gridview);
        mGridView.setSelector(new ColorDrawable(0));
        // Opens the detail dialog for the tapped cell, passing the current list and the position
        // reported by the grid.
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The dismiss listener below resets mDialog to null, so taps are ignored while a
				// dialog is already showing.
				if (mDialog == null) {
					mDialog = new PersonalDetailDialog(CommicApplication.getsCurrentActivity(), R.style.BusyDialog);
					mDialog.setmSquareList(mSquareList);
					mDialog.setmPosition(position);
					mDialog.setmUserName(WePlayerMgr.getUserPlayer().getName());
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
        rootLayout = (FrameLayout) mView.findViewById(R.id.personal_root_layout);

        // title区域
        mTitleLayout = (RelativeLayout) mView.findViewById(R.id.titleLayout);
        mTitleView = (TextView) mView.findViewById(R.id.person_name);
        mSettingButton = (ImageButton) mView.findViewById(R.id.person_setting);
        mFriendsBtn = (ImageButton) mView.findViewById(R.id.person_friends);
        mSettingButton
                .setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/editAvatar/icon-option3.1.png"));
        mSettingButton.setOnClickListener(this);
        mFriendsBtn.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/editAvatar/friends3.1.png"));
        mFriendsBtn.setOnClickListener(this);

        // Inflated against mGridView with attachToRoot false so it gets layout params, which the
        // height code below then edits.
        mHeadView = (View) CommicApplication.getsCurrentActivity().getLayoutInflater()
                .inflate(R.layout.personal_head, mGridView, false);
        mBackgroundImageView = (ImageView) mHeadView.findViewById(R.id.backgroundImageView);
        mBackgroundImageView
                .setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/editAvatar/bg-userCenter3.2small.png"));
        mIconView = (ImageButton) mHeadView.findViewById(R.id.personal_avatar_imgView);
        mIconView.setOnClickListener(this);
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
        mStoreImageView.setImageBitmap(ResourceUtil
                .getBitmapByDpi("ComicImgs/editAvatar/profile-bar-store.png"));
        mChangeClothImageView.setImageBitmap(ResourceUtil
                .getBitmapByDpi("ComicImgs/editAvatar/profile-bar-mirror.png"));
        mStoreLayout = (RelativeLayout) mHeadView.findViewById(R.id.personal_store_layout);
        mChangeClothLayout = (RelativeLayout) mHeadView.findViewById(R.id.personal_cloth_layout);
        mStoreLayout.setOnClickListener(this);
        mChangeClothLayout.setOnClickListener(this);

        // empty image
        mEmptyFootView = (View) CommicApplication.getsCurrentActivity().getLayoutInflater()
                .inflate(R.layout.personal_foot, mGridView, false);

        // Empty-state visuals inside the footer: a bundled image plus the empty_personal_comics
        // text.
        mEmptyImageView = (ImageView) mEmptyFootView.findViewById(R.id.emptyImageView);
        mEmptyTextView = (TextView) mEmptyFootView.findViewById(R.id.emptyTextView);
        mEmptyImageView
                .setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/editAvatar/empty-comic.png"));
        mEmptyTextView.setText(mView.getResources().getString(R.string.empty_personal_comics));

        ViewGroup.LayoutParams headParams = mHeadView.getLayoutParams();
        // Integer math gives half the screen height. For example, 1920 px becomes 1920 * 2 / 4 =
        // 960, and 1921 px also becomes 960 because the division truncates.
        headParams.height = CommicApplication.ScreenHeight * 2 / 4;
        mHeadView.setLayoutParams(headParams);

        // Hands the title bar to the refresh view. The pull listeners below are the only places
        // that start loads from gestures.
        mPersonalRefreshGridView.setTitleView(mTitleLayout);
        // The header is added with selectable false, so taps on it do not reach the item click
        // listener.
        mGridView.addHeaderView(mHeadView, null, false);

        // The footer is also sized to half the screen height, so the empty hint fills the space
        // below the header.
        ViewGroup.LayoutParams footParams = mEmptyFootView.getLayoutParams();
        footParams.height = CommicApplication.ScreenHeight * 2 / 4;
        mEmptyFootView.setLayoutParams(footParams);

        // Pull-down always asks for the first page again with isReload true, so a successful reply
        // replaces the list.
        mPersonalRefreshGridView.setOnPullDownLoadListener(new PersonalRefreshGridView.OnPullDownLoadListener() {

            @Override
            public void onPullDownLoad() {

                // While a pull-up page is loading, the pull-down is ended at once instead of
                // starting a second request.
                if (mIsLoading) {
                    mPersonalRefreshGridView.setPullDownLoadingFinished();
                } else {
                    // Guards against a second reload while one pull-down or resume reload is still
                    // waiting for its reply.
                    if (!mIsPullDownRefreshing) {
                        mIsPullDownRefreshing = true;
                        isReload = true;
                        loadSquareList(-1, true);
                    }
                }
            }
        });
        // Pull-up appends the next page. It is refused when the last reply said there was no more
        // data, or while a reload is pending.
        mPersonalRefreshGridView.setOnPullUpLoadListener(new PersonalRefreshGridView.OnPullUpLoadListener() {

            @Override
            public void onPullUpLoad() {

                // mHasMore becomes false only after a LOAD_NO_MORE reply, and it returns to true
                // after the next successful load.
                if (mHasMore && !mIsPullDownRefreshing) {
                    if (!mIsLoading) {
                        // With no network the indicator is stopped right away and mIsLoading stays
                        // false, so a later pull can try again.
                        if (Util.isNetworkAvailable(CommicApplication.getsCurrentActivity())) {
                            mIsLoading = true;
                            isReload = false;
                            loadSquareList(-1, false);
                        } else {
                        	mPersonalRefreshGridView.setPullUpLoadingFinished();
                        }
                    }
                } else {
                	mPersonalRefreshGridView.setPullUpLoadingFinished();
                }
            }
        });
    }

    public boolean isSeleted() {
        return isSeleted;
    }

    public void setSeleted(boolean isSeleted) {
        this.isSeleted = isSeleted;
    }

    /**
     * Called after a media item is deleted. It drops the item locally for instant feedback,
     * reloads the first page from the server, and then refreshes any open detail dialog.
     */
    public void deleteRefresh() {

        // 移除已删除的条目
        if (mSquareList == null || mSquareList.size() == 0) return;
        // Removes the entry whose id equals the media id SnsMgr currently holds.
        checkSquareList(SnsMgr.inst().getMedia_id());
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
        //重新从网络获取数据
        isReload = true;
        // Unlike the pull-down path this does not set mIsPullDownRefreshing, so when it is not set
        // elsewhere the reply goes down the pull-up branch of mLoadRunnable.
        loadSquareList(-1, true);
        
        // 删除后刷新界面
        if (mDialog != null) mDialog.refreshData(SnsMgr.inst().getMedia_id(), isSeleted);
    }

    /**
     * Removes only the first item whose media id matches; duplicates after it stay. When the list
     * ends up empty the footer comes back; this method does not notify the adapter itself.
     */
    public void checkSquareList(int mId) {

        for (int i = 0; i < mSquareList.size(); i++) {
            if (mSquareList.get(i).getmMediaPopularData().getMedia_id() == mId) {
                mSquareList.remove(i);
                break;
            }
        }
        if (mSquareList.size() == 0) {
            setFootViewVisisble(true);
        }
    }

    /**
     * Fills the title with the player's name and the avatar with the stored icon. It reads
     * WePlayerMgr.getUserPlayer() without a null check inside updateName.
     */
    public void prepareData() {
        updateName();
        updateIcon();
    }

    /**
     * One handler for the header, title bar and popup items. The popup ids only occur after
     * showPopupMenu has created mPopupWindow, so those cases can dismiss it directly.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.personal_avatar_imgView:
                // While the application's countdown timer runs, a label made of the click string
                // plus the action name is passed to addProcess before the action proceeds.
                if (CommicApplication.isInCountDownTimer()) {
                    CommicApplication.addProcess(CommicApplication.getContext().getResources()
                            .getString(R.string.click)
                            + CommicApplication.getContext().getResources()
                                    .getString(R.string.change_portrait));
                }
                showPopupMenu();
                break;
            case R.id.personal_comic_layout:
                if (mSquareList != null && mSquareList.size() > 0) {
                    // Only done when comics exist. It jumps the grid to adapter position 3 and
                    // makes the title bar opaque, since -1 as an ARGB int is 0xFFFFFFFF.
                    mGridView.setSelection(3);
                    mTitleLayout.setBackgroundColor(-1);// 白色
                }
                break;
            case R.id.personal_fans_layout:
                TransitionHelper.startListWithTitle("myfans");
                break;
            case R.id.personal_follow_layout:
                TransitionHelper.startListWithTitle("myfollow");
                break;
            case R.id.personal_store_layout:
                if (CommicApplication.isInCountDownTimer()) {
                    CommicApplication.addProcess(CommicApplication.getContext().getResources()
                            .getString(R.string.click)
                            + CommicApplication.getContext().getResources().getString(R.string.store));
                }
                TransitionHelper.startStore(false);
                break;
            case R.id.personal_cloth_layout:
                if (CommicApplication.isInCountDownTimer()) {
                    CommicApplication.addProcess(CommicApplication.getContext().getResources()
                            .getString(R.string.click)
                            + CommicApplication.getContext().getResources()
                                    .getString(R.string.change_cloth));
                }
                // The editor works on whatever player is set as editor, so the user's own player
                // is installed before the create screen opens.
                WePlayerMgr.setEditorPlayer(WePlayerMgr.getUserPlayer());
                TransitionHelper.startCreate(4, 3);
                break;
            case R.id.change_avatar_layout:
                if (CommicApplication.isInCountDownTimer()) {
                    CommicApplication.addProcess(CommicApplication.getContext().getResources()
                            .getString(R.string.click)
                            + CommicApplication.getContext().getResources()
                                    .getString(R.string.change_portrait));
                }
                TransitionHelper.startChangePortrait();
                // Each popup action closes the popup after starting its work; the cancel item only
                // closes it.
                mPopupWindow.dismiss();
                break;
            case R.id.share_avatar_layout:
                shareIcon();
                mPopupWindow.dismiss();
                break;
            case R.id.avatar_cancel_layout:
                mPopupWindow.dismiss();
                break;
            case R.id.person_setting:
                TransitionHelper.startSetting();
                break;
            case R.id.person_friends:
                if (CommicApplication.isInCountDownTimer()) {
                    CommicApplication.addProcess(CommicApplication.getContext().getResources()
                            .getString(R.string.click)
                            + CommicApplication.getContext().getResources()
                                    .getString(R.string.invite_friends));
                }
                // Clears the stored findFriendsRed flag before the find-friends screen opens.
                SharedSettingUtil.setBoolean("findFriendsRed", false);
                TransitionHelper.addList(CommicApplication.getsCurrentActivity());
                TransitionHelper.startFindFriends();
                break;
        }
    }

    /**
     * Does not load by itself; it only marks that the next onResume should restart loading even if
     * a page request is in progress.
     */
    public void refreshList() {
        mRequiredRefresh = true;
    }

    /**
     * Backs the grid directly with mSquareList, so callers must notify it after changing the list.
     * Item ids are simply positions.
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

            // Recycled cells are reused; new ones come from SquareViewMgr, and their tag must hold
            // a PersonalCellView, which the cast below relies on.
            if (convertView == null) {
                convertView = SquareViewMgr.getInstance().getPersonalView(position);
            }
            // Rebinding on every call makes a recycled cell show the item at its new position.
            PersonalCellView personalCellView = (PersonalCellView) convertView.getTag();
            personalCellView.setData(mSquareList.get(position), position);
            return convertView;
        }
    }

    /**
     * Adds or removes the empty-state footer and refreshes the grid. Does nothing until the
     * adapter exists.
     */
    private void setFootViewVisisble(boolean visible) {
        if (mAdapter != null) {
            if (visible) {
                // Checking the footer count keeps the same footer from being added twice when the
                // list empties repeatedly.
                if (mGridView.getFooterViewsCount() == 0) {
                    mGridView.addFooterView(mEmptyFootView, null, false);
                }
            } else {
                mGridView.removeFooterView(mEmptyFootView);
            }
            mAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Keeps the current avatar image when there is no player, no icon path, or no bitmap could be
     * built.
     */
    public void updateIcon() {
        if (WePlayerMgr.getUserPlayer() != null && WePlayerMgr.getUserPlayer().getUserIconPath() != null) {
            Bitmap userIcon = FileHelper.getInstance().getRoundCornerUserIconBitmap(
                    WePlayerMgr.getUserPlayer());
            if (userIcon != null) {
                mIconView.setImageBitmap(userIcon);
            } 
        }
    }

    public void updateName() {
        mTitleView.setText(WePlayerMgr.getUserPlayer().getName());
    }

    /**
     * Writes the server counters into the header. Each int is turned into text by concatenating it
     * with an empty string.
     */
    public void setPersonalCounts() {
        mMediaCounts.setText("" + mUserDetailData.getCounts().getMedia());
        mSubscribedCounts.setText("" + mUserDetailData.getCounts().getSubscribes());
        mSubscribedByCounts.setText("" + mUserDetailData.getCounts().getSubscribed_by());
        // Fills the nienie_id template by text replacement: with id 12345, every %s in the string
        // becomes 12345.
        String nienie = CommicApplication.getContext().getResources().getString(R.string.nienie_id)
                .replace("%s", mUserDetailData.getNienie_id() + "");
        mNienieId.setText(nienie);
    }

    /**
     * Shows a full-screen avatar menu with change, share and cancel entries. All three route to
     * this class's onClick, and a tap anywhere else on the menu content closes it.
     */
    private void showPopupMenu() {
        // The menu content is inflated fresh on every call and set into the single reused
        // PopupWindow.
        View view = View.inflate(CommicApplication.getContext(), R.layout.profile_popup_menu, null);

        RelativeLayout changeAvatarLayout = (RelativeLayout) view
                .findViewById(R.id.change_avatar_layout);
        RelativeLayout shareAvatarLayout = (RelativeLayout) view
                .findViewById(R.id.share_avatar_layout);
        LinearLayout avatarCancelLayout = (LinearLayout) view
                .findViewById(R.id.avatar_cancel_layout);
        ImageView changeAvatarImageView = (ImageView) view
                .findViewById(R.id.change_avatar_img);
        ImageView shareAvatarImageView = (ImageView) view
                .findViewById(R.id.share_avatar_img);

        changeAvatarImageView.setImageBitmap(ResourceUtil
                .getBitmapByDpi("ComicImgs/editAvatar/profile-btn-change.png"));
        shareAvatarImageView.setImageBitmap(ResourceUtil
                .getBitmapByDpi("ComicImgs/editAvatar/profile-btn-share.png"));

        changeAvatarLayout.setOnClickListener(this);
        shareAvatarLayout.setOnClickListener(this);
        avatarCancelLayout.setOnClickListener(this);
        // Taps on the backdrop around the menu items land on the root view and close the popup.
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });
        // Width and height of -1 are MATCH_PARENT. Focusable and outside-touchable are set with a
        // transparent background, and this happens once, when the popup is first created.
        if (mPopupWindow == null) {
            mPopupWindow = new PopupWindow(CommicApplication.getsCurrentActivity());
            mPopupWindow.setWidth(-1);
            mPopupWindow.setHeight(-1);
            mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
            mPopupWindow.setFocusable(true);
            mPopupWindow.setOutsideTouchable(true);
        }
        mPopupWindow.setContentView(view);
        // Anchors the menu under rootLayout and shifts it up by 121 dp converted to pixels; at
        // density 3.0 that is (int)(-121 * 3.0) = -363 px.
        mPopupWindow.showAsDropDown(
                rootLayout,
                0,
                (int) (-121.0F *
                        CommicApplication.getContext().getResources()
                                .getDisplayMetrics().density));
        mPopupWindow.update();
    }

    /**
     * 从服务器端加载用户详情及作品列表
     * 
     * @param userid 要加载的用户id
     * @param reload 是否从第一页的起始位置重新加载
     */
    public void loadSquareList(int userid, boolean reload) {
        // Only starts the request; the outcome is picked up in onEventMainThread. The reload flag
        // is passed to SquareDataMgr, and isReload here separately controls whether the reply
        // replaces the list.
        SquareDataMgr.getInstance().loadUserDetail(userid, reload);
    }

    // 联网加载响应
    public void onEventMainThread(UIEventMsg event) {
        // Only events whose subSequence is -1 are handled; others of these ids are ignored. Each
        // handled event records an outcome and defers the list work to mLoadRunnable.
        switch (event.id) {
            case LOAD_USER_DETAIL_SUCCESS:
                if (event.subSequence == -1) {
                    // The header counters are updated straight away from the new detail, while the
                    // list merge waits for the posted runnable.
                    mUserDetailData = SquareDataMgr.getInstance().getmUserDetail();
                    mLoadState = LOAD_SUCCESS;
                    // Posting queues the merge on the grid's UI thread after this handler returns;
                    // mLoadState carries the outcome to it.
                    mGridView.post(mLoadRunnable);
                    setPersonalCounts();
                }
                break;
            case LOAD_USER_DETAIL_FAIL:
                if (event.subSequence == -1) {
                    mLoadState = LOAD_FAIL;
                    mGridView.post(mLoadRunnable);
                }
                break;
            case LOAD_USER_DETAIL_NO_MORE:
                if (event.subSequence == -1) {
                    mLoadState = LOAD_NO_MORE;
                    mGridView.post(mLoadRunnable);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies the last recorded outcome. In every case it stops exactly one indicator: the
     * pull-down one if a reload was pending, otherwise the pull-up one, which also clears
     * mIsLoading.
     */
    private Runnable mLoadRunnable = new Runnable() {

        public void run() {
            switch (mLoadState) {
                case LOAD_SUCCESS:

                    // The same reply either replaces or extends the list. For example, 9 items
                    // plus a 6-item reply gives 15 when paging up, or just the 6 new items after a
                    // reload.
                    if (isReload) mSquareList.clear();
                    mSquareList.addAll(mUserDetailData.getPersonalViewMediaItemWrappers());

                    // The footer is hidden only when items exist; an empty reply leaves the footer
                    // as it was.
                    if (mSquareList.size() > 0) {
                        setFootViewVisisble(false);
                    }
                    if (!mIsLoaded) {
                        mIsLoaded = true;
                    }
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    // Any successful reply re-enables paging, even if an earlier reply had
                    // reported the end.
                    mHasMore = true;
                    if (mIsPullDownRefreshing) {
                        mIsPullDownRefreshing = false;
                        mPersonalRefreshGridView.setPullDownLoadingFinished();
                    } else {
                        mIsLoading = false;
                        mPersonalRefreshGridView.setPullUpLoadingFinished();
                    }
                    break;

                case LOAD_NO_MORE:
                    // 没有更多了

                    mHasMore = false;
                    // The end-of-list toast is skipped when the list is empty, so an empty profile
                    // gets no message. The list itself is left untouched, even on a reload.
                    if (mSquareList.size() > 0) {
                        Toast.makeText(
                                CommicApplication.getsCurrentActivity(),
                                CommicApplication.getsCurrentActivity().getResources()
                                        .getString(R.string.square_list_no_more), Toast.LENGTH_SHORT)
                                .show();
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
                    // A failure leaves the list as it was and only stops the indicator.
                    if (mIsPullDownRefreshing) {
                        mIsPullDownRefreshing = false;
                        mPersonalRefreshGridView.setPullDownLoadingFinished();
                    } else {
                        mIsLoading = false;
                        mPersonalRefreshGridView.setPullUpLoadingFinished();
                    }
                    // The failure toast appears only until the first successful load has happened;
                    // after that, failures are silent.
                    if (!mIsLoaded) {
                        // 第一次加载，显示提示
                        Toast.makeText(
                                CommicApplication.getsCurrentActivity(),
                                CommicApplication.getsCurrentActivity().getResources()
                                        .getString(R.string.square_list_fail), Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;
            }
        }
    };

    /**
     * Shares the user's avatar. With icon id -1 it uploads the stored icon file; otherwise it
     * first renders the icon into a bitmap, then shares the exported image. Both paths ask the
     * user for a target through SnsMgr's action sheet.
     */
    private void shareIcon() {
        // Nothing happens if there is no user player or no icon path.
        if (WePlayerMgr.getUserPlayer() == null
                || WePlayerMgr.getUserPlayer().getUserIconPath() == null) {
            return;
        }
        // A reusable 400x400 ARGB_8888 bitmap from BitmapManager; it is passed only to the render
        // path below.
        Bitmap buffer = BitmapManager.getInstance().getReuseBitmap(
                BitmapManager.BITMAPTAG.ICON_BUFFER,
                400, 400,
                Bitmap.Config.ARGB_8888);
        // Icon id -1 selects the stored-file path; any other id is handed to the renderer, and the
        // render path sends it to the server as id + 1.
        final int index = WePlayerMgr.getUserData().getIconId();
        final String comicID = WePlayerMgr.getUserPlayer().getAccountId();
        if (index == -1) {
            String exdPath = FileHelper.getInstance().getRealPath(
                    WePlayerMgr.getUserPlayer().getUserIconPath());
            // The watermarked copy returned by drawMark is what gets uploaded and shared, not the
            // original file.
            final String path = SnsMgr.inst().drawMark(exdPath);
            // If a share is already in progress, no action sheet is shown and the call ends
            // quietly.
            if (!SnsMgr.inst().isSharing()) {
                SnsMgr.inst().showShareActionSheet(true, 3,
                        new SnsMgr.shareActionSheetOnClickListener() {

                            @Override
                            public void onClick(final String type) {
                                // A loading dialog covers the upload, and its ticket lets both
                                // callbacks dismiss it.
                                mLoadingDialogTicket = LoadingDialog
                                        .show(CommicApplication.getsCurrentActivity(),
                                                CommicApplication.getContext().getString(
                                                        R.string.sharing));
                                // Upload parameters: this path sends the account id as comicid,
                                // where the render path sends the icon index plus one.
                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put("scenetype", "2");
                                params.put("sharetype", "android");
                                params.put("comicid", comicID);
                                params.put("exttype", "png");
                                params.put("from_popular", "1");
                                params.put("media_public", "1");

                                // On success the second element of the result array is used as the
                                // shared link. On failure SnsMgr's upload state is cleared, the
                                // dialog is closed and a toast is shown.
                                WeServerAPI.uploadSharedComic(
                                        params,
                                        WePlayerMgr.getUserData().getToken(),
                                        path,
                                        new Response.Listener<String[]>() {

                                            @Override
                                            public void onResponse(String[] result) {
                                                LoadingDialog.dismiss(mLoadingDialogTicket);
                                                String sharepath = result[1];
                                                SnsMgr.inst()
                                                        .shareWithType(
                                                                type,
                                                                null,
                                                                CommicApplication
                                                                        .getContext().getString(
                                                                                R.string.newmineportrait),
                                                                path,
                                                                null,
                                                                sharepath, -2, true, null, false);
                                            }
                                        }, new Response.ErrorListener() {

                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                SnsMgr.inst().setUpload(false);
                                                LoadingDialog.dismiss(mLoadingDialogTicket);
                                                ToastUtil.showToast(CommicApplication
                                                        .getsCurrentActivity(),
                                                        R.string.share_failed);
                                            }
                                        }, mLoadingDialogTicket);
                            }
                        });
            }
        } else {
            // Renders the icon for this index into the buffer. Only the export callback acts; the
            // two avatar callbacks are left empty.
            RenderMgr.getInstance().exportIcon(WePlayerMgr.getUserPlayer(), index,
                    1, buffer, new IRenderComicCallBack() {

                        @Override
                        public void onRenderComicAvatarComplete(boolean isSuccess) {
                        }

                        @Override
                        public void onRenderComicAvatarBackgroundComplete(Bitmap bitmap) {
                        }

                        // Runs once the rendered icon has been written to exportedPath, and offers
                        // the same share targets as the stored-file path.
                        @Override
                        public void onExportComicComplete(final String exportedPath) {
                            if (!SnsMgr.inst().isSharing()) {
                                SnsMgr.inst().showShareActionSheet(true, 3,
                                        new SnsMgr.shareActionSheetOnClickListener() {

                                            @Override
                                            public void onClick(final String type) {
                                                mLoadingDialogTicket = LoadingDialog.show(
                                                        CommicApplication
                                                                .getsCurrentActivity(),
                                                        CommicApplication.getContext().getString(
                                                                R.string.sharing));
                                                HashMap<String, String> params = new HashMap<String, String>();
                                                params.put("scenetype", "2");
                                                params.put("sharetype", "android");
                                                // The icon index is sent one higher than stored:
                                                // index 0 becomes "1", index 4 becomes "5".
                                                params.put("comicid", (index + 1) + "");
                                                params.put("exttype", "png");
                                                params.put("from_popular", "1");
                                                params.put("media_public", "1");
                                                final String path = SnsMgr.inst().drawMark(
                                                        exportedPath);
                                                ShareWrapper shareWrapper = new ShareWrapper();
                                                List<String> typeList = new ArrayList<String>();
                                                typeList.add(type);
                                                // Unlike the other path, the upload and the share to
                                                // the chosen target are both handled by
                                                // ShareWrapper, using a one-entry target list and
                                                // the same loading ticket.
                                                shareWrapper.share(
                                                        params,
                                                        path,
                                                        typeList,
                                                        null,
                                                        CommicApplication.getContext().getString(
                                                                R.string.newmineportrait), -2, true,
                                                        false, mLoadingDialogTicket, false, false);
                                            }
                                        });
                            }
                        }
                    });
        }
    }
}
