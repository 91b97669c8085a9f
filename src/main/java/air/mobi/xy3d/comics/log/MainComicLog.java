/*
 * Prefixes each tag with "MainComic_" and delegates to LogHelper, so LogHelper's switch applies
 * here as well. Example: tag "Load" is logged as "MainComic_Load".
 */
package air.mobi.xy3d.comics.log;

public class MainComicLog {
    private static final String COMIC = "MainComic_";

    public static void v(String tag, String msg) {
        LogHelper.v(COMIC + tag, msg);
    }

    public static void i(String tag, String msg) {
        LogHelper.i(COMIC + tag, msg);
    }

    public static void w(String tag, String msg) {
        LogHelper.w(COMIC + tag, msg);
    }

    public static void d(String tag, String msg) {
        LogHelper.d(COMIC + tag, msg);
    }

    public static void e(String tag, String msg) {
        LogHelper.e(COMIC + tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        LogHelper.e(COMIC + tag, msg, tr);

    }
}
