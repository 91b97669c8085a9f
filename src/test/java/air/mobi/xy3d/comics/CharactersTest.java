/*
 * Tests how the comics tab's two characters are swapped or replaced, driving the main screen
 * through the MainSteps and Session helpers. Both tests read the result from WePlayerMgr's static
 * main and second players, so each assertion depends on the clicks made before it in the same
 * test. The first test swaps the characters in the change-avatar popup, then checks its labels,
 * the players, the first row's title and two pixel samples. The second test opens
 * ChooseFriendActivity from the second slot, narrows its grid by typing a name prefix, and picks a
 * friend. cells() and names() read that grid through the label each player cell contains.
 */
package air.mobi.xy3d.comics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import air.mobi.xy3d.comics.player.Player;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.view.adapter.ViewHolder;

/** The two characters of the comics, swapped, or one chosen among the user's friends. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CharactersTest {
    @Test
    public void exchangeSwapsTheTwoCharactersOnceAndTheComicsRedraw() throws Exception {
        // The user's avatar is named "Anna"; MainSteps.comics switches to the comics tab, so row 0
        // is the first comic drawn with both players.
        MainActivity main = MainSteps.userWithAvatar("Anna").get();
        MainSteps.comics(main);
        ViewHolder row = MainSteps.row(main, 0);
        // Samples one point on each character before the swap; after the swap each point must show
        // the colour the other point had.
        int left = MainSteps.pixel(row, 140, 250);
        int right = MainSteps.pixel(row, 308, 250);
        // Names are captured before any click, because the swap changes what these getters return.
        String me = WePlayerMgr.getMainPlayer().getName();
        String friend = WePlayerMgr.getSecPlayer().getName();

        View popup = characters(main);
        assertEquals(me, text(popup, R.id.tv_character1));
        assertEquals(friend, text(popup, R.id.tv_character2));
        // a second tap within 1.2 s is ignored
        popup.findViewById(R.id.exchange_layout).performClick();
        // If this second click were honoured, the players would swap back and every assertion
        // below would fail.
        popup.findViewById(R.id.exchange_layout).performClick();
        assertEquals(friend, WePlayerMgr.getMainPlayer().getName());
        assertEquals(me, WePlayerMgr.getSecPlayer().getName());
        assertEquals(friend, text(popup, R.id.tv_character1));
        assertEquals(me, text(popup, R.id.tv_character2));

        // The row is fetched again after the redraw, so the pixel checks read the holder now bound
        // to position 0.
        assertTrue(MainSteps.drawn(main, 0));
        row = MainSteps.row(main, 0);
        assertEquals(friend + " and " + me + " high five", row.newShowTitle.getText().toString());
        // The left point now shows the colour first sampled on the right, and the right point the
        // colour first sampled on the left.
        assertEquals(right, MainSteps.pixel(row, 140, 250));
        assertEquals(left, MainSteps.pixel(row, 308, 250));
    }

    @Test
    public void aFriendFoundByNameBecomesTheSecondCharacter() throws Exception {
        MainActivity main = Session.login();
        MainSteps.comics(main);
        characters(main).findViewById(R.id.edit_iv_character2).performClick();
        Intent intent = MainSteps.started(main, ChooseFriendActivity.class);
        // The extra defaults to true in this call, so false proves the chooser was asked to
        // replace the second character, not the main one.
        assertFalse(intent.getBooleanExtra("isChangeMainPlayer", true));
        // The main screen is paused before the chooser is built, as the system would do.
        Session.controllerOf(main).pause();
        ActivityController<ChooseFriendActivity> chooser = Robolectric.buildActivity(ChooseFriendActivity.class, intent)
                .setup();
        final ViewGroup grid = (ViewGroup) chooser.get().findViewById(R.id.choose_friend_listview);

        // the user, then the app's own friends (33 and 174 are there for everyone)
        assertTrue(MainSteps.shown(chooser.get(), new Callable<Boolean>() {
            public Boolean call() {
                // Waits up to 10 s for exactly three player cells.
                return names(grid).size() == 3;
            }
        }, 10000L));
        List<String> names = names(grid);
        assertEquals(WePlayerMgr.getUserPlayer().getName(), names.get(0));
        final Player chosen = WePlayerMgr.findById("174");
        assertTrue(names.contains(chosen.getName()));

        // Types only the first three characters of the friend's name into the filter field.
        Session.type(chooser.get(), R.id.header_choose_friends_editText, chosen.getName().substring(0, 3));
        assertTrue(MainSteps.shown(chooser.get(), new Callable<Boolean>() {
            public Boolean call() {
                List<View> cells = cells(grid);
                // The test waits until the filter leaves a single cell whose select icon has a
                // listener; clicking before that would do nothing.
                return cells.size() == 1 && cells.get(0).findViewById(R.id.iv_select_icon).hasOnClickListeners();
            }
        }, 10000L));
        assertEquals(chosen.getName(), names(grid).get(0));
        cells(grid).get(0).findViewById(R.id.iv_select_icon).performClick();
        // Picking a friend finishes the chooser and sets account "174" as the second player.
        assertTrue(chooser.get().isFinishing());
        assertEquals("174", WePlayerMgr.getSecPlayer().getAccountId());

        // The chooser is paused before main resumes and destroyed only afterwards, mirroring the
        // system's return order.
        chooser.pause();
        Session.controllerOf(main).resume();
        chooser.stop().destroy();
        assertTrue(MainSteps.drawn(main, 0));
        assertEquals(WePlayerMgr.getMainPlayer().getName() + " and " + chosen.getName() + " high five",
                MainSteps.row(main, 0).newShowTitle.getText().toString());
    }

    /** Opens the change-avatar popup of the comics tab; returns its view. */
    private static View characters(MainActivity main) {
        // The popup is found through the application shadow's latest popup window, so it must be
        // the most recently shown one.
        main.findViewById(R.id.change_avatar).performClick();
        PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The chooser's player cells, in grid order. */
    private static List<View> cells(ViewGroup grid) {
        List<View> cells = new ArrayList<View>();
        // Only children containing a select_tv_id label count as cells; any other child of the
        // grid is skipped.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).findViewById(R.id.select_tv_id) != null) {
                cells.add(grid.getChildAt(i));
            }
        }
        return cells;
    }

    /**
     * Returns the labels in cell order, or an empty list while the grid has no cells.
     */
    private static List<String> names(ViewGroup grid) {
        List<String> names = new ArrayList<String>();
        for (View cell : cells(grid)) {
            names.add(((TextView) cell.findViewById(R.id.select_tv_id)).getText().toString());
        }
        return names;
    }
}
