/*
 * Holds a single-bitmap rendered comic. A buffer instance draws into a pooled bitmap from
 * BitmapManager. operateAfterRender then copies that bitmap into the entity that ComicRenderHelper
 * supplies for the request id and caches the result in RenderMgr. A display instance owns a bitmap
 * that it creates itself.
 */
package air.mobi.xy3d.comics.render.entity;

import air.mobi.xy3d.comics.bitmapmanager.BitmapManager;
import air.mobi.xy3d.comics.data.Comic;
import air.mobi.xy3d.comics.render.ComicRenderHelper;
import air.mobi.xy3d.comics.render.RenderConst;
import air.mobi.xy3d.comics.render.RenderMgr;

import android.graphics.Bitmap;

public class RenderComicEntity extends RenderComicBase {

    private Bitmap mRenderBitmap;

    /**
     * The bitmap is created lazily and recreated if it was recycled, so callers get a usable
     * bitmap after release. Buffer instances take theirs from the BUFFER pool instead of
     * allocating.
     */
    public Bitmap getBitmap() {
        if (mRenderBitmap == null || mRenderBitmap.isRecycled()) {
            if (isBuffer) {
                mRenderBitmap = BitmapManager.getInstance().getReuseBitmap(BitmapManager.BITMAPTAG.BUFFER, RenderConst.getkComicWidth(), RenderConst.getkComicHeight(), Bitmap.Config.ARGB_8888);
            } else {
                mRenderBitmap = Bitmap.createBitmap(RenderConst.getkComicWidth(), RenderConst.getkComicHeight(), Bitmap.Config.ARGB_8888);
            }
        }
        return mRenderBitmap;
    }

    public RenderComicEntity(boolean isbuffer) {
        super(isbuffer);
    }

    @Override
    public synchronized void release() {
        // Pooled buffer bitmaps are not recycled here; only a bitmap this instance created is
        // freed.
        if (!isBuffer && mRenderBitmap != null) {
            mRenderBitmap.recycle();
            mRenderBitmap = null;
        }
    }

    @Override
    public synchronized int operateAfterRender(Comic comic, int requestId, boolean isThumb) {
        if (!isBuffer) {
            return -1;
        }
        RenderComicBase comic_entity = ComicRenderHelper.getInstance().requireRenderComic(requestId);
        if (comic_entity == null) {
            return -1;
        }
        comic_entity.setBusy(true);
        if (comic_entity instanceof RenderComicEntity) {
            RenderComicEntity item = (RenderComicEntity) comic_entity;
            Bitmap tagetBitmap = item.getBitmap();
            // Reading the field directly means a buffer that was never drawn via getBitmap gives
            // null, and the copy then fails with -1.
            Bitmap bitmap = mRenderBitmap;
            if (tagetBitmap == null || bitmap == null) {
                return -1;
            }
            operateBitmap(bitmap, tagetBitmap, false);
        }
        RenderMgr.getInstance().putComicCache(comic, comic_entity);
        comic_entity.setBusy(false);
        return 0;
    }
}
