package air.mobi.xy3d.comics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import air.mobi.xy3d.comics.comics.ComicsMgr;
import air.mobi.xy3d.comics.communicate.MediaItemWrapper;
import air.mobi.xy3d.comics.create.view.controller.AvatarDataMgr;
import air.mobi.xy3d.comics.create2.EditorActivity;
import air.mobi.xy3d.comics.data.Comic;
import air.mobi.xy3d.comics.render.RenderMgr;
import air.mobi.xy3d.comics.view.adapter.SubListAdapter;
import air.mobi.xy3d.comics.view.adapter.ViewHolder;
import air.mobi.xy3d.comics.view.custom.FollowListView;
import air.mobi.xy3d.comics.view.custom.NotifyCreateAvatarDialog;

/** Test support for the main screen: its pages, the comics tab and the home feed, drawn as a phone shows them. */
final class MainSteps {
    private MainSteps() {
    }

    /** Runs the main looper with its clock going until the condition holds; the screen is drawn each frame. */
    static boolean shown(Activity screen, Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            View root = screen.getWindow().getDecorView();
            if (!screen.isFinishing() && root.getWidth() > 0 && root.getHeight() > 0) {
                root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
            }
            if (Boolean.TRUE.equals(condition.call())) {
                return true;
            }
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /**
     * A new user who, asked at the first login, made an avatar (the editor's female look, saved)
     * and named herself: the main screen the app then opens.
     */
    static ActivityController<MainActivity> userWithAvatar(String name) throws Exception {
        MainActivity first = Session.login();
        if (!shown(first, new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof NotifyCreateAvatarDialog;
            }
        }, 20000L)) {
            throw new AssertionError("no notice to make an avatar");
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.createTextView).performClick();
        final ActivityController<EditorActivity> editor = Session.open(EditorActivity.class, Session.controllerOf(first));
        shown(editor.get(), new Callable<Boolean>() {
            public Boolean call() {
                return editor.get().findViewById(R.id.finishButton).isEnabled();
            }
        }, 20000L);
        // she: the female look, so that she and the app's friend Tom differ in the comics
        editor.get().findViewById(R.id.rightButton).performClick();
        shown(editor.get(), new Callable<Boolean>() {
            public Boolean call() {
                return AvatarDataMgr.getInstance().getAvatarDataBuffer().getBody().getSex() == 2
                        && editor.get().findViewById(R.id.finishButton).isEnabled();
            }
        }, 20000L);
        editor.get().findViewById(R.id.finishButton).performClick();
        ActivityController<EditNameActivity> naming = Session.open(EditNameActivity.class, editor);
        ((EditText) naming.get().findViewById(R.id.editname_edit)).setText(name);
        naming.get().findViewById(R.id.editname_Button).performClick();
        ActivityController<MainActivity> main = Session.open(MainActivity.class, naming);
        if (main == null) {
            throw new AssertionError("no main screen after the avatar");
        }
        return main;
    }

    /** The main screen's pages in the order the tab bar shows them: home, comics, messages, personal. */
    static View page(MainActivity main, int index) {
        return ((ViewGroup) main.findViewById(R.id.realTabcontent)).getChildAt(index);
    }

    /** Opens the comics tab and waits until the first comic of the page in view is drawn from the render cache. */
    static ListView comics(final MainActivity main) throws Exception {
        main.findViewById(R.id.comics_bottomButton).performClick();
        if (!drawn(main, 0)) {
            throw new AssertionError("the comic list shows no drawn comic");
        }
        return list(main);
    }

    /** Waits until the row at that position of the page in view shows its comic rendered (and cached). */
    static boolean drawn(final MainActivity main, final int position) throws Exception {
        return shown(main, new Callable<Boolean>() {
            public Boolean call() {
                ViewHolder row = row(main, position);
                if (row == null || row.comicKey == 0) {
                    return false;
                }
                Comic comic = ComicsMgr.getInstance().getComic(row.comicKey, true);
                return RenderMgr.getInstance().hasComicCache(comic) != null
                        && row.comicStatus == Comic.ComicStatus.THUMBNAIL_CACHE;
            }
        }, 30000L);
    }

    /** The comic list of the comics page in view. */
    static ListView list(MainActivity main) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.mViewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            ListView list = (ListView) pager.getChildAt(i).findViewById(R.id.sub_homeList);
            if (((SubListAdapter) list.getAdapter()).getPosition() == pager.getCurrentItem()) {
                return list;
            }
        }
        return null;
    }

    /** The holder of the row at that list position of the page in view, or null while it is not laid out. */
    static ViewHolder row(MainActivity main, int position) {
        ListView list = list(main);
        if (list == null || position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            return null;
        }
        Object tag = list.getChildAt(position - list.getFirstVisiblePosition()).getTag();
        return tag instanceof ViewHolder ? (ViewHolder) tag : null;
    }

    /**
     * The colour the row's comic image shows at a point of the comic (448 x 328, as its strip and
     * panel positions are given), the image drawn as on screen.
     */
    static int pixel(ViewHolder row, float x, float y) {
        View image = row.image;
        View frame = (View) image.getParent();
        Bitmap shot = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        image.draw(new Canvas(shot));
        // the drawer fits the comic into the frame's width and the image's height, centred
        float scale = Math.min(frame.getWidth() / 448f, image.getHeight() / 328f);
        float left = (frame.getWidth() - 448 * scale) / 2;
        float top = (image.getHeight() - 328 * scale) / 2;
        return shot.getPixel((int) (left + x * scale), (int) (top + y * scale));
    }

    /** The next screen of that class the activity starts (the intent), waited for; null if none. */
    static Intent started(final Activity from, final Class<? extends Activity> cls) throws Exception {
        final Intent[] found = new Intent[1];
        shown(from, new Callable<Boolean>() {
            public Boolean call() {
                found[0] = AppHost.nextStarted(from, cls);
                return found[0] != null;
            }
        }, 10000L);
        return found[0];
    }

    /** The home tab's first page: the follow list, or the empty view while the feed is empty. */
    static View followPage(MainActivity main) {
        ViewPager pager = (ViewPager) page(main, 0).findViewById(R.id.viewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child instanceof FollowListView || child.findViewById(R.id.empty_follow_btn) != null) {
                return child;
            }
        }
        return null;
    }

    /** The media ids the follow list shows, in list order (its header and footer left out). */
    static List<Integer> followed(MainActivity main) {
        List<Integer> ids = new ArrayList<Integer>();
        View page = followPage(main);
        if (page instanceof FollowListView) {
            ListAdapter adapter = ((FollowListView) page).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                Object item = adapter.getItem(i);
                if (item instanceof MediaItemWrapper) {
                    ids.add(((MediaItemWrapper) item).getmMediaPopularData().getMedia_id());
                }
            }
        }
        return ids;
    }

    /** The follow list's row showing that media, or null while it is not laid out. */
    static View followCell(FollowListView list, int mediaId) {
        for (int i = 0; i < list.getChildCount(); i++) {
            Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            if (item instanceof MediaItemWrapper
                    && ((MediaItemWrapper) item).getmMediaPopularData().getMedia_id() == mediaId) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** A finger pulls the list down from its top by the given height (px) and lets go. */
    static void pullDown(ListView list, int height) {
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        float y = 20;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int moved = 0; moved <= height + 20; moved += 10) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + moved, MotionEvent.ACTION_MOVE, x, y + moved, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + height + 40, MotionEvent.ACTION_UP, x, y + height + 20, 0));
    }
}
