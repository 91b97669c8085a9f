/*
 * Shows a non-cancelable progress dialog and returns a random integer handle; dismiss posts an
 * EventBus event carrying that handle, and the matching dialog closes itself on the main thread.
 */
package air.mobi.xy3d.comics.util;

import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.UIEventMsg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import de.greenrobot.event.EventBus;

public class LoadingDialog extends ProgressDialog {
	public int mHandleId = (int) Math.round(Math.random() * 100000000);

	private LoadingDialog(Context context) {
		super(context);
		EventBus.getDefault().register(this);
	}

	public static int show(Context context, String title) {
		LoadingDialog pd = new LoadingDialog(context);
		if (title != null && !title.equals("")) {
			pd.setTitle(title);
		}
		// A non-Activity context still registers the dialog and returns a handle, but nothing is
		// shown.
		if (context != null && context instanceof Activity)
			pd.show();
		pd.setCancelable(false);
		return pd.mHandleId;
	}

	public static void dismiss(int handleId) {
		EventBus.getDefault().post(
				new UIEventMsg(EventID.DISMISS_LOADING, "", handleId));
	}

	// Dismisses this dialog when a DISMISS_LOADING event carries its handle id
	public void onEventMainThread(UIEventMsg msg) {
		if (msg.id == EventID.DISMISS_LOADING && msg.subSequence == mHandleId) {
			// Unregistering first stops further events reaching the closed dialog.
			EventBus.getDefault().unregister(this);
			this.dismiss();
		}
	}
}
