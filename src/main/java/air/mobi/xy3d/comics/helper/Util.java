package air.mobi.xy3d.comics.helper;

import air.mobi.xy3d.comics.CommicApplication;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;

public class Util {

	public enum MYTHREAD_PRIORITY {
		RENDER, LOAD, DOWNLOAD, OTHER
	}

	/**
	 * Last result of the server reachability check (NETWORK_OK / NETWORK_BAD). Starts true so the
	 * app works before the first check answers.
	 */
	private static volatile boolean sNetState = true;

	public static void setThreadPriority(MYTHREAD_PRIORITY priority) {
		switch (priority) {
		case RENDER:
			Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
			break;
		case LOAD:
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND + Process.THREAD_PRIORITY_MORE_FAVORABLE);
			break;
		case DOWNLOAD:
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			break;
		default:
			Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
			break;
		}
	}

	public static void setNetState(boolean ok) {
		sNetState = ok;
	}

	/**
	 * A connection is up, whether or not the server answered.
	 */
	public static boolean isNetworkOpen(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * A connection is up and the last reachability check passed.
	 */
	public static boolean isNetworkAvailable(Context context) {
		return isNetworkOpen(context) && sNetState;
	}

	public static boolean isWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isTextEmpty(String text) {
		return text == null || text.trim().length() == 0;
	}

	public static boolean compareString(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	// QQ numbers: 5 to 11 digits, no leading 0
	public static boolean isVaildForQQ(String text) {
		return text != null && text.matches("[1-9]\\d{4,10}");
	}

	// mainland mobile numbers: 11 digits starting with 13x..19x
	public static boolean isValidForPhoneNum(String text) {
		return text != null && text.matches("1[3-9]\\d{9}");
	}

	/**
	 * Days from firstTs to nowTs, both in Timestamp.toString() form. 0 when firstTs is unknown.
	 */
	public static double calculateDays(String nowTs, String firstTs) {
		if (firstTs == null) {
			return 0;
		}
		long diff = Timestamp.valueOf(nowTs).getTime() - Timestamp.valueOf(firstTs).getTime();
		return diff / (24.0 * 60 * 60 * 1000);
	}

	public static void scanPhotos(String path, Context context) {
		MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
	}

	public static String getDataMD5String(byte[] data) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				sb.append(Character.forDigit((b >> 4) & 0xf, 16));
				sb.append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}
	}

	public static void clearBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.eraseColor(Color.TRANSPARENT);
		}
	}

	/**
	 * Draws src scaled into dst (whose config the caller chose) and returns dst.
	 */
	public static Bitmap convert8888to565(Bitmap src, Bitmap dst, String tag) {
		dst.eraseColor(Color.TRANSPARENT);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		new Canvas(dst).drawBitmap(src, null, new Rect(0, 0, dst.getWidth(), dst.getHeight()), paint);
		return dst;
	}

	/**
	 * A new bitmap of src's size with its corners rounded by radius; null for no src (callers check the result).
	 */
	public static Bitmap toRoundCorner(Bitmap src, int radius) {
		if (src == null) {
			return null;
		}
		Bitmap output = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		drawRounded(src, output, new float[] { radius, radius, radius, radius, radius, radius, radius, radius });
		return output;
	}

	/**
	 * Draws src scaled into dst with all four corners rounded; radius 0 draws it square.
	 */
	public static void toRoundCorner(Bitmap src, Bitmap dst, int radius) {
		drawRounded(src, dst, new float[] { radius, radius, radius, radius, radius, radius, radius, radius });
	}

	/**
	 * Draws src scaled into dst with only the two top corners rounded.
	 */
	public static void toTopRoundCorner(Bitmap src, Bitmap dst, int radius) {
		drawRounded(src, dst, new float[] { radius, radius, radius, radius, 0, 0, 0, 0 });
	}

	private static void drawRounded(Bitmap src, Bitmap dst, float[] radii) {
		BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Matrix matrix = new Matrix();
		matrix.setScale((float) dst.getWidth() / src.getWidth(), (float) dst.getHeight() / src.getHeight());
		shader.setLocalMatrix(matrix);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		paint.setShader(shader);
		Path path = new Path();
		path.addRoundRect(new RectF(0, 0, dst.getWidth(), dst.getHeight()), radii, Path.Direction.CW);
		new Canvas(dst).drawPath(path, paint);
	}

	/**
	 * Decodes the file at path. With w and h above 0 it is subsampled and then scaled to exactly w
	 * by h; 0, 0 keeps the full size. Null when the file cannot be decoded.
	 */
	public static Bitmap decodeBitmap(String path, int w, int h) {
		if (w <= 0 || h <= 0) {
			return BitmapFactory.decodeFile(path);
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		options.inSampleSize = Math.max(1, Math.min(options.outWidth / w, options.outHeight / h));
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap != null && (bitmap.getWidth() != w || bitmap.getHeight() != h)) {
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
			if (scaled != bitmap) {
				bitmap.recycle();
			}
			bitmap = scaled;
		}
		return bitmap;
	}

	/**
	 * {width, height} of a drawable resource, read from its bounds only.
	 */
	public static int[] getBitmapSize(int resId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(CommicApplication.getContext().getResources(), resId, options);
		return new int[] { options.outWidth, options.outHeight };
	}

	/**
	 * Brightens the colours: the flash drawn over a button while it is pressed.
	 */
	public static float[] getSplarshMatrix() {
		return new float[] {
				1, 0, 0, 0, 60,
				0, 1, 0, 0, 60,
				0, 0, 1, 0, 60,
				0, 0, 0, 1, 0 };
	}

	/**
	 * Grey and dimmed: a tab item that is not selected.
	 */
	public static float[] getTabItemColorMatrix() {
		return new float[] {
				0.213f, 0.715f, 0.072f, 0, 0,
				0.213f, 0.715f, 0.072f, 0, 0,
				0.213f, 0.715f, 0.072f, 0, 0,
				0, 0, 0, 0.6f, 0 };
	}
}
