package air.mobi.xy3d.comics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FilenameFilter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import air.mobi.xy3d.comics.communicate.MediaItemWrapper;
import air.mobi.xy3d.comics.communicate.SquareDataMgr;
import air.mobi.xy3d.comics.create2.EditorActivity;
import air.mobi.xy3d.comics.edit.EditImageView;
import air.mobi.xy3d.comics.helper.FileHelper;
import air.mobi.xy3d.comics.server.Media;
import air.mobi.xy3d.comics.sns.SnsMgr;
import air.mobi.xy3d.comics.transition.TransitionHelper;
import air.mobi.xy3d.comics.view.custom.NotifyCreateAvatarDialog;

/** Test support for the comic editor: a logged-in user with an avatar on the comic list, the editor opened from it. */
final class EditSteps {
    private EditSteps() {
    }

    /** the screen the display shows: its window is drawn on every frame, as a phone does */
    static Activity screen;

    /** Runs the main looper with its clock going until the condition holds; the screen is drawn each frame. */
    static boolean idle(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (screen != null && !screen.isFinishing()) {
                View root = screen.getWindow().getDecorView();
                if (root.getWidth() > 0 && root.getHeight() > 0) {
                    root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
                }
            }
            if (Boolean.TRUE.equals(condition.call())) {
                return true;
            }
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    static void idle(long ms) throws Exception {
        idle(new Callable<Boolean>() {
            public Boolean call() {
                return false;
            }
        }, ms);
    }

    /** The next screen of that class the activity starts, started; the activity is paused. Null if none. */
    static <T extends Activity> ActivityController<T> open(final ActivityController<?> from, final Class<T> cls)
            throws Exception {
        final Intent[] found = new Intent[1];
        idle(new Callable<Boolean>() {
            public Boolean call() {
                found[0] = AppHost.nextStarted((Activity) from.get(), cls);
                return found[0] != null;
            }
        }, 20000L);
        if (found[0] == null) {
            return null;
        }
        from.pause();
        return Robolectric.buildActivity(cls, found[0]).setup();
    }

    /** Once the screen finishes, ends it as the system does and brings back the screen under it, which is shown. */
    static void closed(final ActivityController<?> finishing, ActivityController<?> under) throws Exception {
        if (!idle(new Callable<Boolean>() {
            public Boolean call() {
                return ((Activity) finishing.get()).isFinishing();
            }
        }, 10000L)) {
            throw new AssertionError(finishing.get().getClass().getSimpleName() + " did not finish");
        }
        finishing.pause();
        under.resume();
        screen = (Activity) under.get();
        finishing.stop().destroy();
    }

    /** A new user logged in who made an avatar (the first-login notice's create, saved as it comes): the main screen. */
    static ActivityController<MainActivity> userWithAvatar() throws Exception {
        MainActivity first = Session.login();
        idle(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof NotifyCreateAvatarDialog;
            }
        }, 20000L);
        Dialog notice = ShadowDialog.getLatestDialog();
        notice.findViewById(R.id.createTextView).performClick();
        final ActivityController<EditorActivity> editor = open(Session.controllerOf(first), EditorActivity.class);
        idle(new Callable<Boolean>() {
            public Boolean call() {
                return editor.get().findViewById(R.id.finishButton).isEnabled();
            }
        }, 20000L);
        editor.get().findViewById(R.id.finishButton).performClick();
        ActivityController<EditNameActivity> name = open(editor, EditNameActivity.class);
        ((EditText) name.get().findViewById(R.id.editname_edit)).setText("Anna");
        name.get().findViewById(R.id.editname_Button).performClick();
        ActivityController<MainActivity> main = open(name, MainActivity.class);
        if (main == null) {
            throw new AssertionError("no main screen after the avatar");
        }
        return main;
    }

    /** The picture of the first comic of the main screen's comics tab, once the comic is loaded (its share enabled). */
    static View comicList(final ActivityController<MainActivity> main) throws Exception {
        screen = main.get();
        main.get().findViewById(R.id.comics_bottomButton).performClick();
        final View[] image = new View[1];
        if (!idle(new Callable<Boolean>() {
            public Boolean call() {
                image[0] = find(main.get().findViewById(R.id.realTabcontent), R.id.grid_image);
                return image[0] != null && image[0].getWidth() > 0
                        && ((View) image[0].getParent()).findViewById(R.id.item_btn_share_pic).isEnabled();
            }
        }, 20000L)) {
            throw new AssertionError("the comic list shows no comic");
        }
        return image[0];
    }

    /** Taps the first comic of the list and opens the editor once it is ready (the comic shown, share enabled). */
    static ActivityController<EditActivity> editFromList(ActivityController<MainActivity> main) throws Exception {
        comicList(main).performClick();
        return editor(main);
    }

    /** The editor that a tapped comic of the list opens, once it is ready. */
    static ActivityController<EditActivity> editor(ActivityController<MainActivity> main) throws Exception {
        final ActivityController<EditActivity> edit = open(main, EditActivity.class);
        if (edit == null) {
            throw new AssertionError("the comic did not open the editor");
        }
        screen = edit.get();
        final EditImageView image = (EditImageView) edit.get().findViewById(R.id.editImage);
        if (!idle(new Callable<Boolean>() {
            public Boolean call() {
                return edit.get().findViewById(R.id.edit_share_image_button).isEnabled() && !image.isWaiting()
                        && !image.isAnimating() && !TransitionHelper.isLockScreen();
            }
        }, 20000L)) {
            throw new AssertionError("the editor did not show the comic: share "
                    + edit.get().findViewById(R.id.edit_share_image_button).isEnabled() + " waiting " + image.isWaiting()
                    + " animating " + image.isAnimating() + " locked " + TransitionHelper.isLockScreen());
        }
        return edit;
    }

    /** Selects an editor tab (emotion or dialog button) and returns its grid once its cells show their images. */
    static GridView tab(EditActivity edit, int button) throws Exception {
        edit.findViewById(button).performClick();
        final ViewGroup container = (ViewGroup) edit.findViewById(R.id.edit_selectContainer);
        final GridView[] grid = new GridView[1];
        if (!idle(new Callable<Boolean>() {
            public Boolean call() {
                grid[0] = (GridView) container.getChildAt(0);
                if (grid[0] == null || grid[0].getChildCount() == 0
                        || grid[0].getChildCount() < grid[0].getAdapter().getCount()) {
                    return false;
                }
                for (int i = 0; i < grid[0].getChildCount(); i++) {
                    if (((ImageView) grid[0].getChildAt(i).findViewById(R.id.bubbleImg)).getDrawable() == null) {
                        return false;
                    }
                }
                return true;
            }
        }, 10000L)) {
            throw new AssertionError("the tab shows no items");
        }
        return grid[0];
    }

    /** Taps a grid cell. */
    static void choose(GridView grid, int position) throws Exception {
        grid.performItemClick(grid.getChildAt(position), position, position);
        idle(100);
    }

    /** A finger tap on the view at (x, y). */
    static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        view.dispatchTouchEvent(down);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    /** The view as the screen shows it. */
    static Bitmap drawn(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The pixels in the rectangle whose red, green and blue are all below 64. */
    static int dark(Bitmap bitmap, int left, int top, int right, int bottom) {
        int count = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int c = bitmap.getPixel(x, y);
                if (Color.red(c) < 64 && Color.green(c) < 64 && Color.blue(c) < 64 && Color.alpha(c) > 200) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Taps a character slot of the editor, picks the friend of that name in the chooser and comes back. */
    static void chooseFriend(ActivityController<EditActivity> edit, int slot, final String name) throws Exception {
        edit.get().findViewById(slot).performClick();
        final ActivityController<ChooseFriendActivity> choose = open(edit, ChooseFriendActivity.class);
        screen = choose.get();
        final ViewGroup grid = (ViewGroup) choose.get().findViewById(R.id.choose_friend_listview);
        final View[] icon = new View[1];
        if (!idle(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < grid.getChildCount(); i++) {
                    TextView label = (TextView) grid.getChildAt(i).findViewById(R.id.select_tv_id);
                    View image = grid.getChildAt(i).findViewById(R.id.iv_select_icon);
                    if (label != null && name.equals(label.getText().toString()) && image.hasOnClickListeners()) {
                        icon[0] = image;
                        return true;
                    }
                }
                return false;
            }
        }, 20000L)) {
            throw new AssertionError("no friend " + name + " to choose");
        }
        icon[0].performClick();
        closed(choose, edit);
    }

    /** The media item the share created, once the app has uploaded it and shows the upload done. */
    static Media.Item uploaded() throws Exception {
        if (!idle(new Callable<Boolean>() {
            public Boolean call() {
                return !Media.all().isEmpty() && !SnsMgr.inst().isUpload();
            }
        }, 30000L)) {
            throw new AssertionError("no upload");
        }
        return Media.all().get(0);
    }

    /** The comic the editor exported (its marked copy for sharing aside). */
    static File exported() {
        File[] files = new File(FileHelper.getInstance().getRealPath("NieNie")).listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".png") && !name.endsWith("_shareImg.png");
            }
        });
        if (files == null || files.length != 1) {
            throw new AssertionError("not one exported comic");
        }
        return files[0];
    }

    /** Waits until the home tab's follow feed lists the media, then reloads the square and waits for it there. */
    static void showsInFeeds(ActivityController<MainActivity> main, int mediaId) throws Exception {
        followFeedLists(mediaId);
        if (!square(main).contains(mediaId)) {
            throw new AssertionError("the square does not list media " + mediaId);
        }
    }

    /** Waits until the home tab's follow feed (reloaded once the upload is done) lists the media. */
    static void followFeedLists(final int mediaId) throws Exception {
        if (!idle(new Callable<Boolean>() {
            public Boolean call() {
                return ids(SquareDataMgr.getInstance().getmFollowList()).contains(mediaId);
            }
        }, 20000L)) {
            throw new AssertionError("the follow feed does not list media " + mediaId);
        }
    }

    /** The media ids of the square once the user has pulled it down to reload it. */
    static List<Integer> square(ActivityController<MainActivity> main) throws Exception {
        main.get().findViewById(R.id.plazaRelativelayout).performClick();
        idle(500);
        ViewGroup frame = (ViewGroup) main.get().findViewById(R.id.squareRecyclerView);
        long t = SystemClock.uptimeMillis();
        float x = frame.getWidth() / 2f;
        float y = frame.getHeight() / 4f;
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y + 40 * i, 0));
        }
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + 400, 0));
        idle(3000);
        return ids(SquareDataMgr.getInstance().getSquareList());
    }

    private static List<Integer> ids(List<MediaItemWrapper> items) {
        List<Integer> ids = new ArrayList<Integer>();
        for (MediaItemWrapper item : items) {
            if (item.getmMediaPopularData() != null) {
                ids.add(item.getmMediaPopularData().getMedia_id());
            }
        }
        return ids;
    }

    /** The first visible view with that id under the view. */
    static View find(View view, int id) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
