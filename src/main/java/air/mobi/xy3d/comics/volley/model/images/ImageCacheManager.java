package air.mobi.xy3d.comics.volley.model.images;

import air.mobi.xy3d.comics.volley.model.RequestManager;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.toolbox.ImageLoader;

/**
 * Holds the app-wide ImageLoader and its cache. init may be called again; it replaces both.
 */
public class ImageCacheManager {

	public enum CacheType {
		MEMORY
	}

	private static ImageCacheManager mInstance;

	private ImageLoader mImageLoader;
	private ImageCacheExtent mImageCache;

	public static synchronized ImageCacheManager getInstance() {
		if (mInstance == null) {
			mInstance = new ImageCacheManager();
		}
		return mInstance;
	}

	/**
	 * uniqueName, compressFormat and quality describe a disk cache; a MEMORY cache only uses
	 * cacheSize (bytes).
	 */
	public void init(Context context, String uniqueName, int cacheSize, Bitmap.CompressFormat compressFormat,
			int quality, CacheType type) {
		switch (type) {
		case MEMORY:
			mImageCache = new BitmapLruImageCache(cacheSize);
			break;
		}
		mImageLoader = new ImageLoader(RequestManager.getRequestQueue(context), mImageCache);
	}

	public ImageLoader getImageLoader() {
		return mImageLoader;
	}
}
