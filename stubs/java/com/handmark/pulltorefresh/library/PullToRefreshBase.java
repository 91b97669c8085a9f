// Stand-in for the handmark pull-to-refresh base: a view with a footer; pulling past the end of
// the view and releasing calls onRefresh until onRefreshComplete.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED, PULL_FROM_END
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    protected final T mRefreshableView;
    private final LinearLayout mFooter;
    private final TextView mLabel;
    private final TextView mUpdatedLabel;
    private final int mTouchSlop;
    private final float mThreshold;
    private CharSequence mPullLabel = "Pull to refresh";
    /**
     * The library has more modes and defaults to pull-from-start; here pulling starts off.
     */
    private Mode mMode = Mode.DISABLED;
    private OnRefreshListener<T> mListener;
    private boolean mRefreshing;
    private boolean mDragging;
    private float mStartY;
    private float mPull;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mThreshold = 64 * getResources().getDisplayMetrics().density;
        mRefreshableView = createRefreshableView(context);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        mFooter = new LinearLayout(context);
        mFooter.setOrientation(VERTICAL);
        mFooter.setGravity(Gravity.CENTER_HORIZONTAL);
        mLabel = new TextView(context);
        mUpdatedLabel = new TextView(context);
        mUpdatedLabel.setVisibility(GONE);
        mFooter.addView(mLabel);
        mFooter.addView(mUpdatedLabel);
        mFooter.setVisibility(GONE);
        addView(mFooter, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    protected abstract T createRefreshableView(Context context);

    protected abstract boolean isReadyForPullEnd();

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mListener = listener;
    }

    public ILoadingLayout getLoadingLayoutProxy() {
        return new ILoadingLayout() {
            @Override
            public void setPullLabel(CharSequence label) {
                mPullLabel = label;
            }

            @Override
            public void setLastUpdatedLabel(CharSequence label) {
                mUpdatedLabel.setText(label);
                mUpdatedLabel.setVisibility(VISIBLE);
            }
        };
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public Mode getMode() {
        return mMode;
    }

    /**
     * The footer hides at once, where the library scrolls its loading view back with an animation.
     */
    public void onRefreshComplete() {
        mRefreshing = false;
        mFooter.setVisibility(GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return canPull() && checkDrag(ev);
    }

    // Also reached without interception, for touches that no child took.
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canPull() || !checkDrag(ev)) {
            return canPull() && ev.getActionMasked() == MotionEvent.ACTION_DOWN;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                mPull = mStartY - ev.getY();
                // Fixed English texts, where the library takes its labels from string resources.
                mLabel.setText(mPull > mThreshold ? "Release to refresh" : mPullLabel);
                mFooter.setVisibility(VISIBLE);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                if (mPull > mThreshold) {
                    mRefreshing = true;
                    mLabel.setText("Loading…");
                    if (mListener != null) {
                        mListener.onRefresh(this);
                    }
                } else {
                    mFooter.setVisibility(GONE);
                }
                mPull = 0;
                break;
            default:
                break;
        }
        return true;
    }

    private boolean canPull() {
        return mMode != Mode.DISABLED && !mRefreshing;
    }

    // A drag starts when the finger moves up past the touch slop while the view shows its end.
    private boolean checkDrag(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mStartY = ev.getY();
            mDragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !mDragging
                && mStartY - ev.getY() > mTouchSlop && isReadyForPullEnd()) {
            mStartY = ev.getY();
            mDragging = true;
        }
        return mDragging;
    }
}
