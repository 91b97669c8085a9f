/*
 * Manages one avatar being edited (the buffer) next to the saved avatar, through a lazily created
 * singleton. A create method loads the buffer from a JSON asset via ResourceUtil, or copies the
 * saved avatar. setAvatarData(SelectItem) and updateColor then edit it in place, and
 * saveAvatarDataBuffer copies it back into the saved avatar. Separate male and female buffers let
 * a gender switch bring back that gender's earlier edits. Random presets are parsed from numbered
 * assets on first use and cached in static arrays. A create method has to run first, because the
 * edit, random and gender methods all dereference avatarDataBuffer.
 */
package air.mobi.xy3d.comics.create.view.controller;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.create.view.data.SelectItem;
import air.mobi.xy3d.comics.data.AvatarData;
import air.mobi.xy3d.comics.data.FaceShapeData;
import air.mobi.xy3d.comics.data.cloth.Cloth;
import air.mobi.xy3d.comics.data.cloth.ClothPart;
import air.mobi.xy3d.comics.log.LogHelper;

import android.text.TextUtils;
import android.util.SparseArray;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class AvatarDataMgr {

	private static final String TAG=AvatarDataMgr.class.getSimpleName();
	
	private static AvatarDataMgr instance;

	/**
	 * Counts are read from descriptionnew.json in the static block and used as the exclusive bound
	 * of Random.nextInt in randomAvatar. That bound must be positive, and both counts stay 0 if
	 * the asset fails to parse.
	 */
	private static int mMaleAccount = 0;															// 默认男性随机总数
	private static int mFemaleAccount = 0;														// 默认女性随机总数

	/**
	 * Parsed random presets, keyed by preset index and filled lazily by getRandomAvatar. Only
	 * non-null parse results are stored.
	 */
	private static SparseArray<AvatarData> mMaleAvatars;
	private static SparseArray<AvatarData> mFemaleAvatars;

	/**
	 * The avatar under edit. It is the same object as maleAvatarDataBuffer or
	 * femaleAvatarDataBuffer, so every edit made through it also lands in that gender's buffer.
	 */
	private AvatarData avatarDataBuffer;
	/**
	 * The committed avatar. It is always a JSON-copied object, so later buffer edits never reach
	 * it.
	 */
	private AvatarData avatarData;
	
	/**
	 * Kept so changeBufferGender can swap back to a gender without losing its edits. cleanBuffer
	 * resets both to null.
	 */
	private AvatarData maleAvatarDataBuffer;
	private AvatarData femaleAvatarDataBuffer;
	private FaceShapeData mFaceShapeData = new FaceShapeData();

	/**
	 * mFaceType and mFaceEye are the 1 to 3 selections that updateFace combines into one
	 * face-shape index.
	 */
	private int mFaceType;
	private int mFaceEye;
	private String mHairLength = "Medium";
	private String mHairType = "Straight";
	/**
	 * Eye selection of the inactive gender, swapped with mFaceEye by changeBufferGender.
	 */
	private int mFemaleFaceEye;
	private int mMaleFaceEye;

	static {
		// Only JSONException is caught. If it is thrown, the counts stay 0 and the caches are
		// never created.
		try {
			String string = ResourceUtil.getAssertString("descriptionnew.json");
			JSONObject jsonObject = new JSONObject(string);
			mMaleAccount = jsonObject.getInt("male");
			mFemaleAccount = jsonObject.getInt("female");
			mMaleAvatars = new SparseArray<AvatarData>();
			mFemaleAvatars = new SparseArray<AvatarData>();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private AvatarDataMgr() {

	}

	/**
	 * Synchronized lazy creation, so concurrent first calls get a single instance.
	 */
	public synchronized static AvatarDataMgr getInstance() {
		if (instance == null) {
			instance = new AvatarDataMgr();
		}
		return instance;
	}

	/**
	 * A sex of -1 means start from the saved avatar, or from the default male model if nothing is
	 * saved. Any other value loads that gender's default. In every case the face and hair
	 * selections are reset afterwards.
	 */
	public void createAvatarDataBuffer(int sex) {
		if (sex == -1) {
			if (avatarData != null) {

				// The serialize-then-parse round trip gives an independent copy, so editing the
				// buffer leaves avatarData untouched.
				String json = ResourceUtil.avatarToJson(getAvatarData());
				avatarDataBuffer = ResourceUtil.parseJson(json);
				// A sex of 1 is stored as the male buffer. Every other value is stored as the
				// female buffer.
				if (avatarDataBuffer.getBody().getSex() == 1) {
					maleAvatarDataBuffer = avatarDataBuffer;
				} else {
					femaleAvatarDataBuffer = avatarDataBuffer;
				}
			} else {
				createAvatarDataBufferWithGender(1);
			}
		} else {
			createAvatarDataBufferWithGender(sex);
		}

		mFaceEye = 2;
		mFaceType = 2;
		mHairLength = "Medium";
		mHairType = "Straight";

	}

	/**
	 * Gender 1 loads model_M0 and gender 2 loads model_F0. Any other value changes nothing. Each
	 * load also resets that gender's stored eye selection to 2.
	 */
	public void createAvatarDataBufferWithGender(int gender) {
		if (gender == 1) {
			String path = "builder/defaultAvatar/model_M0.json";
			String json = ResourceUtil.getAssertString(path);
			avatarDataBuffer = ResourceUtil.parseJson(json);
			maleAvatarDataBuffer = avatarDataBuffer;
			mMaleFaceEye = 2;
		} else if (gender == 2) {
			String path = "builder/defaultAvatar/model_F0.json";
			String json = ResourceUtil.getAssertString(path);
			avatarDataBuffer = ResourceUtil.parseJson(json);
			femaleAvatarDataBuffer = avatarDataBuffer;
			mFemaleFaceEye = 2;
		}
	}

	/**
	 * Acts only when the requested gender differs from the buffer's current sex. It reuses the
	 * stored buffer for that gender, or loads the default if none exists. It then saves the
	 * current eye selection under the gender being left and restores the target's. Example:
	 * editing female with mFaceEye 3, switching to 1 stores mFemaleFaceEye=3 and takes mFaceEye
	 * from mMaleFaceEye. mFaceType is not swapped.
	 */
	public void changeBufferGender(int gender) {

		if (gender != avatarDataBuffer.getBody().getSex()) {
			if (gender == 1) {
				if (maleAvatarDataBuffer == null) {
					createAvatarDataBufferWithGender(1);
				} else {
					avatarDataBuffer = maleAvatarDataBuffer;
				}
				mFemaleFaceEye = mFaceEye;
				mFaceEye = mMaleFaceEye;
			} else if (gender == 2) {
				if (femaleAvatarDataBuffer == null) {
					createAvatarDataBufferWithGender(2);
				} else {
					avatarDataBuffer = femaleAvatarDataBuffer;
				}
				mMaleFaceEye = mFaceEye;
				mFaceEye = mFemaleFaceEye;
			}
		}

	}


	/**
	 * Picks a preset index in [0, count) for the buffer's sex. For a sex other than 1 or 2 the
	 * index stays -1, getRandomAvatar returns null and the result is false.
	 */
	public boolean randomAvatar() {
		boolean result = true;

		int gender = avatarDataBuffer.getBody().getSex();
		int index = -1;

		if(gender == 1){
			index = new Random().nextInt(mMaleAccount);
		}else if(gender == 2){
			index = new Random().nextInt(mFemaleAccount);
		}
		
		AvatarData tmpAvatarData = getRandomAvatar(gender, index);

		if(tmpAvatarData == null){
			result = false;
		}else{
			// The cached preset object itself becomes the buffer, so later edits are kept in the
			// cache for that index.
			if (gender == 1) {
				maleAvatarDataBuffer = tmpAvatarData;
				avatarDataBuffer =  tmpAvatarData;
			}else if(gender == 2){
				femaleAvatarDataBuffer = tmpAvatarData;
				avatarDataBuffer =  tmpAvatarData;
			}
		}
		
		return result;
	}
	
	/**
	 * Looks up the gender's cache first and falls back to parsing the asset. For example, gender 2
	 * with index 4 reads builder/defaultAvatar/Female_4.json. A negative index returns null
	 * without touching the caches.
	 */
	private AvatarData getRandomAvatar(int gender,int index){
		AvatarData tmpAvatarData;
		
		if(index < 0){
			tmpAvatarData = null;
		}else{
			tmpAvatarData = null;
			
			if (gender == 1) {
				tmpAvatarData =  mMaleAvatars.get(index);
			}else if(gender == 2){
				tmpAvatarData = mFemaleAvatars.get(index);
			}
			
			if(tmpAvatarData == null){
				String path = null;
				if (gender == 1) {
					path = "builder/defaultAvatar/Male_" + index + ".json";
				}else if(gender == 2){
					path = "builder/defaultAvatar/Female_" + index + ".json";
				}
				String json = ResourceUtil.getAssertString(path);
				tmpAvatarData = ResourceUtil.parseJson(json);
				if(tmpAvatarData != null){
					if (gender == 1) {
						mMaleAvatars.put(index, tmpAvatarData);
					}else if(gender == 2){
						mFemaleAvatars.put(index, tmpAvatarData);
					}
				}
			}
		}
		
		return tmpAvatarData;
	}

	/**
	 * 删除Buffer
	 */
	public void cleanBuffer() {
		maleAvatarDataBuffer = null;
		femaleAvatarDataBuffer = null;
	}

	/**
	 * 创建默认AvatarDataBuffer
	 */
	public void createRandomAvatarDataBuffer() {
		// nextInt(2) yields 0 or 1, so gender is 1 or 2 with equal chance.
		Random random = new Random();
		int s = random.nextInt(2);
		int gender = s + 1;
		createAvatarDataBufferWithGender(gender);

		mFaceEye = 2;
		mFaceType = 2;
		mHairLength = "Medium";
		mHairType = "Straight";
		// The version is stamped so a later save carries the current avatar type version.
		avatarDataBuffer.setAvatarType_version(CommicApplication.AvatarType_Version);
	}

	public void saveAvatarDataBuffer() {
		// The version is set before serialization so that the copied avatarData includes it. The
		// per-gender buffers are then dropped, but the edited buffer remains.
		avatarDataBuffer.setAvatarType_version(CommicApplication.AvatarType_Version);
		String json = ResourceUtil.avatarToJson(avatarDataBuffer);
		avatarData = ResourceUtil.parseJson(json);
		cleanBuffer();
	}

	public AvatarData getAvatarDataBuffer() {
		return avatarDataBuffer;
	}

	private void copyObjectUtil(AvatarData avatarData1, AvatarData avatarData2) {
		String json = ResourceUtil.avatarToJson(avatarData1);
		ResourceUtil.parseJson(json);
	}

	public boolean isAvatarDataNull() {
		return avatarData == null;
	}

	/**
	 * 保存的Avatar
	 */
	public AvatarData getAvatarData() {
		// Lazily falls back to the default male model, so this never returns null unless the parse
		// does.
		if (avatarData == null) {
			String path = "builder/defaultAvatar/model_M0.json";
			String json = ResourceUtil.getAssertString(path);
			avatarData = ResourceUtil.parseJson(json);
		}
		return avatarData;
	}

	public void setAvatarData(AvatarData avatarData) {
		this.avatarData = avatarData;
	}

	/**
	 * Dispatches by pngName before type. A pngName equal to "breast" updates breast size. One
	 * containing "cloth" in any case updates clothing, so such items never reach the type switch.
	 * Otherwise type 4 sets pupil size and type 5 sets eye color. Any other item first tries the
	 * face-shape selections, then either loads a whole preset or updates the named body and head
	 * parts.
	 */
	public void setAvatarData(SelectItem item) {
		String bodyPart = item.getBodyPart();
		String headPart = item.getHeadPart();
		
		if (item.getPngName().equalsIgnoreCase("breast")) {
			LogHelper.i(TAG, "breast  update " + item.getTexData());
			updateBreast(item.getTexData()); // 更新胸部
		} else if (item.getPngName().toLowerCase().contains("cloth")) {
			LogHelper.i(TAG, "Cloth  update " + item.getValues());
			updateCloth((Cloth)item.getValues());  //更新服装
		} else {
			switch (item.getType()) {
			case 4:
				updateEyeColorSize(item);
				break;
			case 5:
				updateEyeColor(item);
				break;
			default:
				boolean faceRes = updateFace(item);
				if (!faceRes) {
					
					if (bodyPart == null && headPart == null) {
						// With no part names, texData names a whole preset asset that replaces the
						// buffer. A null JSON leaves the buffer as it was.
						String path = "builder/defaultAvatar/" + item.getTexData() + ".json";
						String json = ResourceUtil.getAssertString(path);
						if (json != null) {
							avatarDataBuffer = ResourceUtil.parseJson(json);
						}
					} else {
						if (bodyPart != null) {
							LogHelper.i(TAG, "bodyPart " + bodyPart + " update " + item.getTexData());
							updateBodyPart(bodyPart, item.getTexData());
						}
						if (headPart != null) {
							LogHelper.i(TAG, "headPart " + headPart + " update " + item.getTexData());
							updateHeadPart(headPart, item.getTexData());
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * Semicolon lists pair parts with values by position. A part without a matching value gets the
	 * whole unsplit value. Example: parts "a;b;c" with value "x;y" give a=x, b=y, c="x;y".
	 */
	private void updateBodyPart(String bodyPart, String value) {
		if (!bodyPart.contains(";")) {
			updateBodyPartImplement(bodyPart, value);
		} else {
			String[] mBodyParts = bodyPart.split(";");
			String[] mValues = value.split(";");
			for (int i = 0; i < mBodyParts.length; i++) {
				if(mValues.length > i){
					updateBodyPartImplement(mBodyParts[i], mValues[i]);
				}else{
					updateBodyPartImplement(mBodyParts[i], value);
				}
			}
		}
	}

	/**
	 * Same pairing as updateBodyPart. Example: "hair_front;hair_back" with "h1;h2" sets
	 * hair_front=h1 and hair_back=h2.
	 */
	private void updateHeadPart(String headPart, String value) {

		if (!headPart.contains(";")) {
			updateHeadPartImplement(headPart, value);
		} else {
			String[] mHeadParts = headPart.split(";");
			String[] mValues = value.split(";");
			for (int i = 0; i < mHeadParts.length; i++) {
				if(mValues.length > i){
					updateHeadPartImplement(mHeadParts[i], mValues[i]);
				}else{
					updateHeadPartImplement(mHeadParts[i], value);
				}
			}
		}
	}

	/**
	 * Only FaceFat and FaceEye items count. texName must be numeric, or Integer.valueOf throws
	 * NumberFormatException. The two selections map to an index from 0 to 8. For example, type 2
	 * with eye 3 gives 6, and type 3 with eye 1 gives 1. A selection outside 1 to 3 leaves the
	 * index at -1.
	 */
	private boolean updateFace(SelectItem item) {
		boolean hasSet = false;
		if (item.getPngName().equalsIgnoreCase("FaceFat")) {
			mFaceType = Integer.valueOf(item.getTexName());
			hasSet = true;
		}

		if (item.getPngName().equalsIgnoreCase("FaceEye")) {
			mFaceEye = Integer.valueOf(item.getTexName());
			hasSet = true;
		}

		if (hasSet) {
			int value = -1;
			switch (mFaceType) {
			case 1:
				if (mFaceEye == 1) {
					value = 0;
				} else if (mFaceEye == 2) {
					value = 2;
				} else if (mFaceEye == 3) {
					value = 5;
				}
				break;
			case 2:
				if (mFaceEye == 1) {
					value = 8;
				} else if (mFaceEye == 2) {
					value = 3;
				} else if (mFaceEye == 3) {
					value = 6;
				}
				break;
			case 3:
				if (mFaceEye == 1) {
					value = 1;
				} else if (mFaceEye == 2) {
					value = 4;
				} else if (mFaceEye == 3) {
					value = 7;
				}
				break;
			}

			// The shape is looked up by the buffer's sex and the index. A null result leaves the
			// head mods unchanged.
			JsonElement jsonObject = mFaceShapeData.getFaceValue(avatarDataBuffer.getBody().getSex(), value);
			if (jsonObject != null) {
				avatarDataBuffer.getHead().setMods(jsonObject);
			}

		}
		
		return hasSet;
	}

	private void updateBreast(String value) {
		LogHelper.i(TAG, "update breast: " + value);
		// The value must be a decimal integer, or Integer.valueOf throws NumberFormatException.
		int size = Integer.valueOf(value);
		avatarDataBuffer.getBody().setBreastType(size);
	}

	/**
	 * Category-based clothing, used when the buffer has a clothParts map. Categories listed in
	 * value.getEmpty() are removed, together with their colour keys. The new colours are merged in
	 * and the new part is stored under its sort key. The flat clothes array is then rebuilt from
	 * every stored part.
	 */
	private void updateCloth(Cloth value) {
		if (avatarDataBuffer.getClothParts() != null) {
			HashMap<String, JsonElement> colours = avatarDataBuffer.getColours();
			if(colours==null){
				colours = new HashMap<>();
				avatarDataBuffer.setColours(colours);
			}
			
			//如果是衣服分类，先提出与当前分类相交的colorId和颜色值
			for(String emptyItem:value.getEmpty()){
				ClothPart tmp = avatarDataBuffer.getClothParts().get(emptyItem);
				if(tmp!=null){
					for(String key:tmp.getColour().keySet()){
						if(colours.containsKey(key)){
							colours.remove(key);
						}
					}
					avatarDataBuffer.getClothParts().remove(emptyItem);
				}
			}
			
			//更新颜色
			HashMap<String, JsonElement> colours_n = value.getData()[0].getColour_data();					
			Iterator<Map.Entry<String, JsonElement>> iter = colours_n.entrySet().iterator(); 
			while (iter.hasNext()) { 
			    Map.Entry<String, JsonElement> entry = (Map.Entry<String, JsonElement>)iter.next(); 
			    colours.put(entry.getKey(), entry.getValue());
			} 
			
			//保存当前分类服装
			ClothPart part = new ClothPart();
			// The stored part shares the same colour map object that the Cloth data returns.
			part.setColour(value.getData()[0].getColour_data());
			ArrayList<String> clothes = new ArrayList<>();
			for(String item:value.getData()[0].getClothing_items()){
				clothes.add(item);
			}
			part.setCloth(clothes);
			avatarDataBuffer.getClothParts().put(value.getData()[0].getSort(), part);	
			
			ArrayList<String> clothItems = new ArrayList<>();
			for(Map.Entry<String, ClothPart> clothPart:avatarDataBuffer.getClothParts().entrySet()){
				clothItems.addAll(clothPart.getValue().getCloth());
			}

			// A shirt, suit or dress category counts as a top, and without one shirt00 is added.
			// For example, parts holding only "pants" get shirt00 appended.
			if(!(avatarDataBuffer.getClothParts().get("shirt") != null
					|| avatarDataBuffer.getClothParts().get("suit") != null
					|| avatarDataBuffer.getClothParts().get("dress") != null)){
				clothItems.add("shirt00");
			}
			
			// A pants, suit or dress category counts as a bottom, and without one pants00 is
			// added.
			if(!(avatarDataBuffer.getClothParts().get("pants") != null
					|| avatarDataBuffer.getClothParts().get("suit") != null
					|| avatarDataBuffer.getClothParts().get("dress") != null)){
				clothItems.add("pants00");
			}
			
			avatarDataBuffer.getBody().setClothes(clothItems.toArray(new String[clothItems.size()]));
		} else {
			oldUpdateCloth(value);
		}
	}
	
	/**
	 * Used when the buffer has no clothParts map. Existing items are filtered by substring against
	 * the empty categories, and the new items are appended. Defaults are added for a missing shirt
	 * or pants. Example: old ["shirt03","pants02","hat1"], empty ["pants"] and new ["pants07"]
	 * keep shirt03 and hat1, drop pants02 and add pants07, so no default is needed.
	 */
	private void oldUpdateCloth(Cloth value){
		HashMap<String, JsonElement> colours = avatarDataBuffer.getColours();
		if (colours == null) {
			colours = new HashMap<>();
		}
		
		HashMap<String, JsonElement> colours_n = value.getData()[0].getColour_data();			
		Iterator<Map.Entry<String, JsonElement>> iter = colours_n.entrySet().iterator(); 
		while (iter.hasNext()) { 
		    Map.Entry<String, JsonElement> entry = (Map.Entry<String, JsonElement>)iter.next(); 
		    colours.put(entry.getKey(), entry.getValue());
		} 

		ArrayList<String> clothItems = new ArrayList<>();
		boolean hasShirt = false;
		boolean hasPant = false;
		String[] oldClothItems = avatarDataBuffer.getBody().getClothes();
		String[] newClothItems = value.getData()[0].getClothing_items();
		
		
		for(String oldItem:oldClothItems){
			boolean isOk = true;
			for(String emptyItem:value.getEmpty()){
				// Besides plain substring matching, clearing "suit" also removes items containing
				// "IRONMAN", and clearing "pants" also removes items containing "skirt".
				if(emptyItem.equalsIgnoreCase("suit")&&oldItem.contains("IRONMAN")
						||emptyItem.equalsIgnoreCase("pants")&&oldItem.contains("skirt")
						||oldItem.contains(emptyItem)){
					isOk = false;
					break;
				}
			}
			
			if(isOk){
				// Because of else-if, an item containing both "shirt" and "pants" counts only as a
				// shirt.
				if(oldItem.contains("shirt")){
					hasShirt = true;
				}else if(oldItem.contains("pants")){
					hasPant = true;
				}
				clothItems.add(oldItem);
			}
		}
		
		for(String newItem:newClothItems){
			if(newItem.contains("shirt")){
				hasShirt = true;
			}else if(newItem.contains("pants")){
				hasPant = true;
			}
			clothItems.add(newItem);
		}
		
		if(!hasPant){
			clothItems.add("pants00");
		}
		
		if(!hasShirt){
			clothItems.add("shirt00");
		}
		avatarDataBuffer.getBody().setClothes(clothItems.toArray(new String[clothItems.size()]));
	}

	/** 更新眼睛颜色 */
	private void updateEyeColor(SelectItem item) {
		String color = item.getColor();
		String key = item.getHeadPart().replace("0x", "");
		String pupil = avatarDataBuffer.getHead().getParts().getPupil_L();
		HashMap<String, JsonElement> colours = avatarDataBuffer.getColours();
		if (colours == null) {
			colours = new HashMap<>();
		}
		if (TextUtils.isEmpty(color)) {
			if (colours.containsKey(key)) {
				colours.remove(key);
			}

			if (pupil.startsWith("pupil")) {
				int n = Integer.parseInt(pupil.substring(7, 8));
				if (n > 3) {
					n = n - 6;
					avatarDataBuffer.getHead().getParts().setPupil_L("pupil_n" + n);
					avatarDataBuffer.getHead().getParts().setPupil_R("pupil_n" + n);
				}
			}

		} else {
			// substring(2) skips a two-character prefix such as "0x" and parses the rest as hex.
			// Unlike updateColor, no alpha is added.
			int iValue = Integer.parseInt(color.substring(2, color.length()), 16);
			LogHelper.d(TAG, "iValue: " + iValue);
			int value = iValue;
			JsonPrimitive jsonPrimitive = new JsonPrimitive(value);
			colours.put(key, jsonPrimitive);
			avatarDataBuffer.setColours(colours);

			if (pupil.startsWith("pupil")) {
				try {
					int n = Integer.parseInt(pupil.substring(7, 8));
					if (n <= 3) {
						n = n + 6;
						avatarDataBuffer.getHead().getParts().setPupil_L("pupil_n" + n);
						avatarDataBuffer.getHead().getParts().setPupil_R("pupil_n" + n);
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
					LogHelper.e(TAG, "updateEyeColor NumberFormatException pupil:"+pupil);
				}
			}
		}
	}

	/** 更新瞳孔大小 */
	private void updateEyeColorSize(SelectItem item) {
		// A pupil size from 1 to 3 is applied as-is. If the colours map holds the key "36a7e9",
		// the coloured variant 6 higher is used instead. For example, pupil_n2 becomes pupil_n8.
		// Names with a digit above 3 are ignored.
		String pupil = item.getTexData();
		if (pupil.startsWith("pupil")) {
			try{
				int n = Integer.parseInt(pupil.substring(7, 8));
				if (n <= 3) {
					if (avatarDataBuffer.getColours().containsKey("36a7e9")) {
						n = n + 6;
					}
	
					avatarDataBuffer.getHead().getParts().setPupil_L("pupil_n" + n);
					avatarDataBuffer.getHead().getParts().setPupil_R("pupil_n" + n);
				}
			}catch (NumberFormatException e) {
				e.printStackTrace();
				LogHelper.e(TAG, "updateEyeColorSize NumberFormatException pupil:"+pupil);
			}
		}
	}

	/**
	 * Matches part names case-insensitively against the head parts. An unknown name changes
	 * nothing.
	 */
	private void updateHeadPartImplement(String headPart, String value) {
		LogHelper.i(TAG, "headPart: " + headPart + " update: " + value + " implement!");
		if (headPart.equalsIgnoreCase("jaw")) {
			avatarDataBuffer.getHead().getParts().setJaw(value);
		} else if (headPart.equalsIgnoreCase("cranium")) {
			avatarDataBuffer.getHead().getParts().setCranium(value);
		} else if (headPart.equalsIgnoreCase("forehead")) {
			avatarDataBuffer.getHead().getParts().setForehead(value);
		} else if (headPart.equalsIgnoreCase("hair_back")) {
			avatarDataBuffer.getHead().getParts().setHair_back(value);
		} else if (headPart.equalsIgnoreCase("hair_front")) {
			avatarDataBuffer.getHead().getParts().setHair_front(value);
		} else if (headPart.equalsIgnoreCase("hairbottom")) {
			avatarDataBuffer.getHead().getParts().setHairbottom(value);
		} else if (headPart.equalsIgnoreCase("brow_L")) {
			avatarDataBuffer.getHead().getParts().setBrow_L(value);
		} else if (headPart.equalsIgnoreCase("brow_R")) {
			avatarDataBuffer.getHead().getParts().setBrow_R(value);
		} else if (headPart.equalsIgnoreCase("eye_L")) {
			avatarDataBuffer.getHead().getParts().setEye_L(value);
		} else if (headPart.equalsIgnoreCase("eye_R")) {
			avatarDataBuffer.getHead().getParts().setEye_R(value);
		} else if (headPart.equalsIgnoreCase("nose")) {
			avatarDataBuffer.getHead().getParts().setNose(value);
		} else if (headPart.equalsIgnoreCase("mouth")) {
			avatarDataBuffer.getHead().getParts().setMouth(value);
		} else if (headPart.equalsIgnoreCase("tongue")) {
			avatarDataBuffer.getHead().getParts().setTongue(value);
		} else if (headPart.equalsIgnoreCase("beard")) {
			avatarDataBuffer.getHead().getParts().setBeard(value);
		} else if (headPart.equalsIgnoreCase("stachin")) {
			avatarDataBuffer.getHead().getParts().setStachin(value);
		} else if (headPart.equalsIgnoreCase("stachout")) {
			avatarDataBuffer.getHead().getParts().setStachout(value);
		} else if (headPart.equalsIgnoreCase("ear_L")) {
			avatarDataBuffer.getHead().getParts().setEar_L(value);
		} else if (headPart.equalsIgnoreCase("ear_R")) {
			avatarDataBuffer.getHead().getParts().setEar_R(value);
		} else if (headPart.equalsIgnoreCase("detail_L")) {
			avatarDataBuffer.getHead().getParts().setDetail_L(value);
		} else if (headPart.equalsIgnoreCase("detail_R")) {
			avatarDataBuffer.getHead().getParts().setDetail_R(value);
		} else if (headPart.equalsIgnoreCase("earring_L")) {
			avatarDataBuffer.getHead().getParts().setEarring_L(value);
		} else if (headPart.equalsIgnoreCase("earring_R")) {
			avatarDataBuffer.getHead().getParts().setEarring_R(value);
		} else if (headPart.equalsIgnoreCase("glasses")) {
			avatarDataBuffer.getHead().getParts().setGlasses(value);
		} else if (headPart.equalsIgnoreCase("hat")) {
			avatarDataBuffer.getHead().getParts().setHat(value);
		} else if (headPart.equalsIgnoreCase("pupil_L")) {
			avatarDataBuffer.getHead().getParts().setPupil_L(value);
		} else if (headPart.equalsIgnoreCase("pupil_R")) {
			avatarDataBuffer.getHead().getParts().setPupil_R(value);
		}

	}

	private void updateBodyPartImplement(String bodyPart, String value) {
	}

	/**
	 * The tag comes from item.getValues() and the color from texName. The value "forbid" clears
	 * rather than sets. For face, hair and brow it removes that tag's colour key and returns. For
	 * mouth it copies the face key's value onto the mouth key. For detail and EyeColor it blanks
	 * the overlay parts on forbid, or enables the n1 overlay and then also stores the color.
	 */
	public void updateColor(SelectItem item) {
		String tag = (String) item.getValues();
		String color = item.getTexName();

		boolean isTrajectory = false;

		if (color.equalsIgnoreCase("forbid")) {
			isTrajectory = true;
		}

		HashMap<String, JsonElement> colours = avatarDataBuffer.getColours();
		if (colours == null) {
			colours = new HashMap<>();
		}

		if (tag.equalsIgnoreCase("face")) {
			if (isTrajectory) {
				if (colours.containsKey("ffcc99")) {
					colours.remove("ffcc99");
				}
				return;
			}
		} else if (tag.equalsIgnoreCase("hair")) {
			if (isTrajectory) {
				if (colours.containsKey("926715")) {
					colours.remove("926715");
				}
				return;
			}
		} else if (tag.equalsIgnoreCase("brow")) {
			if (isTrajectory) {
				if (colours.containsKey("4f453e")) {
					colours.remove("4f453e");
				}
				return;
			}
		} else if (tag.equalsIgnoreCase("mouth")) {
			if (isTrajectory) {
				// If the face key is absent, the mouth key is set to null.
				colours.put("ff9866", colours.get("ffcc99"));
				return;
			}
		} else if (tag.equalsIgnoreCase("detail")) {
			if (isTrajectory) {
				avatarDataBuffer.getHead().getParts().setDetail_L2_L("_blank");
				avatarDataBuffer.getHead().getParts().setDetail_L2_R("_blank");
				return;
			} else {
				avatarDataBuffer.getHead().getParts().setDetail_L2_L("detail_L2_n1");
				avatarDataBuffer.getHead().getParts().setDetail_L2_R("detail_L2_n1");
			}
		} else if (tag.equalsIgnoreCase("EyeColor")) {
			if (isTrajectory) {
				avatarDataBuffer.getHead().getParts().setDetail_E2_L("_blank");
				avatarDataBuffer.getHead().getParts().setDetail_E2_R("_blank");
				return;
			} else {
				avatarDataBuffer.getHead().getParts().setDetail_E2_L("detail_E2_n1");
				avatarDataBuffer.getHead().getParts().setDetail_E2_R("detail_E2_n1");
			}
		}

		int iValue = Integer.parseInt(color.substring(2, color.length()), 16);
		LogHelper.d(TAG, "iValue: " + iValue);

		// 加上不透明的alpha通道
		int value = 0xff000000 | iValue;
		JsonPrimitive jsonPrimitive = new JsonPrimitive(value);
		// The colour key is the item's parent class ID with "0x" removed.
		String key = item.getParentClassID().replace("0x", "");
		colours.put(key, jsonPrimitive);
		avatarDataBuffer.setColours(colours);
	}

	/**
	 * The hair fields are reset to Medium and Straight by createAvatarDataBuffer and
	 * createRandomAvatarDataBuffer. Otherwise only the setters below change them.
	 */
	public String getHairLength() {
		return mHairLength;
	}

	public String getHairType() {
		return mHairType;
	}

	public void setHairLength(String hairLength) {
		this.mHairLength = hairLength;
	}

	public void setHairType(String hairType) {
		this.mHairType = hairType;
	}
}
