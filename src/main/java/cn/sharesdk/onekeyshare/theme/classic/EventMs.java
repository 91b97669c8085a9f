/*
 * Event object carrying an EventBusID and a message string in public fields.
 */
package cn.sharesdk.onekeyshare.theme.classic;

public class EventMs {
	public EventBusID id;
	public String msg;
	public EventMs(EventBusID id,String msg){
		this.id = id;
		this.msg = msg;
	}
}
