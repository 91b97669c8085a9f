package air.mobi.xy3d.comics.camera;

import android.content.Context;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Single-line text that shrinks its text size, down to half of the starting size, until the text
 * fits the view's width and height.
 */
public class AutoResizeTextView extends TextView {

    private float mMaxTextSize;

    public AutoResizeTextView(Context context) {
        super(context);
        mMaxTextSize = getTextSize();
    }

    /**
     * The size set here is the largest the text gets.
     */
    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        mMaxTextSize = getTextSize();
        resizeText(getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resizeText(w, h);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        resizeText(getWidth(), getHeight());
    }

    private void resizeText(int width, int height) {
        int availableWidth = width - getPaddingLeft() - getPaddingRight();
        int availableHeight = height - getPaddingTop() - getPaddingBottom();
        // Not laid out yet (this also covers the calls made while TextView is being built).
        if (availableWidth <= 0 || availableHeight <= 0 || mMaxTextSize <= 0) {
            return;
        }
        String text = getText().toString();
        TextPaint paint = new TextPaint(getPaint());
        float size = mMaxTextSize;
        float minSize = mMaxTextSize / 2;
        paint.setTextSize(size);
        while (size > minSize && (paint.measureText(text) > availableWidth
                || paint.getFontMetrics(null) > availableHeight)) {
            size -= 1;
            paint.setTextSize(size);
        }
        if (size != getTextSize()) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
