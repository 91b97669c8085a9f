/*
 * Serves resource bytes by logical path from the app database or from the bundled assets. The
 * singleton builds one LoadBinUtil, so the asset index is parsed on the first getInstance call.
 */
package air.mobi.xy3d.comics.init;

import air.mobi.xy3d.comics.db.ComicsDBMgr;
import air.mobi.xy3d.comics.login.LoginStatus;

import java.util.HashMap;

public class ResourceWrapper {

	private static ResourceWrapper instance = null;

	private final String TAG = ResourceWrapper.class.getSimpleName();
	private LoadBinUtil loadBinUtil;

	private ResourceWrapper() {
		loadBinUtil = new LoadBinUtil();
	}

	public synchronized static ResourceWrapper getInstance() {
		if (instance == null) {
			instance = new ResourceWrapper();
		}
		return instance;
	}

	private byte[] getAssetResource(String path) {
		return loadBinUtil.getData(path);
	}

	private byte[] getDBResource(String path) {
		return ComicsDBMgr.getInstance().getResource(path);
	}

	/**
	 * Until the database is created only assets are used; after that the database is tried first,
	 * and the assets only when it returns null.
	 */
	public synchronized byte[] getResource(String path) {
		if (!LoginStatus.isDBCreateComplete()) {
			return getAssetResource(path);
		} else {
			// fall back to the bundled assets when the DB has no entry
			byte[] result = getDBResource(path);
			if (result == null) {
				result = getAssetResource(path);
			}
			return result;
		}
	}

	/**
	 * Returns LoadBinUtil's own map rather than a copy.
	 */
	public HashMap<String, String> getAllFile() {
		return loadBinUtil.getFiles();
	}

	public void releaseAssetResource() {

	}
}
