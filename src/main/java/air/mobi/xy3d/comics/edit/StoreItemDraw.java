/*
 * Loads a store sticker image named by a packed integer and draws it scaled into the model's
 * content rectangle. If the id can't be parsed or no image is found, the constructor returns early
 * and no image is drawn.
 */
package air.mobi.xy3d.comics.edit;

import air.mobi.xy3d.comics.store.StoreDBMgr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class StoreItemDraw extends EditModel {
    private Bitmap mPasterBitmap = null;
    private Paint mBitmapPaint = null;
    
    public StoreItemDraw(String path) {
        try {
            int id = Integer.valueOf(path);
            // The low byte is the position and the next byte the store id. For example, "513" is
            // 0x201, giving position 1 and store 2; bits above 16 are ignored.
            int position = (id & 0xff);
            int storeId = (id & 0xff00) >> 8;
           
            mPasterBitmap = StoreDBMgr.getInstance().getResourceByPositionInItemDetailTable(storeId, position);
            if (mPasterBitmap == null) {
                return;
            }
        } catch (NumberFormatException e) {
                e.printStackTrace();
                return;
        }
        
        // Reached only once a bitmap has loaded; the edit size is fixed at 150 by 150.
        mEditWidth = 150;
        mEditHeight = 150;
        
        mBitmapPaint = new Paint();
        mBitmapPaint.setAntiAlias(true);
        mBitmapPaint.setFilterBitmap(true);
        
    }
    
    @Override
    protected void drawContent(Canvas canvas) {
        super.drawContent(canvas);
        if (mPasterBitmap != null) {
            canvas.drawBitmap(mPasterBitmap, null , new RectF(mContentX, mContentY, mContentX + mContentWidth, mContentY + mContentHeight), mBitmapPaint);
        }  
    }
}
