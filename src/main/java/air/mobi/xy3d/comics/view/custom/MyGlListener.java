/*
 * Callback interface that delivers a sub-path and picture name through onCreate.
 */
package air.mobi.xy3d.comics.view.custom;

public interface MyGlListener {

	public void onCreate(String subPath, String pictureName);
}
