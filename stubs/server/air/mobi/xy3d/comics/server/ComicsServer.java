// Backend replacement: the app's server (config, API, social, shop, files) on 127.0.0.1:18088, JDK HttpServer, in-memory state.
package air.mobi.xy3d.comics.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves each request path from a map of handlers (see {@link #on}). Handlers run one at a time on
 * the server's single dispatcher thread, so the in-memory state needs no locking of its own.
 */
public class ComicsServer {
    public static final int PORT = 18088;
    public static final String ROOT = "http://127.0.0.1:" + PORT;
    /** the app's versionName (AndroidManifest); the config file name carries it */
    public static final String APP_VERSION = "2.3.1";

    // path prefixes, as the bundled config's URLs give them
    public static final String POSTER = "/WeComicPoster/";
    public static final String API = "/api/";
    public static final String SOCIAL = "/social/";
    public static final String SHOP = "/shop/";

    private static final String JSON = "application/json; charset=utf-8";
    private static final String HTML = "text/html; charset=utf-8";

    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    public static class Request {
        public final String method;
        public final String path;
        /** the raw query string (the app's GETs carry a cache buster there), or null */
        public final String query;
        /** the form-encoded POST body, decoded */
        public final Map<String, String> params;
        /** the raw body (an upload's multipart bytes; no params are parsed from those) */
        public final byte[] body;

        Request(String method, String path, String query, Map<String, String> params, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.params = params;
            this.body = body;
        }
    }

    public static class Reply {
        final int status;
        final String type;
        final byte[] body;

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Reply json(JSONObject json) {
            return text(JSON, json.toString());
        }

        public static Reply text(String type, String text) {
            try {
                return new Reply(200, type, text.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private final Map<String, Handler> handlers = new ConcurrentHashMap<String, Handler>();
    /** the served config; the same keys and values as the bundled wecomicsnetconfignew.json */
    private final Map<String, String> config = new LinkedHashMap<String, String>();
    private HttpServer server;

    public ComicsServer() {
        config.put("SERVER_IP", ROOT);
        config.put("SERVER_IP2", ROOT + "/");
        config.put("SERVER_PREFIX", ROOT + "/");
        config.put("BASE_URL_STRING", ROOT + "/api");
        config.put("SOCIAL_URL_STRING", ROOT + "/social");
        config.put("SHOP_URL_STRING", ROOT + "/shop");
        config.put("SHARE_SERVER", ROOT + "/share");
        config.put("RESOURCE_FOLDER", "res");
        config.put("INTERFACE_FOLDER", "comics");
        config.put("SHOP_FOLDER", "shop");
        config.put("POPULAR", "popular");
        config.put("TIMEVERSION", "1");
        config.put("INDEXDBVERSION", "1");
        config.put("ADVER_NUM", "1");
        config.put("BANNER_TYPE_1", "app");
        config.put("BANNER_ICON_URL_1", ROOT + SquareApi.BANNER_ICON);
        config.put("BANNER_AD_URL_1", ROOT + SquareApi.BANNER_PAGE);
        config.put("IF_MAA", "false");

        on(POSTER + "wecomicsnetconfignew_" + APP_VERSION + ".json", new Handler() {
            @Override
            public Reply handle(Request request) {
                return Reply.json(new JSONObject(config));
            }
        });
        on(API + "netcheck.json", new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                // NetCheckTask counts the network as good only for result 0 and this ret
                return Reply.json(new JSONObject().put("result", 0).put("ret", "nienie"));
            }
        });
        on("/wap/aboutservice.html", new Handler() {
            @Override
            public Reply handle(Request request) {
                return Reply.text(HTML, "<html><head><title>Terms of Service</title></head><body>"
                        + "<h1>Terms of Service</h1>"
                        + "<p>You keep the rights to the avatars and comics you make. Comics you share to the square"
                        + " can be seen, liked and commented on by other users.</p>"
                        + "<p>Do not share content that is unlawful or hurts others; such content is removed.</p>"
                        + "</body></html>");
            }
        });
        LoginChainApi.install(this);
        AccountApi.install(this);
        ComicsApi.install(this);
        FollowApi.install(this);
        Uploads.install(this);
        AvatarApi.install(this);
        ShareApi.install(this);
        SquareApi.install(this);
        PeopleApi.install(this);
        SettingsApi.install(this);
        ResourceApi.install(this);
        ShopApi.install(this);
    }

    /** Serves a newer config: its TIMEVERSION goes up by one (a newer resource release). */
    public synchronized void raiseTimeVersion() {
        config.put("TIMEVERSION", String.valueOf(Long.parseLong(config.get("TIMEVERSION")) + 1));
    }

    /** Serves path (without query) with handler, replacing any handler it had. */
    public void on(String path, Handler handler) {
        handlers.put(path, handler);
    }

    public void start() throws IOException {
        start(PORT);
    }

    /** Listens on port (0: any free one) of 127.0.0.1; the port taken is {@link #port()}. */
    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(exchange);
            }
        });
        server.start();
    }

    public synchronized int port() {
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            // the app joins some bases and names with a doubled slash ("social/" + "/relationship/")
            String path = exchange.getRequestURI().getPath().replaceAll("/{2,}", "/");
            Handler handler = handlers.get(path);
            if (handler == null) {
                reply = new Reply(404, HTML, ("no handler for " + path).getBytes("UTF-8"));
            } else {
                byte[] body = readAll(exchange.getRequestBody());
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                Map<String, String> params = type != null && type.startsWith("multipart/")
                        ? new HashMap<String, String>() : parseForm(new String(body, "UTF-8"));
                Request request = new Request(exchange.getRequestMethod(), path,
                        exchange.getRequestURI().getRawQuery(), params, body);
                reply = handler.handle(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, HTML, String.valueOf(e).getBytes("UTF-8"));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    /** "a=1&b=x%20y" -> {a=1, b=x y}; an empty body gives an empty map. */
    static Map<String, String> parseForm(String body) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }
}
