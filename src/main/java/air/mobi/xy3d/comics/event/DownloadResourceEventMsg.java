package air.mobi.xy3d.comics.event;

/**
 * 下载资源事件消息。
 * 
 */
public class DownloadResourceEventMsg extends EventMsg {

	/**
	 * 构造函数
	 * 
	 * @param eventID
	 * @param msg
	 */
	public DownloadResourceEventMsg(final EventID eventID, final String msg) {
		// Adds no fields; the event ID alone tells success from failure.
		super(eventID, msg);
	}

}
