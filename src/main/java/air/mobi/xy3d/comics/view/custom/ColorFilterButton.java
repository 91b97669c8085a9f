/*
 * An ImageButton that briefly draws a colour-filtered copy of itself when clicked. performClick
 * sets a flag and redraws. onDraw draws the normal button and, while the flag is set, draws on top
 * of it either the filtered background or, when there is no background, the drawing cache through
 * a filtered paint. A delayed task clears the flag again.
 */
package air.mobi.xy3d.comics.view.custom;

import air.mobi.xy3d.comics.helper.Util;
import air.mobi.xy3d.comics.log.LogHelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class ColorFilterButton  extends ImageButton {

    private static final String TAG = ColorFilterButton.class.getSimpleName();
    private Paint mPaint;
    private boolean mClick = false ;

    public ColorFilterButton(Context context) {
        super(context);
        init();
    }

    public ColorFilterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorFilterButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The drawing cache supplies the bitmap used when the button has no background.
        setDrawingCacheEnabled(true);
    }

    @Override
    public boolean performClick() {
        mClick = true ;
        invalidate();
        // After 100 ms the flag is cleared and the view redrawn, so the plain look returns even if
        // no frame consumed the flag.
        postDelayed( new Runnable() {
            @Override
            public void run() {
                mClick = false;
                invalidate();
            }
        }, 100);
        // The click listener runs after the highlight has been scheduled, and its result is
        // returned unchanged.
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if( mClick ){
            LogHelper.d(TAG,"draw click!!!");
            // The flag is reset for the next draw, so the effect lasts one filtered frame and
            // building the cache below draws the plain button, not this filter again.
            mClick = false ;
            ColorMatrixColorFilter feedFilter = new ColorMatrixColorFilter(Util.getSplarshMatrix());
            Drawable background = getBackground();
            if( null == background ){
                mPaint.setColorFilter(feedFilter);
                // The cache bitmap is drawn at 0,0 over what super.onDraw already painted.
                Bitmap curBitmap = getDrawingCache();
                if( curBitmap != null ){
                    canvas.drawBitmap(curBitmap, 0 , 0 , mPaint);
                }
            }else {
                background.setColorFilter(feedFilter);
                background.draw(canvas);
                // The filter is cleared right after drawing, so later normal draws of the same
                // drawable are not tinted.
                background.clearColorFilter();
            }
        }

    }
}
