/*
 * Holds one head description: an int rotation and version, an emotion record, a set of part names,
 * and a mods value kept as a raw Gson JsonElement tree. Nothing is validated or defaulted beyond
 * Java's zero and null.
 */
package air.mobi.xy3d.comics.data;

import com.google.gson.JsonElement;

public class HeadData {

    private static final String TAG = HeadData.class.getSimpleName();

    private int rotation;

    private int version;

    private HeadEmotionData emotion;

    private HeadPartsData parts;

    /**
     * Untyped JSON tree, so callers must check whether it is an object, array or JsonNull before
     * reading it.
     */
    private JsonElement mods;

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public HeadEmotionData getEmotion() {
        return emotion;
    }

    public void setEmotion(HeadEmotionData emotion) {
        this.emotion = emotion;
    }

    public HeadPartsData getParts() {
        return parts;
    }

    public void setParts(HeadPartsData parts) {
        this.parts = parts;
    }

    public JsonElement getMods() {
        return mods;
    }

    public void setMods(JsonElement mods) {
        this.mods = mods;
    }

    /**
     * Falls back to Object's identity form of class name and hash, so logging shows no field
     * values.
     */
    @Override
    public String toString() {
        return super.toString();
    }
}
