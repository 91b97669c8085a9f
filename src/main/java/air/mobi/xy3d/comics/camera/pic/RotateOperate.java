/*
 * Turns rotate and flip request codes into a single-step Matrix for PicMgr, recording each step in
 * a PicRecorder. operate builds the step and appends it to the recorder; getMatrix returns it
 * unless the recorded rotation and flips are back to none, which PicMgr reads as a cue to reuse
 * the original bitmap. It also holds the view translation and rotation captured by setCoor for the
 * handler's view updates.
 */
package air.mobi.xy3d.comics.camera.pic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public class RotateOperate implements IPicOperate {
    /**
     * Set once by setCoor and kept until clearCoor; coordinates holds the captured x and y
     * translation.
     */
    private boolean mHasSetCoor = false;
    private int mCoorSetDegree = 0;
    private float coordinates[] = new float[2];

    private Matrix mMatrix = new Matrix();

    private PicRecorder mPicOp = new PicRecorder();

    @Override
    public void operate(int requestCode, Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Reset so only this step is returned; an unknown code leaves the identity and records
        // nothing.
        mMatrix.reset();
        switch (requestCode) {
            case IPicOperate.PIC_PROCESS_ROTATE1:
                mMatrix.setRotate(90, w / 2, h / 2);
                mPicOp.setRotate(90, null);
                break;
            case IPicOperate.PIC_PROCESS_ROTATE2:
                mMatrix.setRotate(-90, w / 2, h / 2);
                mPicOp.setRotate(-90, null);
                break;
            case IPicOperate.PIC_PROCESS_ROTATE3:
                mMatrix.setScale(-1, 1);
                mPicOp.setScale(true, false, null);
                break;
            case IPicOperate.PIC_PROCESS_ROTATE4:
                mMatrix.setScale(1, -1);
                mPicOp.setScale(false, true, null);
                break;
            default:
                break;
        }
        generateMatrix();
    }

    @Override
    public void setMatrix(Matrix matrix) {
    }

    @Override
    public Matrix getMatrix() {
        return mPicOp.isRevert() ? null : mMatrix;
    }

    @Override
    public Bitmap revert(Bitmap bitmap) {
        return null;
    }

    public boolean isOriginal() {
        return mPicOp.isRevert();
    }

    private void generateMatrix() {
        mPicOp.operateMatrix(mMatrix);
    }

    public void clean() {
        mPicOp.clean();
    }

    /**
     * Only the first call after clearCoor reads the view matrix, so later steps keep the
     * translation and rotation from before the first edit.
     */
    public void setCoor(Matrix matrix) {
        if(!mHasSetCoor) {
            float[] values = new float[9];
            matrix.getValues(values);
            coordinates[0] = values[Matrix.MTRANS_X];
            coordinates[1] = values[Matrix.MTRANS_Y];
            mCoorSetDegree = mPicOp.getRotation();
            mHasSetCoor = true;
        }
    }

    public void clearCoor() {
        coordinates[0] = 0;
        coordinates[1] = 0;
        mHasSetCoor = false;
    }

    public int getCoorSetDegree() {
        return mCoorSetDegree;
    }

    /**
     * 旋转图片在原来的画布上面计算旋转后的位置
     *
     * @param bitmap
     * @param orientationDegree
     */
    Bitmap adjustPhotoRotation(Bitmap bitmap, int orientationDegree) {
        Matrix matrix = new Matrix();
        matrix.setRotate(orientationDegree,
                (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
        float targetX, targetY;
        // For 90 the image origin is moved to (height, 0), for -90 or 270 to (0, width), and for
        // any other angle to (height, width). With 200x100 at 90, rotating about (100, 50) puts the
        // origin at (150, -50), and the shift of (-50, 50) moves it to (100, 0).
        targetX = (orientationDegree == -90 || orientationDegree == 270) ? 0 : bitmap.getHeight();
        if (orientationDegree == 90) {
            targetY = 0;
        } else {
            targetY = bitmap.getWidth();
        }

        //坐标矫正
        float[] values = new float[9];
        matrix.getValues(values);
        float[] coor = {values[2], values[5]};

        matrix.postTranslate(targetX - coor[0], targetY - coor[1]);

        // Width and height are swapped to hold the quarter-turned image.
        final Bitmap canvasBitmap = Bitmap.createBitmap(bitmap.getHeight(), bitmap.getWidth(),
                Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        Canvas canvas = new Canvas(canvasBitmap);
        canvas.drawBitmap(bitmap, matrix, paint);

        return canvasBitmap;
    }

    /**
     * Returns the live array, so clearCoor also zeroes what a caller holds.
     */
    public float[] rotateTransition() {
        return coordinates;
    }


    public int getRotate() {
        return mPicOp.getRotation();
    }

    public boolean isScaleX() {
        return mPicOp.isScaleX();
    }

    public boolean isScaleY() {
        return mPicOp.isScaleY();
    }
}
