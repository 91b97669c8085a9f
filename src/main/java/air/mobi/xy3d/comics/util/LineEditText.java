/*
 * Text field that draws a gray hairline underline across its bottom on top of the standard
 * text-box rendering.
 */
package air.mobi.xy3d.comics.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

public class LineEditText extends EditText {

	private Paint mPaint;

	public LineEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.GRAY);
	}

	public void onDraw(Canvas canvas) {
		// The line is drawn after super.onDraw so it stays over the default drawing; in a
		// 40px-tall view it sits at y=38.
		super.onDraw(canvas);
		canvas.drawLine(0, this.getHeight() -2,
				this.getWidth() -1, this.getHeight() -2, mPaint);
	}
}
