/*
 * Runs the login startup sequence on the splash screen. When a token arrives, or autoLogin is
 * called, it clears earlier state, records one pending operation id for each list load chosen at
 * construction plus one for the player load, and starts those loads. EventBus callbacks remove
 * each id as its load finishes or fails. When nothing is left pending, it shows the login failure
 * view if any load failed, and otherwise starts the main screen. appInitial creates the SnsLogin
 * that destroy later disposes, so appInitial must run before destroy.
 */
package air.mobi.xy3d.comics.login;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.comics.ComicsMgr;
import air.mobi.xy3d.comics.communicate.SquareDataMgr;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.PlayerEventMsg;
import air.mobi.xy3d.comics.event.SnsEventMsg;
import air.mobi.xy3d.comics.event.SplashUIEvent;
import air.mobi.xy3d.comics.event.UIEventMsg;
import air.mobi.xy3d.comics.helper.Util;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.transition.TransitionHelper;

import de.greenrobot.event.EventBus;

import java.util.concurrent.CopyOnWriteArrayList;

public class LoginBuilder {
	private static final String TAG = LoginBuilder.class.getSimpleName();

	private SnsLogin mSnsLogin;
	/**
	 * Operation ids still awaited in the current round. The copy-on-write list lets the event
	 * callbacks and the starting code change it without external locking.
	 */
	private CopyOnWriteArrayList<Integer> mOperationList = new CopyOnWriteArrayList<Integer>();
	/**
	 * Set by errorHandle when a load fails, and read once everything pending has finished. It is
	 * cleared at the start of each round and after a failure is reported.
	 */
	private volatile boolean mContainsError = false;
	private final int OPERATION_GETSQUARELIST = 1;
	private final int OPERATION_GETCOMICLIST  = 2;
	private final int OPERATION_PREPAREPLAYER = 3;
	private final int OPERATION_GETFOLLOWLIST = 4;

	private boolean isNeedPrepareComicList;
	private boolean isNeedPrepareSquareList;
	private boolean isNeedPrepareFollowList;
	private PlayerLogin mPlayerLogin;

	public LoginBuilder(boolean needPrepareSquareList, boolean needPrepareComicList, boolean needPrepareFollowList) {
		EventBus.getDefault().register(this);
		isNeedPrepareComicList = needPrepareComicList;
		isNeedPrepareSquareList = needPrepareSquareList;
		isNeedPrepareFollowList = needPrepareFollowList;
		mPlayerLogin = new PlayerLogin();
	}

	/**
	 * The current activity's intent carries an "autoLogin" int. The default of -1 means the extra
	 * is absent, so only a present value shows the auto-login view.
	 */
	public void appInitial() {
		// 自动登录模式
		int i = CommicApplication.getsCurrentActivity().getIntent()
				.getIntExtra("autoLogin", -1);
		if (i != -1) {
			SplashUIController.getInstance().autoLoginShow();
		}
		// 登录chanel
		mSnsLogin = new SnsLogin();
	}

	public void onResume() {
		if(!EventBus.getDefault().isRegistered(this)){
			EventBus.getDefault().register(this);
		}
		ResourceConfig.getInstance().onResume();
	}
	
	private void initTask() {
		if (isNeedPrepareComicList) {
			makeCondition(OPERATION_GETCOMICLIST);
		}
		if (isNeedPrepareSquareList) {
			makeCondition(OPERATION_GETSQUARELIST);
		}

		if (isNeedPrepareFollowList) {
			makeCondition(OPERATION_GETFOLLOWLIST);
		}
	}
	private void resetStatus() {
		LogHelper.d(TAG, "reset all status");
		mContainsError = false;
		mOperationList.clear();
	}

	private void makeCondition(int id) {
		LogHelper.d(TAG, "makeCondition: " + id);
		mOperationList.add(id);
	}

	/**
	 * For example, with only the comic list requested, the list holds [2, 3]. A progress event
	 * removes 2, then the user player's PLAYER_INIT removes 3. The list is now empty, so the main
	 * screen starts, or the failure view shows if an error was flagged.
	 */
	private void goNext(int id) {
		LogHelper.i(TAG, "goNext: " + id);
		// The cast picks remove(Object), so the id is removed by value rather than used as a list
		// index.
		mOperationList.remove((Integer) id);

		if (mOperationList.isEmpty()) {
			if (mContainsError) {
				SplashUIController.getInstance().loginNotSuc();
				mContainsError = false;
			} else {
				TransitionHelper.startMain(true);
			}
		}
	}

	private void getComicList() {
		if (Util.isNetworkAvailable(CommicApplication.getContext())) {
			ComicsMgr.getInstance().loadMainListJson(false);
		} else {
			ComicsMgr.getInstance().loadFallbackMainList();
		}
	}

	private void getSquareList() {
		SquareDataMgr.getInstance().loadSquareList(true);
	}
	private void getFollowList() {
		SquareDataMgr.getInstance().loadFollowMediaList(true);
	}

	public void onEventMainThread(SnsEventMsg event) {
		switch (event.id) {
		// A successful token starts a fresh round. Status is reset and the conditions are recorded
		// before any load begins.
		case GET_TOKEN_SUCCESS:
			resetStatus();
			initTask();
			if (isNeedPrepareComicList) {
				getComicList();
			}
			if (isNeedPrepareSquareList) {
				getSquareList();
			}
			if (isNeedPrepareFollowList) {
				getFollowList();
			}
			getPlayerInfo(false);
			break;
		case GET_TOKEN_FAILED:
			LogHelper.w(TAG, "GET_TOKEN_FAILED");
			SplashUIController.getInstance().loginNotSuc();
			break;
		}
	}

	public void onEventMainThread(SplashUIEvent event) {
		switch (event.id) {
		case GUIDE_DIALOG_DISMISS:
			SplashUIController.getInstance().showLoginView();
			break;
		case LDB_UPDATEUI:
			SplashUIController.getInstance().updateLDBUI(event.progress);
			break;
		}
	}

	/**
	 * 获取用户信息
	 * 
	 * @param event
	 *            玩家信息
	 */
	public synchronized void onEventMainThread(PlayerEventMsg event) {
		LogHelper.d(TAG, "LOAD_PLAYER_FINISHED " + event.player.isUserPlayer());

			// Only initialisation of the user's own player completes the player operation. Other
			// players' events are ignored.
			if (event.id == EventID.PLAYER_INIT) {
				if (event.player.isUserPlayer()) {
					goNext(OPERATION_PREPAREPLAYER);
				}
			}
		
	}

	public void onEventMainThread(UIEventMsg event) {
		if (event.id == EventID.APP_INIT_PROGRESS) {
			int progress = event.subSequence;
			// The progress values 4 and 5 complete the comic and square loads. Any other progress
			// value leaves the pending list unchanged.
			switch (progress) {
			case 4:
				goNext(OPERATION_GETCOMICLIST);
				break;
			case 5:
				goNext(OPERATION_GETSQUARELIST);
				break;
			}
		} else if (event.id == EventID.LOAD_SQUARE_MORE_FAIL) {
			LogHelper.w(TAG, "LOAD_SQUARE_MORE_FAIL");
			errorHandle();
			goNext(OPERATION_GETSQUARELIST);

		} else if (event.id == EventID.LOAD_SQUARE_MORE_NO_MORE) {
			goNext(OPERATION_GETSQUARELIST);
		} else if (event.id == EventID.LOAD_MAINLIST_FAIL) {
			LogHelper.w(TAG, "LOAD_MAINLIST_FAIL");
			errorHandle();
			goNext(OPERATION_GETCOMICLIST);
		}  else if (EventID.LOAD_FOLLOW_MORE_SUCCESS == event.id || EventID.LOAD_FOLLOW_MORE_NO_MORE == event.id) {
			goNext(OPERATION_GETFOLLOWLIST);
		} else if (EventID.LOAD_FOLLOW_MORE_FAIL == event.id) {
			LogHelper.w(TAG, "LOAD_FOLLOW_MORE_FAIL");
			errorHandle();
			goNext(OPERATION_GETFOLLOWLIST);
		}
	}

	
	public void getPlayerInfo(boolean autoLogin) {
		// The player condition is added here rather than in initTask, so every caller of
		// getPlayerInfo also waits for the player load.
		makeCondition(OPERATION_PREPAREPLAYER);
		mPlayerLogin.tokenLogin(autoLogin);
	}

	public void destroy() {
		if(EventBus.getDefault().isRegistered(this)){
			EventBus.getDefault().unregister(this);
		}
		mPlayerLogin.dispose();
		mPlayerLogin = null;
		mSnsLogin.dispose();
		mSnsLogin = null;
	}

	/**
	 * Follows the same steps as a token success, but passes true to tokenLogin.
	 */
	public void autoLogin() {
		
		resetStatus();
		initTask();
		if (isNeedPrepareComicList) {
			getComicList();
		}
		if (isNeedPrepareSquareList) {
			getSquareList();
		}
		if (isNeedPrepareFollowList) {
			getFollowList();
		}
		getPlayerInfo(true);
	}

	private void errorHandle() {
		mContainsError = true;
	}

}
