/*
 * Common lifecycle base for the app's activities. Every activity except SplashActivity first
 * checks whether the app started normally; if not, it restarts the app and finishes itself before
 * any other setup. A HomeWatcher runs between resume and pause and reports home presses. Home and
 * back presses are recorded through CommicApplication.addProcess only while its countdown timer
 * runs. Resume and stop keep the application's background flag current, running its
 * background-to-foreground hook on return, and pass resume and pause on to the analytics agent.
 */
package air.mobi.xy3d.comics;

import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.transition.TransitionHelper;
import air.mobi.xy3d.comics.util.HomeWatcher;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends Activity implements ActivityState {
	private boolean isResume;
	private HomeWatcher mHomeWatcher;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LogHelper.d("DEBUG_ACTIVITY", "onCreate: " + this);

		if (!(this instanceof SplashActivity)) {
			if (!CommicApplication.checkAbnormalStart()) {
				LogHelper.d("DEBUG", "will restart");

				// 应用非正常启动时重启应用并结束当前Activity
				CommicApplication.restartApp();
				finish();

				return;
			}
		}

		mHomeWatcher = new HomeWatcher(this);
		mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {

			@Override
			public void onHomePressed() {
				if (CommicApplication.isInCountDownTimer()) {
					CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.home_pressed));
				}
			}

			@Override
			public void onHomeLongPressed() {
				if (CommicApplication.isInCountDownTimer()) {
					CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.home_long_pressed));
				}
			}
		});
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// 禁用菜单键
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// Returning true consumes the menu key, so the default handling never sees it.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	public void onBackPressed() {
		if (CommicApplication.isInCountDownTimer()) {
			CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.back_press));
		}
		super.onBackPressed();
	}

	private int restartTime;

	protected void onResume() {
		mHomeWatcher.startWatch();
		CommicApplication.setsCurrentActivity(this);
		super.onResume();
		// Reaching resume clears the global transition flag, so onTouchEvent stops reporting
		// touches as consumed.
		TransitionHelper.isTransitioning = false;
		try {
			MobclickAgent.onResume(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Keeps only the seconds field of the current time, and this class uses the value just for
		// logging.
		Time t = new Time();
		t.setToNow();
		restartTime = t.second;
		LogHelper.i("DTALING_DATA", "re onResume:" + restartTime);
		LogHelper.d("DEBUG_ACTIVITY", "onResume: " + this);
		isResume = true;
		// The background flag, set in onStop, tells whether this resume is a return from the
		// background. It is cleared afterwards either way.
		if (CommicApplication.getisAppInBackground()) {
			CommicApplication.todoBackgroudnToForeGround();
		}
		CommicApplication.setisAppInBackground(false);

	}

	protected void onPause() {
		super.onPause();
		try {
			MobclickAgent.onPause(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		LogHelper.d("DEBUG_ACTIVITY", "onPause: " + this);
		isResume = false;

		mHomeWatcher.stopWatch();
	}

	private int stopTime;

	protected void onStop() {
		super.onStop();
		LogHelper.d("DEBUG_ACTIVITY", "onStop: " + this);
		Time t = new Time();
		t.setToNow();
		stopTime = t.second;
		LogHelper.i("DTALING_DATA", "stop:" + stopTime);
		// Each stopping activity sets the application-wide flag from
		// CommicApplication.isAppInBackground(this), so the last activity to stop decides its
		// value.
		if (CommicApplication.isAppInBackground(this)) {
			CommicApplication.setisAppInBackground(true);
		} else {
			CommicApplication.setisAppInBackground(false);
		}
	}

	protected void onRestart() {
		super.onRestart();
		LogHelper.w("DEBUG_ACTIVITY", "onRestart: " + this);
	}

	protected void onDestroy() {
		super.onDestroy();
		LogHelper.w("DEBUG_ACTIVITY", "onDestroy: " + this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Reports the touch as consumed only while a transition is in progress; otherwise it is
		// left unhandled.
		return TransitionHelper.isTransitioning;
	}

	@Override
	public boolean isResume() {
		return isResume;
	}

}
