// Stand-in for the Mato WebView instrumentation: loads the page without measuring it.
package com.mato.sdk.instrumentation;

import android.webkit.WebView;

public class WebviewInstrumentation {
    public static void loadUrl(WebView view, String url) {
        view.loadUrl(url);
    }
}
