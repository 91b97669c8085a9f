package air.mobi.xy3d.comics;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;


import air.mobi.xy3d.comics.communicate.MediaItemWrapper;
import air.mobi.xy3d.comics.create2.EditorActivity;
import air.mobi.xy3d.comics.data.square.UserDetailData;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.server.Accounts;
import air.mobi.xy3d.comics.server.Media;
import air.mobi.xy3d.comics.view.custom.NotifyCreateAvatarDialog;

/** Test support for the people screens: other users, their media and follows on the server; screens opened in turn. */
final class PeopleSteps {
    private PeopleSteps() {
    }

    /** Runs the main looper with its clock going until the condition holds. */
    static boolean until(Callable<Boolean> condition, long timeoutMs) throws Exception {
        return AppHost.runUntil(condition, timeoutMs);
    }

    static void idle(long ms) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return false;
            }
        }, ms);
    }

    /** A user who signed up on another phone (through QQ); returns the token. */
    static String user(String uid, String name) throws Exception {
        Map<String, String> form = new HashMap<String, String>();
        form.put("type", "qq");
        form.put("uid", uid);
        form.put("snsname", name);
        form.put("pwd", "{\"accessToken\":\"t" + uid + "\",\"expirationDate\":\"2592000\",\"pf\":\"QZone\",\"openid\":\""
                + uid + "\"}");
        return Session.post("/api/newregister.json", form).getString("token");
    }

    /** That user bound a QQ account on another phone, which saved its (empty) QQ friends list as the app does. */
    static void boundQq(String token, String uid) throws Exception {
        Map<String, String> form = new HashMap<String, String>();
        form.put("token", token);
        form.put("type", "qq");
        form.put("uid", uid);
        form.put("pwd", "{\"accessToken\":\"t" + uid + "\",\"expirationDate\":\"2592000\",\"pf\":\"QZone\",\"openid\":\""
                + uid + "\"}");
        Session.post("/api/bind.json", form);
        form.put("snsmap", "{}");
        Session.post("/api/save_friends.json", form);
    }

    static int idOf(String token) {
        return Integer.parseInt(Accounts.byToken(token).id);
    }

    /** A media item of that user, with a one-colour image. */
    static Media.Item post(int userId, String caption, boolean isPublic, int rgb) throws Exception {
        return Media.add(userId, Accounts.byId(String.valueOf(userId)).name, caption, "", isPublic, SquareSteps.png(rgb));
    }

    /** That user follows the other, from their own phone. */
    static void follows(String token, int userId) throws Exception {
        SquareSteps.as(token, "relationship/relationship.json", "target_id", String.valueOf(userId), "action", "subscribe");
    }

    /** A new user logged in who made an avatar (the first-login notice's create) and gave a name: the main screen. */
    static ActivityController<MainActivity> userWithAvatar(String name) throws Exception {
        return withAvatar(Session.login(), name);
    }

    /**
     * A user registered with that phone and password logs in with them on this phone, makes an avatar (the first-login
     * notice's create) and gives a name: the main screen.
     */
    static ActivityController<MainActivity> phoneUserWithAvatar(String phone, String password, String name)
            throws Exception {
        Session.registerPhone(phone, password);
        return phoneLoginWithAvatar(phone, password, name);
    }

    /** As phoneUserWithAvatar, for a phone number registered before. */
    static ActivityController<MainActivity> phoneLoginWithAvatar(String phone, String password, String name)
            throws Exception {
        ActivityController<SplashActivity> splash = Session.loginView();
        ActivityController<WePhoneLoginActivity> form = Session.phoneScreen(splash);
        form.get().findViewById(R.id.fragment_phone_register_tologin).performClick();
        idle(300);
        Session.type(form.get(), R.id.fragment_phone_login_mobile, phone);
        Session.type(form.get(), R.id.fragment_phone_login_pwd, password);
        form.get().findViewById(R.id.fragment_phone_login_button_todo).performClick();
        return withAvatar(Session.mainFrom(form, splash), name);
    }

    private static ActivityController<MainActivity> withAvatar(MainActivity first, String name) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof NotifyCreateAvatarDialog;
            }
        }, 20000L);
        ShadowDialog.getLatestDialog().findViewById(R.id.createTextView).performClick();
        final ActivityController<EditorActivity> editor = open(Session.controllerOf(first), EditorActivity.class);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return editor.get().findViewById(R.id.finishButton).isEnabled();
            }
        }, 20000L);
        editor.get().findViewById(R.id.finishButton).performClick();
        ActivityController<EditNameActivity> naming = open(editor, EditNameActivity.class);
        ((EditText) naming.get().findViewById(R.id.editname_edit)).setText(name);
        naming.get().findViewById(R.id.editname_Button).performClick();
        return open(naming, MainActivity.class);
    }

    /** The logged-in user's id. */
    static int me() {
        return Integer.parseInt(WePlayerMgr.getUserPlayer().getAccountId());
    }

    /** Opens the screen of that class the given one starts (waited for), pausing the given one. */
    static <T extends Activity> ActivityController<T> open(ActivityController<?> from, Class<T> cls) throws Exception {
        Intent intent = started(from, cls);
        if (intent == null) {
            throw new AssertionError(cls.getSimpleName() + " did not open");
        }
        from.pause();
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** The next intent the screen starts for that class, waited for; null if none. */
    static Intent started(final ActivityController<?> from, final Class<?> cls) throws Exception {
        final Intent[] found = new Intent[1];
        until(new Callable<Boolean>() {
            public Boolean call() {
                found[0] = AppHost.nextStarted((Activity) from.get(), cls);
                return found[0] != null;
            }
        }, 20000L);
        return found[0];
    }

    /** Ends a screen (finished by the user) and resumes the one under it. */
    static void back(ActivityController<?> screen, ActivityController<?> under) {
        screen.pause().stop().destroy();
        under.resume();
    }

    /** The dialog showing now, or null. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Opens the personal tab and waits until it shows the user's profile. */
    static void personalTab(final ActivityController<MainActivity> main) throws Exception {
        main.get().findViewById(R.id.personal_bottomButton).performClick();
        if (!until(new Callable<Boolean>() {
            public Boolean call() {
                TextView number = (TextView) main.get().findViewById(R.id.person_nienie_id);
                return number != null && number.getText().length() > 0;
            }
        }, 10000L)) {
            throw new AssertionError("the personal tab shows no profile");
        }
    }

    /** The media ids a profile grid shows, in order. */
    static List<Integer> items(GridView grid) {
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            if (item instanceof MediaItemWrapper) {
                ids.add(((MediaItemWrapper) item).getmMediaPopularData().getMedia_id());
            }
        }
        return ids;
    }

    /** The media ids a profile grid shows once it shows that many. */
    static List<Integer> items(final GridView grid, final int count) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return items(grid).size() == count;
            }
        }, 10000L);
        return items(grid);
    }

    /** Whether a toast with that text showed (waited for). */
    static boolean toasted(final String text) throws Exception {
        return until(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(text);
            }
        }, 10000L);
    }

    /** Taps the n-th media of a profile grid. */
    static void tapItem(GridView grid, int n) {
        for (int i = 0, k = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItem(i) instanceof MediaItemWrapper && k++ == n) {
                grid.performItemClick(grid.getChildAt(i - grid.getFirstVisiblePosition()), i, i);
                return;
            }
        }
        throw new AssertionError("no media " + n);
    }

    /** Scrolls a list to its end and pulls it up. */
    static void pullUp(View layout, AbsListView list) throws Exception {
        list.setSelection(list.getAdapter().getCount() - 1);
        idle(300);
        drag(layout, layout.getHeight() - 20, 20);
    }

    /** Scrolls a list to its top and pulls it down. */
    static void pullDown(View layout, AbsListView list) throws Exception {
        list.setSelection(0);
        idle(300);
        drag(layout, 30, layout.getHeight() - 10);
    }

    /** The names of the users a list holds (the search's list), in order. */
    static List<String> users(ListView list) {
        List<String> names = new ArrayList<String>();
        if (list.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof UserDetailData) {
                    names.add(((UserDetailData) item).getUsername());
                }
            }
        }
        return names;
    }

    /** The names of the users a list holds once it holds that many. */
    static List<String> users(final ListView list, final int count) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return users(list).size() == count;
            }
        }, 10000L);
        return users(list);
    }

    /** The row of a list that shows that text. */
    static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.visibleTexts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Types into the search field and presses Enter. */
    static void search(Activity screen, String text) {
        EditText field = (EditText) screen.findViewById(R.id.activity_search_friends_editText);
        field.setText(text);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** The text of a TextView of the screen. */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The invite screen's list of contacts, once it shows rows. */
    static ListView contacts(InviteFriendsActivity invite) throws Exception {
        final ListView list = (ListView) ((ViewGroup) invite.findViewById(R.id.view_find_friends_listview)).getChildAt(0);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() > 0;
            }
        }, 10000L);
        return list;
    }

    /** The visible texts of each row a list shows (its header rows left out). */
    static List<List<String>> rows(ListView list) {
        List<List<String>> rows = new ArrayList<List<String>>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getFirstVisiblePosition() + i >= list.getHeaderViewsCount()) {
                rows.add(AppHost.visibleTexts(list.getChildAt(i)));
            }
        }
        return rows;
    }

    /** The page a pager shows now. */
    static View page(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page in view");
    }

    /**
     * The list screen a screen opened (ListWithTitleActivity): checks its title, waits for its rows, then goes back;
     * returns the rows' texts.
     */
    static List<List<String>> list(ActivityController<?> from, String title) throws Exception {
        ActivityController<ListWithTitleActivity> screen = listScreen(from, title);
        List<List<String>> rows = rows((ListView) screen.get().findViewById(R.id.listView));
        back(screen, from);
        return rows;
    }

    /** The text a list screen a screen opened shows once it found its list empty; it then goes back. */
    static String emptyList(ActivityController<?> from, String title) throws Exception {
        final ActivityController<ListWithTitleActivity> screen = open(from, ListWithTitleActivity.class);
        if (!title.equals(text(screen.get(), R.id.titleTextView))) {
            throw new AssertionError("list title " + text(screen.get(), R.id.titleTextView));
        }
        until(new Callable<Boolean>() {
            public Boolean call() {
                return text(screen.get(), R.id.emptyTextView).length() > 0;
            }
        }, 10000L);
        if (screen.get().findViewById(R.id.listView).getVisibility() == View.VISIBLE) {
            throw new AssertionError("the list shows");
        }
        String empty = text(screen.get(), R.id.emptyTextView);
        back(screen, from);
        return empty;
    }

    /** The list screen a screen opened, with that title, once its rows show. */
    static ActivityController<ListWithTitleActivity> listScreen(ActivityController<?> from, String title)
            throws Exception {
        ActivityController<ListWithTitleActivity> screen = open(from, ListWithTitleActivity.class);
        if (!title.equals(text(screen.get(), R.id.titleTextView))) {
            throw new AssertionError("list title " + text(screen.get(), R.id.titleTextView));
        }
        final ListView list = (ListView) screen.get().findViewById(R.id.listView);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return list.getVisibility() == View.VISIBLE && list.getChildCount() > 0;
            }
        }, 10000L);
        return screen;
    }

    /** Clicks the view showing that text under the root (or its nearest clickable parent); false if none shows it. */
    static boolean click(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            View view = root;
            while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            view.performClick();
            return true;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (click(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A finger drag on the view from one height to another (in the view's coordinates), in steps. */
    static void drag(View view, float fromY, float toY) throws Exception {
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, fromY, 0));
        int steps = 20;
        for (int i = 1; i <= steps; i++) {
            float y = fromY + (toY - fromY) * i / steps;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 16, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + steps * 16 + 16, MotionEvent.ACTION_UP, x, toY, 0));
        idle(600);
    }
}
