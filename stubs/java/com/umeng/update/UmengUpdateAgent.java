// Stand-in for the Umeng update agent: there is no newer version, so each check answers "no update".
package com.umeng.update;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {
    private static final int STATUS_NO_UPDATE = 1;
    private static final int STATUS_NONE_WIFI = 2;

    private static boolean updateOnlyWifi = true;
    private static int updateUIStyle;
    private static UmengUpdateListener updateListener;

    public static void setDefault() {
        updateOnlyWifi = true;
        updateUIStyle = 0;
        updateListener = null;
    }

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
        updateOnlyWifi = onlyWifi;
    }

    public static void setUpdateUIStyle(int style) {
        updateUIStyle = style;
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        updateListener = listener;
    }

    // Answers after the call returns, to the listener set by then.
    public static void update(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        boolean wifi = info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
        final int status = updateOnlyWifi && !wifi ? STATUS_NONE_WIFI : STATUS_NO_UPDATE;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (updateListener != null) {
                    updateListener.onUpdateReturned(status, null);
                }
            }
        });
    }
}
