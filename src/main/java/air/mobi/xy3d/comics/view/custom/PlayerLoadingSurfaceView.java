/*
 * Surface view that owns the drawing thread. Each surface size change replaces the thread with one
 * sized to the new surface. A fade-out request is remembered and handed to every thread created
 * later, and the thread's end notice is forwarded to the UI thread as the fade-out listener
 * callback.
 */
package air.mobi.xy3d.comics.view.custom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * 动画结束的时候不做隐藏的动画操作，所有视图请放到onLoadingViewFadeOut()回调方法中做隐藏
 * 
 */
public class PlayerLoadingSurfaceView extends SurfaceView implements SurfaceHolder.Callback
{
	PlayerLoadingThread mThread;

	private boolean mFadeOutRequested;

	public PlayerLoadingSurfaceView(Context context)
	{
		super(context);
		init();
	}

	public PlayerLoadingSurfaceView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public PlayerLoadingSurfaceView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		getHolder().setFormat(PixelFormat.TRANSPARENT);
		getHolder().addCallback(this);
		setBackgroundColor(Color.TRANSPARENT);
	}

	public void start()
	{
		// The thread's run already sends START itself, so this call only reaches a thread that is
		// alive and already has its handler.
		if (mThread != null && mThread.isAlive())
		{
			mThread.sendCommand(PlayerLoadingThread.START);
		}
	}

	public void fadeOut()
	{
		// This flag is never cleared, so every thread started afterwards begins in the ending
		// state.
		mFadeOutRequested = true;
		if (mThread != null && mThread.isAlive())
		{
			// When no thread is alive, the request is kept and sent to the next thread that
			// surfaceChanged starts. A thread that has no handler yet sends it itself once it has.
			mThread.mEndRequested = true;
			mThread.sendCommand(PlayerLoadingThread.END);
		}
	}

	/**
	 * Called on the drawing thread; post puts the listener call on this view's UI message queue
	 * instead.
	 */
	private void end()
	{
		// 回调放到UI线程中执行
		post(new Runnable()
		{

			@Override
			public void run()
			{
				if (mListener != null)
				{
					mListener.onLoadingViewFadeOut();
				}
			}
		});
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		if (mThread != null && mThread.isAlive())
		{
			mThread.sendCommand(PlayerLoadingThread.EXIT);
		}
		// A fresh thread is needed for each change because the thread computes all positions once,
		// from width and height, in its constructor.
		mThread = new PlayerLoadingThread(PlayerLoadingSurfaceView.this, this.getHolder(), width, height);
		mThread.setOnEndListener(new PlayerLoadingThread.OnEndListener()
		{
			@Override
			public void onEnd()
			{
				end();
			}
		});
		mThread.mEndRequested = mFadeOutRequested;
		mThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// This only stops the thread; mFadeOutRequested survives, so a recreated surface keeps the
		// fade-out state.
		if (mThread != null && mThread.isAlive())
		{
			mThread.sendCommand(PlayerLoadingThread.EXIT);
		}
	}

	private OnLoadingViewFadeOutListener mListener;

	public void setOnLoadingViewFadeOutListener(OnLoadingViewFadeOutListener listener)
	{
		mListener = listener;
	}

	public interface OnLoadingViewFadeOutListener
	{
		void onLoadingViewFadeOut();
	}
}
