/*
 * Shows one emotion choice as an image above a label, drawing the image through a matrix so it can
 * be placed and zoomed by hand. Callers set the off and on bitmaps, then call setScaleFactors
 * once, which derives a translation, a pivot and a base scale from the off bitmap's size;
 * emotionOn, emotionOff and scaleImageView each rebuild the matrix from those values.
 */
package air.mobi.xy3d.comics.communicate.view;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EmotionLinearLayout extends LinearLayout {
    private static final String TAG = EmotionLinearLayout.class.getSimpleName();
	private ImageView emotionImageView;
	private TextView emotionTextView;
	private Matrix emotionMatrix = new Matrix();
	private Bitmap emtionOffBitmap;
	private Bitmap emiotnOnBitmap;
	private float bitmapWidth,bitmapHeight; 
    private float dx,dy,px,py,initSx;
    
    private float viewWidth,viewHeight;

	public EmotionLinearLayout(Context context) {
		super(context);
		initUI(context);
	}

	public EmotionLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initUI(context);
	}

	public EmotionLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initUI(context);
	}

	private void initUI(Context context) {
		LayoutInflater.from(context).inflate(R.layout.emotion_linear_layout,
				this);
		emotionImageView = (ImageView) findViewById(R.id.emotion_image);
		emotionTextView = (TextView) findViewById(R.id.emotion_text);
		// FIT_END governs display only until setScaleFactors switches the view to MATRIX mode.
		emotionImageView.setScaleType(ImageView.ScaleType.FIT_END);
	}
	
	/**
	 * Requires the off bitmap, whose size is read here; emotionOn or emotionOff called earlier
	 * would use zero offsets and scale. Example at density 2 with a 200x180 bitmap: the 56x50 dp
	 * box is 112x100 px, dx = -44 centres the bitmap, dy = -80 puts its bottom at 100, the pivot
	 * is (56,100), and initSx = 112/200/2.2 ≈ 0.25.
	 */
	public void setScaleFactors(){

        bitmapWidth = emtionOffBitmap.getWidth();
        bitmapHeight = emtionOffBitmap.getHeight();

        viewWidth = 56*CommicApplication.getContext().getResources().getDisplayMetrics().density;
        viewHeight = 50*CommicApplication.getContext().getResources().getDisplayMetrics().density;

        dx  = -(bitmapWidth-viewWidth)/2;
        dy  = -(bitmapHeight-viewHeight);

        px  = viewWidth /2;
        py  = viewHeight;
        initSx = viewWidth /bitmapWidth/2.2f;;
		emotionImageView.setScaleType(ImageView.ScaleType.MATRIX);
	}

	public void emotionOn() {
		emotionImageView.setImageBitmap(emiotnOnBitmap);
        // setTranslate discards the previous transform, so repeated calls never compound, and
        // scaling about the bottom-centre pivot keeps the image standing on the bottom edge; the
        // on bitmap reuses factors computed from the off bitmap's size.
        emotionMatrix.setTranslate(dx, dy);
        emotionMatrix.postScale(initSx, initSx, px, py);
        emotionImageView.setImageMatrix(emotionMatrix);
	}

	public void emotionOff() {
		emotionImageView.setImageBitmap(emtionOffBitmap);
        emotionMatrix.setTranslate(dx, dy);
        emotionMatrix.postScale(initSx, initSx, px, py);
        emotionImageView.setImageMatrix(emotionMatrix);
	}

	public void setEmotionClickListener(final EmotionClickListener listener) {

	}

	/**
	 * scale multiplies the base factor, so 1 gives the resting size and 2 doubles it about the
	 * same pivot.
	 */
	public void scaleImageView(float scale) {
		emotionMatrix.setTranslate(dx, dy);
        emotionMatrix.postScale(initSx*scale, initSx*scale, px, py);
		emotionImageView.setImageMatrix(emotionMatrix);
	}

	public interface EmotionClickListener {
		public void touchUpInCell(int id);
	}

	/**
	 * @return the emotionImageView
	 */
	public ImageView getEmotionImageView() {
		return emotionImageView;
	}

	/**
	 * @return the emotionTextView
	 */
	public TextView getEmotionTextView() {
		return emotionTextView;
	}

	/**
	 * @return the emtionMatrix
	 */
	public Matrix getEmtionMatrix() {
		return emotionMatrix;
	}

	/**
	 * @param emtionMatrix
	 *            the emtionMatrix to set
	 */
	public void setEmtionMatrix(Matrix emtionMatrix) {
		// Replaces the matrix object that later calls reset, transform and pass to setImageMatrix.
		this.emotionMatrix = emtionMatrix;
	}

	/**
	 * @return the emtionOffBitmap
	 */
	public Bitmap getEmtionOffBitmap() {
		return emtionOffBitmap;
	}

	/**
	 * @param emtionOffBitmap
	 *            the emtionOffBitmap to set
	 */
	public void setEmtionOffBitmap(Bitmap emtionOffBitmap) {
		this.emtionOffBitmap = emtionOffBitmap;
	}

	/**
	 * @return the emiotnOnBitmap
	 */
	public Bitmap getEmiotnOnBitmap() {
		return emiotnOnBitmap;
	}

	/**
	 * @param emiotnOnBitmap
	 *            the emiotnOnBitmap to set
	 */
	public void setEmiotnOnBitmap(Bitmap emiotnOnBitmap) {
		this.emiotnOnBitmap = emiotnOnBitmap;
	}

}
