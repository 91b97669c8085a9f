// Stand-in for the Umeng analytics SDK: the served jar needs an app key and reports to its own servers, which this
// host cannot reach; the app's calls are kept and count nothing.
package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

public class MobclickAgent {
    public static void setDebugMode(boolean debug) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onEvent(Context context, String event, Map<String, String> values) {
    }

    public static void onKillProcess(Context context) {
    }
}
