package air.mobi.xy3d.comics.view.adapter;

/**
 * Adapter that holds resources which must be released when it is no longer used.
 */
public interface RecyclableAdapter {

    /** call this before Adapter not be referred by others */
    void recycle();
}
