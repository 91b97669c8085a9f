/*
 * Holds the ComicSingle entries of a comic's multi section as one array.
 */
package air.mobi.xy3d.comics.data;

public class ComicMulti {
	private static final String TAG = ComicMulti.class.getSimpleName();
	private ComicSingle[] singleArr;

	public ComicSingle[] getSingleArr() {
		return singleArr;
	}

	public void setSingleArr(ComicSingle[] singleArr) {
		this.singleArr = singleArr;
	}
}
