/*
 * Exercises the media viewer end to end against the test server that AppHost.server() starts. Each
 * test seeds users, a posted item and other users' likes or comments through SquareSteps.as calls
 * that name an endpoint and its parameters, then logs in and opens the viewer from the square. It
 * drives taps and typed text, and checks both the screen and what the server now holds, read
 * through Social, Media or a media_detail.json call made as another user. Replies arrive
 * asynchronously, so every check polls through SquareSteps.until with Callables built by texts,
 * linesAre and textIs.
 */
package air.mobi.xy3d.comics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import java.util.concurrent.Callable;

import air.mobi.xy3d.comics.data.square.CommentsData;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.view.FollowStateView;
import air.mobi.xy3d.comics.view.custom.BusyDialog;
import air.mobi.xy3d.comics.server.Media;
import air.mobi.xy3d.comics.server.Social;

/** One media item with its likes, emotions, comments and author. */
@RunWith(AppRunner.class)
public class MediaViewerTest {
    /**
     * EMOTIONS and COUNTS are parallel arrays: index i of EMOTIONS is the popup button and index i
     * of COUNTS is the cell's count for the same emotion, and the first test pairs them by that
     * index.
     */
    private static final int[] EMOTIONS = {R.id.emotion_wow, R.id.emotion_laugh, R.id.emotion_hehe, R.id.emotion_shy};
    private static final int[] COUNTS = {R.id.square_emotion_wow_text, R.id.square_emotion_laugh_text,
            R.id.square_emotion_hehe_text, R.id.square_emotion_shy_text};

    @Test
    public void aLikeAndEachOfTheFourEmotionsCountForEveryoneUntilTakenBack() throws Exception {
        // Carol's like is stored before login, so the likers text already reads "Carol" when the
        // viewer opens; the test then adds and removes this user's like, and after that each of
        // the four emotions in turn.
        AppHost.server();
        String bob = SquareSteps.user("30001", "Bob");
        String carol = SquareSteps.user("30002", "Carol");
        final Media.Item item = SquareSteps.post(SquareSteps.idOf(bob), "bob's comic", 0x3366CC);
        SquareSteps.as(carol, "like.json", "media_id", "" + item.id, "author_id", "" + item.authorId);
        final MainActivity main = Session.login();
        ActivityController<MediaViewerActivity> viewer = SquareSteps.viewer(main, 2, 1);
        final View cell = viewer.get().findViewById(R.id.containerScrollView);
        final TextView likers = (TextView) cell.findViewById(R.id.square_click_like);
        assertEquals("Carol", likers.getText().toString());

        // The first tap adds this user's like, and the signed-in name is appended after the
        // earlier liker, as "Carol, " followed by the name.
        cell.findViewById(R.id.square_comment_click).performClick();
        final String me = WePlayerMgr.getUserPlayer().getName();
        assertTrue(SquareSteps.until(textIs(likers, "Carol, " + me), 10000L));
        // The count is read as Bob through media_detail.json, so this checks what the server
        // stored, not only what the cell shows.
        assertEquals(2, SquareSteps.as(bob, "media_detail.json", "media_id", "" + item.id).getJSONObject("likes")
                .getInt("count"));
        // A second tap on the same control takes the like back, leaving only Carol's.
        cell.findViewById(R.id.square_comment_click).performClick();
        assertTrue(SquareSteps.until(textIs(likers, "Carol"), 10000L));
        assertEquals(1, Social.reactions(item.id, Social.LIKE).size());

        for (int i = 0; i < 4; i++) {
            cell.findViewById(R.id.square_emotion_img).performClick();
            final PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            final View emotion = popup.getContentView().findViewById(EMOTIONS[i]);
            // The popup's buttons have zero width until they are laid out, so their position is
            // read only after this wait.
            assertTrue(SquareSteps.until(new Callable<Boolean>() {
                public Boolean call() {
                    return emotion.getWidth() > 0;
                }
            }, 5000L));
            // A touch down and up at the button's horizontal centre, 10 px below the popup's top,
            // picks the emotion; for example a button at x 100 and 60 wide is touched at x 130.
            float x = emotion.getX() + emotion.getWidth() / 2f;
            popup.getContentView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
            popup.getContentView().dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, 10, 0));
            final TextView count = (TextView) cell.findViewById(COUNTS[i]);
            // The test expects emotion index i to be stored as reaction type i + 2, so wow is type
            // 2 and shy is type 5.
            final int type = i + 2;
            // Both the count showing "1" and exactly one stored reaction of that type must hold in
            // the same poll.
            assertTrue(SquareSteps.until(new Callable<Boolean>() {
                public Boolean call() {
                    return count.isShown() && "1".equals(count.getText().toString())
                            && Social.reactions(item.id, type).size() == 1;
                }
            }, 10000L));
            // The single stored reaction must belong to the signed-in user.
            assertEquals(SquareSteps.me(), Social.reactions(item.id, type).get(0).userId);

            // Tapping the emotion image again takes the emotion back: the count hides and the
            // server list empties, so the next loop pass starts from zero reactions.
            cell.findViewById(R.id.square_emotion_img).performClick();
            assertTrue(SquareSteps.until(new Callable<Boolean>() {
                public Boolean call() {
                    return !count.isShown() && Social.reactions(item.id, type).isEmpty();
                }
            }, 10000L));
        }
    }

    @Test
    public void aCommentAReplyAndDeletingOnesOwnShowInTheCellAndForOthers() throws Exception {
        AppHost.server();
        String bob = SquareSteps.user("30001", "Bob");
        String carol = SquareSteps.user("30002", "Carol");
        final Media.Item item = SquareSteps.post(SquareSteps.idOf(bob), "bob's comic", 0x3366CC);
        // Carol's comment is stored before login, so the viewer shows it as soon as it opens.
        SquareSteps.as(carol, "send_comment.json", "media_id", "" + item.id, "author_id", "" + item.authorId,
                "text", "nice one");
        final MainActivity main = Session.login();
        final String me = WePlayerMgr.getUserPlayer().getName();
        ActivityController<MediaViewerActivity> viewer = SquareSteps.viewer(main, 2, 1);
        final ViewGroup lines = (ViewGroup) viewer.get().findViewById(R.id.square_comment_layout);
        // commentLines yields each visible line as "name : text".
        assertEquals(Arrays.asList("Carol : nice one"), SquareSteps.commentLines(lines));

        // Tapping the message control opens the input, and SquareSteps.write types and sends the
        // text.
        viewer.get().findViewById(R.id.square_comment_message).performClick();
        SquareSteps.write("first!");
        assertTrue(SquareSteps.until(linesAre(lines, "Carol : nice one", me + " : first!"), 10000L));
        // Tapping Carol's line starts a reply, and the input's hint is the reply string followed
        // by ":Carol".
        SquareSteps.tapComment(lines, "nice one");
        assertEquals(viewer.get().getString(R.string.square_reply) + ":Carol",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.inputEdit)).getHint().toString());
        SquareSteps.write("thanks");
        // A reply line reads as the writer's name, " reply ", the addressee and then " : " with
        // the text.
        assertTrue(SquareSteps.until(linesAre(lines, "Carol : nice one", me + " : first!",
                me + " reply Carol : thanks"), 10000L));

        // Tapping one's own comment offers the delete action.
        SquareSteps.tapComment(lines, "first!");
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_update).performClick();
        assertTrue(SquareSteps.until(linesAre(lines, "Carol : nice one", me + " reply Carol : thanks"), 10000L));
        // what Bob's app reads next
        JSONArray comments = SquareSteps.as(bob, "media_detail.json", "media_id", "" + item.id)
                .getJSONObject("comments").getJSONArray("data");
        // Only two comments remain for Bob, and the second is the reply, still addressed to Carol.
        assertEquals(2, comments.length());
        assertEquals("thanks", comments.getJSONObject(1).getString("text"));
        assertEquals("Carol", comments.getJSONObject(1).getJSONObject("to").getString("username"));
    }

    @Test
    public void aCommentOfAUserWithoutANameShowsWithAnEmptyName() throws Exception {
        AppHost.server();
        String bob = SquareSteps.user("30001", "Bob");
        String nameless = SquareSteps.user("30002", "");
        Media.Item item = SquareSteps.post(SquareSteps.idOf(bob), "bob's comic", 0x3366CC);
        SquareSteps.as(nameless, "send_comment.json", "media_id", "" + item.id, "author_id", "" + item.authorId,
                "text", "hi");
        ActivityController<MediaViewerActivity> viewer = SquareSteps.viewer(Session.login(), 2, 1);
        // With an empty name the line keeps its separator, so it starts with " : ".
        assertEquals(Arrays.asList(" : hi"),
                SquareSteps.commentLines((ViewGroup) viewer.get().findViewById(R.id.square_comment_layout)));
    }

    @Test
    public void allCommentsListsTheShownOnesAndPostsRepliesToAndDeletesTheTappedOne() throws Exception {
        AppHost.server();
        String bob = SquareSteps.user("30001", "Bob");
        String carol = SquareSteps.user("30002", "Carol");
        String dave = SquareSteps.user("30003", "Dave");
        final Media.Item item = SquareSteps.post(SquareSteps.idOf(bob), "bob's comic", 0x3366CC);
        // Three comments in this order: Carol's "one" at index 0, Dave's "spam" at index 1 and
        // Carol's "two" at index 2, the index that the block below uses.
        String[][] said = {{carol, "one"}, {dave, "spam"}, {carol, "two"}};
        for (String[] c : said) {
            SquareSteps.as(c[0], "send_comment.json", "media_id", "" + item.id, "author_id", "" + item.authorId,
                    "text", c[1]);
        }
        // moderation hides Dave's comment
        Social.block(Social.comments(item.id).get(1).id);
        final MainActivity main = Session.login();
        final String me = WePlayerMgr.getUserPlayer().getName();
        ActivityController<MediaViewerActivity> viewer = SquareSteps.viewer(main, 2, 1);
        final ViewGroup lines = (ViewGroup) viewer.get().findViewById(R.id.square_comment_layout);
        viewer.get().findViewById(R.id.square_comment_message).performClick();
        SquareSteps.write("mine");
        // Dave's blocked comment is left out of the cell.
        assertTrue(SquareSteps.until(linesAre(lines, "Carol : one", "Carol : two", me + " : mine"), 10000L));

        TextView all = (TextView) viewer.get().findViewById(R.id.square_check_all_messages);
        // The label counts four comments, one more than the three lines shown, so the blocked
        // comment is included in that count.
        assertEquals("View all 4 comments", all.getText().toString());
        all.performClick();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        final ListView list = (ListView) dialog.findViewById(R.id.comments_list_listView);
        // texts reads the adapter's items rather than laid-out rows, so it covers the whole list;
        // the blocked comment is absent from it too.
        assertEquals(Arrays.asList("one", "two", "mine"), texts(list));

        // a tap on Carol's second comment answers her
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // Adapter position 1 is "two", Carol's, so the reply hint names Carol.
        assertEquals(viewer.get().getString(R.string.square_reply) + ":Carol",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.inputEdit)).getHint().toString());
        SquareSteps.write("to two");
        assertTrue(SquareSteps.until(new Callable<Boolean>() {
            public Boolean call() {
                return texts(list).equals(Arrays.asList("one", "two", "mine", "to two"));
            }
        }, 10000L));
        // Server index 4 is the fifth comment stored (one, spam, two, mine, then this reply), and
        // it must point at Carol's id.
        Social.Comment reply = Social.comments(item.id).get(4);
        assertEquals(SquareSteps.idOf(carol), reply.toId);

        // a tap on one's own comment deletes it
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        // Adapter position 2 is "mine", this user's own comment, so the dialog offers delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_update).performClick();
        assertTrue(SquareSteps.until(new Callable<Boolean>() {
            public Boolean call() {
                return texts(list).equals(Arrays.asList("one", "two", "to two"));
            }
        }, 10000L));
        // After "mine" is deleted the server keeps four comments: the three seeded ones and the
        // reply.
        assertEquals(4, Social.comments(item.id).size());

        // the dialog's own line posts a comment
        dialog.findViewById(R.id.comments_list_Edit).performClick();
        SquareSteps.write("last word");
        assertTrue(SquareSteps.until(new Callable<Boolean>() {
            public Boolean call() {
                return texts(list).equals(Arrays.asList("one", "two", "to two", "last word"));
            }
        }, 10000L));
        // The cell now shows three lines while the dialog lists four, so "Carol : one" has dropped
        // out of the cell.
        assertTrue(SquareSteps.until(linesAre(lines, "Carol : two", me + " reply Carol : to two", me + " : last word"),
                10000L));
    }

    @Test
    public void theAuthorIsFollowedFromTheItemAndTheLikersListPutsOnesOwnLikeFirst() throws Exception {
        AppHost.server();
        String bob = SquareSteps.user("30001", "Bob");
        final Media.Item item = SquareSteps.post(SquareSteps.idOf(bob), "bob's comic", 0x3366CC);
        // Twenty fans like the item before login; their ids come from string concatenation, so fan
        // 3 is "31003" and fan 12 is "310012".
        final int[] fans = new int[20];
        for (int i = 0; i < fans.length; i++) {
            String fan = SquareSteps.user("3100" + i, "Fan " + i);
            fans[i] = SquareSteps.idOf(fan);
            SquareSteps.as(fan, "like.json", "media_id", "" + item.id, "author_id", "" + item.authorId);
        }
        final MainActivity main = Session.login();
        final int me = SquareSteps.me();
        ActivityController<MediaViewerActivity> viewer = SquareSteps.viewer(main, 2, 1);

        final FollowStateView follow = (FollowStateView) viewer.get().findViewById(R.id.square_follow_layout);
        // Before the tap the author's control shows the follow_ta text.
        assertEquals(main.getString(R.string.follow_ta), follow.getStateText());
        follow.performClick();
        assertTrue(SquareSteps.until(new Callable<Boolean>() {
            public Boolean call() {
                return main.getString(R.string.followed).equals(follow.getStateText());
            }
        }, 10000L));
        // The follow is checked on the server, not only in the control's text.
        assertTrue(Social.follows(me, item.authorId));

        // with twenty likers the names give way to a count, which opens the likers list
        viewer.get().findViewById(R.id.square_comment_click).performClick();
        final TextView more = (TextView) viewer.get().findViewById(R.id.square_click_more);
        // This user's like brings the total to 21, and past that many likers the cell shows the
        // count followed by name_num instead of names.
        assertTrue(SquareSteps.until(textIs(more, "21" + main.getString(R.string.name_num)), 10000L));
        more.performClick();
        ActivityController<ListWithTitleActivity> likers = SquareSteps.open(ListWithTitleActivity.class, viewer);
        assertEquals(main.getString(R.string.like),
                ((TextView) likers.get().findViewById(R.id.titleTextView)).getText().toString());
        final ListView list = (ListView) likers.get().findViewById(R.id.listView);
        assertTrue(SquareSteps.until(new Callable<Boolean>() {
            public Boolean call() {
                // All 21 items and at least two laid-out rows are needed, because the lines below
                // read adapter items 0 and 1 and child row 1.
                return list.getAdapter() != null && list.getAdapter().getCount() == 21 && list.getChildCount() > 1;
            }
        }, 10000L));
        // This user's like is listed first even though it came last; after it the fans follow in
        // the order they liked, so fans[0] is second.
        assertEquals(me, ((CommentsData) list.getAdapter().getItem(0)).getFrom().getUserid());
        assertEquals(fans[0], ((CommentsData) list.getAdapter().getItem(1)).getFrom().getUserid());

        // a liker's follow toggle follows them
        final FollowStateView fan = (FollowStateView) list.getChildAt(1).findViewById(R.id.fans_follow_layout);
        // Child row 1 holds fans[0], so its toggle follows that fan.
        fan.performClick();
        assertTrue(SquareSteps.until(new Callable<Boolean>() {
            public Boolean call() {
                return main.getString(R.string.followed).equals(fan.getStateText());
            }
        }, 10000L));
        assertTrue(Social.follows(me, fans[0]));
    }

    @Test
    public void anItemDeletedSinceTheSquareLoadedShowsTheEmptyState() throws Exception {
        AppHost.server();
        int bob = SquareSteps.idOf(SquareSteps.user("30001", "Bob"));
        Media.Item item = SquareSteps.post(bob, "soon gone", 0x3366CC);
        SquareSteps.post(bob, "stays", 0x33CC66);
        final MainActivity main = Session.login();
        // The square is loaded before the deletion, so its row still shows the deleted item.
        RecyclerView square = SquareSteps.square(main, 3);
        // Bob deletes his item on his phone
        Media.delete(item.id, bob);
        // Tapping the image of the item that is already gone opens the viewer for it.
        SquareSteps.row(square, 2).findViewById(R.id.imageView).performClick();
        final ActivityController<MediaViewerActivity> viewer = SquareSteps.open(MediaViewerActivity.class,
                Session.controllerOf(main));
        // The viewer must show its empty container, hide the content, show comic_empty_text and
        // leave no busy dialog showing.
        assertTrue(SquareSteps.until(new Callable<Boolean>() {
            public Boolean call() {
                return viewer.get().findViewById(R.id.emptyContainer).isShown();
            }
        }, 10000L));
        assertEquals(View.GONE, viewer.get().findViewById(R.id.containerScrollView).getVisibility());
        assertEquals(main.getString(R.string.comic_empty_text),
                ((TextView) viewer.get().findViewById(R.id.emptyTextView)).getText().toString());
        assertFalse(BusyDialog.createDialog().isShowing());
    }

    @Test
    public void aCommentSentWhileALikeIsAnsweredShowsToo() throws Exception {
        AppHost.server();
        String bob = SquareSteps.user("30001", "Bob");
        final Media.Item item = SquareSteps.post(SquareSteps.idOf(bob), "bob's comic", 0x3366CC);
        final MainActivity main = Session.login();
        final String me = WePlayerMgr.getUserPlayer().getName();
        ActivityController<MediaViewerActivity> viewer = SquareSteps.viewer(main, 2, 1);
        // Two seconds of idling let the viewer finish loading before the like.
        SquareSteps.idle(2000L);

        // the like is answered; before the app handles the answer, a comment goes out on a slow network
        viewer.get().findViewById(R.id.square_comment_click).performClick();
        // Only Thread.sleep runs in this loop, so the test waits on the server's record of the
        // like without idling the app.
        while (Social.reactions(item.id, Social.LIKE).isEmpty()) {
            Thread.sleep(10L);
        }
        // The one second delay is set only after the like is stored, so it applies to the comment
        // sent next.
        SquareSteps.slowNetwork(1000L);
        viewer.get().findViewById(R.id.square_comment_message).performClick();
        SquareSteps.write("hello");

        final ViewGroup lines = (ViewGroup) viewer.get().findViewById(R.id.square_comment_layout);
        assertTrue(SquareSteps.until(new Callable<Boolean>() {
            public Boolean call() {
                return Social.comments(item.id).size() == 1;
            }
        }, 10000L));
        // Once the comment is stored, another second of idling lets the app handle both answers;
        // the likers text must then be this user's name alone and the comment line must be shown.
        SquareSteps.idle(1000L);
        assertEquals(me, ((TextView) viewer.get().findViewById(R.id.square_click_like)).getText().toString());
        assertEquals(Arrays.asList(me + " : hello"), SquareSteps.commentLines(lines));
    }

    /**
     * Reads the text of every adapter item, whether or not its row is laid out, in adapter order.
     */
    private static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(((CommentsData) list.getAdapter().getItem(i)).getText());
        }
        return texts;
    }

    /**
     * The lines must match in both order and count, and they are read again on each poll.
     */
    private static Callable<Boolean> linesAre(final ViewGroup lines, final String... texts) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return SquareSteps.commentLines(lines).equals(Arrays.asList(texts));
            }
        };
    }

    /**
     * Checks the text only; unlike the MessageTest variant, visibility is not checked.
     */
    private static Callable<Boolean> textIs(final TextView view, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(view.getText().toString());
            }
        };
    }
}
