// Server replacement, people area: a user's profile and media (user_detail), whom they follow and who follows them, user search and recommended users.
package air.mobi.xy3d.comics.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import air.mobi.xy3d.comics.server.Accounts.Account;
import air.mobi.xy3d.comics.server.ComicsServer.Handler;
import air.mobi.xy3d.comics.server.ComicsServer.Reply;
import air.mobi.xy3d.comics.server.ComicsServer.Request;

/**
 * Users are the accounts; a user's number (nienie_id) is the account id. A user sees all of their own media and the
 * public media of others. user_detail fails on any "result" key; the follow lists on a "result" other than 0; search
 * and the recommended users need "result" 0, and a search that finds nobody answers an error code.
 */
public final class PeopleApi {
    /** media per page of a profile */
    public static final int MEDIA_PAGE = 6;
    /** users per page of the follow lists, the search and the recommended users */
    public static final int USER_PAGE = 20;
    public static final int RECOMMEND_PAGE = 5;
    /** media shown with each user in the search and recommended lists */
    public static final int PREVIEW = 4;

    private PeopleApi() {
    }

    public static void install(ComicsServer server) {
        final String s = ComicsServer.SOCIAL;

        // the profile (target_id, or the caller) with one page of media: media_id <= id, newest first (-1: newest)
        server.on(s + "user_detail.json", new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                Account me = Accounts.byToken(request.params.get("token"));
                if (me == null) {
                    return result(Accounts.ILLEGAL_REQUEST);
                }
                Account target = request.params.containsKey("target_id")
                        ? Accounts.byId(request.params.get("target_id")) : me;
                if (target == null) {
                    return result(Accounts.ACCOUNT_NOT_EXIST);
                }
                int last = number(request, "id", -1);
                JSONArray page = new JSONArray();
                for (Media.Item item : visibleMedia(target, me)) {
                    if ((last == -1 || item.id <= last) && page.length() < MEDIA_PAGE) {
                        page.put(media(item, me));
                    }
                }
                return Reply.json(profile(target, me).put("data", page.length() > 0 ? page : (Object) "0"));
            }
        });
        // whom a user follows, and who follows them, newest first
        server.on(s + "relationship/subscribes_v1.json", new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                return follows(request, true);
            }
        });
        server.on(s + "relationship/subscribed_by_v1.json", new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                return follows(request, false);
            }
        });
        // users whose number is the key, or whose name contains it
        server.on(s + "search.json", new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                Account me = Accounts.byToken(request.params.get("token"));
                if (me == null) {
                    return result(Accounts.ILLEGAL_REQUEST);
                }
                String key = request.params.get("key");
                if (key == null || key.trim().length() == 0) {
                    return result(Accounts.ILLEGAL_PARAMETER);
                }
                key = key.trim().toLowerCase();
                List<Account> found = new ArrayList<Account>();
                for (Account account : Accounts.all()) {
                    if (account.id.equals(key) || account.name.toLowerCase().contains(key)) {
                        found.add(account);
                    }
                }
                if (found.isEmpty()) {
                    return result(Accounts.ACCOUNT_NOT_EXIST);
                }
                return users(found, number(request, "page", 0), USER_PAGE, me);
            }
        });
        // the other users with public media, the most liked first
        server.on(s + "get_recommend_users.json", new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                final Account me = Accounts.byToken(request.params.get("token"));
                if (me == null) {
                    return result(Accounts.ILLEGAL_REQUEST);
                }
                List<Account> users = new ArrayList<Account>();
                for (Account account : Accounts.all()) {
                    if (account != me && !visibleMedia(account, me).isEmpty()) {
                        users.add(account);
                    }
                }
                Collections.sort(users, new Comparator<Account>() {
                    public int compare(Account a, Account b) {
                        int byLikes = likes(b, me) - likes(a, me);
                        int byMedia = visibleMedia(b, me).size() - visibleMedia(a, me).size();
                        return byLikes != 0 ? byLikes : byMedia != 0 ? byMedia : id(a) - id(b);
                    }
                });
                return users(users, number(request, "page", 0), RECOMMEND_PAGE, me);
            }
        });
    }

    private static Reply follows(Request request, boolean theirs) throws Exception {
        Account me = Accounts.byToken(request.params.get("token"));
        if (me == null) {
            return result(Accounts.ILLEGAL_REQUEST);
        }
        Account target = request.params.containsKey("target_id") ? Accounts.byId(request.params.get("target_id")) : me;
        if (target == null) {
            return result(Accounts.ACCOUNT_NOT_EXIST);
        }
        List<Social.Follow> list = theirs ? Social.followsBy(id(target)) : Social.followersOf(id(target));
        JSONArray data = new JSONArray();
        int from = number(request, "page", 0) * USER_PAGE;
        for (int i = from; i < list.size() && i < from + USER_PAGE; i++) {
            Social.Follow f = list.get(i);
            int user = theirs ? f.toId : f.fromId;
            data.put(Social.user(user).put("subscribe_status", Social.status(id(me), user)).put("page_cursor", f.id));
        }
        return Reply.json(new JSONObject().put("result", Accounts.OK).put("data", data.length() > 0 ? data : (Object) 0));
    }

    /** One page of users as UserDetailData, each with a preview of their media; past the end "data" is 0. */
    private static Reply users(List<Account> users, int page, int size, Account me) throws Exception {
        JSONArray data = new JSONArray();
        for (int i = page * size; i < users.size() && i < (page + 1) * size; i++) {
            JSONArray preview = new JSONArray();
            for (Media.Item item : visibleMedia(users.get(i), me)) {
                if (preview.length() < PREVIEW) {
                    preview.put(media(item, me));
                }
            }
            data.put(profile(users.get(i), me).put("data", preview.length() > 0 ? preview : (Object) "0"));
        }
        return Reply.json(new JSONObject().put("result", Accounts.OK).put("data", data.length() > 0 ? data : (Object) 0));
    }

    /** The user as UserDetailData without "data": the viewer's follow state of them, their number and counts. */
    static JSONObject profile(Account user, Account viewer) throws Exception {
        int userId = id(user);
        JSONObject counts = new JSONObject().put("media", visibleMedia(user, viewer).size())
                .put("subscribes", Social.followsBy(userId).size())
                .put("subscribed_by", Social.followersOf(userId).size()).put("like", likes(user, viewer));
        JSONObject json = Social.user(userId);
        json.remove("page_cursor");
        return json.put("subscribe_status", Social.status(id(viewer), userId)).put("nienie_id", user.id)
                .put("counts", counts);
    }

    /** The user's media the viewer may see, newest first. */
    static List<Media.Item> visibleMedia(Account user, Account viewer) {
        List<Media.Item> list = new ArrayList<Media.Item>();
        for (Media.Item item : Media.byAuthors(Collections.singleton(id(user)))) {
            if (item.isPublic || user == viewer) {
                list.add(item);
            }
        }
        return list;
    }

    /** The likes on the user's media the viewer may see. */
    static int likes(Account user, Account viewer) {
        int likes = 0;
        for (Media.Item item : visibleMedia(user, viewer)) {
            likes += Social.reactions(item.id, Social.LIKE).size();
        }
        return likes;
    }

    private static JSONObject media(Media.Item item, Account viewer) throws Exception {
        return Social.withReactions(item.toJson(Social.status(id(viewer), item.authorId)), item.id, id(viewer));
    }

    private static int id(Account account) {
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

    private static Reply result(int code) throws Exception {
        return Reply.json(new JSONObject().put("result", code));
    }
}
