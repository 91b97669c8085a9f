/*
 * Holds the app-wide player state: a cache of Player objects keyed by account id, four role slots
 * (user, editor, main, support) and the user settings object persisted as JSON in shared settings.
 * createPlayer builds or reuses cached players from the account records that WeAccountMgr
 * supplies. The setters for the main and support slots push avatar JSON into LibComic slots 0 and
 * 1, record the account ids in the user data and clear rendered comic caches. User data changes
 * stay in memory until saveUserData writes them.
 */
package air.mobi.xy3d.comics.player;

import air.mobi.xy3d.comics.create.view.controller.AvatarDataMgr;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.data.AvatarData;
import air.mobi.xy3d.comics.helper.SharedSettingUtil;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.model.WeModelAccount;
import air.mobi.xy3d.comics.model.WeUserData;
import air.mobi.xy3d.comics.render.RenderMgr;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

import mobi.privevik.LibComic;

/**
 * Player 全局管理
 * <p/>
 * 主要功能: 创建和保存player, 传递和保存player姓名/ICON等用户设置数据, 全局派发
 * <p/>
 * 存放不同属性类型的player: 主角 副手 编辑器Player 用户Player
 */
public class WePlayerMgr {
    private static WePlayerMgr inst;
    /**
     * Static, but only created by getInst, so findById, createPlayer and clearCache need getInst
     * to have run first.
     */
    private static HashMap<String, Player> cache;
    private Player _userPlayer, _editorPlayer, _mainPlayer, _secPlayer;
    private WeUserData _userData;

    private WePlayerMgr() {

    }

    public static synchronized WePlayerMgr getInst() {
        if (inst == null) {
            inst = new WePlayerMgr();
            cache = new HashMap<String, Player>();
        }
        return inst;
    }

    /**
     * Loads lazily: the first call parses the stored "WeAPIUserData" JSON with Gson. If nothing is
     * stored or parsing throws, a blank record with icon -1 and empty ids is used instead. Later
     * calls return the same object.
     */
    public static WeUserData getUserData() {
        WePlayerMgr inst = getInst();
        if (inst._userData == null) {
            WeUserData data = new WeUserData();
            String json = SharedSettingUtil.getString("WeAPIUserData");
            if (json != null) {
                try {
                    Gson gson = new Gson();
                    final Type type = new TypeToken<WeUserData>() {
                    }.getType();
                    data = gson.fromJson(json, type);
                    inst._userData = data;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (inst._userData == null) {
                data.setIconId(-1);
                data.setCurrentAccountID("");
                data.setLeaderAccountID("");
                data.setIdx("");
                data.setName("");
                data.setToken("");
                inst._userData = data;
            }
        }
        return inst._userData;
    }

    /**
     * Writes the whole user data object back under the same key that getUserData reads, so the two
     * round-trip.
     */
    public static void saveUserData() {
        if (getInst()._userData == null) {
            getInst()._userData = getUserData();
        }
        Gson gson = new Gson();
        String json = gson.toJson(getInst()._userData);
        SharedSettingUtil.setString("WeAPIUserData", json);
    }

    /**
     * Expects the user data to be loaded already. Does nothing when the current account is already
     * "-1". Otherwise it switches to the player cached under "-1" if there is one, keeping that
     * player's name, or replaces the data with a blank record, and saves in both cases.
     */
    public static void purgeUserData() {
        if (!getInst()._userData.getCurrentAccountID().equals("-1")) {
            // 本地游客账号存在则切换为游客账号，否则新建WeUserData
            Player userPlayer = findById("-1");
            if (userPlayer != null) {
                getInst()._userData.setIconId(-1);
                getInst()._userData.setCurrentAccountID("-1");
                getInst()._userData.setIdx("-1");
                getInst()._userData.setName(userPlayer.getName());
                getInst()._userData.setSupportAccountID("");
                getInst()._userData.setLeaderAccountID("");
                getInst()._userData.setToken("");
                saveUserData();

            } else {
                WeUserData data = new WeUserData();
                data.setIconId(-1);
                data.setCurrentAccountID("");
                data.setLeaderAccountID("");
                data.setIdx("");
                data.setName("");
                data.setToken("");
                getInst()._userData = data;
                saveUserData();
            }
        }

    }

    public static void clearCache() {
        cache.clear();
    }

    /**
     * Reset all players
     */
    public void resetPlayer() {
        this._userPlayer = null;
        this._editorPlayer = null;
        this._secPlayer = null;
        this._mainPlayer = null;
    }

    /**
     * Create a temporary player that is not bound to an account.
     *
     * @return a new Player
     */
    public static Player createTempPlayer() {
        Player player = new Player();
        return player;
    }

    /**
     * Create a player from an account, reusing the cached one when possible.
     *
     * @return the player
     */
    public static Player createPlayer(WeModelAccount account, boolean isUserPlayer) {
        // 新建的账号总是重新创建Player并更新缓存
        Player target;

        // Otherwise the first Player built for an idx is returned on every later call, and
        // isUserPlayer is ignored on those calls.
        if (!account.isNewCreated() && cache.containsKey(account.getIdx())) {
            target = cache.get(account.getIdx());
        } else {
            target = new Player(account, isUserPlayer);
            cache.put(account.getIdx(), target);
        }
        return target;

    }

    public static Player findById(String id) {
        return cache.containsKey(id) ? cache.get(id) : null;
    }

    /**
     * Get the user player
     *
     * @return the user player
     */
    public synchronized static Player getUserPlayer() {
        return WePlayerMgr.getInst()._userPlayer;
    }

    /**
     * Set the user player
     *
     * @param player set the user player
     */
    public synchronized static void setUserPlayer(Player player) {
        WePlayerMgr.getInst()._userPlayer = player;
        if (player != null) {
            // Keeps the current account id in step with the slot; an empty id is stored when there
            // is no user player.
            getUserData().setCurrentAccountID(player.getAccountId());
        } else {
            getUserData().setCurrentAccountID("");
        }
    }

    /**
     * Get the player that is loaded in editor
     *
     * @return editor player
     */
    public synchronized static Player getEditorPlayer() {
        return WePlayerMgr.getInst()._editorPlayer;
    }

    /**
     * Set the player that is loaded in editor
     *
     * @param player set the editor player
     */
    public synchronized static void setEditorPlayer(Player player) {
        LogHelper.w("DEBUG", "set editor player... " + player.getName());
        WePlayerMgr.getInst()._editorPlayer = player;
        // The editor gets a copy rebuilt through JSON, not the player's own AvatarData object.
        AvatarDataMgr.getInstance().setAvatarData(cloneAvatarData(player.getAvatarData()));
    }

    /**
     * Get the main player of the comic
     *
     * @return main player
     */
    public synchronized static Player getMainPlayer() {
        return WePlayerMgr.getInst()._mainPlayer;
    }

    /**
     * Set the main player of the comic
     *
     * @param player main player
     */
    public synchronized static void setMainPlayer(Player player) {
        WePlayerMgr.getInst()._mainPlayer = player;
        if (player.getAvatarData() != null) {
            String json = ResourceUtil.avatarToJson(player.getAvatarData());
            // LibComic slot 0 holds the leader and setSecPlayer uses slot 1. Avatar JSON is pushed
            // only when avatar data exists, but the leader id is recorded and the caches are
            // cleared either way.
            LibComic.setPlayerJson(0, json);
        }
        getUserData().setLeaderAccountID(player.getAccountId());

        RenderMgr.getInstance().clearAllComicCaches();
    }

    /**
     * Get the second player of the comic
     *
     * @return second player of the comic
     */
    public synchronized static Player getSecPlayer() {
        return WePlayerMgr.getInst()._secPlayer;
    }

    /**
     * Set the second player of the comic
     *
     * @param player second player
     */
    public synchronized static void setSecPlayer(Player player) {
        WePlayerMgr.getInst()._secPlayer = player;
        if (player.getAvatarData() != null) {
            String json = ResourceUtil.avatarToJson(player.getAvatarData());
            LibComic.setPlayerJson(1, json);
        }
        getUserData().setSupportAccountID(player.getAccountId());

        RenderMgr.getInstance().clearAllComicCaches();
    }

    /**
     * Serialises to avatar JSON and parses it back, giving a separate object; null in gives null
     * out.
     */
    public static AvatarData cloneAvatarData(AvatarData data) {
        if (data == null) {
            return null;
        }

        String json = ResourceUtil.avatarToJson(data);
        AvatarData result = ResourceUtil.parseJson(json);
        return result;
    }

    /**
     * An empty or missing stored id falls back to the given player's account for the leader and to
     * "33" for the support. Both are fetched through checkCreateAccount and createPlayer, so a
     * cached Player can come back as the very object passed in; if neither does, player takes the
     * leader slot. For example, a stored leader "" and a player id "7" give leader "7", which is
     * player itself when player is the cached entry for "7".
     */
    public static void loadMainSecPlayers(Player player) {
        String leaderID = getUserData().getLeaderAccountID();
        if (leaderID == null || leaderID.equals("")) {
            leaderID = player.getAccountId();
        }
        String supportID = getUserData().getSupportAccountID();
        if (supportID == null || supportID.equals("")) {
            supportID = "33";
        }

        Player leader = WePlayerMgr.createPlayer(WeAccountMgr.getInst().checkCreateAccount(leaderID), false);
        Player support = WePlayerMgr.createPlayer(WeAccountMgr.getInst().checkCreateAccount(supportID), false);

        if (leader != player && support != player) {
            leader = player;
        }

        WePlayerMgr.setMainPlayer(leader);
        WePlayerMgr.setSecPlayer(support);
    }

    /**
     * Requires both slots to be set. Builds both players but saves only the main one.
     */
    public static void loadMainSecPlayers() {
        getMainPlayer().actualCreate();
        getMainPlayer().save(false);
        getSecPlayer().actualCreate();
    }

}
