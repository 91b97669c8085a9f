/*
 * Gson holder for one entry of a subscription list: user id, name, avatar, subscribe_status and
 * page_cursor.
 */
package air.mobi.xy3d.comics.data.square;

public class SubscribeData {

	private int userid;

	private String username;

	private String useravatar;

	private String subscribe_status;

	private int page_cursor;

	public int getUserid() {
		return userid;
	}

	public String getUsername() {
		return username;
	}

	public String getUseravatar() {
		return useravatar;
	}

	public String getSubscribe_status() {
		return subscribe_status;
	}

	/**
	 * subscribe_status is the only field that can be changed after parsing; the others stay as
	 * read.
	 */
	public void setSubscribe_status(String subscribe_status) {
		this.subscribe_status = subscribe_status;
	}

	public int getPage_cursor() {
		return page_cursor;
	}

}
