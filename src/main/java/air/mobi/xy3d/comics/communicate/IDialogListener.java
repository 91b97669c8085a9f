package air.mobi.xy3d.comics.communicate;

/**
 * Callback that receives the text typed into a dialog's edit field.
 */
public interface IDialogListener {
	/**
	 * set the edit contain
	 * 
	 * @param _s
	 *            the edit contain
	 */
	public void getEdit(String _s);
}
