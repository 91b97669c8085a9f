/*
 * Hands a new PicTask, built on the PicMgr singleton, to the inherited startTask on each request.
 */
package air.mobi.xy3d.comics.camera.pic;

import air.mobi.xy3d.comics.create.task.BaseThread;
import air.mobi.xy3d.comics.helper.Util;

public class PicThread extends BaseThread {

    public PicThread(String tag, Util.MYTHREAD_PRIORITY priority) {
        super(tag, priority);
    }

    public void startPicTask() {
        startTask(PicMgr.getInstance().new PicTask(), -1L);
    }
}
