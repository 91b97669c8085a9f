/*
 * Keeps the running state of the rotate and flip steps applied to a photo: net rotation, a flag
 * per flipped axis, the last filter id and the product of every step matrix. RotateOperate updates
 * it once per step and asks isRevert whether the photo is back to its original orientation.
 */
package air.mobi.xy3d.comics.camera.pic;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.log.LogHelper;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * 用于记录图片操作步骤
 */
public class PicRecorder {
    private static final String TAG = PicRecorder.class.getSimpleName();

    private int mRotation;
    private boolean mIsScaleX;
    private boolean mIsScaleY;
    private int mCurrentProcess;

    private Matrix mMatrix = new Matrix();

    /**
     * Scales to the screen width and keeps the aspect ratio: a 2000x1500 source on a 1080 wide
     * screen gives 1080x810.
     */
    public Bitmap InitialPic(Bitmap src) {
        int width = CommicApplication.ScreenWidth;
        int height = (int) ((float) CommicApplication.ScreenWidth * src.getHeight() / src.getWidth());
        return Bitmap.createScaledBitmap(src, width, height, true);
    }

    /**
     * mRotation stays strictly between -360 and 360: 270 plus 90 wraps to 0, and -270 plus -90
     * also to 0.
     */
    public void setRotate(int angle, Matrix matrix) {
        if (matrix != null) {
            matrix.setRotate(angle);
        }
        mRotation += angle;
        if (mRotation >= 360) {
            mRotation -= 360;
        }
        if (mRotation <= -360) {
            mRotation += 360;
        }
        LogHelper.i(TAG, "setRotate: " + mRotation);
    }

    /**
     * Each true flag toggles its axis, so two horizontal flips cancel out.
     */
    public void setScale(boolean isScaleX, boolean isScaleY, Matrix matrix) {
        if (isScaleX) {
            if (matrix != null) {
                matrix.setScale(-1, 1);
            }
            mIsScaleX = !mIsScaleX;
        }

        if (isScaleY) {
            if (matrix != null) {
                matrix.setScale(1, -1);
            }
            mIsScaleY = !mIsScaleY;
        }
        LogHelper.i(TAG, "setScale mIsScaleX: " + mIsScaleX + " mIsScaleY: " + mIsScaleY);
    }

    public void picProcess(int processId) {
        mCurrentProcess = processId;
    }

    public int getProcess() {
        return mCurrentProcess;
    }

    /**
     * Sets matrix to undo the recorded state, flips first and then the opposite rotation, e.g.
     * scale(-1, 1) then -90 for a flipped 90, and clears rotation and flags but keeps the
     * accumulated matrix.
     */
    public void revert(Matrix matrix) {
        LogHelper.d(TAG, "mRotatioin: " + mRotation + " mIsScaleX: " + mIsScaleX + " mIsScaleY: " + mIsScaleY);
        if (mIsScaleX) {
            if (mIsScaleY) {
                matrix.setScale(-1, -1);
            } else {
                matrix.setScale(-1, 1);
            }
            mIsScaleX = false;
            mIsScaleY = false;
        } else {
            if (mIsScaleY) {
                matrix.setScale(1, -1);
            }
            mIsScaleY = false;
        }

        if (mRotation != 0) {
            matrix.postRotate(-mRotation);
            mRotation = 0;
        }
    }

    /**
     * Returns the x and y scale signs, e.g. {-1, 1} when only the horizontal flip is on.
     */
    public float[] getScaleArray() {
        float[] values = new float[]{
                1f, 1f
        };
        if (mIsScaleX) {
            if (mIsScaleY) {
                values[0] = -1f;
                values[1] = -1f;
            } else {
                values[0] = -1f;
                values[1] = 1f;
            }
        } else {
            if (mIsScaleY) {
                values[0] = 1f;
                values[1] = -1f;
            }
        }
        return values;
    }

    public int getRotation() {
        return mRotation;
    }

    public void clean() {
        mRotation = 0;
        mIsScaleX = false;
        mIsScaleY = false;
        mMatrix.reset();
    }

    /**
     * postConcat applies the new step after all earlier ones.
     */
    public void operateMatrix(Matrix matrix) {
        mMatrix.postConcat(matrix);
    }

    public Matrix getMatrix() {
        return mMatrix;
    }

    /**
     * Only rotation and flips count; the accumulated matrix is not checked.
     */
    public boolean isRevert() {
        return mRotation == 0 && !mIsScaleX && !mIsScaleY;
    }

    public boolean isScaleX() {
        return mIsScaleX;
    }

    public boolean isScaleY() {
        return mIsScaleY;
    }
}
