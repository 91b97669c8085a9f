package air.mobi.xy3d.comics.store;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.volley.model.images.BitmapLruImageCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * ImageLoader for the store screens, with its own in-memory cache: a bitmap already in it is
 * answered at once (isImmediate).
 */
public class VolleyRequsetMgr {

    private static final int CACHE_SIZE = 8 * 1024 * 1024;

    private static VolleyRequsetMgr instance;

    private ImageLoader mImageLoader;

    private VolleyRequsetMgr() {
        mImageLoader = new ImageLoader(CommicApplication.getHttpQueue(), new BitmapLruImageCache(CACHE_SIZE));
    }

    public static synchronized VolleyRequsetMgr getInstance() {
        if (instance == null) {
            instance = new VolleyRequsetMgr();
        }
        return instance;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
