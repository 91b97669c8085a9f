/*
 * An ImageView whose content is drawn entirely by an attached ComicDrawConcrete. draw() from
 * DrawComicable uses postInvalidate, so a redraw can be requested from any thread. onDraw then
 * hands the canvas to the concrete while holding the view's lock.
 */
package air.mobi.xy3d.comics.view.custom;

import air.mobi.xy3d.comics.comics.DrawComicable;
import air.mobi.xy3d.comics.view.adapter.ComicDrawConcrete;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ComicImageView extends ImageView implements DrawComicable{

    private ComicDrawConcrete mDrawConcrete;

    public ComicImageView(Context context) {
        // The chained constructors call init at each level. init only sets fixed values, so
        // repeating it changes nothing.
        this(context,null);
        init();
    }

    public ComicImageView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
        init();
    }

    public ComicImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        setDrawingCacheEnabled(false);
        // The minimum height of 200 is in pixels.
        setMinimumHeight(200);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // With no concrete attached nothing is drawn, not even the image drawable, since
        // super.onDraw is not called.
        if( mDrawConcrete != null ){
            mDrawConcrete.draw(canvas);
        }
    }

    @Override
    public void draw() {
        postInvalidate();
    }

    public ComicDrawConcrete getDrawConcrete(){
        return mDrawConcrete;
    }

    public void setDrawConcrete( ComicDrawConcrete concrete ){
        // No redraw is requested here, so the new concrete is used from the next draw on.
        mDrawConcrete = concrete ;
    }
}
