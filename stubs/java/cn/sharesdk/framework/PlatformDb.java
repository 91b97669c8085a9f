// Stand-in for the ShareSDK account store of one platform, kept in SharedPreferences.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

public class PlatformDb {
    private final String platformName;
    private final SharedPreferences sp;

    PlatformDb(Context context, String platformName) {
        this.platformName = platformName;
        sp = context.getSharedPreferences("ShareSDK_" + platformName, Context.MODE_PRIVATE);
    }

    public String getPlatformNname() {
        return platformName;
    }

    public String getUserId() {
        return get("userID");
    }

    public String getUserName() {
        return get("nickname");
    }

    public String getUserIcon() {
        return get("icon");
    }

    public String getToken() {
        return get("token");
    }

    public long getExpiresIn() {
        return sp.getLong("expiresIn", 0);
    }

    public void putUserId(String userId) {
        put("userID", userId);
    }

    public void putToken(String token) {
        put("token", token);
    }

    // The expiry counts from the moment it is stored.
    public void putExpiresIn(long expiresIn) {
        sp.edit().putLong("expiresIn", expiresIn)
                .putLong("expiresTime", System.currentTimeMillis() + expiresIn * 1000).apply();
    }

    boolean isValid() {
        long expiresTime = sp.getLong("expiresTime", 0);
        return getToken().length() > 0
                && (getExpiresIn() == 0 || System.currentTimeMillis() < expiresTime);
    }

    // Signs out; the made-up account id ("account") stays, so the next sign-in is the same user.
    void removeAccount() {
        sp.edit().remove("userID").remove("nickname").remove("icon").remove("token")
                .remove("expiresIn").remove("expiresTime").apply();
    }

    String get(String key) {
        return sp.getString(key, "");
    }

    void put(String key, String value) {
        sp.edit().putString(key, value).apply();
    }
}
