// Stand-in for the Mato network acceleration agent: traffic goes direct, so starting it does nothing.
package com.mato.sdk.proxy;

import android.content.Context;

public class Proxy {
    public static void supportWebview(Context context) {
    }

    public static void start(Context context) {
    }
}
