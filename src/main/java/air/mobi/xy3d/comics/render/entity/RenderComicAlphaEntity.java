/*
 * Holds a comic rendered as separate layers: three background bitmaps, two avatar bitmaps, and a
 * map from avatar layer to character ids. A buffer instance receives the rendering.
 * operateAfterRender then asks ComicRenderHelper for the entity tied to the request id, copies
 * this instance's active layers and layer map into it, and stores it in the RenderMgr comic cache.
 * The copy and release methods are synchronized on the instance, and the target is marked busy
 * during the copy so that a release request on it is deferred.
 */
package air.mobi.xy3d.comics.render.entity;

import air.mobi.xy3d.comics.data.Comic;
import air.mobi.xy3d.comics.helper.Util;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.render.ComicRenderHelper;
import air.mobi.xy3d.comics.render.RenderConst;
import air.mobi.xy3d.comics.render.RenderMgr;

import android.graphics.Bitmap;
import android.util.SparseArray;

import java.util.Arrays;

public class RenderComicAlphaEntity extends RenderComicBase {

    private Bitmap mBGBitmaps[] = new Bitmap[3];
    private Bitmap mAvatarBitmaps[] = new Bitmap[2];

    private int mBGTickets[] = new int[3];
    private int mAvatarTickets[] = new int[2];

    /**
     * This is the number of leading entries in mBGBitmaps that hold content and are copied by
     * operateAfterRender; it is at most 3.
     */
    private int mBGCount;

    /**
     * This is the number of leading entries in mAvatarBitmaps that are copied; it is at most 2.
     */
    private int mAvatarCount;

    // key-Avtar layer - value-bitmap id to draw
    private SparseArray<Integer[]> mAvatarLayerMap = new SparseArray<Integer[]>();

    public int getmBGCount() {
        return mBGCount;
    }

    public void setmBGCount(int mBGCount) {
        this.mBGCount = mBGCount;
    }

    public int getmAvatarCount() {
        return mAvatarCount;
    }

    public void setmAvatarCount(int mAvatarCount) {
        this.mAvatarCount = mAvatarCount;
    }

    /**
     * Every slot is allocated up front at the comic size, so each instance holds five full-size
     * ARGB_8888 bitmaps until release.
     */
    public RenderComicAlphaEntity(boolean isbuffer) {
        super(isbuffer);
        for (int i = 0; i < mAvatarBitmaps.length; i++) {
            mAvatarBitmaps[i] = Bitmap.createBitmap(RenderConst.getkComicWidth(), RenderConst.getkComicHeight(), Bitmap.Config.ARGB_8888);
        }
        for (int i = 0; i < mBGBitmaps.length; i++) {
            mBGBitmaps[i] = Bitmap.createBitmap(RenderConst.getkComicWidth(), RenderConst.getkComicHeight(), Bitmap.Config.ARGB_8888);
        }
    }

    @Override
    public synchronized void release() {
        LogHelper.e("_drawComic","RenderComicAlphaEntity release");
        // The arrays are nulled at the end of this method, so a second call returns here instead
        // of recycling again.
        if (mBGBitmaps == null || mAvatarBitmaps == null) {
            return;
        }
        for (int i = 0; i < mAvatarBitmaps.length; i++) {
            mAvatarBitmaps[i].recycle();
            mAvatarBitmaps[i] = null;
        }
        for (int i = 0; i < mBGBitmaps.length; i++) {
            mBGBitmaps[i].recycle();
            mBGBitmaps[i] = null;
        }
        mBGBitmaps = null;
        mAvatarBitmaps = null;
        mBGTickets = null;
        mAvatarTickets = null;
        mAvatarLayerMap.clear();
    }

    /**
     * Returns null for an out-of-range index or after release, and operateAfterRender treats that
     * null as a failure.
     */
    public Bitmap getBG(int index) {
        if (index < 0 || mBGBitmaps == null || index >= mBGBitmaps.length) {
            return null;
        }
        return mBGBitmaps[index];
    }

    public Bitmap getAvatar(int index) {
        if (index < 0 || mAvatarBitmaps == null || index >= mAvatarBitmaps.length) {
            return null;
        }
        return mAvatarBitmaps[index];
    }

    /**
     * The index must be 0 to 2 and release must not have run, because the array is not
     * bounds-checked and release sets it to null.
     */
    public void setBGTicket(int index, int ticket) {
        mBGTickets[index] = ticket;
    }

    public void setAvatarTicket(int index, int ticket) {
        mAvatarTickets[index] = ticket;
    }

    @Override
    public synchronized int operateAfterRender(Comic comic, int requestId, boolean isThumb) {
        // Only a buffer instance is a copy source; a display instance returns -1.
        if (!isBuffer) {
            return -1;
        }
        RenderComicBase comic_entity = ComicRenderHelper.getInstance().requireRenderComic(requestId);
        if (comic_entity == null) {
            return -1;
        }
        comic_entity.setBusy(true);
        if (comic_entity instanceof RenderComicAlphaEntity) {
            RenderComicAlphaEntity item = (RenderComicAlphaEntity) comic_entity;
            // The target is wiped first so that layers beyond the copied counts, and stale map
            // entries, do not survive from an earlier comic.
            item.clearBuffer();
            // move pixel to buffer item
            for (int i = 0; i < mBGCount; i++) {
                Bitmap tagetBitmap = mBGBitmaps[i];
                Bitmap bitmap = item.getBG(i);
                if (tagetBitmap == null || bitmap == null) {
                    return -1;
                }
                // operateBitmap clears its second argument, so this draws from this buffer's layer
                // into the target's layer of the same index.
                operateBitmap(tagetBitmap, bitmap, true);
            }
            for (int i = 0; i < mAvatarCount; i++) {
                Bitmap tagetBitmap = mAvatarBitmaps[i];
                Bitmap bitmap = item.getAvatar(i);
                if (tagetBitmap == null || bitmap == null) {
                    return -1;
                }
                operateBitmap(tagetBitmap, bitmap, true);
            }
            item.setmBGCount(mBGCount);
            item.setmAvatarCount(mAvatarCount);

            /* the same action to avatar layer list* */

            for (int index = 0; index < mAvatarLayerMap.size(); index++) {
                int key = mAvatarLayerMap.keyAt(index);
                Integer[] valueList = mAvatarLayerMap.get(key);
                // 应该不会出现为空的情况
                if (valueList == null || valueList.length < 0) {
                    LogHelper.e("_drawComic","operateAfterRender key: " + key + " is null!!");
                    continue;
                }
                // The same Integer arrays are shared with the target rather than cloned.
                item.getAvatarMap().put(key, valueList);
                LogHelper.w("_drawComic","operateAfterRender key: " + key + " value: " + Arrays.asList(valueList));
            }
        }
        // The target is cached only if it is not an alpha entity, or if every layer copy
        // succeeded.
        RenderMgr.getInstance().putComicCache(comic, comic_entity);
        comic_entity.setBusy(false);
        return 0;
    }

    /**
     * Appends charaId to the layer's id list and keeps the ids unique. For example, if layer 5
     * holds [3], adding 7 gives [3, 7], and adding 3 again leaves it unchanged. Each append builds
     * a new array one slot longer.
     */
    public void addAvatarLayer(int layer, int charaId) {
        Integer[] avataMap = mAvatarLayerMap.get(layer);
        if (avataMap == null || avataMap.length <= 0) {
            avataMap = new Integer[1];
            avataMap[0] = charaId;
            mAvatarLayerMap.put(layer, avataMap);
        } else {
            // 补充数组
            for (int i = 0; i < avataMap.length; i++) {
                if (avataMap[i] == charaId) {
                    return; // 存在相同ID的Char 直接返回
                }
            }
            Integer[] newAray = new Integer[avataMap.length + 1];
            System.arraycopy(avataMap, 0, newAray, 0, avataMap.length);
            newAray[avataMap.length] = charaId;
            mAvatarLayerMap.put(layer, newAray);
        }
    }

    public Integer[] getAvatarLayer(int layer) {
        return mAvatarLayerMap.get(layer);
    }

    public SparseArray<Integer[]> getAvatarMap() {
        return mAvatarLayerMap;
    }

    public void clearBuffer() {
        LogHelper.w("_drawComic","RenderComicAlphaEntity clearBuffer " + isBuffer);
        // After release the arrays are null, so clearing becomes a no-op.
        if (mAvatarBitmaps == null || mAvatarBitmaps.length <= 0 || mBGBitmaps == null || mBGBitmaps.length <= 0) {
            return;
        }
        for (int i = 0; i < mAvatarBitmaps.length; i++) {
            Bitmap bitmap = mAvatarBitmaps[i];
            Util.clearBitmap(bitmap);
        }
        for (int i = 0; i < mBGBitmaps.length; i++) {
            Bitmap bitmap = mBGBitmaps[i];
            Util.clearBitmap(bitmap);
        }
        mAvatarLayerMap.clear();
    }
}
