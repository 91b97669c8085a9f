/*
 * Adds a pull-down refresh header and a title background that fades in with scrolling to a grid
 * with headers and footers. The scroll listener set in init keeps mCanPull and the bottom-reached
 * flag current. Once the finger passes the slop while pulling is allowed, dispatchTouchEvent feeds
 * each move into scrollView, which resizes a header that starts at zero height. On release an
 * animator either holds the header at the refresh height and then calls startLoading, or collapses
 * it. The caller must then call finishLoading or cancelLoading, and must call setTitleLayout
 * before the title is faded or a pull is released.
 */
package air.mobi.xy3d.comics.view.custom;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;

/**
 * 个人信息界面的定制gridview
 */
public class PersonalGridView extends GridViewWithHeaderAndFooter {
    /**
     * Image inside the refresh header. It is shown and animated only while the header is taller
     * than 5 px.
     */
    private ImageView mLoadingImageView;

    /**
     * Loaded from R.anim.scale and cast to AnimationSet. It is started on the loading image each
     * time that image is shown.
     */
    private AnimationSet mRotateAnimation;

    /**
     * Header inflated from square_head. Its layout height is the current pull distance,
     * mScrollHeight.
     */
    private View mRefreshView;

    /**
     * Raw pixels, not converted from dp. The finger must move more than this from mStartPosition
     * before a pull begins.
     */
    private int mTouchSlop = 8; // 触发滑动操作的最小距离

    /**
     * Only this pointer's Y drives the pull. It is reset to INVALID_POINTER_ID on up or cancel.
     */
    private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;

    /**
     * Last Y of the active pointer in screen space (local Y plus getAbsoluteY()). The value -1
     * means the gesture is still inside the slop.
     */
    private float mPosition = -1;

    /**
     * Local Y at ACTION_DOWN, used only for the slop test. It is set to -1 once the pull has
     * begun.
     */
    private float mStartPosition = -1;
    private int mMaxScrollHeight = 150; // 最大的可滚动距离
    private int mScrollHeight = 0; // 滚动的距离(刷新头当前的高度)

    /**
     * Converted to px in init. On the first release the title height is added to it once, so the
     * header must clear the title as well.
     */
    private int mHeadRefreshHeight = 45; // 刷新头进入刷新状态的高度

    /**
     * 0 means not yet read. It is read from the title layout on the first release while pulling.
     */
    private int mTitleHeight = 0; // title的高度

    private boolean mCanPull = false; // 是否可以拉动刷新头

    /**
     * True while the header is open and no load is running. While it is true, dispatchTouchEvent
     * skips super, so the grid neither scrolls nor clicks.
     */
    private boolean mIsPulling = false;

    private boolean mIsLoading = false;

    /**
     * Remembers whether the image is shown, so the animation starts or clears only when the 5 px
     * threshold is crossed.
     */
    private boolean mIsLoadingImageShowed = false;

    /**
     * Most recent settle or collapse animator, kept so a new touch or cancelLoading can stop it.
     */
    private ValueAnimator mValueAnimator = null;
    private OnLoadStartListener mOnLoadStartListener;
    private ViewGroup mTitleLayout;
    private OnBottomReachedListener mOnBottomReachedListener;
    /**
     * Edge flag, so onBottomReached fires only once per arrival at the bottom. Any failed
     * condition resets it.
     */
    private boolean mIsBottomReached = false;

    public PersonalGridView(Context context) {
        super(context);
        init();
    }

    public PersonalGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PersonalGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so 150 dp becomes 300 px at a density of 2.0.
        mMaxScrollHeight = (int) TypedValue
                .applyDimension(1, mMaxScrollHeight, getResources()
                        .getDisplayMetrics());

        mHeadRefreshHeight = (int) TypedValue
                .applyDimension(1, mHeadRefreshHeight, CommicApplication
                        .getContext().getResources().getDisplayMetrics());
        LayoutInflater myInflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with this as parent but not attached, so getLayoutParams below returns params
        // that are not null.
        mRefreshView = myInflater.inflate(R.layout.square_head, this, false);
        mLoadingImageView = (ImageView) mRefreshView
                .findViewById(R.id.loadingImageView);

        mRotateAnimation = (AnimationSet) AnimationUtils.loadAnimation(
                CommicApplication.getsCurrentActivity(), R.anim.scale);

        mLoadingImageView.setImageBitmap(ResourceUtil
                .getBitmapByDpi("ComicImgs/setting/title-bg.png"));
        // The header starts collapsed at height 0 but VISIBLE, so changing its height is enough to
        // reveal it.
        ViewGroup.LayoutParams params = mRefreshView.getLayoutParams();
        params.height = 0;
        mRefreshView.setLayoutParams(params);
        mRefreshView.setVisibility(View.VISIBLE);

        // Registered as a header that cannot be selected and carries null data.
        this.addHeaderView(mRefreshView, null, false);

        this.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // Bottom test: the last position is visible, there are more than two items, and
                // the last child's bottom is within this view's measured height. For example, 3 +
                // 6 == 9 items with the last bottom at 800 in a view 820 tall fires once.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    if (totalItemCount > 2) {
                        View lastChildView = view.getChildAt(view
                                .getChildCount() - 1);
                        if (lastChildView.getBottom() <= getMeasuredHeight()) {
                            if (!mIsBottomReached) {
                                mIsBottomReached = true;
                                if (mOnBottomReachedListener != null) {
                                    mOnBottomReachedListener.onBottomReached();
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

                // With no visible children there is nothing above the header, so pulling is
                // allowed.
                if (visibleItemCount <= 0) {
                    mCanPull = true;
                } else {

                    // The title is faded only when the first visible position equals the column
                    // count. Alpha is the fraction of that child scrolled off the top, so a top of
                    // -60 on a 200 px child gives 0.3.
                    if (firstVisibleItem == getNumColumns()) {
                        float alpha = (-1 * view.getChildAt(0).getTop())
                                / (float) (view.getChildAt(0).getHeight());

                        setTitleColor(Math.abs(alpha));// 改变标题的背景色
                    }

                    // Pulling is allowed only at position 0 with the first child's top at or below
                    // the view's top.
                    if (view.getChildAt(0).getTop() < 0) {
                        mCanPull = false;
                    } else {
                        if (firstVisibleItem != 0) {
                            mCanPull = false;
                        } else {
                            mCanPull = true;
                        }
                    }
                }

            }
        });
    }

    /**
     * Called once per load, when a released pull has settled at the refresh height.
     */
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

    /**
     * Alpha is scaled to 0..255 and moved into the top byte over white RGB. For example, 0.3 gives
     * 76, which is 0x4CFFFFFF.
     */
    private void setTitleColor(float alpha) {
        int mAlpha = (int) (255.0 * alpha) << 24;

        int color = 0xffffff | mAlpha;
        mTitleLayout.setBackgroundColor(color);
    }

    /**
     * Screen Y of this view's top edge. Adding it to touch Y keeps move deltas comparable if the
     * view itself shifts on screen.
     */
    private int getAbsoluteY() {
        int[] location = new int[2];
        getLocationOnScreen(location);
        return location[1];
    }

    /**
     * Applies a relative change to mScrollHeight and the header height; a zero distance does
     * nothing. Animators turn their absolute values into such deltas before calling it.
     */
    private void scrollView(int distance) {
        if (distance != 0) {
            mScrollHeight += distance;
            setHeaderHeight(mRefreshView, mScrollHeight);
            // While loading, mIsPulling stays false, so touches reach the grid even with the
            // header open.
            if (mIsLoading) {
                mIsPulling = false;
            } else {
                if (mScrollHeight != 0) {
                    mIsPulling = true;
                } else {
                    mIsPulling = false;
                }
            }
            // The image appears once the header passes 5 px and hides again at 5 px or less.
            if (mScrollHeight > 5) {
                if (!mIsLoadingImageShowed) {
                    mIsLoadingImageShowed = true;
                    setLoadingImageState(true);
                }
            } else {
                if (mIsLoadingImageShowed) {
                    mIsLoadingImageShowed = false;
                    setLoadingImageState(false);
                }
            }
        }
    }

    /**
     * 设置顶部提示图标的状态 加载中或不显示
     * 
     * @param isLoading 是否显示加载中图标
     */
    private void setLoadingImageState(boolean isLoading) {
        if (isLoading) {
            mLoadingImageView.setVisibility(View.VISIBLE);
            mLoadingImageView.startAnimation(mRotateAnimation);
        } else {
            mLoadingImageView.clearAnimation();
            mLoadingImageView.setVisibility(View.GONE);
        }
    }

    /**
     * A load starts only when a listener is set and none is running. mIsPulling is cleared so
     * touches go back to the grid.
     */
    private void startLoading() {
        if (!mIsLoading) {
            if (mOnLoadStartListener != null) {
                mIsLoading = true;
                mIsPulling = false;
                mOnLoadStartListener.onLoadStart();
            }
        }
    }

    /**
     * Collapses the header from its current height to 0 over 300 ms, then clears mIsLoading. The
     * animator is stored so a later touch or cancelLoading can stop it.
     */
    public void finishLoading() {
        ValueAnimator animator = ValueAnimator.ofInt(mScrollHeight, 0)
                .setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int newScrollHeight = (Integer) animation.getAnimatedValue();
                // scrollView takes deltas, so the animated height becomes a change. For example, a
                // height of 120 animated to 90 gives -30.
                int delta = newScrollHeight - mScrollHeight;
                scrollView(delta);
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
                mIsLoading = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
        mValueAnimator = animator;
        animator.start();
    }

    /**
     * Collapses at once, without animation. It does nothing when no load is running.
     */
    public void cancelLoading() {
        if (mIsLoading) {
            mIsLoading = false;
            if (mValueAnimator != null) {
                mValueAnimator.cancel();
            }
            mScrollHeight = 0;
            setHeaderHeight(mRefreshView, 0);
            mIsLoadingImageShowed = false;
            setLoadingImageState(false);
        }
    }


    /**
     * Returns true for every event, so this view keeps the whole gesture. Super only sees events
     * while no pull is active.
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

            // A new touch stops a settle or collapse in flight, leaving the header at its current
            // height. A finishLoading collapse that is still running also has mIsLoading set and
            // so keeps going.
            if (mValueAnimator != null && !mIsLoading) {
                mValueAnimator.cancel();
            }

            break;

        }
        case MotionEvent.ACTION_MOVE: {
            if (mCanPull) {
                // Find the index of the active pointer and fetch its position
                final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                final int activePointerId = pointerIndex < 0
                        ? MotionEvent.INVALID_POINTER_ID
                        : ev.getPointerId(pointerIndex);

                if (pointerIndex >= 0 && activePointerId == mActivePointerId) {
                    // Slop phase. After the threshold, the screen-space baseline is set, and the
                    // pull starts on the next move.
                    if (mPosition == -1) {
                        float yDiff = Math
                                .abs(ev.getY(pointerIndex) - mStartPosition);
                        if (yDiff > mTouchSlop) {
                            mStartPosition = -1;
                            mPosition = ev.getY(pointerIndex) + getAbsoluteY();
                        }
                        return superDispatchEvent;
                    } else {
                        final float y = ev.getY(pointerIndex);
                        float oldPosition = mPosition;
                        mPosition = y + getAbsoluteY();
                        float offSet = mPosition - oldPosition;
                        // mPosition has already moved, so steps under 2 px are dropped rather than
                        // added up.
                        if (Math.abs(offSet) < 2) {
                            return superDispatchEvent;
                        }
                        if (offSet > 0) {// down
                            // Clamps to the maximum. For example, a max of 300, a height of 280
                            // and an offSet of 40 gives 20.
                            if (mScrollHeight < mMaxScrollHeight) {
                                if (mScrollHeight + offSet > mMaxScrollHeight) {
                                    offSet = mMaxScrollHeight - mScrollHeight;
                                }
                                scrollView((int) offSet);
                            }
                        } else if (offSet < 0) {// up
                            // Clamps so the height never drops below 0.
                            if (mScrollHeight > 0) {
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
        // When the tracking finger lifts, tracking moves to the other of the first two pointers.
        // The baseline is reset there so the header does not jump.
        case MotionEvent.ACTION_POINTER_UP: {
            final int index = ev.getActionIndex();
            if (ev.getPointerId(index) == mActivePointerId) {
                // Hand tracking over to a remaining finger.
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
            // Only a release during a pull animates. A release while loading leaves the header
            // where it is.
            if (mIsPulling) {
                if (mTitleHeight == 0) {
                    mTitleHeight = mTitleLayout.getHeight();
                    mHeadRefreshHeight += mTitleHeight;
                }
                // For example, a refresh height of 90 px plus a 96 px title needs 186 px. At that
                // height or more the header settles there and loading starts; below it, the header
                // collapses.
                if (mScrollHeight >= mHeadRefreshHeight) {

                    // Animates to the refresh height, which can also shrink an over-pulled header.
                    // onAnimationEnd then calls startLoading.
                    mValueAnimator = new ValueAnimator();
                    mValueAnimator.setDuration(300);
                    mValueAnimator.setIntValues(mScrollHeight,
                            mHeadRefreshHeight);
                    mValueAnimator
                            .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(
                                        ValueAnimator animation) {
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
                            startLoading();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }
                    });
                    mValueAnimator.start();
                } else {
                    // Collapse to 0. No load starts.
                    mValueAnimator = new ValueAnimator();
                    mValueAnimator.setDuration(300);
                    mValueAnimator.setIntValues(mScrollHeight, 0);
                    mValueAnimator
                            .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(
                                        ValueAnimator animation) {
                                    int newScrollHeight = (Integer) animation
                                            .getAnimatedValue();
                                    int delta = newScrollHeight
                                            - mScrollHeight;
                                    scrollView(delta);
                                }
                            });
                    mValueAnimator.start();
                }
            }
            break;
        }
        return true;
    }

}
