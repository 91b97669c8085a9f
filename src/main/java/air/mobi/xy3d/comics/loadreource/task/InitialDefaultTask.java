/*
 * Sets up a default local account with id -1: it creates the account's main player with the
 * default name and a random avatar, saves it, makes it the editor player and passes it to
 * loadMainSecPlayers. Message 24 is then sent to the Handler.
 */
package air.mobi.xy3d.comics.loadreource.task;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.create.task.BaseTask;
import air.mobi.xy3d.comics.create.view.controller.AvatarDataMgr;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.model.WeModelAccount;
import air.mobi.xy3d.comics.player.Player;
import air.mobi.xy3d.comics.player.WeAccountMgr;
import air.mobi.xy3d.comics.player.WePlayerMgr;

import android.os.Handler;

public class InitialDefaultTask extends BaseTask {

    private static final String TAG = InitialDefaultTask.class.getSimpleName();

    private Handler mHandler;

    public InitialDefaultTask(Handler handler) {
        this.mHandler = handler;
    }

    @Override
    public boolean runTask() {
        LogHelper.d(TAG, "InitialDefaultTask start");
        //local random account
        WePlayerMgr.getUserData().setCurrentAccountID("-1");
        WeModelAccount account = WeAccountMgr.getInst().checkCreateAccount("-1");
        Player mainPlayer = WePlayerMgr.createPlayer(account, true);
        mainPlayer.setName(CommicApplication.getContext().getResources().getString(R.string.default_name));
        // The random avatar buffer is created and saved before getAvatarData is assigned, and the
        // player is saved only after it carries that avatar data.
        AvatarDataMgr.getInstance().createRandomAvatarDataBuffer();
        AvatarDataMgr.getInstance().saveAvatarDataBuffer();
        mainPlayer.setAvatarData(AvatarDataMgr.getInstance().getAvatarData());
        mainPlayer.save(false);
        WePlayerMgr.setEditorPlayer(mainPlayer);
        WePlayerMgr.loadMainSecPlayers(mainPlayer);
        LogHelper.d(TAG, "InitialDefaultTask end");
        // Sent only after all of the player setup above has run.
        mHandler.sendMessage(mHandler.obtainMessage(24));
        return true;
    }

    @Override
    public void taskFinished() {
        super.taskFinished();
    }


}
