// Backend replacement: the least the login chain asks of the square area that no other file serves yet (an empty follow list).
package air.mobi.xy3d.comics.server;

import org.json.JSONObject;

import air.mobi.xy3d.comics.server.ComicsServer.Handler;
import air.mobi.xy3d.comics.server.ComicsServer.Reply;
import air.mobi.xy3d.comics.server.ComicsServer.Request;

/** Stands in until the square area serves the path from its own file (installed after this one). */
public final class LoginChainApi {
    private LoginChainApi() {
    }

    public static void install(ComicsServer server) {
        server.on(ComicsServer.SOCIAL + "follow_media_v1.json", new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                // an empty page, as the square answers one: no list
                return Reply.json(new JSONObject().put("data", 0));
            }
        });
    }
}
