/*
 * Prepares the app's local storage on a background thread: it optionally wipes the root folder,
 * creates the working folders, copies the bundled config, user and local database assets, and
 * reports progress over the EventBus. When onlyCopyLDB is true, the purge and the config and user
 * copies are skipped, so only the folders and the database are handled. The database flag in
 * LoginStatus is set only after a successful copy, and onPostExecute then persists the init result
 * on the UI thread.
 */
package air.mobi.xy3d.comics.loadreource.task;

import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.UIEventMsg;
import air.mobi.xy3d.comics.helper.FileHelper;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.login.LoginStatus;

import android.os.AsyncTask;

import de.greenrobot.event.EventBus;

public class CopyAssetThread extends AsyncTask<Void, Integer, Boolean> {
    private static final String TAG = CopyAssetThread.class.getSimpleName();

    /**
     * Chosen at construction; true limits the run to folder creation and the database copy.
     */
    boolean onlyCopyLDB;

    public CopyAssetThread(boolean onlyCopyLDB) {
        this.onlyCopyLDB = onlyCopyLDB;
    }

    @Override
    protected Boolean doInBackground(Void... Void) {
        LogHelper.d(TAG, "CopyAssetThread run!");
        if (!onlyCopyLDB) {
            FileHelper.getInstance().purgeRootFolder("");
        }
        FileHelper.getInstance().createExportFolder();
        FileHelper.getInstance().createDataFolder();
        FileHelper.getInstance().createTempFolder();
        FileHelper.getInstance().createUserFolder();
        FileHelper.getInstance().createAtlasComicsFolder();
        FileHelper.getInstance().createSquareFolder();
        FileHelper.getInstance().createSquareIconFolder();
        FileHelper.getInstance().createSquarePersonalFolder();
        FileHelper.getInstance().createSquareSmallFolder();
        FileHelper.getInstance().createSquareThumbFolder();
        FileHelper.getInstance().createDownloadCacheFolder();
        if (!onlyCopyLDB) {
            FileHelper.getInstance().copyConfigFile();
            FileHelper.getInstance().copyUsersAssert();
        }
        // Progress step 2 is posted from the worker thread before the database copy; step 3
        // follows in onPostExecute whether or not the copy succeeded.
        EventBus.getDefault().post(
                new UIEventMsg(EventID.APP_INIT_PROGRESS, "app first copy assert finish", 2));
        boolean createLocalDbResult = FileHelper.getInstance().copyLDBAsset();
        if (!createLocalDbResult) {
            LogHelper.e(TAG, "local ldb create failed!");
        } else {
            LogHelper.i(TAG, "local ldb create suc!");
            // An interrupt during this pause only prints the trace, and the flag below is still
            // set.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // 本地创建DB成功才能认为初始化完成
            LoginStatus.setDBCreateComplete(true);

        }

        return null;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // 登录状态写文件
        LoginStatus.writeInitRes();

        EventBus.getDefault().post(
                new UIEventMsg(EventID.APP_INIT_PROGRESS, "app first copy assert finish", 3));

    }

}
