/*
 * Hosts the avatar-creation flow. onCreate reads the launch extras, resets the shared create
 * resources and the render rotation, and then hands the screen to a ViewController, which
 * onDestroy releases. The back key is routed by the purpose extra to one of three outcomes: the
 * avatar selection screen, a plain finish, or a return to the splash screen after a login-failure
 * event.
 */
package air.mobi.xy3d.comics;

import air.mobi.xy3d.comics.create.view.controller.CreateState;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.create.view.controller.ViewController;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.SnsEventMsg;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.login.LoginStatus;
import air.mobi.xy3d.comics.render.RenderAvatarTask;
import air.mobi.xy3d.comics.transition.TransitionHelper;
import air.mobi.xy3d.comics.view.custom.BusyDialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import de.greenrobot.event.EventBus;

public class CreateActivity extends BaseActivity {
	private static final String TAG = CreateActivity.class.getSimpleName();
	private ViewController controller;
	/**
	 * Purpose extra from the launching intent, -1 when it is absent; onBackPressed branches on it.
	 */
	private int purpose;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Marks this screen as alive in TransitionHelper; onDestroy sets the flag back to true
		// only after super.onDestroy.
		TransitionHelper.setCreateIsDestory(false);
		setContentView(R.layout.activity_create);
		Intent intent = getIntent();
		int purpose = intent.getIntExtra("purpose", -1);
		int initStep = intent.getIntExtra("step", 1);
		boolean isCamera = intent.getBooleanExtra("camera", false);
		this.purpose = purpose;
		CommicApplication.setsCurrentActivity(this);
		if (LoginStatus.getbFirstLogin()) {
			TransitionHelper.addList(CreateActivity.this);
		}
		// Shared resources and the static render rotation are reset before the controller is
		// built, so it starts from a clean state.
		ResourceUtil.clear();
		RenderAvatarTask.rotation = 0;
		controller = new ViewController(CreateActivity.this, purpose, initStep, isCamera);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Create state is cleared on every pause, not only when the screen closes.
		CreateState.getInstance().clearState();
	}

	@Override
	protected void onDestroy() {
		if (this.controller != null) {
			this.controller.release();
			this.controller = null;
		}
		LogHelper.w(TAG, "onDestroy");
		super.onDestroy();
		TransitionHelper.setCreateIsDestory(true);
	}

	@Override
	public void onBackPressed() {
		// While the splash flag reports the splash screen as still alive, the back key does
		// nothing at all.
		if (TransitionHelper.getSplashIsDestory()) {
			BusyDialog.createDialog().show();
			if (purpose == 5 || purpose == 3) {
				TransitionHelper.startSelectAvatar();
				finish();
			} else {
				// Example: purpose 4 only finishes, while purpose -1 (no extra) falls through to
				// the TOKEN_LOGIN_FAIL event and a splash restart.
				if (purpose == 2 || purpose == 4 || purpose == 6) {
					finish();
				} else {
					EventBus.getDefault().post(new SnsEventMsg(EventID.TOKEN_LOGIN_FAIL, ""));
					TransitionHelper.startSplash(1);
				}
			}
			super.onBackPressed();
		}
	}
}
