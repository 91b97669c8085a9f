/*
 * Event message carrying an extra integer ID, which its constructor takes before the text.
 */
package air.mobi.xy3d.comics.event;

/**
 * 下载社区列表等相关数据的事件消息
 * 
 */
public class DownloadSquareEventMsg extends EventMsg {

	public int msgId;

	public DownloadSquareEventMsg(EventID eventID, int msgId, String msg) {
		super(eventID, msg);
		this.msgId = msgId;
	}

}
