/*
 * Contract for items that take one named property and its value at a time.
 */
package air.mobi.xy3d.comics.create.view.data;

public interface ISelectItem {
	public void setProperty(String method, Object value);
}
