/*
 * Runs as a priority-1 task that sends message 17 and then 19 to the Handler; generateFiles has an
 * empty body, so no item messages come between them.
 */
package air.mobi.xy3d.comics.loadreource.task;

import air.mobi.xy3d.comics.create.task.BaseTask;

import android.os.Handler;

public class GetDialogTask extends BaseTask {
    private Handler mHandler;

    public GetDialogTask(Handler handler) {
        mHandler = handler;
        mPriority = 1;
    }

    @Override
    public boolean runTask() {
        mHandler.sendMessage(mHandler.obtainMessage(17));
        generateFiles();
        mHandler.sendMessage(mHandler.obtainMessage(19));
        return true;
    }

    @Override
    public boolean doAbort() {
        return super.doAbort();
    }

    private void generateFiles() {

    }
}
