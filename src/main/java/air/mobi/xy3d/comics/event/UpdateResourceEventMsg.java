/*
 * Event message that LDBLayer posts when a batched resource update succeeds or fails.
 */
package air.mobi.xy3d.comics.event;

public class UpdateResourceEventMsg extends EventMsg {

	public UpdateResourceEventMsg(EventID id, String msg) {
		super(id, msg);
	}
}
