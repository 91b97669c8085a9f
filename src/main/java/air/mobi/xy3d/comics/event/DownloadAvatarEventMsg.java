package air.mobi.xy3d.comics.event;

/**
 * 
 * 下载某一个角色。
 * 
 * 
 */

public class DownloadAvatarEventMsg extends EventMsg {

	/** 第一个账号标识 */
	public int account1;
	
	/** 第二个账号标识 */
	public int account2;
	
	/** 资源版本号 */
	public int version;
	
	/**
	 * 构造函数
	 * 
	 * @param eventID
	 * @param msg
	 * @param account1  第一个账号标识 
	 * @param account2  第二个账号标识 
	 * @param version   资源版本号
	 */
	public DownloadAvatarEventMsg(final EventID eventID, final String msg,
			final int account1, final int account2, final int version) {
		// All three ints are stored unchecked, so callers decide the meaning of both account
		// values and version.
		super(eventID, msg);
		this.account1 = account1;
		this.account2 = account2;
		this.version = version;
	}

}
