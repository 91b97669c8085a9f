// Device camera stand-in for tests: Robolectric's camera whose shutter hands the JPEG callback a real JPEG of what the lens sees.
package air.mobi.xy3d.comics.shadow;

import android.graphics.Bitmap;
import android.hardware.Camera;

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
}
