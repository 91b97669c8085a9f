/*
 * An image view that shows a pannable, pinch-zoomable crop of a background bitmap and overlays
 * edit models that the user can add, select, reorder, retitle and delete. The background is drawn
 * from the bitmap region mBackgroundRect into mCanvasRectF, which covers the whole view. The
 * models are drawn on a canvas scaled by mReverseZoomRate, so they keep their coordinates in the
 * edit-space size from RenderConst. A touch-down is offered to the bubble list first, then to the
 * paster list, top-most model first; if no model claims it and the current activity is
 * CameraAlbumActivity, the gesture pans or zooms the background. The view registers with the
 * default EventBus in init and unregisters in destory, and it reacts to UIEventMsg on the main
 * thread.
 */
package air.mobi.xy3d.comics.photo;

import air.mobi.xy3d.comics.CameraAlbumActivity;
import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.edit.ActionDraw;
import air.mobi.xy3d.comics.edit.BubbleDraw;
import air.mobi.xy3d.comics.edit.EditConstants;
import air.mobi.xy3d.comics.edit.EditModel;
import air.mobi.xy3d.comics.edit.PasterDraw;
import air.mobi.xy3d.comics.edit.StoreItemDraw;
import air.mobi.xy3d.comics.event.UIEventMsg;
import air.mobi.xy3d.comics.helper.ToastHelper;
import air.mobi.xy3d.comics.helper.ToastUtil;
import air.mobi.xy3d.comics.player.Player;
import air.mobi.xy3d.comics.render.RenderConst;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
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

import de.greenrobot.event.EventBus;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class PhotoImageView extends ImageView implements EditConstants, EditModel.ContainerLisitenr {

    /**
     * Background gesture states: G_NONE means no gesture, G_DRAG means one tracked pointer pans
     * the crop, and G_ZOOM means two tracked pointers pinch it.
     */
    private static final int G_NONE = 0;
    private static final int G_DRAG = 1;
    private static final int G_ZOOM = 2;

    /**
     * Edit-space units per view pixel, the smaller of the width and height ratios computed in
     * onSizeChanged; both fields stay -1 until the view has a size.
     */
    private float mZoomRate = -1;
    private float mReverseZoomRate = -1;

    /**
     * mBackgroundBitmap is what gets painted and may be the same object as mOriginalBitmap, so
     * each recycle path checks identity before recycling.
     */
    private Bitmap mOriginalBitmap = null;
    private Bitmap mBackgroundBitmap = null;
    private Paint mBitmapPaint = null;

    /**
     * mBackgroundRect is the source crop in bitmap pixels; mCanvasRectF is the destination, always
     * the full view.
     */
    private Rect mBackgroundRect = null;
    private RectF mCanvasRectF = null;

    /**
     * Only the width and height of mMinRect are read, as the smallest crop the pinch zoom may
     * reach.
     */
    private Rect mMinRect = null;

    /**
     * List order is the draw order: the last entry is painted on top and hit-tested first.
     * mPasterModels gets only "action_" items; every other item kind goes into mBubbleModels.
     */
    private LinkedList<EditModel> mBubbleModels;
    private LinkedList<EditModel> mPasterModels;

    /**
     * Cap applied to each list on its own in addEditModel.
     */
    private int mEditModelLimitNum = 10;

    /**
     * The single selected model, or null; the methods here clear the old selection's flag before
     * they set a new one.
     */
    private EditModel mSelectEditModel = null;

    private Dialog mEditTextDialog = null;

    /**
     * Live text of the edit dialog, copied into the selected bubble when the user confirms.
     */
    private String mEditString = "";

    /**
     * Only stored and exposed through the accessors below; nothing in this class reads it.
     */
    private boolean mAddFirstAction = false;

    // multi touch
    private int mMode = G_NONE;
    /**
     * Pointer ids of the tracked fingers, -1 when a slot is free; mID1 drives dragging and both
     * together drive zooming.
     */
    private int mID1 = -1;
    private int mID2 = -1;
    private PointF mPointF1 = new PointF();
    private PointF mPointF2 = new PointF();

    /**
     * Finger distance at the previous zoom step, so each MOVE scales only by the change since the
     * last one.
     */
    private float mDistance = 0;

    public PhotoImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public PhotoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PhotoImageView(Context context) {
        super(context);
        init();
    }

    /**
     * Every constructor calls this once. The isRegistered check stops the same instance from being
     * registered with EventBus a second time.
     */
    private void init() {
        this.mBackgroundRect = new Rect();
        this.mCanvasRectF = new RectF();
        this.mMinRect = new Rect();

        this.mBitmapPaint = new Paint();
        this.mBitmapPaint.setAntiAlias(true);
        this.mBitmapPaint.setFilterBitmap(true);
        this.mBubbleModels = new LinkedList<EditModel>();
        this.mPasterModels = new LinkedList<EditModel>();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Turning the cache off and back on drops any cached image, so the next cache is built from
     * the current content.
     */
    public void setDrawingCache() {
        this.setDrawingCacheEnabled(false);
        this.setDrawingCacheEnabled(true);
    }

    /**
     * The previous original is recycled here, so callers must not keep using it. The view-sized
     * crop is a fallback; initBackgroundRect replaces it once the new bitmap is the background,
     * and it has to run after setBackgroundBitmap because it reads mBackgroundBitmap.
     */
    public void setOriginalBitmap(Bitmap bitmap) {
        if (null != this.mOriginalBitmap) {
            this.mOriginalBitmap.recycle();
        }
        this.mOriginalBitmap = bitmap;
        this.mBackgroundRect.set(0, 0, (int) this.mCanvasRectF.right, (int) this.mCanvasRectF.bottom);
        this.setBackgroundBitmap(this.mOriginalBitmap);
        this.initBackgroundRect();
    }

    public Bitmap getOriginalBitmap() {
        return this.mOriginalBitmap;
    }

    /**
     * The crop rectangle is left as it is. The old background is recycled only when it differs
     * from the original, because the original is owned and recycled separately.
     */
    public void setBackgroundBitmap(Bitmap backgoundBitmap) {
        if (this.mBackgroundBitmap != this.mOriginalBitmap && null != this.mBackgroundBitmap) {
            this.mBackgroundBitmap.recycle();
        }
        this.mBackgroundBitmap = backgoundBitmap;
        this.invalidate();
    }

    /**
     * When both fields hold the same bitmap, the isRecycled check stops the second block from
     * recycling it again.
     */
    public void clearBackground() {
        if (null != this.mBackgroundBitmap && false == this.mBackgroundBitmap.isRecycled()) {
            this.mBackgroundBitmap.recycle();
            this.mBackgroundBitmap = null;
        }

        if (null != this.mOriginalBitmap && false == this.mOriginalBitmap.isRecycled()) {
            this.mOriginalBitmap.recycle();
            this.mOriginalBitmap = null;
        }
    }

    /**
     * mCanvasRectF must be set before initBackgroundRect, which divides by its width and height.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (CommicApplication.getsCurrentActivity() instanceof CameraAlbumActivity) {
            this.mCanvasRectF.set(0, 0, w, h);
            this.mBackgroundRect.set(0, 0, w, h);
            this.initBackgroundRect();
            
            // The smaller ratio is kept so that edit space fits the view on both axes. For
            // example, with a 640x640 edit size and a 320x480 view, zoomx is 2 and zoomy is about
            // 1.33, so mZoomRate is 1.33 and mReverseZoomRate is 0.75.
            float zoomx = (float) RenderConst.getkEditWidth() / w;
            float zoomy = (float) RenderConst.getkEditHeight() / h;
            this.mZoomRate = zoomx;
            if (zoomx > zoomy) {
                this.mZoomRate = zoomy;
            }
            this.mReverseZoomRate = 1f / this.mZoomRate;
        } else {
            this.mCanvasRectF.set(0, 0, w, h);
            this.mBackgroundRect.set(0, 0, w, h);
            this.initBackgroundRect();
            
            float zoomx = (float) RenderConst.getkEditWidth() / w;
            float zoomy = (float) RenderConst.getkEditHeight() / h;
            this.mZoomRate = zoomx;
            if (zoomx > zoomy) {
                this.mZoomRate = zoomy;
            }
            this.mReverseZoomRate = 1f / this.mZoomRate;
        }
    }
    
    public boolean ismAddFirstAction() {
        return mAddFirstAction;
    }

    public void setmAddFirstAction(boolean mAddFirstAction) {
        this.mAddFirstAction = mAddFirstAction;
    }

    // comic_background 真实区域的默认大小
    private void initBackgroundRect() {
        // Without a background bitmap the crop keeps whatever it was set to before, such as the
        // view size from onSizeChanged.
        if (null != this.mBackgroundBitmap) {
            int width, height;
            // The crop takes the whole bitmap side that limits the fit and cuts the other side to
            // the view's aspect ratio. For example, a 1000x1000 bitmap in a 600x600 view gives a
            // 1000x1000 crop. mMinRect is set to half the crop, which limits zoom-in to 2x.
            if (this.mBackgroundBitmap.getHeight() * this.mCanvasRectF.width() >= this.mBackgroundBitmap.getWidth() * this.mCanvasRectF.height()) {
                width = this.mBackgroundBitmap.getWidth();
                // The crop is anchored at the bitmap's top-left corner, not centred. A 1000x2000
                // bitmap in a 600x300 view gives 2000*600 >= 1000*300, so the crop is 1000 wide
                // and 1000*300/600 = 500 tall.
                height = (int) (this.mBackgroundBitmap.getWidth() * this.mCanvasRectF.height() / this.mCanvasRectF.width());
                this.mBackgroundRect.set(0, 0, width, height);
            } else {
                // For a 2000x1000 bitmap in a 300x600 view, 1000*300 < 2000*600, so the height
                // stays 1000 and the width is 1000*300/600 = 500.
                width = (int) (this.mBackgroundBitmap.getHeight() * this.mCanvasRectF.width() / this.mCanvasRectF.height());
                height = this.mBackgroundBitmap.getHeight();
                this.mBackgroundRect.set(0, 0, width, height);
            }
            // 缩放的最小区域
            this.mMinRect.set(0, 0, this.mBackgroundRect.width() / 2, this.mBackgroundRect.height() / 2);
        }
    }

    /**
     * super.onDraw is not called, so only mBackgroundBitmap is painted, not any drawable set
     * through the ImageView API. The models come after the background so they appear over it, and
     * save/restore keeps their scale away from later drawing.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        this.drawBackground(canvas);

        canvas.save();
        canvas.scale(this.mReverseZoomRate, this.mReverseZoomRate);
        this.drawEditModel(canvas);
        canvas.restore();
    }

    /**
     * Paster-list items are painted first, so every bubble-list item appears above every action
     * item.
     */
    private void drawEditModel(Canvas canvas) {
        for (EditModel editMode : this.mPasterModels) {
            editMode.draw(canvas);
        }

        for (EditModel editMode : this.mBubbleModels) {
            editMode.draw(canvas);
        }
    }

    /**
     * The crop has the view's aspect ratio, so stretching it over the full view does not distort
     * it.
     */
    private void drawBackground(Canvas canvas) {
        if (null != this.mBackgroundBitmap) {
            canvas.drawBitmap(this.mBackgroundBitmap, this.mBackgroundRect, this.mCanvasRectF, this.mBitmapPaint);
        }
    }

    /**
     * Returning true for every action keeps the whole gesture coming to this view. Only
     * ACTION_DOWN chooses the target; each later action goes to that chosen model, or else to the
     * background handler.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        EditModel editModel;
        EditModel preSelectEditModel;
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // The previous selection is deselected only once a new hit is found, or at the end
            // when nothing was hit.
            preSelectEditModel = this.mSelectEditModel;
            this.mSelectEditModel = null;
            // Scanning from the end gives the top-most bubble the first chance; each model's
            // onTouchEvent acts as its hit test and also receives the DOWN event.
            for (int i = this.mBubbleModels.size() - 1; i >= 0; i--) {
                editModel = mBubbleModels.get(i);
                if (editModel.onTouchEvent(event)) {
                    if (null != preSelectEditModel) {
                        preSelectEditModel.setIsSelected(false);
                    }
                    this.mSelectEditModel = editModel;
                    this.mSelectEditModel.setIsSelected(true);
                    break;
                }
            }
            // 但当前没有点中泡泡,让表情选中(从下往上点中)
            if (null == mSelectEditModel) {
                // Pasters are checked only when no bubble claimed the touch, so bubbles always win
                // where they overlap.
                for (int i = this.mPasterModels.size() - 1; i >= 0; i--) {
                    editModel = mPasterModels.get(i);
                    if (editModel.onTouchEvent(event)) {
                        if (null != preSelectEditModel) {
                            preSelectEditModel.setIsSelected(false);
                        }

                        this.mSelectEditModel = editModel;
                        this.mSelectEditModel.setIsSelected(true);
                        break;
                    }
                }
                // 改变表情的绘制顺序
                if (null != mSelectEditModel) {
                    // Moving the hit item to the end makes it draw on top and be hit-tested first
                    // next time.
                    this.mPasterModels.remove(mSelectEditModel);
                    this.mPasterModels.addLast(mSelectEditModel);
                } else if (null != preSelectEditModel) {
                    preSelectEditModel.setIsSelected(false);
                }
            } else {
                // 改变绘制顺序
                this.mBubbleModels.remove(mSelectEditModel);
                // Same reordering for a hit bubble, which then draws above the other bubbles.
                this.mBubbleModels.addLast(mSelectEditModel);
            }
            
            // Outside CameraAlbumActivity, a touch on empty space only clears the selection and
            // never moves the background.
            if (null == mSelectEditModel) {
                // 编辑图片
                if (CommicApplication.getsCurrentActivity() instanceof CameraAlbumActivity) {
                    this.backgroundOnTouchEvent(event);
                }
            }
            this.invalidate();
            break;
        case MotionEvent.ACTION_UP:
            if (null != mSelectEditModel) {
                this.mSelectEditModel.onTouchEvent(event);
            } else {
                // 编辑图片
                if (CommicApplication.getsCurrentActivity() instanceof CameraAlbumActivity) {
                    this.backgroundOnTouchEvent(event);
                }
            }
            break;
        case MotionEvent.ACTION_MOVE:
            // Each move of a selected model redraws at once; background moves redraw themselves
            // through moveBackground.
            if (null != mSelectEditModel) {
                this.mSelectEditModel.onTouchEvent(event);
                this.invalidate();
            } else {
                // 编辑图片
                if (CommicApplication.getsCurrentActivity() instanceof CameraAlbumActivity) {
                    this.backgroundOnTouchEvent(event);
                }
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            if (null != mSelectEditModel) {
                this.mSelectEditModel.onTouchEvent(event);
            } else {
                // 编辑图片
                if (CommicApplication.getsCurrentActivity() instanceof CameraAlbumActivity) {
                    this.backgroundOnTouchEvent(event);
                }
            }
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            // A second finger goes to the selected model, so a model can run its own multi-touch
            // handling.
            if (null != mSelectEditModel) {
                this.mSelectEditModel.onTouchEvent(event);
            } else {
                // 编辑图片
                if (CommicApplication.getsCurrentActivity() instanceof CameraAlbumActivity) {
                    this.backgroundOnTouchEvent(event);
                }
            }
            break;
        case MotionEvent.ACTION_POINTER_UP:
            if (null != mSelectEditModel) {
                this.mSelectEditModel.onTouchEvent(event);
            } else {
                // 编辑图片
                if (CommicApplication.getsCurrentActivity() instanceof CameraAlbumActivity) {
                    this.backgroundOnTouchEvent(event);
                }
            }
            break;
        default:
            break;
        }
        return true;
    }

    /**
     * Tracks up to two pointers, starting with a drag on DOWN and switching to zoom when a second
     * finger lands during a drag.
     */
    private void backgroundOnTouchEvent(MotionEvent event) {
        // 编辑图片
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            this.mID1 = event.getPointerId(0);
            this.mPointF1.set(event.getX(), event.getY());
            this.mMode = G_DRAG;
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            this.mMode = G_NONE;
            this.mID2 = -1;
            this.mID1 = -1;
            break;

        case MotionEvent.ACTION_MOVE:
            if (G_DRAG == this.mMode) {
                for (int i = 0; i < event.getPointerCount(); i++) {
                    if (this.mID1 == event.getPointerId(i)) {
                        float x = event.getX(i);
                        float y = event.getY(i);
                        // The delta is old minus new, so the crop moves against the finger and the
                        // picture follows it. A finger going from x=100 to x=110 calls
                        // moveBackground(-10, 0).
                        this.moveBackground((int) (this.mPointF1.x - x), (int) (this.mPointF1.y - y));
                        this.mPointF1.set(event.getX(i), event.getY(i));
                        break;
                    }
                }
            } else if (G_ZOOM == this.mMode) {
                // Both tracked positions are refreshed before the distance is measured; untracked
                // extra pointers are ignored.
                for (int i = 0; i < event.getPointerCount(); i++) {
                    if (this.mID1 == event.getPointerId(i)) {
                        this.mPointF1.set(event.getX(i), event.getY(i));
                    } else if (this.mID2 == event.getPointerId(i)) {
                        this.mPointF2.set(event.getX(i), event.getY(i));
                    }
                }

                float tmpDistance = PointF.length(this.mPointF1.x - this.mPointF2.x, this.mPointF1.y - this.mPointF2.y);
                // A ratio above 1 means the fingers spread apart and zooms in. A distance going
                // from 200 to 220 gives 1.1, which shrinks the crop by that factor.
                float tmpMultiple = tmpDistance / this.mDistance;
                this.scaleBackground(tmpMultiple);
                this.mDistance = tmpDistance;
            }
            break;

        case MotionEvent.ACTION_POINTER_DOWN:
            // Zoom starts only from a drag; a third finger during a zoom leaves the mode unchanged
            // and is not tracked.
            if (G_DRAG == this.mMode) {
                this.mID2 = event.getPointerId(event.getActionIndex());
                this.mPointF2.set(event.getX(event.getActionIndex()), event.getY(event.getActionIndex()));
                this.mDistance = PointF.length(this.mPointF1.x - this.mPointF2.x, this.mPointF1.y - this.mPointF2.y);
                this.mMode = G_ZOOM;
            }

            break;

        case MotionEvent.ACTION_POINTER_UP:
            int tmpID = event.getPointerId(event.getActionIndex());

            // When the first finger lifts, the second takes its place and its last position
            // becomes the drag anchor, so panning goes on without a jump.
            if (tmpID == this.mID1) {
                this.mID1 = this.mID2;
                this.mID2 = -1;
                this.mPointF1.set(this.mPointF2);
                this.mMode = G_DRAG;
            } else if (tmpID == this.mID2) {
                this.mID2 = -1;
                this.mMode = G_DRAG;
            }
            break;
        default:
            break;
        }
    }

    /**
     * The crop size is divided by the multiple. It is clamped between mMinRect and the bitmap
     * size, first by width and then by height, and each clamp recomputes the other side from the
     * view's aspect ratio. A 1000x500 crop, a 600x300 view and a multiple of 1.25 give 800x400,
     * well above the 500x250 minimum.
     */
    private void scaleBackground(float multiple) {
        if (null != this.mBackgroundBitmap) {
            float width = this.mBackgroundRect.width();
            float height = this.mBackgroundRect.height();
            width = width / multiple;
            height = height / multiple;
            if (width > this.mBackgroundBitmap.getWidth()) {
                width = (float) this.mBackgroundBitmap.getWidth();
                height = width * this.mCanvasRectF.height() / this.mCanvasRectF.width();
            } else if (width < this.mMinRect.width()) {
                width = (float) this.mMinRect.width();
                height = width * this.mCanvasRectF.height() / this.mCanvasRectF.width();
            }
            if (height > this.mBackgroundBitmap.getHeight()) {
                height = (float) this.mBackgroundBitmap.getHeight();
                width = height * this.mCanvasRectF.width() / this.mCanvasRectF.height();
            } else if (height < this.mMinRect.height()) {
                height = (float) this.mMinRect.height();
                width = height * this.mCanvasRectF.width() / this.mCanvasRectF.height();
            }

            // Insetting by half the size change on each side keeps the crop centred. In the
            // example above, dx = 100 and dy = 50, so a crop at 0..1000 becomes 100..900.
            int dx = (int) ((this.mBackgroundRect.width() - width) / 2);
            int dy = (int) ((this.mBackgroundRect.height() - height) / 2);

            this.mBackgroundRect.inset(dx, dy);

            // A zero move reuses the edge clamping to pull a grown crop back inside the bitmap.
            this.moveBackground(0, 0);
        }
    }

    private void moveBackground(int x, int y) {
        if (null != this.mBackgroundBitmap) {
            // Converts view pixels to bitmap pixels with the crop-to-view ratio: a 1000-wide crop
            // in a 500-pixel view turns a 10-pixel drag into 20 bitmap pixels.
            int dx = (int) (x * (this.mBackgroundRect.width() / this.mCanvasRectF.width()));
            int dy = (int) (y * (this.mBackgroundRect.height() / this.mCanvasRectF.height()));
            this.mBackgroundRect.offset(dx, dy);

            // Left and top are pushed to 0 first, then right and bottom are pulled back; this
            // keeps the crop inside the bitmap as long as the crop is no larger than the bitmap.
            if (this.mBackgroundRect.left < 0) {
                this.mBackgroundRect.offset(this.mBackgroundRect.left * -1, 0);
            }

            if (this.mBackgroundRect.top < 0) {
                this.mBackgroundRect.offset(0, this.mBackgroundRect.top * -1);
            }

            if (this.mBackgroundRect.right > this.mBackgroundBitmap.getWidth()) {
                this.mBackgroundRect.offset(this.mBackgroundBitmap.getWidth() - this.mBackgroundRect.right, 0);
            }

            if (this.mBackgroundRect.bottom > this.mBackgroundBitmap.getHeight()) {
                this.mBackgroundRect.offset(0, this.mBackgroundBitmap.getHeight() - this.mBackgroundRect.bottom);
            }
            this.invalidate();
        }
    }

    /**
     * When the selection is not an ActionDraw, the last item in mPasterModels, which is the
     * top-most, becomes the selection. With no pasters the call does nothing, so the cast below
     * only ever sees an ActionDraw.
     */
    public void changeEmotion(String id) {
        // 如果当前先不是选中表情。则从后面选中最后一个表情
        if (this.mSelectEditModel instanceof ActionDraw) {
        } else if (this.mPasterModels.size() > 0) {
            if (null != this.mSelectEditModel) {
                this.mSelectEditModel.setIsSelected(false);
            }
            this.mSelectEditModel = this.mPasterModels.getLast();
            this.mSelectEditModel.setIsSelected(true);
        } else {
            return;
        }
        ((ActionDraw) this.mSelectEditModel).changeEmotion(id);
    }

    /**
     * Has no effect unless the current selection is an ActionDraw.
     */
    public void changePlayer(Player player) {
        if (this.mSelectEditModel instanceof ActionDraw) {
            ((ActionDraw) this.mSelectEditModel).changePlayer(player);
        }
    }

    /**
     * The id prefix chooses the type, the list and the limit message, and the prefix is removed
     * before the rest reaches the constructor. Only "action_" ids count toward the paster limit;
     * "bubble_", "paster_" and "storeItem_" all count toward the bubble limit.
     */
    public void addEditModel(String id) {
        if (id.startsWith("action_")) {
            if (this.mPasterModels.size() >= this.mEditModelLimitNum) {
                ToastHelper.makeText(getContext(), R.string.reach_paster_num_limit).show();
                return;
            }

        } else {
            if (this.mBubbleModels.size() >= this.mEditModelLimitNum) {
                ToastHelper.makeText(getContext(), R.string.reach_bubble_num_limit).show();
                return;
            }
        }

        EditModel model = null;
        if (id.startsWith("bubble_")) {
            model = new BubbleDraw(id.replace("bubble_", ""));
        } else if (id.startsWith("paster_")) {
            model = new PasterDraw(id.replace("paster_", ""));
        } else if (id.startsWith("action_")) {
            model = new ActionDraw(id.replace("action_", ""));
        } else if (id.startsWith("storeItem_")) {
            model = new StoreItemDraw(id.replace("storeItem_", ""));
        }

        // The container link lets the model call redraw, deleteEditModel and requestText on this
        // view.
        model.setContainer(this);

        if (id.startsWith("action_")) {
            // New items start at the view centre in edit-space units, moved 10 units right and 10
            // up for each item already in the list so they do not stack exactly. With a 320x480
            // view, mZoomRate 2 and three pasters, the start is (350, 450). This needs
            // onSizeChanged to have run, since mZoomRate is -1 before that.
            model.initParam(this.mZoomRate, this.getWidth() * this.mZoomRate / 2 + 10 * this.mPasterModels.size(), this.getHeight()
                    * this.mZoomRate / 2 - 10 * this.mPasterModels.size());
            Log.i("Lwe", "addEditModel: " + mZoomRate + "width: " + this.getWidth());
            this.mPasterModels.add(model);
        } else {
            model.initParam(this.mZoomRate, this.getWidth() * this.mZoomRate / 2 + 10 * this.mBubbleModels.size(), this.getHeight()
                    * this.mZoomRate / 2 - 10 * this.mBubbleModels.size());
            this.mBubbleModels.add(model);
        }

        // The new model becomes the only selected one.
        if (null != this.mSelectEditModel) {
            this.mSelectEditModel.setIsSelected(false);
        }
        model.setIsSelected(true);
        this.mSelectEditModel = model;
        this.invalidate();
    }

    /**
     * Redraws only when a selection was actually cleared.
     */
    public void cancelSelect() {
        if (null != this.mSelectEditModel) {
            this.mSelectEditModel.setIsSelected(false);
            this.mSelectEditModel = null;
            this.invalidate();
        }
    }

    /**
     * Collects the account ids of non-user players in ActionDraw items and joins them with "#",
     * but only when the user's own player is also present; otherwise the result is an empty
     * string. The set removes repeated ids, and the order follows HashSet iteration, not
     * placement: me, A, B, A gives "A#B" or "B#A".
     */
    public String getInteractionUserIds() {
        StringBuilder builder = new StringBuilder();
        boolean hasMe = false;
        boolean hasFriends = false;
        Set<String> ids = new HashSet<String>();
        for (EditModel model : this.mPasterModels) {
            if (!(model instanceof ActionDraw)) {
                continue;
            }

            Player player = ((ActionDraw) model).getPlayer();
            if (null == player) {
                continue;
            }

            if (player.isUserPlayer()) {
                hasMe = true;
            } else {
                hasFriends = true;
                ids.add(player.getAccountId());
            }
        }

        // has me and friends, be a social comic sure.
        if (hasMe && hasFriends) {
            for (String string : ids) {
                builder.append(string);
                builder.append("#");
            }
            // hasFriends means at least one id was appended, so there is always a trailing "#"
            // here to remove.
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }

    /**
     * Skips recycling the background when it is the original, so the shared bitmap is recycled
     * just once. It also clears both model lists and unregisters from EventBus.
     */
    public void destory() {
        if (null != this.mBackgroundBitmap && this.mBackgroundBitmap != this.mOriginalBitmap) {
            this.mBackgroundBitmap.recycle();
            this.mBackgroundBitmap = null;
        }
        if (null != this.mOriginalBitmap) {
            this.mOriginalBitmap.recycle();
            this.mOriginalBitmap = null;
        }

        this.mBubbleModels.clear();
        this.mPasterModels.clear();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Container callback that models use to ask for a repaint.
     */
    @Override
    public void redraw() {
        this.invalidate();
    }

    @Override
    public void deleteEditModel() {
        if (null != this.mSelectEditModel) {
            if (this.mSelectEditModel instanceof BubbleDraw) {
                final BubbleDraw bubble = (BubbleDraw) this.mSelectEditModel;
                // A bubble still holding the default text is removed without asking; a bubble with
                // user text asks for confirmation first.
                if (bubble.getText()
                      .equals(CommicApplication.getContext()
                      .getResources()
                      .getString(R.string.default_bubble_text))) {
                    this.mSelectEditModel.setIsSelected(false);
                    this.mBubbleModels.remove(this.mSelectEditModel);
                    this.invalidate();
                } else {
                    AlertDialog.Builder mBuilder = new AlertDialog.Builder(CommicApplication.getsCurrentActivity());
                    mBuilder.setTitle(this.getResources().getString(R.string.del_bubble));
                    mBuilder.setPositiveButton(this.getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PhotoImageView.this.mSelectEditModel.setIsSelected(false);
                            PhotoImageView.this.mBubbleModels.remove(PhotoImageView.this.mSelectEditModel);
                            PhotoImageView.this.invalidate();
                        }
                    });
                    mBuilder.setNegativeButton(this.getResources().getString(R.string.no), null);
                    mBuilder.show();
                }
            } else {
                this.mSelectEditModel.setIsSelected(false);
                // ActionDraw items live in mPasterModels and every other kind in mBubbleModels,
                // matching where addEditModel put them.
                if (this.mSelectEditModel instanceof ActionDraw) {
                    this.mPasterModels.remove(this.mSelectEditModel);
                } else {
                    this.mBubbleModels.remove(this.mSelectEditModel);
                }
                this.invalidate();
            }
        }
    }

    // 删除选中的模型,不弹出对话框
    @Override
    public void deleteEditModelQuietly() {
        // Uses the same list routing as deleteEditModel.
        if (null != this.mSelectEditModel) {
            this.mSelectEditModel.setIsSelected(false);
            if (this.mSelectEditModel instanceof ActionDraw) {
                this.mPasterModels.remove(this.mSelectEditModel);
            } else {
                this.mBubbleModels.remove(this.mSelectEditModel);
            }
            this.invalidate();
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public void requestText(String text) {
        // Any open edit dialog is cancelled first, so only one is shown at a time.
        if (null != mEditTextDialog && mEditTextDialog.isShowing()) {
            mEditTextDialog.cancel();
        }
        View view = LayoutInflater.from(CommicApplication.getsCurrentActivity()).inflate(R.layout.dialog_edit_text, null, false);
        final Button okButton = (Button) view.findViewById(R.id.okButton);
        final EditText editText = (EditText) view.findViewById(R.id.editText1);
        okButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The OK button and the IME Done action below do the same work: copy mEditString
                // into a selected BubbleDraw, reset the buffer and close the dialog.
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
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (mSelectEditModel != null) {
                        if (mSelectEditModel instanceof BubbleDraw) {
                            ((BubbleDraw) mSelectEditModel).setText(mEditString);
                        }
                        mEditString = "";

                        invalidate();
                    }
                    mEditTextDialog.cancel();
                    handled = true;
                }
                return handled;
            }
        });
        // The buffer is reset so text from an earlier session is not carried over. The default
        // bubble text is not prefilled, so the user starts with an empty field.
        mEditString = "";
        if (!text.equals(CommicApplication.getContext().getResources().getString(R.string.default_bubble_text))) {
            // The watcher is attached only after this prefill, so mEditString is set here by hand;
            // otherwise confirming without typing would store an empty string.
            mEditString = text;
            editText.setText(text);
            editText.setSelection(text.length());
        }

        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // At 20 or more characters this only shows a warning on each change; the text is
                // not cut here.
                if (s.length() >= 20) {
                    // show toast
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
                // toggleSoftInput flips the keyboard state; since the window requests
                // SOFT_INPUT_STATE_VISIBLE, this hides the keyboard that the dialog opened.
                InputMethodManager imm = (InputMethodManager) CommicApplication.getsCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        });
        // Android needs window features requested before setContentView, so this call has to stay
        // first.
        mEditTextDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mEditTextDialog.setCanceledOnTouchOutside(true);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mEditTextDialog.setContentView(view, params);

        Window window = mEditTextDialog.getWindow();
        // The dialog is pinned to the bottom, full width, so it sits above the keyboard.
        window.setGravity(Gravity.BOTTOM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mEditTextDialog.show();
    }

    /**
     * greenrobot EventBus delivers events to this method on the main thread, based on its name.
     * Both handled cases dereference mSelectEditModel, so they need a selection to exist when the
     * event is posted.
     */
    public void onEventMainThread(UIEventMsg event) {
        switch (event.id) {
        case PHOTOIMAGEVIEW_REDRAW:
            mSelectEditModel.setIsSelected(true);
            mSelectEditModel.setContainer(this);

            redraw();
            break;
        case PHOTOIMAGEVIEW_CHANGE_EMOTION_CANCEL:
            mSelectEditModel.setIsSelected(true);
            mSelectEditModel.setContainer(this);

            // The event's subSequence is turned into a string and used as the emotion id, which
            // goes to the selected ActionDraw or to the top-most one.
            changeEmotion(event.subSequence + "");
            redraw();
            break;
        default:
            break;
        }
    }
}
