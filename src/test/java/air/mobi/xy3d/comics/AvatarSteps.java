package air.mobi.xy3d.comics;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import air.mobi.xy3d.comics.create.view.controller.AvatarDataMgr;
import air.mobi.xy3d.comics.create.view.data.SelectItem;
import air.mobi.xy3d.comics.create2.EditorActivity;
import air.mobi.xy3d.comics.helper.FileHelper;
import air.mobi.xy3d.comics.view.custom.NotifyCreateAvatarDialog;

/** Test support for the avatar screens: waiting with the clock running, opening started screens, editor steps. */
final class AvatarSteps {
    /** the editor's tabs in stepsnew.json order, per sex */
    static final List<String> MALE_TABS = Arrays.asList("model", "face", "hair", "brow", "eye", "ear", "nose",
            "mouth", "beard", "clothCoat", "clothPants");
    static final List<String> FEMALE_TABS = Arrays.asList("model", "face", "hair", "brow", "eye", "ear", "nose",
            "mouth", "clothCoat", "clothPants", "clothDress", "body");

    private AvatarSteps() {
    }

    /** Runs the main looper with its clock going (the screens post delayed work) until the condition holds. */
    static boolean idle(Callable<Boolean> condition, long timeoutMs) throws Exception {
        return AppHost.runUntil(condition, timeoutMs);
    }

    static void idle(long ms) throws Exception {
        idle(new Callable<Boolean>() {
            public Boolean call() {
                return false;
            }
        }, ms);
    }

    /** The next screen of that class the activity starts (other starts are passed over), or null. */
    static Intent started(final Activity from, final Class<?> cls, long timeoutMs) throws Exception {
        final Intent[] found = new Intent[1];
        idle(new Callable<Boolean>() {
            public Boolean call() {
                found[0] = AppHost.nextStarted(from, cls);
                return found[0] != null;
            }
        }, timeoutMs);
        return found[0];
    }

    /** Starts the screen of that class the activity opened; screens of these steps that finished are destroyed first, as the system does. */
    static <T extends Activity> T open(Activity from, Class<T> cls) throws Exception {
        Intent intent = started(from, cls, 20000L);
        if (intent == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " did not open " + cls.getSimpleName());
        }
        for (java.util.Iterator<ActivityController<?>> it = opened.iterator(); it.hasNext(); ) {
            ActivityController<?> screen = it.next();
            if (screen.get().isFinishing()) {
                screen.pause().stop().destroy();
                it.remove();
            }
        }
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
        opened.add(screen);
        return screen.get();
    }

    private static final List<ActivityController<?>> opened = new java.util.ArrayList<ActivityController<?>>();

    /** Opens the editor the activity started and waits until its tabs and buttons are ready. */
    static EditorActivity editor(Activity from) throws Exception {
        final EditorActivity editor = open(from, EditorActivity.class);
        if (!idle(new Callable<Boolean>() {
            public Boolean call() {
                return editor.findViewById(R.id.finishButton).isEnabled();
            }
        }, 20000L)) {
            throw new AssertionError("the editor did not get ready");
        }
        return editor;
    }

    /** The first-login notice's "create", then the editor it opens. */
    static EditorActivity createFromNotice(Activity main) throws Exception {
        idle(new Callable<Boolean>() {
            public Boolean call() {
                return notice() != null;
            }
        }, 20000L);
        Dialog notice = notice();
        if (notice == null) {
            throw new AssertionError("no create-avatar notice after the first login");
        }
        notice.findViewById(R.id.createTextView).performClick();
        return editor(main);
    }

    static Dialog notice() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof NotifyCreateAvatarDialog && dialog.isShowing() ? dialog : null;
    }

    /** Shows the tab and returns its grid once its items are there. */
    static GridView tab(final EditorActivity editor, final String name) throws Exception {
        int sex = AvatarDataMgr.getInstance().getAvatarDataBuffer().getBody().getSex();
        final int index = (sex == 2 ? FEMALE_TABS : MALE_TABS).indexOf(name);
        ((TabHost) editor.findViewById(android.R.id.tabhost)).setCurrentTab(index);
        final GridView[] grid = new GridView[1];
        if (!idle(new Callable<Boolean>() {
            public Boolean call() {
                ViewPager pager = (ViewPager) editor.findViewById(R.id.viewpager);
                if (pager.getCurrentItem() != index) {
                    return false;
                }
                grid[0] = gridOf(pager, name);
                return grid[0] != null && grid[0].isEnabled() && grid[0].getChildCount() > 1
                        && grid[0].getChildAt(0).getTag() != null;
            }
        }, 10000L)) {
            throw new AssertionError("tab " + name + " shows no items");
        }
        return grid[0];
    }

    // the pager's page whose items belong to the tab
    private static GridView gridOf(ViewPager pager, String tab) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView grid = (GridView) pager.getChildAt(i).findViewById(R.id.selectGridView);
            if (grid.getAdapter() != null && grid.getAdapter().getCount() > 0
                    && itemTab((SelectItem) grid.getAdapter().getItem(0)).equals(tab)) {
                return grid;
            }
        }
        return null;
    }

    private static String itemTab(SelectItem item) {
        String png = item.getPngName();
        return png.equals("FaceFat") ? "face" : png.equals("breast") ? "body" : png;
    }

    /** Taps an item of the tab's grid and waits for the redraw. */
    static SelectItem choose(EditorActivity editor, String tab, int position) throws Exception {
        GridView grid = tab(editor, tab);
        View cell = grid.getChildAt(position);
        grid.performItemClick(cell, position, position);
        idle(300);
        return (SelectItem) cell.getTag();
    }

    /** Taps the colour swatch at that place in the shown tab's colour bar. */
    static void colour(EditorActivity editor, final int position) throws Exception {
        final ViewGroup bar = (ViewGroup) editor.findViewById(R.id.colorContainer);
        if (!idle(new Callable<Boolean>() {
            public Boolean call() {
                return bar.getChildCount() > position;
            }
        }, 5000L)) {
            throw new AssertionError("no colour bar");
        }
        bar.getChildAt(position).performClick();
        idle(300);
    }

    /** The colour of a part of the avatar picture the editor shows: "hair", "skin" or "body". */
    static int shown(EditorActivity editor, String part) {
        Drawable drawable = ((ImageView) editor.findViewById(R.id.createImage)).getDrawable();
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // the renderer stand-in's figure: head view (650 wide) or whole figure (400 wide)
        boolean head = bitmap.getWidth() == 650;
        int x = bitmap.getWidth() / 2;
        int y = part.equals("hair") ? (head ? 310 : 205) : part.equals("skin") ? (head ? 520 : 320) : (head ? 600 : 500);
        return bitmap.getPixel(x, y) & 0xFFFFFF;
    }

    /** The sort button of the tab's page (1 to 3). */
    static View sortButton(GridView grid, int n) {
        View page = grid;
        while (!(page.getParent() instanceof ViewPager)) {
            page = (View) page.getParent();
        }
        return page.findViewById(n == 1 ? R.id.sort1Button : n == 2 ? R.id.sort2Button : R.id.sort3Button);
    }

    /** After the first login: the notice's create, a first avatar saved as it comes, the name kept; the main screen then. */
    static MainActivity firstAvatar(MainActivity main) throws Exception {
        EditorActivity editor = createFromNotice(main);
        editor.findViewById(R.id.finishButton).performClick();
        EditNameActivity name = open(editor, EditNameActivity.class);
        ((EditText) name.findViewById(R.id.editname_edit)).setText("Anna");
        name.findViewById(R.id.editname_Button).performClick();
        return open(name, MainActivity.class);
    }

    /** The personal tab's settings button, the settings' name row, then the name screen it opens. */
    static EditNameActivity nameFromSettings(MainActivity main) throws Exception {
        main.findViewById(R.id.personal_bottomButton).performClick();
        idle(200);
        main.findViewById(R.id.person_setting).performClick();
        SettingActivity settings = open(main, SettingActivity.class);
        settings.findViewById(R.id.settings_change_name_linearlayout).performClick();
        return open(settings, EditNameActivity.class);
    }

    /** The personal tab's change-clothes button, then the editor it opens. */
    static EditorActivity personalEditor(MainActivity main) throws Exception {
        main.findViewById(R.id.personal_bottomButton).performClick();
        idle(200);
        main.findViewById(R.id.personal_cloth_layout).performClick();
        return editor(main);
    }

    /** Uploads a file to the server replacement's storage as the qiniu SDK does (a multipart form); returns the status. */
    static int upload(String token, String key, byte[] file) throws Exception {
        String boundary = "----avatar" + System.nanoTime();
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        for (String[] field : new String[][] {{"token", token}, {"key", key}}) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n"
                    + field[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"f\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(file);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(
                air.mobi.xy3d.comics.server.ComicsServer.ROOT + air.mobi.xy3d.comics.server.Uploads.UP_PATH).openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        http.getOutputStream().write(body.toByteArray());
        int status = http.getResponseCode();
        http.disconnect();
        return status;
    }

    /** A file under the app's storage, as text. */
    static String file(String path) throws Exception {
        return new String(Files.readAllBytes(new File(FileHelper.getInstance().getRealPath(path)).toPath()),
                StandardCharsets.UTF_8);
    }
}
