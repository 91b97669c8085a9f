/*
 * Stretches a caller-supplied header view as the user pulls down from the top of a list, and
 * offers pull-to-refresh with a rotating icon. setScrollView installs the scroll listener that
 * keeps mCanPull and the title fade current. dispatchTouchEvent turns pointer moves into
 * scrollView calls, which resize that view and slide the icon down until it stops at
 * mRefreshMargin below the title. On release the view springs back to its base height, and a pull
 * past 80% of the maximum calls the OnLoadStartListener. finishLoading slides the icon back up and
 * hides it. setScrollView, setRefreshView and setTitleLayout must be called before touches, since
 * their views are used without checks.
 */
package air.mobi.xy3d.comics.view.custom;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * 个人信息界面的定制listview
 */
public class PersonalListView extends ListView {
    /**
     * Raw pixels, not converted from dp. The finger must move more than this before a pull begins.
     */
    private int mTouchSlop = 8; // 触发滑动操作的最小距离

    private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;

    /**
     * Screen-space Y of the active pointer. The value -1 means the gesture is still inside the
     * slop.
     */
    private float mPosition = -1;

    private float mStartPosition = -1;
    /**
     * Converted from dp to px in setScrollView.
     */
    private int mMaxScrollHeight = 150; // 最大的可滚动距离

    /**
     * Extra height added on top of mScrollViewHeight. 0 means not stretched.
     */
    private int mScrollHeight = 0; // 滚动的距离

    private boolean mCanPull = false; // 是否可以拉动刷新图标

    /**
     * True while the view is stretched. While it is true, dispatchTouchEvent skips super, so the
     * list does not scroll.
     */
    private boolean mIsPulling = false;

    private boolean mIsLoading = false;

    private ValueAnimator mValueAnimator = null;
    private OnLoadStartListener mOnLoadStartListener;
    private ViewGroup mTitleLayout;
    private ImageView mRefreshImageView;

    /**
     * -1 means the views have not been measured. setLoadingImageParams uses it as the flag for
     * reading all three sizes once.
     */
    private int mRefreshImageheight = -1;

    private int mTitleHeight = -1;

    private boolean mIsRefreshImageShowed = false; // 顶部刷新图标是否出现

    private RotateAnimation mRefreshRotateAnimation;
    /**
     * The icon's travel limit below the title, 50 dp in px, set by setLoadingImageParams.
     */
    private int mRefreshMargin = -1;

    private OnBottomReachedListener mOnBottomReachedListener;

    /**
     * View whose height stretches. Its height is always mScrollViewHeight plus mScrollHeight.
     */
    private View mScrollView;

    private int mScrollViewHeight;
    /**
     * Set when a pull starts during a load. scrollView then leaves the icon alone and startLoading
     * refuses. It clears when the spring-back ends or is cancelled, on release without stretch, or
     * in cancelLoading.
     */
    private boolean mNoMove = false;

    private boolean mIsBottomReached = false;

    public PersonalListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PersonalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PersonalListView(Context context) {
        super(context);
    }

    public interface OnLoadStartListener {
        void onLoadStart();
    }

    public void setOnLoadStartListener(OnLoadStartListener mOnLoadStartListener) {
        this.mOnLoadStartListener = mOnLoadStartListener;
    }

    public interface OnBottomReachedListener {
        void onBottomReached();
    }

    public void setOnBottomReachedListener(
            OnBottomReachedListener onBottomReachedListener) {
        mOnBottomReachedListener = onBottomReachedListener;
    }

    public void setTitleLayout(ViewGroup titleLayout) {
        this.mTitleLayout = titleLayout;
    }

    public void setRefreshView(ImageView refreshImageView) {
        this.mRefreshImageView = refreshImageView;
        // The linear interpolator makes the spin run at a steady speed instead of easing.
        mRefreshRotateAnimation = (RotateAnimation) AnimationUtils.loadAnimation(CommicApplication.getsCurrentActivity(),
                R.anim.rotating);
        mRefreshRotateAnimation.setInterpolator(new LinearInterpolator());
    }

    /**
     * The height given here is the base height the stretch view returns to. The listener installed
     * here also supplies the title fade.
     */
    public void setScrollView(View scrollView, int height) {

        mScrollViewHeight = height;
        this.mScrollView = scrollView;
        mMaxScrollHeight = (int) TypedValue
                .applyDimension(1, mMaxScrollHeight, getResources()
                        .getDisplayMetrics());

        this.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {

                // Fires onBottomReached once when the last of more than two items is fully within
                // the view. Any failed condition re-arms it.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    if (totalItemCount > 2) {
                        View lastChildView = view.getChildAt(view
                                .getChildCount() - 1);
                        if (lastChildView.getBottom() <= getMeasuredHeight()) {
                            if (!mIsBottomReached) {
                                mIsBottomReached = true;
                                if (mOnBottomReachedListener != null) {
                                    mOnBottomReachedListener
                                            .onBottomReached();
                                }
                            }
                        } else {
                            mIsBottomReached = false;
                        }
                    } else {
                        mIsBottomReached = false;
                    }
                } else {
                    mIsBottomReached = false;
                }

                // Alpha is the fraction of the base height scrolled off. For example, a top of
                // -100 with a base of 400 gives 0.25. Pulling is allowed only at the top with top
                // >= 0.
                if (firstVisibleItem == 0 && totalItemCount > 0) {
                    int top = view.getChildAt(0).getTop();
                    float alpha = (float) (-1 * top)
                            / (float) (mScrollViewHeight);

                    setTitleColor(alpha);// 改变标题的背景色

                    if (top < 0) {
                        mCanPull = false;
                    } else {
                        mCanPull = true;
                    }
                } else {
                    mCanPull = false;
                }
            }
        });
    }

    /**
     * Alpha is scaled to 0..255 and moved into the top byte over white RGB. For example, 0.25
     * gives 63, which is 0x3FFFFFFF.
     */
    private void setTitleColor(float alpha) {
        int mAlpha = (int) (255.0 * alpha) << 24;

        int color = 0xffffff | mAlpha;
        mTitleLayout.setBackgroundColor(color);
    }

    private int getAbsoluteY() {
        int[] location = new int[2];
        getLocationOnScreen(location);
        return location[1];
    }

    /**
     * Takes a relative distance. For example, a base of 400 with a total stretch of 60 sets the
     * height to 460.
     */
    private void scrollView(int distance) {
        ViewGroup.LayoutParams params = mScrollView.getLayoutParams();
        mScrollHeight += distance;
        params.height = mScrollViewHeight + mScrollHeight;
        mScrollView.setLayoutParams(params);

        if (mScrollHeight != 0) {
            mIsPulling = true;
        } else {
            mIsPulling = false;
        }

        // The icon is moved only when no load is running and the pull did not start during one, so
        // an icon in use stays put.
        if (!mIsLoading && !mNoMove) {

            if (!mIsRefreshImageShowed && mScrollHeight != 0) {
                mRefreshImageView.setVisibility(View.VISIBLE);
                mRefreshImageView.startAnimation(mRefreshRotateAnimation);
                mIsRefreshImageShowed = true;
            }
            // The icon follows the pull until the margin, then stays pinned. For example, with a
            // 100 px margin and a 96 px title, a pull of 60 gives 156 and a pull of 150 gives 196.
            if (mScrollHeight > mRefreshMargin) {
                ViewGroup.MarginLayoutParams refreshParams = (ViewGroup.MarginLayoutParams) mRefreshImageView
                        .getLayoutParams();
                refreshParams.topMargin = mRefreshMargin + mTitleHeight;
                mRefreshImageView.setLayoutParams(refreshParams);
            } else {
                // The icon hides only when the stretch is back to exactly 0.
                if (mScrollHeight == 0 && mIsRefreshImageShowed) {
                    mRefreshImageView.setVisibility(View.GONE);
                    mRefreshImageView.clearAnimation();
                    mIsRefreshImageShowed = false;
                }

                ViewGroup.MarginLayoutParams refreshParams = (ViewGroup.MarginLayoutParams) mRefreshImageView
                        .getLayoutParams();
                refreshParams.topMargin = mScrollHeight + mTitleHeight;
                mRefreshImageView.setLayoutParams(refreshParams);
            }
        }
    }

    /**
     * Runs on the first pull past the slop. After that the sentinel stops it from measuring again.
     */
    private void setLoadingImageParams() {
        if (mRefreshImageheight < 0) {
            mRefreshImageheight = mRefreshImageView.getHeight();
            mTitleHeight = mTitleLayout.getHeight();
            mRefreshMargin = (int) TypedValue
                    .applyDimension(
                            1,
                            50,
                            CommicApplication.getContext().getResources()
                                    .getDisplayMetrics());

        }
    }

    /**
     * A load starts only with a listener set, none running, and a pull that did not begin during a
     * load.
     */
    private void startLoading() {
        if (!mIsLoading && !mNoMove) {
            if (mOnLoadStartListener != null) {
                mIsLoading = true;
                mOnLoadStartListener.onLoadStart();
            }
        }
    }

    /**
     * Slides the icon's top margin from the pinned spot back to the title's bottom over 300 ms,
     * then hides it and clears mIsLoading. It uses the measured sizes, so it expects a pull to
     * have run setLoadingImageParams first.
     */
    public void finishLoading() {
    	ValueAnimator animator = ValueAnimator.ofInt(
    	        mTitleHeight + mRefreshMargin, mTitleHeight)
    	        .setDuration(300);

    	    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
    	        @Override
    	        public void onAnimationUpdate(ValueAnimator animation) {
    	            ViewGroup.MarginLayoutParams refreshParams = (ViewGroup.MarginLayoutParams) mRefreshImageView
    	                    .getLayoutParams();
    	            refreshParams.topMargin = (Integer) animation.getAnimatedValue();
    	            mRefreshImageView.setLayoutParams(refreshParams);
    	        }
    	    });

    	    animator.addListener(new Animator.AnimatorListener() {
    	        @Override
    	        public void onAnimationStart(Animator animation) {
    	        }

    	        @Override
    	        public void onAnimationRepeat(Animator animation) {
    	        }

    	        @Override
    	        public void onAnimationEnd(Animator animation) {
    	            mRefreshImageView.clearAnimation();
    	            mRefreshImageView.setVisibility(View.GONE);
    	            mIsRefreshImageShowed = false;
    	            mIsLoading = false;
    	        }

    	        @Override
    	        public void onAnimationCancel(Animator animation) {
    	        }
    	    });

    	    animator.start();
    }

    /**
     * Hides the icon at once and re-allows pulling. It does nothing when no load is running.
     */
    public void cancelLoading() {
        if (mIsLoading) {
            mIsLoading = false;
            mNoMove = false;
            mRefreshImageView.setVisibility(View.GONE);
            mIsRefreshImageShowed = false;
        }
    }

    /**
     * Returns true for every event, so this view keeps the whole gesture. Super sees events only
     * while not stretched.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        boolean superDispatchEvent;
        if (mIsPulling) {
            superDispatchEvent = true;
        } else {
            superDispatchEvent = super.dispatchTouchEvent(ev);
        }

        final int action = ev.getActionMasked();

        switch (action) {
        case MotionEvent.ACTION_DOWN: {

            final int index = ev.getActionIndex();
            mActivePointerId = ev.getPointerId(index);

            mStartPosition = ev.getY();

            // A new touch stops the spring-back where it is and drops the reference, so the finger
            // picks up from the current stretch.
            if (mValueAnimator != null) {
                if (mValueAnimator.isRunning()) {
                    mValueAnimator.cancel();
                }
                mValueAnimator = null;
            }

            break;

        }
        case MotionEvent.ACTION_MOVE: {
            if (mCanPull) {
                // Find the index of the active pointer and fetch its position
                final int pointerIndex = ev.findPointerIndex(mActivePointerId);

                if (pointerIndex >= 0) {
                    if (mPosition == -1) {
                        float yDiff = Math
                                .abs(ev.getY(pointerIndex) - mStartPosition);
                        if (yDiff > mTouchSlop) {
                            mStartPosition = -1;
                            mPosition = ev.getY(pointerIndex) + getAbsoluteY();

                            // The sizes are measured here so the icon positions in scrollView have
                            // real values.
                            setLoadingImageParams();

                            // A pull begun during a load marks mNoMove. The view still stretches,
                            // but the loading icon is left where it is.
                            if (mIsLoading) {
                                mNoMove = true;
                                return superDispatchEvent;
                            }
                        }
                        return superDispatchEvent;
                    } else {
                        final float y = ev.getY(pointerIndex);
                        float oldPosition = mPosition;
                        mPosition = y + getAbsoluteY();
                        float offSet = mPosition - oldPosition;
                        if (Math.abs(offSet) < 2) {
                            return superDispatchEvent;
                        }
                        if (offSet > 0) {// down
                            if (mScrollHeight < mMaxScrollHeight) {
                                if (mScrollHeight + offSet > mMaxScrollHeight) {
                                    offSet = mMaxScrollHeight - mScrollHeight;
                                }
                                // On the first stretching step, super receives a copy of the event
                                // set to ACTION_CANCEL. This ends the list's own scroll or press
                                // before this view starts taking the events. The copy is recycled.
                                if (!mIsPulling) {
                                    MotionEvent cancelEvent = MotionEvent.obtain(ev);
                                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                                    super.dispatchTouchEvent(cancelEvent);
                                    cancelEvent.recycle();
                                }
                                scrollView((int) offSet);
                            }
                        } else if (offSet < 0) {// up
                            if (mScrollHeight > 0) {
                                // Clamps so the stretch never goes below 0.
                                if (mScrollHeight + offSet < 0) {
                                    offSet = -1 * mScrollHeight;
                                }
                                scrollView((int) offSet);
                            }
                        }
                    }
                }
            }
            break;
        }
        case MotionEvent.ACTION_POINTER_UP: {
            final int index = ev.getActionIndex();
            // When the tracking finger lifts, tracking moves to the other of the first two
            // pointers. The baseline is reset there so the stretch does not jump.
            if (ev.getPointerId(index) == mActivePointerId) {
                final int newIndex = index == 0 ? 1 : 0;
                mActivePointerId = ev.getPointerId(newIndex);
                if (mPosition != -1) {
                    mPosition = ev.getY(newIndex) + getAbsoluteY();
                } else {
                    mStartPosition = ev.getY(newIndex);
                }
            }
            break;
        }
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mStartPosition = -1;
            mPosition = -1;
            mActivePointerId = MotionEvent.INVALID_POINTER_ID;
            // Any stretch springs back to 0 on release, whether or not a load starts.
            if (mScrollHeight > 0) {
                mValueAnimator = new ValueAnimator();
                mValueAnimator.setDuration(300);
                mValueAnimator.setIntValues(mScrollHeight, 0);
                mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int newScrollHeight = (Integer) animation
                                .getAnimatedValue();
                        int delta = newScrollHeight - mScrollHeight;
                        scrollView(delta);
                    }

                });
                mValueAnimator.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mNoMove = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        mNoMove = false;
                    }
                });

                // 下拉超过最大距离的80%时开始加载
                if (mScrollHeight > mMaxScrollHeight * 0.8) {
                    // The decision uses the stretch before the spring-back. For example, with a
                    // max of 300 px, more than 240 px starts the load, and onLoadStart runs before
                    // the animation starts.
                    startLoading();
                }

                mValueAnimator.start();
            } else {
                // With no stretch there is no animation end to clear it, so it is cleared here.
                mNoMove = false;
            }
            break;
        }
        return true;
    }

}
