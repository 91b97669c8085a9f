/*
 * Declares the request codes for photo edits and the contract of an edit step, which takes a code
 * and a bitmap, exposes a Matrix and can revert a bitmap.
 */
package air.mobi.xy3d.comics.camera.pic;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * 该接口有两类操作
 * 1、处理效果处理。
 * 2、几何处理。/ps：缩放和旋转为例
 */
public interface IPicOperate {
    public final int PIC_PROCESS = 1;
    public final int PIC_ROTATE = 2;

    /**
     * Negative, so they never clash with PIC_PROCESS and PIC_ROTATE, which share the same handler
     * switch in PicMgr.
     */
    public final int PIC_PROCESS_ROTATE1 = -1001;//顺时针90度
    public final int PIC_PROCESS_ROTATE2 = -1002;//逆时针90度
    public final int PIC_PROCESS_ROTATE3 = -1003;//水平翻转
    public final int PIC_PROCESS_ROTATE4 = -1004;//垂直翻转
    public final int PIC_PROCESS_ROTATE_REVERT = -1005;//旋转原图
    public final int PIC_PROCESS_ZOOM_REVERT = -1006;//缩放还原
    public final int PIC_PROCESS_REVERT = -1007;//全部还原

    public void operate(int requestCode, Bitmap bitmap);

    public Matrix getMatrix();

    public void setMatrix(Matrix matrix);

    public Bitmap revert(Bitmap bitmap);
}
