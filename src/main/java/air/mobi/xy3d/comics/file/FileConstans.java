/*
 * Shared constants for storage paths, file names, JSON endpoint names and settings keys. Config
 * and WeFileManager implement the interface, so they can use these names without qualifying them.
 * Config uses TIMEVERSION_RESOURCE as the settings key for the cached resource time version. The
 * interface defines no methods.
 */
package air.mobi.xy3d.comics.file;

import java.io.File;

/**
 * store the constant string
 */
public interface FileConstans {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, which fits in an int.
     */
    static final int ONE_DAY = (24 * 60 * 60 * 1000);
    static final String FOLDER_NAME = "/.WeComics";
    static final String CONFIG_FILE_NAME = "config.xml";
    static final String CONFIG_FILE_NAME_TIME = "updatetime.json";
    static final String CONFIG_FILE_NAME_V4 = "comicsv4.json";
    /**
     * Same file name that Config.getIndexJsonDownloadPath writes out as a literal; the two must
     * match.
     */
    static final String DB_INDEX_JSON = "indexnew.json";
    static final String CONFIG_FILE_NAME_SHARE = "shareCount.json";
    static final String COMIC_HISTORY = "history";
    static final String TEMP_FOLDER_PATH = "Temp";
    /**
     * Built with File.separator, so on Android this is "Temp/indexldb", relative to a base folder
     * chosen by the caller.
     */
    static final String INDEX_LDB_PATH = TEMP_FOLDER_PATH + File.separator + "indexldb";
    static final String INDEX_LDB_ZIP_PATH = TEMP_FOLDER_PATH + File.separator + "indexldb.zip";
    static final String CONFIG_ASSETSPATH = "assetsPath";
    static final String CONFIG_DEBUG = "debug";
    static final String CONFIG_DOWNPATH = "downPath";
    static final String CONFIG_APPVERSION = "appversion";
    static final String CONFIG_WEBSITE = "website";
    static final String CONFIG_COMPANY = "company";

    static final String DUMP_PATH = "dump";

    static final String TEXTURE_LDB_PATH = "Atlas/ldb";
    static final String TEXTURE_COMIC_PATH = "Atlas/Comics";
    static final String TEXTURE_SQUARE_PATH = "Atlas/Square";
    static final String TEXTURE_SQUARE_THUMB_PATH = "Atlas/Square/ThumbSquare";
    static final String TEXTURE_SQUARE_PERSONAL_PATH = "Atlas/Square/Personal";
    static final String TEXTURE_SQUARE_ICON_PATH = "Atlas/Square/Icon";
    static final String TEXTURE_SQUARE_SMALL_PATH = "Atlas/Square/Small";

    static final String USER_FOLDER = "Users";
    static final String MEDIA_DETAIL = "media_detail.json";
    static final String PURCHASE_ITEM = "purchase_item.json";
    static final String ALBUM_DETAIL = "album_detail.json";
    static final String USER_DETAIL = "user_detail.json";
    static final String DOWNLOAD_ITEM = "download_item.json";
    static final String GET_INVENTORY = "get_inventory.json";
    static final String SEARCH = "search.json";
    static final String FEED_UNREAD_COUNT = "feed_unread_count_v1.json";
    static final String FEED_INTERACTION = "feed_interaction_v1.json";
    static final String FEED_INFORM = "feed_inform_v1.json";
    static final String FEED_COMMENT = "feed_comment_v1.json";
    static final String FEED_NOTIFICATION = "feed_notification_v1.json";
    /**
     * Both relationship endpoints carry a "relationship/" subfolder, unlike the other names here.
     */
    static final String SUBSCRIBED_BY = "relationship/subscribed_by_v1.json";
    static final String SUBSCRIBES = "relationship/subscribes_v1.json";
    static final String FOLLOW_MEDIA = "follow_media_v1.json";
    static final String GET_RECOMMEND_USERS = "get_recommend_users.json";

    static final String TAG_JSON = "get_tags.json";

    /**
     * Settings key; getConfigFilePath fills it from the parsed config when the stored value is
     * empty or not positive.
     */
    static final String TIMEVERSION_RESOURCE = "resource_timeVersion";
    static final String VERSION_RESOURCE = "resource_version";
}
