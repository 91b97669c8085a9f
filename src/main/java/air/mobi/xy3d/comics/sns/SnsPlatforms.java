/*
 * Plain enum of five platform constants, LOCAL_TEMP through WEI_XIN, carrying no fields.
 */
package air.mobi.xy3d.comics.sns;

public enum SnsPlatforms {
    LOCAL_TEMP, SINA_WEIBO, QQ_ZONE, MOBILE, WEI_XIN;
}
