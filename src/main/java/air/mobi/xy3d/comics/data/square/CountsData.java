/*
 * Holds four int counters with plain accessors; an unset counter reads as 0, the Java default for
 * int fields, so a missing value can't be told apart from a real zero.
 */
package air.mobi.xy3d.comics.data.square;

public class CountsData {

	private int media;

	private int subscribes;

	private int subscribed_by;

	private int like;

	public int getMedia() {
		return media;
	}

	public void setMedia(int media) {
		this.media = media;
	}

	public int getSubscribes() {
		return subscribes;
	}

	public void setSubscribes(int subscribes) {
		this.subscribes = subscribes;
	}

	public int getSubscribed_by() {
		return subscribed_by;
	}

	public void setSubscribed_by(int subscribed_by) {
		this.subscribed_by = subscribed_by;
	}

	public int getLike() {
		return like;
	}

	public void setLike(int like) {
		this.like = like;
	}

}
