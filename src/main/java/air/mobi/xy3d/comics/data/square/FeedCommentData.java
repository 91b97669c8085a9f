/*
 * Describes one media item together with its comments: id, link, type, caption, integer time,
 * tags, an int ignore value and a nested CommentsData, each behind a plain getter and setter.
 */
package air.mobi.xy3d.comics.data.square;

public class FeedCommentData {

	private int media_id;
	private String media_link;
	private String type;
	private String media_caption;
	private int media_time;
	private String tags;
	/**
	 * Only stored, never tested here, and it reads 0 until set.
	 */
	private int ignore;
	private CommentsData comments;

	public int getMedia_id() {
		return media_id;
	}

	public void setMedia_id(int media_id) {
		this.media_id = media_id;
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

	public String getMedia_caption() {
		return media_caption;
	}

	public void setMedia_caption(String media_caption) {
		this.media_caption = media_caption;
	}

	public int getMedia_time() {
		return media_time;
	}

	public void setMedia_time(int media_time) {
		this.media_time = media_time;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public int getIgnore() {
		return ignore;
	}

	public void setIgnore(int ignore) {
		this.ignore = ignore;
	}

	/**
	 * The pair is named getComment/setComment but reads and writes the field named comments, so
	 * anything matching on field names sees comments, not comment.
	 */
	public CommentsData getComment() {
		return comments;
	}

	public void setComment(CommentsData comment) {
		this.comments = comment;
	}

}
