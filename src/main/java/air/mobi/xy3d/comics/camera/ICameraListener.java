package air.mobi.xy3d.comics.camera;

import android.view.MotionEvent;

/**
 * {@link Camera}监听接口。
 *
 */
public interface ICameraListener {

    /**
     * 屏幕可以触碰
     * @param event
     */
    void onTouch(MotionEvent event);

    /**
     * 对焦完成。
     */
    void onFocusComplete();

}
