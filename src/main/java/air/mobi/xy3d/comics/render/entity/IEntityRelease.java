/*
 * Lets an entity report a pending release request and free its resources.
 */
package air.mobi.xy3d.comics.render.entity;

public interface IEntityRelease {

    boolean getReleaseRequest();

    void release();
}
