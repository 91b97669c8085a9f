/*
 * Tests the comics tab's categories and lists: one tab and pager page per category, and each comic
 * row drawn with both players. Pixel samples on the first row check the comic's colours and each
 * character's position. Tapping a comic must start EditActivity with the comic's key. The last
 * test switches the ComicsApi flags between logins to check where the category list comes from
 * when the server cannot provide it.
 */
package air.mobi.xy3d.comics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import air.mobi.xy3d.comics.comics.ComicsMgr;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.render.RenderMgr;
import air.mobi.xy3d.comics.server.ComicsApi;
import air.mobi.xy3d.comics.view.adapter.ViewHolder;

/** The comic categories and lists, each comic drawn with the two players. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComicListTest {
    @Test
    public void eachCategoryHasATabAndEachComicIsDrawnWithBothPlayersAndOpensTheEditor() throws Exception {
        MainActivity main = MainSteps.userWithAvatar("Anna").get();
        MainSteps.comics(main);

        RadioGroup tabs = (RadioGroup) main.findViewById(R.id.radiogroup_nav_content);
        // Tab order follows this list, which is why index 1 is "Mood".
        assertEquals(Arrays.asList("Interact", "Mood", "Daily"), ComicsMgr.getInstance().getComicCategories());
        assertEquals(3, tabs.getChildCount());
        assertEquals("Mood", ((RadioButton) tabs.getChildAt(1)).getText().toString());
        // The pager has one page per category.
        assertEquals(3, ((ViewPager) main.findViewById(R.id.mViewPager)).getAdapter().getCount());

        // High Five: the main player on the left, the second on the right, on the comic's green strip
        ViewHolder first = MainSteps.row(main, 0);
        // The first row is bound to the comic whose key getComicModelKey builds from (101, 1).
        assertEquals(ComicsMgr.getComicModelKey(101, 1), first.comicKey);
        assertEquals("Anna and " + WePlayerMgr.getSecPlayer().getName() + " high five",
                first.newShowTitle.getText().toString());
        assertEquals(Color.rgb(0x2e, 0x7d, 0x32), MainSteps.pixel(first, 224, 60));
        int skin = Color.rgb(0xff, 0xcc, 0x99);
        // Both characters show the same skin colour at the same height, 140 and 308 pixels from
        // the left.
        assertEquals(skin, MainSteps.pixel(first, 140, 135));
        assertEquals(skin, MainSteps.pixel(first, 308, 135));
        // her dress (the editor's female look) on the left, Tom's shirt on the right
        assertEquals(0xffe91e63, MainSteps.pixel(first, 140, 250));
        assertEquals(0xff3f51b5, MainSteps.pixel(first, 308, 250));
        // drawn from the render cache, under the comic's model key
        assertNotNull(RenderMgr.getInstance().hasComicCache(ComicsMgr.getInstance().getComic(first.comicKey, true)));

        // the tag list (get_tags.json) offers the categories
        assertTrue(ComicsMgr.getInstance().getmTagList().containsAll(ComicsMgr.getInstance().getComicCategories()));

        first.image.performClick();
        Intent edit = MainSteps.started(main, EditActivity.class);
        // The "position" extra carries the comic's key rather than a row index; "list" is 1.
        assertEquals(first.comicKey, edit.getIntExtra("position", -1));
        assertEquals(1, edit.getIntExtra("list", -1));
    }

    @Test
    public void aTabShowsItsCategorysComics() throws Exception {
        MainActivity main = Session.login();
        MainSteps.comics(main);
        ((RadioGroup) main.findViewById(R.id.radiogroup_nav_content)).getChildAt(1).performClick();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.mViewPager)).getCurrentItem());
        assertTrue(MainSteps.drawn(main, 0));
        ViewHolder sunny = MainSteps.row(main, 0);
        assertEquals("Sunny Day", sunny.title.getText().toString());
        assertEquals(WePlayerMgr.getMainPlayer().getName() + " feels sunny today", sunny.newShowTitle.getText().toString());
        assertEquals(Color.rgb(0x15, 0x65, 0xc0), MainSteps.pixel(sunny, 60, 60));
    }

    @Test
    public void withoutTheServerTheListComesFromTheStoredCopyElseTheBundledOne() throws Exception {
        // the server's list has a fourth category that the bundled copy lacks
        AppHost.server();
        // The server's list gains "Party", reusing Interact's comics, so the source of a list can
        // be told apart by its length.
        ComicsApi.categories.put("Party", ComicsApi.categories.get("Interact"));
        // With the list unavailable and no stored copy yet, login falls back to the three bundled
        // categories.
        ComicsApi.listAvailable = false;
        MainActivity main = Session.login();
        assertEquals(Arrays.asList("Interact", "Mood", "Daily"), ComicsMgr.getInstance().getComicCategories());

        ComicsApi.listAvailable = true;
        // Logging in again through another login button while the server answers yields the
        // four-category list.
        main = Session.loginFrom(Session.signOut(main), R.id.splarsh_login_sina);
        assertEquals(Arrays.asList("Interact", "Mood", "Daily", "Party"), ComicsMgr.getInstance().getComicCategories());

        ComicsApi.listAvailable = false;
        // The server is off again, yet four categories remain, so they come from the stored copy
        // and not from the bundled one.
        main = Session.loginFrom(Session.signOut(main), R.id.splarsh_login_qq);
        assertEquals(Arrays.asList("Interact", "Mood", "Daily", "Party"), ComicsMgr.getInstance().getComicCategories());
        MainSteps.comics(main);
        // The tab row is built from the stored list, so it has four buttons.
        assertEquals(4, ((RadioGroup) main.findViewById(R.id.radiogroup_nav_content)).getChildCount());
    }
}
