/*
 * Checks two push paths after a login through Session. First, the client id the push manager hands
 * the app must end up on the server account of the logged-in user's token. Second, a broadcast on
 * the app's push action must switch the main screen from the personal tab back to the home tab
 * with the plaza selected.
 */
package air.mobi.xy3d.comics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.concurrent.Callable;

import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.server.Accounts;
import com.igexin.sdk.PushManager;

/** Push (the Getui stand-in hands the app its client id; messages arrive as broadcasts). */
@RunWith(AppRunner.class)
public class PushTest {
    @Test
    public void theClientIdFromThePushServiceIsRegisteredForTheUserAtLogin() throws Exception {
        MainActivity main = Session.login();
        final String clientId = PushManager.getInstance().getClientid(main);
        assertNotNull(clientId);
        final Accounts.Account account = Accounts.byToken(WePlayerMgr.getUserData().getToken());
        // The account is fetched once, so each poll reads its clientId field as it stands then.
        // waitFor keeps the app idling for up to 15 s while the registration arrives.
        assertTrue(ServiceSteps.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return clientId.equals(account.clientId);
            }
        }));
    }

    @Test
    public void aPushMessageBringsTheMainScreenBackToTheSquare() throws Exception {
        MainActivity main = Session.login();
        // Switching to the personal tab first means the later home-tab assertion can only pass if
        // the message moves it.
        main.findViewById(R.id.personal_bottomButton).performClick();
        assertFalse(main.findViewById(R.id.home_bottomButton).isSelected());

        // the push service hands the app a message through the broadcast the app registered for
        String appId = main.getPackageManager().getApplicationInfo(main.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("PUSH_APPID");
        // The action is built from the PUSH_APPID value in the manifest metadata, so it matches
        // the broadcast the app registered for. The "action" and "payload" extras carry the
        // message.
        Intent message = new Intent("com.igexin.sdk.action." + appId);
        message.putExtra("action", 10001);
        message.putExtra("payload", "{\"text\":\"Someone liked your comic\"}".getBytes("UTF-8"));
        main.sendBroadcast(message);
        // Gives the broadcast 500 ms to be delivered and handled before the tab states are read.
        Session.idle(500L);
        assertTrue(main.findViewById(R.id.home_bottomButton).isSelected());
        assertFalse(main.findViewById(R.id.personal_bottomButton).isSelected());
        assertTrue(main.findViewById(R.id.plazaRelativelayout).isSelected());
    }
}
