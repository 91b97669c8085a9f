/*
 * A ScrollView that reports the start and end of each touch gesture to a listener. onScrollChanged
 * records the newest and previous vertical offsets. When the finger lifts, onTouchEvent passes
 * whether the last scroll step increased the offset.
 */
package air.mobi.xy3d.comics.view.custom;

import air.mobi.xy3d.comics.CameraAlbumActivity;
import air.mobi.xy3d.comics.log.LogHelper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class AlbumScrollView extends ScrollView {

    private int mY;
    private int mOldY;
    private boolean mIsScrollUp;
    private CameraAlbumActivity.ScrollViewListener mScrollViewListener;

    public AlbumScrollView(Context context) {
        super(context);
    }

    public AlbumScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlbumScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Only the latest step is kept. A move from offset 100 to 120 gives mY 120 and mOldY 100,
        // so onGestureEnd receives true.
        mY = t;
        mOldY = oldt;
    }

    public void setListener(CameraAlbumActivity.ScrollViewListener listener) {
        this.mScrollViewListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            LogHelper.d("AlbumThumbnailCellView", "MotionEvent.ACTION_UP");
            // The listener is optional. Without one, the touch events are only logged.
            if (mScrollViewListener != null) {
                mScrollViewListener.onGestureEnd(mY > mOldY);
            }
        } else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            LogHelper.d("AlbumThumbnailCellView", "MotionEvent.ACTION_DOWN");
            if (mScrollViewListener != null) {
                mScrollViewListener.onGestureStart();
            }
        }
        // Every event still reaches ScrollView, so scrolling works as usual and the listener calls
        // are only added on top.
        return super.onTouchEvent(ev);
    }

}
