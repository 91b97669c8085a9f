/*
 * Draws a focus marker bitmap as a square inside the view and animates it with a small state
 * machine driven from onDraw. Each frame draws, moves the state on and posts the next redraw. A
 * scale run shrinks the square from full width to about half its width. A fade run lowers the
 * paint alpha to zero and then calls the listener. A scale request that comes in during a run
 * waits in mNextState until the next idle frame; setSize must be called first, since every size
 * comes from the stored width.
 */
package air.mobi.xy3d.comics.camera;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.log.LogHelper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FocusView extends ImageView {
	private static final String TAG = FocusView.class.getSimpleName();
	public Bitmap mFocusBitmap;
	private IAnimationListener mAnimationListener;
	private int mViewWidth;
	private int mViewHeight;

	private int mAnimateSize;
	private int mAlpha;

	private Paint mPaint;
	private int mModify;

	public FocusView(Context context) {
		super(context);

		init();
	}

	public FocusView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public FocusView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}

	private void init() {

		if (mFocusBitmap == null) {
			mFocusBitmap = ResourceUtil
					.getBitmapByDpi("ComicImgs/camera/pho-ico-focus.png");
		}
		mPaint = new Paint();
		// Amount the scale run shrinks the square by on each frame; on a 1080 px wide screen this
		// is 21.
		mModify = CommicApplication.ScreenWidth / 50;
	}

	private final int FREE = 0, SCALE_ANIMATE = 1, ALPHA_ANIMATE = 2;
	/**
	 * Read in onDraw and written by the start methods; every redraw goes through postInvalidate,
	 * which Android allows from any thread.
	 */
	private volatile int mDrawState = FREE;
	private volatile int mNextState = FREE;

	public void startScaleAnimation() {
		LogHelper.i(TAG, "startScaleAnimation");

		if (mDrawState != FREE) {
			mNextState = SCALE_ANIMATE;
		} else {
			mDrawState = SCALE_ANIMATE;
			mAnimateSize = mViewWidth;
			postInvalidate();
		}
	}

	/**
	 * 开启一次alpha动画。
	 */
	public void startAlphaAnimation() {
		LogHelper.i(TAG, "startAlphaAnimation");

		if (mDrawState != FREE) {
			// A fade starts at once and replaces any run in progress, instead of waiting like a
			// scale request.
			mDrawState = ALPHA_ANIMATE;
			mAlpha = 255;
		} else {
			mDrawState = ALPHA_ANIMATE;
			mAlpha = 255;
			postInvalidate();
		}
	}

	public static interface IAnimationListener {
		void onAnimationStart();

		/**
		 * 动画停止。
		 */
		void onAnimationEnd();
	}

	public void setAnimationListener(IAnimationListener iAnimationListener) {
		mAnimationListener = iAnimationListener;
	}

	/**
	 * 设置focus绘制大小。
	 * 
	 * @param width
	 *            View的宽
	 * @param height
	 *            View的高
	 */
	public void setSize(int width, int height) {
		mViewWidth = width;
		mViewHeight = height;
	}

	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {

		switch (mDrawState) {
		case FREE: {
			int left, right;

			left = mViewWidth / 4;
			right = mViewWidth * 3 / 4;

			// The idle frame draws a square centred at half the width; the height given to setSize
			// is not used in any drawing.
			RectF rectF = new RectF(left, left, right, right);

			canvas.drawBitmap(mFocusBitmap, null, rectF, mPaint);

			if (mNextState != FREE) {
				mDrawState = mNextState;
				mAnimateSize = mViewWidth;
				mNextState = FREE;
				this.postInvalidate();
			}
		}
			break;

		case SCALE_ANIMATE: {
			int left, right;

			// Example with width 360 and step 21: the sizes drawn are 360, 339, 318 and so on down
			// to 192. The size then drops to 171, which is at most 180, so the state goes idle and
			// the next frame draws the half-width square.
			left = (mViewWidth - mAnimateSize) / 2;
			right = mViewWidth - left;

			RectF rectF = new RectF(left, left, right, right);

			canvas.drawBitmap(mFocusBitmap, null, rectF, mPaint);

			mAnimateSize -= mModify;

			if (mAnimateSize <= mViewWidth / 2) {
				mDrawState = FREE;
				this.postInvalidate();
			} else {
				this.postInvalidate();
			}

		}
			break;
		case ALPHA_ANIMATE: {
			mPaint.setAlpha(mAlpha);

			int left, right;
			left = mViewWidth / 4;
			right = mViewWidth * 3 / 4;

			RectF rectF = new RectF(left, left, right, right);
			canvas.drawBitmap(mFocusBitmap, null, rectF, mPaint);
			// Starting at 255 and falling by 15 a frame, the fade draws 18 frames, the last at
			// alpha 0, before the value turns negative.
			mAlpha -= 15;

			if (mAlpha < 0) {
				mDrawState = FREE;
				// Restored to opaque for the next run. A further redraw is posted only for a
				// queued request. The listener
				// must be set before an alpha animation, because it is called without a null
				// check.
				mAlpha = 255;

				mPaint.setAlpha(mAlpha);
				mAnimationListener.onAnimationEnd();
				if (mNextState != FREE) {
					this.postInvalidate();
				}
			} else {
				this.postInvalidate();
			}
		}
			break;
		default:
			break;
		}
	}
}
