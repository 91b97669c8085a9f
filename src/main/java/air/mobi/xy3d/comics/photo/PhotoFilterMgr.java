/*
 * Runs photo filters on one background thread, which is created and started together with the
 * shared instance. filterPhoto wraps each request in a PhotoFilterTask and returns its id, which
 * setHightPriority accepts. release quits the thread and drops the instance, so the next
 * getInstance starts a new thread.
 */
package air.mobi.xy3d.comics.photo;

import air.mobi.xy3d.comics.helper.Util;

import android.graphics.Bitmap;

public class PhotoFilterMgr {
    private static PhotoFilterMgr mInstance = null;
    private PhotoFilterThread mThread = null;

    private PhotoFilterMgr() {
        mThread = new PhotoFilterThread("photo filter thread", Util.MYTHREAD_PRIORITY.RENDER);
        mThread.start();
    }

    public static PhotoFilterMgr getInstance() {
        if (mInstance == null) {
            mInstance = new PhotoFilterMgr();
        }
        return mInstance;
    }

    public int filterPhoto(Bitmap src, int type, PhotoFilterTask.OnFilterFinishListener listener) {
        PhotoFilterTask task = new PhotoFilterTask(src, type, listener);
        mThread.startTask(task, 0);
        return task.id;
    }

    public boolean setHightPriority(int id) {
        return mThread.setHighPriorityTask(id);
    }

    public void release() {
        mThread.quit();
        mInstance = null;
    }

}
