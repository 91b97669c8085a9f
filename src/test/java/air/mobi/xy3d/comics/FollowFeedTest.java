/*
 * Exercises the home tab's follow feed and the comic upload against the stub server, logging in
 * through Session and reading the screen through MainSteps. Content is written straight into the
 * server with Accounts, Media and Social. The app then fetches it through a fresh login, a scroll
 * to the list's end or a pull from the top. Most checks wait on MainSteps.shown within a time
 * limit and compare the feed's media ids as an ordered list. The upload test replaces the share
 * endpoint with a failing handler and later restores it through ShareApi.install.
 */
package air.mobi.xy3d.comics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import air.mobi.xy3d.comics.helper.FileHelper;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.server.Accounts;
import air.mobi.xy3d.comics.server.ComicsServer;
import air.mobi.xy3d.comics.server.Media;
import air.mobi.xy3d.comics.server.ShareApi;
import air.mobi.xy3d.comics.server.Social;
import air.mobi.xy3d.comics.view.custom.FollowListView;

/** The home tab's follow feed, its paging and reload, the upload bar and deleting one's own media. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FollowFeedTest {
    @Test
    public void aNewUserFollowingNobodySeesTheEmptyView() throws Exception {
        // A freshly logged-in user follows nobody, so the follow page must carry its empty-state
        // button; the page itself gets up to 10000 ms to appear.
        final MainActivity main = Session.login();
        assertTrue(MainSteps.shown(main, new Callable<Boolean>() {
            public Boolean call() {
                return MainSteps.followPage(main) != null;
            }
        }, 10000L));
        assertNotNull(MainSteps.followPage(main).findViewById(R.id.empty_follow_btn));
    }

    @Test
    public void theFeedPagesReloadsOnAPullAndDeletesOwnMedia() throws Exception {
        MainActivity main = Session.login();
        // The server's records take integer account ids, while the player holds its id as a
        // string.
        int me = Integer.parseInt(WePlayerMgr.getUserPlayer().getAccountId());
        // Bea, whom she follows: two public comics and a private one; and one comic of her own
        Accounts.Account bea = Accounts.byToken(Session.registerPhone("13900000001", "secret1"));
        bea.name = "Bea";
        int b = Integer.parseInt(bea.id);
        // One stub thumbnail serves as every media's image. The path is relative to the test run's
        // working directory.
        byte[] png = Files.readAllBytes(new File("stubs/server/data/comics/101thumb1.png").toPath());
        // The media are added in this order: b1, the private one, b3, mine, b4. Newest first and
        // without the private one, the first page of three is b4, mine, b3, and the second page
        // holds only b1.
        final int b1 = Media.add(b, "Bea", "first", "", true, png).id;
        Media.add(b, "Bea", "hidden", "", false, png);
        int b3 = Media.add(b, "Bea", "third", "", true, png).id;
        final int mine = Media.add(me, WePlayerMgr.getUserPlayer().getName(), "mine", "", true, png).id;
        int b4 = Media.add(b, "Bea", "fourth", "", true, png).id;
        // The follow is written on the server after the app's session began, so the app sees it
        // only after the sign-out and a new login.
        Social.follow(me, b);

        // she comes back later (the same login button): a page of three, newest first
        final MainActivity home = Session.loginFrom(Session.signOut(main), R.id.splarsh_login_qq);
        assertEquals(Arrays.asList(b4, mine, b3), MainSteps.followed(home));
        final FollowListView list = (FollowListView) MainSteps.followPage(home);

        // the end of the list brings the next page, then "no more"
        list.setSelection(list.getCount() - 1);
        // Selecting the last row scrolls to the end and loads the next page, which raises the
        // count to 4 with b1 last.
        assertTrue(MainSteps.shown(home, new Callable<Boolean>() {
            public Boolean call() {
                return MainSteps.followed(home).size() == 4;
            }
        }, 10000L));
        assertEquals(b1, (int) MainSteps.followed(home).get(3));
        // The footer is looked up inside the list. A second scroll to the end, with nothing left
        // to load, must show the no-more text in it.
        final TextView footer = (TextView) list.findViewById(R.id.infoTextView);
        list.setSelection(list.getCount() - 1);
        assertTrue(MainSteps.shown(home, new Callable<Boolean>() {
            public Boolean call() {
                return footer.getVisibility() == View.VISIBLE
                        && home.getString(R.string.square_list_no_more).equals(footer.getText().toString());
            }
        }, 10000L));

        // a pull from the top reloads the first page
        final int b5 = Media.add(b, "Bea", "fifth", "", true, png).id;
        // The list is scrolled back to the top before the pull. The wait's result is not asserted;
        // it only allows up to 2000 ms for the scroll.
        list.setSelection(0);
        MainSteps.shown(home, new Callable<Boolean>() {
            public Boolean call() {
                return list.getFirstVisiblePosition() == 0;
            }
        }, 2000L);
        MainSteps.pullDown(list, 200);
        // The reload brings back the first page. With b5 now the newest, that page is b5, b4,
        // mine, and the older rows drop out.
        assertTrue(MainSteps.shown(home, new Callable<Boolean>() {
            public Boolean call() {
                return MainSteps.followed(home).equals(Arrays.asList(b5, b4, mine));
            }
        }, 10000L));

        // her own comic's menu offers to delete it; confirmed, it is gone from the server and the feed
        final File image = new File(FileHelper.getInstance().getRealPath("Atlas/Square/" + mine + ".png"));
        // Brings her own comic's row into view. The wait below needs both its cell and its picture
        // file at Atlas/Square/<id>.png before the menu is used.
        list.setSelection(3);
        // A one-element array lets the anonymous Callable hand the found cell out, since captured
        // locals must be final.
        final View[] cell = new View[1];
        assertTrue(MainSteps.shown(home, new Callable<Boolean>() {
            public Boolean call() {
                cell[0] = MainSteps.followCell(list, mine);
                return cell[0] != null && image.exists();
            }
        }, 20000L));
        // On her own comic the share button opens a sheet. Its delete entry is found by label
        // text, and clicking it must bring up a dialog holding delete_update, which confirms the
        // delete.
        cell[0].findViewById(R.id.square_share).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        labelled(sheet.getWindow().getDecorView(), home.getString(R.string.delete)).performClick();
        assertTrue(MainSteps.shown(home, new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        && ShadowDialog.getLatestDialog().findViewById(R.id.delete_update) != null;
            }
        }, 5000L));
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_update).performClick();
        // After the delete, the first page is filled again from the server, so b3 moves up: b5,
        // b4, b3.
        assertTrue(MainSteps.shown(home, new Callable<Boolean>() {
            public Boolean call() {
                return MainSteps.followed(home).equals(Arrays.asList(b5, b4, b3));
            }
        }, 10000L));
        // The media is gone from the server as well, not only from the feed.
        assertNull(Social.media(mine));
    }

    @Test
    public void aFailedUploadShowsTheReUploadPanelWhichSendsItAgain() throws Exception {
        final MainActivity main = Session.login();
        MainSteps.comics(main);
        // the share request fails while the server is down
        AppHost.server().on(ComicsServer.API + "comic_share.json", new ComicsServer.Handler() {
            @Override
            public ComicsServer.Reply handle(ComicsServer.Request request) throws Exception {
                return new ComicsServer.Reply(503, "text/plain", "down".getBytes("UTF-8"));
            }
        });
        // The first comic row's share button leads to a dialog; the upload starts only when that
        // dialog's share_button is clicked.
        MainSteps.row(main, 0).sharePicBtn.performClick();
        assertTrue(MainSteps.shown(main, new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        && ShadowDialog.getLatestDialog().findViewById(R.id.share_button) != null;
            }
        }, 20000L));
        ShadowDialog.getLatestDialog().findViewById(R.id.share_button).performClick();
        final View bar = main.findViewById(R.id.uploadStatusLayout);
        final View again = main.findViewById(R.id.reUploadLayout);
        // Right after sharing, the home page shows and the upload bar is up. Once the failed
        // request returns, the bar must be gone and the re-upload panel shown.
        assertEquals(View.VISIBLE, MainSteps.page(main, 0).getVisibility());
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertTrue(MainSteps.shown(main, new Callable<Boolean>() {
            public Boolean call() {
                return again.getVisibility() == View.VISIBLE && bar.getVisibility() == View.GONE;
            }
        }, 20000L));

        // with the server back, re-upload sends it: the bar runs to the end and the comic is her media
        ShareApi.install(AppHost.server());
        main.findViewById(R.id.reUploadImg).performClick();
        // The re-upload click swaps the panel for the bar at once, before any reply arrives.
        assertEquals(View.GONE, again.getVisibility());
        assertEquals(View.VISIBLE, bar.getVisibility());
        final int me = Integer.parseInt(WePlayerMgr.getUserPlayer().getAccountId());
        // Success means the bar is gone, the newest server media has her as author, and its id is
        // in her follow feed.
        assertTrue(MainSteps.shown(main, new Callable<Boolean>() {
            public Boolean call() {
                return bar.getVisibility() == View.GONE && !Media.all().isEmpty() && Media.all().get(0).authorId == me
                        && MainSteps.followed(main).contains(Media.all().get(0).id);
            }
        }, 30000L));
    }

    /** The view under the root showing that text. */
    private static View labelled(View root, String text) {
        // Searches depth-first in child order, checking the root before its children. The first
        // exact text match wins, and null means no view under the root matches.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = labelled(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
