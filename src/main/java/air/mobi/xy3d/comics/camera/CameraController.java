package air.mobi.xy3d.comics.camera;

import air.mobi.xy3d.comics.bitmapmanager.BitmapManager;
import air.mobi.xy3d.comics.render.RenderConst;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;

/**
 * Holds the camera screen's current surface, chosen by the "filter" extra of CameraActivity, and
 * whether a photo is being taken.
 */
public class CameraController {

    public enum Surface {
        FULL_SCREEN(0), INCLUDE_COMIC(1);

        private int index;

        Surface(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }

    private static CameraController instance;

    private CameraSurface mSurface;
    private volatile boolean isTakingPhoto = false;

    public static synchronized CameraController getInstance() {
        if (instance == null) {
            instance = new CameraController();
        }
        return instance;
    }

    /**
     * Builds the surface for a Surface index; any index other than INCLUDE_COMIC gives the full
     * screen camera.
     */
    public CameraSurface createSurface(int filter) {
        if (filter == Surface.INCLUDE_COMIC.getIndex()) {
            mSurface = new ComicSurface();
        } else {
            mSurface = new FullScreenSurface();
        }
        isTakingPhoto = false;
        return mSurface;
    }

    public CameraSurface getSurface() {
        return mSurface;
    }

    public CameraView getCameraView() {
        return mSurface == null ? null : mSurface.getCameraView();
    }

    public boolean isTakingPhoto() {
        return isTakingPhoto;
    }

    public void setIsTakingPhoto(boolean takingPhoto) {
        isTakingPhoto = takingPhoto;
    }

    /**
     * Wipes the shared camera buffer that the editor draws under the comic.
     */
    public void clearPhotoBuffer() {
        Bitmap buffer = BitmapManager.getInstance().getReuseBitmap(BitmapManager.BITMAPTAG.CAMERA_BUFFER,
                RenderConst.getkEditWidth(), RenderConst.getkEditHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(buffer).drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    }

    /**
     * Disposes the surface, releases its camera and forgets it.
     */
    public void dispose() {
        if (mSurface != null) {
            mSurface.dispose();
            mSurface.getCameraView().releaseCamera();
            mSurface = null;
        }
        isTakingPhoto = false;
    }
}
