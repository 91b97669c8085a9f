/*
 * Extends the base event message with an integer comic key.
 */
package air.mobi.xy3d.comics.event;

public class ComicEventMsg extends EventMsg {

	public int comicKey;
	
	public ComicEventMsg(final EventID eventID, final String msg, final int comicKey) {
		super(eventID, msg);
		this.comicKey = comicKey;
	}

}
