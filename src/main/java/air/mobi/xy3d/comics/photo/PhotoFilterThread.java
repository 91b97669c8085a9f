/*
 * A BaseThread for photo filter tasks whose startTask ignores the requested delay and always
 * queues with zero delay.
 */
package air.mobi.xy3d.comics.photo;

import air.mobi.xy3d.comics.create.task.BaseTask;
import air.mobi.xy3d.comics.create.task.BaseThread;
import air.mobi.xy3d.comics.helper.Util;

public class PhotoFilterThread extends BaseThread {

    public PhotoFilterThread(String tag, Util.MYTHREAD_PRIORITY priority) {
        super(tag, priority);
    }

    @Override
    protected int startTask(BaseTask task, long delayMS) {
        return super.startTask(task, 0);
    }

}
