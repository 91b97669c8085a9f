/*
 * Leaves the avatar editor. When saving, it commits the buffered avatar data to the editor player,
 * shows a busy dialog and saves. For a local player it stays registered so that
 * PLAYER_ICON_CHANGED can unregister it and post UPLOAD_AVATAR_SUCCESS; for a remote player it
 * unregisters before saving. Without saving, it drops the buffer and either returns to the splash
 * screen with a token login failure, when the user player has no avatar data, or starts a fresh
 * entry check.
 */
package air.mobi.xy3d.comics.transition;

import air.mobi.xy3d.comics.create.view.controller.AvatarDataMgr;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.PlayerEventMsg;
import air.mobi.xy3d.comics.event.SnsEventMsg;
import air.mobi.xy3d.comics.event.UploadEventMsg;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.view.custom.BusyDialog;

import de.greenrobot.event.EventBus;

public class ExitCreate extends MainEntryWrapper {
	private static final String TAG = ExitCreate.class.getSimpleName();
	@Override
	public void detach() {
		LogHelper.w(TAG,"detach");
		super.detach();
	}
	
	@Override
	public void exit(boolean isSaveData) {
		LogHelper.d(TAG, "exit!");
		if(isSaveData){
			AvatarDataMgr.getInstance().saveAvatarDataBuffer();
			WePlayerMgr.getEditorPlayer().setAvatarData(AvatarDataMgr.getInstance().getAvatarData());
			BusyDialog.createDialog().show();
			if (WePlayerMgr.getEditorPlayer().isLocal()) {
				LogHelper.w(TAG, "save local player");
				WePlayerMgr.getEditorPlayer().save(false);
				if(!EventBus.getDefault().isRegistered(this))
					EventBus.getDefault().register(this);
			} else {
				if(EventBus.getDefault().isRegistered(this))
					EventBus.getDefault().unregister(this);
				WePlayerMgr.getEditorPlayer().save(true);
			}
		}else {
			AvatarDataMgr.getInstance().cleanBuffer();
			/**
			 *没有AvatarData时放弃编辑，跳回启动页再重进
			 */
			if(WePlayerMgr.getUserPlayer()!=null&&WePlayerMgr.getUserPlayer().getAvatarData()==null){
				EventBus.getDefault().post(new SnsEventMsg(EventID.TOKEN_LOGIN_FAIL, ""));
				TransitionHelper.startSplash(1);
			}else {
				// A new MainEntryConcrete is made, so loaded flags from any earlier check are not
				// reused.
				this.initMainEntry();
				this.mainEntryConcrete.checkGotoNextActivity();
			}
		}

	}
	/**
	 * Replaces the parent's handler, so this class does not forward LOAD_PLAYER_SUCCESS to the
	 * entry check.
	 */
	@Override
	public void onEventMainThread(final PlayerEventMsg event) {
		if(event.id == EventID.PLAYER_ICON_CHANGED){
			LogHelper.w(TAG,"PLAYER_ICON_CHANGED...");
			if(EventBus.getDefault().isRegistered(this))
				EventBus.getDefault().unregister(this);
			EventBus.getDefault().post(new UploadEventMsg(EventID.UPLOAD_AVATAR_SUCCESS, "", null));//此处手工发UPLOAD_AVATAR_SUCCESS
		}
	}

}
