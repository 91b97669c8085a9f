/*
 * Holds one selectable entry of the create view, mostly strings and ints filled by name through
 * setProperty. A caller passes a key and a value. String values go to the matching setter, and the
 * int keys are parsed with Integer.valueOf. Any non-string value is kept in the shared values
 * field instead. The bitmap and selectType are set only through their own setters.
 */
package air.mobi.xy3d.comics.create.view.data;

import air.mobi.xy3d.comics.helper.Util;
import air.mobi.xy3d.comics.log.LogHelper;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;

public class SelectItem implements ISelectItem {
	/**
	 * Values for selectType. SELECT_TYPE_COMMON is also the default, since the int field starts at
	 * 0.
	 */
	public static final int SELECT_TYPE_COMMON = 0;
	public static final int SELECT_TYPE_PHOTO = 1;
	private Bitmap bitmap;
	private String group;
	private int type;
	private String pngName;
	private String texName;
	private String texData;
	private String color;
	private String headPart;
	private String bodyPart;
	private int sex;
	private String filter;
	private int isuse;
	private String parentClassID;
	// 0 select common identify ,1 select photo
	private int selectType;
	/**
	 * Protected so subclasses can read it. setProperty stores any non-string value here, and
	 * setValues overwrites it directly.
	 */
	protected Object values;

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getPngName() {
		return pngName;
	}

	public void setPngName(String pngName) {
		this.pngName = pngName;
	}

	public String getTexName() {
		return texName;
	}

	public void setTexName(String texName) {
		this.texName = texName;
	}

	public String getTexData() {
		return texData;
	}

	public void setTexData(String texData) {
		this.texData = texData;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getHeadPart() {
		return headPart;
	}

	public void setHeadPart(String headPart) {
		this.headPart = headPart;
	}

	public String getBodyPart() {
		return bodyPart;
	}

	public void setBodyPart(String bodyPart) {
		this.bodyPart = bodyPart;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public int getIsuse() {
		return isuse;
	}

	public void setIsuse(int isuse) {
		this.isuse = isuse;
	}

	public String getParentClassID() {
		return parentClassID;
	}

	public void setParentClassID(String parentClassID) {
		this.parentClassID = parentClassID;
	}

	public SelectItem() {
	}

	@Override
	@SuppressLint("NewApi")
	public void setProperty(String method, Object value) {
		// A non-string value leaves string null, so after being kept in values it also reaches the
		// early return below with the same warning. For example, an Integer 3 passed for "type"
		// stores 3 in values and leaves type unchanged.
		String string = null;
		if (value instanceof String) {
			string = (String) value;
		} else {
			values = value;
		}
		if (string == null || string.isEmpty()) {
			LogHelper.w("", "null value");
			return;
		}
		// Keys are tested in this order and the first match wins. An unmatched key is ignored
		// without any log.
		if (Util.compareString(method, "group")) {
			this.setGroup(string.toString());
		} else if (Util.compareString(method, "type")) {
			// The int keys type, sex and isuse are parsed here. A value such as "abc" throws
			// NumberFormatException to the caller, while "12" sets type to 12.
			this.setType(Integer.valueOf(string));
		} else if (Util.compareString(method, "pngName")) {
			this.setPngName(string.toString());
		} else if (Util.compareString(method, "texName")) {
			this.setTexName(string.toString());
		} else if (Util.compareString(method, "texData")) {
			this.setTexData(string.toString());
		} else if (Util.compareString(method, "color")) {
			this.setColor(string.toString());
		} else if (Util.compareString(method, "headPart")) {
			this.setHeadPart(string.toString());
		} else if (Util.compareString(method, "bodyPart")) {
			this.setBodyPart(string.toString());
		} else if (Util.compareString(method, "sex")) {
			this.setSex(Integer.valueOf(string));
		} else if (Util.compareString(method, "filter")) {
			this.setFilter(string.toString());
		} else if (Util.compareString(method, "isuse")) {
			this.setIsuse(Integer.valueOf(string));
		} else if (Util.compareString(method, "parentClassID")) {
			this.setParentClassID(string.toString());
		}
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Object getValues() {
		return values;
	}

	public void setValues(Object values) {
		this.values = values;
	}

	public int getSelectType() {
		return selectType;
	}

	public void setSelectType(int selectType) {
		this.selectType = selectType;
	}

}
