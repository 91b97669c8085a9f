/*
 * Keeps the local table of account records and hands out one record per id. saveDefaultAccount
 * seeds the table from a bundled JSON asset of preset users. checkCreateAccount returns the stored
 * record for an id, and creates and inserts a placeholder when none exists. Both write through the
 * DAO that CommicApplication provides.
 */
package air.mobi.xy3d.comics.player;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.model.WeModelAccount;
import air.mobi.xy3d.comics.model.WeModelAccountDao;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用于保存角色账号的单例
 * 
 * 保存/获得全局的角色数据
 * 
 * @see checkCreateAccount
 **/
public class WeAccountMgr {

    private static WeAccountMgr inst;

    private WeAccountMgr() {

    }

    public static synchronized WeAccountMgr getInst() {
        if (inst == null) {
            inst = new WeAccountMgr();
        }
        return inst;
    }

    /**
     * Reads the "users" array from the preset asset and writes one row per entry. Because it uses
     * insertOrReplace, running it again overwrites rows with the same account id. Any parse or
     * write error returns false, but rows written before the failure stay in the table.
     */
    public boolean saveDefaultAccount() {
        String defaultFriend = ResourceUtil.getAssertString("presetAvatar/friends_avatar.json");
        try {
            JSONObject friends = new JSONObject(defaultFriend);
            JSONArray array = friends.getJSONArray("users");
            for (int i = 0; i < array.length(); i++) {
                JSONObject account = array.getJSONObject(i);
                WeModelAccount newAccount = new WeModelAccount();
                newAccount.setIdx(account.getString("account"));
                newAccount.setName(account.getString("name"));
                newAccount.setVersion(account.getInt("avatar_ver"));
                newAccount.setSnsString(account.getJSONObject("sns").toString());
                // Only the sns field comes from the asset; the other JSON columns start as empty
                // objects.
                newAccount.setAvatarsString("{}");
                newAccount.setSnsFriendsString("{}");
                newAccount.setSnsNameString("{}");
                newAccount.setBindString("{}");
                newAccount.setSnspwdString("{}");
                CommicApplication.getDAO().getWeModelAccountDao().insertOrReplace(newAccount);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * When several rows share the id, the one with the highest version wins, and ties go to the
     * later row because of the >= test. For example, versions 2, 5, 5 pick the third row.
     */
    public WeModelAccount checkCreateAccount(String id) {
        WeModelAccountDao accountDao = CommicApplication.getDAO().getWeModelAccountDao();

        List<WeModelAccount> list = accountDao.queryBuilder().where(WeModelAccountDao.Properties.Idx.eq(id)).list();
        if (list.size() > 0) {
            WeModelAccount target = null;
            for (int i = 0; i < list.size(); i++) {
                if (target == null) {
                    target = list.get(i);
                } else {
                    if (list.get(i).getVersion() >= target.getVersion()) {
                        target = list.get(i);
                    }
                }
            }
            if (target != null) {
                return target;
            }
        }

        // No row matched, so a new record with version -1 and the default name is stored and
        // returned. The next call with this id finds that row instead of creating another.
        WeModelAccount newAccount = new WeModelAccount();
        setDefaultAccount(newAccount, id);
        accountDao.insertOrReplace(newAccount);

        return newAccount;
    }

    /**
     * 为新建账号设置默认的idx、版本号(-1)和名称
     */
    private void setDefaultAccount(WeModelAccount newAccount, String id) {
        newAccount.setIdx(id);
        newAccount.setVersion(-1);
        newAccount.setName(CommicApplication.getContext().getString(R.string.default_name));
    }
}
