package air.mobi.xy3d.comics.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * A Toast shown for a given number of milliseconds. Durations of 0 and 1 are the Toast constants
 * LENGTH_SHORT and LENGTH_LONG.
 */
public class ToastHelper {

	/** The toast made last, so a screen can cancel it before showing the next. */
	public static ToastHelper instance;

	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	private final Toast mToast;
	private final long mDuration;
	private final Runnable mCancel = new Runnable() {
		@Override
		public void run() {
			mToast.cancel();
		}
	};

	private ToastHelper(Context context, CharSequence text, long duration) {
		mDuration = duration;
		int length;
		if (duration <= 1) {
			length = (int) duration;
		} else {
			length = duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
		}
		mToast = Toast.makeText(context, text, length);
	}

	public static ToastHelper makeText(Context context, CharSequence text, long duration) {
		instance = new ToastHelper(context, text, duration);
		return instance;
	}

	public static ToastHelper makeText(Context context, CharSequence text) {
		return makeText(context, text, Toast.LENGTH_SHORT);
	}

	public static ToastHelper makeText(Context context, int resId, long duration) {
		return makeText(context, context.getResources().getText(resId), duration);
	}

	public static ToastHelper makeText(Context context, int resId) {
		return makeText(context, context.getResources().getText(resId), Toast.LENGTH_SHORT);
	}

	// The fourth argument (3 at its one caller) has no known meaning and is not used.
	public static ToastHelper makeText(Context context, CharSequence text, long duration, int type) {
		return makeText(context, text, duration);
	}

	public void show() {
		mToast.show();
		if (mDuration > 1) {
			sHandler.removeCallbacks(mCancel);
			sHandler.postDelayed(mCancel, mDuration);
		}
	}

	public void cancel() {
		sHandler.removeCallbacks(mCancel);
		mToast.cancel();
	}
}
