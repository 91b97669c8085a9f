/*
 * Stands in as a refresh step that sleeps for about 16 ms and then reports success, ignoring the
 * needReset flag it stores.
 */
package air.mobi.xy3d.comics.render;

import air.mobi.xy3d.comics.create.task.BaseTask;

public class RenderRefreshTask extends BaseTask {

    private boolean needReset;

    public RenderRefreshTask(boolean needReset) {
        super();
        this.needReset = needReset;
    }

    @Override
    public boolean runTask() {
        try {
            Thread.sleep(16);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return true;
    }
}
