package air.mobi.xy3d.comics.event;

/**
 * 事件消息基类。
 * 
 */
public class EventMsg {
	
	/** 事件ID。 */
	public EventID id;
	
	/** 消息。 */
	public String msg;

	/**
	 * 构造函数
	 * @param eventID
	 * @param msg
	 */
	public EventMsg(final EventID eventID, final String msg) {
		// Both fields are public and mutable; a null ID or msg is accepted.
		id = eventID;
		this.msg = msg;
	}
}
