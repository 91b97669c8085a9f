package air.mobi.xy3d.comics.view.custom;

import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Pull-to-load frame around one scrolling child (its first child in the layout). Dragging down
 * at the top or up at the bottom moves the child and shows a loading icon above or below it.
 * Released past the load height, the child stays moved and the listener is called until the
 * matching setPull*LoadingFinished(). A direction without a listener does not pull.
 */
public abstract class PullLoadLayout extends FrameLayout {

    public interface OnPullDownLoadListener {
        void onPullDownLoad();
    }

    public interface OnPullUpLoadListener {
        void onPullUpLoad();
    }

    private OnPullDownLoadListener mOnPullDownLoadListener;
    private OnPullUpLoadListener mOnPullUpLoadListener;

    private View mTarget;
    private View mHeaderView;
    private View mFooterView;
    private ImageView mHeaderImageView;
    private ImageView mFooterImageView;
    private Animation mRotateAnimation;

    /** Offset at which a release starts loading; the pull can go to twice that. */
    private int mLoadHeight;
    private int mTouchSlop;
    /** >0 pulled down, <0 pulled up. */
    private float mOffset = 0;
    private ValueAnimator mAnimator;

    private boolean mIsDragging = false;
    private boolean mIsPullingDown = false;
    private float mDownY;
    private float mLastY;

    private boolean mIsPullDownLoading = false;
    private boolean mIsPullUpLoading = false;
    protected boolean mDisable = false;

    public PullLoadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLoadHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
                getResources().getDisplayMetrics());
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTarget = getChildAt(0);

        Bitmap loading = ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/icon-loading.png");
        LayoutInflater inflater = LayoutInflater.from(getContext());
        mHeaderView = inflater.inflate(R.layout.square_head, this, false);
        mHeaderImageView = (ImageView) mHeaderView.findViewById(R.id.loadingImageView);
        mHeaderImageView.setImageBitmap(loading);
        addView(mHeaderView, new LayoutParams(LayoutParams.MATCH_PARENT, mLoadHeight, Gravity.TOP));

        mFooterView = inflater.inflate(R.layout.load_foot_view, this, false);
        mFooterImageView = (ImageView) mFooterView.findViewById(R.id.loadingImageView);
        mFooterImageView.setImageBitmap(loading);
        mFooterView.findViewById(R.id.infoTextView).setVisibility(View.GONE);
        addView(mFooterView, new LayoutParams(LayoutParams.MATCH_PARENT, mLoadHeight, Gravity.BOTTOM));

        mRotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotating);
        mRotateAnimation.setInterpolator(new LinearInterpolator());
        setOffset(0);
    }

    public void setOnPullDownLoadListener(OnPullDownLoadListener listener) {
        mOnPullDownLoadListener = listener;
    }

    public void setOnPullUpLoadListener(OnPullUpLoadListener listener) {
        mOnPullUpLoadListener = listener;
    }

    public void setPullDownLoadingFinished() {
        if (mIsPullDownLoading) {
            mIsPullDownLoading = false;
            mHeaderImageView.clearAnimation();
            animateOffsetTo(0);
        }
    }

    public void setPullUpLoadingFinished() {
        if (mIsPullUpLoading) {
            mIsPullUpLoading = false;
            mFooterImageView.clearAnimation();
            animateOffsetTo(0);
        }
    }

    private boolean canTargetScroll(int direction) {
        if (mTarget instanceof AbsListView) {
            return ((AbsListView) mTarget).canScrollList(direction);
        }
        return mTarget.canScrollVertically(direction);
    }

    /**
     * A pull starts once the finger has moved past the touch slop towards an end the child
     * cannot scroll to any more, and no load is running.
     */
    private boolean startDragIfPulled(float y) {
        if (mDisable || mIsPullDownLoading || mIsPullUpLoading) {
            return false;
        }
        float dy = y - mDownY;
        if (dy > mTouchSlop && mOnPullDownLoadListener != null && !canTargetScroll(-1)) {
            mIsPullingDown = true;
        } else if (dy < -mTouchSlop && mOnPullUpLoadListener != null && !canTargetScroll(1)) {
            mIsPullingDown = false;
        } else {
            return false;
        }
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mIsDragging = true;
        mLastY = y;
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownY = ev.getY();
            mIsDragging = false;
            break;
        case MotionEvent.ACTION_MOVE:
            if (!mIsDragging) {
                startDragIfPulled(ev.getY());
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mIsDragging = false;
            break;
        }
        return mIsDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // Reached only when the child took no part of the touch.
            mDownY = ev.getY();
            mIsDragging = false;
            return true;
        case MotionEvent.ACTION_MOVE:
            if (!mIsDragging && !startDragIfPulled(ev.getY())) {
                return true;
            }
            // Half of the finger's way, kept on the side the pull started and within twice the
            // load height.
            float offset = mOffset + (ev.getY() - mLastY) / 2;
            mLastY = ev.getY();
            if (mIsPullingDown) {
                offset = Math.max(0, Math.min(offset, 2 * mLoadHeight));
            } else {
                offset = Math.min(0, Math.max(offset, -2 * mLoadHeight));
            }
            setOffset(offset);
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mIsDragging) {
                mIsDragging = false;
                release();
            }
            return true;
        }
        return true;
    }

    private void release() {
        if (mIsPullingDown && mOffset >= mLoadHeight) {
            mIsPullDownLoading = true;
            animateOffsetTo(mLoadHeight);
            mHeaderImageView.startAnimation(mRotateAnimation);
            // The listener may end the load at once, so it is called last.
            mOnPullDownLoadListener.onPullDownLoad();
        } else if (!mIsPullingDown && mOffset <= -mLoadHeight) {
            mIsPullUpLoading = true;
            animateOffsetTo(-mLoadHeight);
            mFooterImageView.startAnimation(mRotateAnimation);
            mOnPullUpLoadListener.onPullUpLoad();
        } else {
            animateOffsetTo(0);
        }
    }

    private void animateOffsetTo(float offset) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(mOffset, offset).setDuration(300);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
    }

    private void setOffset(float offset) {
        mOffset = offset;
        mTarget.setTranslationY(offset);
        mHeaderView.setTranslationY(offset - mLoadHeight);
        mFooterView.setTranslationY(offset + mLoadHeight);
        mHeaderView.setVisibility(offset > 0 ? View.VISIBLE : View.INVISIBLE);
        mFooterView.setVisibility(offset < 0 ? View.VISIBLE : View.INVISIBLE);
        // While pulled, the icon turns with the pull; while loading, the animation turns it.
        mHeaderImageView.setRotation(offset * 2);
        mFooterImageView.setRotation(offset * 2);
    }
}
