// Server replacement, upload storage: the cloud storage the app uploads avatar and comic files to (the qiniu SDK's form upload), and the files served back by key.
package air.mobi.xy3d.comics.server;

import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import air.mobi.xy3d.comics.server.ComicsServer.Handler;
import air.mobi.xy3d.comics.server.ComicsServer.Reply;
import air.mobi.xy3d.comics.server.ComicsServer.Request;

/**
 * An upload token ("access key:signature:policy", as the SDK parses it) allows one key until its deadline.
 * A stored file is served at "/" + key. The upload host is named by the system property {@link #HOST_PROPERTY},
 * which the SDK's zone stand-in reads.
 */
public final class Uploads {
    public static final String HOST_PROPERTY = "qiniu.upload.host";
    public static final String UP_PATH = "/up";
    static final String ACCESS_KEY = "comics";
    static final String BUCKET = "comics";
    private static final byte[] SECRET = "server-replacement-secret".getBytes(StandardCharsets.UTF_8);
    private static final long TOKEN_LIFE_S = 3600;

    private static final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private static ComicsServer current;

    private Uploads() {
    }

    public static void install(final ComicsServer server) {
        current = server;
        files.clear();
        System.setProperty(HOST_PROPERTY, ComicsServer.ROOT + UP_PATH);
        server.on(UP_PATH, new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                Map<String, byte[]> form = multipart(request.body);
                String token = text(form.get("token"));
                String key = text(form.get("key"));
                byte[] file = form.get("file");
                if (token == null || file == null) {
                    return error(400, "no token or file");
                }
                String allowed = allowedKey(token);
                if (allowed == null) {
                    return error(401, "bad token");
                }
                if (key == null) {
                    key = allowed;
                } else if (!key.equals(allowed)) {
                    return error(403, "key doesn't match token scope");
                }
                store(key, file);
                Listener listener = waiting.remove(key);
                if (listener != null) {
                    listener.stored(file);
                }
                return Reply.json(new JSONObject().put("key", key).put("hash", md5(file)));
            }
        });
    }

    /** A token that allows uploading to key for the next hour. */
    public static String token(String key) throws Exception {
        JSONObject policy = new JSONObject().put("scope", BUCKET + ":" + key)
                .put("deadline", System.currentTimeMillis() / 1000 + TOKEN_LIFE_S);
        String encoded = base64(policy.toString().getBytes(StandardCharsets.UTF_8));
        return ACCESS_KEY + ":" + sign(encoded) + ":" + encoded;
    }

    /** Told once when a file is stored under the key it waits for. */
    public interface Listener {
        void stored(byte[] file) throws Exception;
    }

    private static final Map<String, Listener> waiting = new ConcurrentHashMap<String, Listener>();

    /** Tells listener when an upload stores a file under key. */
    public static void await(String key, Listener listener) {
        waiting.put(key, listener);
    }

    /** The file stored under key, or null. */
    public static byte[] get(String key) {
        return files.get(key);
    }

    static void store(String key, final byte[] bytes) {
        files.put(key, bytes);
        current.on("/" + key, new Handler() {
            @Override
            public Reply handle(Request request) {
                return new Reply(200, "application/octet-stream", bytes);
            }
        });
    }

    /** The key a token allows while it is valid and its signature is right, else null. */
    private static String allowedKey(String token) throws Exception {
        String[] parts = token.split(":");
        if (parts.length != 3 || !parts[0].equals(ACCESS_KEY) || !parts[1].equals(sign(parts[2]))) {
            return null;
        }
        JSONObject policy = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8));
        String scope = policy.getString("scope");
        if (policy.getLong("deadline") < System.currentTimeMillis() / 1000 || !scope.startsWith(BUCKET + ":")) {
            return null;
        }
        return scope.substring(BUCKET.length() + 1);
    }

    private static String sign(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(SECRET, "HmacSHA1"));
        return base64(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().encodeToString(bytes);
    }

    private static String md5(byte[] bytes) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    private static String text(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    private static Reply error(int status, String message) throws Exception {
        Reply json = Reply.json(new JSONObject().put("error", message));
        return new Reply(status, "application/json", json.body);
    }

    /** name -> content of a multipart/form-data body; its first line is the boundary line. */
    static Map<String, byte[]> multipart(byte[] body) {
        Map<String, byte[]> form = new HashMap<String, byte[]>();
        int eol = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        if (eol <= 0) {
            return form;
        }
        byte[] delimiter = ("\r\n" + new String(body, 0, eol, StandardCharsets.ISO_8859_1))
                .getBytes(StandardCharsets.ISO_8859_1);
        int start = eol + 2;
        while (start < body.length) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = indexOf(body, delimiter, start);
            if (headersEnd < 0 || end < 0 || headersEnd > end) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            int at = headers.indexOf("name=\"");
            if (at >= 0) {
                String name = headers.substring(at + 6, headers.indexOf('"', at + 6));
                form.put(name, Arrays.copyOfRange(body, headersEnd + 4, end));
            }
            start = end + delimiter.length + 2;
        }
        return form;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
