/*
 * Launches the app through a launcher intent for SplashActivity, after preparing the test server
 * and storage, and keeps the main looper running until either the first-run guide dialog or the
 * login buttons appear. If the guide shows, it is reported and dismissed with back, and the test
 * waits again for the login buttons. It then reports whichever activity CommicApplication holds as
 * current, falling back to the splash. Each report prints the screen's class, its visible texts
 * and the path of its screenshot.
 */
package air.mobi.xy3d.comics;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Starts the app as a user would: the server replacement, then the manifest's launcher activity with the real
 * CommicApplication. Prints the screen that shows and writes its picture under target/screens/.
 * Run: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // Any value of START_LOG, even an empty one, sends Robolectric's log output to standard
        // out.
        if (System.getenv("START_LOG") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        AppHost.server();
        AppHost.mountStorage();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("air.mobi.xy3d.comics", "air.mobi.xy3d.comics.SplashActivity");
        final ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, launch);
        // setup() takes the splash through create, start and resume, so its launch work is queued
        // before the waiting below.
        controller.setup();
        final SplashActivity splash = controller.get();
        // The result is not checked: after 60 s without a guide or login buttons the test still
        // goes on and reports whatever screen is there.
        AppHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return AppHost.guide() != null || AppHost.loginButtonsShow(splash);
            }
        }, 60000L);
        Dialog guide = AppHost.guide();
        if (guide != null) {
            show(splash, guide, "guide");
            // Back dismisses the guide, and the login buttons are then given another 10 s to
            // appear.
            guide.onBackPressed();
            AppHost.idleUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return AppHost.loginButtonsShow(splash);
                }
            }, 10000L);
        }
        Activity current = CommicApplication.getsCurrentActivity();
        // A null current activity means no later screen was recorded, so the splash itself is
        // reported.
        show(current == null ? splash : current, null, "start");
    }

    /**
     * With a dialog, the texts come from the dialog's own decor view rather than from the activity
     * behind it, and both are passed on for the picture.
     */
    private static void show(Activity activity, Dialog dialog, String name) throws Exception {
        System.out.println("screen: " + activity.getClass().getSimpleName()
                + (dialog != null ? " with " + dialog.getClass().getSimpleName() : ""));
        System.out.println("texts: " + AppHost.visibleTexts(
                (dialog != null ? dialog.getWindow() : activity.getWindow()).getDecorView()));
        File png = AppHost.screenshot(activity, dialog, name);
        System.out.println("picture: " + png.getAbsolutePath());
    }
}
