package air.mobi.xy3d.comics.view.adapter;

/**
 * used for notifying whether this adapter seen or not
 *
 */
public interface ShowableAdapter {

    /**
     * Implementations may ignore this. PackageAdapter's body is empty.
     */
    void setShowable(boolean isShowed);
}
