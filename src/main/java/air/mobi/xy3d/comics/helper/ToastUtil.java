package air.mobi.xy3d.comics.helper;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts that reuse one Toast, so a new message replaces the one on screen.
 */
public class ToastUtil {

	private static Toast sToast;

	public static void showToast(Context context, int resId) {
		if (sToast == null) {
			sToast = Toast.makeText(context.getApplicationContext(), resId, Toast.LENGTH_SHORT);
		} else {
			sToast.setText(resId);
		}
		sToast.show();
	}
}
