// Server replacement, social state all users share: likes, emotions, comments, follows, albums, notices, read marks.
package air.mobi.xy3d.comics.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Likes, emotions, comments, follows and notices take ids from one counter, so a higher id is a later event. User ids
 * are the accounts' numeric ids; media are {@link Media} items. What a user has read is kept per user under a key of
 * the entry's kind and id ("c12" a comment, "r5" a like or emotion, "f7" a follow, "n3" a notice).
 */
public final class Social {
    /** reaction types: a like, and the emotions wow, laugh, hehe, shy */
    public static final int LIKE = 1;
    public static final String NO = "no";

    public static class Reaction {
        public final int id;
        public final int mediaId;
        public final int userId;
        public final int type;
        public final int time;

        Reaction(int id, int mediaId, int userId, int type) {
            this.id = id;
            this.mediaId = mediaId;
            this.userId = userId;
            this.type = type;
            this.time = now();
        }
    }

    public static class Comment {
        public final int id;
        public final int mediaId;
        public final int fromId;
        /** the user replied to; 0 for none */
        public final int toId;
        public final String text;
        public final int time;
        /** hidden by moderation */
        public boolean blocked;

        Comment(int id, int mediaId, int fromId, int toId, String text) {
            this.id = id;
            this.mediaId = mediaId;
            this.fromId = fromId;
            this.toId = toId;
            this.text = text;
            this.time = now();
        }
    }

    public static class Follow {
        public final int id;
        public final int fromId;
        public final int toId;
        public final int time;

        Follow(int id, int fromId, int toId) {
            this.id = id;
            this.fromId = fromId;
            this.toId = toId;
            this.time = now();
        }
    }

    /** an editors' collection of media, shown in the square */
    public static class Album {
        public final int id;
        public final String title;
        public final String content;
        public final int editorId;
        public final int time;
        public final List<Integer> media;

        Album(int id, String title, String content, int editorId, List<Integer> media) {
            this.id = id;
            this.title = title;
            this.content = content;
            this.editorId = editorId;
            this.media = media;
            this.time = now();
        }
    }

    /** an official notice about a media item, shown to every user from start to end (seconds) */
    public static class Notice {
        public final int id;
        public final int mediaId;
        public final String content;
        public final int start;
        public final int end;

        Notice(int id, int mediaId, String content, int start, int end) {
            this.id = id;
            this.mediaId = mediaId;
            this.content = content;
            this.start = start;
            this.end = end;
        }
    }

    private static final List<Reaction> reactions = new ArrayList<Reaction>();
    private static final List<Comment> comments = new ArrayList<Comment>();
    private static final List<Follow> follows = new ArrayList<Follow>();
    private static final List<Album> albums = new ArrayList<Album>();
    private static final List<Notice> notices = new ArrayList<Notice>();
    private static final Map<Integer, Set<String>> read = new HashMap<Integer, Set<String>>();
    private static int nextId = 1;
    private static int nextAlbumId = 9001;
    private static ComicsServer server;

    private Social() {
    }

    public static synchronized void install(ComicsServer s) {
        server = s;
        reactions.clear();
        comments.clear();
        follows.clear();
        albums.clear();
        notices.clear();
        read.clear();
        nextId = 1;
        nextAlbumId = 9001;
    }

    static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static synchronized Media.Item media(int id) {
        for (Media.Item item : Media.all()) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    // ================== reactions

    /** A user's like (type 1) or emotion (2..5) of an item; null if they already have one of that kind there. */
    public static synchronized Reaction react(int userId, int mediaId, int type) {
        for (Reaction r : reactions) {
            if (r.mediaId == mediaId && r.userId == userId && (r.type == LIKE) == (type == LIKE)) {
                return null;
            }
        }
        Reaction reaction = new Reaction(nextId++, mediaId, userId, type);
        reactions.add(reaction);
        return reaction;
    }

    /** Takes back one's own like or emotion; false when it is not there or not theirs. */
    public static synchronized boolean unreact(int userId, int reactionId) {
        for (Reaction r : reactions) {
            if (r.id == reactionId && r.userId == userId) {
                reactions.remove(r);
                return true;
            }
        }
        return false;
    }

    public static synchronized List<Reaction> reactions(int mediaId, int type) {
        List<Reaction> list = new ArrayList<Reaction>();
        for (Reaction r : reactions) {
            if (r.mediaId == mediaId && r.type == type) {
                list.add(r);
            }
        }
        return list;
    }

    // ================== comments

    /** A comment, or a reply to the comment toCommentId (0 for none); null when that comment is not on the item. */
    public static synchronized Comment comment(int fromId, int mediaId, String text, int toCommentId) {
        int toId = 0;
        if (toCommentId != 0) {
            Comment to = findComment(toCommentId);
            if (to == null || to.mediaId != mediaId) {
                return null;
            }
            toId = to.fromId;
        }
        Comment comment = new Comment(nextId++, mediaId, fromId, toId, text);
        comments.add(comment);
        return comment;
    }

    /** Deletes one's own comment; false when it is not there or not theirs. */
    public static synchronized boolean uncomment(int userId, int commentId) {
        Comment comment = findComment(commentId);
        if (comment == null || comment.fromId != userId) {
            return false;
        }
        comments.remove(comment);
        return true;
    }

    /** Moderation hides a comment: it stays in the item's list, marked blocked. */
    public static synchronized void block(int commentId) {
        findComment(commentId).blocked = true;
    }

    public static synchronized List<Comment> comments(int mediaId) {
        List<Comment> list = new ArrayList<Comment>();
        for (Comment c : comments) {
            if (c.mediaId == mediaId) {
                list.add(c);
            }
        }
        return list;
    }

    public static synchronized List<Comment> allComments() {
        return new ArrayList<Comment>(comments);
    }

    public static synchronized List<Reaction> allReactions() {
        return new ArrayList<Reaction>(reactions);
    }

    private static Comment findComment(int id) {
        for (Comment c : comments) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    // ================== follows

    public static synchronized boolean follows(int fromId, int toId) {
        return findFollow(fromId, toId) != null;
    }

    /** viewer -> target: "no", "subscribed", "subscribed_by" or "co_subscribed" */
    public static synchronized String status(int viewerId, int targetId) {
        boolean to = follows(viewerId, targetId);
        boolean by = follows(targetId, viewerId);
        return to && by ? "co_subscribed" : to ? "subscribed" : by ? "subscribed_by" : NO;
    }

    public static synchronized void follow(int fromId, int toId) {
        if (fromId != toId && findFollow(fromId, toId) == null) {
            follows.add(new Follow(nextId++, fromId, toId));
        }
    }

    public static synchronized void unfollow(int fromId, int toId) {
        follows.remove(findFollow(fromId, toId));
    }

    /** The follows of a user, newest first. */
    public static synchronized List<Follow> followersOf(int userId) {
        List<Follow> list = new ArrayList<Follow>();
        for (Follow f : follows) {
            if (f.toId == userId) {
                list.add(0, f);
            }
        }
        return list;
    }

    /** The follows a user made, newest first. */
    public static synchronized List<Follow> followsBy(int userId) {
        List<Follow> list = new ArrayList<Follow>();
        for (Follow f : follows) {
            if (f.fromId == userId) {
                list.add(0, f);
            }
        }
        return list;
    }

    private static Follow findFollow(int fromId, int toId) {
        for (Follow f : follows) {
            if (f.fromId == fromId && f.toId == toId) {
                return f;
            }
        }
        return null;
    }

    // ================== albums and notices

    /** Editors collect media into an album; its cover is the first item's image. */
    public static synchronized Album album(String title, String content, int editorId, Integer... mediaIds) {
        final Album album = new Album(nextAlbumId++, title, content, editorId, java.util.Arrays.asList(mediaIds));
        albums.add(0, album);
        server.on(albumPath(album.id), new ComicsServer.Handler() {
            @Override
            public ComicsServer.Reply handle(ComicsServer.Request request) {
                Media.Item cover = albumMedia(album).isEmpty() ? null : albumMedia(album).get(0);
                return cover == null ? new ComicsServer.Reply(404, "text/plain", new byte[0])
                        : new ComicsServer.Reply(200, "image/png", cover.png);
            }
        });
        return album;
    }

    public static synchronized List<Album> albums() {
        return new ArrayList<Album>(albums);
    }

    public static synchronized Album findAlbum(int id) {
        for (Album album : albums) {
            if (album.id == id) {
                return album;
            }
        }
        return null;
    }

    /** The album's items that still exist, in the album's order. */
    public static synchronized List<Media.Item> albumMedia(Album album) {
        List<Media.Item> list = new ArrayList<Media.Item>();
        for (int id : album.media) {
            Media.Item item = media(id);
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }

    static String albumPath(int albumId) {
        return "/album/1/a" + albumId + ".png";
    }

    /** An official notice about an item, shown to every user from start to end (seconds). */
    public static synchronized Notice notice(int mediaId, String content, int start, int end) {
        Notice notice = new Notice(nextId++, mediaId, content, start, end);
        notices.add(notice);
        return notice;
    }

    public static synchronized List<Notice> notices() {
        return new ArrayList<Notice>(notices);
    }

    // ================== what each user has read

    public static synchronized boolean isRead(int userId, String key) {
        return read.containsKey(userId) && read.get(userId).contains(key);
    }

    public static synchronized void markRead(int userId, String key) {
        if (!read.containsKey(userId)) {
            read.put(userId, new HashSet<String>());
        }
        read.get(userId).add(key);
    }

    // ================== reply shapes

    /** A user as the app's MediaAuthor. */
    public static JSONObject user(int userId) throws Exception {
        Accounts.Account account = Accounts.byId(String.valueOf(userId));
        return new JSONObject().put("userid", userId).put("username", account == null ? "" : account.name)
                .put("useravatar", ComicsServer.ROOT + "/avatar/" + userId + "/avatar.png?"
                        + (account == null ? 0 : account.avatarVer))
                .put("page_cursor", 0);
    }

    /** A like or emotion as the app's CommentsData; with the viewer's follow state of its user when viewerId >= 0. */
    public static JSONObject toJson(Reaction r, int viewerId) throws Exception {
        JSONObject json = new JSONObject().put("id", r.id).put("from", user(r.userId)).put("text", "")
                .put("time", r.time).put("block", 0);
        return viewerId < 0 ? json : json.put("subscribe_status", status(viewerId, r.userId));
    }

    public static JSONObject toJson(Comment c) throws Exception {
        JSONObject json = new JSONObject().put("id", c.id).put("from", user(c.fromId)).put("text", c.text)
                .put("time", c.time).put("block", c.blocked ? 1 : 0);
        return c.toId == 0 ? json : json.put("to", user(c.toId));
    }

    /**
     * Puts the item's likes ("likes"), emotions ("likes_2".."likes_5", only those it has) and comments into its
     * MediaPopularData json, each as {count, data}.
     */
    public static synchronized JSONObject withReactions(JSONObject item, int mediaId, int viewerId) throws Exception {
        for (int type = LIKE; type <= 5; type++) {
            JSONArray data = new JSONArray();
            for (Reaction r : reactions(mediaId, type)) {
                data.put(toJson(r, viewerId));
            }
            String key = type == LIKE ? "likes" : "likes_" + type;
            item.remove(key);
            if (type == LIKE || data.length() > 0) {
                item.put(key, new JSONObject().put("count", data.length()).put("data", data));
            }
        }
        JSONArray data = new JSONArray();
        for (Comment c : comments(mediaId)) {
            data.put(toJson(c));
        }
        return item.put("comments", new JSONObject().put("count", data.length()).put("data", data));
    }
}
