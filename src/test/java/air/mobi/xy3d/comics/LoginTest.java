/*
 * Tests log-in through the social platform buttons, log-in with a token kept from an earlier
 * session, and sign-out, all against the stub server. Session drives the screens, and Accounts
 * reads the server's account records, so the app's user can be matched to an account by its token.
 * Platform behaviour is shaped through ShareSDK objects and Robolectric shadows: a listener that
 * reports every outcome as a cancel or an error, and an installed package for WeChat. A stored
 * token is set up by saving user data before Session.start(), so the app finds the token at
 * launch.
 */
package air.mobi.xy3d.comics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import air.mobi.xy3d.comics.login.LoginStatus;
import air.mobi.xy3d.comics.player.Player;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.server.Accounts;
import air.mobi.xy3d.comics.sns.SnsMgr;
import air.mobi.xy3d.comics.view.custom.BusyDialog;
import air.mobi.xy3d.comics.view.custom.NotifyCreateAvatarDialog;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;

/** Log in through a social account, stay logged in, sign out. */
@RunWith(AppRunner.class)
public class LoginTest {
    @Test
    public void theQqButtonRegistersANewUserAndOpensTheMainScreenWithThatUser() throws Exception {
        MainActivity main = Session.login();
        // The QQ platform's stored user id must be the account's qq link, and that platform's user
        // name becomes the player's name.
        PlatformDb qq = ShareSDK.getPlatform(main, QZone.NAME).getDb();
        Accounts.Account account = Accounts.byToken(WePlayerMgr.getUserData().getToken());
        assertEquals(qq.getUserId(), account.sns.get("qq"));
        Player user = WePlayerMgr.getUserPlayer();
        assertEquals(account.id, user.getAccountId());
        assertEquals(qq.getUserName(), user.getName());
        // The login platform is recorded as the string qq.
        assertEquals("qq", WePlayerMgr.getUserData().getLoginSNSString());
        // the user has no avatar yet: the app looks it up on the server and asks for one
        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof NotifyCreateAvatarDialog;
            }
        }, 10000L));
        // The avatar model's version is still 0 when the prompt to create an avatar appears.
        assertEquals(0, user.getM_avatarModel().getVersion().intValue());
    }

    @Test
    public void aCancelledAuthorizationReturnsToTheLoginView() throws Exception {
        ActivityController<SplashActivity> splash = Session.loginView();
        // the user backs out of the QQ sign-in page: the platform reports a cancel to the app's listener
        Platform qq = ShareSDK.getPlatform(splash.get(), QZone.NAME);
        final SnsMgr app = SnsMgr.inst();
        qq.setPlatformActionListener(new PlatformActionListener() {
            public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
                app.onCancel(platform, action);
            }

            public void onError(Platform platform, int action, Throwable t) {
                app.onError(platform, action, t);
            }

            public void onCancel(Platform platform, int action) {
                app.onCancel(platform, action);
            }
        });
        splash.get().findViewById(R.id.splarsh_login_qq).performClick();
        // After a one-second idle: no busy dialog, the buttons and the login text are back, no
        // token is kept and no other activity has been started.
        Session.idle(1000L);
        assertFalse(BusyDialog.createDialog().isShowing());
        assertTrue(AppHost.loginButtonsShow(splash.get()));
        assertEquals(splash.get().getString(R.string.login_text),
                ((TextView) splash.get().findViewById(R.id.splarsh_login_textView)).getText().toString());
        assertEquals("", WePlayerMgr.getUserData().getToken());
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void weChatIsOfferedOnlyWhenItsAppIsInstalled() throws Exception {
        ActivityController<SplashActivity> splash = Session.loginView();
        // Without a WeChat package installed, the button shows only the unWeChat toast and no
        // token is obtained.
        splash.get().findViewById(R.id.splarsh_login_weixin).performClick();
        assertEquals(splash.get().getString(R.string.unWeChat), ShadowToast.getTextOfLatestToast());
        Session.idle(500L);
        assertEquals("", WePlayerMgr.getUserData().getToken());

        // A PackageInfo under WeChat's package name, installed through the shadow package manager,
        // counts as WeChat being present. The same button then logs in, and the account's weixin
        // link must match the Wechat platform's user id.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = weChat.packageName;
        shadowOf(splash.get().getPackageManager()).installPackage(weChat);
        MainActivity main = Session.loginFrom(splash, R.id.splarsh_login_weixin);
        Accounts.Account account = Accounts.byToken(WePlayerMgr.getUserData().getToken());
        assertEquals(ShareSDK.getPlatform(main, Wechat.NAME).getDb().getUserId(), account.sns.get("weixin"));
        assertEquals(account.id, WePlayerMgr.getUserPlayer().getAccountId());
    }

    @Test
    public void aStoredTokenLogsInAtTheStartWithoutTheButtons() throws Exception {
        // an earlier session on this phone: the user signed up through QQ, and the app kept the token
        Map<String, String> signUp = new HashMap<String, String>();
        // The sign-up is posted straight to the server's newregister endpoint without going
        // through the app. pwd carries the platform credentials as a JSON string.
        signUp.put("type", "qq");
        signUp.put("uid", "20001");
        signUp.put("snsname", "Ann");
        signUp.put("pwd", "{\"accessToken\":\"t0\",\"expirationDate\":\"2592000\",\"pf\":\"QZone\",\"openid\":\"20001\"}");
        JSONObject reply = Session.post("/api/newregister.json", signUp);
        // The returned token is saved as the app's user data, standing in for what the earlier
        // session kept on the phone.
        WePlayerMgr.getUserData().setToken(reply.getString("token"));
        WePlayerMgr.saveUserData();

        // The start must go straight to the main screen, with no login buttons and no guide. The
        // player must be the token's account and carry the sign-up's name.
        ActivityController<SplashActivity> splash = Session.start();
        MainActivity main = Session.mainFrom(splash);
        assertFalse(AppHost.loginButtonsShow(splash.get()));
        assertNull(AppHost.guide());
        assertEquals(Accounts.byToken(reply.getString("token")).id, WePlayerMgr.getUserPlayer().getAccountId());
        assertEquals("Ann", WePlayerMgr.getUserPlayer().getName());
        assertTrue(LoginStatus.isLogin());
    }

    @Test
    public void anUnknownStoredTokenIsRefusedAndTheLoginViewShows() throws Exception {
        // The server has no account for this token. The start must show the illegal-request toast,
        // clear the stored token and start no other activity.
        WePlayerMgr.getUserData().setToken("0123456789abcdef");
        WePlayerMgr.saveUserData();
        ActivityController<SplashActivity> splash = Session.start();
        Session.showsLoginView(splash.get());
        assertTrue(ShadowToast.showedToast(splash.get().getString(R.string.ERRORCODE_IllegalRequest)));
        assertEquals("", WePlayerMgr.getUserData().getToken());
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void signingOutPurgesTheUserAndShowsTheLoginViewAgain() throws Exception {
        MainActivity main = Session.login();
        // Signing out returns to the splash, with the token emptied, no user player and the login
        // buttons shown.
        ActivityController<SplashActivity> splash = Session.signOut(main);
        assertEquals("", WePlayerMgr.getUserData().getToken());
        assertNull(WePlayerMgr.getUserPlayer());
        assertFalse(LoginStatus.isLogin());
        assertTrue(AppHost.loginButtonsShow(splash.get()));
    }

    @Test
    public void theSamePlatformUserFindsTheSameAccountAndAnotherPlatformUserAnother() throws Exception {
        MainActivity main = Session.login();
        String first = WePlayerMgr.getUserPlayer().getAccountId();
        // Each sign-out returns a splash from which the next button logs in. QQ gives the first
        // account, Sina a different one, and QQ again the first.
        main = Session.loginFrom(Session.signOut(main), R.id.splarsh_login_sina);
        String second = WePlayerMgr.getUserPlayer().getAccountId();
        assertNotEquals(first, second);
        main = Session.loginFrom(Session.signOut(main), R.id.splarsh_login_qq);
        assertEquals(first, WePlayerMgr.getUserPlayer().getAccountId());
    }
}
