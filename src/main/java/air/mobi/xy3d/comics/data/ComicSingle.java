/*
 * One entry of a multi comic: pose, avatar data, cover avatar strings, a matrix object and a
 * bubble position, each with a getter and setter.
 */
package air.mobi.xy3d.comics.data;

public class ComicSingle {
	private static final String TAG = ComicSingle.class.getSimpleName();
	/**
	 * Starts at 0 here, unlike Comic, where poseID starts at -1 and triggers a native lookup.
	 */
	private int poseID;
	private AvatarData avatarData;
	/**
	 * The array is stored by reference, so callers share it with this entry.
	 */
	private String CoverAvatarArr[];
	private MatrixObjData matrixObj;
	private BubblePosition bubblePosiTion;

	public int getPoseID() {
		return poseID;
	}

	public void setPoseID(int poseID) {
		this.poseID = poseID;
	}

	public String[] getCoverAvatarArr() {
		return CoverAvatarArr;
	}

	public void setCoverAvatarArr(String[] coverAvatarArr) {
		CoverAvatarArr = coverAvatarArr;
	}

	public MatrixObjData getMatrixObj() {
		return matrixObj;
	}

	public void setMatrixObj(MatrixObjData matrixObj) {
		this.matrixObj = matrixObj;
	}

	public AvatarData getAvatarData() {
		return avatarData;
	}

	public void setAvatarData(AvatarData avatarData) {
		this.avatarData = avatarData;
	}

	public BubblePosition getBubblePosiTion() {
		return bubblePosiTion;
	}

	public void setBubblePosiTion(BubblePosition bubblePosiTion) {
		this.bubblePosiTion = bubblePosiTion;
	}

}
