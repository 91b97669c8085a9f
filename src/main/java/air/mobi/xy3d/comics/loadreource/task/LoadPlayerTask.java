/*
 * Task that logs and delegates to PlayerController.loadPlayer, then reports success
 * unconditionally; unlike the Handler-based tasks here it sends no messages, and taskFinished only
 * calls the base implementation.
 */
package air.mobi.xy3d.comics.loadreource.task;

import air.mobi.xy3d.comics.create.task.BaseTask;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.login.PlayerController;

public class LoadPlayerTask extends BaseTask {

    private static final String TAG = LoadPlayerTask.class.getSimpleName();

    @Override
    public boolean runTask() {
        LogHelper.d(TAG, "LoadPlayerTask run");
        PlayerController.getInstance().loadPlayer();
        return true;
    }

    @Override
    public void taskFinished() {
        super.taskFinished();
    }

}
