/*
 * Checks that the app tests the network each time a connectivity broadcast arrives, posts
 * NETWORK_OK or NETWORK_BAD on the default EventBus, and that Util.isNetworkAvailable then reports
 * that result. An Outcomes subscriber keeps only those two ids, in arrival order, and its waitFor
 * polls until enough have come. The second test replaces the test server's netcheck.json handler
 * so the check fails. It then checks that the settings rows only toast the no-net message.
 */
package air.mobi.xy3d.comics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.EventMsg;
import air.mobi.xy3d.comics.helper.Util;
import air.mobi.xy3d.comics.server.ComicsServer;
import de.greenrobot.event.EventBus;

/** The net check (netcheck.json) and the network state the screens read. */
@RunWith(AppRunner.class)
public class NetCheckTest {
    /** Takes the net check outcomes off the app's event bus. */
    public static class Outcomes {
        /**
         * Filled on the main thread in arrival order; tests read entries by index only after
         * waitFor has seen that many.
         */
        final List<EventID> ids = new ArrayList<EventID>();

        /**
         * EventBus delivers every EventMsg here, so the filter keeps other app events from
         * shifting the indexes the tests read.
         */
        public void onEventMainThread(EventMsg event) {
            if (event.id == EventID.NETWORK_OK || event.id == EventID.NETWORK_BAD) {
                ids.add(event.id);
            }
        }

        /**
         * Uses ">=" so an extra outcome arriving early does not make the wait fail; returns false
         * only if ServiceSteps.waitFor gives up first.
         */
        boolean waitFor(final int count) throws Exception {
            return ServiceSteps.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return ids.size() >= count;
                }
            });
        }
    }

    /** The connectivity broadcast the system sends (and, as a sticky one, when the app registers for it). */
    private static void connectivityChanges() {
        // Sent through the application context, so any receiver the app registered for
        // CONNECTIVITY_ACTION gets it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void theConnectivityBroadcastAtTheStartAndEachLaterChangeCheckTheNetwork() throws Exception {
        Outcomes outcomes = new Outcomes();
        // Registered before the broadcast and the login, so the first check's outcome cannot be
        // posted before anyone listens.
        EventBus.getDefault().register(outcomes);
        // Sent before login, as the broadcast delivered when the app registers for it, which the
        // test expects to start the first check.
        connectivityChanges();
        MainActivity main = Session.login();
        // The default server answers netcheck.json normally, so the first outcome must be
        // NETWORK_OK.
        assertTrue(outcomes.waitFor(1));
        assertEquals(EventID.NETWORK_OK, outcomes.ids.get(0));
        assertTrue(Util.isNetworkAvailable(main));

        // A later broadcast must start a fresh check: the count rises to 2 and the new outcome
        // sits at index 1.
        connectivityChanges();
        assertTrue(outcomes.waitFor(2));
        assertEquals(EventID.NETWORK_OK, outcomes.ids.get(1));
    }

    @Test
    public void aFailingCheckTurnsTheScreensOffline() throws Exception {
        // The settings screen is opened while the network still checks out, before listening
        // starts and before the handler is replaced.
        SettingActivity settings = Session.settings(Session.login()).get();
        Outcomes outcomes = new Outcomes();
        EventBus.getDefault().register(outcomes);
        // the phone's network now ends at a hotspot's sign-in page, which answers every request
        AppHost.server().on(ComicsServer.API + "netcheck.json", new ComicsServer.Handler() {
            // Every netcheck.json request now gets an HTML page in place of the reply the check
            // expects, as a captive portal would send.
            public ComicsServer.Reply handle(ComicsServer.Request request) {
                return ComicsServer.Reply.text("text/html; charset=utf-8", "<html><body>Sign in to use the Wi-Fi</body></html>");
            }
        });
        connectivityChanges();
        assertTrue(outcomes.waitFor(1));
        assertEquals(EventID.NETWORK_BAD, outcomes.ids.get(0));
        // The device's connectivity is unchanged, so the false here comes from the failed check
        // alone.
        assertFalse(Util.isNetworkAvailable(settings));

        for (int row : new int[] { R.id.settings_feedback_linearlayout, R.id.settings_button_update,
                R.id.settings_weibo_bind_button }) {
            // Cleared per row, so the assertion below reads this row's toast and not one left by
            // the row before.
            ShadowToast.reset();
            settings.findViewById(row).performClick();
            assertEquals(settings.getString(R.string.no_net_toast), ShadowToast.getTextOfLatestToast());
        }
        // Gives any delayed UI time to run, then no popup and an unchanged bind label show the
        // Weibo bind never started.
        Session.idle(500L);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        assertEquals(settings.getString(R.string.bind),
                ((Button) settings.findViewById(R.id.settings_weibo_bind_button)).getText().toString());
    }
}
