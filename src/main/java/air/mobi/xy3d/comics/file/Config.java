/*
 * Keeps the server settings parsed from a JSON config string in a key/value map and builds
 * download, API, share, avatar and shop URLs from them. getConfigAndParse reads the stored config
 * string, falling back to FileHelper.copyConfigFile when it is empty or on first login, then hands
 * it to parseConfigFile. parseConfigFile swaps in the new map only if it holds a server IP key,
 * then notifies WeNetCheckMgr and rebuilds the banner list, starting each banner's icon load.
 * Every getter reads the current map, so callers must wait until isConfigPrepared is true, or they
 * get a NullPointerException.
 */
package air.mobi.xy3d.comics.file;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.api.WeNetCheckMgr;
import air.mobi.xy3d.comics.data.BannerData;
import air.mobi.xy3d.comics.helper.FileHelper;
import air.mobi.xy3d.comics.helper.SharedSettingUtil;
import air.mobi.xy3d.comics.helper.VersionUtils;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.login.LoginStatus;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class Config implements FileConstans {
    private static final String TAG = Config.class.getSimpleName();
    /**
     * Null until the first accepted parse; after that it is replaced whole by a fresh map rather
     * than edited, so readers never see a half-filled config.
     */
    private ConcurrentHashMap<String, String> mConfigs;
    private static final int _debug = 1;
    private static final int openMAA = 1;
    /**
     * Each key's value is its own name and must match a top-level key in the config JSON exactly;
     * the _TEST variants are read only on the isDebug branches.
     */
    static final String INTERFACE_FOLDER = "INTERFACE_FOLDER";
    static final String RESOURCE_FOLDER = "RESOURCE_FOLDER";
    static final String UPDATE_HINT = "UPDATE_HINT";
    static final String VERSION = "VERSION";
    static final String IF_MAA = "IF_MAA";
    static final String TIMEVERSION = "TIMEVERSION";
    static final String INDEXDBMD5 = "INDEXDBMD5";
    static final String INDEXDBVERSION = "INDEXDBVERSION";
    static final String SERVER_PREFIX = "SERVER_PREFIX";
    static final String SERVER_IP = "SERVER_IP";
    static final String SERVER_IP2 = "SERVER_IP2";
    static final String BASE_URL_STRING = "BASE_URL_STRING";
    static final String SHARE_SERVER = "SHARE_SERVER";

    static final String APP_NAME = "APP_NAME";
    static final String POPULAR = "POPULAR";
    static final String SHOP_FOLDER = "SHOP_FOLDER";
    static final String SOCIAL_URL_STRING = "SOCIAL_URL_STRING";
    static final String SOCIAL_URL_STRING_SHADOW = "SOCIAL_URL_STRING_SHADOW";
    static final String SHOP_URL_STRING = "SHOP_URL_STRING";
    static final String SHOP_URL_STRING_SHADOW = "SHOP_URL_STRING_SHADOW";

    static final String TIMEVERSION_TEST = "TIMEVERSION_TEST";
    static final String INDEXDBMD5_TEST = "INDEXDBMD5_TEST";
    /**
     * Both _KEY aliases point at the same strings as the keys they copy, so either name reads the
     * same map entry.
     */
    static final String INDEXDBVERSION_KEY = INDEXDBVERSION;
    static final String INDEXDBVERSION_TEST = "INDEXDBVERSION_TEST";
    static final String INDEXDBVERSION_TEST_KEY = INDEXDBVERSION_TEST;
    static final String BANNER_TYPE = "BANNER_TYPE";
    static final String BANNER_ICON_URL = "BANNER_ICON_URL";
    static final String BANNER_AD_URL = "BANNER_AD_URL";
    static final String ADVER_NUM = "ADVER_NUM";
    static final String SERVER_PREFIX_TEST = "SERVER_PREFIX_TEST";
    static final String SERVER_IP_TEST = "SERVER_IP_TEST";
    static final String SERVER_IP2_TEST = "SERVER_IP2_TEST";
    static final String BASE_URL_STRING_TEST = "BASE_URL_STRING_TEST";
    static final String SHARE_SERVER_TEST = "SHARE_SERVER_TEST";
    static final String SHOP_URL_STRING_TEST = "SHOP_URL_STRING_TEST";
    static final String SOCIAL_URL_STRING_TEST = "SOCIAL_URL_STRING_TEST";
    /**
     * Rebuilt by getBannerDatas on each accepted parse; it stays null when ADVER_NUM is missing,
     * non-numeric or not positive.
     */
    private BannerData[] mBannerDatas = null;
    
    public String getappversion(){
        return VersionUtils.getCurrentVersionName(CommicApplication.getContext());
    }
    /**
     * Hard-wired to false, so every getter below takes its production key and the _TEST keys are
     * never read.
     */
    public static boolean isDebug() {
        return false;
    }

    /**
     * True, because openMAA is the constant 1.
     */
    public static boolean isOpenMAA() {
        return (openMAA == 1 ? true : false);
    }
    
    public String apiBaseUrl(){
        return getBaseURLString();
    }
    
    public String shareComicBaseUrl(){
        return getShareServer();
    }
    
    public String avatarBaseUrl(){
        return new StringBuilder(String.valueOf(getServerIP2())).append("avatar/").toString();
    }
    
    public String getdownPath(){
        return new StringBuilder(String.valueOf(getServerIP())).append("/WeComicPoster").toString();
    }
    
    /**
     * Requires a parsed config, because both getTimeVersion and getdownPath read mConfigs.
     */
    public String getConfigFilePath(){
        String timeVersion= SharedSettingUtil.getString(FileConstans.TIMEVERSION_RESOURCE);
        // Seeds the stored resource time version from the config when the setting is empty or not
        // positive. A non-numeric stored value makes Long.valueOf throw.
        if(TextUtils.isEmpty(timeVersion)||Long.valueOf(timeVersion)<=0){
            SharedSettingUtil.setString(FileConstans.TIMEVERSION_RESOURCE, getTimeVersion());
        }
        // Cache-busting query: "?" plus the current milliseconds plus a number from 0 to 99; for
        // example, 1234567 ms and r=0.42 give "?123456742".
        StringBuffer urlTmp = new StringBuffer("?");
        urlTmp.append(System.currentTimeMillis());
        double r = Math.random();
        int ir = (int) (r * 100);
        urlTmp.append(ir);
        String appFullVersion=getappversion();
        String [] appVersionArray=appFullVersion.split("\\.");
        String appVersion=new StringBuilder().append(appVersionArray[0]).append(".").append(appVersionArray[1]).append(".").append(appVersionArray[2]).toString();
        
        
        String configPath=new StringBuilder().append(getdownPath()).append("/wecomicsnetconfignew_").append(appVersion).append(".json").append(urlTmp).toString();
        return configPath;
    }
    
   /**
    * RESOURCE_FOLDER "res" gives ".../WeComicPoster/res/indexldb.zip", because getResourceFolder
    * adds both slashes.
    */
   public String getIndexLDBDownloadPath(){
        return new StringBuilder(getdownPath()).append(getResourceFolder()).append("indexldb.zip").toString();
    }
   
    public String getIndexJsonDownloadPath(){
        return new StringBuilder(getdownPath()).append(getResourceFolder()).append("indexnew.json").toString();
    }
   
    /**
     * Returns -1 when the key is missing or not an integer; Integer.valueOf(null) throws a
     * NumberFormatException that the catch below absorbs.
     */
    public int getVersion() {
        String string;
        if (!isDebug()) {
            string = mConfigs.get(INDEXDBVERSION_KEY);
        }
        else {
            string = mConfigs.get(INDEXDBVERSION_TEST_KEY);
        }

        int version = -1;
        try {
            version = Integer.valueOf(string);
        } catch (Exception e) {
            LogHelper.e(TAG, "" + e);
        }
        return version;
    }

    public String getTimeVersion() {
        String timeVersion = null;
        if (isDebug()) {
            timeVersion = mConfigs.get(TIMEVERSION_TEST);
        }
        else {
            timeVersion = mConfigs.get(TIMEVERSION);
        }

        return timeVersion;
    }

    /**
     * ADVER_NUM sets the count; a missing value gives an empty list, and a non-numeric one throws
     * uncaught. The first key has no suffix and later keys take their 1-based index: with 3, the
     * keys are BANNER_ICON_URL, BANNER_ICON_URL2 and BANNER_ICON_URL3. Missing keys add null
     * entries.
     */
    public ArrayList<String> getBannerIconUrl() {
        ArrayList<String> url = new ArrayList<String>();
        String tmpString;
        int tmpInt = 0;
        String string;
        tmpString = getADverNum();
        if (tmpString != null) {
            tmpInt = Integer.parseInt(tmpString);
        }

        for (int i = 0; i < tmpInt; i++) {
            if (i == 0) {
                string = mConfigs.get(BANNER_ICON_URL);
            }
            else {
                string = mConfigs.get(BANNER_ICON_URL + (i + 1));
            }

            url.add(string);
        }
        return url;
    }

    /**
     * Same counting and key scheme as getBannerIconUrl, over the BANNER_AD_URL keys.
     */
    public ArrayList<String> getBannerADUrl() {
        ArrayList<String> url = new ArrayList<String>();
        String tmpString;
        int tmpInt = 0;
        String string;
        tmpString = getADverNum();
        if (tmpString != null)
            tmpInt = Integer.parseInt(tmpString);

        for (int i = 0; i < tmpInt; i++) {
            if (i == 0) {
                string = mConfigs.get(BANNER_AD_URL);
            }
            else {
                string = mConfigs.get(BANNER_AD_URL + (i + 1));
            }

            url.add(string);
        }
        return url;
    }

    public String getADverNum() {
        return mConfigs.get(ADVER_NUM);
    }

    public String getServerIP2() {
        if (isDebug()) {
            return mConfigs.get(SERVER_IP2_TEST);
        }
        else {
            return mConfigs.get(SERVER_IP2);
        }
    }

    public String getServerIP() {
        if (isDebug()) {
            return mConfigs.get(SERVER_IP_TEST);
        }
        else {
            return mConfigs.get(SERVER_IP);
        }
    }

    public String getShareServer() {
        if (isDebug()) {
            return mConfigs.get(SHARE_SERVER_TEST);
        }
        else {
            return mConfigs.get(SHARE_SERVER);
        }
    }

    public String getIndexDBMD5() {
        if (isDebug()) {
            return mConfigs.get(INDEXDBMD5_TEST);
        }
        else {
            return mConfigs.get(INDEXDBMD5);
        }
    }

    public String getBaseURLString() {
        if (isDebug()) {
            return mConfigs.get(BASE_URL_STRING_TEST);
        }
        else {
            return mConfigs.get(BASE_URL_STRING);
        }
    }

    /**
     * Wraps the value in slashes, so "api" gives "/api/"; a missing key gives "/null/". Both
     * branches read the same key.
     */
    public String getInterfaceFolder() {
        if (isDebug()) {
            return "/" + mConfigs.get(INTERFACE_FOLDER) + "/";
        }
        else {
            return "/" + (String) mConfigs.get(INTERFACE_FOLDER) + "/";
        }
    }

    public String getResourceFolder() {
        if (isDebug()) {
            return "/" + mConfigs.get(RESOURCE_FOLDER) + "/";
        }
        else {
            return "/" + (String) mConfigs.get(RESOURCE_FOLDER) + "/";
        }
    }

    /**
     * Both branches read UPDATE_HINT; there is no test variant.
     */
    public String getUpdateHint() {
        if (isDebug()) {
            return mConfigs.get(UPDATE_HINT);
        }
        else {
            return mConfigs.get(UPDATE_HINT);
        }
    }

    /**
     * True only for a case-insensitive "true"; null, "false" or any other text gives false.
     */
    public boolean getIfMaa() {
        String mIfMaa = mConfigs.get(IF_MAA);
        boolean mIfMaaInt = false;
        if (mIfMaa != null) {
            if (mIfMaa.equalsIgnoreCase("true")) {
                mIfMaaInt = true;
            }
            else if (mIfMaa.equalsIgnoreCase("false")) {
                mIfMaaInt = false;
            }
        }

        return mIfMaaInt;
    }

    public String getServerPrefix() {
        if (isDebug()) {
            return mConfigs.get(SERVER_PREFIX_TEST);
        }
        else {
            return mConfigs.get(SERVER_PREFIX);
        }
    }

    /**
     * Appends a trailing slash, so SOCIAL_URL_STRING must not end with one; a missing key gives
     * "null/".
     */
    public String getSocialBaseUrl() {
        if (isDebug()) {
            return mConfigs.get(SOCIAL_URL_STRING_TEST) + "/";
        }
        else {
            return mConfigs.get(SOCIAL_URL_STRING) + "/";
        }

    }

    public String getShopUrl() {
        if (isDebug()) {
            return mConfigs.get(SHOP_URL_STRING_TEST) + "/";
        }
        else {
            return mConfigs.get(SHOP_URL_STRING) + "/";
        }
    }

    public String getShopFolder() {
        if (isDebug()) {
            return "/" + mConfigs.get(SHOP_FOLDER) + "/";
        }
        else {
            return "/" + (String) mConfigs.get(SHOP_FOLDER) + "/";
        }
    }

    /**
     * POPULAR "popular" gives "popular_v1.json".
     */
    public String getPopularInterface() {
        return mConfigs.get(POPULAR) + "_v1.json";
    }

    /**
     * Returns true only if the string parses and contains SERVER_IP or SERVER_IP_TEST. Otherwise
     * the previous map and banners stay as they were.
     */
    public synchronized boolean parseConfigFile(String config) throws UnsupportedEncodingException {
        boolean isSuccess = false;

        // Entries go into a local map first, so a failure halfway through the keys never leaves
        // mConfigs partly overwritten.
        final ConcurrentHashMap<String, String> configMap = new ConcurrentHashMap<String, String>();
        try {
            final JSONObject jsonObject = new JSONObject(config);
            final Iterator<String> it = jsonObject.keys();
            while (it.hasNext()) {
                final String key = it.next();
                String value = jsonObject.getString(key);
                configMap.put(key, value);
            }
        } catch (Exception e) {
            isSuccess = false;
            e.printStackTrace();
            // Any exception from building the JSON object or reading a key returns false here.
            return isSuccess;
        }

        if (configMap.containsKey(SERVER_IP) || configMap.containsKey(SERVER_IP_TEST)) {
            // mConfigs must be assigned before getBannerDatas, which reads the banner keys from
            // it.
            mConfigs = configMap;
            isSuccess = true;

            notifyConfigPrepared();
            getBannerDatas();

            if (mBannerDatas != null) {
                for (BannerData data : mBannerDatas) {
                    if (data != null) {
                        data.startLoadingIcon();
                    }
                }
            }
        }
        else
            isSuccess = false;
        return isSuccess;

    }

    /**
     * A parse failure is not reported here; the caller finds it through isConfigPrepared, which
     * stays false while mConfigs is null.
     */
    public synchronized void getConfigAndParse() {
        LogHelper.d("DEBUG", "getConfigAndParse");
        String config = SharedSettingUtil.getString("config");

        // On first login, the setting is replaced by whatever copyConfigFile stores, even if a
        // saved config already exists.
        if (TextUtils.isEmpty(config) || LoginStatus.getbFirstLogin()) {
            LogHelper.d("DEBUG", "copy file");
            FileHelper.getInstance().copyConfigFile();
            config = SharedSettingUtil.getString("config");
        }
        try {
            this.parseConfigFile(config);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only stores the string; it is not parsed until getConfigAndParse runs again.
     */
    public void saveConfig(String config) {
        SharedSettingUtil.setString("config", config);
    }

    public synchronized void notifyConfigPrepared() {
        WeNetCheckMgr.getInst().notifyCheckNet();
    }

    /**
     * True once any parse has been accepted; a later rejected parse leaves it true, with the older
     * settings kept.
     */
    public synchronized boolean isConfigPrepared() {
        return mConfigs != null;
    }

    /**
     * Banner keys use an underscore and a 1-based index: with ADVER_NUM "2", it reads
     * BANNER_TYPE_1, BANNER_ICON_URL_1, BANNER_AD_URL_1, then the same keys with _2.
     */
    private synchronized void getBannerDatas() {
        // A missing or non-numeric ADVER_NUM is treated as zero banners.
        int num = 0;
        try {
            num = Integer.valueOf(mConfigs.get(ADVER_NUM));
        } catch (NumberFormatException e) {
            LogHelper.e(TAG, "" + e);
        }
        LogHelper.e(TAG, "num:" + num);
        if (num > 0) {
            // A new array replaces the old one, so banners from an earlier config are dropped.
            mBannerDatas = new BannerData[num];
            for (int i = 0; i < mBannerDatas.length; i++) {
                String type = mConfigs.get(BANNER_TYPE + "_" + (i + 1));
                if (type != null) {
                    // "app" builds BannerData(1) and "web" builds BannerData(2), both
                    // case-insensitive; a null or other type leaves the slot null, and
                    // parseConfigFile skips null slots.
                    if (type.equalsIgnoreCase("app")) {
                        mBannerDatas[i] = new BannerData(1);
                    }
                    else if (type.equalsIgnoreCase("web")) {
                        mBannerDatas[i] = new BannerData(2);
                    }

                    // unknown banner types are left empty
                    if (mBannerDatas[i] != null) {
                        mBannerDatas[i].setBannerIconUrl(mConfigs.get(BANNER_ICON_URL + "_" + (i + 1)));
                        mBannerDatas[i].setBannerAdUrl(mConfigs.get(BANNER_AD_URL + "_" + (i + 1)));
                    }
                }

            }
        }
        else {
            // When num is 0 or less, the current config has no banners.
            mBannerDatas = null;
            return;
        }
    }

    /**
     * Returns the field itself, not a copy, so changes made by a caller show up in this Config.
     */
    public BannerData[] getmBannerDatas() {
        return mBannerDatas;
    }

    public void setmBannerDatas(BannerData[] mBannerDatas) {
        this.mBannerDatas = mBannerDatas;
    }

}
