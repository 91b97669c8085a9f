package air.mobi.xy3d.comics.helper;

import android.content.Context;
import android.content.pm.PackageManager;

public class VersionUtils {

	/**
	 * versionName from the manifest, e.g. "3.1.0"; null if the package cannot be read.
	 */
	public static String getCurrentVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
}
