/*
 * Holds one notification about a media item: its media id and a separate notification id, link,
 * type, caption and content strings, three int times, an int ignore value and the MediaAuthor, all
 * through plain accessors.
 */
package air.mobi.xy3d.comics.data.square;

public class FeedNotificationData {

	private int media_id;
	private String media_link;
	private String type;
	private String media_caption;
	/**
	 * Start and end times sit beside a separate media_time; nothing here checks that start comes
	 * before end or ties either one to media_time.
	 */
	private int media_startime;
	private int ignore;
	private MediaAuthor media_author;
	private int notification_id;
	private int media_endtime;
	private String media_content;
	private int media_time;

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

	public int getMedia_startime() {
		return media_startime;
	}

	/**
	 * The parameter is named media_time but its value goes into media_startime; the media_time
	 * field is set only by setMedia_time.
	 */
	public void setMedia_startime(int media_time) {
		this.media_startime = media_time;
	}

	public int getIgnore() {
		return ignore;
	}

	public void setIgnore(int ignore) {
		this.ignore = ignore;
	}

	public MediaAuthor getMedia_author() {
		return media_author;
	}

	public void setMedia_author(MediaAuthor media_author) {
		this.media_author = media_author;
	}

	public int getNotification_id() {
		return notification_id;
	}

	public void setNotification_id(int notification_id) {
		this.notification_id = notification_id;
	}

	public int getMedia_endtime() {
		return media_endtime;
	}

	public void setMedia_endtime(int media_endtime) {
		this.media_endtime = media_endtime;
	}

	public String getMedia_content() {
		return media_content;
	}

	public void setMedia_content(String media_content) {
		this.media_content = media_content;
	}

	public int getMedia_time() {
		return media_time;
	}

	public void setMedia_time(int media_time) {
		this.media_time = media_time;
	}
}
