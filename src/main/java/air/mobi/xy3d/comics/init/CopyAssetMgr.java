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
	 * once. Resources initialised or installed before are kept, and only the LDB is copied again;
	 * otherwise the folder tree is purged and filled from the assets.
	 */
	private CopyAssetMgr() {

		boolean onlyCopyLDB = LoginStatus.hasInitRes() || LoginStatus.hadInstallRes();

		CopyAssetThread copyAssetThread = new CopyAssetThread(onlyCopyLDB);
		copyAssetThread.execute();
	}
}
