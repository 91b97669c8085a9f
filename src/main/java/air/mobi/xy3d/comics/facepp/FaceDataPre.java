/*
 * Loads the photo-avatar table when the object is constructed and sorts its data rows into
 * separate lists of raw string rows: eye width, eye height, nose, mouth width, mouth height, face
 * and pupil. The constructor fills every list through initial, so the getters return lists that
 * are already built. Each setter replaces one list with one the caller supplies.
 */
package air.mobi.xy3d.comics.facepp;

import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

public class FaceDataPre {

	private static final String TAG = FaceDataPre.class.getSimpleName();

	/**
	 * These part-type codes are compared against column 1. Because they are final and set to
	 * constants, they can be used as case labels.
	 */
	private final int TYPE_EYE = 0;
	private final int TYPE_NOSE = 1;
	private final int TYPE_MOUTH = 2;
	private final int TYPE_FACE = 3;
	private final int TYPE_PUPIL = 4;

	/**
	 * Holds every parsed row, including the header rows, and is kept after the rows are split.
	 */
	private List<String[]> mPhotoAvatarList;
	private List<String[]> eyeWidthData;
	private List<String[]> eyeHeightData;
	private List<String[]> noseData;
	private List<String[]> mouthWidthData;
	private List<String[]> mouthHeightData;
	private List<String[]> faceData;
	private List<String[]> pupilData;

	public FaceDataPre() {
		initial();
	}

	
	private void initial() {
		mPhotoAvatarList = ResourceUtil.parseCSV("table/PhotoAvatar.csv");
		eyeWidthData = new ArrayList<String[]>();
		eyeHeightData = new ArrayList<String[]>();
		noseData = new ArrayList<String[]>();
		mouthWidthData = new ArrayList<String[]>();
		mouthHeightData = new ArrayList<String[]>();
		faceData = new ArrayList<String[]>();
		pupilData = new ArrayList<String[]>();

		for (int i = 0; i < mPhotoAvatarList.size(); i++) {
			// the first four rows of the table hold no part data
			if (i < 4) {
				continue;
			}

			// column 1: part type, column 2: 0 for width rows, otherwise height
			int photoType = -1;
			// If the type is not a number, photoType stays -1, no case matches, and the row is
			// dropped.
			try {
				photoType = Integer.valueOf(mPhotoAvatarList.get(i)[1]);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			int isWidthOrHeight = -1;
			// If the flag is not a number, it stays -1; since that is not 0, eye and mouth rows go
			// to the height list.
			try {
				isWidthOrHeight = Integer.valueOf(mPhotoAvatarList.get(i)[2]);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			String[] str = mPhotoAvatarList.get(i);

			// Rows keep their table order within each list. For example, type 2 with flag 0 goes
			// to mouthWidthData, and type 2 with flag 1 goes to mouthHeightData.
			switch (photoType) {
			case TYPE_EYE:
				if (isWidthOrHeight == 0) {
					eyeWidthData.add(str);
				} else {
					eyeHeightData.add(str);
				}
				break;
			// Nose, face and pupil rows ignore the flag, so each of these parts has a single list.
			case TYPE_NOSE:
				noseData.add(str);
				break;
			case TYPE_MOUTH:
				if (isWidthOrHeight == 0) {
					mouthWidthData.add(str);
				} else {
					mouthHeightData.add(str);
				}
				break;
			case TYPE_FACE:
				faceData.add(str);
				break;
			case TYPE_PUPIL:
				pupilData.add(str);
				break;
			}
		}
	}

	/**
	 * Returns the list itself, so changes a caller makes to it also change what this instance
	 * holds.
	 */
	public List<String[]> getEyeWidthData() {
		return eyeWidthData;
	}


	public void setEyeWidthData(List<String[]> eyeWidthData) {
		this.eyeWidthData = eyeWidthData;
	}


	public List<String[]> getEyeHeightData() {
		return eyeHeightData;
	}


	public void setEyeHeightData(List<String[]> eyeHeightData) {
		this.eyeHeightData = eyeHeightData;
	}


	public List<String[]> getNoseData() {
		return noseData;
	}


	public void setNoseData(List<String[]> noseData) {
		this.noseData = noseData;
	}


	public List<String[]> getMouthWidthData() {
		return mouthWidthData;
	}


	public void setMouthWidthData(List<String[]> mouthWidthData) {
		this.mouthWidthData = mouthWidthData;
	}


	public List<String[]> getMouthHeightData() {
		return mouthHeightData;
	}


	public void setMouthHeightData(List<String[]> mouthHeightData) {
		this.mouthHeightData = mouthHeightData;
	}


	public List<String[]> getFaceData() {
		return faceData;
	}


	public void setFaceData(List<String[]> faceData) {
		this.faceData = faceData;
	}


	public List<String[]> getPupilData() {
		return pupilData;
	}


	public void setPupilData(List<String[]> pupilData) {
		this.pupilData = pupilData;
	}


	/**
	 * The codes here match the TYPE_ constants above.
	 */
	private enum Data {
		EYE(0), NOSE(1), MOUTH(2), FACE(3), PUPIL(4);
		int photoType;

		private Data(int i) {
			this.photoType = i;
		}

		public int getType() {
			return photoType;
		}
	}

}
