/*
 * Holds one select-bar entry of the comic editor: thumbnail, edit type, property text, title and
 * an emotion id. Besides its typed setters it implements ISelectItem's setProperty(name, value),
 * which updates title or property chosen by name.
 */
package air.mobi.xy3d.comics.edit;

import air.mobi.xy3d.comics.create.view.data.ISelectItem;

import android.graphics.Bitmap;

/**
 * Entry of the editor's select bar. editType: 1 emotion, 2 dialog, 3 character. property holds the
 * expression file name, "changepeople" or a player's account id.
 */
public class EditSelectItem implements ISelectItem {
	private Bitmap bitmap;
	private int editType;
	private String property;
	private String title;
	private Integer emotionId;

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public int getEditType() {
		return editType;
	}

	public void setEditType(int editType) {
		this.editType = editType;
	}

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setEmotionId(Integer emotionId) {
		this.emotionId = emotionId;
	}

	@Override
	public void setProperty(String method, Object value) {
		if ("title".equals(method)) {
			this.title = (String) value;
		} else if ("property".equals(method)) {
			this.property = (String) value;
		}
	}
}
