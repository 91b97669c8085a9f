/*
 * Composes a comic panel editor. A comic background bitmap and natively rendered avatars are
 * merged into an offscreen buffer, which is scaled onto the view, and draggable bubble and sticker
 * models are drawn on top. setComic loads the background, then either flags a background-only
 * redraw or rebuilds the avatar contexts through refreshPlayer and starts an alpha fade-in; draw
 * picks a path from the waiting, animating and refresh flags and calls drawComic when a
 * recomposite is pending. Touches are mapped into edit-buffer pixels by mZoomRate and tested first
 * against the edit models, then against half-size per-avatar hit-test bitmaps that drawComic
 * fills. The buffers and paint are static and shared by every instance, and the EditSelectMgr
 * singleton holds the player contexts and the current avatar index.
 */
package air.mobi.xy3d.comics.edit;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.bitmapmanager.BitmapManager;
import air.mobi.xy3d.comics.comics.ComicsMgr;
import air.mobi.xy3d.comics.comics.WeComicsAvatar;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.data.Comic;
import air.mobi.xy3d.comics.data.MatrixData;
import air.mobi.xy3d.comics.helper.ToastHelper;
import air.mobi.xy3d.comics.helper.ToastUtil;
import air.mobi.xy3d.comics.helper.Util;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.player.Player;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.render.RenderConst;
import air.mobi.xy3d.comics.render.RenderMgr;
import air.mobi.xy3d.comics.transition.TransitionHelper;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.LinkedList;

import mobi.privevik.Avatar_con;
import mobi.privevik.LibAvatar;

@SuppressLint("NewApi")
public class EditImageView extends ImageView implements EditConstants, EditModel.ContainerLisitenr,
        GestureDetector.OnGestureListener {
    /**
     * bigBitmapJiang is static, so the corner mark loads once for all instances; it is drawn at
     * the top-right whenever the comic reports an award link.
     */
    private static final String TAG = EditImageView.class.getSimpleName();
    private static Bitmap bigBitmapJiang = null;

    /**
     * Created by the first init only and shared by every instance; used for all opaque bitmap
     * draws.
     */
    private static Paint mPaint;

    /**
     * Shared composite buffer in edit-buffer pixels. drawComic fetches it again from BitmapManager
     * each time, at edit size or at export size.
     */
    private static Bitmap mBitmap;
    /**
     * Background from ComicsMgr, laid out as vertical bands 328 pixels tall that drawComic draws
     * one after another.
     */
    private static Bitmap mComicBitmap;
    /**
     * Drawn onto the buffer under the comic bands in drawComic.
     */
    private static Bitmap mPhotoBitmap;

    /**
     * Snapshot of the buffer taken on the first non-background composite and converted to 565. It
     * is drawn opaque under the fading buffer; because it is only created while null, later
     * composites never change it.
     */
    private Bitmap mCoverBitmap;

    private Drawable mLoadingBar;
    /**
     * Starts as a density-independent size. init converts it to pixels, uses it as the spinner
     * bounds, then halves it so it can be used for centering.
     */
    private float mLoadingBarSize = 45f;

    /**
     * Edit-buffer pixels per view pixel. It stays -1 until onSizeChanged runs, and onTouchEvent
     * ignores touches while it is -1.
     */
    private float mZoomRate = -1f;
    /**
     * Reciprocal of mZoomRate. It scales the screen canvas so models stored in buffer pixels land
     * in view pixels.
     */
    private float mReverseZoomRate = -1f;

    private boolean mNeedRefreshComic = false;
    private boolean mNeedRefreshBg = false;
    private boolean mExportImage = false;
    /**
     * While set, draw raises mAlpha by 25 per frame and invalidates again: 0, 25 … 250, then 275
     * is clamped to 255 and the animation stops after 11 frames.
     */
    private boolean mIsAlphaAnimate;
    private Paint mAlphaPaint;
    private int mAlpha;
    /**
     * Cleared on every ACTION_DOWN and read by onSingleTapUp.
     */
    private boolean mIstriggleEdit = false;


    private GestureDetector mGestureDetector;

    /**
     * While waiting, draw shows a spinner or the bare background, and onTouchEvent refuses input.
     */
    private boolean mIsWaiting = false;
    private boolean mHasError = false;
    /**
     * Set by drawComic once the background has been composited, so the waiting branch of draw can
     * show the buffer instead of the spinner.
     */
    private boolean mIsBgReady;
    /**
     * Set by dispose; drawing, touch handling, compositing and player refresh all return early
     * once it is true.
     */
    private boolean mIsQuiting = false;

    /**
     * One cap for bubbles and pasters together, because both add to mEditModels.
     */
    private int mEditModelLimitNum = 10;
    /**
     * The model that receives move and up events. It is also kept last in mEditModels, so it is
     * drawn on top and hit-tested first.
     */
    private EditModel mSelectEditModel = null;

    /**
     * View transform for the buffer, set lazily from mScaleX the first time it is needed.
     */
    private Matrix matrix;

    private Comic mComicData;

    public EditImageView(Context context) {
        super(context);
        init();
    }

    public EditImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public boolean hasError() {
        return mHasError;
    }

    public void setHasError(boolean mHasError) {
        this.mHasError = mHasError;
    }

    public void setWaiting(boolean b) {
        mIsWaiting = b;
    }

    public boolean isWaiting() {
        return mIsWaiting;
    }

    public boolean isAnimating() {
        return mIsAlphaAnimate;
    }

    /**
     * Shared by all three constructors. Each call fetches fresh buffers at edit size and a new
     * gesture detector and model list; static resources are created only once.
     */
    private void init() {
        setDrawingCacheEnabled(true);

        mBitmap = BitmapManager
                .getInstance()
                .getReuseBitmap(BitmapManager.BITMAPTAG.EDIT_BUFFER, RenderConst.getkEditWidth(),
                        RenderConst.getkEditHeight(), Bitmap.Config.ARGB_8888);

        if (mPaint == null) {
            mPaint = new Paint();
            mPaint.setColor(Color.WHITE);
            mPaint.setFilterBitmap(true);
        }

        if (mAlphaPaint == null) {
            mAlphaPaint = new Paint();
            mAlphaPaint.setColor(Color.WHITE);
            mAlphaPaint.setFilterBitmap(true);
        }

        matrix = new Matrix();

        mPhotoBitmap = BitmapManager
                .getInstance()
                .getReuseBitmap(BitmapManager.BITMAPTAG.CAMERA_BUFFER, RenderConst.getkEditWidth(),
                        RenderConst.getkEditHeight(), Bitmap.Config.ARGB_8888);

        mEditor = EditSelectMgr.getInstance();
        mNeedRefreshComic = true;

        // On API 11 and later, forces a software layer for this view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        mGestureDetector = new GestureDetector(this);

        // Converts the size to pixels, sets square bounds, then halves it; for example, 90 px
        // bounds leave mLoadingBarSize at 45 for centering.
        if (mLoadingBar == null) {
            mLoadingBar = CommicApplication.getContext().getResources().getDrawable(R.drawable.customprogressbar);
            mLoadingBarSize = RenderMgr.px(mLoadingBarSize);
            mLoadingBar.setBounds(0, 0, (int) mLoadingBarSize, (int) mLoadingBarSize);
            mLoadingBarSize /= 2f;
        }

        if (bigBitmapJiang == null) {
            bigBitmapJiang = ResourceUtil.getBitmapByDpi("ComicImgs/cornerMark/award.png");
        }

        mEditModels = new LinkedList<EditModel>();
    }

    /**
     * Raises the quitting flag first, so concurrent draw and touch paths bail out, then clears the
     * shared buffer to transparent before handing bitmaps back to BitmapManager.
     */
    public void dispose() {
        mIsQuiting = true;
        Canvas canvas = new Canvas(mBitmap);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        mBitmap = null;
        BitmapManager.getInstance().recycleBitmap(BitmapManager.BITMAPTAG.COMIC_SRC, mComicBitmap);
        BitmapManager.getInstance().recycleBitmap(BitmapManager.BITMAPTAG.BUFFER, mBitmap);
    }

    /**
     * Refuses and shows a toast once 10 models of any kind exist; otherwise adds a new bubble and
     * selects it.
     */
    public void addBubble(String name) {
        if (mEditModels.size() >= mEditModelLimitNum) {
            ToastHelper.makeText(getContext(), R.string.reach_bubble_num_limit).show();
        } else {
            BubbleDraw bubble = new BubbleDraw(name);
            addEditModel(bubble);
        }
    }

    /**
     * Same cap and behaviour as addBubble, but creates a sticker model.
     */
    public void addPaster(String name) {
        if (mEditModels.size() >= mEditModelLimitNum) {
            ToastHelper.makeText(getContext(), R.string.reach_bubble_num_limit).show();
        } else {
            PasterDraw paster = new PasterDraw(name);
            addEditModel(paster);
        }
    }

    /**
     * Places each new model 10 pixels right of and 10 pixels above the previous one, starting at
     * the buffer centre; with two models present, the third starts at (w/2+20, h/2-20). It then
     * selects the new model and deselects the old one.
     */
    private void addEditModel(EditModel item) {
        item.initParam(mZoomRate, RenderConst.getkEditWidth() / 2 + mEditModels.size() * 10,
                RenderConst.getkEditHeight() / 2 - mEditModels.size() * 10);
        item.setContainer(this);
        mEditModels.add(item);
        if (mSelectEditModel != null) {
            mSelectEditModel.setIsSelected(false);
        }
        item.setIsSelected(true);
        mSelectEditModel = item;
        this.invalidate();
    }

    /**
     * Does nothing and skips the redraw when nothing is selected.
     */
    public void cancelSelect() {
        if (mSelectEditModel != null) {
            mSelectEditModel.setIsSelected(false);
            mSelectEditModel = null;
            this.invalidate();
        }
    }

    /**
     * Three branches: while waiting it draws a spinner or the background; during the fade-in it
     * blends the buffer over the cover; otherwise it recomposites if flagged and draws the buffer
     * with the models on top.
     */
    @Override
    public void draw(Canvas canvas) {
        if (mIsWaiting) {
            if (!hasError()) {
                long time = System.currentTimeMillis();
                // The spinner angle follows the wall clock in milliseconds modulo 360, and the
                // invalidate below keeps it turning frame after frame.
                float degree = time % 360;
                // Background-only composite (bg true): drawComic draws the bands straight onto
                // this canvas without avatars.
                if (mNeedRefreshBg) {
                    mNeedRefreshBg = false;
                    drawComic(true, canvas);
                } else if (mIsBgReady) {
                    canvas.drawBitmap(mBitmap, matrix, mPaint);
                } else {
                    super.draw(canvas);
                    canvas.save();
                    canvas.translate(getWidth() / 2 - mLoadingBarSize, getHeight() / 2 - mLoadingBarSize);
                    canvas.rotate(degree, mLoadingBarSize, mLoadingBarSize);
                    mLoadingBar.draw(canvas);
                    canvas.restore();
                    invalidate();
                }
            }
        } else {
            LogHelper.w("DEBUG", "draw avatar!");
            if (mIsAlphaAnimate && mCoverBitmap != null) {
                mAlpha += 25;
                LogHelper.i("DEBUG", "draw mIsAlphaAnimate...");
                if (mAlpha >= 255) {
                    mIsAlphaAnimate = false;
                    mAlpha = 255;
                    TransitionHelper.setLockScreen(false);
                }
                mAlphaPaint.setAlpha(mAlpha);

                // First-time view scale from buffer to view. Only the horizontal ratio is applied
                // to both axes, which keeps the aspect ratio.
                if (mScaleX == 0.0f || mScaleY == 0.0f) {
                    mScaleX = (float) getWidth() / mBitmap.getWidth();
                    mScaleY = (float) getHeight() / mBitmap.getHeight();
                    matrix.setScale(mScaleX, mScaleX);
                }

                // The cover is drawn opaque first, and the buffer is blended over it with
                // mAlphaPaint, whose alpha rises each frame.
                if (mCoverBitmap != null) {
                    canvas.drawBitmap(mCoverBitmap, matrix, mPaint);
                    if (mComicData.hasAwardLink()) {
                        canvas.drawBitmap(bigBitmapJiang, getWidth() - bigBitmapJiang.getWidth(), 0, mPaint);
                    }
                }

                if (mBitmap != null) {
                    canvas.drawBitmap(mBitmap, matrix, mAlphaPaint);
                    if (mComicData.hasAwardLink()) {
                        canvas.drawBitmap(bigBitmapJiang, getWidth() - bigBitmapJiang.getWidth(), 0, mPaint);
                    }
                }

                // Keeps requesting frames until the alpha reaches 255.
                if (mIsAlphaAnimate) {
                    invalidate();
                }
            } else {
                // A pending refresh recomposites avatars into the buffer; drawComic(false) also
                // invalidates, so another frame follows.
                if (mNeedRefreshComic) {
                    mNeedRefreshComic = false;
                    drawComic(false, canvas);
                    canvas.drawBitmap(mCoverBitmap, matrix, mPaint);
                }

                // Export draws the buffer unscaled at the origin, because the export canvas is
                // already in buffer pixels.
                if (mExportImage) {
                    canvas.drawBitmap(mBitmap, 0, 0, mPaint);
                } else if (!mIsAlphaAnimate && !mIsQuiting) {
                    canvas.drawBitmap(mBitmap, matrix, mPaint);
                    if (mComicData.hasAwardLink()) {
                        canvas.drawBitmap(bigBitmapJiang, getWidth() - bigBitmapJiang.getWidth(), 0, mPaint);
                    }
                }

                // Models are stored in edit-buffer pixels. On screen they are scaled by
                // 1/mZoomRate (2 gives 0.5); on export they are scaled by the export-to-edit width
                // ratio.
                canvas.save();
                if (!mExportImage) {
                    canvas.scale(mReverseZoomRate, mReverseZoomRate);
                } else {
                    float scaleX = (float) RenderConst.getkExportWidth() / RenderConst.getkEditWidth();
                    canvas.scale(scaleX, scaleX);
                }
                drawEditModels(canvas);
                canvas.restore();
                if (mComicData == null) {
                }
            }
        }
    }

    /**
     * Skipped while waiting or in error. It forces a recomposite at export size, then sets the
     * refresh flag again so the next screen draw rebuilds the buffer at edit size.
     */
    public void exportImage(Canvas canvas) {

        if (mIsWaiting || hasError()) {
            return;
        }

        mExportImage = true;
        mNeedRefreshComic = true;
        draw(canvas);
        mExportImage = false;
        mNeedRefreshComic = true;
    }

    /**
     * Composites with the current export flag, then draws the buffer at the origin of the given
     * canvas and flags a refresh for the next screen draw.
     */
    public void drawCameraCover(Canvas canvas) {
        drawComic(false, canvas);
        mExportImage = false;
        mNeedRefreshComic = true;
        canvas.drawBitmap(mBitmap, 0, 0, mPaint);
    }

    /**
     * Picks the smaller of the two buffer/view ratios so the whole buffer fits. For a 640x480
     * buffer in a 320x200 view, zoomx is 2 and zoomy is 2.4, so mZoomRate is 2 and
     * mReverseZoomRate is 0.5.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float zoomx = (float) RenderConst.getkEditWidth() / w;
        float zoomy = (float) RenderConst.getkEditHeight() / h;
        LogHelper.d(TAG, "zoomx: " + zoomx + " zoomy: " + zoomy);

        mZoomRate = zoomx;

        if (zoomx > zoomy) {
            mZoomRate = zoomy;
        }
        mReverseZoomRate = 1f / mZoomRate;

        if (mComicData != null && mComicData.isLoadedInJava()) {
            mHasBubbleInited = initBubble(mZoomRate);
        }
        // Static ratios of the edit size to the 448x328 band size that drawComic uses as its
        // source rectangle.
        xPositionScale = (float) RenderConst.getkEditWidth() / 448f;
        yPositionScale = (float) RenderConst.getkEditHeight() / 328f;

        LogHelper.d(TAG, "w: " + w);
        LogHelper.d(TAG, "h: " + h);
        LogHelper.d(TAG, "xPositionScale: " + xPositionScale);
        LogHelper.d(TAG, "yPositionScale: " + yPositionScale);
    }



    /**
     * Zero until draw or drawComic first computes them; once set, they are never recomputed on
     * later size changes.
     */
    private float mScaleX, mScaleY;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false here refuses the whole gesture, so the view gets no further events for
        // it.
        if (mIsWaiting || mZoomRate == -1f || mIsQuiting) {
            return false;
        }

        float x = event.getX();
        float y = event.getY();

        // Converts view coordinates to edit-buffer pixels, the space that models and hit-test
        // images use.
        x = x * mZoomRate;
        y = y * mZoomRate;

        if (!mHasBubbleInited) {
            mHasBubbleInited = initBubble(mZoomRate);
        }

        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_DOWN: {
                LogHelper.d(TAG, "MotionEvent.ACTION_DOWN x: " + x + " y: " + y + " width: " + getWidth() + " height: "
                        + getHeight() + " mZoomRate: " + mZoomRate);
                mIstriggleEdit = false;
                int coreBreak = -1;
                EditModel lastEditModel = mSelectEditModel;
                mSelectEditModel = null;
                // Walks from last to first, so the model drawn on top wins when models overlap.
                for (int i = mEditModels.size() - 1; i >= 0; i--) {
                    EditModel item = mEditModels.get(i);
                    boolean rect = item.onTouchEvent(event);
                    if (rect) {
                        if (lastEditModel != null) {
                            lastEditModel.setIsSelected(false);
                        }
                        mSelectEditModel = item;
                        mSelectEditModel.setIsSelected(true);
                        break;
                    }
                }
                // Moving the hit model to the end makes it draw last and be tested first on the
                // next touch.
                if (mSelectEditModel != null) {
                    mEditModels.remove(mSelectEditModel);
                    mEditModels.addLast(mSelectEditModel);
                } else {
                    if (lastEditModel != null) {
                        lastEditModel.setIsSelected(false);
                    }
                }

                // Avatars are tested only when no model was hit. The first avatar whose hit-test
                // pixel is opaque becomes current, and the panel is recomposited only if the
                // selection actually changed.
                if (mSelectEditModel == null) {
                    for (int i = 0; i < mComicData.getAvatarNum(); i++) {
                        boolean rect = testIntersectPlayer(i, x, y);
                        if (rect) {
                            coreBreak = i;
                        }

                        if (coreBreak > -1) {

                            if (coreBreak != currentSelectedIndex()) {
                                mEditor.setCurrentPlayer(coreBreak);

                                if (EditSelectMgr.getInstance().mSelectItemView != null) {
                                    EditSelectMgr.getInstance().mSelectItemView.setState(false);
                                }
                                mNeedRefreshComic = true;
                            }
                            break;
                        }
                    }
                }
                invalidate();
            }
            break;

            case MotionEvent.ACTION_UP: {
                if (mSelectEditModel != null) {
                    mSelectEditModel.onTouchEvent(event);
                }
            }
            break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN: {
                if (mSelectEditModel != null) {
                    mSelectEditModel.onTouchEvent(event);
                }
            }
            break;

            case MotionEvent.ACTION_MOVE: {
                if (mSelectEditModel != null) {
                    mSelectEditModel.onTouchEvent(event);
                    invalidate();
                }
            }
            break;

            case MotionEvent.ACTION_POINTER_UP:
                if (mSelectEditModel != null) {
                    mSelectEditModel.onTouchEvent(event);
                }
                break;
        }
        // Every event also goes to the gesture detector. Its onDown returns true, so ACTION_DOWN
        // is consumed and the rest of the gesture keeps coming here.
        return mGestureDetector.onTouchEvent(event);
    }

    private boolean mHasBubbleInited = false;

    /**
     * Reports true once comic data is set; the result is cached in mHasBubbleInited.
     */
    private boolean initBubble(float zoomRate) {
        if (mComicData == null) {
            return false;
        }
        return true;
    }

    private LinkedList<EditModel> mEditModels;

    /**
     * List order is z-order: later models paint over earlier ones.
     */
    private void drawEditModels(Canvas canvas) {
        if (mComicData == null) {
            return;
        }
        if (mIsQuiting) {
            return;
        }

        for (EditModel item : mEditModels) {
            item.draw(canvas);
        }
    }

    private EditSelectMgr mEditor;


    /**
     * Rebuilds the buffer. It clears it, lays down the photo, then draws each 328-pixel band of
     * the comic stretched to the full buffer; unless bg is true, it renders each avatar right
     * after the band that matches its layerLevel, so avatars sit between layers.
     */
    public void drawComic(boolean bg, Canvas canvas) {
        LogHelper.w("DEBUG", "drawComic: " + bg);
        int sampleSize = 1;

        if (mComicBitmap == null) {
            return;
        }

        if (mIsQuiting) {
            return;
        }

        int height;
        int width;

        if (mExportImage) {
            height = RenderConst.getkExportHeight();
            width = RenderConst.getkExportWidth();
        } else {
            height = RenderConst.getkEditHeight();
            width = RenderConst.getkEditWidth();
        }

        // Number of whole bands; for example, a 984-pixel-tall comic gives 3 passes.
        int renderPass = mComicBitmap.getHeight() / 328;

        // Fetches the buffers again at the target size, so the same code serves both screen and
        // export composites.
        mBitmap = BitmapManager.getInstance().getReuseBitmap(BitmapManager.BITMAPTAG.EDIT_BUFFER, width, height,
                Bitmap.Config.ARGB_8888);
        mPhotoBitmap = BitmapManager.getInstance().getReuseBitmap(BitmapManager.BITMAPTAG.CAMERA_BUFFER, width,
                height, Bitmap.Config.ARGB_8888);

        Canvas man = new Canvas(mBitmap);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setXfermode(null);
        paint.setColor(Color.BLACK);
        // Camera comics start on a gray fill and others start transparent; the camera-view press
        // flag forces a transparent start either way.
        if (mComicData.hasCameraComic()) {
            man.drawColor(getResources().getColor(R.color.gray_line));
        } else {
            man.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }

        if (EditController.isPressCameraView) {
            man.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }

        man.drawBitmap(mPhotoBitmap, 0, 0, paint);
        Rect dst = new Rect(0, 0, width / sampleSize, height / sampleSize);

        mIsBgReady = true;

        for (int i = 0; i < renderPass; i++) {
            int dy = i * 328 / sampleSize;

            Rect src = new Rect(0, dy, 448, dy + 328);
            man.drawBitmap(mComicBitmap, src, dst, paint);

            if (!bg) {
                // Taken inside the first pass, after band 0 but before any avatar, so the cover
                // holds only the photo and the first band.
                if (mCoverBitmap == null) {
                    LogHelper.d("DEBUG", "init cover bitmap!!!");
                    mCoverBitmap = BitmapManager.getInstance().getReuseBitmap(BitmapManager.BITMAPTAG.CAMERA_BUFFER,
                            mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Util.convert8888to565(mBitmap, mCoverBitmap, "");
                }

                for (int p = 0; p < mComicData.getAvatarNum(); p++) {
                    EditPlayerContext pc = mEditor.playerContext.get(p);
                    WeComicsAvatar actor = pc.comicAvatar;

                    if (pc.playerEmotionId > -1 && pc.needRefresh) {
                        actor.changeEmotion(pc.playerEmotionId);
                    }


                    if (actor != null) {
                        if (actor.layerLevel() == i) {


                            // A native avatar is built from the avatar data serialized as JSON for
                            // each render, and released once this avatar's draws are done.
                            String conf = ResourceUtil.avatarToJson(actor.avatarData());
                            Avatar_con player = LibAvatar.avatar_con_create(conf, false);


                            MatrixData matrix = actor.matrix();

                            LibAvatar.avatar_set_draw_buffer(mBitmap, 2.0f, 3);

                            float scale = RenderConst.getkEditScale();
                            if (mExportImage) {
                                scale = RenderConst.getkExportScale();
                            }
                            // Positions and scales are multiplied by the edit or export scale. The
                            // highlight flag is true only for the current avatar on screen, and
                            // never for camera comics.
                            LibAvatar.avatar_con_render(player, false, matrix.getPosX() * scale / sampleSize, matrix
                                    .getPosY() * scale / sampleSize, matrix.getScaleX() * scale / sampleSize, matrix
                                    .getScaleY()
                                    * scale / sampleSize, matrix.getRotation(), false, p == currentSelectedIndex()
                                    && !mExportImage && !mComicData.hasCameraComic(), true);

                            // When the context is flagged, also renders a half-size hit-test image
                            // from the unscaled matrix; testIntersectPlayer divides touch points
                            // by 2 times the edit scale to match it.
                            if (pc.needRefresh) {
                                // Half-size hit-test image used by testIntersectPlayer
                                sampleSize = 2;
                                LibAvatar.avatar_set_draw_buffer(pc.avatarTestIntersectImg, 2.0f, 0);

                                LibAvatar.avatar_con_render(player, false, matrix.getPosX() / sampleSize, matrix
                                        .getPosY() / sampleSize, matrix.getScaleX() / sampleSize, matrix.getScaleY()
                                        / sampleSize, matrix.getRotation(), true, false, false);
                            }
                            // Cleared so the hit-test image and the emotion change are redone only
                            // after refreshPlayer flags the context again.
                            pc.needRefresh = false;

                            LibAvatar.avatar_con_release(player);
                            // Restored so the next avatar and band render at full size.
                            sampleSize = 1;
                        }
                    }
                }
            }
        }

        // The background path draws the buffer to the given canvas; the avatar path invalidates
        // and starts the camera view animation instead.
        if (!mExportImage) {

            if (bg) {
                if (mScaleX == 0.0f || mScaleY == 0.0f) {
                    mScaleX = (float) getWidth() / mBitmap.getWidth();
                    mScaleY = (float) getHeight() / mBitmap.getHeight();
                    matrix.setScale(mScaleX, mScaleX);
                }
                canvas.drawBitmap(mBitmap, matrix, mPaint);
            } else {

                invalidate();
                EditSelectMgr.getInstance().startCameraViewAnimation();
            }
        }
    }

    private int currentSelectedIndex() {

        return mEditor.mCurrentSelectedIndex;
    }


    /**
     * With refreshBg, any non-null comic is enough; otherwise the comic must be loaded and the
     * renderer paused. It then loads the PNG and either flags a background redraw, or rebuilds
     * avatars and starts the fade-in from alpha 0.
     */
    public void setComic(Comic comic, boolean refreshBg) {
        mComicData = comic;


        if (refreshBg ? mComicData != null :
                mComicData != null && mComicData.isLoaded() && RenderMgr.getInstance().isPaused()) {
            LogHelper.i("DEBUG", "comic png name: " + mComicData.getPngName());
            mComicBitmap = ComicsMgr.getInstance().getMapImage(mComicData.getPngName(),
                    false, 1);

            if (refreshBg) {
                mNeedRefreshBg = true;
            } else {
                mIsAlphaAnimate = true;
                mAlpha = 0;
                refreshPlayer(true);
            }

            invalidate();
        }
    }

    /**
     * Only stores the comic: nothing is loaded, refreshed or invalidated.
     */
    public void setComic(Comic comic) {
        this.mComicData = comic;
    }

    /**
     * For multi-avatar comics, builds a new avatar for each slot, using the main player for slot 0
     * and the secondary player for the rest. It reapplies the stored emotion and allocates each
     * slot's hit-test bitmap once, then flags a recomposite.
     */
    public void refreshPlayer(boolean isInitPlayer) {
        if (mIsQuiting || mComicData == null || mEditor.playerContext.isEmpty()) {
            return;
        }

        for (int p = 0; p < mComicData.getAvatarNum(); p++) {

            if (mComicData.getMulti() != null) {
                Player player;
                if (p == 0) {
                    player = WePlayerMgr.getMainPlayer();
                } else {
                    player = WePlayerMgr.getSecPlayer();
                }
                WeComicsAvatar actor = new WeComicsAvatar(mComicData.getM_id(),
                        mComicData.getMulti().getSingleArr()[p], player);
                EditPlayerContext pc = mEditor.playerContext.get(p);


                pc.comicAvatar = actor;
                pc.comicAvatar.changeEmotion(pc.playerEmotionId);

                if (pc.avatarTestIntersectImg == null) {
                    pc.avatarTestIntersectImg = BitmapManager.getInstance().requireAvatarTestBitmap(p);
                }
            }
        }
        mNeedRefreshComic = true;
    }

    public void refreshComic() {
        mNeedRefreshComic = true;
        invalidate();
    }

    /**
     * Reads the alpha of one pixel in the avatar's half-size hit-test image. With an edit scale of
     * 2, a buffer touch at (400,300) divides by 4 and samples pixel (100,75).
     */
    private boolean testIntersectPlayer(int p, float x, float y) {

        int scale = 2 * RenderConst.getkEditScale();


        if (p >= mComicData.getAvatarNum()) {
            return false;
        }
        EditPlayerContext pc = mEditor.playerContext.get(p);
        Bitmap target = pc.avatarTestIntersectImg;


        if (target == null) {
            return false;
        }

        // Points outside the hit-test image count as a miss instead of raising an error in
        // getPixel.
        if (target.getWidth() <= x / scale || target.getHeight() <= y / scale) {
            return false;
        }

        int pixel = target.getPixel((int) (x / scale), (int) (y / scale));

        // A non-transparent pixel means the touch hit the avatar
        boolean result = (pixel & 0xff000000) != 0;

        return result;
    }

    /**
     * Returning true lets onTouchEvent consume the down event and receive the rest of the gesture.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        LogHelper.i(TAG, "onSingleTapUp!");

        if (mIstriggleEdit) {
        }

        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {


    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Callback from a model to request a repaint after it changes.
     */
    @Override
    public void redraw() {
        invalidate();
    }

    /**
     * A bubble still holding the default text, or any non-bubble model, is removed at once. An
     * edited bubble first shows a dialog asking whether to delete it; its delete button acts on
     * whatever is selected when it is tapped.
     */
    @Override
    public void deleteEditModel() {
        if (mSelectEditModel != null) {
            if (mSelectEditModel instanceof BubbleDraw) {
                String bubbleDefaultText = CommicApplication.getContext().getResources().getString(R
                        .string.default_bubble_text);
                String bubbleText = ((BubbleDraw)mSelectEditModel).getText();
                if (bubbleText.equals(bubbleDefaultText)) {
                    mSelectEditModel.setIsSelected(false);
                    mEditModels.remove(mSelectEditModel);
                    invalidate();
                } else {
                    String title = "是否删除气泡框？";
                    String delete = "删除";
                    String cancle = "取消";
                    AlertDialog.Builder mBuilder = new AlertDialog.Builder(CommicApplication.getsCurrentActivity());
                    mBuilder.setTitle(title);
                    mBuilder.setPositiveButton(delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mSelectEditModel.setIsSelected(false);
                            mEditModels.remove(mSelectEditModel);
                            invalidate();
                        }
                    });
                    mBuilder.setNegativeButton(cancle, null);
                    mBuilder.show();
                }
            } else {
                mSelectEditModel.setIsSelected(false);
                mEditModels.remove(mSelectEditModel);
                invalidate();
            }
        }
    }

    /**
     * Removes the selected model without confirmation, whatever its type.
     */
    @Override
    public void deleteEditModelQuietly() {
        if (mSelectEditModel != null) {
            mSelectEditModel.setIsSelected(false);
            mEditModels.remove(mSelectEditModel);
            invalidate();
        }
    }

    /**
     * At most one text dialog at a time: requestText cancels any dialog still showing before
     * building a new one.
     */
    private Dialog mEditTextDialog = null;
    /**
     * Live text from the watcher. It is applied to the selected bubble on OK or IME done, then
     * reset to empty.
     */
    private String mEditString = "";

    /**
     * Builds a bottom-anchored, full-width text dialog. Both the OK button and the IME done action
     * copy mEditString into the selected bubble and cancel the dialog, which fires the cancel
     * listener.
     */
    @Override
    @SuppressLint("InflateParams")
    public void requestText(String text) {
        if (mEditTextDialog != null && mEditTextDialog.isShowing()) {
            mEditTextDialog.cancel();
        }

        LayoutInflater inflater = LayoutInflater.from(CommicApplication.getsCurrentActivity());//获取LayoutInflater实例
        View textEntryView = inflater.inflate(R.layout.dialog_edit_text, null, false);//inflate一个布局文件,获取该View

        Button ok = (Button) textEntryView.findViewById(R.id.okButton);
        final EditText editText = (EditText) textEntryView.findViewById(R.id.editText1);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectEditModel != null) {
                    if (mSelectEditModel instanceof BubbleDraw) {
                        ((BubbleDraw) mSelectEditModel).setText(mEditString);
                    }
                    mEditString = "";
                    invalidate();
                }
                mEditTextDialog.cancel();
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (mSelectEditModel != null) {
                        if (mSelectEditModel instanceof BubbleDraw) {
                            ((BubbleDraw) mSelectEditModel).setText(mEditString);
                        }
                        mEditString = "";
                        invalidate();
                    }
                    mEditTextDialog.cancel();
                    return true;
                }
                return false;
            }
        });
        // The default bubble text opens as an empty field, so the placeholder is never edited as
        // if it were content.
        String defaultText = CommicApplication.getContext().getResources().getString(R.string.default_bubble_text);
        mEditString = "";
        if (!text.equals(defaultText)) {
            mEditString = text;
            editText.setText(text);
            editText.setSelection(text.length());
        }
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // At 20 or more characters it only shows a toast; the text is not cut, and
                // mEditString still takes the full string.
                if (s.length() >= 20) {
                    ToastUtil.showToast(CommicApplication.getContext(), R.string.toast_dialog_limit);
                }
                mEditString = s.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        mEditTextDialog = new Dialog(CommicApplication.getsCurrentActivity());
        mEditTextDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Toggles the soft keyboard on cancel, pairing with SOFT_INPUT_STATE_VISIBLE,
                // which shows it when the dialog opens.
                InputMethodManager mInputMethodManager = (InputMethodManager) CommicApplication
                        .getsCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                mInputMethodManager.toggleSoftInput(1, 0);
            }
        });
        // Window features must be requested before setContentView, so this call has to come first.
        mEditTextDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mEditTextDialog.setCanceledOnTouchOutside(true);
        ViewGroup.LayoutParams mLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mEditTextDialog.setContentView(textEntryView, mLayoutParams);
        Window dialogWindow = mEditTextDialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mEditTextDialog.show();
    }

    /**
     * Static and public, so every instance shares the values written by the latest onSizeChanged.
     */
    public static float xPositionScale;
    public static float yPositionScale;
}
