// Renderer stand-in: Robolectric shadow for the native comic library behind mobi.privevik.LibComic.
package air.mobi.xy3d.comics.shadow;

import air.mobi.xy3d.comics.comics.CoverAvatarPro;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import mobi.privevik.LibComic;

@Implements(value = LibComic.class, isInAndroidSdk = false)
public class ShadowLibComic {

    private static final Map<Integer, JSONObject> sComics = new ConcurrentHashMap<Integer, JSONObject>();
    private static final Map<Integer, JSONObject> sPlayers = new ConcurrentHashMap<Integer, JSONObject>();
    private static final AtomicInteger sNextComic = new AtomicInteger();

    // panel fields that always replace the player's own: {group, keys...}
    private static final String[][] PANEL_FIELDS = {
            {"head", "rotation", "emotion"},
            {"body", "headAngle", "rotation", "onlyHead"},
            {"pose", "mode", "stance", "gesture", "action", "embedPose"}};

    /**
     * Robolectric runs this empty method in place of LibComic's own static initializer, so none of
     * that initializer's code runs while this shadow is bound.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static int native_load_comic_file(String filepath) {
        try {
            JSONObject comic = new JSONObject(readText(filepath));
            int index = sNextComic.getAndIncrement();
            sComics.put(index, comic);
            return index;
        } catch (Exception e) {
            return -1;
        }
    }

    @Implementation
    protected static int native_unload_comic(int comic_index) {
        return sComics.remove(comic_index) != null ? 0 : -1;
    }

    @Implementation
    protected static String native_get_comic_str(int comic_index, String key) {
        Object v = lookup(sComics.get(comic_index), key);
        return v == null ? null : v.toString();
    }

    @Implementation
    protected static long native_get_comic_long(int comic_index, String key) {
        Object v = lookup(sComics.get(comic_index), key);
        return v instanceof Number ? ((Number) v).longValue() : -1L;
    }

    @Implementation
    protected static double native_get_comic_double(int comic_index, String key) {
        Object v = lookup(sComics.get(comic_index), key);
        return v instanceof Number ? ((Number) v).doubleValue() : -1;
    }

    @Implementation
    protected static int native_set_player_json(int comic_index, String json_str, boolean is_file) {
        try {
            sPlayers.put(comic_index, new JSONObject(is_file ? readText(json_str) : json_str));
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * The player of slot 0 for panel 0 and slot 1 for later panels, with the panel's pose,
     * emotion and rotations and its cover names applied.
     */
    @Implementation
    protected static String native_get_player_json_for_comic(int comic_index, int player_json_id) {
        JSONObject comic = sComics.get(comic_index);
        JSONObject player = sPlayers.get(player_json_id == 0 ? 0 : 1);
        if (comic == null || player == null) {
            return null;
        }
        try {
            JSONObject out = new JSONObject(player.toString());
            String single = "multi.singleArr[" + player_json_id + "]";
            Object panel = lookup(comic, single + ".avatarData");
            if (panel instanceof JSONObject) {
                JSONObject from = (JSONObject) panel;
                for (String[] group : PANEL_FIELDS) {
                    for (int i = 1; i < group.length; i++) {
                        child(out, group[0]).put(group[i], in(from, group[0]).opt(group[i]));
                    }
                }
                Object covers = lookup(comic, single + ".CoverAvatarArr");
                if (covers instanceof JSONArray) {
                    for (int i = 0; i < ((JSONArray) covers).length(); i++) {
                        cover(out, from, ((JSONArray) covers).getString(i));
                    }
                }
            }
            return out.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    private static void cover(JSONObject out, JSONObject from, String name) throws JSONException {
        if (CoverAvatarPro.coverArrHead.has(name)) {
            JSONObject parts = in(in(from, "head"), "parts");
            for (Map.Entry<String, JsonElement> e : CoverAvatarPro.coverArrHead.getAsJsonObject(name).entrySet()) {
                JsonElement v = e.getValue();
                if (v.isJsonArray()) {
                    for (JsonElement part : (JsonArray) v) {
                        child(child(out, "head"), "parts").put(part.getAsString(), parts.opt(part.getAsString()));
                    }
                } else if (v.getAsString().isEmpty()) {
                    child(out, "head").put("mods", in(from, "head").opt("mods"));
                } else {
                    child(child(out, "head"), "parts").put(v.getAsString(), parts.opt(v.getAsString()));
                }
            }
        }
        JSONObject colours = in(from, "colours");
        String colourKey = CoverAvatarPro.coverArrColor.get(name);
        if (colourKey != null && colours.has(colourKey)) {
            child(out, "colours").put(colourKey, colour(colours.get(colourKey)));
        }
        if (CoverAvatarPro.coverArrBody.containsKey(name)) {
            JSONArray clothes = in(from, "body").optJSONArray("clothes");
            child(out, "body").put("clothes", clothes == null || clothes.length() == 0 ? new JSONArray().put("bare") : clothes);
            for (Iterator<String> it = colours.keys(); it.hasNext(); ) {
                String key = it.next();
                if (!CoverAvatarPro.coverColorExcept.containsKey(key)) {
                    child(out, "colours").put(key, colour(colours.get(key)));
                }
            }
        }
    }

    // "0xff9966" and "ff9966" become the number 16750950; other values are kept
    private static Object colour(Object value) {
        if (value instanceof String) {
            String s = (String) value;
            return Long.parseLong(s.startsWith("0x") ? s.substring(2) : s, 16);
        }
        return value;
    }

    // read-only: the stored comic is never changed
    private static JSONObject in(JSONObject parent, String name) {
        JSONObject o = parent.optJSONObject(name);
        return o != null ? o : new JSONObject();
    }

    private static JSONObject child(JSONObject parent, String name) throws JSONException {
        JSONObject o = parent.optJSONObject(name);
        if (o == null) {
            o = new JSONObject();
            parent.put(name, o);
        }
        return o;
    }

    // dotted path with [i] indices, e.g. "multi.singleArr[0].matrixObj.posX"; null when absent
    private static Object lookup(JSONObject root, String key) {
        Object node = root;
        for (String part : key.split("\\.")) {
            int b = part.indexOf('[');
            String name = b < 0 ? part : part.substring(0, b);
            if (!name.isEmpty()) {
                node = node instanceof JSONObject ? ((JSONObject) node).opt(name) : null;
            }
            while (b >= 0) {
                int e = part.indexOf(']', b);
                int i = Integer.parseInt(part.substring(b + 1, e));
                node = node instanceof JSONArray ? ((JSONArray) node).opt(i) : null;
                b = part.indexOf('[', e);
            }
        }
        return node == JSONObject.NULL ? null : node;
    }

    private static String readText(String path) throws java.io.IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }
}
