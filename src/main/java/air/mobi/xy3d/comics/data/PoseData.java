/*
 * Gson data holder for the pose section of an avatar config: four integer pose selectors and a
 * free-form embedPose map, each read and written through a plain getter and setter.
 */
package air.mobi.xy3d.comics.data;

import java.util.HashMap;

/**
 * Pose part of an avatar config (Gson: the field names are the JSON keys).
 */
public class PoseData {
	private int mode;
	private int stance;
	private int gesture;
	private int action;
	/**
	 * Keys and value types come straight from the JSON and nothing here checks them; the field
	 * stays null when the key is absent.
	 */
	private HashMap<String, Object> embedPose;

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getStance() {
		return stance;
	}

	public void setStance(int stance) {
		this.stance = stance;
	}

	public int getGesture() {
		return gesture;
	}

	public void setGesture(int gesture) {
		this.gesture = gesture;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public HashMap<String, Object> getEmbedPose() {
		return embedPose;
	}

	public void setEmbedPose(HashMap<String, Object> embedPose) {
		this.embedPose = embedPose;
	}
}
