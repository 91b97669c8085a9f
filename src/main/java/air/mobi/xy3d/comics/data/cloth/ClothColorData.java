/*
 * Holds a map from string keys to raw Gson JSON trees, left uninterpreted here, behind a plain
 * getter and setter.
 */
package air.mobi.xy3d.comics.data.cloth;

import com.google.gson.JsonElement;

import java.util.HashMap;

public class ClothColorData {

	private HashMap<String, JsonElement> colours;

	public HashMap<String, JsonElement> getColours() {
		return colours;
	}

	public void setColours(HashMap<String, JsonElement> colours) {
		this.colours = colours;
	}

	

}
