/*
 * Shows a full-screen prompt with an image and two text buttons, using static state so that
 * createDialog shows at most one at a time. createDialog builds the prompt on the current activity
 * and shows it only when no instance exists. isDialogShow lets other code ask whether the prompt
 * is up. The static instance and flag are cleared both by the dismiss listener and by
 * onDetachedFromWindow, so a new prompt can be created after the old one closes either way.
 * Choosing create starts the creation flow through TransitionHelper and then cancels the dialog.
 */
package air.mobi.xy3d.comics.view.custom;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.transition.TransitionHelper;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

public class NotifyCreateAvatarDialog extends Dialog implements View.OnClickListener {

	private ImageView mShowImageView;
	private static boolean mIsShow = false;
	private TextView mCancelTextView;
	private TextView mCreateTextView;

	private static NotifyCreateAvatarDialog mInstance = null;

	/**
	 * create the dialog if dialog is not created
	 */
	public static void createDialog() {
		if (mInstance == null) {
			// The flag is raised before show, so isDialogShow reports true right away.
			mIsShow = true;
			mInstance = new NotifyCreateAvatarDialog(CommicApplication.getsCurrentActivity());
			mInstance.show();
		}

	}

	public NotifyCreateAvatarDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		setContentView(R.layout.dialog_notify_create);
		setCanceledOnTouchOutside(false);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mShowImageView = (ImageView) findViewById(R.id.showImageView);
		ViewGroup.LayoutParams params = mShowImageView.getLayoutParams();
		// The height is set to the screen width, so the image area is as tall as the screen is
		// wide.
		params.height = CommicApplication.ScreenWidth;
		mShowImageView.setLayoutParams(params);
		mShowImageView.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/alert.png"));
		mCancelTextView = (TextView) findViewById(R.id.cancelTextView);
		mCreateTextView = (TextView) findViewById(R.id.createTextView);

		mCancelTextView.setOnClickListener(this);
		mCreateTextView.setOnClickListener(this);
		// Resets the static state on every close that goes through dismiss, including cancel().
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mIsShow = false;
				mInstance = null;
			}
		});
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The identity check stops a dialog that detaches late from clearing the state of a newer
		// instance.
		if (mInstance == this) {
			mInstance = null;
			mIsShow = false;
		}
	}

	public static boolean isDialogShow() {
		return mIsShow;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancelTextView:
			dismiss();
			break;
		case R.id.createTextView:
			TransitionHelper.startCreate(7, 2);
			// cancel() also dismisses, so the dismiss listener clears the static instance.
			cancel();
			break;

		}

	}

}
