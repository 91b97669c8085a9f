/*
 * Wraps a native comic library behind static methods that identify each loaded comic by the
 * integer index returned from loadComic. Callers load a comic JSON file first, then read values by
 * key through the typed getters, attach or detach player JSON, and finally release the comic with
 * unLoadComic. Every wrapper rejects a negative index before any native call and returns a
 * sentinel instead: null, -1, -1L or false, and -2 from loadComic.
 */
package mobi.privevik;

import air.mobi.xy3d.comics.log.LogHelper;

import java.io.File;

public class LibComic
{

    /**
     * Runs once when the class is first touched, so every native method below is bound before use;
     * gnustl_shared is loaded ahead of LibComic.
     */
    static
    {
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("LibComic");
    }

    public static int loadComic(File comicJsonPath)
    {
        // A null, missing or zero-length file yields -2 without reaching native code. Otherwise
        // the native result is passed through as the comic index.
        if (comicJsonPath == null || !comicJsonPath.exists() || 0 == comicJsonPath.length()) {
            return -2;
        } else {
            return native_load_comic_file(comicJsonPath.getAbsolutePath());
        }
    }

    public static boolean unLoadComic(int comic_index)
    {
        boolean res = false;
        if (comic_index >= 0)
        {
            // Success is reported only when the native call returns exactly 0.
            res = native_unload_comic(comic_index) == 0;
        }
        return res;
    }

    public static String getComicStr(int comic_index, String key)
    {
        if (comic_index < 0) return null;
        return native_get_comic_str(comic_index, key);
    }

    public static int getComicInt(int comic_index, String key)
    {
        if (comic_index < 0) return -1;
        // The native long is narrowed by a cast, so values outside the int range wrap instead of
        // being clamped.
        return (int) native_get_comic_long(comic_index, key);
    }

    public static long getComicLong(int comic_index, String key)
    {
        if (comic_index < 0) return -1L;
        return native_get_comic_long(comic_index, key);
    }

    public static float getComicFloat(int comic_index, String key)
    {
        // The -1 sentinel cannot be told apart from a stored value of -1.0.
        if (comic_index < 0) return -1;
        return (float)native_get_comic_double(comic_index, key);
    }

    public static double getComicDouble(int comic_index, String key)
    {
        if (comic_index < 0) return -1;
        return native_get_comic_double(comic_index, key);
    }

    public static boolean getComicBoolean(int comic_index, String key)
    {
        if (comic_index < 0) return false;
        return native_get_comic_boolean(comic_index, key);
    }

    /**
     * 获取数组大小
     */
    public static int getComicArraySize(int comic_index, String key)
    {
        if (comic_index < 0) return -1;
        return native_get_comic_array_size(comic_index, key);
    }

    /**
     * 是否有某个成员
     */
    public static boolean hasComicMember(int comic_index, String key)
    {
        if (comic_index < 0) return false;
        return native_has_comic_member(comic_index, key);
    }

    public static boolean setPlayerJson(int comic_index, File player_json)
    {
        // Missing or empty files are rejected here. The native call then receives the absolute
        // path with is_file set to true.
        if (comic_index < 0 || !player_json.exists() || 0 == player_json.length())
        {
            return false;
        }
        boolean res =  native_set_player_json(comic_index, player_json.getAbsolutePath(), true) == 0;
        return res;
    }

    public static boolean setPlayerJson(int comic_index, String playerJson)
    {
        boolean res = false;
        if (comic_index >= 0 && playerJson != null)
        {
            // The full JSON text is logged before it is handed to native code with is_file set to
            // false, so native code treats it as content rather than a path.
            LogHelper.d("libcomic", "load json:" + playerJson);
            res = (native_set_player_json(comic_index, playerJson, false) == 0);
        }
        return res;
    }

    public static boolean unloadPlayerJson(int comic_index)
    {
        if (comic_index < 0) {
            return false;
        }
        return native_unload_player_json(comic_index) == 0;
    }

    /**
     * 获取某个playerJSON 针对某个漫画的输出json
     */
    public static String getPlayerJsonForComic(int comic_index, int player_json_id)
    {
        // Both ids must be non-negative. Otherwise null is returned, matching the null returned by
        // getComicStr for a bad index.
        if (comic_index < 0 || player_json_id < 0)
        {
            return null;
        }
        return native_get_player_json_for_comic(comic_index, player_json_id);
    }

    private static native int native_load_comic_file (String filepath);
    private static native int native_unload_comic(int comic_index);

    private static native String native_get_comic_str(int comic_index, String key);
    private static native int native_get_comic_array_size(int comic_index, String key);
    private static native long native_get_comic_long(int comic_index, String key);
    private static native double native_get_comic_double(int comic_index, String key);
    private static native boolean native_get_comic_boolean(int comic_index, String key);
    private static native boolean native_has_comic_member(int comic_index, String key);

    private static native int native_set_player_json(int comic_index, String json_str, boolean is_file);
    private static native int native_unload_player_json(int player_json_id);
    private static native String native_get_player_json_for_comic(int comic_index, int player_json_id);

}
