/*
 * Stores startup progress as an int in shared settings under one key, and reports a failed startup
 * when the stored value is between 1 and 9.
 */
package air.mobi.xy3d.comics;

import air.mobi.xy3d.comics.helper.SharedSettingUtil;

public class AppStartSafer {

	public enum STARTUP_EVENT {
		CORE_COMPONENTS, DAO, LDB
	}

	public static boolean isLastTimeStartupFail = false;

	public static synchronized void setStartProgress(int startEvent) {
		if (!isLastTimeStartupFail) {
			SharedSettingUtil.setInt("__STARTUP__", startEvent);
		}
	}

	public static synchronized boolean isStartFail() {
		int checkStartupEvent = SharedSettingUtil.getInt("__STARTUP__");
		return checkStartupEvent > 0 && checkStartupEvent < 10;
	}
}
