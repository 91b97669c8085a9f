package air.mobi.xy3d.comics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;

import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.server.Accounts;

/** Issue 5: log in, register, stay logged in, sign out. */
@RunWith(AppRunner.class)
public class LoginTest {
    @Test
    public void theQqButtonLogsANewUserInToTheMainScreen() throws Exception {
        MainActivity main = Session.login();
        assertNotNull(main);
        String token = WePlayerMgr.getUserData().getToken();
        Accounts.Account account = Accounts.byToken(token);
        assertEquals(account.id, WePlayerMgr.getUserPlayer().getAccountId());
        AppHost.idleUntil(new java.util.concurrent.Callable<Boolean>() { public Boolean call() { return false; } }, 3000L);
        System.out.println("PROBE model=" + WePlayerMgr.getUserPlayer().getM_avatarModel() + " data=" + WePlayerMgr.getUserPlayer().getAvatarData()
            + " dialog=" + org.robolectric.shadows.ShadowDialog.getLatestDialog() + " current=" + CommicApplication.getsCurrentActivity());
    }
}
