/*
 * Static JNI bridge between Java callers and native avatar-rendering, animation and image-decoding
 * code loaded when the class initialises. avatar_init registers a ResourceHandler that native code
 * reaches back through _onNativeReadResource, and avatar_uninit drops that handler and the draw
 * bitmap. Connectors travel as Avatar_con objects wrapping an int handle, and each connector call
 * is skipped when that handle is 0. Booleans cross the boundary as 1 or 0 and enums as their
 * ordinal. Saved bitmaps are addressed by an int ticket shared by save_bitmap, restore_bitmap and
 * delete_bitmap.
 */
package mobi.privevik;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.io.File;
import java.nio.ByteBuffer;

public class LibAvatar {
	private static ResourceHandler mHandler = null;
	private static boolean mInited = false;
	private static Bitmap mBuffer = null;

	enum ERRORCODES {
		ERROR_NO_ERR,
		INVALID_AVATAR_CON
	};

	/**
	 * Supplies raw bytes for a resource name on behalf of native code; returning null passes null
	 * back to the native caller.
	 */
	public static interface ResourceHandler {
		public byte[] getResource(String name);
	};

	static {
		// Libraries load in this listed order, and if one is missing, loadLibrary throws
		// UnsatisfiedLinkError, the later ones are not loaded and class initialisation fails.
		System.loadLibrary("gnustl_shared");
		System.loadLibrary("std");
		System.loadLibrary("regexp");
		System.loadLibrary("zlib");
		System.loadLibrary("ApplicationMain");
		System.loadLibrary("lime");
	}

	private static native int native_avatar_init(Context c, String path);
	private static native int native_avatar_set_draw_buffer(Bitmap dst, float screenWidth, int msaaSamples);
	private static native void native_avatar_reload_config(String path);
	private static native int native_avatar_uninit();
	private static native int native_avatar_con_create(String json, int type);
	private static native void native_avatar_con_release(int ptr);
	private static native void native_avatar_con_set(int ptr, String key, String json, int type);
	private static native void native_avatar_con_push(int ptr, String json);
	private static native void native_avatar_con_remove(int ptr, String key);
	private static native void native_avatar_con_clear(int ptr);
	private static native void native_avatar_con_size(int ptr, int onlyHead, float[] outSize);
	private static native int native_avatar_con_render(int ptr, int cleanBG, float x, float y, float scaleX, float scaleY, int angle, int onlyHead, int makeItGray, int preRender);
	private static native void native_avatar_clear_cache();
	private static native int native_get_animation_lib_version();
	private static native int native_animation_set_avatar_count(int count);
	private static native int native_animation_set_datasource(String zpkpath);
	private static native int native_animation_get_total_frame_count();
	private static native int native_animation_setup_avatar(int connectorPtr, int index);
	private static native int native_animation_render(int index, float x, float y, float scaleX, float scaleY, int angle, int selected, int preAlpha);
	private static native int native_get_png_info_path(String path, ByteBuffer buffer);
	private static native int native_get_png_info_array(byte[] buffer, ByteBuffer temp);
	private static native int native_get_jpeg_info_path(String path, ByteBuffer buffer);
	private static native int native_get_jpeg_info_array(byte[] buffer, ByteBuffer temp);
	private static native int native_decode_png_path(String path, Bitmap dst, ByteBuffer temp, int scale, int color_format);
	private static native int native_decode_png_array(byte[] buffer, Bitmap dst, ByteBuffer temp, int scale, int color_format);
	private static native int native_decode_jpeg_path(String path, Bitmap dst, ByteBuffer temp, int scale, int color_format);
	private static native int native_decode_jpeg_array(byte[] buffer, Bitmap dst, ByteBuffer temp, int scale, int color_format);
	private static native int native_save_bitmap(Bitmap bitmap, int ticket);
	private static native int native_restore_bitmap(Bitmap bitmap, int ticket);
	private static native int native_delete_bitmap(int ticket);

	public static native String avatar_last_err();

	public static void testinit()
	{
		
		
		
	}
	
	public static int avatar_init(Context c, ResourceHandler handler, String path) {
		int ret = -1;
		// Returns -1 without calling native code when mInited is set; otherwise the handler is
		// stored before the native call, so it is in place while native init runs.
		if (!mInited) {
			mHandler = handler;
			ret = native_avatar_init(c, path);
		}
		return ret;
	}

	// Called from native code to load a resource through the registered handler.
	private static byte[] _onNativeReadResource(String name) {
		byte[] result = null;
		if (mHandler != null) {
			result = mHandler.getResource(name);
		}
		return result;
	}

	private static SurfaceTexture mSurfaceTexture = null;
	private static Surface mSurface = null;
	private static Surface _onNativeInitGLES(String vs, int size)
	{
		return mSurface;
	}

	public static int avatar_set_draw_buffer(Bitmap dst, float screenDPI, int msaaSamples) {
		int result = -1;
		// A null, immutable, recycled or alpha-less bitmap gets -1 and no native call; mBuffer
		// keeps a Java reference to the accepted bitmap until avatar_uninit clears it.
		if (dst != null && dst.isMutable() && !dst.isRecycled() && dst.hasAlpha()) {
			result = native_avatar_set_draw_buffer(dst, screenDPI, msaaSamples);
			mBuffer = dst;
		}
		return result;
	}

	public static void avatar_reload_config(String path) {
		native_avatar_reload_config(path);
	}

	public static void avatar_clear_cache() {
		native_avatar_clear_cache();
	}

	public static int avatar_uninit() {
		// The native uninit runs first, and the static references are dropped afterwards whatever
		// it returns.
		int ret = native_avatar_uninit();
		mBuffer = null;
		mHandler = null;
		return ret;
	}

	public enum ObjectType {
		TINT, TBOOL, TFLOAT, TSTRING, TOBJECT
	};

	public static Avatar_con avatar_con_create(String json, boolean onlyHead) {
		int handler = native_avatar_con_create(json, onlyHead? 1: 0);
		// A native handle of 0 is reported as null, so callers receive an Avatar_con only for a
		// nonzero handle.
		return handler == 0? null : new Avatar_con(handler);

	}

	public static void avatar_con_release(Avatar_con con) {
		// Zeroing mPtr after release makes a second release, and any later call with this
		// Avatar_con, a no-op on the native side; a null con throws NullPointerException.
		if (con.mPtr != 0) {
			native_avatar_con_release(con.mPtr);
			con.mPtr = 0;
		}
	}

	public static void avatar_con_set(Avatar_con con, String name, String value,
			ObjectType type) {
		if (con.mPtr != 0) {
			// ordinal() sends the enum position (TINT 0, TBOOL 1, TFLOAT 2, TSTRING 3, TOBJECT 4),
			// so reordering ObjectType changes the values native code receives.
			native_avatar_con_set(con.mPtr, name, value, type.ordinal());
		}
	}

	public static void avatar_con_push(Avatar_con con, String obj) {
		if (con.mPtr != 0) {
			native_avatar_con_push(con.mPtr, obj);
		}
	}

	public static void avatar_con_remove(Avatar_con con, String name) {
		if (con.mPtr != 0) {
			native_avatar_con_remove(con.mPtr, name);
		}
	}

	public static void avatar_con_clear(Avatar_con con) {
		if (con.mPtr != 0) {
			native_avatar_con_clear(con.mPtr);
		}
	}

	public static void avatar_con_size(Avatar_con con, boolean onlyHead, float[] sizeArray) {
		if (con.mPtr != 0) {
			// Native code fills the caller-supplied sizeArray, which is left untouched when the
			// handle is already 0.
			native_avatar_con_size(con.mPtr, onlyHead? 1: 0, sizeArray);
		}
	}

	public static int avatar_con_render(Avatar_con con, boolean onlyHead, float x,
			float y, float scaleX, float scaleY, int angle,
			boolean clearBuffer, boolean hasSelected, boolean usePreAlpha) {
		int result = -1;
		// Booleans become 1 or 0 and are passed positionally after angle; -1 is returned when the
		// connector is released.
		if (con.mPtr != 0) {
			result = native_avatar_con_render(con.mPtr, onlyHead? 1: 0, x, y, scaleX, scaleY, angle,
					clearBuffer? 1: 0, hasSelected? 1: 0, usePreAlpha? 1: 0);
		}
		return result;
	}

	public static int get_animation_lib_version() {
		return native_get_animation_lib_version();
	}
	public static int animation_set_avatar_count(int count) {
		return native_animation_set_avatar_count(count);
	}
	public static int animation_set_datasource(String path) {
		return native_animation_set_datasource(path);
	}
	public static int animation_get_total_frame_count() {
		return native_animation_get_total_frame_count();
	}
	public static int animation_setup_avatar(Avatar_con con, int index) {
		int result = -1;
		// Returns -1 without a native call for a released connector.
		if (con.mPtr != 0) {
			result = native_animation_setup_avatar(con.mPtr, index);
		}
		return result;
	}
	public static int animation_render(int index, float x, float y, float scaleX, float scaleY, int angle, int selected, boolean usePreAlpha) {
		// selected is passed through as given, and only usePreAlpha is converted to 1 or 0.
		return native_animation_render(index, x, y, scaleX, scaleY, angle, selected, usePreAlpha? 1: 0);
	}

	public static int[] get_png_info(String path) {
		int[] result = null;
		File f = new File(path);
		// A missing file yields null with no native call.
		if (f.exists()) {
			ByteBuffer mByteBuffer = getByteBuffer();
			int png_info = native_get_png_info_path(path, mByteBuffer);
			// A negative native result means failure; otherwise the value is packed, and for
			// 0x01E00140 the result is {480, 320, 1}: bits 16-30 give 480, bits 0-14 give 320, and
			// the third slot is fixed at 1.
			if (png_info >= 0) {
				result = new int[3];
				result[0] = (png_info & 0x7FFF0000) >> 16;
				result[1] = png_info & 0x00007FFF;
				result[2] = 1;
			}
		}
		return result;
	}

	public static int[] get_png_info(byte[] data) {
		int[] result = null;
		// Null or empty data yields null; the packed result is split the same way as in the path
		// overload.
		if (data != null && 0 != data.length) {
			ByteBuffer mByteBuffer = getByteBuffer();
			int png_info = native_get_png_info_array(data, mByteBuffer);
			if (png_info >= 0) {
				result = new int[3];
				result[0] = (png_info & 0x7FFF0000) >> 16;
				result[1] = png_info & 0x00007FFF;
				result[2] = 1;
			}
		}
		return result;
	}

	private static int readInt(ByteBuffer buffer, int offset) {
		return (buffer.get(offset + 3) & 0xff) << 24 | (buffer.get(offset + 2) & 0xff) << 16
				| (buffer.get(offset + 1) & 0xff) << 8 | buffer.get(offset) & 0xff;
	}

	private static ByteBuffer getByteBuffer() {
		return null;
	}

	public static boolean decode_png(String path, Bitmap dst, int scale) {
		boolean result = false;
		File f = new File(path);
		// The checks cover a missing file and a null, immutable or recycled bitmap, and any of
		// these returns false.
		if (f.exists() && dst != null && dst.isMutable() && !dst.isRecycled()) {
			int color_format = 0;
			// color_format is 1 for ARGB_8888 and 2 for RGB_565; any other config returns false
			// before the bitmap is touched.
			if (dst.getConfig() == Bitmap.Config.ARGB_8888) {
				color_format = 1;
			} else if (dst.getConfig() == Bitmap.Config.RGB_565){
				color_format = 2;
			} else {
				return result;
			}
			Canvas c = new Canvas(dst);
			// The bitmap is filled with opaque white before decoding, so pixels the decoder leaves
			// unwritten stay white; success means the native call returned 0.
			c.drawARGB(0xFF, 0xFF, 0xFF, 0xFF);
			ByteBuffer mByteBuffer = getByteBuffer();
			result = native_decode_png_path(path, dst, mByteBuffer, scale, color_format) == 0;
		}
		return result;
	}

	public static boolean decode_png(byte[] data, Bitmap dst, int scale) {
		boolean result = false;
		// The checks, color-format mapping, white fill and success test match the path overload,
		// with null or empty data also giving false.
		if (data != null && data.length != 0 && dst != null && dst.isMutable() && !dst.isRecycled()) {
			int color_format = 0;
			if (dst.getConfig() == Bitmap.Config.ARGB_8888) {
				color_format = 1;
			} else if (dst.getConfig() == Bitmap.Config.RGB_565){
				color_format = 2;
			} else {
				return result;
			}
			Canvas c = new Canvas(dst);
			c.drawARGB(0xFF, 0xFF, 0xFF, 0xFF);
			ByteBuffer mByteBuffer = getByteBuffer();
			result = native_decode_png_array(data, dst, mByteBuffer, scale, color_format) == 0;
		}
		return result;
	}

	public static int[] get_jpeg_info(String path) {
		int[] result = null;
		File f = new File(path);
		// Null cases and packed-result decoding match get_png_info(String).
		if (f.exists()) {
			ByteBuffer mByteBuffer = getByteBuffer();
			int png_info = native_get_png_info_path(path, mByteBuffer);
			if (png_info >= 0) {
				result = new int[3];
				result[0] = (png_info & 0x7FFF0000) >> 16;
				result[1] = png_info & 0x00007FFF;
				result[2] = 1;
			}
		}
		return result;
	}

	public static int[] get_jpeg_info(byte[] data) {
		int[] result = null;
		// Null cases and packed-result decoding match get_png_info(byte[]).
		if (data != null && 0 != data.length) {
			ByteBuffer mByteBuffer = getByteBuffer();
			int png_info = native_get_png_info_array(data, mByteBuffer);
			if (png_info >= 0) {
				result = new int[3];
				result[0] = (png_info & 0x7FFF0000) >> 16;
				result[1] = png_info & 0x00007FFF;
				result[2] = 1;
			}
		}
		return result;
	}

	public static boolean decode_jpeg(String path, Bitmap dst, int scale) {
		boolean result = false;
		File f = new File(path);
		// The checks, white fill, color-format mapping and 0-means-success rule match
		// decode_png(String).
		if (f.exists() && dst != null && dst.isMutable() && !dst.isRecycled()) {
			int color_format = 0;
			if (dst.getConfig() == Bitmap.Config.ARGB_8888) {
				color_format = 1;
			} else if (dst.getConfig() == Bitmap.Config.RGB_565){
				color_format = 2;
			} else {
				return result;
			}
			Canvas c = new Canvas(dst);
			c.drawARGB(0xFF, 0xFF, 0xFF, 0xFF);
			ByteBuffer mByteBuffer = getByteBuffer();
			result = native_decode_png_path(path, dst, mByteBuffer, scale, color_format) == 0;
		}
		return result;
	}

	public static boolean decode_jpeg(byte[] data, Bitmap dst, int scale) {
		boolean result = false;
		// The checks, white fill, color-format mapping and 0-means-success rule match
		// decode_png(byte[]).
		if (data != null && data.length != 0 && dst != null && dst.isMutable() && !dst.isRecycled()) {
			int color_format = 0;
			if (dst.getConfig() == Bitmap.Config.ARGB_8888) {
				color_format = 1;
			} else if (dst.getConfig() == Bitmap.Config.RGB_565){
				color_format = 2;
			} else {
				return result;
			}
			Canvas c = new Canvas(dst);
			c.drawARGB(0xFF, 0xFF, 0xFF, 0xFF);
			ByteBuffer mByteBuffer = getByteBuffer();
			result = native_decode_png_array(data, dst, mByteBuffer, scale, color_format) == 0;
		}
		return result;
	}

	public static int save_bitmap(Bitmap src) {
		// Math.random() lies in [0, 1), so the ticket ranges from 1 up to 1000001, with 0.9999999
		// rounding to 1000000 and giving 1000001.
		int ticket = (int) (1 + Math.round(Math.random() * 1000000));
		int result = native_save_bitmap(src, ticket);
		// Any nonzero native result turns the ticket into -1, which callers should treat as
		// failure rather than pass to restore_bitmap or delete_bitmap.
		if (result != 0) {
			ticket = -1;
		}
		return ticket;
	}

	public static boolean restore_bitmap(Bitmap dst, int ticket) {
		// Writes a transparent-black pixel at the origin before the native restore, which needs a
		// mutable bitmap with at least one pixel; the method returns true only when native code
		// returns 0.
		dst.setPixel(0, 0, 0);
		int result = native_restore_bitmap(dst, ticket);
		return result == 0;
	}

	public static boolean delete_bitmap(int ticket) {
		// Returns true only when native code reports 0 for the given ticket.
		int result = native_delete_bitmap(ticket);
		return result == 0;
	}
}
