package air.mobi.xy3d.comics.render.entity;

import air.mobi.xy3d.comics.data.Comic;

import android.graphics.Bitmap;

/**
 * Target of an export render: the caller supplies the bitmap, the render task draws into it and writes it out.
 */
public class RenderExportEntity extends BaseEntity {

    private Bitmap mBitmap;

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.mBitmap = bitmap;
    }

    @Override
    public int getResultType() {
        return IRenderEntity.TYPE_EXPORT;
    }

    @Override
    public int operateAfterRender(Comic comic, int requestId, boolean isThumb) {
        return -1;
    }

    @Override
    public void release() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }
}
