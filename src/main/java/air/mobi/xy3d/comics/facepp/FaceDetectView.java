/*
 * Draws a face-frame drawable over the camera preview for the first face the camera reports. The
 * camera side feeds detections through the callback from getiPreviewCallback. Each detection
 * stores faces[0], redraws, and schedules a second redraw one second later. draw() paints the
 * frame and then clears the stored face, so that later redraw erases the frame once detections
 * stop. prepareMatrix maps the camera's face coordinates, which run from -1000 to 1000, into view
 * pixels, and setPause suspends both drawing and redraw requests.
 */
package air.mobi.xy3d.comics.facepp;

import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.camera.CameraController;
import air.mobi.xy3d.comics.log.LogHelper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class FaceDetectView extends LinearLayout {

    private static final String TAG = FaceDetectView.class.getSimpleName();


    private Camera.Face mFace;
    /**
     * While true, draw() leaves mFace untouched and the detection callback only logs instead of
     * invalidating.
     */
    private boolean isPause=false;
    private IPreviewCallback iPreviewCallback = new IPreviewCallback() {

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
        }

        @Override
        public void onFaceDetection(Camera.Face[] faces, Camera camera) {

            if (null != faces && faces.length > 0) {
                mFace = faces[0];
                // Only the first reported face is used; any other faces in the array are ignored.
                if (null != mFace && !isPause) {
                    invalidate();
                    // Removing before posting keeps at most one pending clear-redraw, and each new
                    // detection pushes it back a full 1000 ms.
                    removeCallbacks(runnable);
                    postDelayed(runnable, 1000);
                }else {
                    LogHelper.w(TAG, "null != mFace : " + (null != mFace) + "  !isPause: " + isPause);
                }
            }else {
                LogHelper.w(TAG, "null != faces : " + (null != faces) + "  faces.length: "
                        + (null == faces ? 0 : faces.length));
            }
        }
    };

    private Matrix mMatrix = new Matrix();
    private RectF mRect = new RectF();
    private Drawable mFaceIndicator = null;

    public FaceDetectView(Context context) {
        super(context);
        init();
    }

    public FaceDetectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Without this a LinearLayout with no background skips its own draw pass, so the draw()
        // override below would never run.
        setWillNotDraw(false);
        setOrientation(LinearLayout.VERTICAL);
        // The indicator drawable is loaded only on Honeycomb and later; on older platforms it
        // stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mFaceIndicator = getResources().getDrawable(R.drawable.camera_face_frame);
        }

    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (!isPause) {
            drawDetect(canvas);
            // Clearing after every paint means a frame shows only until the next redraw, which is
            // how the delayed runnable wipes a stale frame.
            mFace = null;
        }
    }

    @SuppressLint("NewApi")
    private void drawDetect(Canvas canvas) {

        if (null == mFace) {
            LogHelper.w(TAG, "null == mFace");
            return;
        }

        // The front camera's preview is mirrored, so x is flipped before rotating.
        boolean mirror = CameraController.getInstance().getCameraView().IsCameraFront();
        // The display orientation is fixed at 90 degrees here rather than read from the camera.
        prepareMatrix(mMatrix, mirror, 90, getWidth(), getHeight());

        canvas.save();
        mMatrix.postRotate(0);
        canvas.rotate(-0);
        // The face rect is copied into the reused mRect and mapped in place, so mFace.rect itself
        // is not changed.
        mRect.set(mFace.rect);
        mMatrix.mapRect(mRect);
        mFaceIndicator.setBounds(Math.round(mRect.left), Math.round(mRect.top),
                Math.round(mRect.right), Math.round(mRect.bottom));
        mFaceIndicator.draw(canvas);
        canvas.restore();
    }

    private void prepareMatrix(Matrix matrix, boolean mirror, int displayOrientation,
            int viewWidth, int viewHeight) {
        // Worked example for a 1080x1920 view, unmirrored: camera point (1000, 0) rotates to (0,
        // 1000), scales by 0.54 and 0.96 to (0, 960), then shifts to (540, 1920), the bottom
        // centre; the camera centre (0, 0) lands at (540, 960).
        matrix.setScale(mirror ? -1 : 1, 1);
        matrix.postRotate(displayOrientation);
        matrix.postScale(viewWidth / 2000f, viewHeight / 2000f);
        matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
    }

    public IPreviewCallback getiPreviewCallback() {
        return iPreviewCallback;
    }

    public void setPause(boolean isPause) {
        this.isPause = isPause;
    }

    /**
     * Posted with a one-second delay after each detection; the redraw it triggers runs with mFace
     * already cleared, so it removes the frame.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };

    /**
     * onPreviewFrame is a no-op in this view; only onFaceDetection drives drawing.
     */
    public interface IPreviewCallback {
        void onPreviewFrame(byte[] data, Camera camera);

        void onFaceDetection(Camera.Face[] faces, Camera camera);
    }
}
