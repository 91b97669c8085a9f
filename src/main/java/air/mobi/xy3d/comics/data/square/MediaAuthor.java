/*
 * Gson holder for a user shown on media or comments: id, name, avatar and page_cursor; only
 * username can be changed after parsing.
 */
package air.mobi.xy3d.comics.data.square;

public class MediaAuthor {

	private int userid;

	private String username;

	private String useravatar;

	private int page_cursor;

	public int getUserid() {
		return userid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUseravatar() {
		return useravatar;
	}

	public int getPage_cursor() {
		return page_cursor;
	}

}
