/*
 * Drives the settings screen reached through Session.settings and checks each result on both the
 * screen and the server records in Accounts and SettingsApi. It covers binding and unbinding
 * another platform, and refusing a platform account that belongs to another user. It also opens
 * the team page, the agreement and the rename screen, and checks that the push switch persists
 * across a reopened screen. The update check, feedback validation and delivery, and the two-step
 * logout come last. The shared helpers poll through ServiceSteps.waitFor because most results
 * arrive only after a server reply.
 */
package air.mobi.xy3d.comics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

import air.mobi.xy3d.comics.helper.SharedSettingUtil;
import air.mobi.xy3d.comics.login.LoginStatus;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.server.Accounts;
import air.mobi.xy3d.comics.server.ComicsServer;
import air.mobi.xy3d.comics.server.SettingsApi;
import air.mobi.xy3d.comics.view.custom.AgreementWebViewDialog;
import air.mobi.xy3d.comics.view.custom.BusyDialog;
import air.mobi.xy3d.comics.view.custom.WebViewDialog;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

/** The settings screen, from the personal tab. */
@RunWith(AppRunner.class)
public class SettingsTest {
    @Test
    public void theSettingsShowTheAccountAndBindThenUnbindAnotherPlatform() throws Exception {
        MainActivity main = Session.login();
        final SettingActivity settings = Session.settings(main).get();
        // The shown name must equal the player loaded at login; the version label is compared as a
        // literal string.
        assertEquals(WePlayerMgr.getUserPlayer().getName(), ServiceSteps.text(settings, R.id.settings_show_account_name));
        assertEquals("2.3.1", ServiceSteps.text(settings, R.id.settings_textview_version));
        // QQ logged the user in; the others can be bound, but WeChat is not installed on this phone
        assertButton(settings, R.id.settings_qq_bind_button, R.string.login_account, false);
        assertButton(settings, R.id.settings_mobile_bind_button, R.string.bind, true);
        assertButton(settings, R.id.settings_weixin_bind_button, R.string.not_installed, false);
        final Button weibo = assertButton(settings, R.id.settings_weibo_bind_button, R.string.bind, true);

        // The first click on an unbound platform binds it. showsText waits for the label to turn
        // to "unbind" after the reply, and the toast is read only after that.
        weibo.performClick();
        assertTrue(showsText(weibo, settings.getString(R.string.unbind)));
        assertEquals(settings.getString(R.string.bind_success), ShadowToast.getTextOfLatestToast());
        Accounts.Account account = Accounts.byToken(WePlayerMgr.getUserData().getToken());
        // The Weibo user id kept in the ShareSDK platform database must be stored under "weibo"
        // both in the server account's bind map and in the local player's bind map.
        String weiboId = ShareSDK.getPlatform(settings, SinaWeibo.NAME).getDb().getUserId();
        assertEquals(weiboId, account.bind.get("weibo"));
        assertEquals(weiboId, WePlayerMgr.getUserPlayer().getM_bind().get("weibo"));

        // A click on a bound platform does not unbind at once; it shows a confirm dialog, and
        // delete_update is its confirm button.
        weibo.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.unbind_question), ServiceSteps.text(confirm, R.id.delete_content));
        confirm.findViewById(R.id.delete_update).performClick();
        assertTrue(showsText(weibo, settings.getString(R.string.bind)));
        assertEquals(settings.getString(R.string.unbind_success), ShadowToast.getTextOfLatestToast());
        // This is the same account object read after binding, now expected to have no "weibo"
        // entry.
        assertNull(account.bind.get("weibo"));
    }

    @Test
    public void aPlatformAccountThatIsAnotherUsersCannotBeBound() throws Exception {
        // this phone's Weibo account signed up first; then a QQ login makes a second user
        MainActivity main = Session.login(R.id.splarsh_login_sina);
        // Signing out and logging in through QQ creates a second user, while the Weibo account on
        // this phone stays bound to the first one.
        main = Session.loginFrom(Session.signOut(main), R.id.splarsh_login_qq);
        SettingActivity settings = Session.settings(main).get();
        Button weibo = (Button) settings.findViewById(R.id.settings_weibo_bind_button);
        weibo.performClick();
        // Waits for the server's refusal to show as the ERRORCODE_Others toast. After it, the
        // label must still read "bind" and the account must have no Weibo entry.
        assertTrue(ServiceSteps.toasted(settings, R.string.ERRORCODE_Others));
        assertEquals(settings.getString(R.string.bind), weibo.getText().toString());
        assertNull(Accounts.byToken(WePlayerMgr.getUserData().getToken()).bind.get("weibo"));
        assertFalse(BusyDialog.createDialog().isShowing());
    }

    @Test
    public void theRowsOpenTheTeamPageTheAgreementAndTheRenameScreen() throws Exception {
        ActivityController<SettingActivity> settings = Session.settings(Session.login());
        settings.get().findViewById(R.id.settings_team_spirit_linearlayout).performClick();
        Dialog team = ShadowDialog.getLatestDialog();
        assertTrue(team instanceof WebViewDialog);
        // The team page is a WebViewDialog whose web view must have loaded the team URL under
        // ComicsServer.ROOT, and that URL must answer.
        assertServed(ComicsServer.ROOT + "/wap/team.html", (WebView) team.findViewById(R.id.webview_team));
        team.findViewById(R.id.backImageButton).performClick();
        assertFalse(team.isShowing());

        settings.get().findViewById(R.id.settings_agreement_linearlayout).performClick();
        // The app gets 200 ms before the latest dialog is read here, whereas the team dialog above
        // is read straight after its click.
        Session.idle(200L);
        Dialog agreement = ShadowDialog.getLatestDialog();
        assertTrue(agreement instanceof AgreementWebViewDialog);
        assertServed(ComicsServer.ROOT + "/wap/aboutservice.html", (WebView) agreement.findViewById(R.id.agreement_team));
        agreement.findViewById(R.id.backImageButton).performClick();

        settings.get().findViewById(R.id.settings_change_name_linearlayout).performClick();
        // open returns null when no EditNameActivity intent is started within 10 s. The intent's
        // "from" extra must name the settings screen.
        ActivityController<EditNameActivity> rename = Session.open(EditNameActivity.class, settings);
        assertNotNull(rename);
        assertEquals("setting", rename.get().getIntent().getStringExtra("from"));
    }

    /**
     * Compares the web view's last loaded URL after trimming it, then fetches the same URL itself
     * and expects HTTP 200, so a page that is missing on the server fails.
     */
    private static void assertServed(String url, WebView page) throws Exception {
        assertEquals(url, shadowOf(page).getLastLoadedUrl().trim());
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void thePushSwitchTurnsPushOffAndOnAndTheScreenKeepsTheChoice() throws Exception {
        MainActivity main = Session.login();
        ActivityController<SettingActivity> settings = Session.settings(main);
        ImageButton pushSwitch = (ImageButton) settings.get().findViewById(R.id.settings_switch_button);
        assertTrue("push is on from the first start", SharedSettingUtil.getBoolean(SettingActivity.IS_PUSH_SERVICE_ON));
        int on = colour(pushSwitch);
        pushSwitch.performClick();
        assertFalse(SharedSettingUtil.getBoolean(SettingActivity.IS_PUSH_SERVICE_ON));
        int off = colour(pushSwitch);
        assertNotEquals(on, off);

        // back leaves through the cancel button and resumes the main screen. The new
        // SettingActivity opened next can only show the off colour if it reads the kept
        // preference.
        ServiceSteps.back(settings, main);
        pushSwitch = (ImageButton) Session.settings(main).get().findViewById(R.id.settings_switch_button);
        assertEquals("the screen shows the kept choice", off, colour(pushSwitch));
        pushSwitch.performClick();
        assertTrue(SharedSettingUtil.getBoolean(SettingActivity.IS_PUSH_SERVICE_ON));
        assertEquals(on, colour(pushSwitch));
    }

    /** The colour at the middle of the switch's image. */
    private static int colour(ImageButton button) {
        // The cast expects the switch's drawable to be a BitmapDrawable. The sampled pixel is the
        // centre, e.g. (50, 20) for a 100 by 40 image.
        Bitmap image = ((BitmapDrawable) button.getDrawable()).getBitmap();
        return image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
    }

    @Test
    public void checkingForUpdatesAnswersAfterTheCheck() throws Exception {
        SettingActivity settings = Session.settings(Session.login()).get();
        settings.findViewById(R.id.settings_button_update).performClick();
        // The "checking" toast is shown right on the click; the "no update" toast comes only after
        // the check and is waited for.
        assertEquals(settings.getString(R.string.update_checking), ShadowToast.getTextOfLatestToast());
        assertTrue(ServiceSteps.toasted(settings, R.string.no_update));
    }

    @Test
    public void aFeedbackReachesTheServerWithItsTextAndContactAndTheUserIsThanked() throws Exception {
        SettingActivity settings = Session.settings(Session.login()).get();
        PopupWindow form = feedbackForm(settings);
        fill(form, "The share button is hard to find", "12345678");
        // The popup closes at once on send, while the thanks toast waits for the reply.
        // SettingsApi.feedback() must then hold exactly one entry with both fields as typed.
        form.getContentView().findViewById(R.id.bt_feedback_yes).performClick();
        assertFalse(form.isShowing());
        assertTrue(ServiceSteps.toasted(settings, R.string.feedback_thks));
        List<SettingsApi.Feedback> received = SettingsApi.feedback();
        assertEquals(1, received.size());
        assertEquals("The share button is hard to find", received.get(0).message);
        assertEquals("12345678", received.get(0).contact);
    }

    @Test
    public void aFeedbackWithoutTextContactOrAValidContactIsRefused() throws Exception {
        SettingActivity settings = Session.settings(Session.login()).get();
        PopupWindow form = feedbackForm(settings);
        View send = form.getContentView().findViewById(R.id.bt_feedback_yes);
        // Text of only a space counts as empty and is refused with the content prompt before the
        // contact is looked at.
        fill(form, " ", "12345678");
        send.performClick();
        assertEquals(settings.getString(R.string.settings_feed_content), ShadowToast.getTextOfLatestToast());
        fill(form, "Love it", "");
        send.performClick();
        assertEquals(settings.getString(R.string.settings_feed_contact), ShadowToast.getTextOfLatestToast());
        // Each of these contacts is refused with the same toast. The contact is the assertion
        // message, so a failure names which one passed.
        for (String contact : new String[] { "qq1234", "1234", "123456789012" }) {
            fill(form, "Love it", contact);
            send.performClick();
            assertEquals(contact, settings.getString(R.string.settings_feed_contact_c), ShadowToast.getTextOfLatestToast());
        }
        assertTrue(form.isShowing());
        // Idling 500 ms before the server check makes sure none of the refused forms is sent
        // later.
        Session.idle(500L);
        assertTrue(SettingsApi.feedback().isEmpty());
    }

    private static PopupWindow feedbackForm(SettingActivity settings) {
        settings.findViewById(R.id.settings_feedback_linearlayout).performClick();
        // The popup is found as the application's latest popup window, so this must run right
        // after the click that shows it.
        PopupWindow form = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(form.isShowing());
        return form;
    }

    /**
     * Both fields are set each time, so a value from an earlier attempt never carries over.
     */
    private static void fill(PopupWindow form, String text, String contact) {
        ((EditText) form.getContentView().findViewById(R.id.tv_feedback_content)).setText(text);
        ((EditText) form.getContentView().findViewById(R.id.tv_feedback_contact)).setText(contact);
    }

    @Test
    public void logoutAsksFirstAndOnlyTheConfirmSignsTheUserOut() throws Exception {
        MainActivity main = Session.login();
        ActivityController<SettingActivity> settings = Session.settings(main);
        settings.get().findViewById(R.id.setting_logoutButton).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(settings.get().getString(R.string.quit_login_confirm), ServiceSteps.text(confirm, R.id.delete_content));
        // delete_cancle dismisses the dialog. No activity may start, the user stays logged in and
        // the settings screen stays open.
        confirm.findViewById(R.id.delete_cancle).performClick();
        Session.idle(500L);
        assertNull(shadowOf(settings.get()).getNextStartedActivity());
        assertTrue(LoginStatus.isLogin());
        assertFalse(settings.get().isFinishing());

        settings.get().findViewById(R.id.setting_logoutButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_update).performClick();
        // The confirm restarts the splash. Once it shows the login buttons, the login state is off
        // and the kept token is the empty string.
        ActivityController<SplashActivity> splash = Session.open(SplashActivity.class, settings);
        Session.showsLoginView(splash.get());
        assertFalse(LoginStatus.isLogin());
        assertEquals("", WePlayerMgr.getUserData().getToken());
    }

    /**
     * Checks a bind button's label and enabled state, and returns it so a test can click it.
     */
    private static Button assertButton(SettingActivity settings, int id, int text, boolean enabled) {
        Button button = (Button) settings.findViewById(id);
        assertEquals(settings.getString(text), button.getText().toString());
        assertEquals(enabled, button.isEnabled());
        return button;
    }

    /**
     * Polls for up to 15 s because the label changes only after the server replies.
     */
    private static boolean showsText(final Button button, final String text) throws Exception {
        return ServiceSteps.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return button.getText().toString().equals(text);
            }
        });
    }
}
