/*
 * Drives the phone-number flows of the login screen under Robolectric: registering with a texted
 * code, form checks, a wrong code, an already registered number, password login, a wrong password,
 * a password reset, and binding a phone from the settings. Each test opens screens through
 * Session, types into fields by view id, clicks buttons, and waits on toasts or conditions through
 * AppHost.idleUntil, because the server's answers do not arrive during the click itself. Outcomes
 * are checked against the Accounts store and the player state in WePlayerMgr. requestCode,
 * loginForm and waitForToast are shared steps, and waitFor fails the test when its condition is
 * not met within the time given.
 */
package air.mobi.xy3d.comics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;

import java.util.concurrent.Callable;

import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.SnsEventMsg;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.server.Accounts;
import air.mobi.xy3d.comics.sns.SnsMgr;
import air.mobi.xy3d.comics.sns.SnsPlatforms;

/** Register, log in, reset the password and bind, with a phone number. */
@RunWith(AppRunner.class)
public class PhoneLoginTest {
    /**
     * The number every test uses; the form-check test sets it against 12812345678, which the form
     * refuses.
     */
    private static final String PHONE = "13812345678";

    @Test
    public void registeringAPhoneWithTheTextedCodeOpensTheMainScreen() throws Exception {
        ActivityController<SplashActivity> splash = Session.loginView();
        ActivityController<WePhoneLoginActivity> phone = Session.phoneScreen(splash);
        Activity form = phone.get();
        Session.type(form, R.id.fragment_phone_register_phone, PHONE);
        Session.type(form, R.id.fragment_phone_register_pwd, "secret1");
        // requestCode returns only after the success toast, so the countdown has already begun;
        // that is why the check below accepts 60 or 59, since a second may pass while idling.
        Button getCode = requestCode(form, R.id.fragment_phone_register_button_verificationcode);
        // the 60-second countdown runs on the button
        assertTrue(getCode.getText().toString().matches("(60|59) " + form.getString(R.string.WePhoneLRSFragment_seconds)));
        assertFalse(getCode.isEnabled());
        assertFalse(form.findViewById(R.id.fragment_phone_register_phone).isEnabled());
        // Session.codeFor gives the code issued for this phone, so the test needs no text message.
        Session.type(form, R.id.fragment_phone_register_verificationcode, Session.codeFor(PHONE));
        form.findViewById(R.id.fragment_phone_register_button_todo).performClick();

        Session.mainFrom(phone, splash);
        Accounts.Account account = Accounts.byToken(WePlayerMgr.getUserData().getToken());
        // The account stores the phone as exclusiveStr renders it, not the raw digits, so the
        // expected value goes through the same call.
        assertEquals(SnsMgr.inst().exclusiveStr(PHONE, true), account.sns.get("mobile"));
        assertEquals(account.id, WePlayerMgr.getUserPlayer().getAccountId());
        assertEquals("mobile", WePlayerMgr.getUserData().getLoginSNSString());
    }

    @Test
    public void theFormRefusesABadPhoneNumberAndAShortPassword() throws Exception {
        Activity form = Session.phoneScreen(Session.loginView()).get();
        Session.type(form, R.id.fragment_phone_register_phone, "12812345678");
        Session.type(form, R.id.fragment_phone_register_pwd, "secret1");
        Session.type(form, R.id.fragment_phone_register_verificationcode, "123456");
        // With a refused number typed, the get-code button stays disabled, and the submit click
        // reports the phone error even though the password is long enough.
        assertFalse(form.findViewById(R.id.fragment_phone_register_button_verificationcode).isEnabled());
        form.findViewById(R.id.fragment_phone_register_button_todo).performClick();
        assertEquals(form.getString(R.string.WePhoneLRSFragment_error_phone), ShadowToast.getTextOfLatestToast());

        Session.type(form, R.id.fragment_phone_register_phone, PHONE);
        // "secret1" (7 characters) passes while "12345" (5) is refused with the password error.
        Session.type(form, R.id.fragment_phone_register_pwd, "12345");
        form.findViewById(R.id.fragment_phone_register_button_todo).performClick();
        assertEquals(form.getString(R.string.WePhoneLRSFragment_error_pwd), ShadowToast.getTextOfLatestToast());
        // Idles so any delayed navigation or login would have had time to happen before asserting
        // that none did.
        Session.idle(500L);
        assertFalse(form.isFinishing());
        // An empty token shows that no login happened.
        assertEquals("", WePlayerMgr.getUserData().getToken());
    }

    @Test
    public void aWrongCodeIsRefusedAndTheFormStays() throws Exception {
        Activity form = Session.phoneScreen(Session.loginView()).get();
        Session.type(form, R.id.fragment_phone_register_phone, PHONE);
        Session.type(form, R.id.fragment_phone_register_pwd, "secret1");
        requestCode(form, R.id.fragment_phone_register_button_verificationcode);
        // Picks a code that is sure to differ from the issued one: if the issued code is 000000,
        // 111111 is typed instead.
        String wrong = Session.codeFor(PHONE).equals("000000") ? "111111" : "000000";
        Session.type(form, R.id.fragment_phone_register_verificationcode, wrong);
        form.findViewById(R.id.fragment_phone_register_button_todo).performClick();
        waitForToast(form.getString(R.string.get_token_faile));
        // showedToast checks every toast shown, not only the latest, so the wrong-code message
        // counts even though the token-failure toast came after it.
        assertTrue(ShadowToast.showedToast(form.getString(R.string.ERRORCODE_WrongVertification)));
        assertFalse(form.isFinishing());
        assertEquals("", WePlayerMgr.getUserData().getToken());
    }

    @Test
    public void aRegisteredPhoneGetsNoCodeAndTheButtonComesBack() throws Exception {
        // Registers the phone with the server first, under another password, so the later code
        // request is refused as already registered.
        Session.registerPhone(PHONE, "other99");
        Activity form = Session.phoneScreen(Session.loginView()).get();
        Session.type(form, R.id.fragment_phone_register_phone, PHONE);
        Session.type(form, R.id.fragment_phone_register_pwd, "secret1");
        Button getCode = (Button) form.findViewById(R.id.fragment_phone_register_button_verificationcode);
        // Clicked directly rather than through requestCode, which waits for a success toast that
        // never comes here.
        getCode.performClick();
        waitForToast(form.getString(R.string.ERRORCODE_Registered));
        // After the refusal the button shows the re-request label, and both it and the phone field
        // are enabled again.
        assertEquals(form.getString(R.string.WePhoneLRSFragment_request_code_re), getCode.getText().toString());
        assertTrue(getCode.isEnabled());
        assertTrue(form.findViewById(R.id.fragment_phone_register_phone).isEnabled());
    }

    @Test
    public void aRegisteredPhoneLogsInWithItsPassword() throws Exception {
        // The token names the registered account, which is compared with the logged-in player at
        // the end.
        String token = Session.registerPhone(PHONE, "secret1");
        ActivityController<SplashActivity> splash = Session.loginView();
        ActivityController<WePhoneLoginActivity> phone = Session.phoneScreen(splash);
        Activity form = loginForm(phone.get());
        form.findViewById(R.id.fragment_phone_login_button_todo).performClick();
        // The phone screen finishing right after the click shows that the login succeeded.
        assertTrue(form.isFinishing());
        Session.mainFrom(phone, splash);
        assertEquals(Accounts.byToken(token).id, WePlayerMgr.getUserPlayer().getAccountId());
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndTheLoginView() throws Exception {
        Session.registerPhone(PHONE, "secret1");
        ActivityController<SplashActivity> splash = Session.loginView();
        Activity form = loginForm(Session.phoneScreen(splash).get());
        Session.type(form, R.id.fragment_phone_login_pwd, "secret2");
        form.findViewById(R.id.fragment_phone_login_button_todo).performClick();
        waitForToast(form.getString(R.string.ERRORCODE_WrongPassword));
        // A failed login leads back to the splash screen's login view, and neither screen starts
        // another activity.
        Session.showsLoginView(splash.get());
        assertEquals("", WePlayerMgr.getUserData().getToken());
        assertNull(shadowOf(form).getNextStartedActivity());
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void resettingThePasswordReturnsToTheLoginFormAndTheNewPasswordLogsIn() throws Exception {
        String token = Session.registerPhone(PHONE, "secret1");
        ActivityController<SplashActivity> splash = Session.loginView();
        ActivityController<WePhoneLoginActivity> phone = Session.phoneScreen(splash);
        Activity screen = loginForm(phone.get());
        // The forgotten-password link swaps the login form for the reset form in the same
        // activity; the 300 ms idle lets the swap finish.
        screen.findViewById(R.id.fragment_phone_login_wangjimima).performClick();
        Session.idle(300L);
        Session.type(screen, R.id.fragment_phone_reset_phone, PHONE);
        Session.type(screen, R.id.fragment_phone_reset_pwd, "secret2");
        requestCode(screen, R.id.fragment_phone_reset_button_vericode);
        Session.type(screen, R.id.fragment_phone_reset_vericode, Session.codeFor(PHONE));
        screen.findViewById(R.id.fragment_phone_reset_button_reset).performClick();
        waitForToast(screen.getString(R.string.WeResetPwdWithPhoneFragment_reset_success));
        Session.idle(300L);
        // The reset button's view is gone, so the reset form has been replaced; the login fields
        // are typed next in the same activity.
        assertNull(screen.findViewById(R.id.fragment_phone_reset_button_reset));

        Session.type(screen, R.id.fragment_phone_login_mobile, PHONE);
        Session.type(screen, R.id.fragment_phone_login_pwd, "secret2");
        screen.findViewById(R.id.fragment_phone_login_button_todo).performClick();
        // Logging in with secret2 and landing on the registered account proves the reset changed
        // that account's password.
        Session.mainFrom(phone, splash);
        assertEquals(Accounts.byToken(token).id, WePlayerMgr.getUserPlayer().getAccountId());
    }

    /** Takes the mobile authorization events off the app's bus. */
    public static class Authorized {
        /**
         * volatile so a value written by the thread that posts the event is seen by the test
         * thread.
         */
        volatile boolean mobile;

        /**
         * This EventBus finds handlers by the public onEvent name and its parameter type, so
         * renaming the method would stop delivery.
         */
        public void onEvent(SnsEventMsg event) {
            // The or-assignment keeps true once any success event has arrived; later events with
            // other ids cannot clear it.
            mobile |= event.id == EventID.AUTHORIZE_MOBILE_SUCCESS;
        }
    }

    @Test
    public void bindingAPhoneFromTheSettingsBindsItToTheAccount() throws Exception {
        MainActivity main = Session.login();
        String account = WePlayerMgr.getUserPlayer().getAccountId();
        ActivityController<SettingActivity> settings = Session.settings(main);
        settings.get().findViewById(R.id.settings_mobile_bind_button).performClick();
        ActivityController<WePhoneLoginActivity> phone = Session.open(WePhoneLoginActivity.class, settings);
        Activity form = phone.get();
        Session.type(form, R.id.fragment_phone_bind_phone, PHONE);
        Session.type(form, R.id.fragment_phone_bind_pwd, "secret1");
        requestCode(form, R.id.fragment_phone_bind_button_verificationcode);
        Session.type(form, R.id.fragment_phone_bind_verificationcode, Session.codeFor(PHONE));
        Authorized authorized = new Authorized();
        // Registered before the click so that an event posted during the click is caught.
        EventBus.getDefault().register(authorized);
        form.findViewById(R.id.fragment_phone_bind_button_todo).performClick();
        // Asserted without waiting, so the test relies on the event being posted during
        // performClick.
        assertTrue(authorized.mobile);
        assertTrue(form.isFinishing());
        // The client's login parameters for the mobile platform carry the bound phone, in
        // exclusiveStr form, as uid.
        assertEquals(SnsMgr.inst().exclusiveStr(PHONE, true), SnsMgr.inst().getLoginParamsBySNSPF(SnsPlatforms.MOBILE).get("uid"));

        final Accounts.Account user = Accounts.byId(account);
        // The server records the bind later, so the account's bind map is polled for up to 10
        // seconds.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return user.bind.containsKey("mobile");
            }
        }, 10000L);
        assertEquals(SnsMgr.inst().exclusiveStr(PHONE, true), user.bind.get("mobile"));
    }

    /** Opens the login form from the register form's link and fills in the registered phone and password. */
    private static Activity loginForm(Activity screen) throws Exception {
        // The phone screen starts on the register form; its to-login link switches the same
        // activity to the login form.
        screen.findViewById(R.id.fragment_phone_register_tologin).performClick();
        Session.idle(300L);
        // Fails early if the form did not switch.
        assertNotNull(screen.findViewById(R.id.fragment_phone_login_mobile));
        Session.type(screen, R.id.fragment_phone_login_mobile, PHONE);
        Session.type(screen, R.id.fragment_phone_login_pwd, "secret1");
        return screen;
    }

    /** Clicks a form's get-code button and waits for the server's answer (the sent toast or an error). */
    private static Button requestCode(Activity form, int button) throws Exception {
        Button getCode = (Button) form.findViewById(button);
        getCode.performClick();
        // Only the success toast ends the wait; any other answer leaves the condition false until
        // the 10 second limit, which fails the test.
        waitForToast(form.getString(R.string.WePhoneLRSFragment_request_code_success));
        return getCode;
    }

    private static void waitForToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // showedToast checks every toast shown so far, so a matching toast from earlier in
                // the same test also ends the wait.
                return ShadowToast.showedToast(text);
            }
        }, 10000L);
    }

    private static void waitFor(Callable<Boolean> condition, long ms) throws Exception {
        // idleUntil returns whether the condition held before the time ran out; false fails the
        // test here.
        assertTrue(AppHost.idleUntil(condition, ms));
    }
}
