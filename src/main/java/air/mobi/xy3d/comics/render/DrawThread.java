/*
 * A named, prioritised BaseThread whose one-argument startTask forwards each task to
 * BaseThread.startTask with 0L as the second argument.
 */
package air.mobi.xy3d.comics.render;

import air.mobi.xy3d.comics.create.task.BaseTask;
import air.mobi.xy3d.comics.create.task.BaseThread;
import air.mobi.xy3d.comics.helper.Util;

public class DrawThread extends BaseThread {

    public DrawThread(String name, Util.MYTHREAD_PRIORITY priority) {
        super(name, priority);
    }

    public void startTask(BaseTask task) {
        super.startTask(task, 0L);
    }
}
