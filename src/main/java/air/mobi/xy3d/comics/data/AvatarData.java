/*
 * Serializable description of one avatar: pose, head, body, per-part clothing and colour entries,
 * plus two version markers. Colours are held as raw Gson JsonElement values, so each entry can be
 * a number, a string or a nested object without a fixed Java type.
 */
package air.mobi.xy3d.comics.data;

import air.mobi.xy3d.comics.data.cloth.ClothPart;

import com.google.gson.JsonElement;

import java.io.Serializable;
import java.util.HashMap;

public class AvatarData implements Serializable {
	private static final String TAG = AvatarData.class.getSimpleName();
	private PoseData pose;
	private HeadData head;
	/** 皮肤和头发的颜色 + Ipad Type + Ipad Parts 4 */
	private HashMap<String, JsonElement> colours;
	private BodyData body;
	/**
	 * Maps a part key to its ClothPart. The setter keeps the given map by reference and the getter
	 * returns that same map, so callers share it.
	 */
	private HashMap<String, ClothPart> clothParts;

	/** 0 ：旧的基准， 1：新的基准 */
	private int version;

	/**
	 * 记录配置文件（AvatarData）的类型。一位数表示：1 Android 2 IOS，1-7位表示：配置文件的版本号 */
	private int avatarType_version;

	public PoseData getPose() {
		return pose;
	}

	public void setPose(PoseData pose) {
		this.pose = pose;
	}

	public HeadData getHead() {
		return head;
	}

	public void setHead(HeadData head) {
		this.head = head;
	}

	public HashMap<String, JsonElement> getColours() {
		return colours;
	}

	public void setColours(HashMap<String, JsonElement> colours) {
		this.colours = colours;
	}

	public BodyData getBody() {
		return body;
	}

	public void setBody(BodyData body) {
		this.body = body;
	}

	public HashMap<String, ClothPart> getClothParts() {
		return clothParts;
	}

	public void setClothParts(HashMap<String, ClothPart> clothParts) {
		this.clothParts = clothParts;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	@Override
	public String toString() {
		// Gives Object's default class-and-hash text, not the field contents.
		return super.toString();
	}

	public int getAvatarType_version() {
		return avatarType_version;
	}

	public void setAvatarType_version(int avatarType_version) {
		this.avatarType_version = avatarType_version;
	}

}
