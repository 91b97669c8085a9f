/*
 * Callbacks that a host activity must implement for GridFragment to report its tag and to exit
 * with saving.
 */
package air.mobi.xy3d.comics.portrait;

public interface ActivityCallBack {

	void setFragmentTAG(String tag);

	void exitAndSave();

}
