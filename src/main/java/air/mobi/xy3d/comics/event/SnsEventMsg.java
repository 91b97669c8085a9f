/*
 * Event message with an optional string map of parameters; the two-argument constructor leaves it
 * null.
 */
package air.mobi.xy3d.comics.event;

import java.util.Map;

public class SnsEventMsg extends EventMsg {

	public Map<String, String> params;
	
	public SnsEventMsg(EventID eventID, String msg) {
		super(eventID, msg);
	}
	
	public SnsEventMsg(EventID eventID, String msg, Map<String, String> params) {
		this(eventID, msg);
		this.params = params;
	}

}
