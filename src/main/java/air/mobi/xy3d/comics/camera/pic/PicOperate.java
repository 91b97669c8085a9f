/*
 * Implements IPicOperate with no effect: operate and setMatrix do nothing and getMatrix and revert
 * return null, so PicMgr's call to operate changes nothing.
 */
package air.mobi.xy3d.comics.camera.pic;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class PicOperate implements IPicOperate{
    private Bitmap mTempBitmap;
    private int mProcessId;

    @Override
    public void operate(int requestCode, Bitmap bitmap) {

    }

    @Override
    public Matrix getMatrix() {
        return null;
    }

    @Override
    public void setMatrix(Matrix matrix) {

    }

    @Override
    public Bitmap revert(Bitmap bitmap) {
        return null;
    }
}
