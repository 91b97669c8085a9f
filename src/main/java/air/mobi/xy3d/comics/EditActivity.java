/*
 * Shows the comic editor for the comic key passed as the "position" extra. The EditController is
 * built on the first resume, and later resumes only refresh its comic and character views. The
 * renderer gets pause(false) while the screen is shown and resume() on destroy and on pause,
 * unless the controller reports a player change in progress. Back defers to
 * TransitionHelper.exitEdit and then disposes the controller, player and bitmap state; an
 * EDIT_FRIENDS event on the bus closes the screen.
 */
package air.mobi.xy3d.comics;

import air.mobi.xy3d.comics.bitmapmanager.BitmapManager;
import air.mobi.xy3d.comics.edit.EditController;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.SnsEventMsg;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.render.RenderMgr;
import air.mobi.xy3d.comics.sns.SnsMgr;
import air.mobi.xy3d.comics.transition.TransitionHelper;

import android.content.Intent;
import android.os.Bundle;

import de.greenrobot.event.EventBus;

public class EditActivity extends BaseActivity {
	private final String TAG = EditActivity.class.getSimpleName();
	EditController mEditController;
	private int comicKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit);
		CommicApplication.setsCurrentActivity(EditActivity.this);
		// greenrobot EventBus throws if the same subscriber registers twice, so registration is
		// guarded.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	@Override
	protected void onPause() {
		LogHelper.i(TAG, "onPause");
		super.onPause();
		// The renderer is resumed here unless a player change is under way; onResume resets that
		// flag to false every time.
		if (mEditController == null || (mEditController != null && !mEditController.getisChangingPlayer())) {
			try {
				RenderMgr.getInstance().resume();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			RenderMgr.getInstance().resume();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}

	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onResume() {
		super.onResume();
		LogHelper.d(TAG, "on resume1 " + (mEditController == null));
		RenderMgr.getInstance().pause(false);
		Intent intent = this.getIntent();
		// Re-read on every resume; only the first resume's value reaches the new controller, and
		// later ones are used only by exitEdit.
		this.comicKey = intent.getIntExtra("position", -1);
		if (mEditController == null) {
			mEditController = new EditController(this.comicKey);
		} else {
			mEditController.refreshComicView();
			mEditController.refreshCharacterView();
		}

		RenderMgr.getInstance().pause(false);
		SnsMgr.inst().cancelAction();
		SnsMgr.inst().finishAction();
		LogHelper.d(TAG, "on resume2");
		mEditController.setIsChangingPlayer(false);
	}

	@Override
	public void onBackPressed() {
		TransitionHelper.setLockScreen(false);
		if (CommicApplication.isInCountDownTimer()) {
			CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.back_press));
		}
		// Both branches dispose after closing; disposal happens only on the back path, not in
		// onDestroy.
		if (!TransitionHelper.exitEdit(comicKey)) {
			super.onBackPressed();
			dispose();
		} else {
			finish();
			dispose();
		}
	}

	private void dispose() {
		try {
			if (mEditController != null) {
				mEditController.dispose();
			}
			mEditController = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Each cleanup step has its own try, so a failure in one does not skip the steps after it.
		try {
			// The user player is promoted to main only when it is non-null and differs from both
			// the main and the secondary player.
			if (WePlayerMgr.getUserPlayer() != null && WePlayerMgr.getUserPlayer() != WePlayerMgr.getMainPlayer()
					&& WePlayerMgr.getUserPlayer() != WePlayerMgr.getSecPlayer()) {
				WePlayerMgr.setMainPlayer(WePlayerMgr.getUserPlayer());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Bitmaps are retagged as BUFFER as the last step of disposal.
			BitmapManager.getInstance().setBitmapTag(BitmapManager.BITMAPTAG.BUFFER);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onEventMainThread(SnsEventMsg ev) {
		if (ev.id == EventID.EDIT_FRIENDS) {
			finish();
		}
	}
}
