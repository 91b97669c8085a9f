// Stand-in for the Mato HTTP instrumentation: opens the connection without measuring it.
package com.mato.sdk.instrumentation;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class HttpInstrumentation {
    public static URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }
}
