/*
 * Common contract for render result holders: a result type, a busy flag, deferred release, and a
 * post-render hook.
 */
package air.mobi.xy3d.comics.render.entity;

import air.mobi.xy3d.comics.data.Comic;

public interface IRenderEntity {

    /**
     * These are the values returned by getResultType.
     */
    int TYPE_COMIC = 1;
    int TYPE_EXPORT = 2;
    int TYPE_THUMBNAIL = 3;

    public int getResultType();

    public void setBusy(boolean bool);

    public boolean isBusy();

    public void requestRelease();

    public int operateAfterRender(Comic comic, int requestId, boolean isThumb);
}
