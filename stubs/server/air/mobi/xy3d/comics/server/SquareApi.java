// Server replacement, square area: the popular list, albums, one item, likes, emotions, comments, follows, message feeds.
package air.mobi.xy3d.comics.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import air.mobi.xy3d.comics.server.Accounts.Account;
import air.mobi.xy3d.comics.server.ComicsServer.Handler;
import air.mobi.xy3d.comics.server.ComicsServer.Reply;
import air.mobi.xy3d.comics.server.ComicsServer.Request;
import air.mobi.xy3d.comics.server.Social.Comment;
import air.mobi.xy3d.comics.server.Social.Follow;
import air.mobi.xy3d.comics.server.Social.Reaction;

/**
 * Replies follow the success rule the app applies to each path: the lists and media_detail fail on any "result"
 * key, the feeds on a "result" other than 0, and like, unlike, send_comment, delete_comment and relationship on an
 * "error" key (with the code in "result").
 */
public final class SquareApi {
    /** items per page of the popular list and of an album */
    public static final int PAGE = 6;
    public static final String BANNER_ICON = "/banner/1.png";
    public static final String BANNER_PAGE = "/wap/square_event.html";
    static final File BANNER_FILE = new File("stubs/server/data/square/banner.png");

    private SquareApi() {
    }

    public static void install(ComicsServer server) {
        Media.install(server);
        Social.install(server);
        final String s = ComicsServer.SOCIAL;

        // the square: on the first page the albums, then public items newest first, paged by the last image's id
        server.on(s + "popular_v1.json", new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                Account me = Accounts.byToken(request.params.get("token"));
                if (me == null) {
                    return result(Accounts.ILLEGAL_REQUEST);
                }
                int page = number(request, "page", 0);
                int last = number(request, "id", -1);
                JSONArray data = new JSONArray();
                if (page == 0) {
                    for (Social.Album album : Social.albums()) {
                        if (!Social.albumMedia(album).isEmpty()) {
                            data.put(toJson(album));
                        }
                    }
                }
                int images = 0;
                for (Media.Item item : Media.all()) {
                    if (item.isPublic && (last == -1 || item.id < last) && images < PAGE) {
                        data.put(toJson(item, id(me)));
                        images++;
                    }
                }
                return list(data);
            }
        });
        server.on(s + "album_detail.json", new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                Account me = Accounts.byToken(request.params.get("token"));
                if (me == null) {
                    return result(Accounts.ILLEGAL_REQUEST);
                }
                Social.Album album = Social.findAlbum(number(request, "album_id", 0));
                if (album == null) {
                    return result(Accounts.ILLEGAL_PARAMETER);
                }
                List<Media.Item> items = Social.albumMedia(album);
                JSONArray data = new JSONArray();
                int from = number(request, "page", 0) * PAGE;
                for (int i = from; i < items.size() && i < from + PAGE; i++) {
                    data.put(toJson(items.get(i), id(me)));
                }
                return list(data);
            }
        });
        server.on(s + "media_detail.json", new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                Account me = Accounts.byToken(request.params.get("token"));
                if (me == null) {
                    return result(Accounts.ILLEGAL_REQUEST);
                }
                Media.Item item = Social.media(number(request, "media_id", 0));
                return item == null ? result(Accounts.ILLEGAL_PARAMETER) : Reply.json(toJson(item, id(me)));
            }
        });

        // like (no typ) or an emotion (typ 2..5)
        server.on(s + "like.json", new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                Account me = Accounts.byToken(request.params.get("token"));
                if (me == null) {
                    return error(Accounts.ILLEGAL_REQUEST, "token");
                }
                Media.Item item = Social.media(number(request, "media_id", 0));
                int type = number(request, "typ", Social.LIKE);
                if (item == null || type < Social.LIKE || type > 5) {
                    return error(Accounts.ILLEGAL_PARAMETER, "no such media or type");
                }
                Reaction reaction = Social.react(id(me), item.id, type);
                if (reaction == null) {
                    return error(Accounts.ILLEGAL_PARAMETER, "already there");
                }
                return created(Social.toJson(reaction, id(me)));
            }
        });
        server.on(s + "unlike.json", new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                Account me = Accounts.byToken(request.params.get("token"));
                if (me == null) {
                    return error(Accounts.ILLEGAL_REQUEST, "token");
                }
                if (!Social.unreact(id(me), number(request, "like_id", 0))) {
                    return error(Accounts.ILLEGAL_PARAMETER, "no such like of yours");
                }
                return result(Accounts.OK);
            }
        });
        server.on(s + "send_comment.json", new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                Account me = Accounts.byToken(request.params.get("token"));
                if (me == null) {
                    return error(Accounts.ILLEGAL_REQUEST, "token");
                }
                Media.Item item = Social.media(number(request, "media_id", 0));
                String text = request.params.get("text");
                if (item == null || text == null || text.length() == 0) {
                    return error(Accounts.ILLEGAL_PARAMETER, "no such media or no text");
                }
                Comment comment = Social.comment(id(me), item.id, text, number(request, "to_comment_id", 0));
                if (comment == null) {
                    return error(Accounts.ILLEGAL_PARAMETER, "no such comment to reply to");
                }
                return created(Social.toJson(comment));
            }
        });
        server.on(s + "delete_comment.json", new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                Account me = Accounts.byToken(request.params.get("token"));
                if (me == null) {
                    return error(Accounts.ILLEGAL_REQUEST, "token");
                }
                if (!Social.uncomment(id(me), number(request, "comment_id", 0))) {
                    return error(Accounts.ILLEGAL_PARAMETER, "no such comment of yours");
                }
                return result(Accounts.OK);
            }
        });
        server.on(s + "relationship/relationship.json", new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                Account me = Accounts.byToken(request.params.get("token"));
                if (me == null) {
                    return error(Accounts.ILLEGAL_REQUEST, "token");
                }
                int target = number(request, "target_id", 0);
                String action = request.params.get("action");
                if (Accounts.byId(String.valueOf(target)) == null || target == id(me)) {
                    return error(Accounts.ILLEGAL_PARAMETER, "no such user");
                }
                if ("subscribe".equals(action)) {
                    Social.follow(id(me), target);
                } else if ("unsubscribe".equals(action)) {
                    Social.unfollow(id(me), target);
                } else {
                    return error(Accounts.ILLEGAL_PARAMETER, "no such action");
                }
                return Reply.json(new JSONObject().put("data",
                        new JSONObject().put("subscribe_status", Social.status(id(me), target))));
            }
        });

        // the message feeds: what others did to the user's media, to the user's comments and to the user
        server.on(s + "ignore_comment.json", new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                return markRead(request, "comment_id", "c");
            }
        });
        server.on(s + "ignore_notification.json", new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                return markRead(request, "noti_id", "n");
            }
        });
        server.on(s + "feed_unread_count_v1.json", new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                Account me = Accounts.byToken(request.params.get("token"));
                if (me == null) {
                    return result(Accounts.ILLEGAL_REQUEST);
                }
                return Reply.json(new JSONObject().put("data", new JSONObject()
                        .put("comment", unread(commentFeed(id(me)), id(me)))
                        .put("inform", unread(informFeed(id(me)), id(me)))
                        .put("interaction", unread(interactionFeed(id(me)), id(me)))
                        .put("notification", unread(noticeFeed(id(me)), id(me)))));
            }
        });
        server.on(s + "feed_comment_v1.json", new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                Account me = Accounts.byToken(request.params.get("token"));
                return me == null ? result(Accounts.ILLEGAL_REQUEST) : feed(commentFeed(id(me)), id(me));
            }
        });
        server.on(s + "feed_inform_v1.json", new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                Account me = Accounts.byToken(request.params.get("token"));
                return me == null ? result(Accounts.ILLEGAL_REQUEST) : feed(informFeed(id(me)), id(me));
            }
        });
        server.on(s + "feed_interaction_v1.json", new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                Account me = Accounts.byToken(request.params.get("token"));
                return me == null ? result(Accounts.ILLEGAL_REQUEST) : feed(interactionFeed(id(me)), id(me));
            }
        });
        server.on(s + "feed_notification_v1.json", new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                Account me = Accounts.byToken(request.params.get("token"));
                return me == null ? result(Accounts.ILLEGAL_REQUEST) : feed(noticeFeed(id(me)), id(me));
            }
        });

        // the banner the config names
        final byte[] banner = read(BANNER_FILE);
        server.on(BANNER_ICON, new Handler() {
            @Override
            public Reply handle(Request request) {
                return new Reply(200, "image/png", banner);
            }
        });
        server.on(BANNER_PAGE, new Handler() {
            @Override
            public Reply handle(Request request) {
                return Reply.text("text/html; charset=utf-8", "<html><head><title>Square event</title></head><body>"
                        + "<h1>Square event</h1><p>Share a comic to the square this week and get a sticker pack.</p>"
                        + "</body></html>");
            }
        });
    }

    /** One feed entry: its reply json, the key that marks it read, whether reading the feed marks it. */
    static class Entry {
        final JSONObject json;
        final String key;
        final boolean readOnFetch;
        final int order;

        Entry(JSONObject json, String key, boolean readOnFetch, int order) {
            this.json = json;
            this.key = key;
            this.readOnFetch = readOnFetch;
            this.order = order;
        }
    }

    /** Others' comments on the user's items, newest first; ignore_comment marks them read. */
    static List<Entry> commentFeed(int me) throws Exception {
        List<Entry> feed = new ArrayList<Entry>();
        for (Comment c : Social.allComments()) {
            Media.Item item = Social.media(c.mediaId);
            if (item != null && item.authorId == me && c.fromId != me && !c.blocked) {
                feed.add(new Entry(media(item).put("type", "image").put("comments", Social.toJson(c)), "c" + c.id,
                        false, c.id));
            }
        }
        return newestFirst(feed);
    }

    /** Others' likes and emotions on the user's items and their follows of the user, newest first; read when fetched. */
    static List<Entry> informFeed(int me) throws Exception {
        List<Entry> feed = new ArrayList<Entry>();
        for (Reaction r : Social.allReactions()) {
            Media.Item item = Social.media(r.mediaId);
            if (item != null && item.authorId == me && r.userId != me) {
                feed.add(new Entry(media(item).put("type", String.valueOf(r.type))
                        .put("likes", Social.toJson(r, me)).put("media_author", Social.user(item.authorId)),
                        "r" + r.id, true, r.id));
            }
        }
        for (Follow f : Social.followersOf(me)) {
            feed.add(new Entry(new JSONObject().put("type", "subscribe").put("id", f.id)
                    .put("from", Social.user(f.fromId)).put("text", "").put("time", f.time).put("block", 0),
                    "f" + f.id, true, f.id));
        }
        return newestFirst(feed);
    }

    /** Others' replies to the user's comments on items of other authors, newest first; read when fetched. */
    static List<Entry> interactionFeed(int me) throws Exception {
        List<Entry> feed = new ArrayList<Entry>();
        for (Comment c : Social.allComments()) {
            Media.Item item = Social.media(c.mediaId);
            if (item != null && item.authorId != me && c.toId == me && c.fromId != me && !c.blocked) {
                feed.add(new Entry(new JSONObject().put("media_id", item.id).put("media_link", item.link())
                        .put("media_time", item.time).put("interaction", Social.toJson(c)), "i" + c.id, true, c.id));
            }
        }
        return newestFirst(feed);
    }

    /** The official notices running now, newest first; ignore_notification marks them read. */
    static List<Entry> noticeFeed(int me) throws Exception {
        List<Entry> feed = new ArrayList<Entry>();
        int now = Social.now();
        for (Social.Notice n : Social.notices()) {
            Media.Item item = Social.media(n.mediaId);
            if (item != null && n.start <= now && now <= n.end) {
                feed.add(new Entry(media(item).put("notification_id", n.id).put("type", "image")
                        .put("media_content", n.content).put("media_startime", n.start).put("media_endtime", n.end)
                        .put("media_author", Social.user(item.authorId)), "n" + n.id, false, n.id));
            }
        }
        return newestFirst(feed);
    }

    private static List<Entry> newestFirst(List<Entry> feed) {
        Collections.sort(feed, new java.util.Comparator<Entry>() {
            public int compare(Entry a, Entry b) {
                return b.order - a.order;
            }
        });
        return feed;
    }

    private static JSONObject media(Media.Item item) throws Exception {
        return new JSONObject().put("media_id", item.id).put("media_link", item.link())
                .put("media_caption", item.caption).put("media_time", item.time).put("tags", item.tags);
    }

    /** The feed with each entry's "ignore" (1 once read); an entry read on fetch counts as read from then on. */
    private static Reply feed(List<Entry> feed, int me) throws Exception {
        JSONArray data = new JSONArray();
        for (Entry e : feed) {
            data.put(e.json.put("ignore", Social.isRead(me, e.key) ? 1 : 0));
        }
        for (Entry e : feed) {
            if (e.readOnFetch) {
                Social.markRead(me, e.key);
            }
        }
        return Reply.json(new JSONObject().put("data", data));
    }

    private static int unread(List<Entry> feed, int me) {
        int count = 0;
        for (Entry e : feed) {
            if (!Social.isRead(me, e.key)) {
                count++;
            }
        }
        return count;
    }

    private static Reply markRead(Request request, String param, String kind) throws Exception {
        Account me = Accounts.byToken(request.params.get("token"));
        if (me == null) {
            return result(Accounts.ILLEGAL_REQUEST);
        }
        String ids = request.params.get(param);
        for (String id : (ids == null ? "" : ids).split("#")) {
            if (id.length() > 0) {
                Social.markRead(id(me), kind + id);
            }
        }
        return result(Accounts.OK);
    }

    /** An item as the lists send it (MediaPopularData), with the viewer's follow state of its author. */
    static JSONObject toJson(Media.Item item, int viewer) throws Exception {
        return Social.withReactions(item.toJson(Social.status(viewer, item.authorId)), item.id, viewer);
    }

    static JSONObject toJson(Social.Album album) throws Exception {
        List<Media.Item> items = Social.albumMedia(album);
        JSONArray ids = new JSONArray();
        JSONArray users = new JSONArray();
        List<Integer> authors = new ArrayList<Integer>();
        for (Media.Item item : items) {
            ids.put(item.id);
            if (!authors.contains(item.authorId)) {
                authors.add(item.authorId);
                users.put(item.authorId);
            }
        }
        return new JSONObject().put("type", "album").put("album_id", album.id).put("media_id", items.get(0).id)
                .put("contained_media", ids).put("album_link", ComicsServer.ROOT + Social.albumPath(album.id))
                .put("album_time", String.valueOf(album.time)).put("album_count", items.size())
                .put("album_title", album.title).put("album_content", album.content).put("users_in_album", users)
                .put("tags", "").put("album_author", Social.user(album.editorId));
    }

    static int id(Account account) {
        return Integer.parseInt(account.id);
    }

    private static int number(Request request, String param, int otherwise) {
        String value = request.params.get(param);
        try {
            return value == null ? otherwise : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /** A page of a list; past its end "data" is 0, which the app reads as the end. */
    private static Reply list(JSONArray data) throws Exception {
        return Reply.json(new JSONObject().put("data", data.length() > 0 ? data : (Object) 0));
    }

    /** What like and send_comment answer: the new entry. */
    private static Reply created(JSONObject entry) throws Exception {
        return Reply.json(new JSONObject().put("data", new JSONArray().put(
                new JSONObject().put("data", new JSONArray().put(entry)))));
    }

    private static Reply result(int code) throws Exception {
        return Reply.json(new JSONObject().put("result", code));
    }

    private static Reply error(int code, String message) throws Exception {
        return Reply.json(new JSONObject().put("error", message).put("result", code));
    }

    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            throw new IllegalStateException("banner file " + file.getAbsolutePath(), e);
        }
    }
}
