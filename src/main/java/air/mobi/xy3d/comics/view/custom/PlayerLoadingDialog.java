/*
 * Full-screen dialog that the user cannot dismiss, hosting the loading animation view. fadeOut
 * starts the view's closing sequence, and when the view reports that its fade has finished, the
 * dialog dismisses itself.
 */
package air.mobi.xy3d.comics.view.custom;

import air.mobi.xy3d.comics.R;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;

public class PlayerLoadingDialog extends Dialog
{
	PlayerLoadingSurfaceView mLoadingView;
	public PlayerLoadingDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);
	}

	public PlayerLoadingDialog(Context context, int theme)
	{
		super(context, theme);
	}

	public PlayerLoadingDialog(Context context)
	{
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView installs the decor, so this call
		// has to stay above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A transparent background with no dimming lets whatever is behind show through where the
		// surface gets cleared.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		setContentView(R.layout.dialog_player_loading);
		// Neither outside touches nor back close the dialog; the fade-out callback below is the
		// only way it goes away.
		setCanceledOnTouchOutside(false);
		setCancelable(false);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mLoadingView = (PlayerLoadingSurfaceView) findViewById(R.id.loadingView);
		mLoadingView.setOnLoadingViewFadeOutListener(new PlayerLoadingSurfaceView.OnLoadingViewFadeOutListener()
		{
			@Override
			public void onLoadingViewFadeOut()
			{
				PlayerLoadingDialog.this.dismiss();
			}
		});
	}

	@Override
	public void show()
	{
		super.show();
	}

	/**
	 * 设置动画开始关闭
	 */
	public void fadeOut()
	{
		// mLoadingView is only set in onCreate, which runs when the dialog is first created or
		// shown, so this must not be called before then.
		mLoadingView.fadeOut();
	}
}
