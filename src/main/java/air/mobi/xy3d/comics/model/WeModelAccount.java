/*
 * Holds one account record as a plain bean and is the entity class that DaoSession registers for
 * WeModelAccountDao. It keeps a numeric id, an idx string, a name and a version, plus eight text
 * fields that are stored as given. Nothing here parses, checks or links those fields. getId,
 * getName and getVersion override the WeModelBase members; every other accessor simply reads or
 * writes its own field.
 */
package air.mobi.xy3d.comics.model;

import air.mobi.xy3d.comics.data.WeModelBase;
import air.mobi.xy3d.comics.data.WeModelBaseImpl;

public class WeModelAccount extends WeModelBaseImpl implements WeModelBase {
	/**
	 * Boxed Long, so it is null until set, for example after the no-argument constructor.
	 */
	private Long id;
	/**
	 * A text key kept apart from the numeric id; the two are never derived from each other here.
	 */
	private String idx;
    private String name;
    /**
     * Boxed Integer, so a caller unboxing it to int gets a NullPointerException when it was never
     * set.
     */
    private Integer version;

    /**
     * This and the next seven fields are opaque text; no code in this class splits or decodes
     * them.
     */
    private String snsString;
    
    private String avatarsString;

    private String snsFriendsString;

    private String snsNameString;

    private String bindString;

    private String snspwdString;

    private String friendsNameString;

    private String snsKeyString;

    /**
     * Leaves every field null.
     */
    public WeModelAccount() {
    }

    public WeModelAccount(Long id) {
        this.id = id;
    }

    /**
     * Arguments follow field order: id, idx, name, version, then the eight text fields. Swapping
     * any two of the ten String arguments, say bindString and snspwdString, still compiles but
     * stores each value in the wrong field.
     */
    public WeModelAccount(Long id, String idx, String name, Integer version, String snsString, String avatarsString, String snsFriendsString, String snsNameString, String bindString, String snspwdString, String friendsNameString, String snsKeyString) {
        this.id = id;
        this.idx = idx;
        this.name = name;
        this.version = version;
        this.snsString = snsString;
        this.avatarsString = avatarsString;
        this.snsFriendsString = snsFriendsString;
        this.snsNameString = snsNameString;
        this.bindString = bindString;
        this.snspwdString = snspwdString;
        this.friendsNameString = friendsNameString;
        this.snsKeyString = snsKeyString;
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

    public String getSnsString() {
        return snsString;
    }

    /**
     * Each setter stores its argument as given, including null, with no validation.
     */
    public void setSnsString(String snsString) {
        this.snsString = snsString;
    }
    
    public String getAvatarsString() {
        return avatarsString;
    }

    public void setAvatarsString(String avatarsString) {
        this.avatarsString = avatarsString;
    }

    public String getSnsFriendsString() {
        return snsFriendsString;
    }

    public void setSnsFriendsString(String snsFriendsString) {
        this.snsFriendsString = snsFriendsString;
    }

    public String getSnsNameString() {
        return snsNameString;
    }

    public void setSnsNameString(String snsNameString) {
        this.snsNameString = snsNameString;
    }

    public String getBindString() {
        return bindString;
    }

    public void setBindString(String bindString) {
        this.bindString = bindString;
    }

    public String getSnspwdString() {
        return snspwdString;
    }

    public void setSnspwdString(String snspwdString) {
        this.snspwdString = snspwdString;
    }

    public String getFriendsNameString() {
        return friendsNameString;
    }

    public void setFriendsNameString(String friendsNameString) {
        this.friendsNameString = friendsNameString;
    }

    public String getSnsKeyString() {
        return snsKeyString;
    }

    public void setSnsKeyString(String snsKeyString) {
        this.snsKeyString = snsKeyString;
    }
    
}
