/*
 * Groups three values behind plain accessors with no checks: a map of string keys to raw Gson JSON
 * trees, a sort string, and an array of clothing item strings.
 */
package air.mobi.xy3d.comics.data.cloth;

import com.google.gson.JsonElement;

import java.util.HashMap;

public class ClothData {

	/**
	 * The getters hand back this same map and array, so a caller's edits to them change this
	 * object's state.
	 */
	private HashMap<String, JsonElement> colour_data;
	private String sort;
	private String[] clothing_items;

	public HashMap<String, JsonElement> getColour_data() {
		return colour_data;
	}

	public void setColour_data(HashMap<String, JsonElement> colour_data) {
		this.colour_data = colour_data;
	}

	public String getSort() {
		return sort;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}

	public String[] getClothing_items() {
		return clothing_items;
	}

	public void setClothing_items(String[] clothing_items) {
		this.clothing_items = clothing_items;
	}

}
