/*
 * Holds one user-data record as a plain bean and is the entity class that DaoSession registers for
 * WeUserDataDao. Besides id, idx, name and version, it keeps three account-ID strings, a token, an
 * icon id, a login string and three auth strings. Every value is stored exactly as passed in, with
 * no parsing, checking or cross-field rules. getId, getName and getVersion override the
 * WeModelBase members, and the remaining accessors only read or write their own field.
 */
package air.mobi.xy3d.comics.model;

import air.mobi.xy3d.comics.data.WeModelBase;
import air.mobi.xy3d.comics.data.WeModelBaseImpl;

public class WeUserData extends WeModelBaseImpl implements WeModelBase {
	/**
	 * Boxed Long that stays null until assigned, as after the no-argument constructor.
	 */
	private Long id;
	private String idx;
    private String name;
    private Integer version;
    /**
     * The three account IDs are held as String, not as the Long type of the id field, and this
     * class never resolves them to records.
     */
    private String currentAccountID;
    private String leaderAccountID;
    private String supportAccountID;
    /**
     * Kept as an ordinary field; this class neither hides nor checks it.
     */
    private String token;
    /**
     * Boxed Integer, so code unboxing it to int throws NullPointerException when it was never set.
     */
    private Integer iconId;
    private String loginSNSString;
    /**
     * These three strings are stored as opaque text; nothing in this class decodes them into maps.
     */
    private String weiboAuthDicString;
    private String qqAuthDicString;
    private String weixinAuthDicString;

    /**
     * Leaves every field null.
     */
    public WeUserData() {
    }

    public WeUserData(Long id) {
        this.id = id;
    }

    /**
     * Thirteen arguments in field order: ten of them are Strings, so putting, say, the token where
     * leaderAccountID goes still compiles but stores the values in the wrong fields.
     */
    public WeUserData(Long id, String idx, String name, Integer version, String currentAccountID, String leaderAccountID, String supportAccountID, String token, Integer iconId, String loginSNSString, String weiboAuthDicString, String qqAuthDicString, String weixinAuthDicString) {
        this.id = id;
        this.idx = idx;
        this.name = name;
        this.version = version;
        this.currentAccountID = currentAccountID;
        this.leaderAccountID = leaderAccountID;
        this.supportAccountID = supportAccountID;
        this.token = token;
        this.iconId = iconId;
        this.loginSNSString = loginSNSString;
        this.weiboAuthDicString = weiboAuthDicString;
        this.qqAuthDicString = qqAuthDicString;
        this.weixinAuthDicString = weixinAuthDicString;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getIdx() {
        return idx;
    }

    public void setIdx(String idx) {
        this.idx = idx;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public String getCurrentAccountID() {
        return currentAccountID;
    }

    public void setCurrentAccountID(String currentAccountID) {
        this.currentAccountID = currentAccountID;
    }

    public String getLeaderAccountID() {
        return leaderAccountID;
    }

    public void setLeaderAccountID(String leaderAccountID) {
        this.leaderAccountID = leaderAccountID;
    }

    public String getSupportAccountID() {
        return supportAccountID;
    }

    public void setSupportAccountID(String supportAccountID) {
        this.supportAccountID = supportAccountID;
    }

    public String getToken() {
        return token;
    }

    /**
     * Setters accept null and overwrite the previous value with no check.
     */
    public void setToken(String token) {
        this.token = token;
    }

    public Integer getIconId() {
        return iconId;
    }

    public void setIconId(Integer iconId) {
        this.iconId = iconId;
    }

    public String getLoginSNSString() {
        return loginSNSString;
    }

    public void setLoginSNSString(String loginSNSString) {
        this.loginSNSString = loginSNSString;
    }

    public String getWeiboAuthDicString() {
        return weiboAuthDicString;
    }

    public void setWeiboAuthDicString(String weiboAuthDicString) {
        this.weiboAuthDicString = weiboAuthDicString;
    }

    public String getQqAuthDicString() {
        return qqAuthDicString;
    }

    public void setQqAuthDicString(String qqAuthDicString) {
        this.qqAuthDicString = qqAuthDicString;
    }

    public String getWeixinAuthDicString() {
        return weixinAuthDicString;
    }

    public void setWeixinAuthDicString(String weixinAuthDicString) {
        this.weixinAuthDicString = weixinAuthDicString;
    }
    
}
