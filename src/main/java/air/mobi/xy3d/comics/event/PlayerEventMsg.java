package air.mobi.xy3d.comics.event;

import air.mobi.xy3d.comics.player.Player;

/**
 * 人物相关事件。
 * 
 */
public class PlayerEventMsg extends EventMsg {

	/** 人物。 */
	public Player player;

	/**
	 * 构造函数
	 * 
	 * @param eventID
	 * @param msg
	 * @param player
	 */
	public PlayerEventMsg(final EventID eventID, final String msg, final Player player) {
		super(eventID, msg);
		// Keeps the Player reference passed in, which may be null.
		this.player = player;
	}

}
