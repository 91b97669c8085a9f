/*
 * A tab icon with two states. When selected, it draws the bitmap unfiltered on the theme colour.
 * When unselected, it draws the bitmap through the tab colour matrix on a transparent background.
 * onDraw replaces ImageView's own drawing and scales the bitmap uniformly to fit inside the view,
 * anchored at the top-left corner.
 */
package air.mobi.xy3d.comics.view.custom;

import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.helper.Util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ColorFilterImageView extends ImageView {

    private boolean mIsSelected ;
    private Paint mPaint ;

    public ColorFilterImageView(Context context) {
        super(context);
        init() ;
    }

    public ColorFilterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init() ;
    }

    public ColorFilterImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init() ;
    }

    private void init(){
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public void setState(boolean isSelected){
        mIsSelected = isSelected ;
        invalidate();
        if( isSelected ){
            setBackgroundColor(getResources().getColor(R.color.theme_main1));
        } else {
            // Fully transparent, so the parent shows through.
            setBackgroundColor(0x00000000);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is never called, so scale type and image matrix settings have no effect on
        // what appears.
        if( mIsSelected ){
            mPaint.setColorFilter(null);
        } else {
            ColorMatrixColorFilter feedFilter = new ColorMatrixColorFilter(Util.getTabItemColorMatrix());
            mPaint.setColorFilter(feedFilter);
        }
        Drawable curBitmapDrawable = getDrawable() ;
        if( curBitmapDrawable != null ){
            // The cast requires the drawable to be a BitmapDrawable. Any other drawable type
            // throws ClassCastException.
            Bitmap curBitmap = ((BitmapDrawable)curBitmapDrawable).getBitmap() ;

            Matrix matrix = new Matrix();
            float width = getWidth();
            float height = getHeight();

            float scaleX = width / curBitmap.getWidth();
            float scaleY = height / curBitmap.getHeight();
            // The smaller factor is used so that the whole bitmap fits. A 100x50 view with a
            // 200x200 bitmap gives 0.5 and 0.25, so 0.25 is used and a 50x50 image is drawn at the
            // top-left.
            float scale = scaleX >= scaleY ? scaleY: scaleX;
            matrix.setScale(scale, scale);

            canvas.drawBitmap(curBitmap, matrix, mPaint);
        }
    }

    public boolean getState(){
        return mIsSelected;
    }
}
