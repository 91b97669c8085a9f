/*
 * Callbacks a render task invokes when an avatar render, a background-only render or an export
 * finishes.
 */
package air.mobi.xy3d.comics.render;

import android.graphics.Bitmap;

public interface IRenderComicCallBack {

    public void onRenderComicAvatarComplete(boolean render);

    public void onRenderComicAvatarBackgroundComplete(Bitmap result);

    public void onExportComicComplete(final String path);
}
