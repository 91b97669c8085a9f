/*
 * Draws a loading indicator: the shared default bitmap from MainCellView, scaled to fit and
 * centred in the given area, with a localized loading caption centred just below it. draw does all
 * the work on each call and advances a frame counter that steps once at least 100 ms have passed
 * and wraps back to 0 after 3. The caption is read from the current activity's resources when the
 * object is created, so an activity must be current at construction.
 */
package air.mobi.xy3d.comics.animate;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.communicate.view.MainCellView;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public class LoadingAnimate {
    private static final String TAG = LoadingAnimate.class.getSimpleName();
    private Paint mTextPaint;
    private int mCurrentFrame = 0;
    private long mCurrentTime = 0;
    private static final int frameTime = 100;
    private final String mText = CommicApplication.getsCurrentActivity()
            .getResources().getString(R.string.loading_text);
    private Matrix mMatrix = new Matrix();
    private Paint mPaint = new Paint();

    public LoadingAnimate() {
        initText();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inSampleSize = 1;
        options.inJustDecodeBounds = false;

    }

    private void initText() {
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // Text size follows screen width: a 1080-pixel-wide screen gives about 30.
        mTextPaint.setTextSize(CommicApplication.ScreenWidth / 35);
        mTextPaint.setColor(0xff535353);
    }

    /**
     * Takes the smaller of the two axis scales so the whole bitmap fits. For example, a 200x100
     * bitmap in a 400x100 area gives scale_x 2, scale_y 1 and scale 1, then dx 100 and dy 0.
     * Nothing is drawn while the bitmap is null.
     */
    public synchronized void draw(Canvas canvas, float width, float height) {
        int saveCount = canvas.getSaveCount();
        canvas.save();
        Bitmap bitmap = getBitmap();
        if (bitmap != null) {
            float scale_x = width / (float)bitmap.getWidth();
            float scale_y = height / 1f / (float)bitmap.getHeight();
            float scale = scale_x;
            if (scale_x > scale_y) {
                scale = scale_y;
            }

            canvas.save();

            float dx = (width - (float)bitmap.getWidth() * scale) / 2;
            float dy = (height - (float)bitmap.getHeight() * scale) / 2;

            canvas.translate(dx, dy);
            mMatrix.setScale(scale, scale);
            canvas.drawBitmap(bitmap, mMatrix, mPaint);

            canvas.restore();
            // The caption sits below the scaled bitmap's bottom edge, with a gap of height/17.
            canvas.drawText(mText, width / 2, height / 2 + (float)bitmap.getHeight() * scale / 2 + (float)height / 17, mTextPaint);
            setFrame();
            canvas.restoreToCount(saveCount);
        }
    }

    private Bitmap getBitmap() {
        return MainCellView.sDefaultBitmap;
    }

    private void setFrame() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - mCurrentTime >= frameTime) {
            mCurrentFrame++;
            mCurrentTime = currentTime;

        }

        if (mCurrentFrame > 3) {
            mCurrentFrame = 0;
        }
    }
}
