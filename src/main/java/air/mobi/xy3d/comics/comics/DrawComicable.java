/*
 * Single-method contract for objects that can draw a comic.
 */
package air.mobi.xy3d.comics.comics;

public interface DrawComicable {

	public void draw();
}
