/*
 * Serializable placement of an avatar icon: body data, a scale factor, the head turn and a
 * position map.
 */
package air.mobi.xy3d.comics.data;

import java.io.Serializable;
import java.util.HashMap;

public class AvatarIcon implements Serializable {
	private static final String TAG = AvatarIcon.class.getSimpleName();
	private IconBodyData body;
	private float scale;
	/** 头实际转了多少度（这里使用弧度） */
	private float turn;

	/**
	 * 坐标是相对于0，0点的，和cpp里ui的区分
	 */
	private HashMap<String, Float> position;

	public IconBodyData getBody() {
		return body;
	}

	public void setBody(IconBodyData body) {
		this.body = body;
	}

	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public float getTurn() {
		return turn;
	}

	public void setTurn(float turn) {
		this.turn = turn;
	}

	public HashMap<String, Float> getPosition() {
		return position;
	}

	/**
	 * The map is kept by reference, so later edits by the caller change this icon's position.
	 */
	public void setPosition(HashMap<String, Float> position) {
		this.position = position;
	}

	@Override
	public String toString() {
		// Default Object text, not the field values.
		return super.toString();
	}
}
