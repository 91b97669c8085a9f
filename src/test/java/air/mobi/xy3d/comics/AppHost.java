package air.mobi.xy3d.comics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import air.mobi.xy3d.comics.server.ComicsServer;
import air.mobi.xy3d.comics.view.custom.GuideDialog;

/** The host's part for the start and the tests: the server replacement, a mounted phone storage, idling. */
public final class AppHost {
    private static ComicsServer server;

    private AppHost() {
    }

    /**
     * The server replacement, fresh for each test's process (sandbox); the one a former sandbox started is stopped first.
     * It listens on the port the bundled config names; while another JVM holds that port, it takes a free one and this
     * JVM's HTTP clients reach it there through a proxy setting.
     */
    public static synchronized ComicsServer server() throws Exception {
        if (server == null) {
            Object former = System.getProperties().get(ComicsServer.class.getName());
            if (former != null) {
                former.getClass().getMethod("stop").invoke(former);
            }
            server = new ComicsServer();
            try {
                server.start();
            } catch (BindException e) {
                server.start(0);
            }
            final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.port()));
            final boolean moved = server.port() != ComicsServer.PORT;
            ProxySelector.setDefault(new ProxySelector() {
                public List<Proxy> select(URI uri) {
                    return Collections.singletonList(moved && uri.getPort() == ComicsServer.PORT ? proxy : Proxy.NO_PROXY);
                }

                public void connectFailed(URI uri, SocketAddress address, IOException failure) {
                }
            });
            System.getProperties().put(ComicsServer.class.getName(), server);
        }
        return server;
    }

    /** External storage mounted with room to spare, as on a phone. */
    public static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        ShadowStatFs.registerStats(root, 100000, 50000, 50000);
    }

    /** Idles the main looper while the app's own threads work, until the condition holds or the time is up. */
    public static boolean idleUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** The next screen of that class the activity has started (its intent; other starts are passed over), or null. */
    public static Intent nextStarted(Activity from, Class<?> cls) {
        for (Intent next = shadowOf(from).getNextStartedActivity(); next != null;
             next = shadowOf(from).getNextStartedActivity()) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                return next;
            }
        }
        return null;
    }

    /** The first-start guide, while it shows. */
    public static Dialog guide() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof GuideDialog && dialog.isShowing() ? dialog : null;
    }

    /** Whether the splash shows its login buttons. */
    public static boolean loginButtonsShow(Activity splash) {
        View buttons = splash.findViewById(R.id.splarsh_loginButtonLayoutcontainer);
        return buttons != null && buttons.getVisibility() == View.VISIBLE;
    }

    /** Runs the main looper with its clock going (the app posts delayed work) until the condition holds. */
    public static boolean runUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (Boolean.TRUE.equals(condition.call())) {
                return true;
            }
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** The texts of the visible TextViews (buttons included) under a view. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the window's view (the dialog's when one shows) into a PNG. */
    public static File screenshot(Activity activity, Dialog dialog, String name) throws Exception {
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
        int w = Math.max(root.getWidth(), 1);
        int h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }
}
