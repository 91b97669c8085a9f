package air.mobi.xy3d.comics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.server.Accounts;
import air.mobi.xy3d.comics.server.ComicsServer;
import air.mobi.xy3d.comics.server.Media;

/**
 * Test support for the square: other users and their media on the server, the square's list and the media viewer,
 * waiting with the clock running.
 */
final class SquareSteps {
    private SquareSteps() {
    }

    /** Runs the main looper with its clock going until the condition holds. */
    static boolean until(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            step(20L);
            if (Boolean.TRUE.equals(condition.call())) {
                return true;
            }
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /**
     * Moves the main looper's clock on by ms, running what falls due. A bounded number of tasks: an animation that
     * never ends (a spinner left running) keeps posting frames and would hold the looper's own idleFor forever.
     */
    private static void step(long ms) {
        ShadowPausedLooper main = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        long target = SystemClock.uptimeMillis() + ms;
        for (int n = 0; n < 300; n++) {
            Duration next = main.getNextScheduledTaskTime();
            if (next.isZero() || next.toMillis() > target) {
                break;
            }
            main.runOneTask();
        }
        if (SystemClock.uptimeMillis() < target) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(target - SystemClock.uptimeMillis()));
        }
    }

    static void idle(long ms) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return false;
            }
        }, ms);
    }

    /** Opens the square page of the home tab and waits for its list to show that many rows (the banner included). */
    static RecyclerView square(MainActivity main, final int rows) throws Exception {
        main.findViewById(R.id.plazaRelativelayout).performClick();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.squareRecyclerView)
                .findViewById(R.id.recyclerView);
        if (!until(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() == rows;
            }
        }, 20000L)) {
            throw new AssertionError("the square shows " + list.getAdapter().getItemCount() + " rows, not " + rows);
        }
        return list;
    }

    /** Scrolls the list until a row shows and returns the row's view. */
    static View row(final RecyclerView list, final int position) throws Exception {
        list.scrollToPosition(position);
        for (int i = 0; i < 50 && list.findViewHolderForAdapterPosition(position) == null; i++) {
            idle(50L);
            if (list.findViewHolderForAdapterPosition(position) == null && list.getChildCount() > 0) {
                int first = list.getChildAdapterPosition(list.getChildAt(0));
                list.scrollBy(0, (first > position ? -1 : 1) * list.getHeight() / 3);
            }
        }
        if (list.findViewHolderForAdapterPosition(position) == null) {
            throw new AssertionError("no row " + position + " of " + list.getAdapter().getItemCount());
        }
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Drags a finger over a pull-to-load frame: dy > 0 pulls down (reload), dy < 0 pulls up (next page). */
    static void pull(ViewGroup frame, float dy) {
        long t = SystemClock.uptimeMillis();
        float x = frame.getWidth() / 2f;
        float y = frame.getHeight() / 2f;
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        }
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /** Opens the screen the given one starts (of that class) as the system does; fails if it starts none. */
    static <T extends Activity> ActivityController<T> open(final Class<T> cls, final ActivityController<?> from)
            throws Exception {
        final Intent[] found = new Intent[1];
        until(new Callable<Boolean>() {
            public Boolean call() {
                found[0] = AppHost.nextStarted((Activity) from.get(), cls);
                return found[0] != null;
            }
        }, 10000L);
        if (found[0] == null) {
            throw new AssertionError(cls.getSimpleName() + " did not open");
        }
        from.pause();
        return Robolectric.buildActivity(cls, found[0]).setup();
    }

    /** Leaves a screen with its back button, back to the one under it. */
    static void back(ActivityController<?> screen, ActivityController<?> under, int backButton) throws Exception {
        ((Activity) screen.get()).findViewById(backButton).performClick();
        screen.pause();
        under.resume();
        screen.stop().destroy();
    }

    /** Opens an item of the square (at that row, once the square shows rows rows) in the media viewer. */
    static ActivityController<MediaViewerActivity> viewer(MainActivity main, int rows, int row) throws Exception {
        row(square(main, rows), row).findViewById(R.id.imageView).performClick();
        final ActivityController<MediaViewerActivity> viewer = open(MediaViewerActivity.class,
                Session.controllerOf(main));
        if (!until(new Callable<Boolean>() {
            public Boolean call() {
                return viewer.get().findViewById(R.id.containerScrollView).getVisibility() == View.VISIBLE
                        || viewer.get().findViewById(R.id.emptyContainer).getVisibility() == View.VISIBLE;
            }
        }, 10000L)) {
            throw new AssertionError("the media viewer shows nothing");
        }
        return viewer;
    }

    /** Types into the input dialog that shows and sends the text. */
    static void write(String text) {
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.inputEdit)).setText(text);
        input.findViewById(R.id.inputButton).performClick();
    }

    /** Taps the text of a comment line of a media cell (as a reply to it, or to delete one's own). */
    static void tapComment(ViewGroup comments, String text) {
        for (int i = 0; i < comments.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) comments.getChildAt(i);
            TextView line = (TextView) row.getChildAt(row.getChildCount() - 1);
            Spanned spanned = (Spanned) line.getText();
            if (spanned.toString().endsWith(" : " + text)) {
                ClickableSpan[] spans = spanned.getSpans(spanned.length() - 1, spanned.length(), ClickableSpan.class);
                spans[0].onClick(line);
                return;
            }
        }
        throw new AssertionError("no comment line " + text);
    }

    /** The texts of a media cell's comment lines. */
    static List<String> commentLines(ViewGroup comments) {
        List<String> lines = new ArrayList<String>();
        for (int i = 0; i < comments.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) comments.getChildAt(i);
            lines.add(((TextView) row.getChildAt(row.getChildCount() - 1)).getText().toString());
        }
        return lines;
    }

    /**
     * The server is busy for a while (it answers one request at a time): from its return, what the app sends waits
     * that long.
     */
    static void slowNetwork(final long ms) throws Exception {
        final CountDownLatch busy = new CountDownLatch(1);
        AppHost.server().on("/busy", new ComicsServer.Handler() {
            public ComicsServer.Reply handle(ComicsServer.Request request) throws Exception {
                busy.countDown();
                Thread.sleep(ms);
                return ComicsServer.Reply.text("text/plain", "");
            }
        });
        new Thread() {
            public void run() {
                try {
                    new URL(ComicsServer.ROOT + "/busy").openStream().close();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }.start();
        busy.await();
    }

    /** A user who signed up on another phone (through QQ); returns the token. */
    static String user(String uid, String name) throws Exception {
        Map<String, String> form = new HashMap<String, String>();
        form.put("type", "qq");
        form.put("uid", uid);
        form.put("snsname", name);
        form.put("pwd", "{\"accessToken\":\"t" + uid + "\",\"expirationDate\":\"2592000\",\"pf\":\"QZone\","
                + "\"openid\":\"" + uid + "\"}");
        return Session.post("/api/newregister.json", form).getString("token");
    }

    static int idOf(String token) {
        return Integer.parseInt(Accounts.byToken(token).id);
    }

    /** The user logged in on this phone. */
    static int me() {
        return Integer.parseInt(WePlayerMgr.getUserPlayer().getAccountId());
    }

    /** A public item of that user, with a one-colour image. */
    static Media.Item post(int userId, String caption, int rgb) throws Exception {
        Accounts.Account account = Accounts.byId(String.valueOf(userId));
        return Media.add(userId, account.name, caption, "", true, png(rgb));
    }

    static byte[] png(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(64, 47, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 47; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** What another user's app posts (with their token). */
    static JSONObject as(String token, String path, String... keysAndValues) throws Exception {
        Map<String, String> form = new HashMap<String, String>();
        form.put("token", token);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return Session.post("/social/" + path, form);
    }
}
