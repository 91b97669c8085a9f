/*
 * A lazily created singleton that hands out reusable bitmaps. It has two stores: a cache keyed by
 * size, config and tag, and per-position bitmap arrays whose layout depends on the current tag.
 * setBitmapTag rebuilds the arrays through setArray, which always calls release first. ICON_BUFFER
 * allocates every icon bitmap up front, while ACTION_BUFFER only sizes its array, and
 * requestActionBitmap fills the slots on demand. A separate slot holds one photo bitmap until
 * releasePhotoImage recycles it.
 */
package air.mobi.xy3d.comics.bitmapmanager;

import air.mobi.xy3d.comics.comics.ComicsMgr;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.photo.Actions;
import air.mobi.xy3d.comics.render.RenderConst;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

// 描述：提供可重用Bitmap对象的管理
public final class BitmapManager {

    public static final int SQUARE_IMAGE_REUSE_COUNT = 3;
    public static final int PERSONAL_IMAGE_REUSE_COUNT = 7;
    public static int COMIC_THUMB_REUSE_COUNT = 8;
    public static int COMIC_THUMB_REUSE_COUNT_REAL = 16;
    private static final String TAG = BitmapManager.class.getSimpleName();
    private static BitmapManager sInstance;
    /**
     * Static, but created in initialize, so it exists only after getInstance has run once.
     */
    private static ConcurrentHashMap<String, Bitmap> mReuseBitmapCache;
    private Bitmap[] comic_cache_bitmaps;
    private Bitmap[] comic_thumb_bitmaps;
    private ArrayList<Bitmap> avatar_test_bitmaps;
    private volatile BITMAPTAG mbitmapTag;
    private volatile Bitmap mPhotoImageCache;

    /**
     * Synchronized so that only one instance is created and initialized. Initialization sets the
     * BUFFER tag, which allocates nothing because no array exists yet and BUFFER falls to the
     * default branch.
     */
    public static synchronized BitmapManager getInstance() {
        if (sInstance == null) {
            sInstance = new BitmapManager();
            sInstance.initialize();
        }
        return sInstance;
    }

    private BitmapManager() {

    }

    private void initialize() {
        mReuseBitmapCache = new ConcurrentHashMap<String, Bitmap>();
        avatar_test_bitmaps = new ArrayList<Bitmap>();
        setBitmapTag(BITMAPTAG.BUFFER);
    }

    /**
     * The index is ignored. Each call creates a new half-size comic bitmap, which is neither
     * cached nor added to avatar_test_bitmaps.
     */
    public Bitmap requireAvatarTestBitmap(int index) {
        Bitmap bitmap;
        bitmap = Bitmap.createBitmap(RenderConst.getkComicWidth() / 2, RenderConst.getkComicHeight() / 2, Bitmap.Config.ARGB_8888);
        return bitmap;

    }

    /**
     * The key joins the parts, so 200, 200, ARGB_8888 and BUFFER give "200_200_ARGB_8888_BUFFER".
     * Every caller using the same key gets the same Bitmap instance. A recycled entry is replaced
     * with a new bitmap, and a non-positive width or height returns null.
     */
    public synchronized Bitmap getReuseBitmap(BITMAPTAG tag, int width, int height, Bitmap.Config config) {
        Bitmap bitmap = null;
        if (width > 0 && height > 0) {
            String key = String.valueOf(width) + "_" + String.valueOf(height) + "_" + config + "_" + tag;
            if (mReuseBitmapCache.containsKey(key)) {
                bitmap = mReuseBitmapCache.get(key);
                if (bitmap.isRecycled()) {
                    bitmap = Bitmap.createBitmap(width, height, config);
                    mReuseBitmapCache.put(key, bitmap);
                }

            } else {
                bitmap = Bitmap.createBitmap(width, height, config);

                mReuseBitmapCache.put(key, bitmap);
            }
        } else {
            LogHelper.d(TAG, "bimap null");
        }
        return bitmap;
    }

    public void recycleBitmap(BITMAPTAG tag, Bitmap bitmap) {
    }

    /**
     * Setting the same tag again returns early, so the arrays are not rebuilt and the cache is not
     * cleared.
     */
    public void setBitmapTag(BITMAPTAG tag) {
        if (mbitmapTag == tag) {
            return;
        }

        LogHelper.d("comicview5", "set bitmap tag: " + tag);

        mbitmapTag = tag;
        try {
            setArray();
        }
        catch (Throwable e) {
            // 内存不足时先回收再重试一次
            System.gc();
            // The tag has already changed by this point, even if both attempts fail.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            try{setArray();}catch (Throwable ex){ex.printStackTrace();}
        }
    }
    private void setArray() throws Throwable
    {
        release();
        Bitmap.Config config8888 = Bitmap.Config.ARGB_8888;
        switch (mbitmapTag) {

            case ACTION_BUFFER:

                // Only the array is sized to the action count. Its slots stay null until
                // requestActionBitmap fills them.
                comic_cache_bitmaps = new Bitmap[Actions.getInstance().mActions.size()];

                break;
            case ICON_BUFFER:

                // Allocates a 100x100 thumb and a 200x200 bitmap for each icon. For 10 icons that
                // is 10 × (40,000 + 160,000) = 2,000,000 bytes.
                comic_thumb_bitmaps = new Bitmap[ComicsMgr.getTotalIconCount()];


                comic_cache_bitmaps = new Bitmap[ComicsMgr.getTotalIconCount()];
                for (int i = 0; i < ComicsMgr.getTotalIconCount(); i++) {
                    comic_thumb_bitmaps[i] = Bitmap.createBitmap(100, 100, config8888);
                    comic_cache_bitmaps[i] = Bitmap.createBitmap(200, 200, config8888);
                }
                break;

            default:
                break;
        }

    }

    public void release() {
        // Nothing is cleared unless at least one array exists. The reuse cache is cleared only in
        // that case as well.
        if (comic_thumb_bitmaps == null && comic_cache_bitmaps == null) {
            return;
        }
        // Bitmaps are not recycled here. The references are dropped and System.gc is requested.
        for (int i = 0; comic_thumb_bitmaps != null && i < comic_thumb_bitmaps.length; i++) {

            comic_thumb_bitmaps[i] = null;

            if (comic_cache_bitmaps != null && i < comic_cache_bitmaps.length)
                comic_cache_bitmaps[i] = null;

        }
        comic_thumb_bitmaps = null;
        comic_cache_bitmaps = null;
        mReuseBitmapCache.clear();
        avatar_test_bitmaps.clear();
        System.gc();
    }

    /**
     * Returns the 200x200 entry, and only under ICON_BUFFER with an in-range position. Otherwise
     * it returns null. The thumb array is never handed out here.
     */
    public Bitmap requestIconBitmap(int position) {
        LogHelper.d("DEBUG", "position: " + position);


        if (mbitmapTag == BITMAPTAG.ICON_BUFFER && position >= 0 && position < ComicsMgr.getTotalIconCount()) {
            Bitmap tmpBitmap = comic_cache_bitmaps[position];
            return tmpBitmap;
        }

        return null;
    }


    /**
     * Under ACTION_BUFFER, returns a 200x200 bitmap per position, created on first use or after
     * recycling and reused afterwards. Any other tag or an out-of-range position gives null.
     */
    public Bitmap requestActionBitmap(int position) {
        Bitmap tmpBitmap = null;
        if (mbitmapTag == BITMAPTAG.ACTION_BUFFER && position >= 0 && position < Actions.getInstance().mActions.size()) {
            // release() drops the array but keeps the tag, so it is sized again here.
            if (comic_cache_bitmaps == null) {
                comic_cache_bitmaps = new Bitmap[Actions.getInstance().mActions.size()];
            }
            tmpBitmap = comic_cache_bitmaps[position];
            if (tmpBitmap == null || tmpBitmap.isRecycled()) {
                tmpBitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
                comic_cache_bitmaps[position] = tmpBitmap;
            }
        }
        return tmpBitmap;
    }


    public enum BITMAPTAG {
        COMIC_SRC, BUFFER, COMIC_THUMB_BIG, AVATAR_MGR, ACTION_BUFFER, ICON_BUFFER, SMALL_ICON_BUFFER, EDIT_BUFFER, CAMERA_BUFFER
    }


    public Bitmap getmPhotoImageCache() {
        return mPhotoImageCache;
    }

    public void setmPhotoImageCache(Bitmap mPhotoImageCache) {
        this.mPhotoImageCache = mPhotoImageCache;
    }

    /**
     * Recycles the held photo bitmap unless it is already recycled, then clears the slot.
     */
    public void releasePhotoImage(){
        if(mPhotoImageCache != null){
            if (!mPhotoImageCache.isRecycled())
                mPhotoImageCache.recycle();
            mPhotoImageCache = null;
        }
    }
}
