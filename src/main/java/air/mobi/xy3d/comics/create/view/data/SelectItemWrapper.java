/*
 * Subclass that keeps SelectItem's property handling as it is by passing setProperty straight to
 * the parent.
 */
package air.mobi.xy3d.comics.create.view.data;

import android.annotation.SuppressLint;

public class SelectItemWrapper extends SelectItem {

	@SuppressLint("NewApi")
	@Override
	public void setProperty(String method, Object value) {
		super.setProperty(method, value);
	}

}
