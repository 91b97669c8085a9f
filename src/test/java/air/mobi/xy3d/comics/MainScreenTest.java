/*
 * Checks the main screen's bottom tabs and the photo button after logging in through Session.
 * assertShows requires that, of the four pages, only the one at the given index is visible and the
 * rest are gone. photo() opens the photo button's popup, clicks one of its choices and requires
 * the popup to close. The home page holds a two-page ViewPager that the follow and plaza buttons
 * switch between.
 */
package air.mobi.xy3d.comics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;

import air.mobi.xy3d.comics.camera.CameraController;
import air.mobi.xy3d.comics.transition.TransitionHelper;

/** The main screen's tab bar, the home tab's two pages and the photo tab's choice. */
@RunWith(AppRunner.class)
public class MainScreenTest {
    @Test
    public void theTabsSwitchPagesHomeHasFollowAndSquareAndPhotoOffersTakeOrChoose() throws Exception {
        MainActivity main = Session.login();
        assertShows(main, 0);
        ViewPager home = (ViewPager) MainSteps.page(main, 0).findViewById(R.id.viewPager);
        assertEquals(2, home.getAdapter().getCount());
        main.findViewById(R.id.plazaRelativelayout).performClick();
        // The plaza button selects the ViewPager's second item, and the follow button selects its
        // first.
        assertEquals(1, home.getCurrentItem());
        main.findViewById(R.id.followRelativelayout).performClick();
        assertEquals(0, home.getCurrentItem());

        // Each bottom button shows its own page: comics 1, message 2, personal 3, home 0.
        main.findViewById(R.id.comics_bottomButton).performClick();
        assertShows(main, 1);
        main.findViewById(R.id.message_bottomButton).performClick();
        assertShows(main, 2);
        main.findViewById(R.id.personal_bottomButton).performClick();
        assertShows(main, 3);
        main.findViewById(R.id.home_bottomButton).performClick();
        assertShows(main, 0);

        // the photo tab keeps the page and offers to choose a photo or take one
        photo(main, R.id.choose_photo_layout);
        assertShows(main, 0);
        // Choosing a photo starts the album activity while the home page stays visible.
        assertNotNull(MainSteps.started(main, CameraAlbumActivity.class));
        // The activity is paused and resumed between the two uses of the popup.
        Session.controllerOf(main).pause().resume();
        photo(main, R.id.take_photo_layout);
        Intent camera = MainSteps.started(main, CameraActivity.class);
        // The camera must be asked for the full-screen surface; the -1 default fails the match if
        // the extra is missing.
        assertEquals(CameraController.Surface.FULL_SCREEN.getIndex(),
                camera.getIntExtra(TransitionHelper.INTENT_FILTER, -1));
    }

    private static void photo(MainActivity main, int choice) {
        main.findViewById(R.id.photo_bottomButton).performClick();
        PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(choice).performClick();
        assertFalse(popup.isShowing());
    }

    private static void assertShows(MainActivity main, int index) {
        // The assertion message names the page whose visibility broke the rule.
        for (int i = 0; i < 4; i++) {
            assertEquals("page " + i, i == index ? View.VISIBLE : View.GONE, MainSteps.page(main, i).getVisibility());
        }
    }
}
