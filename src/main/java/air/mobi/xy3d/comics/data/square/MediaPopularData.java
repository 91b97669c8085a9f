/*
 * Describes one media item: id, caption, link, type, tags, time, a public value, subscribe status,
 * tagged users and author, plus five numbered likes slots and a comments slot, all
 * MediaDetailCommentsData. Besides a named accessor per field, getLikes(int) and setLikes(int,
 * data) select a likes slot by number 1 to 5, so a caller can loop over the slots. Both paths
 * reach the same fields: setLikes_3(x) and setLikes(3, x) have the same effect.
 */
package air.mobi.xy3d.comics.data.square;

public class MediaPopularData {

	private int media_id;

	private String media_caption;

	private String media_link;

	private String type;

	private String tags;

	private int media_time;

	/**
	 * An int rather than a boolean; the value is only stored, and no range is checked.
	 */
	private int media_public;

	private String subscribe_status;

	private String[] users_in_photo;

	private MediaAuthor media_author;

	/**
	 * Slot 1 of the numbered likes; the no-argument getLikes and getLikes(1) both read it, and
	 * likes_2 to likes_5 are slots 2 to 5.
	 */
	private MediaDetailCommentsData likes;

	private MediaDetailCommentsData likes_2;

	private MediaDetailCommentsData likes_3;

	private MediaDetailCommentsData likes_4;

	private MediaDetailCommentsData likes_5;

	private MediaDetailCommentsData comments;

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public int getMedia_id() {
		return media_id;
	}

	public void setMedia_id(int media_id) {
		this.media_id = media_id;
	}

	public String getMedia_caption() {
		return media_caption;
	}

	public void setMedia_caption(String media_caption) {
		this.media_caption = media_caption;
	}

	public String getMedia_link() {
		return media_link;
	}

	public void setMedia_link(String media_link) {
		this.media_link = media_link;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getMedia_time() {
		return media_time;
	}

	public void setMedia_time(int media_time) {
		this.media_time = media_time;
	}

	public String[] getUsers_in_photo() {
		return users_in_photo;
	}

	public void setUsers_in_photo(String[] users_in_photo) {
		this.users_in_photo = users_in_photo;
	}

	public MediaAuthor getMedia_author() {
		return media_author;
	}

	public void setMedia_author(MediaAuthor media_author) {
		this.media_author = media_author;
	}

	public MediaDetailCommentsData getLikes() {
		return likes;
	}

	public void setLikes(MediaDetailCommentsData likes) {
		this.likes = likes;
	}

	public MediaDetailCommentsData getLikes_2() {
		return likes_2;
	}

	public void setLikes_2(MediaDetailCommentsData likes_2) {
		this.likes_2 = likes_2;
	}

	public MediaDetailCommentsData getLikes_3() {
		return likes_3;
	}

	public void setLikes_3(MediaDetailCommentsData likes_3) {
		this.likes_3 = likes_3;
	}

	public MediaDetailCommentsData getLikes_4() {
		return likes_4;
	}

	public void setLikes_4(MediaDetailCommentsData likes_4) {
		this.likes_4 = likes_4;
	}

	public MediaDetailCommentsData getLikes_5() {
		return likes_5;
	}

	public void setLikes_5(MediaDetailCommentsData likes_5) {
		this.likes_5 = likes_5;
	}

	public MediaDetailCommentsData getComments() {
		return comments;
	}

	public void setComments(MediaDetailCommentsData comments) {
		this.comments = comments;
	}

	public int getMedia_public() {
		return media_public;
	}

	public void setMedia_public(int media_public) {
		this.media_public = media_public;
	}

	public String getSubscribe_status() {
		return subscribe_status;
	}

	public void setSubscribe_status(String subscribe_status) {
		this.subscribe_status = subscribe_status;
	}

	/**
	 * The switch maps type 1 to 5 onto likes, likes_2, likes_3, likes_4 and likes_5; any other
	 * number, such as 0 or 6, matches no case and returns the initial null. A null result can
	 * therefore mean an empty slot or an out-of-range number; for example getLikes(4) returns
	 * likes_4, while getLikes(0) returns null.
	 */
	public MediaDetailCommentsData getLikes(int type) {
		MediaDetailCommentsData data = null;
        switch (type) {
			case 1:
				data = likes;
				break;
			case 2:
				data = likes_2;
				break;
			case 3:
				data = likes_3;
				break;
			case 4:
				data = likes_4;
				break;
			case 5:
				data = likes_5;
				break;
		}
		return data;
	}

	/**
	 * Stores data in the slot numbered 1 to 5; any other type matches no case and the call changes
	 * nothing, with no error. Passing null clears the chosen slot, so after setLikes(2, null) both
	 * getLikes(2) and getLikes_2() return null.
	 */
	public void setLikes(int type, MediaDetailCommentsData data) {
        switch (type) {
			case 1:
				likes = data;
				break;
			case 2:
				likes_2 = data;
				break;
			case 3:
				likes_3 = data;
				break;
			case 4:
				likes_4 = data;
				break;
			case 5:
				likes_5 = data;
				break;
		}

	}

}
