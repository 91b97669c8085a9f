package air.mobi.xy3d.comics.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Horizontally scrolling category tab row. The tab content (tabs plus indicator line) is the
 * RelativeLayout given to setSomeParam; the left and right arrows show whether more tabs lie
 * beyond either edge of the screen.
 */
public class TitlePageIndicator extends HorizontalScrollView {
    private RelativeLayout mContentLayout;
    private ImageView mLeftArrow;
    private ImageView mRightArrow;
    private Activity mActivity;
    private int mWindowWidth;

    public TitlePageIndicator(Context context) {
        super(context);
    }

    public TitlePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSomeParam(RelativeLayout contentLayout, ImageView leftArrow, ImageView rightArrow, Activity activity) {
        mContentLayout = contentLayout;
        mLeftArrow = leftArrow;
        mRightArrow = rightArrow;
        mActivity = activity;
        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        mWindowWidth = dm.widthPixels;
        showAndHideArrow(getScrollX());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        showAndHideArrow(getScrollX());
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        showAndHideArrow(l);
    }

    // Tabs narrower than the screen need no arrows; otherwise the left arrow shows once scrolled
    // away from the start and the right one until the end is reached.
    private void showAndHideArrow(int scrollX) {
        if (mContentLayout == null || mActivity.isFinishing()) {
            return;
        }
        int contentWidth = mContentLayout.getWidth();
        if (contentWidth <= mWindowWidth) {
            mLeftArrow.setVisibility(View.INVISIBLE);
            mRightArrow.setVisibility(View.INVISIBLE);
            return;
        }
        mLeftArrow.setVisibility(scrollX > 0 ? View.VISIBLE : View.INVISIBLE);
        mRightArrow.setVisibility(scrollX + getWidth() < contentWidth ? View.VISIBLE : View.INVISIBLE);
    }
}
