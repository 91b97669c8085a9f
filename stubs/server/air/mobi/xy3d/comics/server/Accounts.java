// Backend replacement: the accounts, login tokens, phone codes and uploaded friend lists, in memory.
package air.mobi.xy3d.comics.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * The server's users. An account is found by a login id of a type ("qq", "weibo", "weixin", "mobile"), given
 * at register (sns) or bound later (bind), and by any token issued to it. Other areas look users up by token.
 */
public final class Accounts {
    // result codes, as the app's WeServerAPI names them
    public static final int OK = 0;
    public static final int ILLEGAL_REQUEST = 32600;
    public static final int ILLEGAL_PARAMETER = 32602;
    public static final int REGISTERED = 32604;
    public static final int BINDED = 32605;
    public static final int WRONG_PASSWORD = 32607;
    public static final int WRONG_VERTIFICATION = 32608;
    public static final int VERTIFICATION_EXPIRED = 32609;
    public static final int ACCOUNT_NOT_EXIST = 32610;

    static final String MOBILE = "mobile";
    private static final long CODE_LIFE_MS = 10 * 60 * 1000L;

    public static class Account {
        public final String id;
        public String name = "";
        /** 0 until the user saves an avatar */
        public int avatarVer;
        /** the type and id the account registered with */
        public final Map<String, String> sns = new LinkedHashMap<String, String>();
        public final Map<String, String> snsName = new LinkedHashMap<String, String>();
        /** per type, the platform's authorization as the app sent it */
        public final Map<String, String> snsPwd = new LinkedHashMap<String, String>();
        public final Map<String, String> bind = new LinkedHashMap<String, String>();
        /** avatars made for other accounts: account id -> version */
        public final Map<String, String> avatars = new LinkedHashMap<String, String>();
        /** names given to friends: account id -> name */
        public final Map<String, String> friendNames = new LinkedHashMap<String, String>();
        /** the phone password, obscured as the app sends it */
        String password;
        /** the push client id */
        public String clientId;
        /** uploaded friend lists: type -> (that platform's id -> name) */
        final Map<String, Map<String, String>> friendLists = new HashMap<String, Map<String, String>>();

        Account(String id) {
            this.id = id;
        }

        /** Whether this account logs in with (or has bound) the id of that type. */
        boolean has(String type, String uid) {
            return uid.equals(sns.get(type)) || uid.equals(bind.get(type));
        }

        /** The fields any user may see of this account. */
        public JSONObject toJson() throws Exception {
            return new JSONObject().put("account", id).put("name", name)
                    .put("avatar_ver", String.valueOf(avatarVer)).put("sns", new JSONObject(sns))
                    .put("snsname", new JSONObject(snsName)).put("bind", new JSONObject(bind))
                    .put("avatars", new JSONObject(avatars));
        }
    }

    private static class Code {
        final String value;
        final long expires;

        Code(String value, long expires) {
            this.value = value;
            this.expires = expires;
        }
    }

    private static final List<Account> accounts = new ArrayList<Account>();
    private static final Map<String, Account> tokens = new HashMap<String, Account>();
    private static final Map<String, Code> codes = new HashMap<String, Code>();
    static final List<String> loginLogs = new ArrayList<String>();
    private static final Random random = new Random();
    private static int nextId = 10001;

    private Accounts() {
    }

    /** The user a token was issued to, or null for an unknown token. */
    public static synchronized Account byToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    public static synchronized Account byId(String id) {
        for (Account account : accounts) {
            if (account.id.equals(id)) {
                return account;
            }
        }
        return null;
    }

    /** The account that logs in with, or has bound, that id of that type; null if none. */
    static synchronized Account find(String type, String uid) {
        for (Account account : accounts) {
            if (account.has(type, uid)) {
                return account;
            }
        }
        return null;
    }

    static synchronized Account create(String type, String uid) {
        Account account = new Account(String.valueOf(nextId++));
        account.sns.put(type, uid);
        accounts.add(account);
        return account;
    }

    static synchronized List<Account> all() {
        return new ArrayList<Account>(accounts);
    }

    static synchronized String issueToken(Account account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account);
        return token;
    }

    /** Sends a new six-digit code to the phone (as the app obscures its number). */
    static synchronized void sendCode(String mobile) {
        codes.put(mobile, new Code(String.format("%06d", random.nextInt(1000000)),
                System.currentTimeMillis() + CODE_LIFE_MS));
    }

    /** The code last sent to that phone (what the user reads in the message), or null. */
    public static synchronized String lastCode(String mobile) {
        Code code = codes.get(mobile);
        return code == null ? null : code.value;
    }

    /** Checks a code typed for the phone; a right one is used up. */
    static synchronized int useCode(String mobile, String typed) {
        Code code = codes.get(mobile);
        if (code == null || !code.value.equals(typed)) {
            return WRONG_VERTIFICATION;
        }
        if (System.currentTimeMillis() > code.expires) {
            return VERTIFICATION_EXPIRED;
        }
        codes.remove(mobile);
        return OK;
    }

    /** The other accounts whose id of that type is in the account's uploaded list of that type. */
    static synchronized List<Account> friendsOf(Account account, String type) {
        List<Account> friends = new ArrayList<Account>();
        Map<String, String> list = account.friendLists.get(type);
        if (list != null) {
            for (Account other : accounts) {
                String uid = other.sns.containsKey(type) ? other.sns.get(type) : other.bind.get(type);
                if (other != account && uid != null && list.containsKey(uid)) {
                    friends.add(other);
                }
            }
        }
        return friends;
    }

    static JSONArray toJson(List<Account> list) throws Exception {
        JSONArray array = new JSONArray();
        for (Account account : list) {
            array.put(account.toJson());
        }
        return array;
    }
}
