/*
 * Computes a width that keeps an image's aspect ratio at a given height, from either a drawable
 * resource or a bitmap. The result is truncated to an int.
 */
package air.mobi.xy3d.comics.create.view;

import air.mobi.xy3d.comics.log.LogHelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public class ViewUtil {
	
	public static int ComputeItemWidth(int itemId, int height, Context context) {
		Drawable mDrawable = context.getResources().getDrawable(itemId);

		float imageHeight = mDrawable.getIntrinsicHeight();
		float imageWidth = mDrawable.getIntrinsicWidth();

		LogHelper.i("", "imageHeight: " + imageHeight);
		LogHelper.i("", "imageWidth: " + imageWidth);

		// Example: a drawable 30 wide and 60 high, at height 120, gives 0.5 times 120, which is
		// 60.
		if (imageHeight != 0 && imageWidth != 0) {
			float multi = imageWidth / imageHeight;
			int width = (int) (height * multi);
			return width;
		} else {
			return 0;
		}
	}
	
	/**
	 * Same calculation for a bitmap. A null bitmap returns -1 and an empty one returns 0, so
	 * callers can tell the two apart.
	 */
	public static int ComputeItemWidth(Bitmap bitmap, int height, Context context) {
		if (bitmap == null) {
			return -1;
		}
		float imageHeight = bitmap.getHeight();
		float imageWidth = bitmap.getWidth();

		LogHelper.i("", "imageHeight: " + imageHeight);
		LogHelper.i("", "imageWidth: " + imageWidth);

		if (imageHeight != 0 && imageWidth != 0) {
			float multi = imageWidth / imageHeight;
			int width = (int) (height * multi);
			return width;
		} else {
			return 0;
		}
	}
}
