/*
 * Drives the splash start under Robolectric while the server from AppHost offers a release that
 * changes two login images, and checks each answer to the UpdateDialog it brings up. Every test
 * starts from ServiceSteps.installedBefore, publishes release() through ResourceApi, starts the
 * splash with Session.start, waits for the dialog in offer(), clicks update_update or
 * update_cancle, then goes on to the main screen with Session.mainFrom. Afterwards it compares the
 * resource bytes and versions in ComicsDBMgr, the stored "resource_timeVersion" setting and the
 * logged-in player against what the chosen path leaves.
 */
package air.mobi.xy3d.comics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import air.mobi.xy3d.comics.db.ComicsDBMgr;
import air.mobi.xy3d.comics.helper.SharedSettingUtil;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.server.ComicsServer;
import air.mobi.xy3d.comics.server.ResourceApi;
import air.mobi.xy3d.comics.view.custom.UpdateDialog;

/** The resource update offered at the start when the server has a newer release. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdateTest {
    /**
     * Ids under which ComicsDBMgr stores the two images; the failing-download test also puts them
     * after ResourceApi.FOLDER to name the path the server answers.
     */
    private static final String BUTTON = "ComicImgs/Login/login-qq@2x.png";
    private static final String TIP = "ComicImgs/Login/tip@2x.png";

    @Test
    public void acceptingTheUpdateDownloadsTheChangedResourcesThenLogsIn() throws Exception {
        // The returned token is compared at the end with the logged-in user's token, so accepting
        // the update must keep the same session.
        String token = ServiceSteps.installedBefore();
        // Read before the release is published so the later check can require exactly one step up:
        // a version of 3 here must read 4 after the update.
        int buttonVersion = version(BUTTON);
        Map<String, byte[]> release = release();
        ResourceApi.publish(AppHost.server(), release);

        ActivityController<SplashActivity> splash = Session.start();
        offer().findViewById(R.id.update_update).performClick();
        assertTrue(ServiceSteps.toasted(splash.get(), R.string.update_suc));
        Session.mainFrom(splash);
        // A maximum of 2 matches the two entries in release().
        assertEquals(2, ((ProgressBar) splash.get().findViewById(R.id.splarsh_update_progressBar)).getMax());
        assertArrayEquals(release.get(BUTTON), ComicsDBMgr.getInstance().getResource(BUTTON));
        assertArrayEquals(release.get(TIP), ComicsDBMgr.getInstance().getResource(TIP));
        assertEquals(buttonVersion + 1, version(BUTTON));
        // Only a successful update moves the recorded release from "1" to "2"; the decline and
        // failure tests both expect "1".
        assertEquals("the release is recorded", "2", SharedSettingUtil.getString("resource_timeVersion"));
        assertEquals(token, WePlayerMgr.getUserData().getToken());
        assertEquals("Ann", WePlayerMgr.getUserPlayer().getName());
    }

    @Test
    public void decliningTheUpdateLogsInAtOnceAndKeepsTheResources() throws Exception {
        ServiceSteps.installedBefore();
        // Captured before publishing so the check after login shows that declining left the stored
        // bytes untouched.
        byte[] button = ComicsDBMgr.getInstance().getResource(BUTTON);
        ResourceApi.publish(AppHost.server(), release());

        ActivityController<SplashActivity> splash = Session.start();
        offer().findViewById(R.id.update_cancle).performClick();
        Session.mainFrom(splash);
        assertArrayEquals(button, ComicsDBMgr.getInstance().getResource(BUTTON));
        assertEquals("offered again at the next start", "1", SharedSettingUtil.getString("resource_timeVersion"));
        assertEquals("Ann", WePlayerMgr.getUserPlayer().getName());
    }

    @Test
    public void aDownloadThatFailsItsMd5CheckLeavesEveryResourceAsItWasAndStillLogsIn() throws Exception {
        ServiceSteps.installedBefore();
        byte[] button = ComicsDBMgr.getInstance().getResource(BUTTON);
        byte[] tip = ComicsDBMgr.getInstance().getResource(TIP);
        ComicsServer server = AppHost.server();
        ResourceApi.publish(server, release());
        // the tip's file arrives damaged on the way (other bytes than the index's md5 names)
        server.on(ResourceApi.FOLDER + TIP, new ComicsServer.Handler() {
            public ComicsServer.Reply handle(ComicsServer.Request request) {
                return new ComicsServer.Reply(200, "application/octet-stream", ServiceSteps.png(Color.BLACK));
            }
        });

        ActivityController<SplashActivity> splash = Session.start();
        offer().findViewById(R.id.update_update).performClick();
        assertTrue(ServiceSteps.toasted(splash.get(), R.string.update_fail));
        Session.mainFrom(splash);
        assertArrayEquals(button, ComicsDBMgr.getInstance().getResource(BUTTON));
        assertArrayEquals(tip, ComicsDBMgr.getInstance().getResource(TIP));
        assertEquals("1", SharedSettingUtil.getString("resource_timeVersion"));
        assertEquals("Ann", WePlayerMgr.getUserPlayer().getName());
    }

    /** A release that changes two images. */
    private static Map<String, byte[]> release() {
        // A LinkedHashMap keeps BUTTON ahead of TIP, so any iteration over the release sees them
        // in that order.
        Map<String, byte[]> release = new LinkedHashMap<String, byte[]>();
        release.put(BUTTON, ServiceSteps.png(Color.BLUE));
        release.put(TIP, ServiceSteps.png(Color.GREEN));
        return release;
    }

    @SuppressWarnings("unchecked")
    private static int version(String id) {
        // The first entry of getAllVerMd5() is read as a map from resource id to version; an id
        // with no entry gives null, and unboxing it to int throws NullPointerException.
        return ((Map<String, Integer>) ComicsDBMgr.getInstance().getAllVerMd5().get(0)).get(id);
    }

    private static Dialog offer() throws Exception {
        // Waits through AppHost.idleUntil with a limit of 60000L until the latest dialog is a
        // showing UpdateDialog, failing with the message if it never is.
        assertTrue("the update is offered", AppHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog instanceof UpdateDialog && dialog.isShowing();
            }
        }, 60000L));
        return ShadowDialog.getLatestDialog();
    }
}
