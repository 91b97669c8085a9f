/*
 * Binds one player to one comic panel by taking two clones of the player's avatar data: one is
 * kept as it was, the other is rewritten with the panel's pose, rotations, emotion and any cover
 * keys the panel lists. Cover keys are resolved through the CoverAvatarPro tables, which direct
 * copying of head part fields by reflection, colour entries and clothes from the panel's avatar
 * onto the working clone. changeEmotion loads a shared emotion table from an asset once and swaps
 * the working clone's head emotion. After dispose, the accessors that read the player or panel
 * must not be called.
 */
package air.mobi.xy3d.comics.comics;

import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.data.AvatarData;
import air.mobi.xy3d.comics.data.ComicSingle;
import air.mobi.xy3d.comics.data.HeadEmotionData;
import air.mobi.xy3d.comics.data.MatrixObjData;
import air.mobi.xy3d.comics.player.Player;
import air.mobi.xy3d.comics.player.WePlayerMgr;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WeComicsAvatar {
	
	private int _id;
	
	/**
	 * Player name captured at construction; name() keeps returning it while realName() reads the
	 * player each time, and dispose sets it to an empty string.
	 */
	private String _tempName;
	
	private Player _player;
	
	private ComicSingle _single;
	
	/**
	 * Working clone that the constructor and changeEmotion modify; returned by avatarData().
	 */
	private AvatarData _avatarDataTemp;
	
	/**
	 * Clone of the player's avatar that no method here modifies.
	 */
	private AvatarData _avatarDataOrigin;
	
	private int _emotionId;
	
	/**
	 * Shared by all instances and filled once on the first changeEmotion call; keys are "newemo"
	 * followed by an index.
	 */
	private static HashMap<String, HeadEmotionData> greater_emo_map;
	
	/**
	 * Stays 0 if the emotions asset fails to parse, and since the map is already non-null it is
	 * never reloaded, so every later emotion change is skipped.
	 */
	private static int _emotionCount;
	
	/**
	 * Sub-keys of a coverArrHead entry, handled in this order.
	 */
	static String[] _coverArrHead_keys = {"mods", "parts"};
	
	public WeComicsAvatar(int id, ComicSingle single, Player player) {
		_id = id;
		_player = player;
		_tempName = _player.getName();
		_single = single;
		
		_avatarDataTemp = WePlayerMgr.cloneAvatarData(player.getAvatarData());
		
		_avatarDataOrigin = WePlayerMgr.cloneAvatarData(player.getAvatarData());
		
		// Panel overrides go only to the working clone, and _single must already be set because
		// copyComicAvatarData reads the panel's cover list.
		this.copyComicAvatarData(_avatarDataTemp, _single.getAvatarData());
	}
	
	/**
	 * Leaves _avatarDataOrigin in place; name() then returns an empty string.
	 */
	public void dispose() {
		_player = null;
		_single = null;
		_avatarDataTemp = null;
		_tempName = "";
		_emotionId = 0;
	}
	
	public String uid() {
		return _player.getID();
	}
	
	public String account() {
		return _player.getAccountId();
	}
	
	public String name() {
		return _tempName;
	}

	public String realName() {
		return _player.getName();
	}
	
	public int layerLevel() {
		return _single.getMatrixObj().getLayerLevel();
	}
	public MatrixObjData matrix() { 
		return _single.getMatrixObj();
	}
	public AvatarData avatarData() { 
		return _avatarDataTemp;
	}
	
	public AvatarData avatarDataOrigin() { 
		return _avatarDataOrigin;
	}
	
	public int emotionId() {
		return _emotionId;
	}
	
	public void initData() {
		
	}
	
	/**
	 * Sets the working avatar's head emotion only for ids 0 to count minus 1; with a count of 5,
	 * id 4 selects "newemo4" and id 5 is ignored.
	 */
	public void changeEmotion(int emotionId) {
		if (greater_emo_map == null) {
			String greater_emo_map_string = ResourceUtil.getAssertString("builder/table/Emotions.json");
			
			greater_emo_map = new HashMap<String, HeadEmotionData>();
			try {
				JSONObject object = new JSONObject(greater_emo_map_string);
				
				_emotionCount = object.getInt("count");
				
				Type type = new TypeToken<HeadEmotionData>() { }.getType();
				
				for (int i = 0; i < _emotionCount; i++) {
					String tmpId = "newemo" + i;
					HeadEmotionData emotionData = null;
					Gson gson = new Gson();
					// A malformed entry is logged and stored as null, so selecting it later sets a
					// null emotion.
					try {
						emotionData = gson.fromJson(object.getString(tmpId), type);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					greater_emo_map.put(tmpId, emotionData);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
		if (emotionId >= 0 && emotionId <= (_emotionCount - 1)) {
			String key = "newemo" + emotionId;
			HeadEmotionData emotion = greater_emo_map.get(key);
			
			_avatarDataTemp.getHead().setEmotion(emotion);
		}
	}
	
	/**
	 * Applies one cover key against each table in turn, and one key may match several: "Blush"
	 * copies head parts and also its colour entry.
	 */
	private void onCoverAvatarPro(AvatarData avatarData, AvatarData comicAvatarData, String key) {
		JsonObject obj;
		
		if (CoverAvatarPro.coverArrHead.has(key)) {
			obj = CoverAvatarPro.coverArrHead.getAsJsonObject(key);
			if (obj != null) {
				JsonArray proArr;
				for (String subKey : _coverArrHead_keys) {
					if (obj.has(subKey)) {
						if (obj.get(subKey).isJsonArray()) {
							proArr = obj.getAsJsonArray(subKey);
							for (int index = 0; index < proArr.size(); index++) {
								setData(comicAvatarData.getHead().getParts(), avatarData.getHead().getParts(), proArr.get(index).getAsString());
							}
						} else {
							String proKey = obj.get(subKey).getAsString();
							
							// An empty value replaces the whole mods object instead of copying a
							// single part field.
							if (proKey.isEmpty()) {
								avatarData.getHead().setMods(comicAvatarData.getHead().getMods());
							} else {
								setData(comicAvatarData.getHead().getParts(), avatarData.getHead().getParts(), proKey);
							}
						}
						
					}
				}
			}
		}
		
		if (CoverAvatarPro.coverArrColor.containsKey(key)) {
			String changeColor = CoverAvatarPro.coverArrColor.get(key);
			if (comicAvatarData.getColours().containsKey(changeColor)) {
				// Colour values must be JsonPrimitive; string values are stored as numbers
				// instead.
				JsonPrimitive color = (JsonPrimitive) comicAvatarData.getColours().get(changeColor);
				if (color.isString()) {
					String colorStr = color.getAsString();
					// A "0x" prefix is removed before parsing as hex, so "0x10" is stored as the
					// number 16; a string that is not hex throws NumberFormatException out of this
					// method.
					if (colorStr.startsWith("0x")) {
						colorStr = colorStr.replaceFirst("0x", "");
					}
					JsonPrimitive intColor = new JsonPrimitive(Long.parseLong(colorStr, 16));
					avatarData.getColours().put(changeColor, intColor);
				} else {
					avatarData.getColours().put(changeColor, color);
				}
			}
		}
		
		if (CoverAvatarPro.coverArrBody.containsKey(key)) {
			avatarData.getBody().setClothes(comicAvatarData.getBody().getClothes());
			// Copies every panel colour except those in coverColorExcept, which change only
			// through their own coverArrColor keys.
			for (String s : comicAvatarData.getColours().keySet()) {
				if (!CoverAvatarPro.coverColorExcept.containsKey(s)) {
					if (comicAvatarData.getColours().containsKey(s)) {
						JsonPrimitive color = (JsonPrimitive) comicAvatarData.getColours().get(s);
						if (color.isString()) {
							String colorStr = color.getAsString();
							if (colorStr.startsWith("0x")) {
								colorStr = colorStr.replaceFirst("0x", "");
							}
							JsonPrimitive intColor = new JsonPrimitive(Long.parseLong(colorStr, 16));
							avatarData.getColours().put(s, intColor);
						} else {
							avatarData.getColours().put(s, color);
						}
					}
				}
			}
			
			// An empty clothes array is replaced with a single "bare" entry.
			if (avatarData.getBody().getClothes().length == 0) {
				avatarData.getBody().setClothes(new String[]{"bare"});
			}
		}
	}
	
	// Copies the named field from classA to classB by reflection, using classA's field definition.
	private void setData(Object classA, Object classB, String key) {
		try {
			// The field is looked up on classA's runtime class, so classB must share that class; a
			// missing field or mismatched object is only logged and leaves classB unchanged.
			Field f_classA = classA.getClass().getDeclaredField(key);
			f_classA.setAccessible(true);
			Object obj = f_classA.get(classA);
			f_classA.set(classB, obj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies emotion, rotations, head angle, the only-head flag and pose fields every time, then
	 * applies each cover key the panel lists, in array order.
	 */
	private void copyComicAvatarData(AvatarData avatarData, AvatarData comicAvatarData) {
		avatarData.getHead().setRotation(comicAvatarData.getHead().getRotation());
		avatarData.getHead().setEmotion(comicAvatarData.getHead().getEmotion());
		avatarData.getBody().setHeadAngle(comicAvatarData.getBody().getHeadAngle());
		avatarData.getBody().setRotation(comicAvatarData.getBody().getRotation());
		avatarData.getBody().setOnlyHead(comicAvatarData.getBody().isOnlyHead());
		avatarData.getPose().setMode(comicAvatarData.getPose().getMode());
		avatarData.getPose().setStance(comicAvatarData.getPose().getStance());
		avatarData.getPose().setGesture(comicAvatarData.getPose().getGesture());
		avatarData.getPose().setAction(comicAvatarData.getPose().getAction());
		avatarData.getPose().setEmbedPose(comicAvatarData.getPose().getEmbedPose());
		
		// Without a cover list, only the fields copied above change.
		if (_single.getCoverAvatarArr() != null) {
			String[] copyArr = _single.getCoverAvatarArr(); 
			for (int index = 0; index < _single.getCoverAvatarArr().length; index++) {
				this.onCoverAvatarPro(avatarData, comicAvatarData, copyArr[index]);
			}
		}
	}
}
