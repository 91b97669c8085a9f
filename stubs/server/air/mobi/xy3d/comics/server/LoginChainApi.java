// Backend replacement: the least the login chain asks of the square area (empty popular and follow lists).
package air.mobi.xy3d.comics.server;

import org.json.JSONArray;
import org.json.JSONObject;

import air.mobi.xy3d.comics.server.ComicsServer.Handler;
import air.mobi.xy3d.comics.server.ComicsServer.Reply;
import air.mobi.xy3d.comics.server.ComicsServer.Request;

/** Stand-ins until the square area serves these paths from its own file (installed after this one). */
public final class LoginChainApi {
    private LoginChainApi() {
    }

    public static void install(ComicsServer server) {
        Handler noMedia = new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                return Reply.json(new JSONObject().put("data", new JSONArray()));
            }
        };
        server.on(ComicsServer.SOCIAL + "popular_v1.json", noMedia);
        server.on(ComicsServer.SOCIAL + "follow_media_v1.json", noMedia);
    }
}
