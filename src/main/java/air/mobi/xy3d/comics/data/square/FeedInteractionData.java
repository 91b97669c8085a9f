/*
 * Holds one interaction on a media item: its id, link and integer time, an int ignore value, and
 * the nested CommentsData that describes the interaction, all through plain accessors.
 */
package air.mobi.xy3d.comics.data.square;

public class FeedInteractionData {

	private int media_id;
	private int ignore;
	private String media_link;
	private int media_time;
	/**
	 * Uses CommentsData, the same type that FeedCommentData keeps in its comments field.
	 */
	private CommentsData interaction;

	public int getMedia_id() {
		return media_id;
	}

	public void setMedia_id(int media_id) {
		this.media_id = media_id;
	}

	public int getIgnore() {
		return ignore;
	}

	public void setIgnore(int ignore) {
		this.ignore = ignore;
	}

	public String getMedia_link() {
		return media_link;
	}

	public void setMedia_link(String media_link) {
		this.media_link = media_link;
	}

	public int getMedia_time() {
		return media_time;
	}

	public void setMedia_time(int media_time) {
		this.media_time = media_time;
	}

	public CommentsData getInteraction() {
		return interaction;
	}

	public void setInteraction(CommentsData interaction) {
		this.interaction = interaction;
	}

}
