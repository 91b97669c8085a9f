/*
 * Base for full-comic results. It stores whether the instance is a render buffer or a display
 * target, and provides the shared step that copies one bitmap into another with rounded corners.
 */
package air.mobi.xy3d.comics.render.entity;

import air.mobi.xy3d.comics.CheckPerformance;
import air.mobi.xy3d.comics.data.Comic;
import air.mobi.xy3d.comics.helper.Util;
import air.mobi.xy3d.comics.render.RenderConst;

import android.graphics.Bitmap;

public abstract class RenderComicBase extends BaseEntity {

    protected boolean isBuffer;

    @Override
    public int getResultType() {
        return IRenderEntity.TYPE_COMIC;
    }

    public RenderComicBase(boolean isbuffer) {
        this.isBuffer = isbuffer;
    }

    @Override
    public int operateAfterRender(Comic comic, int requestId, boolean isThumb) {
        return 0;
    }

    /**
     * The second argument is cleared and then receives source through Util's rounded-corner
     * helpers. On low-performance devices it uses a radius of 0 on all corners. Otherwise it uses
     * top corners only, with a radius of 10, or 10 times the scale squared for alpha layers; for
     * example, a scale of 2 gives a radius of 40.
     */
    public static void operateBitmap(Bitmap source, Bitmap bitmap, boolean isAlpha) {
        Util.clearBitmap(bitmap);
        if (CheckPerformance.isPerformanceLow) {
            Util.toRoundCorner(source, bitmap, 0);
        } else if (isAlpha) {
            Util.toTopRoundCorner(source, bitmap, 10 * RenderConst.getkComicScale() * RenderConst.getkComicScale());
        } else {
            Util.toTopRoundCorner(source, bitmap, 10);
        }
    }
}
