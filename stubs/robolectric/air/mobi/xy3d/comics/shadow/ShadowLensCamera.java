// Device camera stand-in for tests: Robolectric's camera whose shutter hands the JPEG callback a real JPEG of what the lens
// sees, and whose autofocus reports success a little after it is asked, as a phone's camera does.
package air.mobi.xy3d.comics.shadow;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * Register with {@code @Config(shadows = ShadowLensCamera.class)} and set the scene with {@link #setScene}: a shot then
 * delivers it as a JPEG, as a sensor delivers its frame (landscape on a phone). Without a scene the shot is empty, as
 * with Robolectric's own camera.
 */
@Implements(Camera.class)
public class ShadowLensCamera extends ShadowCamera {
    private static byte[] jpeg = new byte[0];
    /** How long focusing takes. */
    private static final long FOCUS_MS = 500;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable focused = new Runnable() {
        @Override
        public void run() {
            invokeAutoFocusCallback(true, realCamera);
        }
    };

    @RealObject
    private Camera realCamera;

    /** What the lens sees from now on. */
    public static void setScene(Bitmap scene) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scene.compress(Bitmap.CompressFormat.JPEG, 95, out);
        jpeg = out.toByteArray();
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
        super.takePicture(shutter, raw, null);
        if (jpegCallback != null) {
            jpegCallback.onPictureTaken(jpeg.clone(), realCamera);
        }
    }

    /** Focuses: the callback hears success once, FOCUS_MS later on the main thread, unless focusing is cancelled. */
    @Implementation
    @Override
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        super.autoFocus(callback);
        main.removeCallbacks(focused);
        main.postDelayed(focused, FOCUS_MS);
    }

    @Implementation
    @Override
    protected void cancelAutoFocus() {
        super.cancelAutoFocus();
        main.removeCallbacks(focused);
    }
}
