/*
 * Drawing thread for the loading animation. Its own Looper and Handler receive commands from the
 * view and DRAW messages from its animators, and each DRAW repaints the surface from shared
 * rectangles that the animator callbacks move. After START, a cat figure made of three bitmaps
 * slides up into place and then jumps in an endless loop. END only flags closing; on the fifth
 * loop reversal after that, the loop is cancelled and a transparent circle grows from the centre
 * until it covers the surface. When that circle finishes, the thread reports to the listener and
 * sends EXIT, which quits the looper and ends the thread.
 */
package air.mobi.xy3d.comics.view.custom;

import air.mobi.xy3d.comics.R;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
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
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextPaint;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

class PlayerLoadingThread extends Thread
{
	private View mView;

	private String mText = "Loading...";

	private Bitmap mCatHead;

	private Bitmap mCatTail;

	private Bitmap mCatHand;

	private TextPaint mTextPaint;

	private SurfaceHolder mSurfaceHolder;

	private Paint mImagePaint;

	private PointF mCatHeadPointF;

	private PointF mCatTailPointF;

	private PointF mCatHandPointF;

	private PointF mTextPointF;

	/**
	 * These sizes and the text margin are in dp and are multiplied by density once in init.
	 */
	private float mCatHeadWidth = 47;

	private float mCatHeadHeight = 28.8f;

	private float mCatTailWidth = 12.8f;

	private float mCatTailHeight = 15.6f;

	private float mCatHandWidth = 36.6f;

	private float mCatHandHeight = 6.8f;

	private float mTextMargin = 10;

	private ValueAnimator mLoadingAnimator;

	private AnimatorSet mAnimatorSet;

	private int mBackgroundColor;

	private int mWidth;

	private int mHeight;

	private Paint mBackgroundPaint;

	/**
	 * Created inside run, so it is null until the thread is running; it is volatile because
	 * sendCommand reads it from the UI thread.
	 */
	private volatile Handler mHandler;

	// Set when a fade-out was asked for before this thread could take commands.
	volatile boolean mEndRequested;
	/**
	 * START, END and EXIT come from the view, while DRAW and FADEOUT are only posted by this
	 * thread's own animators.
	 */
	public static final int NONE = 0;
	public static final int START = 1;
	public static final int END = 2;
	public static final int EXIT = 3;
	private static final int DRAW = 10;
	private static final int FADEOUT = 11;
	private AccelerateInterpolator mAccelerateInterpolator;
	private DecelerateInterpolator mDecelerateInterpolator;

	/**
	 * Bounding box of the whole figure: head width by head height plus the three quarters of the
	 * tail that stick out above the head.
	 */
	private float mFullImageWidth;
	private float mFullImageHeight;

	public PlayerLoadingThread(View view, SurfaceHolder holder, int w, int h)
	{
		mView = view;
		mSurfaceHolder = holder;
		mWidth = w;
		mHeight = h;
		init();
		initCatLocation();
	}

	@Override
	public synchronized void start()
	{
		super.start();
	}

	/**
	 * Silently drops the command while mHandler is still null, which is why run checks
	 * mEndRequested itself.
	 */
	public void sendCommand(int what)
	{
		if (mHandler != null)
		{
			mHandler.sendEmptyMessage(what);
		}
	}

	private OnEndListener mListener;

	public void setOnEndListener(OnEndListener listener)
	{
		mListener = listener;
	}

	/**
	 * Runs on the creating thread before start; it decodes the bitmaps, builds the paints and
	 * converts the dp sizes to pixels.
	 */
	private void init()
	{
		mBackgroundColor = mView.getContext().getResources().getColor(R.color.all_page_bgcolor);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		mCatHead = BitmapFactory.decodeResource(mView.getContext().getResources(), R.drawable.cat_head, options);
		mCatTail = BitmapFactory.decodeResource(mView.getContext().getResources(), R.drawable.cat_tail, options);
		mCatHand = BitmapFactory.decodeResource(mView.getContext().getResources(), R.drawable.cat_hand, options);
		mImagePaint = new Paint();
		mImagePaint.setAntiAlias(true);
		// 底色圆圈所用画笔
		mBackgroundPaint = new Paint();
		mBackgroundPaint.setColor(Color.YELLOW);
		// DST_OUT erases the destination under the circle, and with the transparent surface format
		// this cuts a see-through hole into the background colour.
		mBackgroundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		mBackgroundPaint.setAntiAlias(true);

		// 初始化文字所用画笔
		mTextPaint = new TextPaint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setColor(Color.GRAY);
		mTextPaint.setTextSize(16 * mView.getContext().getResources().getDisplayMetrics().scaledDensity);

		mCatHeadWidth = mCatHeadWidth * mView.getContext().getResources().getDisplayMetrics().density;
		mCatHeadHeight = mCatHeadHeight * mView.getContext().getResources().getDisplayMetrics().density;
		mCatTailWidth = mCatTailWidth * mView.getContext().getResources().getDisplayMetrics().density;
		mCatTailHeight = mCatTailHeight * mView.getContext().getResources().getDisplayMetrics().density;
		mCatHandWidth = mCatHandWidth * mView.getContext().getResources().getDisplayMetrics().density;
		mCatHandHeight = mCatHandHeight * mView.getContext().getResources().getDisplayMetrics().density;
		mTextMargin = mTextMargin * mView.getContext().getResources().getDisplayMetrics().density;
		mFullImageWidth = mCatHeadWidth;
		mFullImageHeight = mCatHeadHeight + mCatTailHeight * 3 / 4;
		// The jump lifts the figure by its own full height; at density 2 that is 57.6 + 23.4 = 81
		// px.
		mJumpHeight = mFullImageHeight;
		mAccelerateInterpolator = new AccelerateInterpolator(1.7f);
		mDecelerateInterpolator = new DecelerateInterpolator(1.7f);
	}

	/**
	 * 初始化每个元素的位置
	 */
	private void initCatLocation()
	{
		// The head sits below the tail's overhang. At density 2 on a 1080x1920 surface the figure
		// top is (1920 − 81) / 2 = 919.5, the head top is 919.5 + 23.4 = 942.9, and the head left
		// is (1080 − 94) / 2 = 493.
		mCatHeadPointF = new PointF((mWidth - mFullImageWidth) / 2, (mHeight - mFullImageHeight) / 2 + mCatTailHeight * 3 / 4);
		mCatTailPointF = new PointF(mWidth / 2, (mHeight - mFullImageHeight) / 2);
		// The hand's bottom lines up with the figure bottom, which is (1920 + 81) / 2 = 1000.5 in
		// the example.
		mCatHandPointF = new PointF((mWidth - mCatHandWidth) / 2, (mHeight + mFullImageHeight) / 2 - mCatHandHeight);
		Rect bound = new Rect();
		// 获得字符串的矩形大小
		mTextPaint.getTextBounds(mText, 0, mText.length(), bound);
		// The x value uses int division; the y value is a text baseline, placed the text height
		// plus the margin below the hand's bottom.
		mTextPointF = new PointF((mWidth - bound.width()) / 2, mCatHandPointF.y + mCatHandHeight + bound.height() + mTextMargin);

		// These rectangles are the live drawing positions that the animators move, while the
		// PointF values stay as the rest positions.
		mCatHeadRect = new RectF(mCatHeadPointF.x, mCatHeadPointF.y, mCatHeadPointF.x + mCatHeadWidth, mCatHeadPointF.y + mCatHeadHeight);
		mCatTailRect = new RectF(mCatTailPointF.x, mCatTailPointF.y, mCatTailPointF.x + mCatTailWidth, mCatTailPointF.y + mCatTailHeight);
		mCatHandRect = new RectF(mCatHandPointF.x, mCatHandPointF.y, mCatHandPointF.x + mCatHandWidth, mCatHandPointF.y + mCatHandHeight);
	}

	@Override
	public void run()
	{
		// Looper.prepare gives this thread a message queue, and ValueAnimators started from here
		// deliver their callbacks on this thread too, so handler and animator code run one at a
		// time.
		Looper.prepare();
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				switch (msg.what)
				{
					case START:
						startAnimate();
						break;
					case END:
						fadeOut();
						break;
					case EXIT:
						if (mAnimatorSet != null && mAnimatorSet.isRunning())
						{
							// Cancelling first stops further update callbacks from posting DRAW;
							// quit then lets Looper.loop return so the thread ends.
							mAnimatorSet.cancel();
						}
						mHandler.getLooper().quit();
						break;
					case DRAW:
						draw();
						break;
					case FADEOUT:
						// Cancelling the set stops the jump loop and its repeats, and mIsFadeOut
						// switches draw to background plus hole before the circle animation
						// starts.
						mAnimatorSet.cancel();
						mIsFadeOut = true;
						fadingOut();
						break;
					default:
						break;
				}
			}
		};
		// 线程启动后立即开始动画
		sendCommand(START);
		// This catches an END the view recorded before mHandler existed; it is queued after START,
		// so the animators exist before closing is flagged.
		if (mEndRequested)
		{
			sendCommand(END);
		}
		Looper.loop();
	}

	private float mJumpHeight;

	private RectF mCatHandRect;

	private RectF mCatTailRect;

	private RectF mCatHeadRect;

	private void draw()
	{
		// 准备画布
		Canvas canvas = mSurfaceHolder.lockCanvas();
		if (canvas != null)
		{
			// Every frame repaints the whole surface with the page colour, so nothing from earlier
			// frames remains.
			canvas.drawColor(mBackgroundColor);
			// 淡出
			if (mIsFadeOut)
			{
				if (mCircleRadius != 0)
				{
					canvas.drawCircle(mWidth / 2, mHeight / 2, mCircleRadius, mBackgroundPaint);
				}
			}
			else
			{
				// 画图
				canvas.drawBitmap(mCatTail, null, mCatTailRect, mImagePaint);
				canvas.drawBitmap(mCatHead, null, mCatHeadRect, mImagePaint);
				canvas.drawBitmap(mCatHand, null, mCatHandRect, mImagePaint);
				canvas.drawText(mText, mTextPointF.x, mTextPointF.y, mTextPaint);
			}
			mSurfaceHolder.unlockCanvasAndPost(canvas);
		}
	}

	private void startAnimate()
	{
		// The entrance offset runs from mHeight minus the head's rest y down to 0 and is added to
		// every part's rest y, so the head starts at the bottom edge. In the example that is 977.1
		// down to 0 over 500 ms.
		ValueAnimator startAnimator = ValueAnimator.ofFloat(mHeight - mCatHeadPointF.y, 0f);
		startAnimator.setDuration(500);
		startAnimator.setInterpolator(new LinearInterpolator());
		startAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				float v = (Float) animation.getAnimatedValue();
				// 猫头
				float catHeadY = mCatHeadPointF.y + v;
				mCatHeadRect.offsetTo(mCatHeadRect.left, catHeadY);
				// 猫尾
				float catTailY = mCatTailPointF.y + v;
				mCatTailRect.offsetTo(mCatTailRect.left, catTailY);
				// 猫爪
				float catHandY = mCatHandPointF.y + v;
				mCatHandRect.offsetTo(mCatHandRect.left, catHandY);
				sendCommand(DRAW);
			}
		});

		// Goes 0 to 1 and back, 500 ms each way, forever, and each direction change fires
		// onAnimationRepeat.
		mLoadingAnimator = ValueAnimator.ofFloat(0f, 1f);
		mLoadingAnimator.setDuration(500);
		mLoadingAnimator.setInterpolator(new LinearInterpolator());
		mLoadingAnimator.setRepeatCount(ValueAnimator.INFINITE);
		mLoadingAnimator.setRepeatMode(ValueAnimator.REVERSE);
		mLoadingAnimator.addListener(new ValueAnimator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animator animation)
			{
				// Counting starts only after END; the fifth reversal posts FADEOUT, about 2 to 2.5
				// s after END once the loop is running.
				if (mIsAboutClose)
				{
					mRepeatCount++;
					// 重复超过4次之后才开始淡出
					if (mRepeatCount > 4)
					{
						sendCommand(FADEOUT);
					}
				}
			}

			@Override
			public void onAnimationEnd(Animator animation)
			{
			}

			@Override
			public void onAnimationCancel(Animator animation)
			{
			}
		});
		// 两个阶段，第一个阶段(value<=1)是上升阶段，从正常位置到最高处
		// 第二阶段(1-2)是下降阶段，从最高处落回原处
		mLoadingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				float value = (Float) animation.getAnimatedValue();
				if (value <= 1)
				{// 上升阶段
					value = mDecelerateInterpolator.getInterpolation(value);
					// 头部
					float catHeadY = mCatHeadPointF.y + mJumpHeight * value * -1 + mCatHandHeight * value * 5 / 12 * -1;
					mCatHeadRect.offsetTo(mCatHeadRect.left, catHeadY);
					// 尾部
					float catTailY = mCatTailPointF.y + mJumpHeight * value * -1 + mCatTailHeight * value / 3;
					mCatTailRect.offsetTo(mCatTailRect.left, catTailY);
					// 手部
					float catHandY = mCatHandPointF.y + mJumpHeight * value * -1;
					mCatHandRect.offsetTo(mCatHandRect.left, catHandY);
				}
				else if (value <= 2)
				{// 下降阶段
					value = value - 1;
					value = mAccelerateInterpolator.getInterpolation(value);
					value = 1 - value;
					// 头部
					float catHeadY = mCatHeadPointF.y + mJumpHeight * value * -1 + mCatHandHeight * value * 5 / 12 * -1;
					mCatHeadRect.offsetTo(mCatHeadRect.left, catHeadY);
					// 尾部
					float catTailY = mCatTailPointF.y + mJumpHeight * value * -1 + mCatTailHeight * value / 3;
					mCatTailRect.offsetTo(mCatTailRect.left, catTailY);
					// 手部
					float catHandY = mCatHandPointF.y + mJumpHeight * value * -1;
					mCatHandRect.offsetTo(mCatHandRect.left, catHandY);
				}
				// 下面是猫咪弯腰营造出两次跳动的假象
				else if (value <= 2.2)
				{// 往上走
					value = (value - 2) / 2 * 10;
					mCatHeadRect.top = mCatHeadPointF.y + mCatHeadHeight * value / 15;
				}
				else if (value <= 2.4)
				{// 往下走
					value = (value - 2.2f) / 2 * 10;
					value = 1 - value;
					mCatHeadRect.top = mCatHeadPointF.y + mCatHeadHeight * value / 15;
				}
				sendCommand(DRAW);
			}
		});

		mAnimatorSet = new AnimatorSet();
		// The entrance runs first and then the endless loop; cancelling the set stops whichever
		// one is running.
		mAnimatorSet.playSequentially(startAnimator, mLoadingAnimator);

		mAnimatorSet.start();
	}

	private boolean mIsAboutClose = false;

	/**
	 * 是否正在淡出
	 */
	private boolean mIsFadeOut = false;

	private void fadeOut()
	{
		// END only marks the loop for closing; the actual fade starts from onAnimationRepeat.
		mIsAboutClose = true;
	}

	private int mCircleRadius = 0;

	private void fadingOut()
	{
		// The radius grows linearly over 1000 ms to max(width, height), which is more than half
		// the diagonal, so the hole covers the whole surface. For 1080x1920 it reaches 1920,
		// against a half-diagonal of about 1101.
		ValueAnimator animator = ValueAnimator.ofInt(0, Math.max(mWidth, mHeight)).setDuration(1000);
		animator.setInterpolator(new LinearInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				mCircleRadius = (Integer) animation.getAnimatedValue();
				sendCommand(DRAW);
			}
		});
		animator.addListener(new ValueAnimator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animator animation)
			{
			}

			@Override
			public void onAnimationEnd(Animator animation)
			{

				// onEnd lets the view post its fade-out callback to the UI thread; EXIT then ends
				// this thread, and it is only sent when a listener is set.
				if (mListener != null)
				{
					mListener.onEnd();
					sendCommand(PlayerLoadingThread.EXIT);
				}
			}

			@Override
			public void onAnimationCancel(Animator animation)
			{
			}
		});

		animator.start();
	}

	private int mRepeatCount = 0;

	public interface OnEndListener
	{
		void onEnd();
	}
}
