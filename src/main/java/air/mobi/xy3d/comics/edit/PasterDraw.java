/*
 * Loads a sticker image from BundleCache/paster/<id>.png and draws it into the edit model's
 * content rectangle. If loading fails, the size and paint stay unset and drawContent draws only
 * what the superclass draws.
 */
package air.mobi.xy3d.comics.edit;

import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class PasterDraw extends EditModel {
    private Bitmap mPasterBitmap = null;
    private Paint mBitmapPaint = null;
    
    public PasterDraw(String id) {
        mPasterBitmap = ResourceUtil.getBitmapByDpi("BundleCache/paster/" + id + ".png");
        if (mPasterBitmap != null) {
            mEditWidth = 150;
            mEditHeight = 150;
            
            mBitmapPaint = new Paint();
            mBitmapPaint.setAntiAlias(true);
            mBitmapPaint.setFilterBitmap(true);
        }
    }
    
    @Override
    protected void drawContent(Canvas canvas) {
        super.drawContent(canvas);
        if (mPasterBitmap != null) {
            // A null source rectangle takes the whole bitmap, stretched to fill the content box.
            canvas.drawBitmap(mPasterBitmap, null , new RectF(mContentX, mContentY, mContentX + mContentWidth, mContentY + mContentHeight), mBitmapPaint);
        }  
    }
}
