// Server replacement, comics area: the comic list (comicsv4.json), one list file per category, the comic files and the tag list.
package air.mobi.xy3d.comics.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The catalogue is read from the comic files under stubs/server/data/comics (id.json, id.png,
 * idthumb1.png): each comic goes into the category its TypeList names, categories in the order of
 * their lowest comic id. The list replies are built from the catalogue on every request, so a test
 * that changes it sees the app get the change.
 */
public class ComicsApi {
    /** where the app fetches the lists and comic files (downPath + INTERFACE_FOLDER) */
    public static final String FOLDER = ComicsServer.POSTER + "comics/";
    static final File DATA = new File("stubs/server/data/comics");

    /** category -> its comics ({"id","ver","name","size"}), in catalogue order */
    public static final Map<String, List<JSONObject>> categories = new LinkedHashMap<String, List<JSONObject>>();
    /** while false the main list request fails (as when the server is out of reach) */
    public static volatile boolean listAvailable = true;

    public static void install(final ComicsServer server) {
        try {
            load(server);
        } catch (Exception e) {
            throw new IllegalStateException("comic files under " + DATA.getAbsolutePath(), e);
        }
    }

    private static void load(final ComicsServer server) throws Exception {
        categories.clear();
        listAvailable = true;
        File[] files = DATA.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            final byte[] bytes = Files.readAllBytes(file.toPath());
            String name = file.getName();
            server.on(FOLDER + name, new ComicsServer.Handler() {
                @Override
                public ComicsServer.Reply handle(ComicsServer.Request request) {
                    return new ComicsServer.Reply(200, "application/octet-stream", bytes);
                }
            });
            if (name.matches("\\d+\\.json")) {
                JSONObject comic = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                int id = comic.getInt("m_id");
                String category = comic.getJSONArray("TypeList").getString(0);
                List<JSONObject> list = categories.get(category);
                if (list == null) {
                    list = new ArrayList<JSONObject>();
                    categories.put(category, list);
                }
                list.add(new JSONObject().put("id", id).put("ver", comic.getInt("m_version"))
                        .put("name", comic.getString("m_name"))
                        .put("size", new File(DATA, comic.getString("pngName")).length()));
            }
        }
        server.on(FOLDER + "comicsv4.json", new ComicsServer.Handler() {
            @Override
            public ComicsServer.Reply handle(ComicsServer.Request request) throws Exception {
                if (!listAvailable) {
                    return new ComicsServer.Reply(503, "text/plain", "unavailable".getBytes("UTF-8"));
                }
                JSONArray comics = new JSONArray();
                for (Map.Entry<String, List<JSONObject>> e : categories.entrySet()) {
                    comics.put(new JSONObject().put(e.getKey(), new JSONObject()
                            .put("json", listFile(e.getKey())).put("data", new JSONArray(e.getValue()))));
                }
                return ComicsServer.Reply.json(new JSONObject().put("comics", comics));
            }
        });
        for (final String category : new ArrayList<String>(categories.keySet())) {
            server.on(FOLDER + listFile(category), new ComicsServer.Handler() {
                @Override
                public ComicsServer.Reply handle(ComicsServer.Request request) throws Exception {
                    List<JSONObject> list = categories.get(category);
                    return ComicsServer.Reply.json(new JSONObject().put("data",
                            new JSONArray(list != null ? list : new ArrayList<JSONObject>())));
                }
            });
        }
        server.on(ComicsServer.SOCIAL + "get_tags.json", new ComicsServer.Handler() {
            @Override
            public ComicsServer.Reply handle(ComicsServer.Request request) {
                // the category names, then the tags of public media not among them, in order of first use
                List<String> tags = new ArrayList<String>(categories.keySet());
                for (Media.Item item : Media.all()) {
                    for (String tag : item.tags.split("[\\s,]+")) {
                        if (item.isPublic && !tag.isEmpty() && !tags.contains(tag)) {
                            tags.add(tag);
                        }
                    }
                }
                return ComicsServer.Reply.text("application/json; charset=utf-8", new JSONArray(tags).toString());
            }
        });
    }

    /** "Interact" -> "interact.json" */
    static String listFile(String category) {
        return category.toLowerCase() + ".json";
    }
}
