package air.mobi.xy3d.comics.camera;

import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.view.custom.CameraPermissionDialog;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.util.List;

/**
 * Live preview of the camera. It opens the camera again whenever its surface is created and
 * releases it when the surface goes; the JPEG of takePhoto goes to the current CameraSurface.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = CameraView.class.getSimpleName();

    private Camera mCamera;
    private boolean mIsFront = false;
    private boolean mPreviewing = false;
    private String mFlashMode = Camera.Parameters.FLASH_MODE_AUTO;
    private ICameraListener mCameraListener;

    /**
     * camera is the back camera opened by the surface, or null when it could not be opened.
     */
    public CameraView(Context context, Camera camera) {
        super(context);
        mCamera = camera;
        getHolder().addCallback(this);
        if (mCamera == null) {
            CameraPermissionDialog.showDialog();
        }
    }

    public void setCameraListener(ICameraListener listener) {
        mCameraListener = listener;
    }

    public boolean IsCameraFront() {
        return mIsFront;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mCamera == null) {
            mCamera = openCamera(mIsFront ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
        }
        setCameraPara();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    /**
     * A tap reports the touch to the listener and focuses; the listener hears when focusing ends.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && mCamera != null && mPreviewing) {
            if (mCameraListener != null) {
                mCameraListener.onTouch(event);
            }
            mCamera.cancelAutoFocus();
            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    if (mCameraListener != null) {
                        mCameraListener.onFocusComplete();
                    }
                }
            });
        }
        return true;
    }

    /**
     * Sets picture, preview, focus and flash parameters and (re)starts the preview.
     */
    public void setCameraPara() {
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setPictureFormat(ImageFormat.JPEG);
        Camera.Size picture = largest(parameters.getSupportedPictureSizes());
        if (picture != null) {
            parameters.setPictureSize(picture.width, picture.height);
        }
        Camera.Size preview = largest(parameters.getSupportedPreviewSizes());
        if (preview != null) {
            parameters.setPreviewSize(preview.width, preview.height);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashModes != null && flashModes.contains(mFlashMode)) {
            parameters.setFlashMode(mFlashMode);
        }
        mCamera.setParameters(parameters);
        // The app is portrait only; the sensors deliver landscape.
        mCamera.setDisplayOrientation(90);
        try {
            mCamera.setPreviewDisplay(getHolder());
        } catch (IOException e) {
            LogHelper.e(TAG, "setPreviewDisplay failed", e);
        }
        mCamera.startPreview();
        mPreviewing = true;
    }

    /**
     * Takes a JPEG and gives it with its {width, height} to the current surface; an empty shot or
     * a camera error goes to takePicFail.
     */
    public void takePhoto() {
        final CameraSurface surface = CameraController.getInstance().getSurface();
        if (mCamera == null) {
            surface.takePicFail();
            return;
        }
        try {
            mCamera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    mPreviewing = false;
                    if (data == null || data.length == 0) {
                        LogHelper.e(TAG, "takePhoto: no jpeg data");
                        surface.takePicFail();
                        return;
                    }
                    Camera.Size size = camera.getParameters().getPictureSize();
                    surface.setScreenSrc(data, new int[]{size.width, size.height});
                }
            });
        } catch (RuntimeException e) {
            LogHelper.e(TAG, "takePicture failed", e);
            surface.takePicFail();
        }
    }

    /**
     * Switches between the back and the front camera; the view is selected while the front one
     * is in use. Nothing happens on a device with a single camera.
     */
    public void setCamera(View view) {
        int facing = mIsFront ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        if (findCameraId(facing) < 0) {
            return;
        }
        releaseCamera();
        mIsFront = !mIsFront;
        view.setSelected(mIsFront);
        mCamera = openCamera(facing);
        setCameraPara();
    }

    /**
     * Steps the flash auto -> on -> off -> auto and shows the mode on the view.
     */
    public void setFlashMode(ImageView view) {
        if (Camera.Parameters.FLASH_MODE_AUTO.equals(mFlashMode)) {
            mFlashMode = Camera.Parameters.FLASH_MODE_ON;
            view.setImageResource(R.drawable.camera_flashlamp_on);
        } else if (Camera.Parameters.FLASH_MODE_ON.equals(mFlashMode)) {
            mFlashMode = Camera.Parameters.FLASH_MODE_OFF;
            view.setImageResource(R.drawable.camera_flashlamp_off);
        } else {
            mFlashMode = Camera.Parameters.FLASH_MODE_AUTO;
            view.setImageResource(R.drawable.camera_flashlamp_auto);
        }
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashModes != null && flashModes.contains(mFlashMode)) {
            parameters.setFlashMode(mFlashMode);
            mCamera.setParameters(parameters);
        }
    }

    /**
     * Opens the camera in use again and restarts the live preview.
     */
    public void resetCamera() {
        releaseCamera();
        mCamera = openCamera(mIsFront ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
        setCameraPara();
    }

    public void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        mPreviewing = false;
    }

    private Camera openCamera(int facing) {
        try {
            int id = findCameraId(facing);
            return id < 0 ? Camera.open() : Camera.open(id);
        } catch (RuntimeException e) {
            LogHelper.e(TAG, "open camera failed", e);
            CameraPermissionDialog.showDialog();
            return null;
        }
    }

    private static int findCameraId(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    private static Camera.Size largest(List<Camera.Size> sizes) {
        Camera.Size result = null;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                if (result == null || size.width * size.height > result.width * result.height) {
                    result = size;
                }
            }
        }
        return result;
    }
}
