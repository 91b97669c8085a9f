package air.mobi.xy3d.comics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

import air.mobi.xy3d.comics.communicate.view.SquareCellView;
import air.mobi.xy3d.comics.server.ComicsServer;
import air.mobi.xy3d.comics.server.Media;
import air.mobi.xy3d.comics.server.Social;

/** The square feed and its albums. */
@RunWith(AppRunner.class)
public class SquareTest {
    @Test
    public void theSquareShowsTheBannerAlbumsAndPublicMediaPagesOnPullsAndTheLikeRowToggles() throws Exception {
        AppHost.server();
        int bob = SquareSteps.idOf(SquareSteps.user("30001", "Bob"));
        for (int i = 0; i < 8; i++) {
            SquareSteps.post(bob, "bob " + i, 0x3366CC);
        }
        Media.add(bob, "Bob", "only mine", "", false, SquareSteps.png(0x000000));
        Social.album("Best of", "editors' picks", bob, 5002, 5001);
        MainActivity main = Session.login();

        // the banner, the album, then the six newest public items
        final RecyclerView list = SquareSteps.square(main, 8);
        ViewPager banner = (ViewPager) SquareSteps.row(list, 0).findViewById(R.id.viewPager);
        assertEquals(1, banner.getAdapter().getCount());
        assertTrue(AppHost.visibleTexts(SquareSteps.row(list, 1)).containsAll(Arrays.asList("Best of", "2 pictures")));
        final View newest = SquareSteps.row(list, 2);
        final SquareCellView cell = (SquareCellView) newest.getTag();
        assertEquals(5008, cell.getmMediaItemWrapper().getmMediaPopularData().getMedia_id());
        assertEquals("Bob", ((TextView) newest.findViewById(R.id.nameTextView)).getText().toString());

        // the like row likes, and again takes the like back
        final TextView likes = (TextView) newest.findViewById(R.id.likeNumTextView);
        assertEquals("0", likes.getText().toString());
        newest.findViewById(R.id.optionLayout).performClick();
        assertTrue(SquareSteps.until(textIs(likes, "1"), 10000L));
        assertEquals(SquareSteps.me(), Social.reactions(5008, Social.LIKE).get(0).userId);
        newest.findViewById(R.id.optionLayout).performClick();
        assertTrue(SquareSteps.until(textIs(likes, "0"), 10000L));
        assertEquals(0, Social.reactions(5008, Social.LIKE).size());

        // pulled up at the end: the last two items; then no more
        SquareSteps.row(list, 7);
        final ViewGroup frame = (ViewGroup) main.findViewById(R.id.squareRecyclerView);
        SquareSteps.pull(frame, -300);
        assertTrue(SquareSteps.until(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() == 10;
            }
        }, 10000L));
        SquareSteps.idle(500L);
        // every item once, newest first, read from the bottom row up
        for (int row = 9; row >= 2; row--) {
            assertEquals(5010 - row, ((SquareCellView) SquareSteps.row(list, row).getTag()).getmMediaItemWrapper()
                    .getmMediaPopularData().getMedia_id());
        }
        SquareSteps.row(list, 9);
        SquareSteps.pull(frame, -300);
        assertTrue(SquareSteps.until(new Callable<Boolean>() {
            public Boolean call() {
                return main.getString(R.string.square_list_no_more).equals(ShadowToast.getTextOfLatestToast());
            }
        }, 10000L));

        // pulled down at the top: the first page again, with what was posted since
        Media.Item later = SquareSteps.post(bob, "later", 0x33CC66);
        SquareSteps.idle(500L);
        SquareSteps.row(list, 0);
        SquareSteps.pull(frame, 300);
        assertTrue(SquareSteps.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return list.getAdapter().getItemCount() == 8;
            }
        }, 10000L));
        assertEquals(later.id, ((SquareCellView) SquareSteps.row(list, 2).getTag()).getmMediaItemWrapper()
                .getmMediaPopularData().getMedia_id());
    }

    @Test
    public void afterSigningOutAndInAgainAPullUpIsAnsweredOnce() throws Exception {
        AppHost.server();
        int bob = SquareSteps.idOf(SquareSteps.user("30001", "Bob"));
        for (int i = 0; i < 6; i++) {
            SquareSteps.post(bob, "bob " + i, 0x3366CC);
        }
        MainActivity main = Session.loginFrom(Session.signOut(Session.login()), R.id.splarsh_login_qq);
        RecyclerView list = SquareSteps.square(main, 7);
        SquareSteps.row(list, 6);
        int shown = ShadowToast.shownToastCount();
        SquareSteps.pull((ViewGroup) main.findViewById(R.id.squareRecyclerView), -300);
        assertTrue(SquareSteps.until(toast(main.getString(R.string.square_list_no_more)), 10000L));
        SquareSteps.idle(500L);
        // only the square of this session answers; the signed-out one is gone
        assertEquals(shown + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void anAlbumPagesItsMediaAndATapOpensOne() throws Exception {
        AppHost.server();
        int bob = SquareSteps.idOf(SquareSteps.user("30001", "Bob"));
        Integer[] picks = new Integer[7];
        for (int i = 0; i < 7; i++) {
            picks[i] = SquareSteps.post(bob, "pick " + i, 0x3366CC).id;
        }
        Social.album("Best of", "editors' picks", bob, picks);
        MainActivity main = Session.login();
        SquareSteps.row(SquareSteps.square(main, 8), 1).performClick();

        final ActivityController<AlbumDetailActivity> album = SquareSteps.open(AlbumDetailActivity.class,
                Session.controllerOf(main));
        assertEquals("Best of", ((TextView) album.get().findViewById(R.id.titleTextView)).getText().toString());
        final RecyclerView list = (RecyclerView) album.get().findViewById(R.id.albumRecyclerView)
                .findViewById(R.id.recyclerView);
        assertTrue(SquareSteps.until(rows(list, 6), 10000L));
        SquareSteps.row(list, 5);
        SquareSteps.pull((ViewGroup) album.get().findViewById(R.id.albumRecyclerView), -300);
        assertTrue(SquareSteps.until(rows(list, 7), 10000L));
        SquareSteps.idle(500L);
        SquareSteps.pull((ViewGroup) album.get().findViewById(R.id.albumRecyclerView), -300);
        assertTrue(SquareSteps.until(toast(album.get().getString(R.string.square_list_no_more)), 10000L));

        View last = SquareSteps.row(list, 6);
        assertEquals((int) picks[6], ((SquareCellView) last.getTag()).getmMediaItemWrapper().getmMediaPopularData()
                .getMedia_id());
        last.findViewById(R.id.imageView).performClick();
        ActivityController<MediaViewerActivity> viewer = SquareSteps.open(MediaViewerActivity.class, album);
        final TextView caption = (TextView) viewer.get().findViewById(R.id.square_title);
        assertTrue(SquareSteps.until(textIs(caption, "pick 6"), 10000L));
        assertEquals("Best of", ((TextView) viewer.get().findViewById(R.id.media_titleTextView)).getText().toString());
    }

    @Test
    public void aProfileThatFailsToLoadStopsItsSpinnerAndAsksAgainOnAPull() throws Exception {
        AppHost.server();
        int bob = SquareSteps.idOf(SquareSteps.user("30001", "Bob"));
        SquareSteps.post(bob, "bob's comic", 0x3366CC);
        MainActivity main = Session.login();
        // the server cannot answer for profiles for now
        final int[] asked = new int[1];
        AppHost.server().on("/social/user_detail.json", new ComicsServer.Handler() {
            public ComicsServer.Reply handle(ComicsServer.Request request) throws Exception {
                asked[0]++;
                return new ComicsServer.Reply(503, "text/plain", "busy".getBytes("UTF-8"));
            }
        });
        SquareSteps.row(SquareSteps.square(main, 2), 1).findViewById(R.id.titleLayout).performClick();
        ActivityController<OtherPersonActivity> profile = SquareSteps.open(OtherPersonActivity.class,
                Session.controllerOf(main));
        assertTrue(SquareSteps.until(new Callable<Boolean>() {
            public Boolean call() {
                return asked[0] == 1;
            }
        }, 10000L));
        SquareSteps.idle(1000L);

        final View grid = profile.get().findViewById(R.id.gridview);
        final View spinner = grid.findViewById(R.id.loadingImageView);
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int i = 1; i <= 15; i++) {
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 100, 50 + 20 * i, 0));
        }
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 350, 0));
        assertTrue(SquareSteps.until(new Callable<Boolean>() {
            public Boolean call() {
                return asked[0] == 2 && !spinner.isShown();
            }
        }, 10000L));
    }

    private static Callable<Boolean> rows(final RecyclerView list, final int count) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() == count;
            }
        };
    }

    private static Callable<Boolean> toast(final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    private static Callable<Boolean> textIs(final TextView view, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(view.getText().toString());
            }
        };
    }
}
