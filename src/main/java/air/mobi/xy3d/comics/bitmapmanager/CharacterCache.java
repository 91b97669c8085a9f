/*
 * Keeps character bitmaps in an LRU memory cache and records each entry's load status (null,
 * thumbnail or complete) in a parallel map. The cache is limited to a tenth of the maximum heap,
 * measured in bitmap bytes. Its removal hook drops an entry's status, so the two maps stay in
 * step, and getCacheStatus reports -1 for anything not cached. Static helpers create blank 200x200
 * and 400x400 bitmaps.
 */
package air.mobi.xy3d.comics.bitmapmanager;

import air.mobi.xy3d.comics.log.LogHelper;

import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;

import java.util.concurrent.ConcurrentHashMap;

public class CharacterCache {


    public final static int STATUS_NULL = 0;

    public final static int STATUS_THUMB = 1;

    public final static int STATUS_COMPLETE = 2;
    private final static String TAG = CharacterCache.class.getSimpleName();


    private LruCache<String, Bitmap> mMemoryCache;
    private ConcurrentHashMap<String, Integer> mCharacterStatusMap;//缓存状态

    public CharacterCache() {
        long maxMemory = Runtime.getRuntime().maxMemory();
        // The budget is in bytes, because sizeOf counts bytes. With a 256 MB heap the cache holds
        // about 25.6 MB.
        int cacheSize = (int) (maxMemory / 10);

        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {

                // Row bytes times height, so a 200x200 RGB_565 bitmap counts 400 × 200 = 80,000.
                return value.getRowBytes() * value.getHeight();
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                LogHelper.e(TAG, "entryRemoved key: " + key);
                // Any removal, including eviction, drops the status, so getCacheStatus reports -1
                // for it. A replacement keeps the status that was just stored.
                if (newValue == null) {
                    mCharacterStatusMap.remove(key);
                }
                super.entryRemoved(evicted, key, oldValue, newValue);

            }
        };
        mCharacterStatusMap = new ConcurrentHashMap<String, Integer>();
    }

    public void addBitmapToMemoryCache(String characterId, Bitmap bitmap,
                                       int status) {
        LogHelper.i(TAG, "addBitmapToMemoryCache key: " + characterId + " status: " + status);

        if (bitmap == null) {
            return;
        }
        // The status is stored before the bitmap. When the put replaces an existing key,
        // entryRemoved sees a non-null new value and leaves this status alone. Entries evicted to
        // make room lose their status. A bitmap bigger than the whole budget is evicted at once,
        // and its status goes with it.
        mCharacterStatusMap.put(characterId, status);
        mMemoryCache.put(characterId, bitmap);
    }

    public Bitmap getBitmapFromMemCache(String characterId) {
        LogHelper.d(TAG,"getBitmapFromMemCache: " + characterId);

        return mMemoryCache.get(characterId);
    }

    /**
     * Returns -1 for an id with no recorded status.
     */
    public int getCacheStatus(String characterId) {
        return mCharacterStatusMap.get(characterId) != null ? mCharacterStatusMap.get(characterId) : -1;
    }
    
    public static Bitmap getNewBitmap()
    {
        Bitmap.Config config = Bitmap.Config.RGB_565;
        // API level 16 gets ARGB_8888 (4 bytes per pixel), while other levels get RGB_565 (2
        // bytes).
        if (Build.VERSION.SDK_INT == 16) {
            config = Bitmap.Config.ARGB_8888;
        }
        return Bitmap.createBitmap(200, 200, config);
    }
    public static Bitmap getNewBitmap8()
    {
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        return Bitmap.createBitmap(400, 400, config);
    }

    public void clean() {
        // Each eviction goes through entryRemoved, so every status is cleared as well.
        mMemoryCache.evictAll();
    }

}
