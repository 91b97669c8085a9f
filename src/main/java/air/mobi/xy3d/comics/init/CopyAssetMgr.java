package air.mobi.xy3d.comics.init;

import air.mobi.xy3d.comics.loadreource.task.CopyAssetThread;
import air.mobi.xy3d.comics.login.LoginStatus;

public class CopyAssetMgr {

	private static CopyAssetMgr instance = null;

	public synchronized static CopyAssetMgr getInstance() {
		if (instance == null) {
			instance = new CopyAssetMgr();
		}
		return instance;
	}

	/**
	 * Building the singleton starts the asset copy task, so the first getInstance call triggers it
	 * once. Resources are cleared first if they were initialised or installed before.
	 */
	private CopyAssetMgr() {

		boolean needClearRes = LoginStatus.hasInitRes() || LoginStatus.hadInstallRes();

		CopyAssetThread copyAssetThread = new CopyAssetThread(needClearRes);
		copyAssetThread.execute();
	}
}
