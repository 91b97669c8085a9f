package air.mobi.xy3d.comics.create2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The vertical colour swatch column of the avatar editor. It reports every scroll to its
 * listener, which shows or hides the up and down arrows.
 */
public class ColorScrollView extends ScrollView {
    private ScrollChangedListener mListener;

    public ColorScrollView(Context context) {
        super(context);
    }

    public ColorScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedListener(ScrollChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mListener != null) {
            mListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    public interface ScrollChangedListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }
}
