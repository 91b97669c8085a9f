// Server replacement, sharing area: a user's comic share (the upload it allows becomes a media item) and the share counts per comic.
package air.mobi.xy3d.comics.server;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import air.mobi.xy3d.comics.server.Accounts.Account;
import air.mobi.xy3d.comics.server.ComicsServer.Handler;
import air.mobi.xy3d.comics.server.ComicsServer.Reply;
import air.mobi.xy3d.comics.server.ComicsServer.Request;

/**
 * comic_share.json answers with an upload key and token for the exported image; once the image is
 * uploaded under that key it becomes the user's newest media item (caption fulltitle, the tags,
 * public when media_public is "1"), served at its media link. The file stays downloadable at the
 * share path, the key's own URL.
 */
public final class ShareApi {
    /** comic id -> times shared */
    static final Map<String, Integer> shareCounts = new ConcurrentHashMap<String, Integer>();
    private static int nextShare = 1;

    private ShareApi() {
    }

    public static void install(ComicsServer server) {
        shareCounts.clear();
        nextShare = 1;
        server.on(ComicsServer.API + "comic_share.json", new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                final Account me = Accounts.byToken(request.params.get("token"));
                if (me == null) {
                    return Reply.json(new JSONObject().put("result", Accounts.ILLEGAL_REQUEST));
                }
                String ext = request.params.containsKey("exttype") ? request.params.get("exttype") : "png";
                String key = "share/" + me.id + "/" + nextShare++ + "." + ext;
                final String caption = value(request, "fulltitle");
                final String tags = value(request, "tags");
                final boolean isPublic = "1".equals(request.params.get("media_public"));
                Uploads.await(key, new Uploads.Listener() {
                    @Override
                    public void stored(byte[] file) {
                        Media.add(Integer.parseInt(me.id), me.name, caption, tags, isPublic, file);
                    }
                });
                return Reply.json(new JSONObject().put("result", Accounts.OK).put("path", key)
                        .put("comicid", value(request, "comicid")).put("qntoken", Uploads.token(key))
                        .put("sharepath", ComicsServer.ROOT + "/" + key));
            }
        });
        server.on(ComicsServer.API + "set_share_number.json", new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                String comic = request.params.get("comicid");
                if (comic == null) {
                    return Reply.json(new JSONObject().put("result", Accounts.ILLEGAL_PARAMETER));
                }
                Integer count = shareCounts.get(comic);
                shareCounts.put(comic, count == null ? 1 : count + 1);
                return Reply.json(new JSONObject().put("result", Accounts.OK));
            }
        });
    }

    private static String value(Request request, String name) {
        String value = request.params.get(name);
        return value == null ? "" : value;
    }
}
