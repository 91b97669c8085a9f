// Backend replacement, settings area: the users' feedback (discuss.json) and the team page.
package air.mobi.xy3d.comics.server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import air.mobi.xy3d.comics.server.ComicsServer.Handler;
import air.mobi.xy3d.comics.server.ComicsServer.Reply;
import air.mobi.xy3d.comics.server.ComicsServer.Request;

public final class SettingsApi {
    /** A feedback message and the contact (QQ or phone number) it came with. */
    public static class Feedback {
        public final String contact;
        public final String message;

        Feedback(String contact, String message) {
            this.contact = contact;
            this.message = message;
        }
    }

    private static final List<Feedback> feedback = new ArrayList<Feedback>();

    private SettingsApi() {
    }

    /** The feedback received, oldest first. */
    public static synchronized List<Feedback> feedback() {
        return new ArrayList<Feedback>(feedback);
    }

    public static void install(ComicsServer server) {
        server.on(ComicsServer.API + "discuss.json", new Handler() {
            @Override
            public Reply handle(Request request) throws Exception {
                String contact = request.params.get("contact");
                String message = request.params.get("message");
                if (contact == null || contact.trim().isEmpty() || message == null || message.trim().isEmpty()) {
                    return Reply.json(new JSONObject().put("result", Accounts.ILLEGAL_PARAMETER));
                }
                synchronized (SettingsApi.class) {
                    feedback.add(new Feedback(contact, message));
                }
                return Reply.json(new JSONObject().put("result", Accounts.OK));
            }
        });
        server.on("/wap/team.html", new Handler() {
            @Override
            public Reply handle(Request request) {
                return Reply.text("text/html; charset=utf-8", "<html><head><title>The team</title></head><body>"
                        + "<h1>The team</h1>"
                        + "<p>We are a small team who like comics. We draw the templates, build the app and read"
                        + " every piece of feedback you send from the settings.</p>"
                        + "</body></html>");
            }
        });
    }
}
