/*
 * Holds one album record as plain fields with matching getters and setters and no logic: numeric
 * ids and a count; link, time, title, content and tags strings; two int arrays; and a nested
 * MediaAuthor.
 */
package air.mobi.xy3d.comics.data.square;

public class AlbumData {

	private int album_id;
	
	private int media_id;
	
	/**
	 * The getter returns this same array, so changes made through it show up here.
	 */
	private int[] contained_media;

	private String album_link;

	/**
	 * Time is a String here, while the feed classes in this package keep media_time as an int, so
	 * convert before comparing the two.
	 */
	private String album_time;

	/**
	 * Stored on its own; nothing here keeps this count equal to the length of contained_media.
	 */
	private int album_count;

	private String album_title;

	private String album_content;
	
	private int[] users_in_album;
	
	/**
	 * A single String rather than a list; this class does no splitting into separate tags.
	 */
	private String tags;
	
	private MediaAuthor album_author;

	public int getAlbum_id() {
		return album_id;
	}

	public void setAlbum_id(int album_id) {
		this.album_id = album_id;
	}
	
	public int getMedia_id() {
		return media_id;
	}

	public void setMedia_id(int media_id) {
		this.media_id = media_id;
	}

	public String getAlbum_link() {
		return album_link;
	}

	public void setAlbum_link(String album_link) {
		this.album_link = album_link;
	}

	public String getAlbum_time() {
		return album_time;
	}

	public void setAlbum_time(String album_time) {
		this.album_time = album_time;
	}

	public int getAlbum_count() {
		return album_count;
	}

	public void setAlbum_count(int album_count) {
		this.album_count = album_count;
	}

	public String getAlbum_title() {
		return album_title;
	}

	public void setAlbum_title(String album_title) {
		this.album_title = album_title;
	}

	public String getAlbum_content() {
		return album_content;
	}

	public void setAlbum_content(String album_content) {
		this.album_content = album_content;
	}

	public int[] getUsers_in_album() {
		return users_in_album;
	}

	public void setUsers_in_album(int[] users_in_album) {
		this.users_in_album = users_in_album;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public MediaAuthor getAlbum_author() {
		return album_author;
	}

	public void setAlbum_author(MediaAuthor album_author) {
		this.album_author = album_author;
	}

	public int[] getContained_media() {
		return contained_media;
	}

	public void setContained_media(int[] contained_media) {
		this.contained_media = contained_media;
	}
}
