/*
 * Gson data holder for one comment on a square media item: id, the from and to users, text, time,
 * block and list order.
 */
package air.mobi.xy3d.comics.data.square;

public class CommentsData {

	private int id;

	private MediaAuthor from;

	private MediaAuthor to;

	private String text;

	private long time;

	private int block;

	private int order;

	private String subscribe_status;

	public int getId() {
		return id;
	}

	public MediaAuthor getFrom() {
		return from;
	}

	public MediaAuthor getTo() {
		return to;
	}

	public String getText() {
		return text;
	}

	public long getTime() {
		return time;
	}

	public int getBlock() {
		return block;
	}

	public int getOrder() {
		return order;
	}

	/**
	 * order and subscribe_status are the only fields with setters; every other field keeps the
	 * value Gson read from the JSON.
	 */
	public void setOrder(int order) {
		this.order = order;
	}

	public String getSubscribe_status() {
		return subscribe_status;
	}

	public void setSubscribe_status(String subscribe_status) {
		this.subscribe_status = subscribe_status;
	}

}
