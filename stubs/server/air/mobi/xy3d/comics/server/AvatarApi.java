// Server replacement, avatar area: saving a user's own avatar or name, and avatars users make for their friends; the files go through Uploads.
package air.mobi.xy3d.comics.server;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import air.mobi.xy3d.comics.server.Accounts.Account;
import air.mobi.xy3d.comics.server.ComicsServer.Handler;
import air.mobi.xy3d.comics.server.ComicsServer.Reply;
import air.mobi.xy3d.comics.server.ComicsServer.Request;

/**
 * A save answers with the folder key of the avatar ("avatar/<id>/", or "avatar/<friend>/<maker>/" for one made for
 * a friend) and an upload token for its avatar.json and avatar.png. The files are served back under the same keys,
 * where the app's avatar base URL ("SERVER_IP2" + "avatar/") reads them.
 */
public final class AvatarApi {
    /** avatars made for people who are not users yet: "type:uid" -> (maker id -> version) */
    static final Map<String, Map<String, String>> pending = new ConcurrentHashMap<String, Map<String, String>>();

    private AvatarApi() {
    }

    public static void install(ComicsServer server) {
        pending.clear();
        server.on(ComicsServer.API + "qiniu_save_avatar.json", new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                Account me = Accounts.byToken(request.params.get("token"));
                if (me == null) {
                    return result(Accounts.ILLEGAL_REQUEST);
                }
                String name = request.params.get("name");
                if (name != null && name.length() > 0) {
                    me.name = name;
                }
                if (request.params.containsKey("onlyname")) {
                    return result(Accounts.OK);
                }
                me.avatarVer++;
                return Reply.json(upload("avatar/" + me.id + "/").put("avatar_ver", String.valueOf(me.avatarVer)));
            }
        });
        server.on(ComicsServer.API + "qiniu_save_friend_avatar.json", new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                Account me = Accounts.byToken(request.params.get("token"));
                if (me == null) {
                    return result(Accounts.ILLEGAL_REQUEST);
                }
                String type = request.params.get("sns_type");
                String uid = request.params.get("sns_uid");
                if (type == null || uid == null) {
                    return result(Accounts.ILLEGAL_PARAMETER);
                }
                Account friend = Accounts.find(type, uid);
                if (friend == me) {
                    return result(Accounts.ILLEGAL_PARAMETER);
                }
                if (friend == null) {
                    Map<String, String> made = pending.get(type + ":" + uid);
                    if (made == null) {
                        made = new ConcurrentHashMap<String, String>();
                        pending.put(type + ":" + uid, made);
                    }
                    made.put(me.id, String.valueOf(next(made.get(me.id))));
                    return Reply.json(upload("avatar/" + type + "_" + uid + "/" + me.id + "/"));
                }
                int version = next(friend.avatars.get(me.id));
                friend.avatars.put(me.id, String.valueOf(version));
                friend.friendNames.put(me.id, me.name);
                return Reply.json(upload("avatar/" + friend.id + "/" + me.id + "/").put("avatar_ver", version));
            }
        });
    }

    private static int next(String version) {
        return version == null ? 1 : Integer.parseInt(version) + 1;
    }

    private static JSONObject upload(String path) throws Exception {
        return new JSONObject().put("result", Accounts.OK).put("path", path)
                .put("jsonToken", Uploads.token(path + "avatar.json")).put("pngToken", Uploads.token(path + "avatar.png"));
    }

    private static Reply result(int code) throws Exception {
        return Reply.json(new JSONObject().put("result", code));
    }
}
