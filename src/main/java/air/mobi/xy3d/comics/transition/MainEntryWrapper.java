/*
 * Default exit: it tags bitmaps as buffer, saves the user player and starts a new entry check. It
 * then re-runs that check on app init steps 4 and 5 and on each successful player load.
 */
package air.mobi.xy3d.comics.transition;

import air.mobi.xy3d.comics.bitmapmanager.BitmapManager;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.PlayerEventMsg;
import air.mobi.xy3d.comics.event.UIEventMsg;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.player.WePlayerMgr;

public class MainEntryWrapper extends BaseExit {
	private static final String TAG = MainEntryWrapper.class.getSimpleName();

	@Override
	public void detach() {

		super.detach();
	}

	public void exit(boolean isLogin) {
		BitmapManager.getInstance()
				.setBitmapTag(BitmapManager.BITMAPTAG.BUFFER);
		WePlayerMgr.getUserPlayer().save(isLogin);

		initMainEntry();
		mainEntryConcrete.checkGotoNextActivity();
	}


	public void onEventMainThread(UIEventMsg event) {
		if (event.id == EventID.APP_INIT_PROGRESS) {
			LogHelper.d(TAG, "msg: " + event.msg);
			int step = event.subSequence;
			switch (step) {
			case 4:
			case 5:
				// mainEntryConcrete is set only by exit, initMainEntry or the accessors, so one of
				// them must have run before these steps arrive.
				mainEntryConcrete.checkGotoNextActivity();
				break;
			}
		}
	}

	public void onEventMainThread(PlayerEventMsg event) {
		if (event.id == EventID.LOAD_PLAYER_SUCCESS) {
			LogHelper.w(TAG, "LOAD_PLAYER_FINISHED");
			// The event is passed on so the entry check can record which player finished loading.
			if (mainEntryConcrete != null)
				mainEntryConcrete.checkGotoNextActivity(event);
		}
	}
}
