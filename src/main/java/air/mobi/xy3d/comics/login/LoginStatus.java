/*
 * Keeps login and resource-install state in static fields backed by boolean flags in
 * SharedSettingUtil. checkHasResInited has to run before hasInitRes, hadInstallRes or
 * isDBCreateComplete report stored values; until then they return false. The per-version resource
 * key is FILE_INIT with the current version name appended, so after an update the new key is unset
 * and hasInitRes reports false until writeInitRes runs. The login flag lives only in memory.
 */
package air.mobi.xy3d.comics.login;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.helper.FileHelper;
import air.mobi.xy3d.comics.helper.SharedSettingUtil;
import air.mobi.xy3d.comics.helper.VersionUtils;
import air.mobi.xy3d.comics.log.LogHelper;

public class LoginStatus {

    private static final String TAG = LoginStatus.class.getSimpleName();

    private static final String FILE_LOGIN = "login.json";

    private static final String INSTALLED = "installed";

    private static final String FILE_INIT = "init_resource";

    private static final String DB_PREPARE = "db_prepare";

    private static final String NEED_GUIDE = "guide";

    private static volatile boolean hasResInit = false;

    private static boolean hasInstalled = false;

    private static boolean isFirstLogin = false;

    private static boolean isLogin = false;

    private static volatile boolean isDBCreateComplete = false;

    public static void checkHasResInited() {
        // Sets INSTALLED unconditionally, so hasInstalled() returns true after the first call
        // whatever the resource state.
        SharedSettingUtil.setBoolean(INSTALLED, true);
        String file = FILE_INIT + VersionUtils.getCurrentVersionName(CommicApplication.getContext());
        boolean exist = SharedSettingUtil.getBoolean(file);
        // A version-independent flag, which writeInitRes sets alongside the per-version one, so it
        // stays true after later updates.
        boolean hadInstalled = SharedSettingUtil.getBoolean(FILE_INIT);
        boolean rootExist = FileHelper.getInstance().isRootExist();

        // Resources count as present only while the root directory still exists.
        LogHelper.i(TAG, "exist: "+exist);
        LogHelper.i(TAG, "rootExist: "+rootExist);

        if (exist && rootExist) {
            hasResInit = true;
        } else {
            hasResInit = false;
        }
         // Even with the flag stored, a missing root directory makes both resource fields false.
         if (hadInstalled&&rootExist) {
            hasInstalled = true;
        } else {
            hasInstalled = false;
        }
         // This flag is not checked against the root directory.
         isDBCreateComplete = SharedSettingUtil.getBoolean(DB_PREPARE);

    }

    public static void checkFirstLogin() {
        // "login.json" is used here only as a preference key; no file is read.
        boolean exist = SharedSettingUtil.getBoolean(FILE_LOGIN);
        if (exist) {
            isFirstLogin = false;
        } else {
            isFirstLogin = true;
        }
    }

    /**
     * Writes the flag only once; it does nothing unless checkFirstLogin has set the first-login
     * flag.
     */
    public static void writeLoginFile() {
        LogHelper.d(TAG, "writeLoginFile!!!");
        if (isFirstLogin) {
            SharedSettingUtil.setBoolean(FILE_LOGIN, true);
            isFirstLogin = false;

        }
    }

    /**
     * It does nothing once hasResInit is true, and it does not check that the root directory
     * exists.
     */
    public static void writeInitRes() {
        if (!hasResInit) {
            String file = FILE_INIT + VersionUtils.getCurrentVersionName(CommicApplication.getContext());
            SharedSettingUtil.setBoolean(FILE_INIT, true);

            SharedSettingUtil.setBoolean(file, true);
            hasResInit = true;

        }
    }

    public static boolean getbFirstLogin() {
        return isFirstLogin;
    }

    public static boolean hasInitRes() {
        return hasResInit;
    }

    public static boolean hadInstallRes() {
        return hasInstalled;
    }

    public static boolean isLogin() {
        return isLogin;
    }

    public static void setLogin(boolean isLogin) {
        LoginStatus.isLogin = isLogin;
    }
    
    public static void setGuide(boolean value) {
        SharedSettingUtil.setBoolean(NEED_GUIDE, value);
    }
    public static boolean getGuide() {
        return SharedSettingUtil.getBoolean(NEED_GUIDE);
    }
    /**
     * It reads the INSTALLED preference, which checkHasResInited always sets, while hadInstallRes
     * reads the field derived from the init_resource flag and the root directory.
     */
    public static boolean hasInstalled() {
        return SharedSettingUtil.getBoolean(INSTALLED);
    }
    public static boolean isVersionInstalled() {
       
        String version = FILE_INIT + VersionUtils.getCurrentVersionName(CommicApplication.getContext());
        // Appending INSTALLED gives a key of its own, apart from the per-version init key read in
        // checkHasResInited.
        return SharedSettingUtil.getBoolean(version + INSTALLED);
    }
    public static void setUpdateVersionState(boolean isVersion) {
        String version = FILE_INIT + VersionUtils.getCurrentVersionName(CommicApplication.getContext());
        SharedSettingUtil.setBoolean(version + INSTALLED, isVersion);
    }


    public static boolean isDBCreateComplete() {
        return isDBCreateComplete;
    }

    /**
     * Updates the field and the stored flag together, so the next checkHasResInited reads back the
     * same value.
     */
    public static void setDBCreateComplete(boolean isCreated) {
        isDBCreateComplete = isCreated;
        SharedSettingUtil.setBoolean(DB_PREPARE, isDBCreateComplete);
    }
   
    
}
