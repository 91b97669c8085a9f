/*
 * Reads and writes app settings in the private "wecomics" preferences file, with a separate
 * multi-process "wecomics_public" file for flags shared between processes. Every setter commits at
 * once, and missing keys read as null, 0 or false.
 */
package air.mobi.xy3d.comics.helper;

import air.mobi.xy3d.comics.CommicApplication;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class SharedSettingUtil {
	private static SharedPreferences sharedPreferences;

	/**
	 * The file is opened once and cached. Null is returned while there is no application context,
	 * and the other methods use the result directly, so the context must be set first.
	 */
	private static SharedPreferences getSp() {
		if (CommicApplication.getContext() == null) {
			return null;
		}
		if (sharedPreferences == null) {
			sharedPreferences = CommicApplication.getContext().getSharedPreferences("wecomics",
					Context.MODE_PRIVATE);
		}
		return sharedPreferences;
	}

	public static String getString(String key) {
		return getSp().getString(key, null);
	}

	public static void setString(String key, String val) {
		getSp().edit().putString(key, val).commit();
	}

	public static int getInt(String key) {
		return getSp().getInt(key, 0);
	}

	public static void setInt(String key, int val) {
		getSp().edit().putInt(key, val).commit();
	}

	public static boolean getBoolean(String key) {
		return getSp().getBoolean(key, false);
	}

	public static void setBoolean(String key, boolean val) {
		getSp().edit().putBoolean(key, val).commit();
	}

	public static boolean contains(String name) {
		return getSp().contains(name);
	}

	public static void clear() {
		getSp().edit().clear().commit();
	}

	/**
	 * A list is stored as key_size plus one string for each index; three items under "tags" write
	 * tags_size=3 and tags_0 to tags_2.
	 */
	public static void setArray(String key, ArrayList<String> sArray) {
		SharedPreferences mSp = getSp();
		SharedPreferences.Editor mEdit1 = mSp.edit();
		mEdit1.putInt(key + "_size", sArray.size());
		for (int i = 0; i < sArray.size(); i++) {
			mEdit1.remove(key + "_" + i);
			mEdit1.putString(key + "_" + i, sArray.get(i));
		}
		mEdit1.commit();
	}

	/**
	 * If no size entry is stored, the size is 0 and the list is empty; an index with no entry
	 * reads as null.
	 */
	public static CopyOnWriteArrayList<String> getArray(String key) {
		SharedPreferences mSp = getSp();
		CopyOnWriteArrayList<String> sArray = new CopyOnWriteArrayList<String>();
		int size = mSp.getInt(key + "_" + "size", 0);
		for (int i = 0; i < size; i++) {
			sArray.add(mSp.getString(key + "_" + i, null));
		}
		return sArray;
	}

	public static boolean getPublicBoolean(String key) {
		// Opened on every call instead of cached, in multi-process mode, so values written by
		// another process are picked up.
		SharedPreferences sharedPreferences = CommicApplication.getContext().getSharedPreferences("wecomics_public",
				Context.MODE_MULTI_PROCESS);
		return sharedPreferences.getBoolean(key, false);
	}

	public static void setPublicBoolean(String key, boolean value) {
		SharedPreferences sharedPreferences = CommicApplication.getContext().getSharedPreferences("wecomics_public",
				Context.MODE_MULTI_PROCESS);
		sharedPreferences.edit().putBoolean(key, value).commit();
	}
}
