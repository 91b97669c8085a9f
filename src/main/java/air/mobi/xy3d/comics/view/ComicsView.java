/*
 * Runs the comic browsing screen: one tab and one pager page per comic category, a sliding
 * indicator under the tabs, and a popup for swapping or picking the two characters shown in
 * comics. prepareData must run first; it reads the categories, finds the views under the root
 * view, inflates a page per category wrapped in a SubView, builds the tabs and the pager, and
 * creates the popup. A tab tap reaches changePager through the radio group listener, and
 * changePager then moves the pager; a swipe reaches it through onPageSelected, and changePager
 * then clicks the matching tab. The isNeedAutoRefresh flag stops each of these echoes from
 * re-entering changePager. mCurrentPosition and mNextPosition track the shown page and the
 * neighbour being dragged in, while onResume, onPause and destory pass lifecycle changes on to the
 * SubViews.
 */
package air.mobi.xy3d.comics.view;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.comics.ComicsMgr;
import air.mobi.xy3d.comics.comics.WeComicsDrawMgr;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.helper.FileHelper;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.player.Player;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.render.RenderMgr;
import air.mobi.xy3d.comics.transition.TransitionHelper;
import air.mobi.xy3d.comics.view.adapter.ViewPagerAdapter;
import air.mobi.xy3d.comics.view.custom.ComicViewMgr;
import air.mobi.xy3d.comics.view.custom.CustomRadioGroup;
import air.mobi.xy3d.comics.view.custom.CustomViewPager;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles clicks on the change-avatar and login buttons; the root view given to the constructor
 * must still be set when prepareData runs, because every view lookup goes through it.
 */
@SuppressLint({"NewApi", "CutPasteId", "InflateParams"})
public class ComicsView implements View.OnClickListener {
    private static final String TAG = ComicsView.class.getSimpleName();

    // Left edge in pixels of the last selected tab, used as the start point of the indicator
    // slide.
    private int currentIndicatorLeft = 0;

    // Set when a popup action starts a character change and cleared again by onResume, so further
    // popup taps do nothing until the screen resumes.
    private boolean isChangingPlayer;
    // Index of the page, tab and SubView now shown; tab ids and page indexes are the same numbers.
    private int mCurrentPosition = 0;
    // Index of the neighbour page being dragged into view, kept between 0 and the last page by
    // onPageScrolled.
    private int mNextPosition = 0;
    // True only while changePager is moving the other control, so that the tab or page callback
    // this triggers does not call changePager again.
    private boolean isNeedAutoRefresh = false;

    // Clicks the tab whose title matches the interactive category string, ignoring case, which
    // runs the normal tab-change path; nothing happens if no title matches.
    public void triggleInteract() {
        for (int i = 0; i < tabTitle.length; i++)
            if (tabTitle[i].equalsIgnoreCase(fHuDongString)) {
                mRadiogroupNavContent.getChildAt(i).performClick();
                return;
            }
    }

    // Destroys every SubView and drops the root view, so prepareData cannot run afterwards;
    // calling it before prepareData does nothing to pages because subviews is checked for null.
    public void destory() {
        LogHelper.d(TAG, "destory");

        if (subviews != null) {
            for (SubView v : subviews) {
                v.destory();
            }
        }
        view = null;
    }

    public void onPause() {
        LogHelper.d(TAG, "onPause");
        if (subviews != null) {
            // Returns while the pager has not been built; otherwise only the page now shown is
            // disabled.
            if (mViewPager == null) {
                return;
            }
            SubView v = subviews.get(mViewPager.getCurrentItem());
            if (v != null) {
                v.setEnabled(false);
            }
        }
    }

    // Calls triggleInit on each SubView; subviews is read without a null check, so prepareData has
    // to run first.
    public void performClick() {
        for (SubView v : subviews) {
            v.triggleInit();
        }
    }

    // Needs prepareData to have run, as it reads subviews, the pager and the popup's character
    // views without null checks. It also releases the screen lock that a character swap takes.
    public void onResume() {
        LogHelper.d(TAG, "onResume");
        TransitionHelper.setLockScreen(false);
        // Only the current page stays enabled and is force-refreshed; every other page is
        // disabled.
        for (int i = 0; i < subviews.size(); i++) {
            if (i != mViewPager.getCurrentItem()) {
                subviews.get(i).setEnabled(false);
            } else {
                subviews.get(i).setEnabled(true);
                subviews.get(i).forceRefresh();
            }
        }
        // Avatars are redrawn only when the user player has an icon path, each requested with 400,
        // 400 and 200; a null bitmap leaves the previous image in place.
        if (WePlayerMgr.getUserPlayer() != null && WePlayerMgr.getUserPlayer().getUserIconPath() != null) {
            final Bitmap icon_1 = FileHelper.getInstance().getRoundCornerUserIconBitmap(
                    WePlayerMgr.getMainPlayer(), 400, 400, 200);
            if (icon_1 != null) {
                character1Image.setImageBitmap(icon_1);
            }
            final Bitmap icon_2 = FileHelper.getInstance().getRoundCornerUserIconBitmap(
                    WePlayerMgr.getSecPlayer(), 400, 400, 200);
            if (icon_2 != null) {
                character2Image.setImageBitmap(icon_2);
            }
        }
        // Names are set even without icons, so a swap made by the exchange button shows at once.
        character1Text.setText(WePlayerMgr.getMainPlayer().getName());
        character2Text.setText(WePlayerMgr.getSecPlayer().getName());
        // Clearing the flag here is what lets the popup accept another character change.
        isChangingPlayer = false;
        ScrollAnimateController.getInstance().setTitleLayout(mTitleLayout);
    }

    // Builds tabTitle from the category list in order, so title i, tab id i, page i and SubView i
    // all refer to the same category.
    private void init() {
        LogHelper.d(TAG, "init");
        List<String> categories = ComicsMgr.getInstance().getComicCategories();
        tabTitle = new String[categories.size()];
        for (int i = 0; i < categories.size(); i++) {
            tabTitle[i] = categories.get(i);
            LogHelper.d(TAG, "init: " + i + tabTitle[i]);
        }

        // The page array is sized here but filled by initViews, so the SubViews can only be
        // created after that call.
        mSubviews = new View[categories.size()];
        initViews();
        subviews = new ArrayList<SubView>();
        subviews.clear();
        for (int i = 0; i < categories.size(); i++) {
            subviews.add(new SubView(mSubviews[i], i));
        }
        // Reads tabTitle[0], so at least one category is required.
        ScrollAnimateController.getInstance().initPagerIndicator(categories.size(), tabTitle[0]);
    }

    public void prepareData() {
        init();
    }

    /**
     * view is null can't be invoked
     */
    private void initViews() {
        mRadiogroupNavContent = (CustomRadioGroup) view.findViewById(R.id.radiogroup_nav_content);

        mImageviewNavIndicator = (ImageView) view.findViewById(R.id.imageview_nav_indicator);
        relativeLayout = (RelativeLayout) view.findViewById(R.id.relative_layout);
        mTitlePageIndicator = (TitlePageIndicator) view.findViewById(R.id.mtitlepageindicator);

        mImageviewNavIndicatorLeft = (ImageView) view.findViewById(R.id.iv_nav_left);
        mImageviewNavIndicatorRight = (ImageView) view.findViewById(R.id.iv_nav_right);
        mViewPager = (CustomViewPager) view.findViewById(R.id.mViewPager);

        mRadiogroupNavContent = (CustomRadioGroup) view.findViewById(R.id.radiogroup_nav_content);
        mImageviewNavIndicator = (ImageView) view.findViewById(R.id.imageview_nav_indicator);
        relativeLayout = (RelativeLayout) view.findViewById(R.id.relative_layout);
        mTitlePageIndicator = (TitlePageIndicator) view.findViewById(R.id.mtitlepageindicator);
        mImageviewNavIndicatorLeft = (ImageView) view.findViewById(R.id.iv_nav_left);
        mViewPager = (CustomViewPager) view.findViewById(R.id.mViewPager);
        changeAvatar = (ImageView) view.findViewById(R.id.change_avatar);
        pleaseLogin = (ImageView) view.findViewById(R.id.please_login);

        Bitmap avatar = ResourceUtil.getBitmapByDpi("ComicImgs/editAvatar/changeP3.1.png");
        changeAvatar.setImageBitmap(avatar);

        Bitmap login = ResourceUtil.getBitmapByDpi("ComicImgs/editAvatar/signIn3.1.png");
        mTitleLayout = (RelativeLayout) view.findViewById(R.id.rl_tab);
        mIndicatorLayout = (RelativeLayout) view.findViewById(R.id.view_indicator);
        mIndicatorText = (TextView) view.findViewById(R.id.indicator_text);
        mIndicatorLinearLayout = (LinearLayout) view.findViewById(R.id.indicator_layout);
        mTitleText = (TextView) view.findViewById(R.id.main_nienie);
        // Hands the pager, the indicator views and the title text to the shared
        // ScrollAnimateController, which onPageSelected and onResume later drive.
        ScrollAnimateController.getInstance().setViewPager(mViewPager);
        ScrollAnimateController.getInstance().setIndicateLayout(mIndicatorLayout, mIndicatorText,
                mIndicatorLinearLayout);
        ScrollAnimateController.getInstance().setTitleTextView(mTitleText);

        changeAvatar.setImageBitmap(avatar);
        pleaseLogin.setImageBitmap(login);
        pleaseLogin.setVisibility(View.GONE);

        CommicApplication.getsCurrentActivity().getLayoutInflater();
        // One page layout is inflated per category, without a parent, and stored at the same index
        // as its title.
        mLayoutInflater = LayoutInflater.from(CommicApplication.getsCurrentActivity());
        for (int i = 0; i < ComicsMgr.getInstance().getComicCategories().size(); i++)
            mSubviews[i] = mLayoutInflater.inflate(R.layout.view_subview, null);

        changeAvatar.setOnClickListener(this);
        pleaseLogin.setOnClickListener(this);

        // The login button shows only when the user player is local.
        if (WePlayerMgr.getUserPlayer().isLocal()) {
            pleaseLogin.setVisibility(View.VISIBLE);
        } else {
            pleaseLogin.setVisibility(View.GONE);
        }
        mTitlePageIndicator.setSomeParam(relativeLayout, mImageviewNavIndicatorLeft,
                mImageviewNavIndicatorRight, CommicApplication.getsCurrentActivity());
        mInflater = LayoutInflater.from(CommicApplication.getsCurrentActivity());
        // The listener is cleared before the tabs are rebuilt, so checking tab 0 inside
        // initTitlePageIndicator cannot reach an earlier listener and call changePager.
        mRadiogroupNavContent.setOnCheckedChangeListener(null);
        initTitlePageIndicator();
        views = new ArrayList<View>();
        for (int i = 0; i < ComicsMgr.getInstance().getComicCategories().size(); i++)
            views.add(mSubviews[i]);
        // The adapter gets the pages in category order, and the page listener is added only after
        // page 0 is selected, so that first selection does not pass through changePager.
        mViewPager.setAdapter(new ViewPagerAdapter(views));
        mViewPager.setCurrentItem(0);
        mViewPager.addOnPageChangeListener(new ViewPagerChangerListener());

        mRadiogroupNavContent
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, final int checkedId) {
                        LogHelper.d(TAG, "onCheckedChanged checkedId: " + checkedId);

                        if (mRadiogroupNavContent.getChildAt(checkedId) != null) {
                            // Posted to the UI thread's queue, then slides the indicator's
                            // translationX over 100 ms from currentIndicatorLeft to the new tab's
                            // left edge.
                            mRadiogroupNavContent.post(new Runnable() {

                                @Override
                                public void run() {

                                    ObjectAnimator oj = ObjectAnimator
                                            .ofFloat(mImageviewNavIndicator, "translationX",
                                                    currentIndicatorLeft,
                                                    mRadiogroupNavContent.getChildAt(
                                                            checkedId).getLeft());

                                    oj.setDuration(100);
                                    oj.start();
                                }
                            });
                            // Measure the title with a tab item's paint to size the indicator
                            RadioButton rb = (RadioButton) mInflater.inflate(
                                    R.layout.nav_radiogroup_item, null);
                            TextPaint tp = rb.getPaint();
                            int titleWidth = (int) tp.measureText(tabTitle[checkedId]);
                            ViewGroup.LayoutParams cursor_Params = mImageviewNavIndicator
                                    .getLayoutParams();
                            // The indicator is as wide as the title text, while the tab itself is
                            // wider by RenderMgr.px(20).
                            cursor_Params.width = titleWidth;
                            mImageviewNavIndicator.setLayoutParams(cursor_Params);

                            // Skipped when changePager itself clicked this tab after a swipe,
                            // since the pager is already on this page.
                            if (!isNeedAutoRefresh) {
                                changePager(checkedId, false);
                            }
                            currentIndicatorLeft = mRadiogroupNavContent.getChildAt(checkedId)
                                    .getLeft();
                            // Scrolls the tab strip so the selected tab lines up with the third
                            // tab's start: with the third tab at 200 px and the selected fifth at
                            // 480 px it scrolls to 280, and the first two tabs give 0 minus 200.
                            // It reads the third tab, so it relies on there being at least three.
                            mTitlePageIndicator.smoothScrollTo((checkedId > 1 ? mRadiogroupNavContent
                                                    .getChildAt(checkedId).getLeft() : 0)
                                            - mRadiogroupNavContent.getChildAt(2).getLeft(), 0
                            );
                        }
                    }
                });
        initPopupWindow();
    }

    // Rebuilds one radio button per title, each with its index as id, a 15 sp text size and a
    // width of its measured title plus RenderMgr.px(20), and checks the first one.
    private void initTitlePageIndicator() {
        mRadiogroupNavContent.removeAllViews();
        RadioButton rb = null;
        for (int i = 0; i < tabTitle.length; i++) {
            rb = (RadioButton) mInflater.inflate(R.layout.nav_radiogroup_item, null);
            rb.setId(i);
            rb.setText(tabTitle[i]);
            TextPaint tp = rb.getPaint();
            int titleWidth = (int) tp.measureText(tabTitle[i]);
            rb
                    .setLayoutParams(new android.view.ViewGroup.LayoutParams(RenderMgr.px(20)
                            + titleWidth, ViewGroup.LayoutParams.MATCH_PARENT
                    ));
            rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            mRadiogroupNavContent.addView(rb);
            if (i == 0) {
                rb.setChecked(true);
            }
        }
        // rb is the last tab here, but only its paint is used to size the indicator to the first
        // title, since all tabs share one text size; with no titles rb would stay null.
        TextPaint tp = rb.getPaint();
        int titleWidth = (int) tp.measureText(tabTitle[0]);
        ViewGroup.LayoutParams cursor_Params = mImageviewNavIndicator.getLayoutParams();
        cursor_Params.width = titleWidth;
        mImageviewNavIndicator.setLayoutParams(cursor_Params);
    }

    @Override
    public void onClick(View v) {
        // Only the two buttons registered in initViews are handled; the popup opens directly below
        // the change-avatar button.
        switch (v.getId()) {
            case R.id.change_avatar:
                mPopupWindow.showAsDropDown(changeAvatar, 0, 0);
                break;
            case R.id.please_login:
                // While the application's countdown timer runs, the login tap is also recorded as
                // a process step built from two string resources.
                if (CommicApplication.isInCountDownTimer()) {
                    String processContent = CommicApplication.getContext().getResources()
                            .getString(R.string.click) + CommicApplication.getContext().getResources()
                            .getString(R.string.comic_first_login);
                    CommicApplication
                            .addProcess(processContent);
                }
                TransitionHelper.startSplash(1); // 未登录状态
                break;
            default:
                break;
        }
    }

    // Inflates tab items; like mLayoutInflater it is taken from the current activity.
    private LayoutInflater mInflater;

    private CustomRadioGroup mRadiogroupNavContent;
    private ImageView mImageviewNavIndicator;
    private ImageView mImageviewNavIndicatorLeft;
    private ImageView mImageviewNavIndicatorRight;
    private RelativeLayout mTitleLayout;
    // Page views indexed like tabTitle; filled by initViews.
    private View[] mSubviews;
    private ImageView changeAvatar;
    private ImageView character1Image;
    private ImageView character2Image;
    private TextView character1Text;
    private TextView character2Text;
    private ImageView popIvCornerMe;
    private ImageView popIvCornerTa;
    private ImageView popIvChangeCharacter;
    private RelativeLayout relativeLayout;
    private ImageView pleaseLogin;
    private TitlePageIndicator mTitlePageIndicator;

    private PopupWindow mPopupWindow;
    private View mMenuView;
    private CustomViewPager mViewPager;
    // Localized title of the interactive category, read once in the constructor and matched by
    // triggleInteract.
    private final String fHuDongString;
    private RelativeLayout mIndicatorLayout;
    private TextView mIndicatorText;
    private LinearLayout mIndicatorLinearLayout;
    private TextView mTitleText;
    LayoutInflater mLayoutInflater;

    // Creates the popup only once, but the focus, animation, white background, outside-touch and
    // dismiss settings, the image lookups and the click listeners are applied again on every call.
    private void initPopupWindow() {
        if (mPopupWindow == null) {
            LayoutInflater inflater = (LayoutInflater) CommicApplication.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mMenuView = inflater.inflate(R.layout.pop_change_avatar, null);
            mPopupWindow = new PopupWindow(mMenuView,
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        mPopupWindow.setFocusable(true);
        mPopupWindow.setAnimationStyle(R.style.AnimDragDown);
        ColorDrawable dw = new ColorDrawable(0xFFFFFFFF);
        mPopupWindow.setBackgroundDrawable(dw);
        mPopupWindow.setOutsideTouchable(true);
        // On dismiss the activity window's alpha is set back to fully opaque.
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = CommicApplication.getsCurrentActivity()
                        .getWindow().getAttributes();
                lp.alpha = 1f;
                CommicApplication.getsCurrentActivity().onWindowAttributesChanged(lp);
            }
        });

        character1Image = (ImageView) mMenuView.findViewById(R.id.edit_iv_character1);
        character2Image = (ImageView) mMenuView.findViewById(R.id.edit_iv_character2);
        character1Text = (TextView) mMenuView.findViewById(R.id.tv_character1);
        character2Text = (TextView) mMenuView.findViewById(R.id.tv_character2);

        popIvCornerMe = (ImageView) mMenuView.findViewById(R.id.pop_iv_corner_me);
        popIvCornerTa = (ImageView) mMenuView.findViewById(R.id.pop_iv_corner_ta);
        popIvChangeCharacter = (ImageView) mMenuView.findViewById(R.id.pop_iv_change_character);
        Bitmap icorner = ResourceUtil.getBitmapByDpi("ComicImgs/editAvatar/edithead3.1.png");
        popIvCornerMe.setImageBitmap(icorner);
        popIvCornerTa.setImageBitmap(icorner);
        Bitmap iChangeCharacter = ResourceUtil.getBitmapByDpi("ComicImgs/editAvatar/changepeople3.1.png");
        popIvChangeCharacter.setImageBitmap(iChangeCharacter);

        LinearLayout exchange_layout = (LinearLayout) mMenuView.findViewById(R.id.exchange_layout);

        // Same icon rule as onResume, but each icon is requested with 100 and 100 and passed
        // through toRoundCorner with 50.
        if (WePlayerMgr.getUserPlayer() != null && WePlayerMgr.getUserPlayer().getUserIconPath() != null) {
            final Bitmap icon_1 = FileHelper.getInstance().getUserIconBitmap(
                    WePlayerMgr.getMainPlayer(), 100, 100);
            final Bitmap toRoundBitmap1 = air.mobi.xy3d.comics.helper.Util.toRoundCorner(icon_1, 50);
            if (icon_1 != null) {
                character1Image.setImageBitmap(toRoundBitmap1);
            }
            final Bitmap icon_2 = FileHelper.getInstance().getUserIconBitmap(
                    WePlayerMgr.getSecPlayer(), 100, 100);
            final Bitmap toRoundBitmap2 = air.mobi.xy3d.comics.helper.Util.toRoundCorner(icon_2, 50);
            if (icon_2 != null) {
                character2Image.setImageBitmap(toRoundBitmap2);
            }
        }
        character1Text.setText(WePlayerMgr.getMainPlayer().getName());
        character2Text.setText(WePlayerMgr.getSecPlayer().getName());

        exchange_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ignore repeated taps within 1200 ms
                if (mChangeCharacterTime > 0) {
                    // With an accepted tap at 5000 ms, a tap at 5900 is dropped (900 is at most
                    // 1200) without moving the stamp, and a tap at 6300 is taken and becomes the
                    // new stamp.
                    long time = System.currentTimeMillis();
                    if (time - mChangeCharacterTime <= 1200) {
                        return;
                    } else {

                        mChangeCharacterTime = time;
                    }
                } else {

                    mChangeCharacterTime = System.currentTimeMillis();
                }

                // A swap also needs the screen lock to be free: it takes the lock, exchanges the
                // main and second players, and calls onResume, which redraws avatars and names,
                // clears isChangingPlayer and releases the lock. If the lock is already held,
                // isChangingPlayer stays set until the next onResume.
                if (!isChangingPlayer) {
                    isChangingPlayer = true;
                    if (!TransitionHelper.isLockScreen()) {
                        TransitionHelper.setLockScreen(true);
                        // 切换
                        Player temp = WePlayerMgr.getMainPlayer();
                        Player sec = WePlayerMgr.getSecPlayer();
                        WePlayerMgr.setMainPlayer(sec);
                        WePlayerMgr.setSecPlayer(temp);
                        ComicsView.this.onResume();
                        CommicApplication.writeHaveChangePeople();
                    }
                }
            }

        });
        // Opens the friend chooser for the main character (true), or below for the second one
        // (false), on every tap; the popup is dismissed and the change recorded only when no
        // change is already in progress.
        character1Image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TransitionHelper.startChooseFriend(true);
                if (!isChangingPlayer) {
                    isChangingPlayer = true;
                    mPopupWindow.dismiss();
                    CommicApplication.writeHaveChangePeople();
                }
            }
        });
        character2Image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TransitionHelper.startChooseFriend(false);
                if (!isChangingPlayer) {
                    isChangingPlayer = true;
                    mPopupWindow.dismiss();
                    CommicApplication.writeHaveChangePeople();
                }
            }
        });
    }

    // One SubView per page, at the same index as tabTitle; null until prepareData.
    private List<SubView> subviews;
    private View view;
    private List<View> views;

    private String[] tabTitle;
    // Time of the last accepted exchange tap; -1 means there has been none yet.
    private long mChangeCharacterTime = -1;

    // Keeps only the root view; nothing is looked up until prepareData.
    public ComicsView(View v) {
        view = v;
        fHuDongString = CommicApplication.getContext().getString(R.string.category_hudong);
    }

    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    // Returns the title of the current page; needs prepareData to have built tabTitle.
    public String getCurrentTabString() {
        return tabTitle[mCurrentPosition];
    }

    // Hides the neighbour page prepared by a drag, pauses the old page, points ComicViewMgr at the
    // new index, and starts and refreshes the new page. It then moves the other control: the pager
    // after a tab tap, the tab after a swipe. It runs unless both target and current are 0, so
    // selecting page 2 while on page 2 still restarts it.
    private void changePager(int position, boolean isGesture) {
        LogHelper.w("DEBUG1", "changePager: " + position + " isGesture: " + isGesture);
        if ((position != mCurrentPosition) || (position != 0)) {
            WeComicsDrawMgr.getInstance().setIsScrolling(false);
            subviews.get(mNextPosition).setShown(false);
            subviews.get(mCurrentPosition).pause();

            mCurrentPosition = position;
            ComicViewMgr.getInstance().setInUse();
            ComicViewMgr.getInstance().setmCurrentSelect(position);
            ComicViewMgr.getInstance().selectChanged();
            subviews.get(position).start();

            subviews.get(position).refreshComics();
            // Raised around the move so that the onPageSelected or onCheckedChanged it triggers
            // skips changePager.
            isNeedAutoRefresh = true;
            if (!isGesture) {
                mViewPager.setCurrentItem(position);
            } else {
                // Clicking the tab runs onCheckedChanged, which slides the indicator and scrolls
                // the tab strip but leaves changePager alone because of the flag.
                if (mRadiogroupNavContent != null && mRadiogroupNavContent.getChildCount() > position) {
                    mRadiogroupNavContent.getChildAt(position).performClick();
                }
            }
            isNeedAutoRefresh = false;
        }
    }

    // Set when a drag starts and cleared by the first scroll callback that moves, so the neighbour
    // page is prepared once per drag.
    private boolean needSetScrollState = false;

    // Follows pager gestures: it prepares the neighbour while dragging, pauses it when scrolling
    // stops, and sends swipe selections through changePager.
    public class ViewPagerChangerListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
            // 0 and 1 are ViewPager's idle and dragging states; the settling state is ignored.
            switch (state) {
                case 0:
                    LogHelper.w("DEBUG1", "onPageScrollStateChanged: SCROLL_STATE_IDLE");
                    RenderMgr.getInstance().setChangeTag(false);
                    ComicViewMgr.getInstance().clearSelection(mCurrentPosition);
                    // When the pager comes to rest, the neighbour that was prepared but not
                    // selected is paused.
                    if (mNextPosition != mCurrentPosition) {
                        subviews.get(mNextPosition).pause();
                    }
                    break;
                case 1:
                    LogHelper.w("DEBUG1", "onPageScrollStateChanged: SCROLL_STATE_DRAGGING");
                    // Drawing is told that a scroll is in progress; changePager clears this again.
                    RenderMgr.getInstance().setChangeTag(true);
                    WeComicsDrawMgr.getInstance().setIsScrolling(true);
                    needSetScrollState = true;
                    break;
            }

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // A value of -1 is reset to page 0 without preparing anything.
            if (mNextPosition == -1) {
                mNextPosition = 0;
            } else {

                if (positionOffsetPixels != 0 && needSetScrollState) {
                    // ViewPager reports the page at the left of the visible area, so a position
                    // equal to the current page means the next page is coming in, otherwise the
                    // previous one. On page 2, position 2 gives 3 and position 1 gives 1, and the
                    // result is then clamped to the range 0 to the last index.
                    if (position == mCurrentPosition) {
                        mNextPosition = mCurrentPosition + 1;
                    } else {
                        mNextPosition = mCurrentPosition - 1;
                    }
                    if (mNextPosition >= subviews.size()) {
                        mNextPosition = subviews.size() - 1;
                    } else if (mNextPosition < 0) {
                        mNextPosition = 0;
                    }
                    ComicViewMgr.getInstance().clearPreState();
                    subviews.get(mNextPosition).setShown(true);
                    subviews.get(mNextPosition).setEnabled(true);
                    subviews.get(mNextPosition).refreshComics();
                    needSetScrollState = false;
                }
            }

        }

        @Override
        public void onPageSelected(int position) {
            // Swipes reach changePager with isGesture true; selections caused by changePager
            // moving the pager are skipped.
            if (!isNeedAutoRefresh) {

                changePager(position, true);
            }
            // The scroll controller is told of every selection and its title, whether or not
            // changePager ran.
            ScrollAnimateController.getInstance().viewPagerSelected(position, tabTitle[position]);
        }

    }

}
