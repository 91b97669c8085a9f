/*
 * Checks the message tab's counters, bottom badge and lists after other users act on this user's
 * comics. The main test plays two accounts on one phone: Ann posts and comments, Bob signs in with
 * another login button, likes, comments, follows and replies, then Ann signs back in. As each list
 * is opened through the private rows helper, which opens the list screen, collects every laid-out
 * row's texts and goes back, the badge is expected to drop by that list's unread count. The other
 * tests check the empty announcements list, and the "days ago" text of a notice served by a
 * handler set up in the test.
 */
package air.mobi.xy3d.comics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.server.ComicsServer;
import air.mobi.xy3d.comics.server.Media;
import air.mobi.xy3d.comics.server.Social;

/** The message tab, from what another user did to this user's comics. */
@RunWith(AppRunner.class)
public class MessageTest {
    @Test
    public void whatAnotherUserDidShowsAsUnreadCountsAndListsThatOpeningMarksRead() throws Exception {
        AppHost.server();
        String team = SquareSteps.user("30001", "Comics Team");
        String carol = SquareSteps.user("30002", "Carol");
        Media.Item event = SquareSteps.post(SquareSteps.idOf(team), "summer event", 0xFB6F5D);
        // The notice runs from a minute ago to an hour ahead, in Unix seconds, so it is current
        // when Ann reads it.
        Social.notice(event.id, "Draw your summer", (int) (System.currentTimeMillis() / 1000) - 60,
                (int) (System.currentTimeMillis() / 1000) + 3600);
        final Media.Item carols = SquareSteps.post(SquareSteps.idOf(carol), "carol's comic", 0x33CC66);

        // Ann posts a comic and comments on Carol's
        MainActivity main = Session.login();
        String ann = WePlayerMgr.getUserPlayer().getName();
        final Media.Item anns = SquareSteps.post(SquareSteps.me(), "ann's comic", 0x3366CC);
        // Ann comments on Carol's comic with her own token, which gives Bob a comment of hers to
        // answer.
        SquareSteps.as(WePlayerMgr.getUserData().getToken(), "send_comment.json", "media_id", "" + carols.id,
                "author_id", "" + carols.authorId, "text", "lovely");

        // Bob, on the same phone: likes Ann's comic, comments on it, follows her, and answers her on Carol's
        main = Session.loginFrom(Session.signOut(main), R.id.splarsh_login_sina);
        // The name is read after the second login, so it is Bob's.
        String bob = WePlayerMgr.getUserPlayer().getName();
        ActivityController<MediaViewerActivity> viewer = SquareSteps.viewer(main, 4, 1);
        viewer.get().findViewById(R.id.square_comment_click).performClick();
        viewer.get().findViewById(R.id.square_comment_message).performClick();
        SquareSteps.write("great");
        viewer.get().findViewById(R.id.square_follow_layout).performClick();
        // The loop returns only once the server holds Bob's like and comment on Ann's comic; the
        // follow is not part of this check.
        assertTrue(SquareSteps.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Social.reactions(anns.id, Social.LIKE).size() == 1 && Social.comments(anns.id).size() == 1;
            }
        }, 10000L));
        SquareSteps.back(viewer, Session.controllerOf(main), R.id.media_backImageButton);
        viewer = SquareSteps.viewer(main, 4, 2);
        // Bob answers Ann's "lovely", which Ann should see as an interaction.
        SquareSteps.tapComment((ViewGroup) viewer.get().findViewById(R.id.square_comment_layout), "lovely");
        SquareSteps.write("thanks Ann");
        SquareSteps.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Social.comments(carols.id).size() == 2;
            }
        }, 10000L);
        SquareSteps.back(viewer, Session.controllerOf(main), R.id.media_backImageButton);

        // Ann again: one comment, a like and a follow, one answer, one notice
        main = Session.loginFrom(Session.signOut(main), R.id.splarsh_login_qq);
        final TextView badge = (TextView) main.findViewById(R.id.message_unread);
        // Five unread: one comment, two informs (the follow and the like), one interaction and one
        // notice, the same as the four counters below.
        assertTrue(SquareSteps.until(textIs(badge, "5"), 10000L));
        main.findViewById(R.id.message_bottomButton).performClick();
        assertEquals("1", text(main, R.id.commentsNumberTextView));
        assertEquals("2", text(main, R.id.informNumberTextView));
        assertEquals("1", text(main, R.id.interactionNumberTextView));
        assertEquals("1", text(main, R.id.notificationNumberTextView));

        // Opening the comments list marks it read, so the badge drops from 5 to 4 and the comments
        // counter hides.
        List<List<String>> comments = rows(main, R.id.commentsLayout);
        assertEquals(1, comments.size());
        assertTrue(comments.get(0).containsAll(Arrays.asList(bob, main.getString(R.string.comment_action), "great")));
        assertTrue(SquareSteps.until(textIs(badge, "4"), 10000L));
        assertEquals(View.GONE, main.findViewById(R.id.commentsNumberTextView).getVisibility());

        List<List<String>> inform = rows(main, R.id.informLayout);
        // The follow row comes before the like row, and opening this list takes the badge from 4
        // to 2.
        assertEquals(2, inform.size());
        assertTrue(inform.get(0).containsAll(Arrays.asList(bob, main.getString(R.string.subscribe_action))));
        assertTrue(inform.get(1).containsAll(Arrays.asList(bob, main.getString(R.string.like_action))));
        assertTrue(SquareSteps.until(textIs(badge, "2"), 10000L));

        assertTrue(rows(main, R.id.interactionLayout).get(0).containsAll(
                Arrays.asList(bob, main.getString(R.string.interaction_action))));
        // The interaction list takes the badge from 2 to 1.
        assertTrue(SquareSteps.until(textIs(badge, "1"), 10000L));

        assertTrue(rows(main, R.id.notificationLayout).get(0).contains("summer event"));
        // After the notifications list is opened nothing is unread, and the badge hides.
        assertTrue(SquareSteps.until(new Callable<Boolean>() {
            public Boolean call() {
                return badge.getVisibility() == View.GONE;
            }
        }, 10000L));
        // Reading the lists leaves Ann's session as the current one.
        assertEquals(ann, WePlayerMgr.getUserPlayer().getName());
    }

    @Test
    public void withoutAnnouncementsTheirListSaysThereAreNone() throws Exception {
        MainActivity main = Session.login();
        main.findViewById(R.id.message_bottomButton).performClick();
        // Tapping the notifications row opens the list screen, which shows the empty text and
        // image.
        main.findViewById(R.id.notificationLayout).performClick();
        ActivityController<ListWithTitleActivity> screen = SquareSteps.open(ListWithTitleActivity.class,
                Session.controllerOf(main));
        assertEquals(main.getString(R.string.empty_notification),
                ((TextView) screen.get().findViewById(R.id.emptyTextView)).getText().toString());
        assertNotNull(((ImageView) screen.get().findViewById(R.id.emptyImageView)).getDrawable());
    }

    @Test
    public void anAnnouncementOfAComicPostedTwoDaysAndHoursAgoSaysTwoDaysAgo() throws Exception {
        AppHost.server();
        final Media.Item event = SquareSteps.post(SquareSteps.idOf(SquareSteps.user("30001", "Comics Team")),
                "autumn event", 0xFB6F5D);
        // the server's announcement of a comic posted two days and five hours ago
        final int posted = (int) (System.currentTimeMillis() / 1000) - (2 * 24 + 5) * 3600;
        // The handler replaces the notifications endpoint with one notice posted 53 hours ago (2 *
        // 24 + 5); the row is expected to show 2 before square_days, that is whole days.
        AppHost.server().on(ComicsServer.SOCIAL + "feed_notification_v1.json", new ComicsServer.Handler() {
            public ComicsServer.Reply handle(ComicsServer.Request request) throws Exception {
                JSONObject notice = event.toJson(Social.NO).put("media_time", posted).put("notification_id", 1)
                        .put("media_content", "Draw your autumn").put("media_startime", posted)
                        .put("media_endtime", posted + 7 * 24 * 3600).put("ignore", 0);
                return ComicsServer.Reply.json(new JSONObject().put("data", new JSONArray().put(notice)));
            }
        });
        MainActivity main = Session.login();
        main.findViewById(R.id.message_bottomButton).performClick();
        // The row's visible texts come in this order: author, title, age.
        assertEquals(Arrays.asList("Comics Team", "autumn event", "2" + main.getString(R.string.square_days)),
                rows(main, R.id.notificationLayout).get(0));
    }

    /** Opens a row of the message tab; returns the texts of the list's rows and goes back. */
    private static List<List<String>> rows(MainActivity main, int row) throws Exception {
        main.findViewById(row).performClick();
        ActivityController<ListWithTitleActivity> screen = SquareSteps.open(ListWithTitleActivity.class,
                Session.controllerOf(main));
        final ListView list = (ListView) screen.get().findViewById(R.id.listView);
        // The wait's result is not checked; if no row shows within 5 s the list of rows comes back
        // empty.
        SquareSteps.until(new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() > 0;
            }
        }, 5000L);
        List<List<String>> rows = new java.util.ArrayList<List<String>>();
        // Only laid-out children are read, so rows beyond the visible area are not included.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(AppHost.visibleTexts(list.getChildAt(i)));
        }
        // Going back returns to the main screen, so the next call can tap another row.
        SquareSteps.back(screen, Session.controllerOf(main), R.id.backImageButton);
        return rows;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static Callable<Boolean> textIs(final TextView view, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // The view must also be VISIBLE, so a badge that is hidden but still holds the
                // text does not count as a match.
                return view.getVisibility() == View.VISIBLE && text.equals(view.getText().toString());
            }
        };
    }
}
