/*
 * Converts dp to pixels by display density, rounding to nearest: 3 dp at density 1.5 gives 5.
 */
package air.mobi.xy3d.comics.view;

import android.content.Context;

public class Util {

	public static class DensityUtil {

		public static int dip2px(Context context, float dpValue) {
			final float scale = context.getResources().getDisplayMetrics().density;
			return (int) (dpValue * scale + 0.5f);
		}
	}
}
