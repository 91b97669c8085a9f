/*
 * Runs the avatar-creation screen. The constructor records the purpose code and starting step,
 * creates the avatar data buffer and wires the title buttons. When the user logged in through
 * weibo, it also loads a portrait icon. Layout sizes are measured in posted runnables, which then
 * build the tab manager and draw the avatar. Cancel, finish and step changes either close the
 * activity, hand off to ExitCreate, or save and wait for an UploadEventMsg on EventBus. release()
 * must run to undo the EventBus registration that saving adds.
 */
package air.mobi.xy3d.comics.create.view.controller;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.create.view.CreateImageView;
import air.mobi.xy3d.comics.create.view.TabMgr;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.UploadEventMsg;
import air.mobi.xy3d.comics.helper.ToastHelper;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.sns.SnsMgr;
import air.mobi.xy3d.comics.transition.ExitCreate;
import air.mobi.xy3d.comics.transition.TransitionHelper;
import air.mobi.xy3d.comics.view.custom.BusyDialog;
import air.mobi.xy3d.comics.volley.model.images.ImageCacheManager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import de.greenrobot.event.EventBus;

/**
 * Class to control the view of create activity
 */
public class ViewController implements View.OnClickListener, View.OnTouchListener {
    /**
     * Public statics, so every instance shares them. selectWidth and tabHeight stay 0 until the
     * runnables posted in getSize run after layout.
     */
    public static int selectWidth = 0, tabHeight = 0, tabItemWidth = 0, imageHeight = 0;
    /**
     * Shared across instances and overwritten by each new controller. If the constructor gets a
     * step other than 1 to 3, the switch leaves the previous value, or null on first use.
     */
    public static Step mStep = null;
    private static final String TAG = ViewController.class.getSimpleName();
    /**
     * Sampled once, before createAvatarDataBuffer runs, so it reflects the state on entry to the
     * screen.
     */
    private boolean isAvatarNull = false;
    private boolean isNotice1NotShowed = true;
    private boolean isNotice2NotShowed = true;
    private boolean isNotice3NotShowed = true;
    private float textviewSize = 15;

    // Title button
    private ImageButton cancelButton;
    private Button finishButton;
    private Activity activity;
    /**
     * Purpose code that picks the branches below. 2 saves through the private exit method and
     * never creates ExitCreate. 3 and 5 cancel back to avatar selection. 4 is photo mode. Any
     * other value goes through ExitCreate.
     */
    private int purpose;
    private boolean isShowPic = false;
    private CreateImageView mCreateView;
    // buttons ,exit from this page
    private ExitCreate exit;
    // select layout add view
    private TabMgr tabMgr;
    private ImageView mPortraitView;
    private LinearLayout mTabsLayout;
    private LinearLayout selectLayout;

    public ViewController(Activity activity, int purpose, int step, boolean isShowPic) {
        this.activity = activity;
        this.purpose = purpose;
        this.isShowPic = isShowPic;
        if (AvatarDataMgr.getInstance().isAvatarDataNull()) {
            this.isAvatarNull = true;
        }
        switch (step) {
            case 1:
                mStep = Step.Step1;
                break;
            case 2:
                mStep = Step.Step2;
                break;
            case 3:
                mStep = Step.Step3;
                break;
        }
        // Runs before init, so the buffer already exists when the posted tab setup and draw calls
        // from getSize execute.
        AvatarDataMgr.getInstance().createAvatarDataBuffer(-1);
        init();
    }

    private void init() {
        cancelButton = (ImageButton) this.activity.findViewById(R.id.cancelButton);
        finishButton = (Button) this.activity.findViewById(R.id.finishButton);

        cancelButton.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/editAvatar/close_blue.png"));

        cancelButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);

        int mDenisity = CommicApplication.getContext().getResources().getDisplayMetrics().densityDpi;
        mCreateView = (CreateImageView) activity.findViewById(R.id.createImage);
        // The view is handed to AvatarMgr before getSize posts the first draw call.
        AvatarMgr.getInstance().setView(mCreateView);
        getSize();
        /*show image*/
        mPortraitView = (ImageView) activity.findViewById(R.id.create_portrait_image);
        // With isShowPic true this block is skipped and the portrait view keeps its layout
        // default. Otherwise the icon is loaded only for a weibo login with purpose 2 or 4, and
        // the view is hidden in every other case.
        if (!isShowPic) {
            if (WePlayerMgr.getUserData() != null &&
                    WePlayerMgr.getUserData().getLoginSNSString() != null &&
                    WePlayerMgr.getUserData().getLoginSNSString().equalsIgnoreCase("weibo")) {
                String url = "";
                if (purpose == 2) {
                    url = WePlayerMgr.getEditorPlayer().getSnsInfo().getIconUrl();
                    setSnsPic(url);
                } else if (purpose == 4) {
                    url = SnsMgr.inst().getmWeibo().getDb().getUserIcon();
                    setSnsPic(url);
                } else {
                    mPortraitView.setVisibility(View.INVISIBLE);
                }
            } else {
                mPortraitView.setVisibility(View.INVISIBLE);
            }
        }
        // For purpose 2 the field stays null, so every path that uses exit first checks that
        // purpose is not 2.
        if (purpose != 2) {
            this.exit = new ExitCreate();
        }
        // The photo flag is true only for purpose 4.
        if (purpose != 4) {
            CreateUIController.getInstance().setIsPhoto(false);
        } else {
            CreateUIController.getInstance().setIsPhoto(true);
        }
    }

    /**
     * Sizes the portrait to one sixth of the screen width and keeps the bitmap's aspect ratio. For
     * example, a 1080-pixel screen and a 200x300 bitmap give width 180 and height 300*180/200 =
     * 270. Margins are 54 left and ScreenHeight/20 top. Null or recycled bitmaps are ignored.
     */
    private void showPic(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            int width = CommicApplication.ScreenWidth / 6;
            int height = (bitmap.getHeight() * width) / bitmap.getWidth();
            RelativeLayout.LayoutParams lp =
                    new RelativeLayout.LayoutParams(width, height);
            lp.topMargin = CommicApplication.ScreenHeight / 20;
            lp.leftMargin = CommicApplication.ScreenWidth / 20;
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            mPortraitView.setLayoutParams(lp);
            mPortraitView.setVisibility(View.VISIBLE);
            mPortraitView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            mPortraitView.setImageBitmap(bitmap);
        }
    }

    /**
     * Requests the icon through Volley's shared ImageLoader. Passing 0 for max width and height
     * asks for no downscaling. On error the failure is only logged and the portrait view keeps its
     * current state.
     */
    private void setSnsPic(String url) {
        ImageLoader imageLoader =
                ImageCacheManager.getInstance().getImageLoader();
        ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelper.w(TAG, "setSnsPic onErrorResponse");
            }

            @Override
            public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
                //Call on the UI thread now
                if (isImmediate) {
                    // Volley delivers an immediate response from inside get(), often with a null
                    // bitmap when nothing is cached. Re-posting it to the view's queue and calling
                    // again with false moves the work out of that call, and the null check below
                    // skips the empty case.
                    mPortraitView.post(new Runnable() {
                        @Override
                        public void run() {
                            onResponse(response, false);
                        }
                    });
                } else {
                    if (response.getBitmap() != null) {
                        showPic(response.getBitmap());
                    }
                }
            }
        };
        imageLoader.get(url, listener, 0, 0);
    }

    /**
     * get some size
     */
    private void getSize() {
        // Each measurement is posted to its view so it runs after layout, when getWidth and
        // getHeight are no longer 0.
        mTabsLayout = (LinearLayout) activity.findViewById(R.id.tabsLayout);
        selectLayout = (LinearLayout) activity.findViewById(R.id.selectLayout);
        mTabsLayout.post(new Runnable() {
            @Override
            public void run() {
                ViewController.tabHeight = mTabsLayout.getHeight();
                LogHelper.i(TAG, "tabHeight: " + tabHeight);
            }
        });
        selectLayout.post(new Runnable() {
            @Override
            public void run() {
                ViewController.selectWidth = selectLayout.getWidth();
                // tabMgr exists only after this runnable has run. startStep is called before
                // setState here, matching the order used in operateState.
                tabMgr = new TabMgr();
                CreateState.getInstance().startStep();
                tabMgr.setState(mStep);
                LogHelper.i(TAG, "selectWidth: " + selectWidth);
            }
        });
        mCreateView.post(new Runnable() {
            @Override
            public void run() {
                // The global avatar size is written before draw, so the first draw uses the real
                // view dimensions.
                CommicApplication.AvatarHeight = mCreateView.getHeight();
                CommicApplication.AvatarWidth = mCreateView.getWidth();
                AvatarMgr.getInstance().draw(false, 19);

            }
        });
    }

    /**
     * Both buttons set the busy flag first, which makes operateState ignore later step changes.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancelButton:
                CreateState.getInstance().setBusyLever(true);

                if (purpose == 2) {
                    activity.finish();
                } else if (purpose == 3 || purpose == 5) {
                    TransitionHelper.startSelectAvatar();
                    activity.finish();
                } else if (purpose == 4) {
                    activity.finish();
                    if (WePlayerMgr.getUserPlayer() != null &&
                            WePlayerMgr.getUserPlayer().getAvatarData() == null) {
                        TransitionHelper.startSplash(1);
                    }
                } else {
                    exit.exit(false);
                }

                // Runs after every cancel branch, including the ones that finish the activity, so
                // the editor player always goes back to the main player.
                WePlayerMgr.setEditorPlayer(WePlayerMgr.getMainPlayer());
                break;

            case R.id.finishButton:
                CreateState.getInstance().setBusyLever(true);

                // Registration happens before the save starts, so the upload result reaches
                // onEventMainThread. The check avoids registering twice, which greenrobot EventBus
                // rejects with an exception.
                if (!EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().register(this);
                }
                if (purpose == 2) {
                    this.exit(true);
                } else {
                    // Purposes other than 2 let ExitCreate do the saving.
                    this.exit.exit(true);
                }

                WePlayerMgr.setEditorPlayer(WePlayerMgr.getMainPlayer());
                break;
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the touch unconsumed, so the view's normal handling still runs.
        return false;
    }

    // operate the state of creating
    private void operateState(boolean direction) {
        // direction true: forward
        // direction false: previous

        if ((mStep != null) && (!CreateState.getInstance().getBusyLever())) {
            if (direction) {

                switch (mStep) {
                    case Step1:
                        mStep = Step.Step2;
                        break;

                    case Step2:
                        mStep = Step.Step3;
                        break;

                    case Step3:
                        CreateState.getInstance().setBusyLever(true);

                        if (!EventBus.getDefault().isRegistered(this)) {
                            EventBus.getDefault().register(this);
                        }
                        if (purpose == 2) {
                            this.exit(true);
                        } else {
                            this.exit.exit(true);
                        }

                        WePlayerMgr.setEditorPlayer(WePlayerMgr.getMainPlayer());
                        return;
                    default:
                        break;
                }
            } else {

                switch (mStep) {
                    case Step1:
                        // Returns without setting the busy flag while the splash screen still
                        // exists, so a later back press can try again.
                        if (!TransitionHelper.getSplashIsDestory()) {
                            return;
                        }
                        CreateState.getInstance().setBusyLever(true);

                        if (purpose == 2) {
                            activity.finish();
                        } else if (purpose == 3 || purpose == 5) {
                            TransitionHelper.startSelectAvatar();
                            activity.finish();
                        } else if (purpose == 4) {
                            activity.finish();
                            if (WePlayerMgr.getUserPlayer() != null &&
                                    WePlayerMgr.getUserPlayer().getAvatarData() == null) {
                                TransitionHelper.startSplash(1);
                            }
                        } else {
                            exit.exit(false);
                        }

                        WePlayerMgr.setEditorPlayer(WePlayerMgr.getMainPlayer());
                        return;

                    case Step2:
                        mStep = Step.Step1;
                        break;

                    case Step3:
                        mStep = Step.Step2;
                        break;
                    default:
                        break;
                }

            }

            // Reached only after a plain step change. It restarts the step, clears cached
            // resources, redraws the avatar and moves the tabs to the new step.
            CreateState.getInstance().startStep();
            ResourceUtil.clear();
            if (isAvatarNull && mStep == Step.Step2) {
            } else if (isAvatarNull && mStep == Step.Step3) {
            }
            AvatarMgr.getInstance().draw(false, 19);
            tabMgr.setState(mStep);
        }
    }

    /**
     * On save, copies the buffer into the editor player's avatar data, persists it and shows the
     * busy dialog. The activity stays open until onEventMainThread handles the upload result.
     * Without save, the activity simply finishes.
     */
    private void exit(boolean issave) {
        if (issave) {
            AvatarDataMgr.getInstance().saveAvatarDataBuffer();
            WePlayerMgr.getEditorPlayer().setAvatarData(AvatarDataMgr.getInstance().getAvatarData());
            WePlayerMgr.getEditorPlayer().save(true);
            BusyDialog.createDialog().show();
        } else {
            activity.finish();
        }
    }

    /**
     * Undoes the work of onClick and operateState: detaches ExitCreate when one was created and
     * removes the EventBus registration they may have added.
     */
    public void release() {
        LogHelper.w(TAG, "release!");
        CreateUIController.getInstance().release();
        ColorMgr.getInstance().release();
        if (exit != null) {
            exit.detach();
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * greenrobot EventBus calls this on the main thread because of its onEventMainThread name.
     * Events with other ids are ignored.
     */
    public void onEventMainThread(UploadEventMsg event) {
        if (event.id == EventID.UPLOAD_AVATAR_SUCCESS) {
            LogHelper.w(TAG, "UPLOAD_AVATAR_SUCCESS");
            BusyDialog.disappear();

            // For purpose 4, when the edited player is the user's own and it is at version 1 or
            // still has the default name, the user is sent to the name editor. The null check
            // comes after the identity comparison, which does not dereference.
            if (WePlayerMgr.getEditorPlayer() == WePlayerMgr.getUserPlayer() &&
                    WePlayerMgr.getUserPlayer() != null &&
                    (WePlayerMgr.getUserPlayer().getVersion() == 1 ||
                    WePlayerMgr.getUserPlayer().getName().equals(CommicApplication.getContext().getString(R.string.default_name))) &&
                    purpose == 4) {
                LogHelper.w(TAG, "edit name");
                TransitionHelper.startEditName("create");
                activity.finish();
            } else if (purpose == 4) {
                // In photo mode the saved avatar data is also copied onto the user player before
                // closing.
                WePlayerMgr.getUserPlayer().setAvatarData(AvatarDataMgr.getInstance().getAvatarData());
                activity.finish();
            } else if (purpose == 2) {
                activity.finish();
            } else {
                LogHelper.w(TAG, "exit");
                // The main entry is initialised before checkGotoNextActivity is called on it.
                exit.initMainEntry();
                exit.getMainEntryConcrete().checkGotoNextActivity();
            }
        }else if (event.id == EventID.UPLOAD_AVATAR_FAIL){
        	 // On failure the busy dialog closes and a toast appears, but the activity stays open.
        	 BusyDialog.disappear();
             ToastHelper.makeText(CommicApplication.getContext(), CommicApplication.getContext().getResources().getString(R.string.upload_friend_avatar_failed), 1000L).show();
        }
    }

    /**
     * Labels come from string resources when the enum is first loaded, so the application context
     * must be available by then. The index values 1 to 3 match the step argument the constructor
     * accepts. The setters change the shared constants for every user of Step.
     */
    public enum Step {
        Step1(CommicApplication.getContext().getResources().getString(R.string.firststep), 1),
        Step2(CommicApplication.getContext().getResources().getString(R.string.secondstep), 2),
        Step3(CommicApplication.getContext().getResources().getString(R.string.thirdstep), 3);

        private String show;
        private int index;
        private boolean isPrepared;

        Step(String show, int index) {
            this.show = show;
            this.index = index;
        }

        public String getShow() {
            return show;
        }

        public void setShow(String show) {
            this.show = show;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public boolean isPrepared() {
            return isPrepared;
        }

        public void setPrepared(boolean isPrepared) {
            this.isPrepared = isPrepared;
        }
    }
}
