/*
 * Pairs a map of string keys to raw Gson JSON trees with an ordered list of cloth strings; both
 * start null, and each setter replaces its field whole rather than merging.
 */
package air.mobi.xy3d.comics.data.cloth;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashMap;

public class ClothPart {

	private HashMap<String, JsonElement> colour;
	private ArrayList<String> cloth;

	public HashMap<String, JsonElement> getColour() {
		return colour;
	}

	public void setColour(HashMap<String, JsonElement> colour) {
		this.colour = colour;
	}

	public ArrayList<String> getCloth() {
		return cloth;
	}

	public void setCloth(ArrayList<String> cloth) {
		this.cloth = cloth;
	}

}
