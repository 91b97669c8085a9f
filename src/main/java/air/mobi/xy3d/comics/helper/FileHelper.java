/*
 * Maps app-relative paths onto one storage root and reads and writes the files under it: text as
 * UTF-8 strings, raw streams, JPEG/PNG bitmaps, preset avatar assets and the folder tree. Every
 * relative path goes through getRealPath, which calls getStorageDirectory each time, so the root
 * is "/.WeComics" on external storage while it is mounted and "/.WeComics" under the app cache
 * directory otherwise. Folders are made with single-level mkdir, so parents must be created first:
 * Atlas before Atlas/Comics, Atlas/Square before its Icon, Personal, Small and ThumbSquare
 * folders, and Users before Users/account. Avatars live as avatar.json and avatar.png in Users/id1
 * or Users/id1/id2.
 */
package air.mobi.xy3d.comics.helper;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.data.AvatarData;
import air.mobi.xy3d.comics.db.ComicsDBMgr;
import air.mobi.xy3d.comics.file.FileConstans;
import air.mobi.xy3d.comics.init.ResourceWrapper;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.player.Player;
import air.mobi.xy3d.comics.volley.model.RequestManager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件处理控制类
 */
public class FileHelper implements FileConstans {

	private final static String TAG = FileHelper.class.getSimpleName();

	/**
	 * Free-space threshold in megabytes, compared with the result of getSDFreeSize.
	 */
	private static final int MIN_SD_SIZE = 50;

	/**
	 * Captured once at class load; only the mounted check in getStorageDirectory is repeated on
	 * each call.
	 */
	private static String mSdRootPath = Environment.getExternalStorageDirectory().getPath();
	/**
	 * Needs CommicApplication's context to be available when this class is first loaded.
	 */
	private static final String mDataRootPath = CommicApplication.getContext().getCacheDir().getPath();

	/**
	 * 实例
	 */
	private static FileHelper instance = null;

	/**
	 * Creates only the last path level, and the mkdir result is not checked, so construction
	 * succeeds even when the root could not be made.
	 */
	public FileHelper() {
		File newFile = new File(getStorageDirectory());
		if (!newFile.exists()) {
			newFile.mkdir();
		}
	}

	/**
	 * 获取单例对象
	 */
	public synchronized static FileHelper getInstance() {
		// Because the method is synchronized, concurrent first calls build a single instance. The
		// constructor is still public, so other instances can exist.
		if (instance == null) {
			instance = new FileHelper();
		}
		return instance;
	}

	/**
	 * 检查SD卡是否存在以及其可用文件空间大小
	 */
	public static boolean checkSDCard() {
		// The && short-circuits, so StatFs is queried only when storage is mounted.
		return hasSDCard() && getSDFreeSize() >= MIN_SD_SIZE;
	}

	/**
	 * 检查是否存在SD卡
	 */
	public static boolean hasSDCard() {
		String status = Environment.getExternalStorageState();

		// Only MEDIA_MOUNTED passes; a read-only mount counts as no card.
		return status.equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * 获取SD卡的可用容量大小(MB)
	 */
	public static long getSDFreeSize() {
		File path = Environment.getExternalStorageDirectory();
		StatFs sf = new StatFs(path.getPath());
		long blockSize = sf.getBlockSize();
		long freeBlocks = sf.getFreeBlocks();
		// Both operands are long, so the product does not overflow int; integer division
		// truncates. Example: 4096-byte blocks × 25600 free blocks = 104857600 bytes, which gives
		// 100 MB.
		return (freeBlocks * blockSize) / 1024 / 1024;
	}

	public static String getStorageDirectory() {
		// Evaluated on every call, so paths built before and after a mount change point to
		// different roots.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? mSdRootPath + "/.WeComics" : mDataRootPath
				+ "/.WeComics";
	}

	/**
	 * 保存图片到存储目录
	 * 
	 * @param path
	 * @param bitmap
	 * @throws IOException
	 */
	public void savaBitmap(String path, Bitmap bitmap) throws IOException {
		// A null bitmap writes nothing and throws nothing.
		if (bitmap != null) {
			String mSdDir = getStorageDirectory();
			File dirFile = new File(mSdDir);
			if (!dirFile.exists()) {
				dirFile.mkdir();
			}

			// path is relative to the root, and only the root itself is created here, so any
			// subfolder inside path must already exist.
			File myCaptureFile = new File(mSdDir + File.separator + path);
			myCaptureFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(myCaptureFile);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
			} finally {
				// The finally closes the stream even when compress or flush throws.
				fos.close();
			}
		}
	}

	public void savaShareBitmap(String path, Bitmap bitmap) throws IOException {
		if (bitmap != null) {
			String mSdDir = getStorageDirectory();
			File dirFile = new File(mSdDir);
			if (!dirFile.exists()) {
				dirFile.mkdir();
			}
			// Unlike savaBitmap, path is used as given rather than joined to the root; the root is
			// still created first. Output is PNG, not JPEG.
			File myCaptureFile = new File(path);
			myCaptureFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(myCaptureFile);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
		}
	}

	public Bitmap getComicsBitmap(String path, int inSampleSize) {
		return getBitmap("Atlas/Comics" + File.separator + path, inSampleSize);
	}
	
	public Bitmap getBitmap(String path, int inSampleSize) {

		BitmapFactory.Options opt = new BitmapFactory.Options();

		opt.inDither = false;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// BitmapFactory rounds inSampleSize down to a power of two. For example, 4 decodes at 1/4
		// width and 1/4 height, which is 1/16 of the pixels.
		opt.inSampleSize = inSampleSize;

		Bitmap resultBitmap = null;
		// Throwable is caught so that an OutOfMemoryError is also caught. A single retry follows a
		// gc hint, and the result stays null if both attempts fail or the file is missing or
		// cannot be decoded.
		try {
			resultBitmap = BitmapFactory.decodeFile(getStorageDirectory() + File.separator + path, opt);
		} catch (Throwable e) {
			e.printStackTrace();

			try {
				System.gc();
				Thread.yield();

				resultBitmap = BitmapFactory.decodeFile(getStorageDirectory() + File.separator + path, opt);

			} catch (Throwable e1) {
				e1.printStackTrace();
			}
		}

		return resultBitmap;
	}

	public Bitmap getUserIconBitmap(Player player, int w, int h) {
		String iconPath = player.getUserIconPath();
		if (iconPath == null) {
			return null;
		}

		// The player's icon path is relative to the storage root.
		iconPath = getRealPath(iconPath);

		Bitmap resultBitmap = null;
		if (resultBitmap == null || resultBitmap.isRecycled()) {
			resultBitmap = Util.decodeBitmap(iconPath, w, h);
		}
		return resultBitmap;
	}

	public Bitmap getUserIconBitmapAntiAliase(Player player, int w, int h, int r) {
		String iconPath = player.getUserIconPath();
		if (iconPath == null) {
			return null;
		}
		iconPath = getRealPath(iconPath);

		Bitmap resultBitmap = null;
		if (resultBitmap == null || resultBitmap.isRecycled()) {
			// The icon is decoded with 0, 0 here, and drawBitmap below stretches it to w×h.
			resultBitmap = Util.decodeBitmap(iconPath, 0, 0);
		}
		if (resultBitmap == null) {
			return null;
		}

		// A rounded rectangle is drawn as an opaque mask. SRC_IN then keeps the icon's pixels only
		// where the mask is opaque, so the mask colour matters only for its 0xff alpha. With w = h
		// = 100 and r = 50 the result is a circle.
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, w, h);
		final RectF rectF = new RectF(rect);
		final float roundPx = r;
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);

		// Clearing to transparent keeps the cut-off corners transparent in the output.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// A null source rect draws the whole decoded bitmap scaled into rect.
		canvas.drawBitmap(resultBitmap, null, rect, paint);

		return output;
	}

	public Bitmap getRoundCornerUserIconBitmap(Player player) {
		String iconPath = player.getUserIconPath();
		if (iconPath == null) {
			return null;
		}

		iconPath = getRealPath(iconPath);

		Bitmap resultBitmap = null;
		if (resultBitmap == null || resultBitmap.isRecycled()) {
			// The size is fixed at 400×400 and the corner radius at 200, which is half that size.
			resultBitmap = Util.decodeBitmap(iconPath, 400, 400);
		}

		if (resultBitmap != null) {
			Bitmap roundBmp = Util.toRoundCorner(resultBitmap, 200);
			resultBitmap = roundBmp;
		}
		return resultBitmap;
	}

	public Bitmap getRoundCornerUserIconBitmap(Player player, int w, int h, int r) {
		String iconPath = player.getUserIconPath();
		if (iconPath == null) {
			return null;
		}

		iconPath = getRealPath(iconPath);

		Bitmap resultBitmap = null;
		if (resultBitmap == null || resultBitmap.isRecycled()) {
			resultBitmap = Util.decodeBitmap(iconPath, w, h);
		}

		if (resultBitmap != null) {
			Bitmap roundBmp = Util.toRoundCorner(resultBitmap, r);
			// The decoded bitmap is recycled once toRoundCorner has produced roundBmp, so the
			// caller gets only roundBmp.
			resultBitmap.recycle();

			resultBitmap = roundBmp;
		}
		return resultBitmap;
	}

	/**
	 * check the specified file is exist or not
	 * 
	 * @param filename
	 */
	public boolean isFileExists(String filename) {
		// filename is relative to the storage root.
		File file = new File(getRealPath(filename));
		return file.exists();
	}

	/**
	 * check the size of specified file
	 * 
	 * @param filename
	 */
	public long getFileSize(String filename) {
		File file = new File(getRealPath(filename));
		// File.length gives 0 for a missing file, so 0 does not distinguish empty from absent.
		return file.length();
	}

	/**
	 * 删除该文件或者目录中的所有文件<br>
	 * 
	 * The file is renamed first, and then the renamed file is removed
	 * 
	 * @param file the directory you want to remove or target file
	 * @return true if success
	 */
	public static boolean deleteFile(File file) {
		// Children are deleted depth-first. The first failure returns false and leaves the
		// children already removed deleted. The target is renamed to its path plus the current
		// millisecond count and then deleted. If the rename fails, the renamed file does not
		// exist, so delete returns false.
		if (null != file) {
			if (file.isDirectory()) {
				String[] children = file.list();
				// File.list returns null on an I/O error, which is reported as failure.
				if (null == children) {
					return false;
				}
				for (int i = 0; i < children.length; i++) {
					boolean success = deleteFile(new File(file, children[i]));
					if (!success) {
						return false;
					}
				}
			}
			File destFile = new File(file.getPath() + System.currentTimeMillis());
			file.renameTo(destFile);
			return destFile.delete();
		}
		return false;
	}

	/**
	 * 将数据存储入文件中形成文件
	 * 
	 * @param filename
	 * @param ins
	 */
	public boolean createFile(String filename, InputStream ins) {
		// The data is written to filename.temp and renamed only after the stream is closed, so a
		// half-written file never carries the final name. The method returns false for a null
		// stream, an undeletable old file or temp file, a failed create, or any exception.
		boolean result = false;
		if (ins == null) {
			return result;
		}
		File file = new File(getRealPath(filename));
		if (file.exists()) {
			if (!deleteFile(file)) {
				return result;
			}
		}
		if (!file.exists()) {
			File tmpFile = new File(getRealPath(filename + ".temp"));
			if (tmpFile.exists()) {
				if (!deleteFile(tmpFile)) {
					return result;
				}
			}

			// The buffer is borrowed from RequestManager's pool and handed back in the finally.
			// Reads ask for 1024 bytes, so the buffer must hold at least that many.
			byte[] buffer = RequestManager.getByteBuffer(1024);
			FileOutputStream fos = null;
			try {
				if (!tmpFile.createNewFile()) {
					LogHelper.e("FileHelper", "Can't create file: " + tmpFile.getAbsolutePath());
					return result;
				}
				if (ins != null) {
					fos = new FileOutputStream(tmpFile);
					int len;
					// ins is not closed here; the caller keeps ownership of it.
					while (-1 != (len = ins.read(buffer, 0, 1024))) {
						fos.write(buffer, 0, len);
					}
					fos.flush();
					fos.close();
				}
				tmpFile.renameTo(file);
				result = true;
			} catch (Exception e) {
				// On failure the stream is closed and the partial temp file is removed. The
				// finally then closes it again and returns the buffer.
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				deleteFile(tmpFile);
				e.printStackTrace();
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				RequestManager.returnByteBuffer(buffer);
			}
		}
		return result;
	}

	/**
	 * 将数据存储入文件中形成文件
	 * 
	 * @param filename
	 * @param data
	 */
	public boolean createFile(String filename, String data) {
		boolean result = false;
		File file = new File(getRealPath(filename));
		String content = data;
		// Null data writes an empty file.
		if (data == null) {
			content = "";
		}

		if (file.exists()) {
			// The deletion result is ignored. If the file survives, the exists check below skips
			// writing and the method returns false.
			deleteFile(file);
		}

		if (!file.exists()) {

			try {
				file.createNewFile();
				// FileWriter uses the platform default charset, which is UTF-8 on Android and
				// matches the UTF-8 reader in getFile.
				FileWriter writer = new FileWriter(file);
				try {
					writer.write(content);

					writer.flush();
				} finally {
					writer.close();
				}
				result = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 创建新的文件夹
	 * 
	 * @param folderName
	 */
	public boolean createFolder(String folderName) {
		// The method also returns false when the folder already exists. Because it uses mkdir, it
		// fails when the parent is missing.
		boolean result = false;
		LogHelper.d(TAG, "createFolder: " + getRealPath(folderName));
		File folder = new File(getRealPath(folderName));
		if (!folder.exists()) {
			result = folder.mkdir();
			if (result) {
				LogHelper.d(TAG, "yes");
			} else {
				LogHelper.d(TAG, "no");
			}
		}

		return result;
	}

	/**
	 * 获取comics下的json文件
	 * 
	 * @param filename
	 */
	public String getComicsJson(String filename) {
		return getFile("Atlas/Comics/" + filename);
	}

	/**
	 * 获得文件
	 * 
	 * @param filePath
	 */
	public String getFile(String filePath) {
		// Returns null when the file is missing or cannot be opened, and an empty string for an
		// empty file.
		String result = null;
		String Src = getRealPath(filePath);
		File pcFile = new File(Src);
		if (pcFile.exists()) {
			FileInputStream input = null;
			try {
				input = new FileInputStream(Src);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return result;
			}
			result = getFile(input);
		}
		return result;
	}

	/**
	 * 获得文件流
	 * 
	 * @param filePath
	 */
	public InputStream getFileStream(String filePath) {
		// The caller must close the returned stream. The result is null if the file is missing.
		InputStream result = null;
		String Src = getRealPath(filePath);
		File pcFile = new File(Src);
		if (!pcFile.exists()) {
			result = null;
		} else {
			try {
				result = new FileInputStream(Src);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				result = null;
			}
		}
		return result;
	}

	/**
	 * Decodes the input as UTF-8 in 1024-char chunks until read returns -1. On an IOException it
	 * returns whatever was read so far. The input is always closed in the finally.
	 */
	private String getFile(FileInputStream input) {
		StringBuilder buffer = new StringBuilder(20480);
		int len;
		char[] buf = new char[1024];
		try {
			InputStreamReader bf = new InputStreamReader(input, "UTF-8");
			do {
				len = bf.read(buf);
				if (len > 0) {
					buffer.append(buf, 0, len);
				}
			} while (len > 0);
			bf.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return buffer.toString();
	}

	/**
	 * 获得绝对文件路径
	 * 
	 * @param folderName
	 */
	public String getRealPath(String folderName) {
		// For example, "Users/abc" becomes root + "/Users/abc"; an empty name gives the root with
		// a trailing separator.
		return getStorageDirectory() + File.separator + folderName;
	}

	/**
	 * Root 文件夹是否存在
	 */
	public boolean isRootExist() {
		String path = getRealPath("");
		File newFile = new File(path);
		return newFile.exists();
	}

	/**
	 * LDB 数据库是否存在
	 */
	public boolean isLDBExist() {
		File newFile = new File(getStorageDirectory() + File.separator + "Atlas/ldb");
		return newFile.exists();
	}

	/**
	 * 重置 root 下面的 folder
	 * 
	 * @param folderName
	 */
	public void purgeRootFolder(String folderName) {
		// The folder is removed recursively, then recreated with mkdir. If the deletion fails, the
		// old contents stay, and mkdir's result is ignored.
		String path = getRealPath(folderName);
		File folder = new File(path);
		if (folder.exists()) {
			deleteFile(folder);
		}
		folder.mkdir();
	}

	public void createExportFolder() {
		// NieNie is the export folder whose paths generateExportPath builds.
		createFolder("NieNie");
	}

	public void createDownloadCacheFolder() {
		createFolder("DownloadCache");
	}

	/**
	 * 创建resource folder
	 */
	public void createDataFolder() {
		// Atlas must exist before any Atlas/... folder, because createFolder makes only one level.
		createFolder("Atlas");
	}

	/**
	 * 创建comics folder
	 */
	public void createAtlasComicsFolder() {
		// 模板文件夹
		createFolder("Atlas/Comics");
	}

	/**
	 * 创建SquareFolder
	 */
	public void createSquareFolder() {
		// 广场文件夹
		createFolder("Atlas/Square");
	}

	/**
	 * 创建SquareIconFolder
	 */
	public void createSquareIconFolder() {
		// 广场文件夹 Icon
		createFolder("Atlas/Square/Icon");
	}

	/**
	 * 创建SquarePersonalFolder
	 */
	public void createSquarePersonalFolder() {
		// 广场文件夹 Personal
		createFolder("Atlas/Square/Personal");
	}

	/**
	 * 创建Square small Folder
	 */
	public void createSquareSmallFolder() {
		// 广场文件夹 small
		createFolder("Atlas/Square/Small");
	}

	/**
	 * 创建Square thumb Folder
	 */
	public void createSquareThumbFolder() {
		// 广场文件夹 thumb
		createFolder("Atlas/Square/ThumbSquare");
	}

	/**
	 * 创建LDB Folder
	 */
	public void createAtlasLDBFolder() {
		// purgeRootFolder already recreates the folder, so the createFolder call that follows
		// finds it existing and returns false without effect.
		getInstance().purgeRootFolder("Atlas/ldb");
		createFolder("Atlas/ldb");
	}

	/**
	 * 创建Temp Folder
	 */
	public void createTempFolder() {
		createFolder("Temp");
	}

	/**
	 * 创建user folder
	 */
	public void createUserFolder() {
		createFolder("Users");
	}

	public boolean isValidComic(String id) {
		boolean result = false;

		// A comic counts as valid only if both its .json and its .png exist in Atlas/Comics with
		// non-zero length.
		if (isExistInComics(id + ".json") && isExistInComics(id + ".png")) {
			result = true;
		}

		return result;
	}

	public boolean isExistInComics(String fileName) {
		File newFile = new File(getStorageDirectory() + File.separator + "Atlas/Comics" + File.separator + fileName);
		// A zero-length file is treated the same as a missing one.
		return newFile.exists() && newFile.length() > 0;
	}

	public boolean copyUsersAssert() {
		try {

			String prefix = "presetAvatar/";
			String friends_avatar_Path = prefix + "friends_avatar.json";
			byte[] friends_avatar_byte = ResourceWrapper.getInstance().getResource(friends_avatar_Path);
			JSONObject friends_avatar_json = new JSONObject(new String(friends_avatar_byte, "UTF-8"));
			LogHelper.d("preset", friends_avatar_json.toString());
			// The loop runs to total_number, not to users.length(). An index past the array makes
			// getJSONObject throw JSONException, which is caught below and ends the copy, leaving
			// earlier accounts already written.
			int total_number = friends_avatar_json.getInt("total_number");
			JSONArray users = friends_avatar_json.getJSONArray("users");
			// Users must exist first because each per-account folder is made with single-level
			// mkdir.
			getInstance().createUserFolder();
			for (int i = 0; i < total_number; i++) {
				JSONObject obj = users.getJSONObject(i);
				String account = obj.getString("account");
				createFolder("Users" + File.separator + account);
				// The path mixes "/" and File.separator, which are the same character on Android.
				String avatarPath = prefix + "Users" + "/" + account + File.separator +"avatar.json"; // 模板资源
				String pngPath = prefix + "Users" + "/" + account + File.separator + "avatar.png"; // 模板资源
				byte[] avatarByte = ResourceWrapper.getInstance().getResource(avatarPath);
				byte[] pngByte = ResourceWrapper.getInstance().getResource(pngPath);
				String folderPath = getStorageDirectory() + File.separator + "Users" + File.separator + account;
				File avaFile = new File(folderPath, "avatar.json");
				if (!avaFile.exists()) {
					avaFile.createNewFile();
				} else {
					// An existing file is removed first; the FileOutputStream below then creates a
					// fresh one.
					deleteFile(avaFile);
				}
				OutputStream aoutSream = null;
				aoutSream = new FileOutputStream(avaFile);
				try {
					aoutSream.write(avatarByte);
					aoutSream.flush();
				} finally {
					aoutSream.close();
				}

				File pngFile = new File(folderPath, "avatar.png");
				if (!pngFile.exists()) {
					pngFile.createNewFile();
				} else {
					deleteFile(pngFile);
				}
				OutputStream poutSream = null;
				poutSream = new FileOutputStream(pngFile);
				try {
					poutSream.write(pngByte);
					poutSream.flush();
				} finally {
					poutSream.close();
				}
			}
		} catch (IOException e) {
			// IO and JSON errors are only logged or printed, and the method returns true in every
			// case that reaches the end.
			LogHelper.e(TAG, "Failed copyUsersAssert", e);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	public void copyConfigFile(){
		String configPath = "wecomicsnetconfignew.json";
		byte[] configbyte = ResourceWrapper.getInstance().getResource(configPath);
		if(configbyte == null){
			LogHelper.e("INIT", "Failed read config");
		}else{
			// The bytes are decoded with the platform default charset and stored under the
			// "config" key in SharedSettingUtil.
			String configString = new String(configbyte);
			SharedSettingUtil.setString("config", configString);
		}
	}

	public boolean copyLDBAsset() {
		boolean result = false;

		// The copy itself is delegated to ComicsDBMgr; this method only converts the outcome into
		// a logged boolean.
		boolean copyresult = ComicsDBMgr.getInstance().copyAll();
		if (!copyresult) {
			LogHelper.e(TAG, "copy failed!");
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * copy folder to specified path
	 * 
	 * @param sourceDir
	 * @param targetDir
	 */
	public void copyDirectiory(String sourceDir, String targetDir) throws IOException {
		// mkdirs creates the whole target chain. Files are copied, and subdirectories recurse with
		// "/"-joined source and target paths.
		new File(targetDir).mkdirs();
		File[] file = (new File(sourceDir)).listFiles();
		for (int i = 0; i < file.length; i++) {
			if (file[i].isFile()) {
				File sourceFile = file[i];
				File targetFile = new File(new File(targetDir).getAbsolutePath() + File.separator + file[i].getName());
				copyFile(sourceFile, targetFile);
			}

			if (file[i].isDirectory()) {
				String dir1 = sourceDir + "/" + file[i].getName();
				String dir2 = targetDir + "/" + file[i].getName();
				copyDirectiory(dir1, dir2);
			}
		}
	}

	/**
	 * copy file, an accurate file path must be specified
	 * 
	 * @param sourceFile
	 * @param targetFile
	 */
	public void copyFile(File sourceFile, File targetFile) throws IOException {
		BufferedInputStream inBuff = null;
		BufferedOutputStream outBuff = null;
		try {
			// open the inputStream and Outputstream
			inBuff = new BufferedInputStream(new FileInputStream(sourceFile));
			outBuff = new BufferedOutputStream(new FileOutputStream(targetFile));
			// buffer
			byte[] b = new byte[1024 * 5];
			int len;
			while ((len = inBuff.read(b)) != -1) {
				outBuff.write(b, 0, len);
			}
			// flush the stream
			outBuff.flush();
		} finally {
			// close the buffered stream
			if (inBuff != null) {
				inBuff.close();
			}
			if (outBuff != null) {
				outBuff.close();
			}
		}
	}

	/**
	 * copy stream
	 * 
	 * @param in
	 * @param out
	 * @throws IOException
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		// Neither stream is closed here; the caller owns both.
		byte[] buffer = RequestManager.getByteBuffer(1024);
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		RequestManager.returnByteBuffer(buffer);
	}

	public boolean isInteger(String value) {
		boolean isInt = false;
		try {
			// For example, "42" gives true, while "4.2", "3000000000" (out of int range) and null
			// all give false, because each makes parseInt throw NumberFormatException.
			Integer.parseInt(value);
			isInt = true;
		} catch (NumberFormatException e) {
		}
		return isInt;
	}

	public String getUserAvatarPath(String id) {
		return getUserAvatarPath(id, null);
	}

	/**
	 * 获取用户的头像地址
	 * 
	 * @param id1
	 * @param id2
	 */
	public String getUserAvatarPath(String id1, String id2) {
		// ("abc", null) gives "Users/abc"; ("abc", "def") gives "Users/abc/def". The result is
		// relative to the root.
		String path = "Users" + File.separator + id1;
		if (id2 != null) {
			path += File.separator + id2;
		}
		return path;
	}

	public void saveUserAvatar(AvatarData avatarData, String id) {
		saveUserAvatar(avatarData, id, null);
	}

	/**
	 * 保存用户的头像,其相对地址和系统保持一致
	 * 
	 * @param avatarData
	 */
	public void saveUserAvatar(AvatarData avatarData, String id1, String id2) {
		String path = getUserAvatarPath(id1, id2);
		// Because createFolder makes one level, Users/id1 must already exist when id2 is given.
		createFolder(path);
		saveAvatar(avatarData, path + File.separator + "avatar.json");
	}

	private void saveAvatar(AvatarData avatarData, String path) {
		String json = ResourceUtil.avatarToJson(avatarData);
		// createFile replaces any existing avatar.json.
		createFile(path, json);
	}

	public AvatarData getUserAvarar(String id1, String id2) {
		String path = getUserAvatarPath(id1, id2) + File.separator + "avatar.json";
		// A missing file gives null, which is returned without parsing.
		String json = getFile(path);
		AvatarData avatarData = null;
		if (json == null) {
			return avatarData;
		}
		avatarData = ResourceUtil.parseJson(json);
		return avatarData;
	}

	public Bitmap getUserIcon(String id, int inSampleSize) {
		return getUserIcon(id, null, inSampleSize);
	}

	public Bitmap getUserIcon(String id1, String id2, int inSampleSize) {
		String path = getUserAvatarPath(id1, id2) + File.separator + "avatar.png";
		// Returns null when avatar.png is missing or cannot be decoded.
		Bitmap result = getBitmap(path, inSampleSize);
		return result;
	}

	public String generateExportPath(boolean isJPG) {
		Date now = new Date(System.currentTimeMillis());
		// Uses local time from the Date getters, with a 1-based month and unpadded fields; for
		// example, 9:05:03 becomes 9_5_3. Two exports within the same second get the same name.
		String now_str = "" + (now.getYear() + 1900) + "Y" + (now.getMonth() + 1) + "M" + now.getDate() + "D" + now.getHours() + "_" + now.getMinutes() + "_"
				+ now.getSeconds();
		String path = "NieNie/" + now_str + (isJPG ? ".jpg" : ".png");
		return path;
	}

	public boolean purgeUserDir(String id1, String id2) {
		String path = getRealPath(getUserAvatarPath(id1, id2));
		File dest = new File(path);
		// Only an existing directory is deleted; anything else returns false.
		if (dest.exists() && dest.isDirectory()) {
			return deleteFile(dest);
		}

		return false;
	}

	public void firstInstallOperate() {
		String ldbPath = getStorageDirectory() + File.separator + "Atlas/ldb";
		File ldbFile = new File(ldbPath);
		if (ldbFile.exists()) {
			LogHelper.e("DEBUG", "delete ldb file...");
			// A failed deletion is only logged; the caller is not told.
			boolean result = deleteFile(ldbFile);
			// 删除不成功
			if (!result) {
				LogHelper.e("DEBUG", "delete ldb file failed");
			}
		}
	}

}
