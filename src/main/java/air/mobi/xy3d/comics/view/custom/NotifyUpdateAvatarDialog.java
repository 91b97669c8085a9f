/*
 * Shows a notice image in a window sized to the screen, using static state so that createDialog
 * keeps a single instance. createDialog computes the window size from the image's aspect ratio and
 * builds the dialog with the BusyDialog style. It then applies the size and shows the dialog, but
 * only when no instance exists. The back key cannot cancel the dialog. Tapping the image closes
 * it, clears the static state and opens a NieDefaultDialog marked for update.
 */
package air.mobi.xy3d.comics.view.custom;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.login.NieDefaultDialog;
import air.mobi.xy3d.comics.render.RenderMgr;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

public class NotifyUpdateAvatarDialog extends Dialog {

	private static NotifyUpdateAvatarDialog instance = null;
	private static boolean isShow = false;

	private RelativeLayout newAvatarLayout;
	private ImageButton newAvatar;

	/**
	 * create the dialog if dialog is not created
	 */
	public static void createDialog() {
		if (instance == null) {
			isShow = true;

			Bitmap b = ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/newavatar.png");
			int mWidth = CommicApplication.ScreenWidth - RenderMgr.px(60);
			// The height keeps the image's aspect ratio. For example, a 900-pixel width and a 600
			// x 400 image give 900 * (400 / 600) = 600.
			int mHeight = (int) (mWidth * ((float) b.getHeight() / b.getWidth()));

			instance = new NotifyUpdateAvatarDialog(CommicApplication.getsCurrentActivity(), R.style.BusyDialog);
			WindowManager.LayoutParams WMLP = instance.getWindow().getAttributes();
			WMLP.gravity = Gravity.CENTER;
			WMLP.height = mHeight;
			WMLP.width = mWidth;
			// The size is written into the window attributes before show, so the dialog first
			// appears at that size.
			instance.getWindow().setAttributes(WMLP);
			instance.show();
		}

	}

	public NotifyUpdateAvatarDialog(Context context, int theme) {
		super(context, theme);
		// The content is set in the constructor rather than in onCreate, so the views exist before
		// createDialog shows the window.
		init();
	}

	private void init() {
		setContentView(R.layout.new_avatar_item);
		setCancelable(false);
		newAvatar = (ImageButton) findViewById(R.id.view_new_avatar);
		newAvatarLayout = (RelativeLayout) findViewById(R.id.image_layout);
		Bitmap b = ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/newavatar.png");
		newAvatar.setImageBitmap(b);
		newAvatar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Acts on the static instance rather than on this, and resets the static fields
				// here as well as in onDetachedFromWindow.
				instance.dismiss();
				instance = null;
				isShow = false;
				NieDefaultDialog dl = new NieDefaultDialog(CommicApplication.getsCurrentActivity(), android.R.style.Theme_Light_NoTitleBar);
				dl.setUpdateTrue();
				dl.show();
			}
		});
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The identity check keeps a late detach from clearing a newer instance's state.
		if (instance == this) {
			instance = null;
			isShow = false;
		}
	}

	public static boolean isDialogShow() {
		return isShow;
	}

}
