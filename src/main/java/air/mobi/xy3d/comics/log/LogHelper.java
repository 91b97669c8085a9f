/*
 * Gates every android.util.Log call behind one static switch: each method returns without logging
 * while the switch is off. The switch starts on in the static initializer, and setLog changes it
 * for every later call in the process.
 */
package air.mobi.xy3d.comics.log;

import android.util.Log;

public class LogHelper {
    private static boolean isAllowLog;
    static {
        isAllowLog = true;
    }

    public static void setLog(boolean isAllow){
        isAllowLog = isAllow;
    }


    public static void v(String tag, String msg) {
        if( !isAllowLog ) {
            return;
        }
        Log.v(tag, msg);
    }

    public static void i(String tag, String msg) {
        if( !isAllowLog ) {
            return;
        }
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if( !isAllowLog ) {
            return;
        }
        Log.w(tag, msg);
    }

    public static void d(String tag, String msg) {
        if( !isAllowLog ) {
            return;
        }
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        if( !isAllowLog ) {
            return;
        }
        Log.e(tag, msg);
    }

    /**
     * Same gate as the two-argument form; it also hands the throwable to Log.e so the stack trace
     * is printed.
     */
    public static void e(String tag, String msg, Throwable tr) {
        if( !isAllowLog ) {
            return;
        }
        Log.e(tag, msg, tr);
    }
}
