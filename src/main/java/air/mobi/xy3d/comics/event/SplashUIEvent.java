/*
 * Event message with an integer progress that stays 0 when the third argument is omitted.
 */
package air.mobi.xy3d.comics.event;

public class SplashUIEvent extends EventMsg {

	public int progress;

	public SplashUIEvent(EventID id, String msg) {
		super(id, msg);
	}

	public SplashUIEvent(EventID id, String msg, int progress) {
		super(id, msg);
		this.progress = progress;
	}

}
