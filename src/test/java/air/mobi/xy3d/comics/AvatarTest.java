/*
 * Drives the avatar flows end to end: first creation with a name, later edits from the personal
 * tab, cancelled edits, a new portrait pose, renaming, a save that fails, and avatars of an older
 * kind or made by a friend. Each test logs in through Session, moves through the screens with
 * AvatarSteps, then checks up to four places: the account record on the server (Accounts), the
 * uploaded files (Uploads), the local avatar.json and the avatar row in the DAO. The editor works
 * on AvatarDataMgr's buffer, while the logged-in Player holds the committed avatar, so several
 * tests compare the two.
 */
package air.mobi.xy3d.comics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TabHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import air.mobi.xy3d.comics.create.view.controller.AvatarDataMgr;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.create2.EditorActivity;
import air.mobi.xy3d.comics.data.AvatarData;
import air.mobi.xy3d.comics.helper.FileHelper;
import air.mobi.xy3d.comics.model.WeModelAvatar;
import air.mobi.xy3d.comics.model.WeModelAvatarDao;
import air.mobi.xy3d.comics.player.Player;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.server.Accounts;
import air.mobi.xy3d.comics.server.Uploads;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarTest {

    /**
     * A fresh login has no avatar data, so the notice's create path runs and the first save
     * becomes version 1.
     */
    @Test
    public void aFirstLoginMakesTheAvatarAndTheNameAndSavesThem() throws Exception {
        final MainActivity main = Session.login();
        final Player me = WePlayerMgr.getUserPlayer();
        assertEquals(null, me.getAvatarData());

        EditorActivity editor = AvatarSteps.createFromNotice(main);
        AvatarSteps.choose(editor, "hair", 1);
        AvatarSteps.colour(editor, 2);
        editor.findViewById(R.id.finishButton).performClick();
        // the window's next frame, drawn at once, shows the tapped button's filtered look
        AppHost.screenshot(editor, null, "editor-finish");
        EditNameActivity name = AvatarSteps.open(editor, EditNameActivity.class);
        ((EditText) name.findViewById(R.id.editname_edit)).setText("Anna Lee");
        name.findViewById(R.id.editname_Button).performClick();
        // The typed "Anna Lee" is saved without its space, so the server holding "AnnaLee" signals
        // that the name was sent; the wait's result is not checked, and the asserts below report a
        // timeout.
        AvatarSteps.idle(new Callable<Boolean>() {
            public Boolean call() {
                return "AnnaLee".equals(Accounts.byId(me.getAccountId()).name);
            }
        }, 10000L);

        Accounts.Account account = Accounts.byId(me.getAccountId());
        assertEquals("AnnaLee", account.name);
        assertEquals(1, account.avatarVer);
        JSONObject saved = new JSONObject(AvatarSteps.file("Users/" + me.getAccountId() + "/avatar.json"));
        // Hair item 1 is stored as "hairfront2", and colour swatch 2 is stored as an ARGB int,
        // which is why the expected value has the 0xff000000 alpha ORed in.
        assertEquals("hairfront2", saved.getJSONObject("head").getJSONObject("parts").getString("hair_front"));
        assertEquals(0x3e2723 | 0xff000000, saved.getJSONObject("colours").getInt("926715"));
        String key = "avatar/" + me.getAccountId() + "/";
        // Both sides go through JSONObject.toString, so the comparison covers the JSON content and
        // not the file's layout.
        assertEquals(saved.toString(), new JSONObject(new String(Uploads.get(key + "avatar.json"), StandardCharsets.UTF_8)).toString());
        assertNotNull(Uploads.get(key + "avatar.png"));
        // Exactly one row exists for the account id, and it is at version 1, so the first save
        // inserts a row rather than adding a second one.
        List<WeModelAvatar> rows = CommicApplication.getDAO().getWeModelAvatarDao().queryBuilder()
                .where(WeModelAvatarDao.Properties.Idx.eq(me.getAccountId())).list();
        assertEquals(1, rows.size());
        assertEquals(1, (int) rows.get(0).getVersion());
        assertTrue(me.getAvatarData() != null);
    }
    /**
     * A second save of an existing avatar must raise the version from 1 to 2 on the server, in the
     * local DAO model, and in the player's data.
     */
    @Test
    public void theEditorFromThePersonalTabChangesClothesAndColoursAndSavesTheNextVersion() throws Exception {
        MainActivity main = AvatarSteps.firstAvatar(Session.login());
        final Player me = WePlayerMgr.getUserPlayer();
        final EditorActivity editor = AvatarSteps.personalEditor(main);
        // The first avatar is male, so the editor shows all eleven MALE_TABS.
        assertEquals(AvatarSteps.MALE_TABS.size(), ((TabHost) editor.findViewById(android.R.id.tabhost)).getTabWidget().getTabCount());

        GridView coats = AvatarSteps.tab(editor, "clothCoat");
        // After sort button 3, item 0 is "jacket1"; choosing position 1 then picks the coat saved
        // below as "jacket2".
        AvatarSteps.sortButton(coats, 3).performClick();
        AvatarSteps.idle(200);
        assertEquals("jacket1", ((air.mobi.xy3d.comics.create.view.data.SelectItem) coats.getAdapter().getItem(0)).getTexName());
        AvatarSteps.choose(editor, "clothCoat", 1);
        // shown() samples one pixel in the centre column of the editor's picture at the body or
        // skin row, with alpha masked off.
        assertEquals(0x37474f, AvatarSteps.shown(editor, "body"));
        AvatarSteps.tab(editor, "face");
        AvatarSteps.colour(editor, 3);
        assertEquals(0xc68642, AvatarSteps.shown(editor, "skin"));
        editor.findViewById(R.id.finishButton).performClick();
        // The wait's result is not checked; isFinishing is asserted right after it.
        AvatarSteps.idle(new Callable<Boolean>() {
            public Boolean call() {
                return editor.isFinishing() && Uploads.get("avatar/" + me.getAccountId() + "/avatar.png") != null;
            }
        }, 10000L);

        assertTrue(editor.isFinishing());
        assertEquals(2, Accounts.byId(me.getAccountId()).avatarVer);
        JSONObject saved = new JSONObject(AvatarSteps.file("Users/" + me.getAccountId() + "/avatar.json"));
        String clothes = saved.getJSONObject("body").getJSONArray("clothes").toString();
        assertTrue(clothes, clothes.contains("jacket2") && clothes.contains("shirt1") && clothes.contains("pants1"));
        // The chosen skin swatch, 0xc68642, is stored with full alpha under its own key.
        assertEquals(0xc68642 | 0xff000000, saved.getJSONObject("colours").getInt("ffcc99"));
        assertEquals(saved.toString(), served("avatar/" + me.getAccountId() + "/avatar.json").toString());
        assertEquals(2, (int) me.getAvatarModel().getVersion());
        // The player's in-memory avatar data is updated, not only the saved files.
        assertTrue(ResourceUtil.avatarToJson(me.getAvatarData()).contains("jacket2"));
    }

    /**
     * Everything changed here lives only in the editor's buffer; cancel must leave the player's
     * avatar JSON and the server's version 1 unchanged.
     */
    @Test
    public void genderRandomEyeSizeAndPresetsChangeOnlyTheEditorCopyUntilCancel() throws Exception {
        MainActivity main = AvatarSteps.firstAvatar(Session.login());
        Player me = WePlayerMgr.getUserPlayer();
        String before = ResourceUtil.avatarToJson(me.getAvatarData());
        final EditorActivity editor = AvatarSteps.personalEditor(main);

        // eye size 1 with the default face fatness 2 is face shape 8
        AvatarSteps.sortButton(AvatarSteps.tab(editor, "eye"), 1).performClick();
        AvatarSteps.idle(200);
        // The value read is the "y" of the first entry in the buffer's eye_L mods.
        assertEquals(8, buffer().getHead().getMods().getAsJsonObject().getAsJsonArray("eye_L").get(0).getAsJsonObject().get("y").getAsInt());

        // Switching to female rebuilds the editor, so the wait needs three things: sex 2, the
        // finish button enabled again, and the twelve FEMALE_TABS.
        editor.findViewById(R.id.rightButton).performClick();
        assertTrue(AvatarSteps.idle(new Callable<Boolean>() {
            public Boolean call() {
                return buffer().getBody().getSex() == 2 && editor.findViewById(R.id.finishButton).isEnabled()
                        && ((TabHost) editor.findViewById(android.R.id.tabhost)).getTabWidget().getTabCount() == AvatarSteps.FEMALE_TABS.size();
            }
        }, 10000L));
        assertEquals("dress1", buffer().getBody().getClothes()[0]);

        // Random keeps the sex at 2 and picks one of two female front hairs, so both are accepted.
        editor.findViewById(R.id.randomButton).performClick();
        AvatarSteps.idle(300);
        String hair = buffer().getHead().getParts().getHair_front();
        assertTrue(hair, hair.equals("hairfront1") || hair.equals("hairfront3"));
        assertEquals(2, buffer().getBody().getSex());

        // a whole preset from the model tab (Female_1)
        AvatarSteps.choose(editor, "model", 1);
        assertEquals("dress2", buffer().getBody().getClothes()[0]);
        assertEquals("hairfront3", buffer().getHead().getParts().getHair_front());

        // Cancel finishes at once; the 500 ms idle lets any queued work run before the player's
        // data is compared with the snapshot.
        editor.findViewById(R.id.cancelButton).performClick();
        assertTrue(editor.isFinishing());
        AvatarSteps.idle(500);
        assertEquals(before, ResourceUtil.avatarToJson(me.getAvatarData()));
        assertEquals(1, Accounts.byId(me.getAccountId()).avatarVer);
    }

    /**
     * A pose chosen in the portrait grid must be drawn, uploaded byte for byte as the local icon
     * file, and saved as the user's icon id.
     */
    @Test
    public void aNewPortraitIsDrawnInTheChosenPoseAndSaved() throws Exception {
        MainActivity main = AvatarSteps.firstAvatar(Session.login());
        final Player me = WePlayerMgr.getUserPlayer();
        main.findViewById(R.id.personal_bottomButton).performClick();
        AvatarSteps.idle(200);
        main.findViewById(R.id.personal_avatar_imgView).performClick();
        // Tapping the avatar image shows a PopupWindow rather than a dialog, so it is fetched from
        // the application's shadow.
        PopupWindow menu = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.change_avatar_layout).performClick();
        GridActivity portraits = AvatarSteps.open(main, GridActivity.class);
        final GridView grid = (GridView) portraits.findViewById(R.id.grid_detail);
        // The grid has four cells; waiting for cell 1's image also makes sure the poses have
        // loaded before the tap.
        assertTrue(AvatarSteps.idle(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getChildCount() == 4 && ((android.widget.ImageView) ((ViewGroup) grid.getChildAt(1)).getChildAt(1)).getDrawable() != null;
            }
        }, 10000L));
        // the grid lists the poses last first: the second cell is pose 3 (icon id 2)
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        portraits.findViewById(R.id.btn_avatar_change).performClick();
        assertTrue(AvatarSteps.idle(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Byte equality with the local icon file shows that the uploaded picture is
                // exactly the portrait written on the device.
                return Accounts.byId(me.getAccountId()).avatarVer == 2 && Uploads.get("avatar/" + me.getAccountId() + "/avatar.png") != null
                        && java.util.Arrays.equals(Uploads.get("avatar/" + me.getAccountId() + "/avatar.png"), portrait(me));
            }
        }, 10000L));
        assertEquals(2, (int) WePlayerMgr.getUserData().getIconId());
        Bitmap png = BitmapFactory.decodeFile(FileHelper.getInstance().getRealPath(me.getUserIconPath()));
        int corner = png.getPixel(5, 5);
        // Only two channels are checked: green ((corner >> 8) & 0xff) and blue (corner & 0xff)
        // must each be within 7 of their targets; red and alpha can be anything.
        assertTrue(Integer.toHexString(corner), Math.abs(((corner >> 8) & 0xff) - 0xe1) < 8 && Math.abs((corner & 0xff) - 0xa5) < 8);
    }

    @Test
    public void aNameFromTheSettingsKeepsTwelveCharactersWithoutSpacesAndAnEmptyOneIsTheDefault() throws Exception {
        MainActivity main = AvatarSteps.firstAvatar(Session.login());
        final Player me = WePlayerMgr.getUserPlayer();
        EditNameActivity name = AvatarSteps.nameFromSettings(main);
        EditText field = (EditText) name.findViewById(R.id.editname_edit);
        // The field rewrites its input as it is set; the expected text is the first twelve
        // characters typed, "Bob Smith 12", with its two spaces removed.
        field.setText("Bob Smith 123456789");
        assertEquals("BobSmith12", field.getText().toString());
        name.findViewById(R.id.editname_Button).performClick();
        final EditNameActivity first = name;
        AvatarSteps.idle(new Callable<Boolean>() {
            public Boolean call() {
                return first.isFinishing();
            }
        }, 10000L);
        assertEquals("BobSmith12", Accounts.byId(me.getAccountId()).name);
        assertTrue(name.isFinishing());
        // Renaming does not touch the avatar, so its version stays at 1.
        assertEquals(1, Accounts.byId(me.getAccountId()).avatarVer);

        name = AvatarSteps.nameFromSettings(main);
        field = (EditText) name.findViewById(R.id.editname_edit);
        // An empty name is sent as the app's default_name string, and both the server and the
        // local Player must hold that string.
        field.setText("");
        name.findViewById(R.id.editname_Button).performClick();
        final String fallback = name.getString(R.string.default_name);
        assertTrue(AvatarSteps.idle(new Callable<Boolean>() {
            public Boolean call() {
                return fallback.equals(Accounts.byId(me.getAccountId()).name);
            }
        }, 10000L));
        assertEquals(fallback, me.getName());
    }

    /**
     * When the save fails, the editor re-enables its finish button, shows the failure toast, and
     * stays open so the user can try again.
     */
    @Test
    public void aSaveTheServerCannotTakeKeepsTheEditorOpenWithItsButtons() throws Exception {
        MainActivity main = AvatarSteps.firstAvatar(Session.login());
        Player me = WePlayerMgr.getUserPlayer();
        final EditorActivity editor = AvatarSteps.personalEditor(main);
        AvatarSteps.choose(editor, "hair", 2);
        // Stopping the server after the edit and before the finish tap makes the save's requests
        // fail.
        AppHost.server().stop();
        editor.findViewById(R.id.finishButton).performClick();
        assertTrue(AvatarSteps.idle(new Callable<Boolean>() {
            public Boolean call() {
                return editor.findViewById(R.id.finishButton).isEnabled();
            }
        }, 20000L));
        assertEquals(editor.getString(R.string.upload_friend_avatar_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(!editor.isFinishing());
    }

    /**
     * An avatar stored with avatarType_version 1 makes the next login offer a new avatar; the one
     * made for the chosen sex is saved as version 2 with type version 2.
     */
    @Test
    public void anAvatarOfAnOlderKindIsMadeAnewForTheSexChosenAtTheNextLogin() throws Exception {
        MainActivity main = Session.login();
        final Player me = WePlayerMgr.getUserPlayer();
        // the user's avatar as an older app saved it (avatar kind 1)
        Map<String, String> form = new HashMap<String, String>();
        form.put("token", WePlayerMgr.getUserData().getToken());
        // The save endpoint returns upload tokens and a key prefix; upload() posts them as the
        // multipart form the qiniu SDK would send.
        JSONObject save = Session.post("/api/qiniu_save_avatar.json", form);
        JSONObject old = new JSONObject(ResourceUtil.getAssertString("builder/defaultAvatar/Male_0.json")).put("avatarType_version", 1);
        assertEquals(200, AvatarSteps.upload(save.getString("jsonToken"), save.getString("path") + "avatar.json",
                old.toString().getBytes(StandardCharsets.UTF_8)));
        assertEquals(200, AvatarSteps.upload(save.getString("pngToken"), save.getString("path") + "avatar.png",
                ResourceUtil.getAssertString("presetAvatar/Users/33/avatar.png").getBytes(StandardCharsets.ISO_8859_1)));

        // Signing out and logging in again with QQ makes the app read the older avatar that is now
        // on the server.
        org.robolectric.android.controller.ActivityController<SplashActivity> splash = Session.signOut(main);
        splash.get().findViewById(R.id.splarsh_login_qq).performClick();
        main = AvatarSteps.open(splash.get(), MainActivity.class);
        assertTrue(AvatarSteps.idle(new Callable<Boolean>() {
            public Boolean call() {
                return org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof air.mobi.xy3d.comics.view.custom.NotifyUpdateAvatarDialog;
            }
        }, 20000L));
        android.app.Dialog notice = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        notice.findViewById(R.id.view_new_avatar).performClick();
        // The first notice opens a second dialog whose girl choice sets sex 2 for the new avatar.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.girl_layout).performClick();
        EditorActivity editor = AvatarSteps.editor(main);
        assertEquals(2, buffer().getBody().getSex());
        assertEquals(AvatarSteps.FEMALE_TABS.size(), ((TabHost) editor.findViewById(android.R.id.tabhost)).getTabWidget().getTabCount());
        editor.findViewById(R.id.finishButton).performClick();
        AvatarSteps.open(editor, EditNameActivity.class);

        // This is checked without further waiting: by the time the name screen has been started,
        // the server already holds version 2.
        assertEquals(2, Accounts.byId(me.getAccountId()).avatarVer);
        JSONObject saved = served("avatar/" + me.getAccountId() + "/avatar.json");
        assertEquals(2, saved.getInt("avatarType_version"));
        assertEquals(2, saved.getJSONObject("body").getInt("sex"));
    }

    /**
     * An avatar another account saved for this QQ user is offered at the next login; editing and
     * then cancelling leads back to the offer, and using it saves the friend's avatar as this
     * user's first version.
     */
    @Test
    public void anAvatarAFriendMadeIsOfferedAtTheNextLoginEditedOrTakenAsIs() throws Exception {
        MainActivity main = Session.login();
        final Player me = WePlayerMgr.getUserPlayer();
        // another user makes an avatar for this QQ user
        Map<String, String> form = new HashMap<String, String>();
        // A second account, registered by phone, is the friend, and this user's QQ uid is the
        // target of the friend save.
        form.put("token", Session.registerPhone("13900000002", "secret2"));
        form.put("sns_type", "qq");
        form.put("sns_uid", me.getM_sns().get("qq"));
        JSONObject save = Session.post("/api/qiniu_save_friend_avatar.json", form);
        assertEquals(200, AvatarSteps.upload(save.getString("jsonToken"), save.getString("path") + "avatar.json",
                ResourceUtil.getAssertString("builder/defaultAvatar/Female_1.json").getBytes(StandardCharsets.UTF_8)));
        assertEquals(200, AvatarSteps.upload(save.getString("pngToken"), save.getString("path") + "avatar.png",
                ResourceUtil.getLDBResource("presetAvatar/Users/33/avatar.png")));

        org.robolectric.android.controller.ActivityController<SplashActivity> splash = Session.signOut(main);
        splash.get().findViewById(R.id.splarsh_login_qq).performClick();
        main = AvatarSteps.open(splash.get(), MainActivity.class);
        AvatarFromFriendsActivity select = AvatarSteps.open(main, AvatarFromFriendsActivity.class);
        friendsRow(select).findViewById(R.id.cell_avatar_from_friends_button_edit).performClick();
        EditorActivity editor = AvatarSteps.editor(select);
        assertEquals(2, buffer().getBody().getSex());
        editor.findViewById(R.id.cancelButton).performClick();
        // Cancelling the editor opens the friend-avatar list again rather than the main screen.
        select = AvatarSteps.open(editor, AvatarFromFriendsActivity.class);
        friendsRow(select).findViewById(R.id.cell_avatar_from_friends_button_use).performClick();
        AvatarSteps.open(select, EditNameActivity.class);
        AvatarSteps.idle(new Callable<Boolean>() {
            public Boolean call() {
                return Uploads.get("avatar/" + me.getAccountId() + "/avatar.json") != null;
            }
        }, 10000L);

        // Taking the friend's avatar as it is counts as the user's first avatar, so the server
        // version and the DAO row are both 1.
        assertEquals(1, Accounts.byId(me.getAccountId()).avatarVer);
        assertEquals(2, served("avatar/" + me.getAccountId() + "/avatar.json").getJSONObject("body").getInt("sex"));
        assertEquals(2, new JSONObject(AvatarSteps.file("Users/" + me.getAccountId() + "/avatar.json")).getJSONObject("body").getInt("sex"));
        assertEquals(1, (int) CommicApplication.getDAO().getWeModelAvatarDao().queryBuilder()
                .where(WeModelAvatarDao.Properties.Idx.eq(me.getAccountId())).unique().getVersion());
    }

    /** The list's one row, once its friend's avatar is there (its buttons are enabled then). */
    private static android.view.View friendsRow(AvatarFromFriendsActivity select) throws Exception {
        // The test fails unless, within 20 s, the list has exactly one row and that row's use
        // button is enabled.
        final android.widget.ListView list = (android.widget.ListView) select.findViewById(R.id.view_avatar_from_friends_listview);
        assertTrue(AvatarSteps.idle(new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.cell_avatar_from_friends_button_use).isEnabled();
            }
        }, 20000L));
        return list.getChildAt(0);
    }

    /**
     * The editor's working copy, which changes while editing and is only committed to the player
     * on finish.
     */
    private static AvatarData buffer() {
        return AvatarDataMgr.getInstance().getAvatarDataBuffer();
    }

    /**
     * Reads the uploaded bytes under that key as UTF-8 JSON.
     */
    private static JSONObject served(String key) throws Exception {
        return new JSONObject(new String(Uploads.get(key), StandardCharsets.UTF_8));
    }

    /**
     * The portrait as stored on the device, read through FileHelper's real path for the player's
     * icon path.
     */
    private static byte[] portrait(Player me) throws Exception {
        return java.nio.file.Files.readAllBytes(new java.io.File(FileHelper.getInstance().getRealPath(me.getUserIconPath())).toPath());
    }
}
