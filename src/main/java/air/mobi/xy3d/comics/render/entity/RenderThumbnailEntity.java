/*
 * Holds a comic thumbnail bitmap of 273 by 200 pixels. Buffer instances take the bitmap from the
 * BitmapManager BUFFER pool, and other instances allocate their own. After rendering, the buffer
 * copies its bitmap into the thumbnail entity that ComicRenderHelper gives for the request id,
 * then stores that entity in the RenderMgr thumbnail cache. Unlike the comic entities, this one
 * neither marks the target busy nor synchronizes.
 */
package air.mobi.xy3d.comics.render.entity;

import air.mobi.xy3d.comics.bitmapmanager.BitmapManager;
import air.mobi.xy3d.comics.data.Comic;
import air.mobi.xy3d.comics.render.ComicRenderHelper;
import air.mobi.xy3d.comics.render.RenderMgr;

import android.graphics.Bitmap;

public class RenderThumbnailEntity extends BaseEntity {

    private Bitmap mBitmap;

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Replacing the bitmap does not recycle the previous one.
     */
    public void setBitmap(Bitmap bitmap) {
        this.mBitmap = bitmap;
    }

    private boolean isBuffer;

    public RenderThumbnailEntity(boolean isbuffer) {
        this.isBuffer = isbuffer;
        if (isBuffer) {
            mBitmap = BitmapManager.getInstance().getReuseBitmap(BitmapManager.BITMAPTAG.BUFFER, 273, 200, Bitmap.Config.ARGB_8888);
        } else {
            mBitmap = Bitmap.createBitmap(273, 200, Bitmap.Config.ARGB_8888);
        }
    }

    @Override
    public int getResultType() {
        return IRenderEntity.TYPE_THUMBNAIL;
    }

    @Override
    public int operateAfterRender(Comic item, int requestId, boolean isSmallThumb) {
        // Only a buffer is a copy source, and isSmallThumb is not consulted.
        if (!isBuffer) {
            return -1;
        }
        RenderThumbnailEntity thumbitem = ComicRenderHelper.getInstance().requireRenderThumbnail(requestId);
        if (thumbitem == null) {
            return -1;
        }
        Bitmap tagetBitmap = thumbitem.getBitmap();
        Bitmap bitmap = mBitmap;
        if (tagetBitmap == null || bitmap == null) {
            return -1;
        }
        RenderComicBase.operateBitmap(bitmap, tagetBitmap, false);
        RenderMgr.getInstance().putComicThumbCache(item, thumbitem);
        return 0;
    }

    @Override
    public void release() {
        // Only a bitmap this instance created is recycled; a pooled one is left alone.
        if (!isBuffer && mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }
}
