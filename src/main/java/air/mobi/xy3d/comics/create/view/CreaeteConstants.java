/*
 * Holds the shared integer and string keys for the avatar creation screen: tab ids, item display
 * types, render strategies, rotation operations, Handler message codes, and names of hair styles
 * and face features. As interface fields they are all implicitly public static final. Values are
 * unique only within a group. For example, 20 is both BARITEM_CLOTH and RENDER_NORMAL, and 17 to
 * 19 are both tab ids and operation or render codes, so a receiver must know which group a value
 * comes from.
 */
package air.mobi.xy3d.comics.create.view;

public interface CreaeteConstants
{
	//icon图片路径
	public static final String ICONS = "icons/";

	public static final String CLOTHTYPE = "ClothType";

	public static final String HAIRTYPE = "HairType";

	public static final String HAIRLENGTH = "HairLength";

	public static final String BREAST = "breast";

	/**
	 * Tab ids: gender tabs use 0 and 1, face parts 10 to 18, and clothing and accessories 20 to
	 * 23.
	 */
	int BARITEM_MALE = 0;

	int BARITEM_FEMALE = 1;

	int BARITEM_FACE = 10;

	int BARITEM_HAIR = 11;

	int BARITEM_BROW = 12;

	int BARITEM_EYE = 13;

	int BARITEM_NOSE = 14;

	int BARITEM_MOUTH = 15;

	int BARITEM_BEARD = 16;

	int BARITEM_EAR = 17;

	int BARITEM_DETAIL = 18;

	int BARITEM_CLOTH = 20;

	int BARITEM_ACCESSORY = 22;

	int BARITEM_GLASSES = 21;

	int BARITEM_EARRINGS = 23;

	/**
	 * LoadItemTask gives ordinary icon rows SELECTITEM_TYPE0 and the photo-model entry on the male
	 * and female tabs SELECTITEM_TYPE1.
	 */
	int SELECTITEM_TYPE0 = 0;

	int SELECTITEM_TYPE1 = 1;

	int SELECTITEM_TYPE2 = 2;

	int SELECTITEM_TYPE3 = 3;

	int SELECTITEM_TYPE4 = 4;

	int SELECTITEM_TYPE5 = 5;

	int SELECTITEM_TYPE12 = 12;

	//渲染avatar策略

	int RENDER_HEAD = 19;

	int RENDER_NORMAL = 20;

	int RENDER_FACE = 21;

	int RENDER_FACEPP = 22;

	int OPERATION_ROTATE_LEFT = 17;

	int OPERATION_ROTATE_RIGHT = 18;

	int OPERATION_NORMAL = 19;

	/**
	 * Message codes run consecutively from 0x1234 to 0x1238, well apart from the codes 1, 2, 3 and
	 * 16 that LoadItemTask posts.
	 */
	int MSG_DEFAULT = 0x1234;

	int MSG_RENDER_AVATAR_NORMAL_COMPLETE = 0x1235;

	int MSG_RENDER_AVATAR_HEAD_COMPLETE = 0x1236;

	int MSG_RENDER_AVATAR_BEGIN = 0x1237;

	int MSG_RENDER_AVATAR_ERROR = 0x1238;

	/**
	 * These names cover all nine pairs of a length (Short, Medium, Long) with a texture (Wavy,
	 * Straight, Curly), plus HairStyleOther.
	 */
	String HAIRSTYLESHORTWAVY = "HairStyleShortWavy";

	String HAIRSTYLEMEDIUMWAVY = "HairStyleMediumWavy";

	String HAIRSTYLEMEDIUMSTRAIGHT = "HairStyleMediumStraight";

	String HAIRSTYLELONGSTRAIGHT = "HairStyleLongStraight";

	String HAIRSTYLELONGCURLY = "HairStyleLongCurly";

	String HAIRSTYLELONGWAVY = "HairStyleLongWavy";

	String HAIRSTYLEMEDIUMCURLY = "HairStyleMediumCurly";

	String HAIRSTYLESHORTCURLY = "HairStyleShortCurly";

	String HAIRSTYLESHORTSTRAIGHT = "HairStyleShortStraight";

	public static final String HAIRSTYLEOTHER = "HairStyleOther";

	String EYES = "Eyes";

	String EYEBROWS = "EyeBrows";

	String NOSE = "Nose";

	String MOUTH = "Mouth";

	String FACIALHAIR = "FacialHair";

	String CHEEKDETAILS = "CheekDetails";

	String EARS = "Ears";

	String GENDER = "Gender";

	String EARRINGS = "Earrings";

	String FACEFAT = "FaceFat";

	String FACEEYE = "FaceEye";

	String JAW = "Jaw";

	String HEADWEAR = "Headwear";

	String CLOTH = "Cloth";

}
