/*
 * Reads bundled assets through ResourceWrapper and turns them into app objects: step tabs from
 * stepsnew.json, cloth-part groupings and Cloth objects from the builder tables, density-matched
 * bitmaps, CSV rows, and Gson-mapped AvatarData, Comic and AvatarIcon objects, plus the reverse
 * conversion to JSON. The JSON tables are read as UTF-8 text through getAssertString, which in
 * turn uses getLDBResource. Bitmap loaders first try the exact path and then fall back across
 * @3x/@2x/@1x variants. For each attempt they set inDensity to the density that variant is meant
 * for. Most parse errors are printed and swallowed, so callers get partial results or null instead
 * of exceptions.
 */
package air.mobi.xy3d.comics.create.view.controller;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.create.view.CreaeteConstants;
import air.mobi.xy3d.comics.create.view.data.TabItem;
import air.mobi.xy3d.comics.data.AvatarData;
import air.mobi.xy3d.comics.data.AvatarIcon;
import air.mobi.xy3d.comics.data.Comic;
import air.mobi.xy3d.comics.data.cloth.Cloth;
import air.mobi.xy3d.comics.init.ResourceWrapper;
import air.mobi.xy3d.comics.log.LogHelper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import au.com.bytecode.opencsv.CSVReader;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceUtil implements CreaeteConstants {
    private final static String TAG = ResourceUtil.class.getSimpleName();
    public static Typeface typeface;

    /**
     * Appends one TabItem for every object in every inner array of "steps". The last two
     * constructor arguments come from the loop indices as i + 1 and i * 10 + j. For example, the
     * second entry of the third inner array gets 3 and 21. Those second values stay distinct
     * across groups only while each inner array has at most ten entries; j = 10 in group 0 would
     * give 10, the same as the first entry of group 1.
     */
    public static void getSteps(List<TabItem> tabItems) {

        String json = getAssertString("stepsnew.json");
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray jsonArray = jsonObject.getJSONArray("steps");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONArray jsonArray2 = jsonArray.getJSONArray(i);
                for (int j = 0; j < jsonArray2.length(); j++) {
                    // Each entry must be a JSON object. Any other value fails the cast with a
                    // ClassCastException, which the JSONException handler below does not catch.
                    JSONObject jsonObject2 = (JSONObject) jsonArray2.opt(j);
                    TabItem tabItem = new TabItem(jsonObject2.getString("name"), jsonObject2.getInt("sex"), jsonObject2.getString("type"), jsonObject2
                            .getString("color"), jsonObject2.getInt("ver1"), jsonObject2.getInt("ver2"), i + 1
                            , i * 10 + j);
                    // Items are added to the caller's list as they are parsed, so a JSONException
                    // partway through leaves the earlier groups in place.
                    tabItems.add(tabItem);
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an ordered map from part type to the key list stored for that type and sex under
     * type[tag]. The key order comes from the sort[tag] array when one is used, and otherwise from
     * sexObject's own key iteration. The LinkedHashMap keeps that order for callers. On a
     * JSONException, the map holds whatever was filled before the failure.
     */
    public static LinkedHashMap<String, List<String>> getClothWrapper(int sex, String tag) {
        String json = getAssertString("builder/table/clothPart.json");
        LinkedHashMap<String, List<String>> list = new LinkedHashMap<String, List<String>>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONObject typeObject = jsonObject.getJSONObject("type");
            JSONObject sexObject = typeObject.getJSONObject(tag);
            Iterator<String> iterator = null;
            // This tests the raw text, not the parsed object, so "sort" appearing anywhere in the
            // file selects this branch. If there is no top-level "sort" object, getJSONObject
            // throws and an empty map is returned.
            if (json.contains("sort")) {

                JSONObject sortObject = jsonObject.getJSONObject("sort");
                JSONArray jsonArray = sortObject.getJSONArray(tag);

                List<String> sortedList = new ArrayList<String>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    String key = (String) jsonArray.get(i);
                    sortedList.add(key);
                }
                iterator = sortedList.iterator();

            } else {

                iterator = sexObject.keys();
            }
            while (iterator.hasNext()) {
                String key = iterator.next();

                // Keys that are listed in sort[tag] but absent from sexObject are skipped by the
                // has check in getWrapperData.
                getWrapperData(key, sexObject, list, sex);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;

    }

    /**
     * Reads jsonObject[type][String.valueOf(sex)] as a list of strings and stores it in list under
     * type, replacing any earlier entry for that type. For sex 1, the lookup is the "1" array. If
     * that array is missing, the exception is printed and nothing is stored.
     */
    public static void getWrapperData(String type, JSONObject jsonObject, LinkedHashMap<String, List<String>> list, int sex) {
        JSONArray jsonArray = null;
        try {
            if (jsonObject.has(type)) {
                JSONObject typeObject = jsonObject.getJSONObject(type);
                jsonArray = typeObject.getJSONArray(String.valueOf(sex));
                List<String> strings = new ArrayList<String>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    String key = (String) jsonArray.get(i);
                    strings.add(key);
                }

                list.put(type, strings);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up each key in clothPartData.json, maps its value to a Cloth with Gson, and names the
     * Cloth after the key. A key missing from the table throws, which stops the loop and returns
     * only the Cloths built before it.
     */
    public static List<Cloth> getCloths(List<String> strings) {
        String json = getAssertString("builder/table/clothPartData.json");
        List<Cloth> items = new ArrayList<Cloth>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            for (String key : strings) {
                String str = jsonObject.getString(key);
                Cloth item = parseClothJson(str);
                item.setName(key);
                items.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Works like getCloths, but uses the caller's already parsed objects, does not set names, and
     * stores the result under type in allItem. Because put runs only after the loop, a failure on
     * any key leaves allItem unchanged for this type.
     */
    public static void combinationCloth(Map<String, List<Cloth>> allItem, int sex, String type, JSONObject typeObject, JSONObject descObject) {

        try {

            JSONArray clothArray = typeObject.getJSONArray(String.valueOf(sex));
            List<Cloth> clothList = new ArrayList<Cloth>();
            for (int i = 0; i < clothArray.length(); i++) {
                String key = (String) clothArray.get(i);
                Cloth item = null;
                String str = descObject.getString(key);
                item = parseClothJson(str);
                clothList.add(item);
            }
            allItem.put(type, clothList);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * A malformed document throws Gson's unchecked JsonSyntaxException, which is not caught here
     * or in getCloths or combinationCloth.
     */
    public static Cloth parseClothJson(String json) {
        Gson gson = new Gson();
        Type type = new TypeToken<Cloth>() {
        }.getType();

        Cloth items = gson.fromJson(json, type);
        return items;
    }

    public static Bitmap getBarItemBitmap(String filename) {
        // For example, "home" becomes ComicImgs/buttons3.1/baritem_home.png, which is then
        // resolved for the screen density.
        String fileName = "ComicImgs/buttons3.1/baritem_" + filename + ".png";
        Bitmap bitmap = getBitmapByDpi(fileName);
        return bitmap;
    }

    /**
     * A scale of 1 means inSampleSize is 1, so the image is decoded at full size.
     */
    public static Bitmap getBitmapByDpi(String path) {
        return getBitmapByDpi(path, 1);
    }

    /**
     * 动态切换图片
     * 
     * @param path
     * @return
     */
    public static Bitmap getBitmapByDpi(String path, int scale) {
        // Since endsWith(".png") already implies contains, only paths ending in .png pass;
        // anything else is rejected before any lookup.
        if (!path.contains(".png") || !path.endsWith(".png")) {
            throw new IllegalArgumentException("path " + path + " does not contain .png or not endsWith .png");
        }
        String tempPath = path.substring(0, path.length() - 4);
        Bitmap bitmap = null;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inDither = false;
        opts.inPurgeable = true;
        opts.inInputShareable = true;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // inSampleSize 2 would decode at half the width and half the height.
        opts.inSampleSize = scale;
        opts.inJustDecodeBounds = false;

        DisplayMetrics displayMetrics = CommicApplication.getContext().getResources().getDisplayMetrics();
        int densityDpi = displayMetrics.densityDpi;
        // In every branch the exact path is tried first at the tier's own density. The variants
        // always carry fixed densities: @1x at 240, @2x at 320 and @3x at 480. The tier only
        // decides the order of the fallbacks, nearest first. For example, a 420 dpi screen lands
        // in the 320 branch and tries path (320), then @2x (320), then @3x (480), then @1x (240).
        if (densityDpi >= 640) {
            opts.inDensity = 640;
            bitmap = ResourceBitmapMgr.getInstance().getBitmap(path, opts);
            if (bitmap == null) {
                opts.inDensity = 480;
                bitmap = ResourceBitmapMgr.getInstance().getBitmap(tempPath + "@3x.png", opts);
            }
            if (bitmap == null) {
                opts.inDensity = 320;
                bitmap = ResourceBitmapMgr.getInstance().getBitmap(tempPath + "@2x.png", opts);
            }
            if (bitmap == null) {
                opts.inDensity = 240;
                bitmap = ResourceBitmapMgr.getInstance().getBitmap(tempPath + "@1x.png", opts);
            }

        } else if (densityDpi >= 480) {
            opts.inDensity = 480;
            bitmap = ResourceBitmapMgr.getInstance().getBitmap(path, opts);
            if (bitmap == null) {
                opts.inDensity = 480;
                bitmap = ResourceBitmapMgr.getInstance().getBitmap(tempPath + "@3x.png", opts);
            }
            if (bitmap == null) {
                opts.inDensity = 320;
                bitmap = ResourceBitmapMgr.getInstance().getBitmap(tempPath + "@2x.png", opts);
            }
            if (bitmap == null) {
                opts.inDensity = 240;
                bitmap = ResourceBitmapMgr.getInstance().getBitmap(tempPath + "@1x.png", opts);
            }
        } else if (densityDpi >= 320) {
            opts.inDensity = 320;
            bitmap = ResourceBitmapMgr.getInstance().getBitmap(path, opts);

            if (bitmap == null) {
                opts.inDensity = 320;
                bitmap = ResourceBitmapMgr.getInstance().getBitmap(tempPath + "@2x.png", opts);
            }
            if (bitmap == null) {
                opts.inDensity = 480;
                bitmap = ResourceBitmapMgr.getInstance().getBitmap(tempPath + "@3x.png", opts);
            }
            if (bitmap == null) {
                opts.inDensity = 240;
                bitmap = ResourceBitmapMgr.getInstance().getBitmap(tempPath + "@1x.png", opts);
            }
        } else if (densityDpi >= 240) {
            opts.inDensity = 240;
            bitmap = ResourceBitmapMgr.getInstance().getBitmap(path, opts);
            if (bitmap == null) {
                opts.inDensity = 240;
                bitmap = ResourceBitmapMgr.getInstance().getBitmap(tempPath + "@1x.png", opts);
            }
            if (bitmap == null) {
                opts.inDensity = 320;
                bitmap = ResourceBitmapMgr.getInstance().getBitmap(tempPath + "@2x.png", opts);
            }
            if (bitmap == null) {
                opts.inDensity = 480;
                bitmap = ResourceBitmapMgr.getInstance().getBitmap(tempPath + "@3x.png", opts);
            }
        } else {
            opts.inDensity = 160;
            bitmap = ResourceBitmapMgr.getInstance().getBitmap(path, opts);
            if (bitmap == null) {
                opts.inDensity = 240;
                bitmap = ResourceBitmapMgr.getInstance().getBitmap(tempPath + "@1x.png", opts);
            }
            if (bitmap == null) {
                opts.inDensity = 320;
                bitmap = ResourceBitmapMgr.getInstance().getBitmap(tempPath + "@2x.png", opts);
            }
            if (bitmap == null) {
                opts.inDensity = 480;
                bitmap = ResourceBitmapMgr.getInstance().getBitmap(tempPath + "@3x.png", opts);
            }
        }

        // The result is null when neither the exact path nor any of the variants could be loaded.
        return bitmap;
    }

    public static Bitmap getBitmapByOption(String path, Options opts) {
        if (!path.contains(".png") || !path.endsWith(".png")) {
            throw new IllegalArgumentException("path " + path + " does not contain .png or not endsWith .png");
        }

        String tempPath = path.substring(0, path.length() - 4);

        Bitmap bitmap = null;
        DisplayMetrics displayMetrics = CommicApplication.getContext().getResources().getDisplayMetrics();
        int densityDpi = displayMetrics.densityDpi;
        // For example, a 400 dpi screen lands in the 320 branch and tries path (320), @3x (480),
        // @2x (320), then @1x (240).
        if (densityDpi >= 640) {
            opts.inDensity = 640;
            bitmap = getBitmap(path, opts);
            if (bitmap == null) {
                opts.inDensity = 480;
                bitmap = getBitmap(tempPath + "@3x.png", opts);
            }
            if (bitmap == null) {
                opts.inDensity = 320;
                bitmap = getBitmap(tempPath + "@2x.png", opts);
            }
            if (bitmap == null) {
                opts.inDensity = 240;
                bitmap = getBitmap(tempPath + "@1x.png", opts);
            }
        } else if (densityDpi >= 480) {
            opts.inDensity = 480;
            bitmap = getBitmap(path, opts);
            if (bitmap == null) {
                opts.inDensity = 480;
                bitmap = getBitmap(tempPath + "@3x.png", opts);
            }
            if (bitmap == null) {
                opts.inDensity = 320;
                bitmap = getBitmap(tempPath + "@2x.png", opts);
            }
            if (bitmap == null) {
                opts.inDensity = 240;
                bitmap = getBitmap(tempPath + "@1x.png", opts);
            }

        } else if (densityDpi >= 320) {
            opts.inDensity = 320;
            bitmap = getBitmap(path, opts);
            if (bitmap == null) {
                opts.inDensity = 480;
                bitmap = getBitmap(tempPath + "@3x.png", opts);
            }
            if (bitmap == null) {
                opts.inDensity = 320;
                bitmap = getBitmap(tempPath + "@2x.png", opts);
            }
            if (bitmap == null) {
                opts.inDensity = 240;
                bitmap = getBitmap(tempPath + "@1x.png", opts);
            }
        } else if (densityDpi >= 240) {
            opts.inDensity = 240;
            bitmap = getBitmap(path, opts);
            if (bitmap == null) {
                opts.inDensity = 480;
                bitmap = getBitmap(tempPath + "@3x.png", opts);
            }
            if (bitmap == null) {
                opts.inDensity = 320;
                bitmap = getBitmap(tempPath + "@2x.png", opts);
            }
            if (bitmap == null) {
                opts.inDensity = 240;
                bitmap = getBitmap(tempPath + "@1x.png", opts);
            }
        } else {
            opts.inDensity = 160;
            bitmap = getBitmap(path, opts);
            if (bitmap == null) {
                opts.inDensity = 480;
                bitmap = getBitmap(tempPath + "@3x.png", opts);
            }
            if (bitmap == null) {
                opts.inDensity = 320;
                bitmap = getBitmap(tempPath + "@2x.png", opts);
            }
            if (bitmap == null) {
                opts.inDensity = 240;
                bitmap = getBitmap(tempPath + "@1x.png", opts);
            }
        }
        return bitmap;
    }

    /**
     * Returns null when the resource is missing, when decoding fails, or when the decoded bitmap
     * is already recycled. It catches Throwable, which includes OutOfMemoryError, so the callers'
     * ladders simply move on to the next variant.
     */
    private static Bitmap getBitmap(String path, Options opts) {
        Bitmap bitmap = null;
        byte[] imgByte = getLDBResource(path);
        try {
            if (imgByte != null) {
                bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(imgByte), null, opts);
                if (bitmap != null && bitmap.isRecycled()) {
                    bitmap = null;
                }
            }
        } catch (Throwable e) {
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Checks existence by reading the whole resource through ResourceWrapper and testing the bytes
     * for null.
     */
    public static boolean isFileExist(String relativeFile) {

        byte[] imgByte = getLDBResource(relativeFile);
        return imgByte != null ? true : false;
    }

    /**
     * Returns null for a missing resource. The IOException handler exists because the charset-name
     * String constructor declares UnsupportedEncodingException, and UTF-8 is a charset every Java
     * platform must support.
     */
    public static String getAssertString(String comicFile) {
        String json = null;
        try {
            LogHelper.w("DEBUG", "load string path: " + comicFile);
            byte[] imgByte = getLDBResource(comicFile);
            if (imgByte == null) {
                json = null;
            } else {
                json = new String(imgByte, "UTF-8");
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Reads every row of a CSV resource as a String array, in file order. It reads from
     * ResourceWrapper directly, not through getLDBResource. On an IOException it returns the rows
     * read so far.
     */
    public static List<String[]> parseCSV(String filename) {
        List<String[]> list = new ArrayList<String[]>();
        try {
            CSVReader r = new CSVReader(new InputStreamReader(new ByteArrayInputStream(ResourceWrapper.getInstance().getResource(filename))));
            String[] array = null;

            while ((array = r.readNext()) != null) {
                list.add(array);
            }

        } catch (IOException e) {
            e.printStackTrace();

        }

        return list;
    }

    /**
     * When t is not null, only its runtime class is used as the target type. Its field values are
     * not copied into the returned object.
     */
    public static <T> T parseJson(String json, T t) {
        Gson gson = new Gson();
        Type type = t != null ? t.getClass() : new TypeToken<T>() {
        }.getType();

        T items = gson.fromJson(json, type);
        return items;
    }

    /**
     * Rewrites the first "onlyHead" value from a number to a JSON boolean so it can be mapped by
     * Gson. For example, {"onlyHead":1,"x":2} becomes {"onlyHead":true,"x":2}. The value ends at
     * the next comma or, failing that, at the next closing brace. A value that is not an integer,
     * such as true, is logged and the text is left unchanged.
     */
    private static String _patchJSONForDataBug(String json) {
        final int begPos = json.indexOf("\"onlyHead\":");
        if (begPos == -1) {
            return json;
        }
        final int p = json.indexOf(":", begPos);
        int endPos = json.indexOf(",", p);
        if (endPos == -1) {
            endPos = json.indexOf("}", p);
        }
        if (endPos != -1) {
            String v = json.substring(p + 1, endPos);
            try {
                int value = Integer.parseInt(v.trim());
                String result = json.substring(0, p + 1);
                if (value == 0) {
                    result += "false";
                } else if (value == 1) {
                    result += "true";
                }
                result += json.substring(endPos);
                json = result;
            } catch (NumberFormatException e) {
                LogHelper.e("DEBUG3", e.toString());
            }
        }
        return json;
    }

    /**
     * Runs the onlyHead patch before mapping to AvatarData. Malformed JSON yields null instead of
     * an exception.
     */
    public static AvatarData parseJson(String json) {
        Gson gson = new Gson();
        Type type = new TypeToken<AvatarData>() {
        }.getType();

        AvatarData items = null;
        final String jsonForParse = _patchJSONForDataBug(json);
        try {
            items = gson.fromJson(jsonForParse, type);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Returns null when the text is not valid JSON for Comic; the whole input is logged for
     * inspection.
     */
    public static Comic getDataContainer(String json) {
        Gson gson = new Gson();
        Type type = new TypeToken<Comic>() {
        }.getType();
        Comic data = null;
        try {
            data = gson.fromJson(json, type);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            LogHelper.e("", "error json: " + json);
        }

        return data;
    }

    /**
     * Returns null for a null reader or a syntax error. Parsing goes through a lenient JsonReader,
     * which accepts some non-standard JSON that stricter parsing rejects.
     */
    public static Comic getDataContainer(Reader reader) {
        if (reader == null) {
            return null;
        }
        Comic data = null;
        Gson gson = new Gson();
        Type type = new TypeToken<Comic>() {
        }.getType();
        try {
            JsonReader jsonReader = new JsonReader(reader);
            jsonReader.setLenient(true);
            data = gson.fromJson(jsonReader, type);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            // This logs the reader object's toString, not the JSON text it was reading.
            LogHelper.e("", "error json: " + reader.toString());
        }

        return data;

    }

    /**
     * Same pattern as getDataContainer(String), mapping to AvatarIcon and returning null on a
     * syntax error.
     */
    public static AvatarIcon getAvatarIcon(String json) {
        Gson gson = new Gson();
        Type type = new TypeToken<AvatarIcon>() {
        }.getType();
        AvatarIcon data = null;
        try {
            data = gson.fromJson(json, type);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            LogHelper.e("", "error json: " + json);
        }

        return data;
    }

    /**
     * Serializes with the declared AvatarData type, so Gson uses that class's fields.
     */
    public static String avatarToJson(AvatarData avatarData) {
        Gson gson = new Gson();
        Type type = new TypeToken<AvatarData>() {
        }.getType();
        String json = gson.toJson(avatarData, type);
        return json;
    }

    /**
     * Serializes with the declared Comic type, the counterpart of getDataContainer.
     */
    public static String comicToJson(Comic data) {
        Gson gson = new Gson();
        Type type = new TypeToken<Comic>() {
        }.getType();
        String json = gson.toJson(data, type);
        return json;
    }

    public static Typeface getTypeface() {
        return null;
    }

    /**
     * getBitmap, isFileExist and getAssertString all read raw bytes through this method; a null
     * result means the resource was not found.
     */
    public static byte[] getLDBResource(String filePath) {
        return ResourceWrapper.getInstance().getResource(filePath);
    }

    /**
     * Delegates to ResourceBitmapMgr. It affects bitmaps loaded through getBitmapByDpi, not those
     * from getBitmapByOption, which decodes without that manager.
     */
    public static void clear() {
        ResourceBitmapMgr.getInstance().clear();
    }
}
