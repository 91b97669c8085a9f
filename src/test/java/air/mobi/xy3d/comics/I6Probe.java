package air.mobi.xy3d.comics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

import air.mobi.xy3d.comics.comics.ComicsMgr;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.init.ResourceWrapper;
import air.mobi.xy3d.comics.player.Player;
import air.mobi.xy3d.comics.player.WePlayerMgr;

// throwaway probe (issue 6): MainActivity started directly with temp players
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class I6Probe {
    @Test
    public void main() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        AppHost.server();
        AppHost.mountStorage();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("air.mobi.xy3d.comics", "air.mobi.xy3d.comics.SplashActivity");
        final ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, launch);
        controller.setup();
        final SplashActivity splash = controller.get();
        AppHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return AppHost.guide() != null || AppHost.loginButtonsShow(splash);
            }
        }, 60000L);
        Dialog guide = AppHost.guide();
        if (guide != null) {
            guide.onBackPressed();
        }
        AppHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return AppHost.loginButtonsShow(splash);
            }
        }, 10000L);
        System.out.println("PROBE: splash ready");
        Player me = WePlayerMgr.createTempPlayer();
        me.setName("Ann");
        Player friend = WePlayerMgr.createTempPlayer();
        friend.setName("Bob");
        WePlayerMgr.setUserPlayer(me);
        me.setAvatarData(ResourceUtil.parseJson(new String(ResourceWrapper.getInstance().getResource("presetAvatar/Users/33/avatar.json"), "UTF-8")));
        friend.setAvatarData(ResourceUtil.parseJson(new String(ResourceWrapper.getInstance().getResource("presetAvatar/Users/174/avatar.json"), "UTF-8")));
        java.io.File icon = new java.io.File(air.mobi.xy3d.comics.helper.FileHelper.getInstance().getRealPath(me.getUserIconPath()));
        icon.getParentFile().mkdirs();
        java.nio.file.Files.write(icon.toPath(), ResourceWrapper.getInstance().getResource("presetAvatar/Users/33/avatar.png"));
        WePlayerMgr.setMainPlayer(me);
        WePlayerMgr.setSecPlayer(friend);
        ComicsMgr.getInstance().loadMainListJson(false);
        AppHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ComicsMgr.getInstance().isUpdateFinish();
            }
        }, 10000L);
        System.out.println("PROBE: screen " + CommicApplication.ScreenWidth + " comic " + air.mobi.xy3d.comics.render.RenderConst.getkComicWidth() + "x" + air.mobi.xy3d.comics.render.RenderConst.getkComicHeight());
        System.out.println("PROBE: categories " + ComicsMgr.getInstance().getComicCategories());
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = mc.get();
        AppHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return false;
            }
        }, 3000L);
        System.out.println("PROBE texts: " + AppHost.visibleTexts(main.getWindow().getDecorView()));
        AppHost.screenshot(main, null, "i6-home");
        main.findViewById(R.id.comics_bottomButton).performClick();
        final android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(main.getWindow().getDecorView().getWidth(), main.getWindow().getDecorView().getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        AppHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                main.getWindow().getDecorView().draw(new android.graphics.Canvas(frame));
                return false;
            }
        }, 10000L);
        System.out.println("PROBE texts: " + AppHost.visibleTexts(main.getWindow().getDecorView()));
        AppHost.screenshot(main, null, "i6-comics");
    }
}
