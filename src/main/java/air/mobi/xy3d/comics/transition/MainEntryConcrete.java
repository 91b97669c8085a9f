/*
 * Decides when the entry screens hand over to the main screen. Each check sets flags for a loaded
 * user player, a loaded second player, and a finished friends step (a local player or SNS
 * authorization OK). The code only ever sets these flags from false to true. goNext proceeds once
 * all three are set and ComicsMgr reports its update finished. It then writes the login file,
 * marks a non-local player as logged in, and either calls the listener or starts the main activity
 * at most once per instance.
 */
package air.mobi.xy3d.comics.transition;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.SplashActivity;
import air.mobi.xy3d.comics.api.WeServerAPI;
import air.mobi.xy3d.comics.comics.ComicsMgr;
import air.mobi.xy3d.comics.event.PlayerEventMsg;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.login.LoginStatus;
import air.mobi.xy3d.comics.player.Player;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.sns.SnsMgr;

public class MainEntryConcrete {
	private static final String TAG = MainEntryConcrete.class.getSimpleName();
	private boolean _mainPlayerLoaded = false;
	private boolean _secPlayerLoaded = false;
	private boolean checkoutAndUploadFriendsIsOK = false;
	private boolean islogin = false;

	/**
	 * The event counts only while no activity is current or the splash activity is showing. An
	 * event for neither player sets no flag but still runs the check.
	 */
	public void checkGotoNextActivity(PlayerEventMsg event) {
		if (CommicApplication.getsCurrentActivity()==null ||
				CommicApplication.getsCurrentActivity() instanceof SplashActivity) {
			if (event.player == WePlayerMgr.getUserPlayer())
				_mainPlayerLoaded = true;
			else if (event.player == WePlayerMgr.getSecPlayer())
				_secPlayerLoaded = true;
			checkGotoNextActivity();
		}
	}

	public void checkGotoNextActivity() {
		LogHelper.d(TAG, "checkGotoNextActivity!");
		if (WePlayerMgr.getSecPlayer() != null
				&& !WePlayerMgr.getSecPlayer().isLoading())
			_secPlayerLoaded = true;
		Player player = WePlayerMgr.getUserPlayer();
		if (player != null) {
			if (!player.isLoading())
				_mainPlayerLoaded = true;
			if (player.isLocal() || SnsMgr.inst().getCheckAuthorizeOK()){
				checkoutAndUploadFriendsIsOK = true;
			}
		}
		if (player == null) {
			return;
		}
		// When both players are loaded but a remote user or the second player has no avatar model,
		// this is reported as a network error and the move stops.
		if (_mainPlayerLoaded && _secPlayerLoaded
				&& !player.isLocal()
				&& (player.getAvatarModel() == null || WePlayerMgr
						.getSecPlayer().getAvatarModel() == null)) {
			WeServerAPI.handleErrorCode(WeServerAPI.NetWorkError);
			return;
		}

		// Avatar data whose type version is below CommicApplication.AvatarType_Version, for
		// example 2 against 3, stops the move here.
		if (player.getAvatarData() == null
				|| player.getAvatarData().getAvatarType_version() < CommicApplication.AvatarType_Version) {
			return;
		}

		goNext();
	}

	public void goNext() {
		if (_mainPlayerLoaded && _secPlayerLoaded ) {
			if(ComicsMgr.getInstance().isUpdateFinish() &&  checkoutAndUploadFriendsIsOK){
				LoginStatus.writeLoginFile();
				if (!WePlayerMgr.getUserPlayer().isLocal()) {
					LoginStatus.setLogin(true);
				}
				if(goNextListener!=null){
					goNextListener.goNext();
				}else {
					if (!islogin) {
						islogin = true;
						TransitionHelper.startMain(true);
					}
				}
			}
					
		}
	}

	public void setGoNextListener(GoNextListener goNextListener) {
		this.goNextListener = goNextListener;
	}

	private GoNextListener goNextListener;
	public static interface GoNextListener{
		void goNext();
	}

}
