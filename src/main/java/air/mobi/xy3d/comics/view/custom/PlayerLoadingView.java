/*
 * Draws a full-screen loading screen: a cat made of three bitmaps plus a caption, centred on a
 * solid background, that slides up from the bottom and then hops in place until a close is
 * requested. After that, a transparent circle grows from the centre and a listener is told when
 * the circle animation ends. Layout comes first: onSizeChanged computes the rest positions and
 * then calls start, which chains the slide-in and the endless hop in one AnimatorSet. fadeOut only
 * raises a flag. The hop's repeat callback checks that flag, cancels the set and hands over to
 * fadingOut, and onDraw then switches from drawing the cat to cutting out the circle.
 */
package air.mobi.xy3d.comics.view.custom;

import air.mobi.xy3d.comics.R;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

public class PlayerLoadingView extends View{
	
    /**
     * Callback fired when the fade circle animation ends; by then the radius has grown to the
     * larger side of the view.
     */
    public interface OnLoadingViewFadeOutListener {
        public void onLoadingViewFadeOut();
    }
	
	private String mText = "Loading...";
	private int mBackgroundColor;
	private int mWidth;
	private int mHeight;
	private TextPaint mTextPaint;
	
	private Paint mImagePaint;
	private Paint mBackgroundPaint;
	
	private Bitmap mCatHead;
	private Bitmap mCatTail;
	private Bitmap mCatHand;
	
	private RectF mCatHeadRect;
	private RectF mCatTailRect;
	private RectF mCatHandRect;
	
	private PointF mCatHeadPointF;
	private PointF mCatTailPointF;
	private PointF mCatHandPointF;
	private PointF mTextPointF;
	
	private ValueAnimator mLoadingAnimator; // 跳跃
	private AnimatorSet mAnimatorSet;
	
	private AccelerateInterpolator mAccelerateInterpolator;
	private DecelerateInterpolator mDecelerateInterpolator;
	
	/**
	 * Set by fadeOut and read on every hop repeat to decide when the fade may begin.
	 */
	private boolean mIsAboutClose = false;
	/**
	 * Once true, onDraw stops drawing the cat and only cuts out the circle.
	 */
	private boolean mIsFadeOut = false;
	
	private OnLoadingViewFadeOutListener mListener;
	
	/**
	 * Counts hop half-cycles since start and is never reset, so a close request is honoured only
	 * from the fifth repeat on. For example, fadeOut after repeat 2 waits until repeat 5, while
	 * fadeOut after repeat 9 takes effect at repeat 10.
	 */
	private int mRepeatCount = 0;
	
	private float mFullImageWidth;
	private float mFullImageHeight;
	
	/**
	 * Part sizes in dp, converted to pixels once in init; drawBitmap scales each bitmap into a
	 * rect of these sizes.
	 */
	private float mCatHeadWidth = 47f;
	private float mCatHeadHeight = 28.8f;
	private float mCatTailWidth = 12.8f;
	private float mCatTailHeight = 15.6f;
	private float mCatHandWidth = 36.6f;
	private float mCatHandHeight = 6.8f;
	/**
	 * Equal to the full cat height, so each hop lifts the cat by its own height.
	 */
	private float mJumpHeight;
	private float mTextMargin = 10f;
	
	/**
	 * Fade circle radius in pixels; 0 means nothing has been cut out yet.
	 */
	private int mCircleRadius = 0;

	public PlayerLoadingView(Context context) {
		super(context);
		init();
	}

	public PlayerLoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PlayerLoadingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		setBackgroundColor(Color.TRANSPARENT);
		mBackgroundColor = getResources().getColor(R.color.all_page_bgcolor); 
		
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding with a full alpha channel keeps the transparent edges of the cat parts.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        mCatHead = BitmapFactory.decodeResource(getResources(), R.drawable.cat_head, options);
        mCatTail = BitmapFactory.decodeResource(getResources(), R.drawable.cat_tail, options);
        mCatHand = BitmapFactory.decodeResource(getResources(), R.drawable.cat_hand, options);
        
		mImagePaint = new Paint();
		mImagePaint.setAntiAlias(true);
		
		mBackgroundPaint = new Paint();
		mBackgroundPaint.setColor(Color.YELLOW);
		// DST_OUT removes destination pixels wherever this paint draws, so the circle in onDraw
		// erases the background instead of painting yellow; the colour only supplies coverage.
		mBackgroundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT)); 
		mBackgroundPaint.setAntiAlias(true);
		
		mTextPaint = new TextPaint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setColor(Color.GRAY);
		// 16sp converted to pixels, so the caption follows the user's font scale.
		mTextPaint.setTextSize(16f * getResources().getDisplayMetrics().scaledDensity);
		
		// init runs once per instance, so each dp constant is scaled to pixels exactly once.
		mCatHeadWidth *= getResources().getDisplayMetrics().density;
		mCatHeadHeight *= getResources().getDisplayMetrics().density;
		mCatTailWidth *= getResources().getDisplayMetrics().density;
		mCatTailHeight *= getResources().getDisplayMetrics().density;
		mCatHandWidth *= getResources().getDisplayMetrics().density;
		mCatHandHeight *= getResources().getDisplayMetrics().density;
		mTextMargin *= getResources().getDisplayMetrics().density;

		mFullImageWidth = mCatHeadWidth;
		// The tail sits above the head and overlaps it by a quarter of its height, so the block is
		// the head plus three quarters of the tail. At density 2 that is 57.6 + 23.4 = 81 px.
		mFullImageHeight = mCatHeadHeight + mCatTailHeight * 3f/4f;
		mJumpHeight = mFullImageHeight; 
		
		mAccelerateInterpolator = new AccelerateInterpolator(1.7f);
		mDecelerateInterpolator = new DecelerateInterpolator(1.7f);

	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		mWidth = w;
		mHeight = h;
		
		// Positions depend on the view size, so they are recomputed and a fresh animation set is
		// started on every size change.
		initCatLocation();
		
		start();
	}

	/**
	 * Places the parts at rest, centred as one block. The tail's top is the block's top and its
	 * left edge is the horizontal centre, and the head starts three quarters of a tail height
	 * lower. The hand's bottom edge sits on the block's bottom, and the caption baseline is one
	 * text height plus mTextMargin below the hand.
	 */
	private void initCatLocation() {
		mCatHeadPointF = new PointF(
				(mWidth - mFullImageWidth)/2,
				(mHeight - mFullImageHeight)/2 + mCatTailHeight * 3f/4f);
		mCatTailPointF = new PointF(mWidth/2, (mHeight - mFullImageHeight)/2);
		mCatHandPointF = new PointF(
				(mWidth - mCatHandWidth)/2,
				(mHeight + mFullImageHeight)/2 - mCatHandHeight);
		
		Rect bound = new Rect();
		mTextPaint.getTextBounds(mText, 0, mText.length(), bound);
		mTextPointF = new PointF(
				(mWidth - bound.width())/2,
				mCatHandPointF.y + mCatHandHeight + bound.height() + mTextMargin);
		
		// onDraw reads these rects; the points keep the rest positions that the animators offset
		// from.
		mCatHeadRect = new RectF(
				mCatHeadPointF.x,
				mCatHeadPointF.y,
				mCatHeadPointF.x + mCatHeadWidth,
				mCatHeadPointF.y + mCatHeadHeight);
		mCatTailRect = new RectF(
				mCatTailPointF.x,
				mCatTailPointF.y,
				mCatTailPointF.x + mCatTailWidth,
				mCatTailPointF.y + mCatTailHeight);
		mCatHandRect  = new RectF(
				mCatHandPointF .x,
				mCatHandPointF.y,
				mCatHandPointF.x + mCatHandWidth,
				mCatHandPointF.y + mCatHandHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// The opaque page colour fills the view every frame; everything else is drawn on top of it
		// or cut out of it.
		canvas.drawColor(mBackgroundColor);
		
		if (mIsFadeOut) {
			// Until the fade animator reports a radius, only the solid background is shown.
			if (mCircleRadius != 0) {
				canvas.drawCircle(mWidth/2, mHeight/2, mCircleRadius, mBackgroundPaint);
			}
		} else {
			// The tail is drawn first so that the head, drawn next, covers the quarter of the tail
			// that overlaps it.
			canvas.drawBitmap(mCatTail, null, mCatTailRect, mImagePaint);
			canvas.drawBitmap(mCatHead, null, mCatHeadRect, mImagePaint);
			canvas.drawBitmap(mCatHand, null, mCatHandRect, mImagePaint);
			canvas.drawText(mText, mTextPointF.x, mTextPointF.y, mTextPaint);
		}
	}

	public void start() {
		// The slide-in runs from an offset that puts the head's top on the bottom edge down to 0.
		// All three parts move together; the caption stays where it is.
		ValueAnimator startAnimator = ValueAnimator.ofFloat(mHeight - mCatHeadPointF.y, 0);
		startAnimator.setDuration(500);
		startAnimator.setInterpolator(new LinearInterpolator());
		startAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (Float) animation.getAnimatedValue();
				
				float y;
				y = mCatHeadPointF.y + value;
				mCatHeadRect.offsetTo(mCatHeadRect.left, y);
				
				y = mCatTailPointF.y + value;
				mCatTailRect.offsetTo(mCatTailRect.left, y);
				
				y = mCatHandPointF.y + value;
				mCatHandRect.offsetTo(mCatHandRect.left, y);
				
				invalidate();
			}
		});
		
		
		
		// Hop: with REVERSE repeat, each 500 ms half-cycle goes from 0 to 1 and then back, so the
		// cat rises and falls. Each reversal fires onAnimationRepeat.
		mLoadingAnimator = ValueAnimator.ofFloat(0, 1);
		mLoadingAnimator.setDuration(500);
		mLoadingAnimator.setInterpolator(new LinearInterpolator());
		mLoadingAnimator.setRepeatCount(ValueAnimator.INFINITE);
		mLoadingAnimator.setRepeatMode(ValueAnimator.REVERSE);
		mLoadingAnimator.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animator arg0) {
				mRepeatCount ++;
				// Posting defers the cancel until after this callback returns, while the flag and
				// the fade start take effect at once.
				if (mRepeatCount > 4 && mIsAboutClose) {
					post(new Runnable() {
						
						@Override
						public void run() {
							mAnimatorSet.cancel();
							
						}
					});
					
					mIsFadeOut = true;
					fadingOut();
				}				
			}
			
			@Override
			public void onAnimationEnd(Animator arg0) {
				
			}
			
			@Override
			public void onAnimationCancel(Animator arg0) {
				
			}
		});
		mLoadingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (Float) animation.getAnimatedValue();
				float y;
				if (value <= 1) {
					// Decelerating the raw value slows the rise near the peak. Because REVERSE
					// plays the same curve backwards, the fall starts slowly and then speeds up.
					value = mDecelerateInterpolator.getInterpolation(value);
					
					// At the peak (value 1) all parts rise by mJumpHeight, the head rises 5/12 of
					// a hand height more, and the tail sinks a third of its height, which
					// stretches the cat. At density 2 the head rises 81 + 5.67 px, the hand 81 px
					// and the tail 81 - 10.4 px.
					y = mCatHeadPointF.y + mJumpHeight * value * -1 + mCatHandHeight * value * 5f/12f * -1;
					mCatHeadRect.offsetTo(mCatHeadRect.left, y);
					
					y = mCatTailPointF.y + mJumpHeight * value * -1 + mCatTailHeight * value/3f;
					mCatTailRect.offsetTo(mCatTailRect.left, y);	
					
					y = mCatHandPointF.y + mJumpHeight * value * -1;
					mCatHandRect.offsetTo(mCatHandRect.left, y);
				} else if (value <= 2) {
					value = value - 1;
					value = mAccelerateInterpolator.getInterpolation(value);
					value = 1 - value;
					
					y = mCatHeadPointF.y + mJumpHeight * value * -1 + mCatHandHeight * value * 5f/12f * -1;
					mCatHeadRect.offsetTo(mCatHeadRect.left, y);
					
					y = mCatTailPointF.y + mJumpHeight * value * -1 + mCatTailHeight * value/3f;
					mCatTailRect.offsetTo(mCatTailRect.left, y);	
					
					y = mCatHandPointF.y + mJumpHeight * value * -1;
					mCatHandRect.offsetTo(mCatHandRect.left, y);
				} else if (value <= 2.2) {
					value = (value - 2)/2f * 10f;
					mCatHeadRect.top = mCatHeadPointF.y + mCatHeadHeight * value/15f;
				} else if (value <= 2.4) {
					value = (value - 2.2f)/2f * 10f;
					value = 1 - value;
					mCatHeadRect.top = mCatHeadPointF.y + mCatHeadHeight * value/15f;
				}
				invalidate();
			}
		});
		
		mAnimatorSet = new AnimatorSet();
		// The hop begins only after the slide-in ends, and cancelling this set is what stops the
		// hop.
		mAnimatorSet.playSequentially(startAnimator, mLoadingAnimator);
		
		
		mAnimatorSet.start();
	}

	/**
	 * Only requests the close; the fade begins at a later hop repeat, as governed by mRepeatCount.
	 */
	public void fadeOut() {
		mIsAboutClose = true;
	}
	private void fadingOut() {
		// A radius equal to the larger side always reaches the corners from the centre, because
		// the half-diagonal is shorter. For 1080x1920 the circle grows to 1920 px against a
		// half-diagonal of about 1101.
		ValueAnimator animator = ValueAnimator.ofInt(0, Math.max(mWidth, mHeight)).setDuration(1000);
		animator.setInterpolator(new LinearInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mCircleRadius = (Integer) animation.getAnimatedValue();
				invalidate();
			}
		});
		animator.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator arg0) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animator arg0) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator arg0) {
				if (mListener != null ) {
					mListener.onLoadingViewFadeOut();
				}
			}
			
			@Override
			public void onAnimationCancel(Animator arg0) {
				
			}
		});
		animator.start();
	}

	/**
	 * Only one listener is kept: a later call replaces it, and null silences the notification.
	 */
	public void setOnLoadingViewFadeOutListener(OnLoadingViewFadeOutListener listener) {
		mListener = listener;
	}
}
