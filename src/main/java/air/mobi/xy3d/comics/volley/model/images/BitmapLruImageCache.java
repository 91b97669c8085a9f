/*
 * Each ImageCacheExtent method forwards to the matching LruCache call, with the image URL as key.
 */
package air.mobi.xy3d.comics.volley.model.images;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * In-memory image cache for Volley's ImageLoader, bounded by the bytes of the bitmaps it holds.
 */
public class BitmapLruImageCache extends LruCache<String, Bitmap> implements ImageCacheExtent {

	public BitmapLruImageCache(int maxSizeBytes) {
		super(maxSizeBytes);
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		// Counting bytes makes maxSizeBytes a memory bound; a 100x100 ARGB_8888 bitmap counts as
		// 40000.
		return value.getByteCount();
	}

	@Override
	public Bitmap getBitmap(String url) {
		return get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}

	@Override
	public void clearCache() {
		evictAll();
	}

	@Override
	public long getSize() {
		// This total is in bytes, because sizeOf returns bytes.
		return size();
	}

	@Override
	public Bitmap removeBitmap(String key) {
		return remove(key);
	}
}
