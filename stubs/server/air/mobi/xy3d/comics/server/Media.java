// Server replacement, shared media state: the comics and photos users posted, their images, and the reply shape the feeds use.
package air.mobi.xy3d.comics.server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Media items, newest first, with ids counting up from 5001. Each item's image is served at its
 * media_link ("/media/<ver>/<id>.png"; the app reads the version from the second to last part).
 */
public class Media {
    public static class Item {
        public final int id;
        public final int authorId;
        public final String authorName;
        public final String caption;
        public final String tags;
        public final boolean isPublic;
        /** seconds */
        public final int time;
        public final byte[] png;

        Item(int id, int authorId, String authorName, String caption, String tags, boolean isPublic, int time,
             byte[] png) {
            this.id = id;
            this.authorId = authorId;
            this.authorName = authorName;
            this.caption = caption;
            this.tags = tags;
            this.isPublic = isPublic;
            this.time = time;
            this.png = png;
        }

        public String link() {
            return ComicsServer.ROOT + "/media/1/" + id + ".png";
        }

        /**
         * the item as the feeds send it (the app's MediaPopularData), with its likes, emotions and comments (Social);
         * status is the viewer's follow state of the author (Social.status)
         */
        public JSONObject toJson(String subscribeStatus) throws Exception {
            JSONObject author = new JSONObject().put("userid", authorId).put("username", authorName)
                    .put("useravatar", ComicsServer.ROOT + "/avatar/" + authorId + "/avatar.png?1").put("page_cursor", 0);
            return Social.withReactions(new JSONObject().put("media_id", id).put("media_caption", caption)
                    .put("media_link", link()).put("type", "image").put("tags", tags).put("media_time", time)
                    .put("media_public", isPublic ? 1 : 0).put("subscribe_status", subscribeStatus)
                    .put("users_in_photo", new org.json.JSONArray()).put("media_author", author), id, -1);
        }
    }

    private static final List<Item> items = new ArrayList<Item>();
    private static int nextId = 5001;
    private static ComicsServer server;

    public static synchronized void install(ComicsServer s) {
        server = s;
        items.clear();
        nextId = 5001;
    }

    /** Posts a new item as the newest and serves its image. */
    public static synchronized Item add(int authorId, String authorName, String caption, String tags,
                                        boolean isPublic, final byte[] png) {
        final Item item = new Item(nextId++, authorId, authorName, caption, tags, isPublic,
                (int) (System.currentTimeMillis() / 1000), png);
        items.add(0, item);
        server.on("/media/1/" + item.id + ".png", new ComicsServer.Handler() {
            @Override
            public ComicsServer.Reply handle(ComicsServer.Request request) {
                return new ComicsServer.Reply(200, "image/png", png);
            }
        });
        return item;
    }

    /** Only the author deletes an item; false when it is not there or not theirs. */
    public static synchronized boolean delete(int id, int userId) {
        for (Item item : items) {
            if (item.id == id && item.authorId == userId) {
                items.remove(item);
                return true;
            }
        }
        return false;
    }

    public static synchronized List<Item> all() {
        return new ArrayList<Item>(items);
    }

    /** The items of these authors, newest first. */
    public static synchronized List<Item> byAuthors(Collection<Integer> authors) {
        List<Item> list = new ArrayList<Item>();
        for (Item item : items) {
            if (authors.contains(item.authorId)) {
                list.add(item);
            }
        }
        return list;
    }
}
