/*
 * Holds four unread counters, for comment, interaction, notification and inform, as ints with
 * plain accessors; each reads 0 until set, so zero also means never set.
 */
package air.mobi.xy3d.comics.data.square;

public class FeedUnreadCountData {

	private int comment;
	private int interaction;
	private int notification;
	private int inform;

	public int getComment() {
		return comment;
	}

	public void setComment(int comment) {
		this.comment = comment;
	}

	public int getInform() {
		return inform;
	}

	public void setInform(int inform) {
		this.inform = inform;
	}

	public int getInteraction() {
		return interaction;
	}

	public void setInteraction(int interaction) {
		this.interaction = interaction;
	}

	public int getNotification() {
		return notification;
	}

	public void setNotification(int notification) {
		this.notification = notification;
	}
}
