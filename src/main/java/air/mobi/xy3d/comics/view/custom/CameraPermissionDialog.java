/*
 * Shows a camera permission notice, but only while the current activity is a CameraActivity and no
 * notice is already open. The dialog's button clears the static guard and finishes the current
 * activity. The dismiss listener also clears the guard, so a later call to showDialog can open a
 * new notice.
 */
package air.mobi.xy3d.comics.view.custom;

import air.mobi.xy3d.comics.CameraActivity;
import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class CameraPermissionDialog extends Dialog {

    /**
     * This guard allows at most one dialog at a time. The button or a dismissal clears it.
     */
    private static CameraPermissionDialog cameraPermissionDialog;

    public CameraPermissionDialog(Context context) {
        super(context);
        init();
    }

    protected CameraPermissionDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init();
    }

    public CameraPermissionDialog(Context context, int theme) {
        super(context, theme);
        init();
    }

    private void init() {
        // Must run before any content is set. Constructors run before onCreate calls
        // setContentView, so the order holds.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_camerapermission);

        findViewById(R.id.dialog_permission_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cameraPermissionDialog = null;
                // Finishes whatever activity is current at click time.
                CommicApplication.getsCurrentActivity().finish();

            }
        });

    }

    public static void showDialog() {
        if (cameraPermissionDialog == null && CommicApplication.getsCurrentActivity() instanceof CameraActivity) {
            cameraPermissionDialog = new CameraPermissionDialog(CommicApplication.getsCurrentActivity());
            cameraPermissionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The identity check stops an older dialog's dismissal from clearing the
                    // reference to a newer one.
                    if (cameraPermissionDialog == dialog) {
                        cameraPermissionDialog = null;
                    }
                }
            });
            cameraPermissionDialog.show();
        }

    }

}
