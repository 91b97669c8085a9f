/*
 * Offers an update of a local database index. One button starts ResourceConfig's download, and the
 * other skips it and asks SplashUIController to show auto-login. Touching outside and the back key
 * both leave the dialog open, so the user's way out is one of the two buttons. While
 * CommicApplication.isInCountDownTimer() is true, each step is recorded as a text entry through
 * CommicApplication.addProcess.
 */
package air.mobi.xy3d.comics.view.custom;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.db.ComicsDBMgr;
import air.mobi.xy3d.comics.login.ResourceConfig;
import air.mobi.xy3d.comics.login.SplashUIController;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

public class UpdateDialog extends Dialog {
	private TextView mUpdateView;
    private TextView mCancleView;

	public UpdateDialog(Context context, int count) {
		super(context);
		init(count);
	}

	protected UpdateDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener, int count) {
		super(context, cancelable, cancelListener);
		init(count);
	}

	public UpdateDialog(Context context, int theme, int count) {
		super(context, theme);
		init(count);
	}

	private void init(int count) {
		setContentView(R.layout.dialog_update);
		setCanceledOnTouchOutside(false);
		setCancelable(true);
		final int selectColor = getContext().getResources().getColor(
				R.color.theme_main1);
		mUpdateView = (TextView) findViewById(R.id.update_update);
		mCancleView = (TextView) findViewById(R.id.update_cancle);
		if (CommicApplication.isInCountDownTimer()) {
			CommicApplication.addProcess(CommicApplication.getContext()
					.getResources().getString(R.string.show_update_dialog));
		}
		mUpdateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabling both buttons first stops a second tap from starting another download
				// or triggering the skip path.
				mUpdateView.setEnabled(false);
				mCancleView.setEnabled(false);
				mUpdateView.setTextColor(selectColor);
				ResourceConfig.getInstance().downloadIndexLDB();
				if (CommicApplication.isInCountDownTimer()) {
					CommicApplication.addProcess(CommicApplication.getContext()
							.getResources().getString(R.string.click)
							+ CommicApplication.getContext().getResources()
									.getString(R.string.update_ldb)
							+ ComicsDBMgr.getInstance().getDbUpdateMgr()
									.getCount());
				}
				UpdateDialog.this.dismiss();
			}
		});

		mCancleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mUpdateView.setEnabled(false);
				mCancleView.setEnabled(false);
				if (CommicApplication.isInCountDownTimer()) {
					CommicApplication.addProcess(CommicApplication.getContext()
							.getResources().getString(R.string.click)
							+ CommicApplication.getContext().getResources()
									.getString(R.string.not_update_ldb));
				}
				mCancleView.setTextColor(selectColor);
				UpdateDialog.this.dismiss();
				// Only the skip path resumes the splash flow from here; the update path does not
				// call this.
				SplashUIController.getInstance().autoLoginShow();
			}
		});
	}

	public void setCount(int count) {
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public void onBackPressed() {
		// Because super is not called, the back key does not cancel the dialog even though it is
		// cancelable; the key press is only logged.
		if (CommicApplication.isInCountDownTimer()) {
			CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.back_press));
		}
	}
}
