/*
 * Coordinates deferred freeing of render entities. A release request made while the entity is busy
 * only sets a flag, and the matching setBusy(false) then performs the release. Both flags are
 * volatile so that render and caller threads see each other's updates.
 */
package air.mobi.xy3d.comics.render.entity;

public abstract class BaseEntity implements IRenderEntity, IEntityRelease {
    protected volatile boolean mRequestRelease;
    protected volatile boolean mIsBusy;

    @Override
    public boolean getReleaseRequest() {
        return mRequestRelease;
    }

    @Override
    public void requestRelease() {
        mRequestRelease = true;
        // If the entity is busy, release is left to setBusy(false).
        if (!mIsBusy) {
            release();
        }
    }

    @Override
    public void setBusy(boolean busy) {
        mIsBusy = busy;
        if(!mIsBusy && mRequestRelease){
            release();
        }
    }

    @Override
    public boolean isBusy() {
        return mIsBusy;
    }
}
