/*
 * Hosts either the phone register fragment or the phone bind fragment, chosen by the "fragment"
 * extra, and keeps the app-wide state in CommicApplication up to date. When checkAbnormalStart
 * fails, onCreate restarts the app and finishes before building anything. Otherwise it adds the
 * fragment and a HomeWatcher that records home presses while the app's countdown runs. onResume
 * and onPause start and stop the watcher and the analytics session, onStop records whether the app
 * went to the background, and back posts a mobile authorization cancel event.
 */
package air.mobi.xy3d.comics;

import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.SnsEventMsg;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.loginwithphone.WeBindWithPhoneFragment;
import air.mobi.xy3d.comics.loginwithphone.WeRegisterWithPhoneFragment;
import air.mobi.xy3d.comics.transition.TransitionHelper;
import air.mobi.xy3d.comics.util.HomeWatcher;
import air.mobi.xy3d.comics.view.custom.BusyDialog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;

import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

public class WePhoneLoginActivity extends FragmentActivity implements ActivityState {

	/**
	 * True from onResume until onPause; read by others through ActivityState.isResume().
	 */
	private boolean isResume;
	
	private HomeWatcher mHomeWatcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The return stops the layout, fragment and watcher setup. Calling finish() inside
		// onCreate makes the activity go straight to onDestroy, so onResume and onPause never run
		// with a null watcher.
		if(!CommicApplication.checkAbnormalStart()){
			LogHelper.d("DEBUG", "will restart");
			CommicApplication.restartApp();
			finish();
			return;
		}
		
		setContentView(R.layout.activity_we_phone_login);
		// Callers must pass "register" or "bind"; a missing extra is null here and equals throws.
		String str = getIntent().getStringExtra("fragment");
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		Fragment fragment = null;
		if (str.equals("register")) {
			fragment = new WeRegisterWithPhoneFragment();
		}  else if (str.equals("bind")) {
			fragment = new WeBindWithPhoneFragment();
		}
		trans.add(R.id.activity_phone_login_container, fragment);
		trans.commit();
		
		mHomeWatcher = new HomeWatcher(this);
		mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
			
			@Override
			public void onHomePressed() {
				// Presses are recorded only while the countdown runs, using the localized
				// home-pressed text.
				if (CommicApplication.isInCountDownTimer()){
					CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.home_pressed));
				}
			}
			
			@Override
			public void onHomeLongPressed() {
				if (CommicApplication.isInCountDownTimer()){
					CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.home_long_pressed));
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.we_phone_login, menu);
		return true;
	}

	@Override
	protected void onResume() {
		// Paired with stopWatch in onPause, so home presses are watched only while this screen is
		// in front.
		mHomeWatcher.startWatch();
		CommicApplication.setsCurrentActivity(this);
		TransitionHelper.isTransitioning = false;
		super.onResume();
		MobclickAgent.onResume(this);
		isResume = true;
		
		// The flag set in onStop is read before it is cleared, so the background-to-foreground
		// handling runs once per return. For example, stop while backgrounded sets true, this
		// resume runs the handler, then sets false.
		if(CommicApplication.getisAppInBackground()){
			CommicApplication.todoBackgroudnToForeGround();
		}
		CommicApplication.setisAppInBackground(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		isResume = false;
		mHomeWatcher.stopWatch();
	}
	
	@Override
	public void onBackPressed() {
		if (CommicApplication.isInCountDownTimer()){
			CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.back_press));
		}

		// Posted before super.onBackPressed so listeners hear that phone authorization was
		// abandoned before the activity finishes.
		EventBus.getDefault().post(new SnsEventMsg(EventID.AUTHORIZE_MOBILE_CANCEL, ""));
		super.onBackPressed();
	}
	
	@Override
	protected void onStop() {
		BusyDialog.disappear();
		super.onStop();
		// Recomputed on every stop, so a stop while still in the foreground, such as opening
		// another screen of the app, clears the flag.
		if (CommicApplication.isAppInBackground(this)){
			CommicApplication.setisAppInBackground(true);
		}else{
			CommicApplication.setisAppInBackground(false);
		}
	}

	@Override
	public boolean isResume() {
		return isResume;
	}

}
