/*
 * Gson holder for a media item's comments: a count and the CommentsData array, both replaceable
 * through setters.
 */
package air.mobi.xy3d.comics.data.square;

public class MediaDetailCommentsData {

	private int count;

	private CommentsData[] data;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public CommentsData[] getData() {
		return data;
	}

	public void setData(CommentsData[] data) {
		this.data = data;
	}

}
