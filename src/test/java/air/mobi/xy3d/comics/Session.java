package air.mobi.xy3d.comics;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import air.mobi.xy3d.comics.player.Player;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.server.Accounts;
import air.mobi.xy3d.comics.server.ComicsServer;
import air.mobi.xy3d.comics.sns.SnsMgr;

/**
 * Test support: the app started as a user starts it, logged in, on the main screen.
 * A second, different user: {@link #signOut} the first, then {@link #loginFrom} the splash it returns with another
 * platform's button (R.id.splarsh_login_sina; the same button logs the same platform user in again).
 * A new user has no avatar yet: the app shows its create-avatar prompt (NotifyCreateAvatarDialog) once logged in.
 */
public final class Session {
    private Session() {
    }

    /** Starts the app and logs a new user in through the QQ button; returns the main screen. */
    public static MainActivity login() throws Exception {
        return login(R.id.splarsh_login_qq);
    }

    /** As login(), through the given login button of the splash (QQ or Weibo). */
    public static MainActivity login(int button) throws Exception {
        return loginFrom(loginView(), button);
    }

    /** Starts the app (server up, storage mounted) and waits for the login buttons, closing the guide. */
    public static ActivityController<SplashActivity> loginView() throws Exception {
        ActivityController<SplashActivity> splash = start();
        showsLoginView(splash.get());
        return splash;
    }

    /** Starts the app as its launcher icon does: the server replacement up, the phone's storage mounted. */
    public static ActivityController<SplashActivity> start() throws Exception {
        if (System.getenv("START_LOG") != null) {
            ShadowLog.stream = System.out;
        }
        AppHost.server();
        AppHost.mountStorage();
        return Robolectric.buildActivity(SplashActivity.class).setup();
    }

    /** Waits until the splash shows its login buttons, closing the guide on the way. */
    public static void showsLoginView(final SplashActivity splash) throws Exception {
        if (!AppHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return AppHost.guide() != null || AppHost.loginButtonsShow(splash);
            }
        }, 60000L)) {
            throw new AssertionError("no login view");
        }
        if (AppHost.guide() != null) {
            AppHost.guide().onBackPressed();
            AppHost.idleUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return AppHost.loginButtonsShow(splash);
                }
            }, 10000L);
        }
    }

    /** Clicks a login button on the splash and returns the main screen it opens. */
    public static MainActivity loginFrom(ActivityController<SplashActivity> splash, int button) throws Exception {
        splash.get().findViewById(button).performClick();
        return mainFrom(splash);
    }

    /**
     * Waits for one of these screens to open the main screen, starts it and ends the given screens (finished by
     * then, as on a phone).
     */
    public static MainActivity mainFrom(ActivityController<?>... from) throws Exception {
        Intent main = started(MainActivity.class, 60000L, from);
        if (main == null) {
            throw new AssertionError("the main screen did not open");
        }
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, main).setup();
        controllers.put(activity.get(), activity);
        for (ActivityController<?> screen : from) {
            end(screen);
        }
        // the user's avatar is looked up in the background (a new user is then asked to make one)
        AppHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                Player user = WePlayerMgr.getUserPlayer();
                return user != null && user.getM_avatarModel() != null;
            }
        }, 10000L);
        return activity.get();
    }

    /** Opens a screen that the given one starts, when it starts it (within the time); null if it does not. */
    public static <T extends Activity> ActivityController<T> open(Class<T> cls, ActivityController<?> from)
            throws Exception {
        Intent intent = started(cls, 10000L, from);
        if (intent == null) {
            return null;
        }
        pause(from);
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** From the main screen through the personal tab's settings button, as a user goes to the settings. */
    public static ActivityController<SettingActivity> settings(MainActivity main) throws Exception {
        main.findViewById(R.id.personal_bottomButton).performClick();
        main.findViewById(R.id.person_setting).performClick();
        ActivityController<SettingActivity> settings = open(SettingActivity.class, controllerOf(main));
        if (settings == null) {
            throw new AssertionError("the settings did not open");
        }
        return settings;
    }

    /**
     * Signs the user out from the settings (logout, confirmed) and returns the splash the app restarts with, once it
     * shows the login buttons.
     */
    public static ActivityController<SplashActivity> signOut(MainActivity main) throws Exception {
        ActivityController<SettingActivity> settings = settings(main);
        settings.get().findViewById(R.id.setting_logoutButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_update).performClick();
        ActivityController<SplashActivity> splash = open(SplashActivity.class, settings);
        if (splash == null) {
            throw new AssertionError("the splash did not come back");
        }
        end(settings);
        end(controllerOf(main));
        showsLoginView(splash.get());
        return splash;
    }

    /** Clicks the splash's phone button and opens the phone screen (its register form). */
    public static ActivityController<WePhoneLoginActivity> phoneScreen(ActivityController<SplashActivity> splash)
            throws Exception {
        splash.get().findViewById(R.id.splarsh_login_cell).performClick();
        return open(WePhoneLoginActivity.class, splash);
    }

    /** The code the server last texted to that phone number. */
    public static String codeFor(String phone) {
        return Accounts.lastCode(SnsMgr.inst().exclusiveStr(phone, true));
    }

    /** Registers a phone number with a password as the app on some other phone does; returns the token. */
    public static String registerPhone(String phone, String password) throws Exception {
        Map<String, String> form = new HashMap<String, String>();
        form.put("type", "mobile");
        form.put("mobile", SnsMgr.inst().exclusiveStr(phone, true));
        form.put("status", "0");
        post("/api/yp_tplsend.json", form);
        form.clear();
        form.put("type", "mobile");
        form.put("uid", SnsMgr.inst().exclusiveStr(phone, true));
        form.put("pwd", SnsMgr.inst().exclusiveStr(password, false));
        form.put("code", codeFor(phone));
        return post("/api/newregister.json", form).getString("token");
    }

    /** Types into a text field as a user does. */
    public static void type(Activity screen, int id, String text) {
        EditText field = (EditText) screen.findViewById(id);
        field.setText(text);
    }

    /** Idles the app for a while (its threads and replies keep going). */
    public static void idle(long ms) throws Exception {
        AppHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return false;
            }
        }, ms);
    }

    /**
     * Posts a form to the server replacement as the app (on some other phone) does; returns the reply. Sets up users
     * a test needs before its own start.
     */
    public static JSONObject post(String path, Map<String, String> form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : form.entrySet()) {
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(field.getValue(), "UTF-8"));
        }
        AppHost.server();
        HttpURLConnection connection = (HttpURLConnection) new URL(ComicsServer.ROOT + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        OutputStream out = connection.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) != -1; ) {
            reply.write(chunk, 0, n);
        }
        in.close();
        connection.disconnect();
        return new JSONObject(reply.toString("UTF-8"));
    }

    private static final Map<Activity, ActivityController<?>> controllers = new WeakHashMap<Activity, ActivityController<?>>();

    /** The controller of a main screen this class opened (to drive its life cycle). */
    public static ActivityController<?> controllerOf(Activity activity) {
        return controllers.get(activity);
    }

    private static final Set<Activity> paused = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    private static void pause(ActivityController<?> screen) {
        if (paused.add((Activity) screen.get())) {
            screen.pause();
        }
    }

    /** Ends a screen that is gone (finished, or left behind by a restart) as the system does. */
    private static void end(ActivityController<?> screen) {
        pause(screen);
        screen.stop().destroy();
    }

    /** The next intent one of the screens starts for that class, waited for; null if none within the time. */
    private static Intent started(final Class<? extends Activity> cls, long timeoutMs,
                                  final ActivityController<?>... from) throws Exception {
        final Intent[] found = new Intent[1];
        AppHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                for (ActivityController<?> screen : from) {
                    if (found[0] == null) {
                        found[0] = AppHost.nextStarted((Activity) screen.get(), cls);
                    }
                }
                return found[0] != null;
            }
        }, timeoutMs);
        return found[0];
    }
}
