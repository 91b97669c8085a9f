/*
 * Drives the comic editing screen: it binds the screen's views, sizes the comic area to the screen
 * width, and takes one comic, identified by an int key, from loading to an editable render. Load
 * and download progress arrives through EventBus handlers on the main thread, and each of them
 * feeds into refreshComicData. That method moves the screen through three stages: a waiting state,
 * a faded-in background preview once native data exists, and a full render once Java data is
 * loaded and the renderer is paused. Taps on the tabs, share, camera, cancel and the two character
 * slots all go through one onClick, which hands tab changes to the EditSelectMgr singleton. The
 * constructor needs the edit activity to be current, since every view is looked up in it, and
 * dispose unregisters from the bus.
 */
package air.mobi.xy3d.comics.edit;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.bitmapmanager.BitmapManager;
import air.mobi.xy3d.comics.camera.CameraController;
import air.mobi.xy3d.comics.comics.ComicsMgr;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.data.Comic;
import air.mobi.xy3d.comics.event.ComicEventMsg;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.UIEventMsg;
import air.mobi.xy3d.comics.helper.FileHelper;
import air.mobi.xy3d.comics.helper.ToastHelper;
import air.mobi.xy3d.comics.loadreource.task.LoadResourceMgr;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.player.Player;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.render.RenderConst;
import air.mobi.xy3d.comics.render.RenderMgr;
import air.mobi.xy3d.comics.transition.TransitionHelper;
import air.mobi.xy3d.comics.volley.model.DownloadWrapper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

/**
 * One instance handles every button tap of the screen and Enter key presses on any view it is set
 * on as key listener.
 */
public class EditController implements View.OnClickListener, View.OnKeyListener {
    private final static String TAG = EditController.class.getSimpleName();

    /**
     * Static, so it is shared by all instances; init resets it to false and a tap on the camera
     * cover sets it to true.
     */
    public static boolean isPressCameraView = false;
    /**
     * Every ComicEventMsg is matched against this key; dispose sets it to -1 so events carrying
     * any other key no longer match.
     */
    private int mComicKey;
    private EditImageView imageView;
    private ImageButton emotionButton;
    private ImageButton dialogButton;
    private LinearLayout selectContainer;
    private LinearLayout editThreeLayout;
    private FrameLayout editSelectLayout;
    private RelativeLayout editImageLayout;
    private RelativeLayout editShareLayout;
    private RelativeLayout editChangeLayout;
    private RelativeLayout edit_activity_layout;
    private ImageButton editCancel;
    private Button shareImageButton;
    private ShareImageDialog shareDialog;
    /**
     * Set once refreshComicData has done the full render; it keeps that stage from running again
     * and makes rebuildComicView re-set the comic instead of reloading.
     */
    private boolean mInited;
    /**
     * Set by startImageAnimation before it re-enters refreshComicData, and nothing here clears it,
     * so the background preview and its fade run at most once per instance.
     */
    private boolean mIsShowBg;
    private LinearLayout exchangeLayout;
    private ImageView characterView1;
    private ImageView characterView2;
    private ImageView popIvCornerMe;
    private ImageView popIvCornerTa;
    private ImageView popIvChangeCharacter;
    private TextView characterText1;
    private TextView characterText2;
    /**
     * Blocks overlapping character actions; a player swap sets and clears it within one tap, but a
     * character slot tap leaves it set.
     */
    private boolean isChangingPlayer;
    private ImageView mCameraView;
    /**
     * Decided during the full render from the comic itself; only when it is true is the camera
     * view handed to EditSelectMgr.
     */
    private boolean isCameraEnable = false;

    /**
     * The only way outside onClick to clear the guard after a character slot tap has left it set.
     */
    public void setIsChangingPlayer(boolean isChangingPlayer) {
        this.isChangingPlayer = isChangingPlayer;
    }

    public boolean getisChangingPlayer(){
        return this.isChangingPlayer;
    }

    /**
     * init already registers for events and runs a first refreshComicData, so by the time the
     * comic is made static in ComicsMgr the screen may already be waiting on it.
     */
    public EditController(int key) {
        mComicKey = key;
        init();
        ComicsMgr.setStaticComic(mComicKey);
        // Logs the key shifted right by eight bits; a key of 4660 logs 18.
        LogHelper.d(TAG, "load comicid: " + (key >> 8));

        Comic goComic = ComicsMgr.getInstance().getComic(mComicKey, false);
        if (null != goComic)
            LogHelper.d(TAG, "load edit comic id: " + goComic.getM_id() + " version: " + goComic.getM_version());
        // Cancels all pending comic requests before this comic's own load is requested below.
        DownloadWrapper.getInstance().cancelAllComicRequests();
        // When the comic is unknown or lacks Java data, a Java load from its id-named json is
        // started if the comic exists, and in both cases the comic is raised to high priority with
        // its current status.
        if (goComic == null || !goComic.isLoadedInJava()) {
            if(goComic != null) {
                LogHelper.d(TAG, "edit comic: id: " + goComic.getM_id() + " name: " + goComic.getM_name());
                Comic comic = goComic;
                LoadResourceMgr.getInstance().loadComicInJava(comic.getM_id() + ".json", comic.getM_id(), comic.getM_version());
            }
            ComicsMgr.getInstance().setComicHighPriority(mComicKey, ComicsMgr.getInstance().getComicStatus(mComicKey), true);
            LogHelper.d(TAG, "set high : " + key);
        }
    }

    /**
     * Every lookup goes through the current activity, so a different activity being current leaves
     * these fields null; button images come from density-specific asset bitmaps.
     */
    private void init() {
        final Activity bizActivity = CommicApplication.getsCurrentActivity();
        imageView = (EditImageView) bizActivity.findViewById(R.id.editImage);
        emotionButton = (ImageButton)bizActivity.findViewById(R.id.edit_btn_emotion);
        dialogButton = (ImageButton)bizActivity.findViewById(R.id.edit_btn_dialog);
        selectContainer = (LinearLayout)bizActivity.findViewById(R.id.edit_selectContainer);
        editThreeLayout = (LinearLayout) bizActivity.findViewById(R.id.edit_three_layout);
        editSelectLayout = (FrameLayout) bizActivity.findViewById(R.id.edit_selectLayout);//获取中部编辑布局
        editImageLayout = (RelativeLayout) bizActivity.findViewById(R.id.edit_ImageLayout);//获取漫画最下面装按钮的layout
        editShareLayout = (RelativeLayout) bizActivity.findViewById(R.id.edit_share_layout);//获取最下面层按钮所在区域
        editChangeLayout = (RelativeLayout) bizActivity.findViewById(R.id.edit_change_layout);//获取人物切换区域
        edit_activity_layout = (RelativeLayout) bizActivity.findViewById(R.id.edit_activity_layout);//获取大的根布局
        editCancel = (ImageButton) bizActivity.findViewById(R.id.edit_ib_cancel);//取消按钮区域
        shareImageButton = (Button) bizActivity.findViewById(R.id.edit_share_image_button);//分享按钮区域
        mCameraView = (ImageView) bizActivity.findViewById(R.id.edit_cameraview);

        exchangeLayout = (LinearLayout) bizActivity.findViewById(R.id.edit_exchange_layout);//获取人物切换按钮区域
        characterView1 = (ImageView) bizActivity.findViewById(R.id.edit_iv_character1);//获取人物头像1
        characterView2 = (ImageView) bizActivity.findViewById(R.id.edit_iv_character2);//获取人物头像2
        characterText1 = (TextView) bizActivity.findViewById(R.id.edit_tv_character1);//人物1文字显示
        characterText2 = (TextView) bizActivity.findViewById(R.id.edit_tv_character2);//人物2文字显示

        popIvCornerMe = (ImageView) bizActivity.findViewById(R.id.pop_iv_corner_me);
        popIvCornerTa = (ImageView) bizActivity.findViewById(R.id.pop_iv_corner_ta);
        popIvChangeCharacter = (ImageView) bizActivity.findViewById(R.id.pop_iv_change_character);

        // One corner bitmap is shared by both avatar frames.
        Bitmap corner = ResourceUtil.getBitmapByDpi("ComicImgs/editAvatar/edithead3.1.png");
        popIvCornerMe.setImageBitmap(corner);
        popIvCornerTa.setImageBitmap(corner);
        Bitmap changebtn = ResourceUtil.getBitmapByDpi("ComicImgs/editAvatar/changepeople3.1.png");
        popIvChangeCharacter.setImageBitmap(changebtn);

        Bitmap backtop = ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/back.png");//取消按钮图片
        editCancel.setImageBitmap(backtop);

        Bitmap emotion = ResourceUtil.getBitmapByDpi("ComicImgs/paster/emotions3.1.png");//表情切换图片
        emotionButton.setImageBitmap(emotion);

        Bitmap dialog = ResourceUtil.getBitmapByDpi("ComicImgs/paster/bubble3.1.png");

        dialogButton.setImageBitmap(dialog);//文字切换图片

        // All click targets route into onClick on this instance, which tells them apart by view
        // id.
        mCameraView.setOnClickListener(this);
        emotionButton.setOnClickListener(this);
        dialogButton.setOnClickListener(this);
        shareImageButton.setOnClickListener(this);//分享按钮
        editCancel.setOnClickListener(this);//取消按钮
        exchangeLayout.setOnClickListener(this);//人物交换按钮
        characterView1.setOnClickListener(this);//人物头像1
        characterView2.setOnClickListener(this);//人物头像2
        isPressCameraView = false;

        // The comic area keeps a 448:328 width-to-height ratio using integer division; a
        // 1080-pixel-wide screen gives 1080*328/448 = 790.
        final int curImageHeigh = CommicApplication.ScreenWidth * 328 / 448;//计算当前漫画显示部分在屏幕上的高度
        ViewGroup.LayoutParams params =  imageView.getLayoutParams();
        params.height = curImageHeigh;
        params.width = CommicApplication.ScreenWidth;
        imageView.setLayoutParams(params);//根据算出来的高度和屏幕宽度，设置漫画显示部分宽高

        ViewGroup.LayoutParams paramsImageLayout =  editImageLayout.getLayoutParams();
        paramsImageLayout.height = curImageHeigh;
        paramsImageLayout.width = CommicApplication.ScreenWidth;
        editImageLayout.setLayoutParams(paramsImageLayout);//根据算出来的高度和屏幕宽度，设置漫画按钮所在布局部分的宽高

        // View heights are only known after layout, so the remaining height is computed in a
        // posted runnable; the nested post on editChangeLayout waits for that view to be laid out
        // as well.
        edit_activity_layout.post(new Runnable() {
            @Override
            public void run() {

                final int allEditLayoutHeight = edit_activity_layout.getHeight();//activity布局的总高度
                editChangeLayout.post(new Runnable() {
                    @Override
                    public void run() {

                        // The tool area gets whatever is left under the image; with a 1800 root, a
                        // 150 share bar, a 200 change bar and a 790 image it gets 1800-150-200-790
                        // = 660.
                        int layoutHeigh = allEditLayoutHeight-editShareLayout.getHeight()
                                -editChangeLayout.getHeight()-curImageHeigh;//计算剩余布局的高度
                        ViewGroup.LayoutParams params =  editThreeLayout.getLayoutParams();
                        params.height = layoutHeigh;
                        params.width = CommicApplication.ScreenWidth;
                        editThreeLayout.setLayoutParams(params);//设置编辑按钮区域的高度

                        // Screens 455 high or less get size 10 text on the share button.
                        if (CommicApplication.ScreenHeight <= 455) {
                            shareImageButton.setTextSize(10);
                        }
                        clearPhotoBuffer();
                    }
                });
            }
        });

        // EditSelectMgr needs the layout, container and image view before the emotion click below
        // reaches its setView.
        EditSelectMgr.getInstance().setEditLayout(editSelectLayout);
        EditSelectMgr.getInstance().setContainer(selectContainer);
        EditSelectMgr.getInstance().setEditView(imageView);
        // Selects the emotion tab through onClick before the buttons are disabled; they stay
        // disabled until the full render in refreshComicData enables them.
        emotionButton.performClick();
        emotionButton.setEnabled(false);
        dialogButton.setEnabled(false);
        shareImageButton.setEnabled(false);
        imageView.setWaiting(true);
        imageView.invalidate();
        // Turns on both onEventMainThread handlers; dispose undoes this.
        EventBus.getDefault().register(this);
        refreshComicData();//渲染漫画
        refreshCharacterView();
    }

    /**
     * Fills both character slots from the main and secondary players; when FileHelper returns no
     * icon the slot keeps its previous image, while the names are always set.
     */
    public void refreshCharacterView(){
        Bitmap userIcon1 = FileHelper.getInstance().getRoundCornerUserIconBitmap(
                WePlayerMgr.getMainPlayer(), 400, 400, 200);
        if (userIcon1 != null) {
            characterView1.setImageBitmap(userIcon1);
        }
        Bitmap userIcon2 = FileHelper.getInstance().getRoundCornerUserIconBitmap(
                WePlayerMgr.getSecPlayer(), 400, 400, 200);
        if (userIcon2 != null) {
            characterView2.setImageBitmap(userIcon2);
        }
        characterText1.setText(WePlayerMgr.getMainPlayer().getName());
        characterText2.setText(WePlayerMgr.getSecPlayer().getName());
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean consume = false;
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            consume = true;
            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
            }
        }

        return consume;
    }

    @Override
    public void onClick(View v) {
        // While EditSelectMgr reports busy, every tap is ignored.
        if (EditSelectMgr.getInstance().isBusy()) {
            return;
        }

        final Drawable highLight = CommicApplication.getContext().getResources().getDrawable(R.drawable.bg_tab_selected);

        // Only the emotion and dialog cases break out to the setView call at the end; every other
        // case returns.
        switch (v.getId()) {
            case R.id.edit_ib_cancel:
                // The resource request is cancelled even when a character change is in progress,
                // but the screen is left only when none is.
                LoadResourceMgr.getInstance().cancelRequest();
                if(!isChangingPlayer){
                    isChangingPlayer = false;
                    CommicApplication.getsCurrentActivity().onBackPressed();//不在切换人物时直接返回
                }
                return;
            case R.id.edit_share_image_button:
                // Sharing needs the button to be clickable, the image to be idle and loaded, and
                // the screen not to be locked.
                if (shareImageButton.isClickable() && !imageView.isAnimating() && !imageView.isWaiting()
                        && !TransitionHelper.isLockScreen()) {
                    TransitionHelper.setLockScreen(true);
                    // Clickable is off while the dialog is built and back on after show, which
                    // returns without waiting for the dialog to close.
                    shareImageButton.setClickable(false);
                    // The shared picture is the composed edit produced by EditSelectMgr.
                    Bitmap shareImage = EditSelectMgr.getInstance().drawBitmap();
                    //分享给朋友图片
                    Comic goComic = ComicsMgr.getInstance().getComic(mComicKey, true);
                    EditSelectMgr.getInstance().setShareComicID(goComic.getM_id() + "");
                    shareDialog = new ShareImageDialog(CommicApplication.getsCurrentActivity(), R.style.BusyDialog);

                    shareDialog.setShareBitmap(shareImage);
                    shareDialog.setmShareComic(goComic);
                    shareDialog.setShareActivity("EditActivity");

                    shareDialog.setmTitle(ComicsMgr.getInstance().generateComicText(
                            goComic));
                    shareDialog.show();

                    shareImageButton.setClickable(true);
                }
                return;
            case R.id.edit_exchange_layout://切换按钮点击
                // A swap runs only when no character change is active and the image is neither
                // waiting nor animating.
                if(!isChangingPlayer){//正在切换人物时不响应
                    if(!imageView.isWaiting()&& !imageView.isAnimating()){
                        isChangingPlayer = true;
                        Player tempPlayer = WePlayerMgr.getMainPlayer();
                        Player sec = WePlayerMgr.getSecPlayer();
                        // Icons are swapped before the players: slot one gets the secondary
                        // player's icon and slot two the main player's.
                        Bitmap userIcon1 = FileHelper.getInstance()
                                .getRoundCornerUserIconBitmap(sec, 400, 400,200);

                        if (userIcon1 != null) {
                            characterView1.setImageBitmap(userIcon1);
                        }
                        Bitmap userIcon2 = FileHelper.getInstance()
                                .getRoundCornerUserIconBitmap(tempPlayer, 400, 400,200);
                        if (userIcon2 != null) {
                            characterView2.setImageBitmap(userIcon2);
                        }

                        characterText1.setText(sec.getName());
                        characterText2.setText(tempPlayer.getName());

                        // The main player was kept in a temporary, so neither player is lost in
                        // the swap.
                        WePlayerMgr.setMainPlayer(sec);
                        WePlayerMgr.setSecPlayer(tempPlayer);

                        // Redraws with the swapped players, the same pair of calls as
                        // refreshComicView; the guard is cleared right after, so it only blocks
                        // re-entry during this call.
                        imageView.refreshPlayer(false);
                        imageView.refreshComic();
                        isChangingPlayer = false;
                    }else {
                        return;
                    }
                }
                return;

            case R.id.edit_iv_character1:
                if(!isChangingPlayer){
                    isChangingPlayer = true;
                    // true asks the chooser for slot one and false for slot two; the guard stays
                    // set until setIsChangingPlayer clears it.
                    TransitionHelper.startChooseFriend(true);
                }
                return;

            case R.id.edit_iv_character2:
                if(!isChangingPlayer){
                    isChangingPlayer = true;
                    TransitionHelper.startChooseFriend(false);
                }
                return;

            case R.id.edit_cameraview:
                // During the countdown timer the tap is recorded as a process step made of the
                // click label followed by the button label.
                if (CommicApplication.isInCountDownTimer()) {
                    CommicApplication.addProcess(new StringBuilder().append(CommicApplication.getContext().getResources()
                            .getString(R.string.click)).append(CommicApplication.getContext().getResources()
                            .getString(R.string.take_pic_button)).toString());
                }

                isPressCameraView = true;
                // Empties the photo buffer, then paints the comic's camera cover onto a cleared,
                // transparent edit-sized reuse bitmap before the camera opens.
                clearPhotoBuffer();
                Bitmap camera = BitmapManager.getInstance().getReuseBitmap(BitmapManager.BITMAPTAG.COMIC_THUMB_BIG,
                        RenderConst.getkEditWidth(),
                        RenderConst.getkEditHeight(),
                        Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(camera);
                canvas.drawColor(Color.TRANSPARENT , PorterDuff.Mode.CLEAR);
                imageView.drawCameraCover(canvas);

                // Opens the camera in the mode that includes the comic, then reapplies whichever
                // tab was selected.
                TransitionHelper.startCamera(CameraController.Surface.INCLUDE_COMIC.getIndex(), false);
                if (emotionButton.isSelected()) {
                    EditSelectMgr.getInstance().setView(R.id.edit_btn_emotion, true);
                } else if(dialogButton.isSelected()){
                    EditSelectMgr.getInstance().setView(R.id.edit_btn_dialog, true);
                }
                return;
            case R.id.edit_btn_emotion:
                // Tapping the tab that is already selected does nothing once EditSelectMgr has
                // recorded a click.
                if (emotionButton.isSelected() && EditSelectMgr.getInstance().isClicked) {
                    return;
                }

                if (CommicApplication.isInCountDownTimer()) {
                    CommicApplication.addProcess(new StringBuilder().append(CommicApplication.getContext().getResources()
                            .getString(R.string.click)).append(CommicApplication.getContext().getResources()
                            .getString(R.string.change_emotion)).toString());
                }

                emotionButton.setSelected(true);
                dialogButton.setSelected(false);
                // The chosen tab gets the selected-tab drawable and the other a flat color.
                emotionButton.setBackgroundDrawable(highLight);
                dialogButton.setBackgroundColor(Color.parseColor("#6C797D"));
                break;
            case R.id.edit_btn_dialog:
                if (dialogButton.isSelected() && EditSelectMgr.getInstance().isClicked) {
                    return;
                }

                if (CommicApplication.isInCountDownTimer()) {
                    CommicApplication.addProcess(new StringBuilder().append(CommicApplication.getContext().getResources()
                            .getString(R.string.click)).append(CommicApplication.getContext().getResources()
                            .getString(R.string.change_dialog)).toString());
                }

                // Switching to dialogs points EditSelectMgr at bubbles rather than the title.
                EditSelectMgr.getInstance().isChangeTitle = false;
                EditSelectMgr.getInstance().isChangeBubble = true;
                emotionButton.setSelected(false);
                dialogButton.setSelected(true);
                dialogButton.setBackgroundDrawable(highLight);
                emotionButton.setBackgroundColor(Color.parseColor("#6C797D"));
                break;
            default:
                return;
        }

        // Shows the content of the tab just selected.
        EditSelectMgr.getInstance().setView(v.getId(), true);
    }

    /**
     * The image view is released first, then the bus registration is removed, so no handler runs
     * on a disposed view; the key is reset before the manager is released.
     */
    public void dispose() {
        imageView.dispose();
        EventBus.getDefault().unregister(this);
        mComicKey = -1;
        EditSelectMgr.getInstance().release();
    }

    /**
     * A paused renderer is one of the conditions for the full render, so this re-runs
     * refreshComicData after switching the bitmap tag to EDIT_BUFFER.
     */
    public void onEventMainThread(UIEventMsg event) {
        if (event.id == EventID.RENDER_MGR_PAUSED) {
            LogHelper.d("DEBUG", "render msg paused event...");
            BitmapManager.getInstance().setBitmapTag(BitmapManager.BITMAPTAG.EDIT_BUFFER);
            refreshComicData();
        }
    }

    public void onEventMainThread(ComicEventMsg event) {
        LogHelper.d("DEBUG", "comic event: " + event.id + " key : " + event.comicKey);
        // A success for this key refreshes when Java data is present and otherwise requests the
        // Java load again at high priority; native data also triggers a refresh for the preview,
        // so refreshComicData can run twice here.
        if (event.id == EventID.LOAD_COMIC_SUCCESS 
                && event.comicKey == mComicKey) {
            Comic goComic = ComicsMgr.getInstance().getComic(event.comicKey, true);
            if(goComic.isLoadedInJava()) {
                refreshComicData();
            } else {
                LoadResourceMgr.getInstance().loadComicInJava(goComic.getM_id() + ".json", goComic.getM_id(),goComic.getM_version());
                ComicsMgr.getInstance().setComicHighPriority(mComicKey, ComicsMgr.getInstance().getComicStatus(mComicKey), true);
            }
            if (goComic.isLoadedInNative()) {
                refreshComicData();
            }
        } else if (event.id == EventID.LOAD_COMIC_FAIL
                && event.comicKey == mComicKey) {
            LogHelper.e(TAG, "load comic fail");
            setError();
        } else if (event.id == EventID.DOWNLOAD_COMIC_FAIL || event.id == EventID.DOWNLOAD_COMIC_SUCCESS) {
            int comicKey = event.comicKey;
            if (comicKey == mComicKey) {
                if (event.id == EventID.DOWNLOAD_COMIC_SUCCESS) {
                    ComicsMgr.getInstance().setComicHighPriority(mComicKey, ComicsMgr.getInstance().getComicStatus(mComicKey), true);
                } else {
                    LogHelper.e(TAG, "download comic fail");
                    setError();
                }
            }
        }
    }

    /**
     * Shows the download failure toast for 1000 ms and puts the image view into its error state.
     */
    private void setError () {
        ToastHelper.makeText(CommicApplication.getsCurrentActivity(), R.string.download_comic_fail, 1000L).show();
        imageView.setHasError(true);
    }

    /**
     * After the full render only the comic is set again, without the preview flag; before it, the
     * whole stage logic runs.
     */
    public void rebuildComicView() {
        if (mInited) {
            Comic goComic = ComicsMgr.getInstance().getComic(mComicKey, true);
            imageView.setComic(goComic, false);
        } else {
            refreshComicData();
        }
    }

    /**
     * Redraws the players and the comic without reloading data.
     */
    public void refreshComicView() {
        imageView.refreshPlayer(false);
        imageView.refreshComic();        
    }
    
    /**
     * Picks the next stage from the comic's load state, the renderer state and the two flags; it
     * is called again on events, on animation end and on rebuild, so each stage must be safe to
     * reach repeatedly.
     */
    private void refreshComicData() {
        LogHelper.i("DEBUG", "refreshComicData...");
        Comic goComic = ComicsMgr.getInstance().getComic(mComicKey, false);
        if (null != goComic) {
            LogHelper.i("DEBUG", "comic : )..." + goComic);
            LogHelper.i("DEBUG", "comic.isLoaded()..." + goComic.isLoaded());
            LogHelper.i("DEBUG", "comic.isLoadedInJava()..." + goComic.isLoadedInJava());
            LogHelper.i("DEBUG", "comic.isLoadedInNative()..." + goComic.isLoadedInNative());
            LogHelper.i("DEBUG", "RenderMgr.getInstance().isPaused()..." + RenderMgr.getInstance().isPaused());
        }
        // Not ready: a missing comic, incomplete loading or a running renderer keeps the image in
        // waiting mode.
        if (null == goComic || !goComic.isLoaded() || !RenderMgr.getInstance().isPaused()) {
            LogHelper.i("DEBUG", "setWaiting...true " + " refreshComicData");
            imageView.setWaiting(true);
            imageView.invalidate();
            
            // Only a missing comic or missing Java data triggers a load here; the high priority
            // request runs even when the comic is null.
            if (goComic == null || !goComic.isLoadedInJava()) {
                if(null != goComic) {
                    LogHelper.d(TAG, "edit comic: id: " + goComic.getM_id() + " name: " + goComic.getM_name());
                    Comic comic = goComic;
                    LoadResourceMgr.getInstance().loadComicInJava(comic.getM_id() + ".json", comic.getM_id(),comic.getM_version());
                }
                ComicsMgr.getInstance().setComicHighPriority(mComicKey, ComicsMgr.getInstance().getComicStatus(mComicKey), true);
                
                LogHelper.d(TAG, "set high : " + mComicKey);
            }
        }

        // Preview stage: native data exists but Java data does not, so the Java load is requested
        // again.
        if (null != goComic && goComic.isLoadedInNative() && !goComic.isLoadedInJava()) {
            LoadResourceMgr.getInstance().loadComicInJava(goComic.getM_id() + ".json", goComic.getM_id(),goComic.getM_version());
            ComicsMgr.getInstance().setComicHighPriority(mComicKey, ComicsMgr.getInstance().getComicStatus(mComicKey), true);
            if (!mIsShowBg) {
                LogHelper.w("DEBUG", "render bg...");
                // The comic is set with the preview flag true and the image stays waiting while it
                // fades in.
                EditSelectMgr.getInstance().setComic(goComic, false);
                imageView.setWaiting(true);
                imageView.setComic(goComic, true);
                // Sets mIsShowBg before the nested refreshComicData call, so the nested call skips
                // this block.
                startImageAnimation(300);
                // Clearing mInited lets the full render run later, once Java data is in.
                mInited = false;
                Comic comic = goComic;
                LogHelper.d(TAG, "edit comic: id: " + comic.getM_id() + " name: " + comic.getM_name());
                LogHelper.d(TAG, "set high : " + mComicKey);
            }
        } else if (null != goComic && goComic.isLoadedInJava() &&
                RenderMgr.getInstance().isPaused() && !mInited) {
            // Full render: Java data is in, the renderer is paused and it has not run yet.
            LogHelper.w("DEBUG", "render all...");
            LogHelper.i(TAG, "comic.getCameraComic(): " + goComic.getM_id());
            // Old caches and the photo buffer are cleared before the new comic is set.
            RenderMgr.getInstance().clearAllComicCaches();
            clearPhotoBuffer();
            if (goComic.hasCameraComic()) {
                isCameraEnable = true;
            } else {
                isCameraEnable = false;
            }
            if (isCameraEnable) {
                EditSelectMgr.getInstance().setCameraView(mCameraView);
            }
            // Set before the view updates, so a refresh triggered by them does not render again.
            mInited = true;
            EditSelectMgr.getInstance().mComicTitle = null;
            EditSelectMgr.getInstance().setComic(goComic, false);
            // The image leaves waiting mode and the three buttons are enabled only here.
            imageView.setWaiting(false);
            imageView.setComic(goComic, false);
            emotionButton.setEnabled(true);
            dialogButton.setEnabled(true);
            shareImageButton.setEnabled(true);
            // A comic whose type list contains the mood string opens on the dialog tab; the return
            // only ends the search after the first match.
            String[] typeList = goComic.getTypeList();
            if (typeList != null && typeList.length > 0) {
                for(String text : typeList) {
                    if (text.equalsIgnoreCase(CommicApplication.getContext().getResources().getString(R.string.mood))) {
                        dialogButton.performClick();
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * Gets the edit-sized camera buffer from BitmapManager and erases it to fully transparent
     * pixels, so no earlier photo shows through.
     */
    public void clearPhotoBuffer() {
        Bitmap buffer = BitmapManager.getInstance().getReuseBitmap(BitmapManager.BITMAPTAG.CAMERA_BUFFER,
                RenderConst.getkEditWidth(),
                RenderConst.getkEditHeight(),
                Bitmap.Config.ARGB_8888);
        
        Canvas canvas = new Canvas(buffer);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawPaint(paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }
    
    /**
     * Fades the image in from 0 to full alpha over the given milliseconds, once, and checks the
     * stage both right away and again when the fade ends.
     */
    private void startImageAnimation(int time) {
        mIsShowBg = true;
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(time);
        anim.setRepeatCount(0);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                // Once the fade ends, the comic may have finished loading, so the stage is checked
                // again.
                refreshComicData();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        imageView.startAnimation(anim);
        // Runs with mIsShowBg already true, so it can only wait or do the full render.
        refreshComicData();
    }
}
