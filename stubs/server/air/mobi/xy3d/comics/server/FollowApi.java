// Server replacement, home feed area: the follow feed (one's own media and the public media of the users one follows) and deleting one's own media.
package air.mobi.xy3d.comics.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import air.mobi.xy3d.comics.server.Accounts.Account;
import air.mobi.xy3d.comics.server.ComicsServer.Handler;
import air.mobi.xy3d.comics.server.ComicsServer.Reply;
import air.mobi.xy3d.comics.server.ComicsServer.Request;

/**
 * The feed is newest first and paged by media id: "id" is the last id the app holds (-1 for the
 * first page). The first page is an array even when empty (the app then shows its empty view);
 * past the end "data" is 0, which the app reads as no more. A failed delete answers "error", the
 * only key the app looks at.
 */
public final class FollowApi {
    /** media per page of the follow feed */
    public static final int PAGE = 3;

    private FollowApi() {
    }

    public static void install(ComicsServer server) {
        server.on(ComicsServer.SOCIAL + "follow_media_v1.json", new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                Account me = Accounts.byToken(request.params.get("token"));
                if (me == null) {
                    return Reply.json(new JSONObject().put("result", Accounts.ILLEGAL_REQUEST));
                }
                int last = number(request.params.get("id"));
                JSONArray page = new JSONArray();
                for (Media.Item item : feed(Integer.parseInt(me.id))) {
                    if ((last == -1 || item.id < last) && page.length() < PAGE) {
                        page.put(Social.withReactions(item.toJson(Social.status(Integer.parseInt(me.id), item.authorId)),
                                item.id, Integer.parseInt(me.id)));
                    }
                }
                return Reply.json(new JSONObject().put("data", page.length() > 0 || last == -1 ? page : (Object) 0));
            }
        });
        server.on(ComicsServer.SOCIAL + "delete_media.json", new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                Account me = Accounts.byToken(request.params.get("token"));
                if (me == null) {
                    return Reply.json(new JSONObject().put("error", "not logged in"));
                }
                int id = number(request.params.get("id"));
                if (!Media.delete(id, Integer.parseInt(me.id))) {
                    return Reply.json(new JSONObject().put("error", "no media " + id + " of yours"));
                }
                return Reply.json(new JSONObject().put("result", Accounts.OK).put("id", id));
            }
        });
    }

    /** The user's own media and the public media of the users they follow, newest first. */
    public static List<Media.Item> feed(int userId) {
        List<Media.Item> list = new ArrayList<Media.Item>();
        for (Media.Item item : Media.all()) {
            if (item.authorId == userId || item.isPublic && Social.follows(userId, item.authorId)) {
                list.add(item);
            }
        }
        return list;
    }

    private static int number(String value) {
        try {
            return value == null ? -1 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
