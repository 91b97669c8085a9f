package air.mobi.xy3d.comics.event;

public class UIEventMsg extends EventMsg {

	public int subSequence;

	public Object arg;

	/**
	 * arg stays null here. subSequence tells apart events that share one EventID.
	 */
	public UIEventMsg(EventID id, String msg, int subSeqence) {
		super(id, msg);
		this.subSequence = subSeqence;
	}

	/**
	 * 
	 * @param id
	 * @param msg
	 * @param subSeqence
	 *            子ID
	 * @param arg
	 */
	public UIEventMsg(EventID id, String msg, int subSeqence, Object arg) {
		super(id, msg);
		this.subSequence = subSeqence;
		this.arg = arg;
	}
}
