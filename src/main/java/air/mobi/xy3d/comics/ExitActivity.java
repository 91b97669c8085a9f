/*
 * Requires two back presses within 2000 ms to quit the app. The first press shows a toast and
 * starts the window, and a second press inside it ends the process.
 */
package air.mobi.xy3d.comics;

import air.mobi.xy3d.comics.sns.SnsMgr;

import android.widget.Toast;

public class ExitActivity extends BaseActivity {
	private final long backTimer = 2000;
	private long exitTime;

	@Override
	public void onBackPressed() {
		if (CommicApplication.isInCountDownTimer()) {
			CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.back_press));
		}
		// Example: presses at t and t+1500 exit, but a second press at t+2500 only shows the toast
		// again and restarts the window.
		if ((System.currentTimeMillis() - exitTime) > backTimer) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.quit_toast), Toast.LENGTH_SHORT)
					.show();
			exitTime = System.currentTimeMillis();
		} else {
			super.onBackPressed();
			getApplication().onTerminate();
			System.exit(0);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		SnsMgr.inst().cancelAction();
		SnsMgr.inst().finishAction();
	}

}
