package air.mobi.xy3d.comics.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Lower-case pinyin without tones; for a character with several readings the first is used.
 */
public class HanYu {

	private HanyuPinyinOutputFormat format;

	public HanYu() {
		format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * The pinyin of c, or null when c is not a Chinese character.
	 */
	public String getCharacterPinYin(char c) {
		String[] pinyin;
		try {
			pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
			return null;
		}
		if (pinyin == null || pinyin.length == 0) {
			return null;
		}
		return pinyin[0];
	}

	/**
	 * Each Chinese character replaced by its pinyin; other characters are kept as they are.
	 */
	public String getStringPinYin(String str) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			String pinyin = getCharacterPinYin(str.charAt(i));
			if (pinyin == null) {
				sb.append(str.charAt(i));
			} else {
				sb.append(pinyin);
			}
		}
		return sb.toString();
	}
}
