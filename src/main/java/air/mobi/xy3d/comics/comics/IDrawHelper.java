/*
 * Callback contract that returns a ComicDrawItem and signals when drawing finishes.
 */
package air.mobi.xy3d.comics.comics;

import air.mobi.xy3d.comics.view.adapter.ComicDrawItem;

public interface IDrawHelper {
	public ComicDrawItem onDrawChecker();
	public void onDrawComplete();
}
