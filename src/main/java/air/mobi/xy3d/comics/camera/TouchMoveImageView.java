package air.mobi.xy3d.comics.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows the photo of the comic camera through a scale/translate matrix. While touch dispatch is
 * off (zoom mode) one finger drags and two fingers pinch the photo; while it is on, touches pass
 * through to the views below. The drawing cache is on, so getDrawingCache() gives what is shown.
 */
public class TouchMoveImageView extends ImageView {

    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    /** Finger distance below which a pinch is ignored. */
    private static final float MIN_SPACING = 10f;

    private Matrix mMatrix = new Matrix();
    /** Placement that revert() returns to. */
    private Matrix mBaseMatrix = new Matrix();
    private Matrix mSavedMatrix = new Matrix();
    private boolean mDispatch = true;
    private int mMode = NONE;
    private PointF mStart = new PointF();
    private PointF mMid = new PointF();
    private float mStartSpacing;

    public TouchMoveImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        setDrawingCacheEnabled(true);
    }

    public void setDispatchTouchEvent(boolean dispatch) {
        mDispatch = dispatch;
        mMode = NONE;
    }

    /**
     * Shows a new photo at full size, top offset by top, and drops any gesture in progress.
     */
    public void resetImageBitmap(Bitmap bitmap, int top) {
        mMode = NONE;
        setBitmap(bitmap, top);
    }

    /**
     * Shows the bitmap unscaled with its top-left at (0, top); this is also the revert placement.
     */
    public void setBitmap(Bitmap bitmap, int top) {
        mBaseMatrix.setTranslate(0, top);
        show(bitmap, mBaseMatrix);
    }

    /**
     * Shows a bitmap turned by deg degrees since trans was recorded: the photo keeps the centre it
     * had with its top-left at trans and keeps the current scale. (0, top) becomes the revert
     * placement.
     */
    public void setBitmap(Bitmap bitmap, int top, float[] trans, int deg) {
        float scale = getCurrentScale();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        boolean quarter = (deg / 90) % 2 != 0;
        float centerX = trans[0] + (quarter ? h : w) * scale / 2;
        float centerY = trans[1] + (quarter ? w : h) * scale / 2;
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(centerX - w * scale / 2, centerY - h * scale / 2);
        mBaseMatrix.setTranslate(0, top);
        show(bitmap, matrix);
    }

    /**
     * As setBitmap(Bitmap, int, float[], int). The flips are already in the bitmap's pixels and
     * do not move its centre.
     */
    public void setBitmap(Bitmap bitmap, int top, float[] trans, int deg, boolean scaleX, boolean scaleY) {
        setBitmap(bitmap, top, trans, deg);
    }

    /**
     * Shows a flipped bitmap in the place of the current one; a flip changes neither its size nor
     * its centre.
     */
    public void setBitmap(Bitmap bitmap, boolean flipH, boolean flipV) {
        show(bitmap, mMatrix);
    }

    public Matrix getCurrentMatrix() {
        return new Matrix(mMatrix);
    }

    /**
     * Undoes the user's drag and pinch.
     */
    public void revert() {
        mMode = NONE;
        mMatrix.set(mBaseMatrix);
        setImageMatrix(mMatrix);
    }

    private void show(Bitmap bitmap, Matrix matrix) {
        mMatrix.set(matrix);
        setImageBitmap(bitmap);
        setImageMatrix(mMatrix);
    }

    private float getCurrentScale() {
        float[] values = new float[9];
        mMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDispatch) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mSavedMatrix.set(mMatrix);
                mStart.set(event.getX(), event.getY());
                mMode = DRAG;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mStartSpacing = spacing(event);
                if (mStartSpacing > MIN_SPACING) {
                    mSavedMatrix.set(mMatrix);
                    mMid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                    mMode = ZOOM;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                mMode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mMode == DRAG) {
                    mMatrix.set(mSavedMatrix);
                    mMatrix.postTranslate(event.getX() - mStart.x, event.getY() - mStart.y);
                } else if (mMode == ZOOM) {
                    float spacing = spacing(event);
                    if (spacing > MIN_SPACING) {
                        float scale = spacing / mStartSpacing;
                        mMatrix.set(mSavedMatrix);
                        mMatrix.postScale(scale, scale, mMid.x, mMid.y);
                    }
                }
                setImageMatrix(mMatrix);
                break;
            default:
                break;
        }
        return true;
    }

    private static float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
}
