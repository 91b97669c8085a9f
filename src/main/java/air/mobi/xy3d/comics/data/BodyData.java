/*
 * Plain holder for an avatar body's settings: height, head angle, body and breast type, sex,
 * rotation, clothes list, a head-only flag and a HeadScale. It has no logic of its own; each value
 * is read and written through its own getter and setter.
 */
package air.mobi.xy3d.comics.data;

public class BodyData {
	private static final String TAG = BodyData.class.getSimpleName();
	private int bodyHeight;
	private float headAngle;
	private int bodyType;
	private int breastType;
	private int sex;
	private int rotation;
	private String[] clothes;
	/**
	 * Only a flag. Setting it leaves every other field here with its value.
	 */
	private boolean onlyHead;

	private HeadScale headScale;

	public boolean isOnlyHead() {
		return onlyHead;
	}

	public void setOnlyHead(boolean onlyHead) {
		this.onlyHead = onlyHead;
	}

	public int getBodyHeight() {
		return bodyHeight;
	}

	public void setBodyHeight(int bodyHeight) {
		this.bodyHeight = bodyHeight;
	}

	public float getHeadAngle() {
		return headAngle;
	}

	public void setHeadAngle(float headAngle) {
		this.headAngle = headAngle;
	}

	public int getBodyType() {
		return bodyType;
	}

	public void setBodyType(int bodyType) {
		this.bodyType = bodyType;
	}

	public int getBreastType() {
		return breastType;
	}

	public void setBreastType(int breastType) {
		this.breastType = breastType;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public int getRotation() {
		return rotation;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public String[] getClothes() {
		return clothes;
	}

	public void setClothes(String[] clothes) {
		// The array is stored by reference, so later edits by the caller show up here.
		this.clothes = clothes;
	}

	public void setHeadScale(HeadScale headScale) {
		this.headScale = headScale;
	}

	public HeadScale getHeadScale() {
		return headScale;
	}

	@Override
	public String toString() {
		return super.toString();
	}
}
