/*
 * Singleton that turns a map of face features into four AvatarData variants and queues each for
 * rendering. setMap supplies the features, as plain strings or nested string maps under keys such
 * as "eye", "mouth" and "face". generateAvatar picks male or female template JSON by gender and
 * overlays the features onto each of four templates. It stores the results in mAvatarDatas and
 * hands each one to RenderMgr with its bitmap, handler and id. getDatas later serves the chosen
 * entry, and a gender set through setGender overrides the map's for one run.
 */
package air.mobi.xy3d.comics.facepp;

import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.data.AvatarData;
import air.mobi.xy3d.comics.render.RenderMgr;

import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class FaceViewController {

	private static final String TAG = FaceViewController.class.getSimpleName();
	private HashMap<String, Object> map = new HashMap<String, Object>();
	private String mGender;
	/**
	 * Four slots, where index i holds the avatar built from template i and rendered for the
	 * caller's ids[i].
	 */
	private AvatarData[] mAvatarDatas = new AvatarData[4];
	
	private static FaceViewController instance;
	
	private FaceViewController(){
		
	}
	
	/**
	 * Lazy creation is synchronized so concurrent first calls get one instance.
	 */
	synchronized public static FaceViewController getInstance(){
		if (null == instance) {
			instance = new FaceViewController();
		}
		
		return instance;
	}
	
	public void generateAvatar(Handler mHandler, Bitmap[] mBmp, int[] ids){
		// An empty map returns without touching mAvatarDatas, so earlier results are kept.
		if (null == map || 0 >= map.size()) {
			return;
		}

		if (TextUtils.isEmpty(mGender)) {
			mGender = (String) map.get("gender");
		}
		String mTemplateHeadName;
		// Gender "1" picks the male templates; any other value, such as "2", picks the female
		// ones.
		if (mGender.equalsIgnoreCase("1")) {
			mTemplateHeadName = "male";
		} else {
			mTemplateHeadName = "female";
		}
		for (int i = 0; i < 4; i++) {
			// For example, female with i = 2 loads "photoDefaultAvatar/female2.json".
			String mExpression = mTemplateHeadName + i + ".json";
			String mHead = ResourceUtil.getAssertString("photoDefaultAvatar/" + mExpression);
			AvatarData mData = coverWithWePhotoAvatar(map, mHead);
			
			mAvatarDatas[i] = mData;
			
			// mBmp and ids must each hold at least four entries.
			RenderMgr.getInstance().renderFaceAvatar(mBmp[i], mHandler, mData, ids[i]);
		}
		// Cleared so the next run reads gender from the map again unless setGender is called
		// first.
		mGender = null;
	}
	
	/**
	 * Parses the template, then for each feature present in the map sets the part value and adds
	 * its offsets through updateMods; eye values go to both eyes.
	 */
	private AvatarData coverWithWePhotoAvatar(Map<?, ?> map, String head){
		AvatarData mData = ResourceUtil.parseJson(head);
		if(map.containsKey("eye") ){
			HashMap<String, String> mEye = (HashMap<String, String>) map.get("eye");
			
			
			mData.getHead().getParts().setEye_L(mEye.get("value"));
			mData.getHead().getParts().setEye_R(mEye.get("value"));
			
			updateMods("eye_L", mData, mEye);
			updateMods("eye_R", mData, mEye);
		}
		if(map.containsKey("mouth")){
			HashMap<String, String> mMouth = (HashMap<String, String>) map.get("mouth");
			
			mData.getHead().getParts().setMouth(mMouth.get("value"));
			updateMods("mouth", mData, mMouth);
		}
		if (map.containsKey("nose")) {
			HashMap<String, String> mNose = (HashMap<String, String>) map.get("nose");
			
            mData.getHead().getParts().setNose(mNose.get("value"));
			updateMods("nose", mData, mNose);
		}
		if(map.containsKey("glass")){
			
			mData.getHead().getParts().setGlasses((String) map.get("glass"));
		}
		if(map.containsKey("gender")){
			
			// The gender string must parse as an integer, e.g. "2" gives sex 2.
			mData.getBody().setSex(Integer.valueOf((String) map.get("gender")));		
		}
		if(map.containsKey("face")){
            
			HashMap<String, String> mFace = (HashMap<String, String>) map.get("face");
			
			// The value holds two parts split on a semicolon: the first becomes the forehead and
			// the second the jaw, and the same offsets are applied to both mod lists.
			String[] mFaces = mFace.get("value").split("\\;");
			
			mData.getHead().getParts().setForehead(mFaces[0]);
			mData.getHead().getParts().setJaw(mFaces[1]);
			
			updateMods("forehead", mData, mFace);
			updateMods("jaw", mData, mFace);
        }
		if(map.containsKey("pupil")){
			HashMap<String, String> mPupil = (HashMap<String, String>) map.get("pupil");
			
			
            float mRun;
            try {
	                 mRun = Float.valueOf(mPupil.get("value")) / 2;
            } catch (NumberFormatException e) {
                  e.printStackTrace();
            }
            // Pupil offsets are added to both eye mod lists on top of any eye offsets already
            // applied.
            updateMods("eye_L", mData, mPupil);
			updateMods("eye_R", mData, mPupil);
		}
		return mData;
	}
	
	private void updateMods(String key, AvatarData data, HashMap<String, String> map){
		// Adds the feature's x, y, xs and ys to every entry in mods[key], editing the JSON in
		// place; a missing key leaves data unchanged. Example: entry x=10, y=-4, xs=1.0, ys=1.0
		// with map x="3", y="2", xs="0.1", ys="-0.2" gives 13, -2, 1.1, 0.8.
		JsonElement mModsParentObj = data.getHead().getMods();
		JsonObject mModsObj = mModsParentObj.getAsJsonObject();
		JsonArray mArray = mModsObj.getAsJsonArray(key);
		if(null != mArray){
			for(int i = 0; i < mArray.size(); i++){
				JsonElement mEyeElement = mArray.get(i);
				JsonObject mEyeObj = mEyeElement.getAsJsonObject();
				
				int mX = mEyeObj.get("x").getAsInt();
				int mY = mEyeObj.get("y").getAsInt();
				
				float mXS = mEyeObj.get("xs").getAsFloat();
				float mYS = mEyeObj.get("ys").getAsFloat();
				
				// x and y must be integer strings, since a value like "3.5" throws
				// NumberFormatException here.
				int mPX = Integer.valueOf(map.get("x"));
				int mPY = Integer.valueOf(map.get("y"));
				
				float mPXS = Float.valueOf(map.get("xs"));
				float mPYS = Float.valueOf(map.get("ys"));
				
				mX += mPX;
				mY += mPY;
				mXS += mPXS;
				mYS += mPYS;
				
				mEyeObj.remove("x");
				mEyeObj.addProperty("x", (Number)mX);
				
				mEyeObj.remove("y");
				mEyeObj.addProperty("y", (Number)mY);
				
				mEyeObj.remove("xs");
				mEyeObj.addProperty("xs", (Number)mXS);
				
				mEyeObj.remove("ys");
				mEyeObj.addProperty("ys", (Number)mYS);
			}
			
			data.getHead().setMods(mModsParentObj);
		}
	}

	/**
	 * Returns the live map, so GenderSelectView's edits to "gender" are what generateAvatar reads.
	 */
	public HashMap<String, Object> getMap() {
		return map;
	}

	public void setMap(HashMap<String, Object> map) {
		this.map = map;
	}
	
	/**
	 * Contents reflect the most recent generateAvatar run that had a non-empty map.
	 */
	public AvatarData[] getDatas(){
		return mAvatarDatas;
	}
	/**
	 * Overrides the map's gender for the next generateAvatar call only.
	 */
	public void setGender(String gender) {
		this.mGender = gender;
	}
	
}
