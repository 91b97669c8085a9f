/*
 * Event message that keeps a model object in a package-private field set by the constructor.
 */
package air.mobi.xy3d.comics.event;

import air.mobi.xy3d.comics.data.WeModelBase;

public class UploadEventMsg extends EventMsg {
	
	WeModelBase model;
	
	public UploadEventMsg(final EventID eventID, final String msg, WeModelBase model) {
		super(eventID, msg);
		this.model = model;
	}

}
