package air.mobi.xy3d.comics.camera;

import android.graphics.Bitmap;

/**
 * Outcome of the last camera screen: status 1 = finished with resultBitmap, 2 = cancelled from
 * the live preview.
 */
public class CameraResult {

    private static CameraResult sResult;

    public int resultStatus;
    public Bitmap resultBitmap;

    public static synchronized CameraResult CreateResult() {
        if (sResult == null) {
            sResult = new CameraResult();
        }
        return sResult;
    }
}
