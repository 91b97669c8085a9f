/*
 * Parses a bundled JSON face shape table once per instance and returns single entries from it by
 * sex and index.
 */
package air.mobi.xy3d.comics.data;

import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.log.LogHelper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class FaceShapeData {

	private static final String TAG = FaceShapeData.class.getSimpleName();
	private JsonObject jsonObject;

	public FaceShapeData() {
		String jsonString = ResourceUtil.getAssertString("builder/table/FaceShapeData.json");
		JsonParser p = new JsonParser();
		jsonObject = p.parse(jsonString).getAsJsonObject();

	}

	public JsonElement getFaceValue(int sex, int key) {
		JsonElement value = null;
		LogHelper.d(TAG, "setValue: " + key + " sex: " + sex);
		// Only keys 0 to 8 are looked up, and any other key returns null. For sex 1 and key 3, the
		// result is element 3 of the array under "1". That entry must exist and be long enough.
		if (key >= 0 && key <= 8) {
			JsonArray array = jsonObject.getAsJsonArray(String.valueOf(sex));
			value = array.get(key);
		}
		return value;
	}
}
