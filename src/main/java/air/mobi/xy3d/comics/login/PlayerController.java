/*
 * Coordinates loading of the user's main and secondary players by reacting to player events on the
 * EventBus. loadPlayer starts the load, and each LOAD_PLAYER_SUCCESS for the user player runs
 * checkState. checkState sets three progress flags; once all are set it builds the friend list,
 * marks loading done and posts USER_PLAYER_LOAD_COMPLETE. Other user-player events post a failure,
 * open avatar selection or show avatar dialogs, and revert clears the flags so a later load can
 * complete again.
 */
package air.mobi.xy3d.comics.login;

import air.mobi.xy3d.comics.api.WeServerAPI;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.PlayerEventMsg;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.model.WeModelAccount;
import air.mobi.xy3d.comics.model.WeUserData;
import air.mobi.xy3d.comics.player.Player;
import air.mobi.xy3d.comics.player.WeAccountMgr;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.sns.SnsMgr;
import air.mobi.xy3d.comics.transition.TransitionHelper;
import air.mobi.xy3d.comics.view.custom.NotifyCreateAvatarDialog;
import air.mobi.xy3d.comics.view.custom.NotifyUpdateAvatarDialog;

import com.google.gson.JsonSyntaxException;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayerController {

    /**
     * Created lazily inside the synchronized getInstance, so only one instance is built and
     * registered on the bus.
     */
    private static PlayerController instance = null;

    public static synchronized PlayerController getInstance() {
        if (instance == null) {
            instance = new PlayerController();
        }
        return instance;
    }

    /**
     * Volatile so that hasLoaded() called from another thread sees the latest value; the other
     * three flags are only written in checkState and revert.
     */
    private volatile boolean hasLoaded = false;
    private boolean _mainPlayerLoaded;
    private boolean _secPlayerLoaded;
    private boolean checkoutAndUploadFriendsIsOK;
    private static final String TAG = PlayerController.class.getSimpleName();

    public enum PlayerState {

    }

    private PlayerController() {
        // Registering here means events posted after the first getInstance call reach onEvent
        // without a separate start step.
        EventBus.getDefault().register(this);
    }

    public void dispose() {
        // The check makes a repeated dispose a no-op.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    // 加载主角色与辅角色
    public void loadPlayer() {
        WePlayerMgr.loadMainSecPlayers();
    }

    // 重置加载完成状态
    public void revert() {
        // The completion flag and the main, secondary and friends flags are all cleared.
        hasLoaded = false;
        _mainPlayerLoaded = false;
        _secPlayerLoaded = false;
        checkoutAndUploadFriendsIsOK = false;
    }

    public boolean hasLoaded() {
        return hasLoaded;
    }

    public void onEvent(PlayerEventMsg event) {
        // Events about any player other than the user player are ignored.
        if (event.player.isUserPlayer()) {
            switch (event.id) {
                case LOAD_PLAYER_SUCCESS:
                    LogHelper.w(TAG, "LOAD_PLAYER_SUCCESS");
                    checkState();
                    break;

                case LOAD_PLAYER_FAIL:
                    LogHelper.w(TAG, "LOAD_PLAYER_FAIL");
                    EventBus.getDefault().post(new PlayerEventMsg(EventID.USER_PLAYER_LOAD_FAIL, "", null));
                    break;

                case NEED_SELECT_PLAYER_AVATAR:
                    TransitionHelper.startSelectAvatar();
                    break;

                case NEED_CREATE_PLAYER_AVATAR:
                    // Local players get no create-avatar dialog.
                    if (!event.player.isLocal()) {
                        NotifyCreateAvatarDialog.createDialog();
                    }
                    break;

                case NEED_UPDATE_AVATAR_YTPE:
                    LogHelper.d(TAG, "NEED_UPDATE_AVATAR_YTPE");
                    NotifyUpdateAvatarDialog.createDialog();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Runs on every user-player load success. The three progress flags only go from false to
     * true here (revert() clears them), and completion is posted each time all three are set.
     */
    private void checkState() {
        // A flag is set only once its player exists and has finished loading. If the main player
        // succeeds while the secondary is still loading, completion waits for a later success
        // event.
        if (WePlayerMgr.getUserPlayer() != null && !WePlayerMgr.getUserPlayer().isLoading()) {
            _mainPlayerLoaded = true;
        }

        if (WePlayerMgr.getSecPlayer() != null && !WePlayerMgr.getSecPlayer().isLoading()) {
            _secPlayerLoaded = true;
        }

        // 本地玩家或第三方授权校验通过
        if (WePlayerMgr.getUserPlayer().isLocal() || SnsMgr.inst().getCheckAuthorizeOK()) {
            checkoutAndUploadFriendsIsOK = true;
        }

        // Both players loaded but a non-local one has no avatar model: this is reported as a
        // network error and completion is skipped. The flags stay set, so a later success event
        // runs the check again.
        if (_mainPlayerLoaded && _secPlayerLoaded && !WePlayerMgr.getUserPlayer().isLocal()
                && (WePlayerMgr.getUserPlayer().getAvatarModel() == null || WePlayerMgr.getSecPlayer().getAvatarModel() == null)) {
            WeServerAPI.handleErrorCode(WeServerAPI.NetWorkError);
            return;
        }

        LogHelper.d(TAG, "_mainPlayerLoaded: " + _mainPlayerLoaded + " _secPlayerLoaded: "
                + _secPlayerLoaded + " checkoutAndUploadFriendsIsOK: " + checkoutAndUploadFriendsIsOK);
        // Example: main and secondary loaded and the player is local gives three true flags, so
        // completion is posted. It is posted again on every later success event until revert.
        if (_mainPlayerLoaded && _secPlayerLoaded && checkoutAndUploadFriendsIsOK) {
            // 获取好友信息
            getFriends();
            // 通知2个角色加载完成
            hasLoaded = true;
            EventBus.getDefault().post(new PlayerEventMsg(EventID.USER_PLAYER_LOAD_COMPLETE, "", null));
        }
    }

    /**
     * 获取好友信息
     */
    private void getFriends() {

        List<Player> m_friendList = new ArrayList<Player>();

        // 通过userplayer 的好友id查到各个好友模型用于创建player
        Map<String, CopyOnWriteArrayList<String>> m_snsFriends = WePlayerMgr.getUserPlayer().getM_snsFriends();

        try {
            // This is the same map, not a copy.
            Map<String, CopyOnWriteArrayList<String>> snsFriendsCopy = m_snsFriends;

            for (String snstype : snsFriendsCopy.keySet()) {
                List<String> friendsInType = snsFriendsCopy.get(snstype);

                // Iterating a CopyOnWriteArrayList walks a snapshot, so friends added meanwhile
                // don't break the loop.
                for (String accountID : friendsInType) {

                    // 获取account模型
                    WeModelAccount weModelAccount = WeAccountMgr.getInst().checkCreateAccount(accountID);

                    // 创建对应的 player 角色 并存放到好友列表
                    Player player = WePlayerMgr.createPlayer(weModelAccount, false);
                    m_friendList.add(player);
                }
            }

        } catch (JsonSyntaxException e) {
            // A JsonSyntaxException stops both loops. Friends created before it are still stored
            // below.
            e.printStackTrace();
            LogHelper.e(TAG, "error json: ");
        }

        // The friend list is replaced as a whole on each call.
        WePlayerMgr.getUserPlayer().setM_friendList(m_friendList);

        // 如果是本地玩家，在后台获取好友
        if (WePlayerMgr.getUserPlayer().isLocal()) {
            // A local player with a qq, weibo or weixin binding reaches the background fetch here
            // and again below.
            getFriendsInBackground();
        }

        // 获取账号模型
        WeModelAccount account = WeAccountMgr.getInst().checkCreateAccount(WePlayerMgr.getUserPlayer().getAccountId());

        // account绑定的所有第三方绑定的类型
        String snsKeysString = account.getSnsKeyString();

        if (snsKeysString != null) {

            // Example: "qq,weixin" becomes the key list [qq, weixin] passed to the authorization
            // check.
            String[] array = snsKeysString.split(",");
            ArrayList<String> snsKeys = new ArrayList<String>();
            for (int i = 0; i < array.length; i++) {
                snsKeys.add(array[i]);
            }

            // 获取用户信息和授权字段
            WeUserData userData = WePlayerMgr.getUserData();
            String sinaWeiboDicStr = userData.getWeiboAuthDicString();
            String qqAuthDicStr = userData.getQqAuthDicString();
            String weixinAuthDicStr = userData.getWeixinAuthDicString();

            // contains matches substrings anywhere in the comma-joined string.
            if (snsKeysString.contains("qq") || snsKeysString.contains("weibo") || snsKeysString.contains("weixin")) {
                getFriendsInBackground();
            }
            SnsMgr.inst().checkoutSNSAuthorize(true, snsKeys, sinaWeiboDicStr, qqAuthDicStr, weixinAuthDicStr, null, null);
        }
    }

    // 在后台获取 userplayer 的全部好友
    private void getFriendsInBackground() {

        WePlayerMgr.getUserPlayer().getAllFriendsInBackground();

    }

}
