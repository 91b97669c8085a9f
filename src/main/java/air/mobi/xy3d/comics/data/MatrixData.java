package air.mobi.xy3d.comics.data;

/**
 * Placement of an avatar in a comic panel (Gson): position, scale and rotation in degrees.
 */
public class MatrixData {
	private float posX;
	private float posY;
	private float scaleX;
	private float scaleY;
	private int rotation;

	public float getPosX() {
		return posX;
	}

	public float getPosY() {
		return posY;
	}

	public float getScaleX() {
		return scaleX;
	}

	public float getScaleY() {
		return scaleY;
	}

	public int getRotation() {
		return rotation;
	}
}
