/*
 * Drives the app's first launch under Robolectric against the stub ComicsServer from AppHost, with
 * storage mounted before each test. start() builds SplashActivity through setup() and requires,
 * within 60000 ms, that either the guide or the login buttons show. closeGuide() backs out of the
 * guide and then requires the login buttons within 10000 ms; four of the five tests chain the two.
 * The tests check what a first start leaves behind (copied resources, the fetched config, the
 * guide flag), the served agreement page, a start with the server stopped and the back press on
 * the splash.
 */
package air.mobi.xy3d.comics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import air.mobi.xy3d.comics.db.ComicsDBMgr;
import air.mobi.xy3d.comics.event.DownloadConfigFileEventMsg;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.file.WeFileManager;
import air.mobi.xy3d.comics.helper.FileHelper;
import air.mobi.xy3d.comics.helper.SharedSettingUtil;
import air.mobi.xy3d.comics.login.LoginStatus;
import air.mobi.xy3d.comics.login.SplashUIController;
import air.mobi.xy3d.comics.server.ComicsServer;
import air.mobi.xy3d.comics.view.custom.AgreementWebViewDialog;

/** The first start on a fresh install, up to the login view. */
@RunWith(AppRunner.class)
public class FirstStartTest {
    /**
     * The stub server is kept in a field so a test can stop it before the app starts.
     */
    private ComicsServer server;

    @Before
    public void setUp() throws Exception {
        // Setting the START_LOG environment variable sends Robolectric's captured Android log to
        // standard output.
        if (System.getenv("START_LOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        server = AppHost.server();
        AppHost.mountStorage();
    }

    /**
     * Returns the controller rather than the activity, so callers can reach the same activity
     * again through get(); the assertion fails the test if neither the guide nor the buttons show
     * within the limit.
     */
    private static ActivityController<SplashActivity> start() throws Exception {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        final SplashActivity splash = controller.get();
        assertTrue("the guide or the login buttons show", AppHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return AppHost.guide() != null || AppHost.loginButtonsShow(splash);
            }
        }, 60000L));
        return controller;
    }

    private static void closeGuide(final SplashActivity splash) throws Exception {
        // The guide is closed by its own back press, the way a user leaves it, and the login
        // buttons must then show.
        AppHost.guide().onBackPressed();
        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return AppHost.loginButtonsShow(splash);
            }
        }, 10000L));
    }

    /** Takes the config download's outcome off the app's event bus. */
    public static class ConfigOutcome {
        /**
         * Volatile so a write made during the bus's delivery is seen by the test's later read; it
         * stays null if no config event arrives, which fails the equality check.
         */
        volatile EventID id;

        /**
         * EventBus finds this handler by its onEventMainThread name. Only the last event's id is
         * kept, so a later event would overwrite an earlier one.
         */
        public void onEventMainThread(DownloadConfigFileEventMsg event) {
            id = event.id;
        }
    }

    @Test
    public void firstStartFillsTheResourcesFetchesTheConfigAndShowsTheGuide() throws Exception {
        ConfigOutcome outcome = new ConfigOutcome();
        // Registered before start() and unregistered right after it, so only config events posted
        // during the start are recorded.
        EventBus.getDefault().register(outcome);
        start();
        EventBus.getDefault().unregister(outcome);
        assertEquals(EventID.DOWNLOAD_CONFIG_FILE_SUCCESS, outcome.id);
        // The resource copy is waited on separately, for up to 30000 ms, because start() only
        // waited for the view.
        assertTrue("the bundled resources are copied", AppHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return LoginStatus.isDBCreateComplete();
            }
        }, 30000L));
        assertNotNull("a bundled resource is in the resource database",
                ComicsDBMgr.getInstance().getResource("descriptionnew.json"));
        assertTrue("the preset friends' avatars are written",
                new File(FileHelper.getInstance().getRealPath("Users/33/avatar.json")).exists());
        // A base URL built from the stub server's root shows that the downloaded config is in use.
        // The server-down test checks for SERVER_IP instead of SERVER_PREFIX.
        assertEquals(ComicsServer.ROOT + "/api", WeFileManager.getInstance().getconfig().getBaseURLString());
        assertTrue(SharedSettingUtil.getString("config").contains("SERVER_PREFIX"));
        assertNotNull("the guide shows on the first login view", AppHost.guide());
    }

    @Test
    public void closingTheGuideShowsTheFourLoginButtonsAndASecondStartSkipsIt() throws Exception {
        // The controller is kept so that the same activity can be checked again after the second
        // showLoginView call.
        ActivityController<SplashActivity> first = start();
        closeGuide(first.get());
        // Each of the four platform buttons must be visible once the guide is gone.
        for (int id : new int[] { R.id.splarsh_login_qq, R.id.splarsh_login_sina, R.id.splarsh_login_cell,
                R.id.splarsh_login_weixin }) {
            assertEquals(View.VISIBLE, first.get().findViewById(id).getVisibility());
        }
        assertTrue("the guide is marked as seen", LoginStatus.getGuide());
        // a later start reaches the login view through the same call, which now skips the guide
        SplashUIController.getInstance().showLoginView();
        assertNull(AppHost.guide());
        assertTrue(AppHost.loginButtonsShow(first.get()));
    }

    @Test
    public void theAgreementButtonOpensTheServedAgreementPage() throws Exception {
        SplashActivity splash = start().get();
        closeGuide(splash);
        splash.findViewById(R.id.splash_account_service).performClick();
        // The condition never holds and the result is ignored, so this serves only as a pause,
        // bounded by the 200 ms limit, for the click's work to run.
        AppHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return false;
            }
        }, 200L);
        // The click must have opened the agreement dialog as the latest dialog. The URL its
        // WebView last loaded is trimmed before it is compared.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AgreementWebViewDialog);
        WebView page = (WebView) dialog.findViewById(R.id.agreement_team);
        String url = shadowOf(page).getLastLoadedUrl().trim();
        assertEquals(ComicsServer.ROOT + "/wap/aboutservice.html", url);
        // A real HTTP request to that URL shows the stub server serves the page, not only that the
        // app asked for it.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

    @Test
    public void withTheServerDownTheStartStillReachesTheLoginView() throws Exception {
        // With the server stopped before the first start, the config download cannot succeed, yet
        // the login view must still be reached.
        server.stop();
        SplashActivity splash = start().get();
        closeGuide(splash);
        assertTrue(AppHost.loginButtonsShow(splash));
        assertTrue("the bundled config stands in", SharedSettingUtil.getString("config").contains("SERVER_IP"));
    }

    @Test
    public void theFirstBackPressOnTheSplashOnlyWarns() throws Exception {
        SplashActivity splash = start().get();
        closeGuide(splash);
        // A single back press must only show the quit toast, and the activity must not be
        // finishing.
        splash.onBackPressed();
        assertEquals(splash.getString(R.string.quit_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(splash.isFinishing());
    }
}
