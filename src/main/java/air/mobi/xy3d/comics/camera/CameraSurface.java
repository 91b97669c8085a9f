package air.mobi.xy3d.comics.camera;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.log.LogHelper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

/**
 * One way of using the camera screen (layout fragment_camera). CameraFragment binds the views with
 * init and routes the buttons to the *PerformClick methods; CameraView hands the JPEG to
 * setScreenSrc(byte[], int[]) and an album pick arrives at setScreenSrc(String).
 */
public abstract class CameraSurface {

    private static final String TAG = CameraSurface.class.getSimpleName();

    protected Camera mCamera;
    protected CameraView cameraView;

    protected View titleLayout;
    protected TextView cameraText;
    protected View mCancelButton;
    protected FrameLayout mCameraLayoutWrapper;
    protected FrameLayout mCameraLayout;
    protected View mControlLayout;
    protected ImageView mFlashlampView;
    protected View mChangeView;
    protected View mPicLayout;
    /** The green (shutter) button. */
    protected ImageView mCameraView;

    /** True while the live preview shows; false once a photo or an album picture is set. */
    protected boolean mIsPreview = true;
    protected byte[] mData;
    protected String mAlbumPicPath;
    protected Bitmap mTempBitmap;
    protected Bitmap mBufferBitmap;
    protected Bitmap mPhotoBitmap;
    protected int mImageWidth;
    protected int mImageHeight;

    /**
     * Binds the fragment_camera views, opens the back camera and lets the subclass build its
     * preview. mCamera is null when the camera cannot be opened.
     */
    public void init(View root) {
        titleLayout = root.findViewById(R.id.camera_titleLayout);
        cameraText = (TextView) root.findViewById(R.id.camera_titleTextView);
        mCancelButton = root.findViewById(R.id.camera_cancelButton);
        mCameraLayoutWrapper = (FrameLayout) root.findViewById(R.id.camera_Layout_wrapper);
        mCameraLayout = (FrameLayout) root.findViewById(R.id.camera_Layout);
        mControlLayout = root.findViewById(R.id.camera_control_layout);
        mFlashlampView = (ImageView) root.findViewById(R.id.camera_flashlamp_autoView);
        mChangeView = root.findViewById(R.id.camera_changeView);
        mPicLayout = root.findViewById(R.id.camera_picLayout);
        mCameraView = (ImageView) root.findViewById(R.id.camera_greenView);

        try {
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            LogHelper.e(TAG, "open camera failed", e);
            mCamera = null;
        }
        customInit();
    }

    public CameraView getCameraView() {
        return cameraView;
    }

    public View getmChangeView() {
        return mChangeView;
    }

    public ImageView getmFlashlampView() {
        return mFlashlampView;
    }

    /**
     * Power-of-two sample size that keeps the shorter side of the decoded picture above the
     * screen width.
     */
    protected int getImageScale(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int side = Math.min(options.outWidth, options.outHeight);
        int scale = 1;
        while (side / (scale * 2) > CommicApplication.ScreenWidth) {
            scale *= 2;
        }
        return scale;
    }

    /**
     * Clockwise degrees from the picture's EXIF orientation; 0 when it has none.
     */
    protected int getBitmapDegree(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            LogHelper.e(TAG, "read exif failed: " + path, e);
            return 0;
        }
    }

    /**
     * Returns the bitmap itself for 0 degrees, else a rotated copy.
     */
    protected Bitmap rotateBitmap(Bitmap bitmap, int degree) {
        if (degree == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public abstract void customInit();

    public abstract void cameraAlbumPerformClick();

    public abstract void cameraGreenPerformClick();

    public abstract void cameraChangePerformClick();

    public abstract void flashModePerformClick();

    public abstract void finishPerformClick();

    public abstract void cancelPerformClick();

    public abstract void setScreenSrc(byte[] data, int[] size);

    public abstract void setScreenSrc(String path);

    public abstract void onResume();

    public abstract void dispose();

    public abstract void picProcess(int filterIndex);

    public abstract void takePicFail();
}
