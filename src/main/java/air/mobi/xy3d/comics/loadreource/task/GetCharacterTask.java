/*
 * Builds the character choices for the editor on a task thread and streams them to a Handler:
 * message 17 first, one message 18 per EditSelectItem, then 19. When the comic being edited has
 * more than one avatar, a change-people item comes first. It is followed by the user's own player
 * and then each friend in getFriends order.
 */
package air.mobi.xy3d.comics.loadreource.task;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.create.task.BaseTask;
import air.mobi.xy3d.comics.edit.EditSelectItem;
import air.mobi.xy3d.comics.edit.EditSelectMgr;
import air.mobi.xy3d.comics.helper.FileHelper;
import air.mobi.xy3d.comics.player.Player;
import air.mobi.xy3d.comics.player.WePlayerMgr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.util.List;

public class GetCharacterTask extends BaseTask {
    /**
     * Property value of the change-people item, which lets receivers tell it apart from player
     * items, whose property is an account id.
     */
    public static final String CHANGEPEOPLE = "changepeople";
    private Handler mHandler;

    public GetCharacterTask(Handler handler) {
        mHandler = handler;
        mPriority = 1;
    }

    @Override
    public boolean runTask() {
        mHandler.sendMessage(mHandler.obtainMessage(17));
        if (EditSelectMgr.getInstance().getmComicData().getAvatarNum() > 1) {
            Bitmap bm = BitmapFactory.decodeResource(CommicApplication.getContext().getResources(),
                    R.drawable.changepeople_normal);
            EditSelectItem ordinaryItem = new EditSelectItem();
            ordinaryItem.setBitmap(bm);
            ordinaryItem.setEditType(3);
            ordinaryItem.setProperty(CHANGEPEOPLE);
            mHandler.sendMessage(mHandler.obtainMessage(18,
                    ordinaryItem));
        }

        Player userPlayer = WePlayerMgr.getUserPlayer();
        addPlayer(userPlayer);
        List<Player> result = userPlayer.getFriends();
        for (Player player : result) {
            addPlayer(player);
        }

        mHandler.sendMessage(mHandler.obtainMessage(19));
        return true;
    }

    /**
     * Wraps one player's 100x100 icon as an edit-type-3 item titled with the player's name; when
     * the icon bitmap is null the player is skipped and no message is sent.
     */
    private void addPlayer(Player player) {
        player.getAccountId();
        Bitmap bitmap = FileHelper.getInstance().getUserIconBitmap(player, 100, 100);
        if (bitmap != null) {
            EditSelectItem item2 = new EditSelectItem();
            item2.setBitmap(bitmap);
            item2.setTitle(player.getName());
            item2.setEditType(3);
            item2.setProperty(player.getAccountId());
            mHandler.sendMessage(mHandler.obtainMessage(18, item2));
        }
    }

    @Override
    public boolean doAbort() {
        return super.doAbort();
    }

}
