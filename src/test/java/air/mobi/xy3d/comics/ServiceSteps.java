package air.mobi.xy3d.comics;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.TextView;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import air.mobi.xy3d.comics.comics.WeAvatarManager;
import air.mobi.xy3d.comics.helper.FileHelper;
import air.mobi.xy3d.comics.helper.SharedSettingUtil;
import air.mobi.xy3d.comics.login.LoginStatus;
import air.mobi.xy3d.comics.player.WeAccountMgr;
import air.mobi.xy3d.comics.player.WePlayerMgr;

/** Test support for the settings, resource update, push and net check tests. */
final class ServiceSteps {
    private ServiceSteps() {
    }

    /** Idles the app until the condition holds (false when it does not within 15 s). */
    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        return AppHost.idleUntil(condition, 15000L);
    }

    /** Idles the app until a toast with that text shows. */
    static boolean toasted(final Activity screen, final int text) throws Exception {
        return waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.getString(text).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Leaves a screen opened from the main screen by its back button; the main screen shows again. */
    static void back(ActivityController<? extends Activity> screen, MainActivity main) {
        screen.get().findViewById(R.id.cancelButton).performClick();
        if (!screen.get().isFinishing()) {
            throw new AssertionError("the screen stays");
        }
        screen.pause();
        Session.controllerOf(main).resume();
        screen.stop().destroy();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** A PNG of one colour, as a new release of an image resource (its bytes differ by colour in NATIVE graphics). */
    static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * The phone as an earlier run of this version left it, through the app's own steps: the bundled resources
     * copied into the resource database and the files, the resource release of the served config recorded, the
     * guide seen, and a QQ user's token kept. Call before the app's start.
     */
    static String installedBefore() throws Exception {
        AppHost.mountStorage();
        FileHelper files = FileHelper.getInstance();
        files.purgeRootFolder("");
        files.copyConfigFile();
        files.copyUsersAssert();
        if (!files.copyLDBAsset()) {
            throw new AssertionError("the bundled resources were not copied");
        }
        LoginStatus.setDBCreateComplete(true);
        // the first start stores the app's own friends and their avatars, which come with it
        WeAccountMgr.getInst().saveDefaultAccount();
        WeAvatarManager.getInstance().saveDefaultAvatars();
        LoginStatus.writeInitRes();
        LoginStatus.setUpdateVersionState(true);
        LoginStatus.setGuide(true);
        SharedSettingUtil.setString("resource_timeVersion", "1");

        Map<String, String> signUp = new HashMap<String, String>();
        signUp.put("type", "qq");
        signUp.put("uid", "20001");
        signUp.put("snsname", "Ann");
        signUp.put("pwd", "{\"accessToken\":\"t0\",\"expirationDate\":\"2592000\",\"pf\":\"QZone\",\"openid\":\"20001\"}");
        String token = Session.post("/api/newregister.json", signUp).getString("token");
        WePlayerMgr.getUserData().setToken(token);
        WePlayerMgr.saveUserData();
        return token;
    }
}
