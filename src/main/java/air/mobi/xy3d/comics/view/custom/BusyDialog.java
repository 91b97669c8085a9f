/*
 * Keeps one shared, non-cancelable busy dialog in a static field. createDialog builds it lazily on
 * the current activity, and the overload with a top value moves the progress bar down. setText
 * shows a message on that dialog. disappear clears the edit busy flag, dismisses the dialog
 * (falling back to cancel), and drops the reference so the next createDialog builds a new one.
 */
package air.mobi.xy3d.comics.view.custom;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.edit.EditSelectMgr;
import air.mobi.xy3d.comics.log.LogHelper;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class BusyDialog extends Dialog {
    private static BusyDialog progressDialog;

    private TextView mTextView;
    private static final String TAG = BusyDialog.class.getSimpleName();

    public BusyDialog(Context context) {
        super(context);
        init();
    }

    public BusyDialog(Context context, int theme) {
        super(context, theme);
        init();
    }

    private void init() {
        // The back key and outside touches cannot close it, so it stays until disappear is called.
        setCancelable(false);
        setContentView(R.layout.dialog_busy);
    }

    public static BusyDialog createDialog(int topValue) {
        createDialog();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // topValue becomes the progress bar's top margin, and the bar stays centred horizontally.
        layoutParams.setMargins(0, topValue, 0, 0);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        ProgressBar mProgressBar = (ProgressBar)progressDialog.findViewById(R.id.dialog_loadingImage);
        mProgressBar.setLayoutParams(layoutParams);
        return progressDialog;
    }
    public static BusyDialog createDialog() {
        // An existing dialog is reused and stays bound to the activity it was first built on until
        // release clears it.
        if(progressDialog == null){
            progressDialog = new BusyDialog(CommicApplication.getsCurrentActivity(), R.style.BusyDialog);
        }
        LogHelper.d(TAG,"createDialog");
        return progressDialog;
    }

    public BusyDialog setText(int resId) {
        // Works on the static shared dialog, not on this, so it expects createDialog to have run.
        mTextView = (TextView) progressDialog.findViewById(R.id.dialog_loadingText);
        String type = progressDialog.getContext().getResources().getString(resId);
        mTextView.setTextColor(getContext().getResources().getColor(R.color.progress_color));
        mTextView.setText(type);
        mTextView.setVisibility(View.VISIBLE);
        return progressDialog;
    }

    private static boolean isDialogExist(){
        return progressDialog != null;
    }

    public static void release() {
        if(progressDialog != null){
            progressDialog = null;
        }
    }

    @Override
    public void show() {
        // Any exception from showing is printed and swallowed, so the caller continues without a
        // visible dialog.
        try {
            super.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void disappear() {
        LogHelper.d(TAG,"disappear");
        // The busy flag is cleared even when no dialog exists.
        EditSelectMgr.getInstance().setBusy(false);
        if(isDialogExist()){
            try{
                // isDialogExist has just been checked, so createDialog returns the existing dialog
                // here instead of building one.
                createDialog().dismiss();
            }catch (Exception e){
                e.printStackTrace();
                try{
                    createDialog().cancel();
                }catch (Exception e2){}
            }
            // The reference is dropped whether dismiss or cancel ran.
            release();
        }
    }
}
