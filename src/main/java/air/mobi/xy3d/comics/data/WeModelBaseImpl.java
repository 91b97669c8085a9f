/*
 * isNewCreated is true only when getId() returns null; an id of 0 does not count as new.
 */
package air.mobi.xy3d.comics.data;

public abstract class WeModelBaseImpl implements WeModelBase {
    @Override
    public boolean isNewCreated() {
        return this.getId() == null;
    }
}
