/*
 * Holds static lookup tables, built once when the class loads, that WeComicsAvatar uses to decide
 * which head parts, colour entries and body fields a comic panel's avatar may override on a
 * player's avatar, keyed by cover key names.
 */
package air.mobi.xy3d.comics.comics;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashMap;

public class CoverAvatarPro {

	/**
	 * Maps a cover key to an object whose "mods" value (always empty here) means replace the whole
	 * mods object, or whose "parts" value is one part name or an array of part names, each copied
	 * field by field.
	 */
	public static JsonObject coverArrHead;

	/**
	 * Maps a cover key to the name of the single colour entry copied from the panel's colours.
	 */
	public static HashMap<String, String> coverArrColor;

	/**
	 * Only key presence is checked; a matching key copies clothes plus every colour not listed in
	 * coverColorExcept, and the mapped value is never read.
	 */
	public static HashMap<String, String> coverArrBody;

	/**
	 * Used as a set whose values are empty; it holds exactly the six colour names of
	 * coverArrColor, so the Outfit copy leaves those colours to their own cover keys.
	 */
	public static HashMap<String, String> coverColorExcept;
	static {
		Gson gson = new Gson();
		String headJson = "{\"FaceShape\":{\"mods\":\"\"},\"HairStyle\":{\"parts\":[\"cranium\",\"forehead\",\"hair_back\",\"hair_front\",\"hairbottom\"]},\"Jaw\":{\"parts\":\"jaw\"},\"Eyebrows\":{\"parts\":[\"brow_L\",\"brow_R\"]},\"Eyes\":{\"parts\":[\"eye_L\",\"eye_R\"]},\"Eyelashes\":{\"parts\":[\"eyelash_L\",\"eyelash_R\"]},\"Pupils\":{\"parts\":[\"pupil_L\",\"pupil_R\"]},\"Nose\":{\"parts\":\"nose\"},\"Mouth\":{\"parts\":[\"mouth\",\"tongue\"]},\"Ears\":{\"parts\":[\"ear_L\",\"ear_R\"]},\"Earrings\":{\"parts\":[\"earring_L\",\"earring_R\"]},\"FaceDetails\":{\"parts\":[\"detail_E_L\",\"detail_E_R\",\"detail_L\",\"detail_R\",\"detail_T\"]},\"EyeDetails\":{\"parts\":[\"detail_E_L\",\"detail_E_R\"]},\"CheekDetails\":{\"parts\":[\"detail_L\",\"detail_R\"]},\"FaceLines\":{\"parts\":\"detail_T\"},\"Blush\":{\"parts\":[\"detail_L2_R\",\"detail_L2_L\"]},\"Eyeshadow\":{\"parts\":[\"detail_E2_R\",\"detail_E2_L\"]},\"FacialHair\":{\"parts\":[\"beard\",\"stachin\",\"stachout\"]},\"Glasses\":{\"parts\":\"glasses\"},\"Headwear\":{\"parts\":\"hat\"},\"HairAccessories\":{\"parts\":\"hat\"}}";
		coverArrHead = gson.fromJson(headJson, JsonObject.class);

		coverArrColor = new HashMap<String, String>();
		coverArrColor.put("SkinTone", "ffcc99");
		coverArrColor.put("HairColor", "926715");
		coverArrColor.put("Blush", "ff9999");
		coverArrColor.put("Eyeshadow", "b88eb6");
		coverArrColor.put("Lipstick", "ff9866");
		coverArrColor.put("EyeColor", "36a7e9");

		coverArrBody = new HashMap<String, String>();
		coverArrBody.put("Outfit", "clothes");

		coverColorExcept = new HashMap<String, String>();
		coverColorExcept.put("ffcc99", "");
		coverColorExcept.put("926715", "");
		coverColorExcept.put("ff9999", "");
		coverColorExcept.put("b88eb6", "");
		coverColorExcept.put("ff9866", "");
		coverColorExcept.put("36a7e9", "");
	}
}
