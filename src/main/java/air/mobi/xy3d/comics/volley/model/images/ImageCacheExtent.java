/*
 * Adds clearing, size reporting and removal of a single bitmap by key to Volley's image cache
 * contract.
 */
package air.mobi.xy3d.comics.volley.model.images;

import android.graphics.Bitmap;

import com.android.volley.toolbox.ImageLoader;

public interface ImageCacheExtent extends ImageLoader.ImageCache {
	public void clearCache() ;
	public long getSize() ; 
	public Bitmap removeBitmap(String key) ;
}
