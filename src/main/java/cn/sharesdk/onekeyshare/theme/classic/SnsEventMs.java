/*
 * Adds an optional string map of parameters to the event; the two-argument constructor leaves
 * params null.
 */
package cn.sharesdk.onekeyshare.theme.classic;

import java.util.Map;

public class SnsEventMs extends EventMs{

	public SnsEventMs(EventBusID id, String msg) {
		super(id, msg);
		
	}
	
	public SnsEventMs(EventBusID id, String msg,Map<String,String> params) {
		this(id,msg);
		this.params = params;
	}
	public Map<String,String> params;
	
}
