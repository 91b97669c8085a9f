/*
 * Maps logical resource paths to bundled asset file names and loads their bytes. The constructor
 * reads an index asset under "resource/" into fileMap. getData looks a path up there and reads the
 * matching file from the same folder.
 */
package air.mobi.xy3d.comics.init;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.log.LogHelper;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.StringTokenizer;

public class LoadBinUtil {
	private static final String TAG = LoadBinUtil.class.getSimpleName();
	// file's path
	private HashMap<String, String> fileMap = new HashMap<String, String>();

	public LoadBinUtil() {
		parseIndex();
	}

	/**
	 * Returns null when the path is not in the index or when the asset cannot be read.
	 */
	public synchronized byte[] getData(String path) {
		byte[] data = null;
		String realPath = fileMap.get(path);
		if (TextUtils.isEmpty(realPath)) {
			LogHelper.e(TAG, "path not exist in indexs!!!");
		} else {
			try {
				InputStream is = CommicApplication.getContext().getAssets().open("resource/" + realPath);
				data = new byte[is.available()];
				is.read(data);
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
				data = null;
			}
		}
		return data;
	}

	private void parseIndex() {
		try {
			InputStream inputStream = CommicApplication.getContext().getAssets()
					.open("resource/fe85320c2af53c479f6b42f920438f581");
			String indexs = readTextFile(inputStream);
			LogHelper.d(TAG, "indexs: " + indexs);
			String key = "";
			// The index is one "|"-separated string. The first token is a key. Each later token
			// holds the current key's 32-character value followed by the next key, except the last
			// token, which is taken whole. So "a|" + 32 chars + "b|z" maps a to those 32 chars and
			// b to z.
			StringTokenizer token = new StringTokenizer(indexs, "|");
			int order = 1;
			while (token.hasMoreElements()) {
				if (order == 1) {
					key = token.nextToken();
					order = 2;
				} else {
					String value = token.nextToken();
					if (!token.hasMoreElements()) {
						fileMap.put(key, value);
					} else {
						String realValue = value.substring(0, 32);
						fileMap.put(key, realValue);
						key = value.substring(32, value.length());
					}
				}
			}
			inputStream.close();
			LogHelper.d("111", "111");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private String readTextFile(InputStream inputStream) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte buf[] = new byte[1024];
		int len;
		try {
			while ((len = inputStream.read(buf)) != -1) {
				outputStream.write(buf, 0, len);
			}
			outputStream.close();
			inputStream.close();
		} catch (IOException e) {
		}
		return outputStream.toString();
	}

	public HashMap<String, String> getFiles() {
		return fileMap;
	}

	/**
	 * After release fileMap is null, so getFiles returns null and getData can no longer look up
	 * paths.
	 */
	public void release() {
		fileMap.clear();
		fileMap = null;
	}
}
