/*
 * A singleton that builds the main screen's four tab pages into the current activity's content
 * frame and keeps exactly one of them visible. Activity pause and resume are forwarded only to the
 * visible page, through pauseTab and resumeTab. createView must run before anything else;
 * onDestory nulls every view, and each public entry point checks that first, so calls made while
 * nothing is built do nothing. EventBus delivers UI events on the main thread, and these route
 * feed load results and unread counts to the message page.
 */
package air.mobi.xy3d.comics.view;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.camera.CameraController;
import air.mobi.xy3d.comics.create.view.controller.MessageViewController;
import air.mobi.xy3d.comics.data.FeedDataMgr;
import air.mobi.xy3d.comics.data.square.FeedUnreadCountData;
import air.mobi.xy3d.comics.event.UIEventMsg;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.transition.TransitionHelper;
import air.mobi.xy3d.comics.view.custom.BusyDialog;
import air.mobi.xy3d.comics.view.custom.NotifyCreateAvatarDialog;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

/**
 * The main screen: a bottom tab bar over one content frame. The home (feed), comics (templates),
 * message and personal pages are inflated once in createView and shown one at a time; the photo
 * button opens a take/choose popup instead of a page. The holder outlives MainActivity's pauses, so
 * edit and share screens further up the stack can still drive the home page.
 */
public class MainViewHolder implements View.OnClickListener {
    private static final String TAG = MainViewHolder.class.getSimpleName();

    /**
     * Indices into both mPages and mTabButtons; the button order in createView must follow these
     * values so that button i belongs to page i.
     */
    private static final int TAB_HOME = 0;
    private static final int TAB_COMICS = 1;
    private static final int TAB_MESSAGE = 2;
    private static final int TAB_PERSONAL = 3;
    /**
     * Opaque ARGB text colours for the selected tab button and for the others.
     */
    private static final int SELECTED_COLOR = 0xffee0000;
    private static final int NORMAL_COLOR = 0xff666666;

    /**
     * Static, so the views this holder keeps stay referenced after the activity pauses, until
     * onDestory clears them.
     */
    private static MainViewHolder instance;

    private View mRootView;
    private Button[] mTabButtons;
    private View[] mPages;
    private TextView mUnreadTextView;
    private PopupWindow mPhotoPopup;
    /**
     * -1 means no tab is showing: selectTab never returns early for a real tab, and pauseTab and
     * resumeTab treat it as a no-op.
     */
    private int mCurrentTab = -1;

    /**
     * Null before createView and after onDestory; onResume, onPause and onDestory use it as the
     * check that the screen is built.
     */
    private HomeView mHomeView;
    private ComicsView mComicsView;
    private MessageView mMessageView;
    private PersonalView mPersonalView;

    private MainViewHolder() {
    }

    public synchronized static MainViewHolder getInstance() {
        if (instance == null) {
            instance = new MainViewHolder();
        }
        return instance;
    }

    /**
     * Builds the pages into the current activity, which must already have activity_main as its
     * content view, and opens the home tab.
     */
    public void createView() {
        LogHelper.d(TAG, "createView");
        // Views are looked up in whichever activity the application reports as current; if that
        // activity lacks activity_main, the lookups return null and the listener setup below
        // fails.
        Activity activity = CommicApplication.getsCurrentActivity();
        mRootView = activity.findViewById(R.id.main_view_holder);
        FrameLayout content = (FrameLayout) activity.findViewById(R.id.realTabcontent);
        mUnreadTextView = (TextView) activity.findViewById(R.id.message_unread);
        mTabButtons = new Button[] {
                (Button) activity.findViewById(R.id.home_bottomButton),
                (Button) activity.findViewById(R.id.comics_bottomButton),
                (Button) activity.findViewById(R.id.message_bottomButton),
                (Button) activity.findViewById(R.id.personal_bottomButton) };
        for (Button button : mTabButtons) {
            button.setOnClickListener(this);
        }
        activity.findViewById(R.id.photo_bottomButton).setOnClickListener(this);

        LayoutInflater inflater = LayoutInflater.from(activity);
        mPages = new View[4];
        // Inflated with the frame as parent, so the layout params come out right, but not
        // attached; each page is added below, hidden.
        mPages[TAB_HOME] = inflater.inflate(R.layout.view_home, content, false);
        mPages[TAB_COMICS] = inflater.inflate(R.layout.view_comics, content, false);
        mPages[TAB_MESSAGE] = inflater.inflate(R.layout.view_message, content, false);
        mPages[TAB_PERSONAL] = inflater.inflate(R.layout.view_personal, content, false);
        for (View page : mPages) {
            page.setVisibility(View.GONE);
            content.addView(page);
        }

        mHomeView = new HomeView(mPages[TAB_HOME]);
        mComicsView = new ComicsView(mPages[TAB_COMICS]);
        mComicsView.prepareData();
        mMessageView = new MessageView(mPages[TAB_MESSAGE]);
        mPersonalView = new PersonalView(mPages[TAB_PERSONAL]);
        mPersonalView.prepareData();
        // Cleared so the popup is rebuilt against the new root view the first time it is shown.
        mPhotoPopup = null;

        // EventBus throws if a subscriber registers twice, so the guard lets createView run again
        // without onDestory in between.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Reset so selectTab(TAB_HOME) does not return early when home was the last tab before a
        // rebuild, and so the old pages are not paused.
        mCurrentTab = -1;
        selectTab(TAB_HOME);
    }

    public void onResume() {
        if (mHomeView == null) {
            return;
        }
        // The message tab is skipped here because its resume is only the unread-count request,
        // which runs below for every tab; resuming it too would request the count twice.
        if (mCurrentTab != TAB_MESSAGE) {
            resumeTab(mCurrentTab);
        }
        // The unread badge sits in the tab bar, so the count is refreshed whichever tab shows.
        mMessageView.onResume();
    }

    public void onPause() {
        if (mHomeView == null) {
            return;
        }
        // pauseTab has no message case, so nothing is paused while that tab shows.
        pauseTab(mCurrentTab);
        if (mPhotoPopup != null) {
            mPhotoPopup.dismiss();
        }
    }

    /**
     * Unregisters both subscribers, lets the three pages that have a destory step release, then
     * drops every view reference so a later createView starts fresh.
     */
    public void onDestory() {
        LogHelper.d(TAG, "onDestory");
        if (mHomeView == null) {
            return;
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // HomeView registers itself in its constructor; its destory lets its plaza page go.
        if (EventBus.getDefault().isRegistered(mHomeView)) {
            EventBus.getDefault().unregister(mHomeView);
        }
        mHomeView.destory();
        mComicsView.destory();
        mPersonalView.destory();
        mHomeView = null;
        mComicsView = null;
        mMessageView = null;
        mPersonalView = null;
        mPhotoPopup = null;
        mPages = null;
        mTabButtons = null;
        mRootView = null;
        mUnreadTextView = null;
        mCurrentTab = -1;
    }

    @Override
    public void onClick(View v) {
        checkClick(v);
    }

    /**
     * Handles a tab bar click. The personal tab shows the user's own avatar, so without one the
     * create-avatar notice shows instead; a null view runs only that check.
     */
    public void checkClick(View v) {
        // Only the personal button and the null check-only call reach the avatar test; with no
        // user player or no icon path, the tab is never opened.
        if (v == null || v.getId() == R.id.personal_bottomButton) {
            if (WePlayerMgr.getUserPlayer() == null || WePlayerMgr.getUserPlayer().getUserIconPath() == null) {
                NotifyCreateAvatarDialog.createDialog();
                return;
            }
        }
        if (v == null) {
            return;
        }
        switch (v.getId()) {
        case R.id.home_bottomButton:
            selectTab(TAB_HOME);
            break;
        case R.id.comics_bottomButton:
            selectTab(TAB_COMICS);
            break;
        case R.id.photo_bottomButton:
            showPhotoPopup();
            break;
        case R.id.message_bottomButton:
            selectTab(TAB_MESSAGE);
            break;
        case R.id.personal_bottomButton:
            selectTab(TAB_PERSONAL);
            break;
        default:
            break;
        }
    }

    /**
     * Pauses the old page (nothing for -1), updates the visibility, selected state and colour of
     * all four page/button pairs, then resumes the new page. For example, going from home (0) to
     * comics (1) pauses home, makes page 1 visible with a red button and the rest gone and grey,
     * then resumes comics. Reselecting the current tab does nothing, so its page is not resumed
     * twice.
     */
    private void selectTab(int tab) {
        if (tab == mCurrentTab) {
            return;
        }
        pauseTab(mCurrentTab);
        mCurrentTab = tab;
        for (int i = 0; i < mPages.length; i++) {
            mPages[i].setVisibility(i == tab ? View.VISIBLE : View.GONE);
            mTabButtons[i].setSelected(i == tab);
            mTabButtons[i].setTextColor(i == tab ? SELECTED_COLOR : NORMAL_COLOR);
        }
        // Also called with false when another tab takes over, so the personal page always learns
        // whether it is in view.
        mPersonalView.setSeleted(tab == TAB_PERSONAL);
        resumeTab(tab);
    }

    private void resumeTab(int tab) {
        switch (tab) {
        case TAB_HOME:
            mHomeView.onResume();
            break;
        case TAB_COMICS:
            // Loads each category list once, then refreshes the page in view.
            mComicsView.performClick();
            mComicsView.onResume();
            break;
        case TAB_MESSAGE:
            mMessageView.onResume();
            break;
        case TAB_PERSONAL:
            mPersonalView.onResume();
            break;
        default:
            break;
        }
    }

    /**
     * The message page has no pause step; both -1 and TAB_MESSAGE fall to default.
     */
    private void pauseTab(int tab) {
        switch (tab) {
        case TAB_HOME:
            mHomeView.onPause();
            break;
        case TAB_COMICS:
            mComicsView.onPause();
            break;
        case TAB_PERSONAL:
            mPersonalView.onPause();
            break;
        default:
            break;
        }
    }

    /**
     * Built once per createView and reused after that. Being focusable and outside-touchable, it
     * closes on a tap outside it or on back.
     */
    private void showPhotoPopup() {
        if (mPhotoPopup == null) {
            // Inflated with no parent, so the root size in the layout file is ignored; the width
            // and height come from the PopupWindow constructor.
            View popupView = LayoutInflater.from(mRootView.getContext()).inflate(R.layout.photo_choose_take_view, null);
            mPhotoPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mPhotoPopup.setFocusable(true);
            mPhotoPopup.setAnimationStyle(R.style.AnimBottom);
            mPhotoPopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            mPhotoPopup.setOutsideTouchable(true);
            popupView.findViewById(R.id.take_photo_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissed before the transition so the popup is not still over the main
                    // screen on return.
                    mPhotoPopup.dismiss();
                    TransitionHelper.startCamera(CameraController.Surface.FULL_SCREEN.getIndex(), false);
                }
            });
            popupView.findViewById(R.id.choose_photo_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPhotoPopup.dismiss();
                    TransitionHelper.startCameraAlbum();
                }
            });
        }
        // The root view only supplies the window; Gravity.BOTTOM with zero offsets puts the popup
        // flush at the bottom of the screen.
        mPhotoPopup.showAtLocation(mRootView, Gravity.BOTTOM, 0, 0);
    }

    // ================== called from other screens

    public String getSelectTabString() {
        // Null here, and -1 from getMainSelectPosition, tell callers that the main screen is not
        // built.
        if (mComicsView == null) {
            return null;
        }
        return mComicsView.getCurrentTabString();
    }

    public int getMainSelectPosition() {
        if (mComicsView == null) {
            return -1;
        }
        return mComicsView.getCurrentPosition();
    }

    /**
     * Hides the home page's re-upload panel before a share is sent again.
     */
    public void transformView() {
        // Like the other forwarders below, this returns silently when the screen is not built, so
        // callers from other screens need no check of their own.
        if (mHomeView == null) {
            return;
        }
        mHomeView.changeReUploadView();
    }

    /**
     * Opens the home tab on the follow list, where the upload progress shows.
     */
    public void jumpToHomeView() {
        if (mHomeView == null) {
            return;
        }
        // Selecting first makes the home page visible and resumed before it switches to the follow
        // list.
        selectTab(TAB_HOME);
        mHomeView.jumpToFollow();
    }

    public void startUpload(Bitmap bitmap) {
        if (mHomeView == null) {
            return;
        }
        mHomeView.startUpload(bitmap);
    }

    public void updateUploadStatus(boolean isSuccess) {
        if (mHomeView == null) {
            return;
        }
        mHomeView.updateUploadStatus(isSuccess);
    }

    public void refreshPersonalList() {
        if (mPersonalView == null) {
            return;
        }
        mPersonalView.refreshList();
    }

    public void deleteRefreshData() {
        if (mPersonalView == null) {
            return;
        }
        mPersonalView.deleteRefresh();
    }

    /**
     * The main or second player changed: the comics page reloads their icons and names and
     * redraws.
     */
    public void updatePlayer() {
        if (mComicsView == null) {
            return;
        }
        mComicsView.onResume();
    }

    /**
     * Opens the home tab on its second page, the square.
     */
    public void backToSquare() {
        if (mHomeView == null) {
            return;
        }
        selectTab(TAB_HOME);
        // A simulated click on the plaza view inside the home page, so the switch runs through
        // that view's own click listener.
        mPages[TAB_HOME].findViewById(R.id.plazaRelativelayout).performClick();
    }

    // ================== events

    public void onEventMainThread(UIEventMsg event) {
        // Ignored when the screen is not built.
        if (mMessageView == null) {
            return;
        }
        // For each feed, SUCCESS and NO_MORE both count as loaded, so a feed with nothing more to
        // fetch still opens its list; FAIL leads to a toast. feedLoaded only acts for the feed
        // that was tapped.
        switch (event.id) {
        case LOAD_FEED_UNREAD_COUNT_SUCCESS:
            // The counts are read from FeedDataMgr, not from the event, which only signals that
            // the manager holds fresh data.
            mMessageView.showUnreadCount(FeedDataMgr.getInstance().getmFeedUnreadCountData());
            break;
        case LOAD_FEED_COMMENT_SUCCESS:
        case LOAD_FEED_COMMENT_NO_MORE:
            mMessageView.feedLoaded(MessageView.COMMENTS, true);
            break;
        case LOAD_FEED_COMMENT_FAIL:
            mMessageView.feedLoaded(MessageView.COMMENTS, false);
            break;
        case LOAD_FEED_INFORM_SUCCESS:
        case LOAD_FEED_INFORM_NO_MORE:
            mMessageView.feedLoaded(MessageView.INFORM, true);
            break;
        case LOAD_FEED_INFORM_FAIL:
            mMessageView.feedLoaded(MessageView.INFORM, false);
            break;
        case LOAD_FEED_INTERACTION_SUCCESS:
        case LOAD_FEED_INTERACTION_NO_MORE:
            mMessageView.feedLoaded(MessageView.INTERACTION, true);
            break;
        case LOAD_FEED_INTERACTION_FAIL:
            mMessageView.feedLoaded(MessageView.INTERACTION, false);
            break;
        case LOAD_FEED_NOTIFICATION_SUCCESS:
        case LOAD_FEED_NOTIFICATION_NO_MORE:
            mMessageView.feedLoaded(MessageView.NOTIFICATION, true);
            break;
        case LOAD_FEED_NOTIFICATION_FAIL:
            mMessageView.feedLoaded(MessageView.NOTIFICATION, false);
            break;
        default:
            break;
        }
    }

    /**
     * The message page: one row per feed with its unread count. A row tap loads that feed through
     * MessageViewController, and the list screen opens once it has arrived, because
     * ListWithTitleActivity reads FeedDataMgr when it is created.
     */
    private class MessageView implements View.OnClickListener {
        /**
         * These strings go to feedLoaded as the feed type and on to startListWithTitle, so the
         * list screen receives the same value.
         */
        static final String COMMENTS = "comments";
        static final String INFORM = "inform";
        static final String INTERACTION = "interaction";
        static final String NOTIFICATION = "notification";

        private TextView mCommentsNumber;
        private TextView mInformNumber;
        private TextView mInteractionNumber;
        private TextView mNotificationNumber;
        /** The feed being loaded for a row tap; null when none is. */
        private String mLoadingType;

        MessageView(View view) {
            view.findViewById(R.id.commentsLayout).setOnClickListener(this);
            view.findViewById(R.id.informLayout).setOnClickListener(this);
            view.findViewById(R.id.interactionLayout).setOnClickListener(this);
            view.findViewById(R.id.notificationLayout).setOnClickListener(this);
            mCommentsNumber = (TextView) view.findViewById(R.id.commentsNumberTextView);
            mInformNumber = (TextView) view.findViewById(R.id.informNumberTextView);
            mInteractionNumber = (TextView) view.findViewById(R.id.interactionNumberTextView);
            mNotificationNumber = (TextView) view.findViewById(R.id.notificationNumberTextView);
        }

        /**
         * Only sends the request; the badges change when LOAD_FEED_UNREAD_COUNT_SUCCESS reaches
         * onEventMainThread.
         */
        void onResume() {
            MessageViewController.getInstance().loadFeedUnreadCount();
        }

        /**
         * Each row badge shows its own count, and the tab bar badge shows their sum. For example,
         * 2 comments, 0 inform, 1 interaction and 0 notification show 2 and 1 on their rows, hide
         * the other two, and show 3 on the tab bar.
         */
        void showUnreadCount(FeedUnreadCountData data) {
            setNumber(mCommentsNumber, data.getComment());
            setNumber(mInformNumber, data.getInform());
            setNumber(mInteractionNumber, data.getInteraction());
            setNumber(mNotificationNumber, data.getNotification());
            setNumber(mUnreadTextView, data.getComment() + data.getInform() + data.getInteraction()
                    + data.getNotification());
        }

        /**
         * A count of zero or less hides the badge; the text is set either way.
         */
        private void setNumber(TextView textView, int count) {
            textView.setText(String.valueOf(count));
            textView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View v) {
            // Taps are ignored while a feed is loading, so only one request and one busy dialog
            // exist at a time; only feedLoaded clears mLoadingType.
            if (mLoadingType != null) {
                return;
            }
            switch (v.getId()) {
            case R.id.commentsLayout:
                mLoadingType = COMMENTS;
                MessageViewController.getInstance().loadFeedCommentData();
                break;
            case R.id.informLayout:
                mLoadingType = INFORM;
                MessageViewController.getInstance().loadFeedInform();
                break;
            case R.id.interactionLayout:
                mLoadingType = INTERACTION;
                MessageViewController.getInstance().loadFeedInteraction();
                break;
            case R.id.notificationLayout:
                mLoadingType = NOTIFICATION;
                MessageViewController.getInstance().loadFeedNotification();
                break;
            default:
                // Other ids return before the busy dialog is shown.
                return;
            }
            BusyDialog.createDialog().show();
        }

        void feedLoaded(String type, boolean isSuccess) {
            // Ignores results for any feed other than the one tapped, and results that arrive when
            // none was tapped, since equals(null) is false.
            if (!type.equals(mLoadingType)) {
                return;
            }
            // Cleared before the outcome is handled, so the rows take taps again whether the load
            // succeeded or failed.
            mLoadingType = null;
            BusyDialog.disappear();
            if (isSuccess) {
                TransitionHelper.startListWithTitle(type);
            } else {
                Toast.makeText(CommicApplication.getContext(), CommicApplication.getContext().getResources()
                        .getString(R.string.square_list_fail), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
