/*
 * Hosts the camera screen by adding a CameraFragment through the support fragment manager. It
 * extends FragmentActivity rather than BaseActivity, so it repeats the resume, pause, stop and
 * home-key bookkeeping itself, without the abnormal-start check. A broadcast receiver listening
 * for the lNc_imageSelectedAction action logs the first path in the received list. It is
 * registered in onCreate and unregistered in onDestroy. Back presses are ignored while
 * CameraController is taking a photo. Otherwise a back press clears the controller's photo buffer,
 * disposes it and closes the screen.
 */
package air.mobi.xy3d.comics;

import air.mobi.xy3d.comics.camera.CameraController;
import air.mobi.xy3d.comics.camera.CameraFragment;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.transition.TransitionHelper;
import air.mobi.xy3d.comics.util.HomeWatcher;
import air.mobi.xy3d.comics.view.custom.BusyDialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class CameraActivity extends FragmentActivity implements ActivityState {

	private static final String TAG = CameraActivity.class.getSimpleName();
	private boolean isResume;
	private HomeWatcher mHomeWatcher;

	/**
	 * Reads a string ArrayList extra named list and only logs its first entry.
	 */
	BroadcastReceiver imageBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ArrayList<String> paths = intent.getStringArrayListExtra("list");
			LogHelper.d("DEBUG", "intent get path: " + paths.get(0));
		}
	};

	protected void onResume() {
		// mHomeWatcher is created in onCreate, which the framework runs before any onResume.
		mHomeWatcher.startWatch();
		LogHelper.i("DEBUG", "CameraActivity onResume!!!");

		super.onResume();
		CommicApplication.setsCurrentActivity(this);
		TransitionHelper.isTransitioning = false;
		MobclickAgent.onResume(this);
		isResume = true;
		if (CommicApplication.getisAppInBackground()) {
			CommicApplication.todoBackgroudnToForeGround();
		}
		CommicApplication.setisAppInBackground(false);
	}

	protected void onCreate(Bundle savedInstanceState) {
		LogHelper.i("DEBUG", "CameraActivity onCreate!!!");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
		CommicApplication.setsCurrentActivity(this);

		// The receiver's lifetime matches the activity's, because onDestroy unregisters it.
		IntentFilter imageIntentFilter = new IntentFilter("lNc_imageSelectedAction");
		registerReceiver(imageBroadcastReceiver, imageIntentFilter);

		addFragment();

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

	protected void onPause() {
		LogHelper.i("DEBUG", "CameraActivity onPause!!!");
		super.onPause();
		MobclickAgent.onPause(this);
		isResume = false;

		mHomeWatcher.stopWatch();
	}

	@Override
	protected void onStop() {
		// Hides any busy dialog before stopping, so none stays shown after the camera screen
		// stops.
		BusyDialog.disappear();
		super.onStop();
		if (CommicApplication.isAppInBackground(this)) {
			CommicApplication.setisAppInBackground(true);
		} else {
			CommicApplication.setisAppInBackground(false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(imageBroadcastReceiver);
	}

	private void addFragment() {
		CameraFragment cameraFragment = new CameraFragment();

		// The fragment is added only when the layout has the container. It is placed on the back
		// stack, so super.onBackPressed pops it.
		if (findViewById(R.id.camera_container) != null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.camera_container, cameraFragment);
			transaction.addToBackStack(null);
			transaction.commit();
		}
	}

	public void onBackPressed() {
		// A back press during a capture is dropped entirely, including the countdown record.
		if (!CameraController.getInstance().isTakingPhoto()) {
			super.onBackPressed();

			if (CommicApplication.isInCountDownTimer()) {
				CommicApplication.addProcess(CommicApplication.getContext().getResources()
						.getString(R.string.back_press));
			}

			// After the fragment is popped, the controller's buffer is cleared and the controller
			// disposed before finish closes the activity.
			CameraController.getInstance().clearPhotoBuffer();
			CameraController.getInstance().dispose();
			this.finish();
		}
	}
	
	@Override
	public boolean isResume() {
		return isResume;
	}
}
