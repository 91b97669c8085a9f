// Backend replacement, resources: the resource index (indexnew.json) and the resource files, from the app's bundled store.
package air.mobi.xy3d.comics.server;

import org.json.JSONObject;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;

import air.mobi.xy3d.comics.server.ComicsServer.Handler;
import air.mobi.xy3d.comics.server.ComicsServer.Reply;
import air.mobi.xy3d.comics.server.ComicsServer.Request;

/**
 * Serves the resources the app ships with, as the server holds them: the index at
 * downPath + RESOURCE_FOLDER + "indexnew.json" ({"id":{"ver","md5","size"}}) and each file at
 * downPath + RESOURCE_FOLDER + id. {@link #publish} puts out newer files, as a resource release does.
 */
public final class ResourceApi {
    public static final String FOLDER = ComicsServer.POSTER + "res/";
    static final File STORE = new File("src/main/assets/resource");
    /** the store's index: "id|<32-char file name>id|...|<file name>" */
    private static final String STORE_INDEX = "fe85320c2af53c479f6b42f920438f581";
    private static final String INDEX = "indexnew.json";

    private static JSONObject index;

    private ResourceApi() {
    }

    public static void install(ComicsServer server) {
        try {
            load(server);
        } catch (Exception e) {
            throw new IllegalStateException("the resource store under " + STORE.getAbsolutePath(), e);
        }
        server.on(FOLDER + INDEX, new Handler() {
            @Override
            public Reply handle(Request request) {
                synchronized (ResourceApi.class) {
                    return Reply.json(index);
                }
            }
        });
    }

    private static synchronized void load(ComicsServer server) throws Exception {
        String[] tokens = new String(Files.readAllBytes(new File(STORE, STORE_INDEX).toPath()),
                StandardCharsets.UTF_8).split("\\|");
        String id = tokens[0];
        for (int i = 1; i < tokens.length; i++) {
            String name = i == tokens.length - 1 ? tokens[i] : tokens[i].substring(0, 32);
            byte[] content = Files.readAllBytes(new File(STORE, name).toPath());
            if (id.equals(INDEX)) {
                index = new JSONObject(new String(content, StandardCharsets.UTF_8));
            } else {
                serve(server, id, content);
            }
            id = tokens[i].substring(name.length());
        }
    }

    /**
     * Releases new content for these resources: each one's version goes up and its md5 and size follow the
     * content, and the served config's TIMEVERSION goes up, so the app offers the update at its next start.
     */
    public static synchronized void publish(ComicsServer server, Map<String, byte[]> changed) throws Exception {
        for (Map.Entry<String, byte[]> e : changed.entrySet()) {
            JSONObject old = index.optJSONObject(e.getKey());
            int ver = old == null ? 1 : Integer.parseInt(old.getString("ver")) + 1;
            index.put(e.getKey(), new JSONObject().put("ver", String.valueOf(ver)).put("md5", md5(e.getValue()))
                    .put("size", String.valueOf(e.getValue().length)));
            serve(server, e.getKey(), e.getValue());
        }
        server.raiseTimeVersion();
    }

    private static void serve(ComicsServer server, String id, final byte[] content) {
        server.on(FOLDER + id, new Handler() {
            @Override
            public Reply handle(Request request) {
                return new Reply(200, "application/octet-stream", content);
            }
        });
    }

    static String md5(byte[] data) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }
}
