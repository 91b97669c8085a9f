// Backend replacement: the account endpoints (register, login, phone codes, password reset, bind, friends, push ids).
package air.mobi.xy3d.comics.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import air.mobi.xy3d.comics.server.Accounts.Account;
import air.mobi.xy3d.comics.server.ComicsServer.Handler;
import air.mobi.xy3d.comics.server.ComicsServer.Reply;
import air.mobi.xy3d.comics.server.ComicsServer.Request;

public final class AccountApi {
    private static final List<String> TYPES = Arrays.asList("qq", "weibo", "weixin", Accounts.MOBILE);

    private AccountApi() {
    }

    public static void install(ComicsServer server) {
        // Registers or logs in: a platform id makes its account on first use; a phone registers with a code
        // (and its password) and later logs in with the password.
        server.on(ComicsServer.API + "newregister.json", new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                String type = request.params.get("type");
                String uid = request.params.get("uid");
                String pwd = request.params.get("pwd");
                if (!TYPES.contains(type) || isEmpty(uid) || isEmpty(pwd)) {
                    return result(Accounts.ILLEGAL_PARAMETER);
                }
                Account account = Accounts.find(type, uid);
                if (Accounts.MOBILE.equals(type)) {
                    String code = request.params.get("code");
                    if (code != null) {
                        if (account != null) {
                            return result(Accounts.REGISTERED);
                        }
                        int checked = Accounts.useCode(uid, code);
                        if (checked != Accounts.OK) {
                            return result(checked);
                        }
                        account = Accounts.create(type, uid);
                        account.password = pwd;
                    } else if (account == null) {
                        return result(Accounts.ACCOUNT_NOT_EXIST);
                    } else if (!pwd.equals(account.password)) {
                        return result(Accounts.WRONG_PASSWORD);
                    }
                } else {
                    String snsname = request.params.get("snsname");
                    if (account == null) {
                        account = Accounts.create(type, uid);
                        account.name = snsname == null ? "" : snsname;
                    }
                    if (snsname != null) {
                        account.snsName.put(type, snsname);
                    }
                    account.snsPwd.put(type, pwd);
                }
                return Reply.json(ok().put("token", Accounts.issueToken(account)));
            }
        });
        server.on(ComicsServer.API + "newlogin.json", new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                Account me = Accounts.byToken(request.params.get("token"));
                if (me == null) {
                    return result(Accounts.ILLEGAL_REQUEST);
                }
                return Reply.json(own(me).put("friend_names", new JSONObject(me.friendNames)));
            }
        });
        // status "0": a code to register or bind an unused phone; "1": a code to reset a registered phone's password
        server.on(ComicsServer.API + "yp_tplsend.json", new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                String mobile = request.params.get("mobile");
                String status = request.params.get("status");
                if (!Accounts.MOBILE.equals(request.params.get("type")) || isEmpty(mobile)) {
                    return result(Accounts.ILLEGAL_PARAMETER);
                }
                boolean used = Accounts.find(Accounts.MOBILE, mobile) != null;
                if ("0".equals(status) && used) {
                    return result(Accounts.REGISTERED);
                } else if ("1".equals(status) && !used) {
                    return result(Accounts.ACCOUNT_NOT_EXIST);
                } else if (!"0".equals(status) && !"1".equals(status)) {
                    return result(Accounts.ILLEGAL_PARAMETER);
                }
                Accounts.sendCode(mobile);
                return Reply.json(ok());
            }
        });
        server.on(ComicsServer.API + "setpwd.json", new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                String uid = request.params.get("uid");
                String pwd = request.params.get("pwd");
                if (!Accounts.MOBILE.equals(request.params.get("type")) || isEmpty(uid) || isEmpty(pwd)) {
                    return result(Accounts.ILLEGAL_PARAMETER);
                }
                Account account = Accounts.find(Accounts.MOBILE, uid);
                if (account == null) {
                    return result(Accounts.ACCOUNT_NOT_EXIST);
                }
                int checked = Accounts.useCode(uid, request.params.get("code"));
                if (checked != Accounts.OK) {
                    return result(checked);
                }
                account.password = pwd;
                return Reply.json(ok());
            }
        });
        // the caller's account, or the one named by "account"
        server.on(ComicsServer.API + "get_avatar.json", new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                Account me = Accounts.byToken(request.params.get("token"));
                if (me == null) {
                    return result(Accounts.ILLEGAL_REQUEST);
                }
                String id = request.params.get("account");
                Account target = id == null ? me : Accounts.byId(id);
                if (target == null) {
                    return result(Accounts.ACCOUNT_NOT_EXIST);
                }
                return Reply.json(target.toJson().put("result", Accounts.OK));
            }
        });
        server.on(ComicsServer.API + "save_friends.json", new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                Account me = Accounts.byToken(request.params.get("token"));
                String type = request.params.get("type");
                if (me == null) {
                    return result(Accounts.ILLEGAL_REQUEST);
                }
                if (!TYPES.contains(type)) {
                    return result(Accounts.ILLEGAL_PARAMETER);
                }
                Map<String, String> list = me.friendLists.get(type);
                if (list == null) {
                    list = new HashMap<String, String>();
                    me.friendLists.put(type, list);
                }
                JSONObject uploaded = new JSONObject(request.params.get("snsmap"));
                for (Iterator<String> it = uploaded.keys(); it.hasNext(); ) {
                    String id = it.next();
                    list.put(id, uploaded.getString(id));
                }
                return Reply.json(ok());
            }
        });
        // per type, the users whose id of that type is in the caller's uploaded list
        server.on(ComicsServer.API + "friendsnew.json", new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                Account me = Accounts.byToken(request.params.get("token"));
                if (me == null) {
                    return result(Accounts.ILLEGAL_REQUEST);
                }
                JSONObject snslist = new JSONObject();
                Set<Account> users = new LinkedHashSet<Account>();
                for (String type : me.friendLists.keySet()) {
                    JSONArray ids = new JSONArray();
                    for (Account friend : Accounts.friendsOf(me, type)) {
                        ids.put(friend.id);
                        users.add(friend);
                    }
                    snslist.put(type, ids);
                }
                return Reply.json(ok().put("snslist", snslist)
                        .put("users", Accounts.toJson(new ArrayList<Account>(users))));
            }
        });
        // the app's own friends: users who each have the other in an uploaded list
        server.on(ComicsServer.SOCIAL + "relationship/nienie_friends.json", new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                Account me = Accounts.byToken(request.params.get("token"));
                if (me == null) {
                    return result(Accounts.ILLEGAL_REQUEST);
                }
                List<Account> mutual = new ArrayList<Account>();
                for (Account other : Accounts.all()) {
                    if (other != me && knows(me, other) && knows(other, me)) {
                        mutual.add(other);
                    }
                }
                return Reply.json(new JSONObject().put("data", Accounts.toJson(mutual)));
            }
        });
        server.on(ComicsServer.API + "bind.json", new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                Account me = Accounts.byToken(request.params.get("token"));
                String type = request.params.get("type");
                String uid = request.params.get("uid");
                String pwd = request.params.get("pwd");
                if (me == null) {
                    return result(Accounts.ILLEGAL_REQUEST);
                }
                if (!TYPES.contains(type) || isEmpty(uid) || isEmpty(pwd)) {
                    return result(Accounts.ILLEGAL_PARAMETER);
                }
                if (Accounts.find(type, uid) != null || me.sns.containsKey(type) || me.bind.containsKey(type)) {
                    return result(Accounts.BINDED);
                }
                if (Accounts.MOBILE.equals(type)) {
                    int checked = Accounts.useCode(uid, request.params.get("code"));
                    if (checked != Accounts.OK) {
                        return result(checked);
                    }
                    me.password = pwd;
                } else {
                    me.snsPwd.put(type, pwd);
                    if (request.params.get("snsname") != null) {
                        me.snsName.put(type, request.params.get("snsname"));
                    }
                }
                me.bind.put(type, uid);
                return Reply.json(own(me));
            }
        });
        server.on(ComicsServer.API + "unbind.json", new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                Account me = Accounts.byToken(request.params.get("token"));
                String type = request.params.get("type");
                if (me == null) {
                    return result(Accounts.ILLEGAL_REQUEST);
                }
                String uid = request.params.get("uid");
                if (uid == null || !uid.equals(me.bind.get(type))) {
                    return result(Accounts.ILLEGAL_PARAMETER);
                }
                me.bind.remove(type);
                me.snsPwd.remove(type);
                me.snsName.remove(type);
                return Reply.json(own(me));
            }
        });
        Handler pushId = new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                Account me = Accounts.byToken(request.params.get("token"));
                if (me == null) {
                    return result(Accounts.ILLEGAL_REQUEST);
                }
                me.clientId = request.params.get("apptoken");
                return Reply.json(ok());
            }
        };
        server.on(ComicsServer.API + "push_notification.json", pushId);
        server.on(ComicsServer.SOCIAL + "push_noti.json", pushId);
        server.on(ComicsServer.API + "loginlogs.json", new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                synchronized (Accounts.loginLogs) {
                    Accounts.loginLogs.add(request.params.get("account") + "|" + request.params.get("logintype") + "|"
                            + request.params.get("message"));
                }
                return Reply.json(ok());
            }
        });
    }

    /** The account as its owner sees it: with the platforms' authorizations. */
    private static JSONObject own(Account me) throws Exception {
        return me.toJson().put("result", Accounts.OK).put("snspwd", new JSONObject(me.snsPwd));
    }

    /** Whether b is in one of a's uploaded friend lists. */
    private static boolean knows(Account a, Account b) {
        for (String type : a.friendLists.keySet()) {
            if (Accounts.friendsOf(a, type).contains(b)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("result", Accounts.OK);
    }

    private static Reply result(int code) throws Exception {
        return Reply.json(new JSONObject().put("result", code));
    }
}
