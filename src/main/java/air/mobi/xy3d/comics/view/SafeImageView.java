/*
 * An ImageView that remembers the last bitmap passed to setImageBitmap and skips drawing once that
 * bitmap has been recycled, since Android throws when drawing a recycled bitmap.
 */
package air.mobi.xy3d.comics.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SafeImageView extends ImageView {
	protected Bitmap mImage;

	public SafeImageView(Context context) {
		super(context);
	}

	public SafeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SafeImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Images set without setImageBitmap leave mImage null and are drawn as usual.
		if (mImage == null || !mImage.isRecycled()) {
			super.onDraw(canvas);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Dropping the reference on detach means the recycled check no longer applies to this
		// view.
		mImage = null;
		super.onDetachedFromWindow();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		mImage = bm;
		super.setImageBitmap(bm);
	}
}
