/*
 * Hosts a GridFragment and ties this activity's lifecycle to app-wide state in CommicApplication:
 * the current activity, a background flag and a home-key watcher. While the countdown timer runs,
 * home, long-home and back presses are recorded through addProcess. Back closes the activity only
 * after the fragment reports the GridFragment tag through setFragmentTAG. exitAndSave uses a
 * MainEntryWrapper that is rebuilt on each resume, so it needs onResume to have run first.
 */
package air.mobi.xy3d.comics;

import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.portrait.ActivityCallBack;
import air.mobi.xy3d.comics.portrait.GridFragment;
import air.mobi.xy3d.comics.transition.MainEntryWrapper;
import air.mobi.xy3d.comics.transition.TransitionHelper;
import air.mobi.xy3d.comics.util.HomeWatcher;
import air.mobi.xy3d.comics.view.custom.BusyDialog;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.MotionEvent;

public class GridActivity extends FragmentActivity implements ActivityCallBack, ActivityState {
	private static final String TAG = GridActivity.class.getSimpleName();
	private GridFragment fragment;
	private String mFragmentTAG;
	private HomeWatcher mHomeWatcher;
	private MainEntryWrapper exitEdit;

	private boolean isResume;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setting it here as well as in onResume makes the reference available before the first
		// resume.
		CommicApplication.setsCurrentActivity(this);
		setContentView(R.layout.activity_grid);
		mHomeWatcher = new HomeWatcher(this);
		mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {

			@Override
			public void onHomePressed() {
				if (CommicApplication.isInCountDownTimer()) {
					CommicApplication.addProcess(CommicApplication.getContext().getResources()
							.getString(R.string.home_pressed));
				}

			}

			@Override
			public void onHomeLongPressed() {
				if (CommicApplication.isInCountDownTimer()) {
					CommicApplication.addProcess(CommicApplication.getContext().getResources()
							.getString(R.string.home_long_pressed));
				}
			}
		});
		// mHomeWatcher is created above, before onResume calls startWatch.
		setFragment();
	}

	protected void onResume() {
		mHomeWatcher.startWatch();
		exitEdit = new MainEntryWrapper();
		CommicApplication.setsCurrentActivity(this);
		// Clearing the flag on resume lets onTouchEvent pass touches through again.
		TransitionHelper.isTransitioning = false;
		super.onResume();
		isResume = true;
		// onStop sets this flag, so the background-to-foreground work runs once per return before
		// the flag is reset.
		if (CommicApplication.getisAppInBackground()) {
			CommicApplication.todoBackgroudnToForeGround();
		}
		CommicApplication.setisAppInBackground(false);
	}

	protected void onPause() {
		super.onPause();
		isResume = false;
		// This pairs with startWatch in onResume, so the watcher runs only while resumed.
		mHomeWatcher.stopWatch();
	}

	protected void onStop() {
		BusyDialog.disappear();
		super.onStop();
		if (CommicApplication.isAppInBackground(this)) {
			CommicApplication.setisAppInBackground(true);
		} else {
			CommicApplication.setisAppInBackground(false);
		}
	}

	@Override
	public void onBackPressed() {

		if (CommicApplication.isInCountDownTimer()) {
			CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.back_press));
		}

		LogHelper.i(TAG, "getFragments().size(): " + this.getSupportFragmentManager().getFragments().size());
		LogHelper.i(TAG, "getBackStackEntryCount(): " + this.getSupportFragmentManager().getBackStackEntryCount());
		// With no tag or another tag, back does nothing, since super.onBackPressed is never
		// called.
		if (!TextUtils.isEmpty(mFragmentTAG) && mFragmentTAG.equalsIgnoreCase(GridFragment.TAG)) {
			this.finish();
		}
	}

	private void setFragment() {
		fragment = new GridFragment();
		// If the layout has no such container, the fragment is created but never added.
		if (findViewById(R.id.portrait_container) != null) {
			getSupportFragmentManager().beginTransaction().add(R.id.portrait_container, fragment).commit();
		}
	}

	@Override
	public void setFragmentTAG(String tag) {
		mFragmentTAG = tag;

	}

	@Override
	public void exitAndSave() {
		exitEdit.exit(true);
	}

	@Override
	public boolean isResume() {
		return isResume;
	}

	// Touch events are consumed while a transition is running.
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return TransitionHelper.isTransitioning;
	}

}
