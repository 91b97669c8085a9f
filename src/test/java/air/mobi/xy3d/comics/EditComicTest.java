/*
 * Tests the comic editor opened from the list: changing an emotion, adding bubbles with typed text
 * and stickers, the item limit, replacing characters and sharing. EditSteps supplies a logged-in
 * user with an avatar, opens the editor once it is ready and waits on the main looper. Drawn
 * content is checked by rendering the editor's image into a bitmap and sampling pixels or counting
 * dark ones. The sharing tests follow an upload to the Media store, the exported file, the local
 * copy and the feeds. WePlayerMgr's players are static, so the character tests read the swaps and
 * choices there.
 */
package air.mobi.xy3d.comics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import air.mobi.xy3d.comics.edit.AddTagDialog;
import air.mobi.xy3d.comics.edit.EditImageView;
import air.mobi.xy3d.comics.edit.EditPlayerContext;
import air.mobi.xy3d.comics.edit.EditSelectMgr;
import air.mobi.xy3d.comics.edit.ShareImageDialog;
import air.mobi.xy3d.comics.player.Player;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.render.RenderConst;
import air.mobi.xy3d.comics.server.Media;
import air.mobi.xy3d.comics.server.Uploads;
import air.mobi.xy3d.comics.view.adapter.ShareEditDialog;

/** Edit a comic from the list (emotions, bubbles, stickers, characters) and share it. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditComicTest {
    // the sticker BundleCache/paster/4.png, the first sticker cell after the three bubbles
    private static final int STICKER = 0xfb8c00;

    @Test
    public void theEditorChangesAnEmotionAndAddsABubbleWithTheTypedTextAndASticker() throws Exception {
        // editFromList returns only after the share button is enabled and the image has stopped
        // waiting and animating.
        EditActivity editor = EditSteps.editFromList(EditSteps.userWithAvatar()).get();
        EditImageView image = (EditImageView) editor.findViewById(R.id.editImage);
        int w = image.getWidth();
        int h = image.getHeight();
        // Samples the horizontal centre, an eighth of the way down; an opaque non-white pixel
        // there means the comic is drawn.
        int shown = EditSteps.drawn(image).getPixel(w / 2, h / 8);
        assertTrue("the comic shows", Color.alpha(shown) == 255 && shown != Color.WHITE);

        GridView emotions = EditSteps.tab(editor, R.id.edit_btn_emotion);
        assertEquals(3, emotions.getCount());
        // Picks the second of the three emotions; its id 1 must reach both the player context and
        // the avatar's mouth.
        EditSteps.choose(emotions, 1);
        EditPlayerContext user = EditSelectMgr.getInstance().playerContext.get(0);
        assertEquals(View.VISIBLE, emotions.getChildAt(1).findViewById(R.id.choseImg).getVisibility());
        assertEquals(1, user.playerEmotionId);
        assertEquals(1, user.comicAvatar.avatarData().getHead().getEmotion().getMouth());
        assertFalse("redrawn with the emotion", user.needRefresh);

        GridView items = EditSteps.tab(editor, R.id.edit_btn_dialog);
        // Seven cells: indices 0 to 2 are bubbles and index 3 is the first sticker.
        assertEquals(7, items.getCount());
        EditSteps.choose(items, 0);
        // The placeholder bubble's dark-pixel count is the baseline that the typed text must
        // raise.
        int placeholder = EditSteps.dark(EditSteps.drawn(image), 0, 0, w, h);
        // Two taps at the bubble's centre open its text dialog, which is then the latest dialog.
        EditSteps.tap(image, w / 2, h / 2);
        EditSteps.tap(image, w / 2, h / 2);
        Dialog text = ShadowDialog.getLatestDialog();
        ((EditText) text.findViewById(R.id.editText1)).setText("Hello");
        text.findViewById(R.id.okButton).performClick();
        // Idling 100 ms lets the dialog close and the image redraw before counting.
        EditSteps.idle(100);
        assertFalse(text.isShowing());
        int hello = EditSteps.dark(EditSteps.drawn(image), 0, 0, w, h);
        // The text must add more than 20 dark pixels; a baseline of 500 needs at least 521.
        assertTrue("the typed text shows in the bubble", hello > placeholder + 20);

        EditSteps.tap(image, w / 2, h / 2);
        EditSteps.tap(image, w / 2, h / 2);
        text = ShadowDialog.getLatestDialog();
        ((EditText) text.findViewById(R.id.editText1)).setText(" Noooooooooooooooo");
        text.findViewById(R.id.okButton).performClick();
        EditSteps.idle(100);
        assertFalse(text.isShowing());
        assertTrue("the long word is cut to fit the bubble",
                EditSteps.dark(EditSteps.drawn(image), 0, 0, w, h) < hello);

        EditSteps.choose(items, 3);
        // Masking with 0xFFFFFF drops the alpha byte, so an opaque 0xfffb8c00 pixel compares equal
        // to STICKER.
        assertEquals(STICKER, EditSteps.drawn(image).getPixel(w / 2, h / 2) & 0xFFFFFF);
    }

    @Test
    public void theEleventhBubbleOrStickerIsRefused() throws Exception {
        EditActivity editor = EditSteps.editFromList(EditSteps.userWithAvatar()).get();
        EditImageView image = (EditImageView) editor.findViewById(R.id.editImage);
        GridView items = EditSteps.tab(editor, R.id.edit_btn_dialog);
        for (int i = 0; i < 10; i++) {
            // The index cycles through the seven cells: 0 to 6, then 0, 1 and 2, ten items in all.
            EditSteps.choose(items, i % items.getCount());
        }
        String limit = editor.getString(R.string.reach_bubble_num_limit);
        // Ten items are still allowed, so the limit toast has not shown yet.
        assertNotEquals(limit, ShadowToast.getTextOfLatestToast());
        // A snapshot of ten items, compared after the refused eleventh.
        Bitmap ten = EditSteps.drawn(image);

        EditSteps.choose(items, 0);
        assertEquals(limit, ShadowToast.getTextOfLatestToast());
        // The eleventh choice leaves the drawing identical to the snapshot.
        assertTrue("nothing added", ten.sameAs(EditSteps.drawn(image)));
    }

    @Test
    public void theCharactersSwapAndEachSlotTakesAChosenFriend() throws Exception {
        ActivityController<EditActivity> edit = EditSteps.editFromList(EditSteps.userWithAvatar());
        EditActivity editor = edit.get();
        Player user = WePlayerMgr.getUserPlayer();
        TextView first = (TextView) editor.findViewById(R.id.edit_tv_character1);
        TextView second = (TextView) editor.findViewById(R.id.edit_tv_character2);
        // The defaults are the user "Anna" first and "Tom" second.
        assertEquals("Anna", first.getText().toString());
        assertEquals("Tom", second.getText().toString());

        editor.findViewById(R.id.edit_exchange_layout).performClick();
        assertEquals("Tom", first.getText().toString());
        assertEquals("Anna", second.getText().toString());
        // After the swap, the user's own Player instance is the second player.
        assertSame(user, WePlayerMgr.getSecPlayer());

        // chooseFriend waits until Lily's cell has a clickable icon, picks it and returns to the
        // editor.
        EditSteps.chooseFriend(edit, R.id.edit_iv_character2, "Lily");
        // Replacing the second slot leaves the first slot as it was.
        assertEquals("Tom", first.getText().toString());
        assertEquals("Lily", second.getText().toString());
        assertEquals("Lily", WePlayerMgr.getSecPlayer().getName());
    }

    @Test
    public void backFromTheEditorReturnsToTheListWithTheUserAsMainCharacter() throws Exception {
        ActivityController<MainActivity> main = EditSteps.userWithAvatar();
        ActivityController<EditActivity> edit = EditSteps.editFromList(main);
        Player user = WePlayerMgr.getUserPlayer();
        // Lily replaces the main character only inside the editor.
        EditSteps.chooseFriend(edit, R.id.edit_iv_character1, "Lily");
        assertEquals("Lily", WePlayerMgr.getMainPlayer().getName());

        edit.get().findViewById(R.id.edit_ib_cancel).performClick();
        EditSteps.closed(edit, main);
        // Leaving the editor restores the user as main and Tom as second, despite the choice made
        // inside it.
        assertSame(user, WePlayerMgr.getMainPlayer());
        assertEquals("Tom", WePlayerMgr.getSecPlayer().getName());
        assertTrue(main.get().findViewById(R.id.mViewPager).isShown());
    }

    @Test
    public void sharingFromTheEditorUploadsTheExportedComicAsTheUsersMediaAndSavesItLocally() throws Exception {
        ActivityController<MainActivity> main = EditSteps.userWithAvatar();
        ActivityController<EditActivity> edit = EditSteps.editFromList(main);
        // Adding the sticker at index 3 gives the exported image a known colour at its centre.
        EditSteps.choose(EditSteps.tab(edit.get(), R.id.edit_btn_dialog), 3);
        edit.get().findViewById(R.id.edit_share_image_button).performClick();
        final ShareImageDialog share = (ShareImageDialog) ShadowDialog.getLatestDialog();

        // Tapping the caption field opens a ShareEditDialog for typing it.
        share.findViewById(R.id.share_edit_text).performClick();
        EditSteps.idle(100);
        ShareEditDialog title = (ShareEditDialog) ShadowDialog.getLatestDialog();
        title.getmEditText().setText("Best day");
        title.findViewById(R.id.edit_input_ok).performClick();
        share.findViewById(R.id.share_add_tag_button).performClick();
        AddTagDialog tags = (AddTagDialog) ShadowDialog.getLatestDialog();
        ((EditText) tags.findViewById(R.id.addTag_edit_tag)).setText("sun ");
        tags.findViewById(R.id.addTag_output).performClick();
        EditSteps.idle(100);
        assertEquals("Best day", ((TextView) share.findViewById(R.id.share_edit_text)).getText().toString());
        // The tag line starts with the comic's category, "Interact", before the typed tag.
        assertEquals("Interact sun ", share.addTagText.getText().toString());
        share.findViewById(R.id.share_type_mobile).performClick();
        share.findViewById(R.id.share_button).performClick();
        // Sharing finishes the editor; closed() then resumes the main screen.
        EditSteps.closed(edit, main);

        Media.Item item = EditSteps.uploaded();
        // The media's author id is the user's account id string parsed as an int.
        assertEquals(Integer.parseInt(WePlayerMgr.getUserPlayer().getAccountId()), item.authorId);
        assertEquals("Best day", item.caption);
        assertEquals("Interact sun ", item.tags);
        // Without a click on the square_public option the share is public; the last test shows
        // that click makes it private.
        assertTrue(item.isPublic);
        // The exported file's bytes must equal both the uploaded media and the stored upload under
        // share/<author id>/1.png.
        byte[] exported = Files.readAllBytes(EditSteps.exported().toPath());
        assertArrayEquals(exported, item.png);
        assertArrayEquals(exported, Uploads.get("share/" + item.authorId + "/1.png"));
        Bitmap comic = BitmapFactory.decodeByteArray(exported, 0, exported.length);
        assertEquals(RenderConst.getkExportWidth(), comic.getWidth());
        // The sticker is at the centre of the exported comic, half its width across and half the
        // export height down.
        assertEquals(STICKER, comic.getPixel(comic.getWidth() / 2, RenderConst.getkExportHeight() / 2) & 0xFFFFFF);
        File[] saved = new File(Environment.getExternalStorageDirectory(), "NieNie").listFiles();
        // Exactly one file is saved under NieNie; its width is checked against getkComicWidth,
        // while the upload's is checked against getkExportWidth.
        assertEquals(1, saved.length);
        Bitmap local = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(RenderConst.getkComicWidth(), local.getWidth());
        assertEquals(main.get().getString(R.string.local_save_success), ShadowToast.getTextOfLatestToast());

        // showsInFeeds requires the media id in the follow feed and, after a reload, in the
        // square.
        EditSteps.showsInFeeds(main, item.id);
    }

    @Test
    public void sharingFromAListCellUploadsTheComicWithoutTheEditor() throws Exception {
        ActivityController<MainActivity> main = EditSteps.userWithAvatar();
        // comicList returns once the first comic is laid out and its share button is enabled.
        View image = EditSteps.comicList(main);
        ((View) image.getParent()).findViewById(R.id.item_btn_share_pic).performClick();
        assertTrue("the share dialog shows the exported comic", EditSteps.idle(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof ShareImageDialog
                        && ShadowDialog.getLatestDialog().isShowing();
            }
        }, 20000L));
        ShadowDialog.getLatestDialog().findViewById(R.id.share_button).performClick();

        Media.Item item = EditSteps.uploaded();
        // With no caption typed, the caption is the comic's title line.
        assertEquals("Anna and Tom high five", item.caption);
        Bitmap comic = BitmapFactory.decodeByteArray(item.png, 0, item.png.length);
        assertEquals(RenderConst.getkExportWidth(), comic.getWidth());
        assertEquals(RenderConst.getkExportHeight(), comic.getHeight());
        EditSteps.showsInFeeds(main, item.id);
    }

    @Test
    public void aShareKeepsSixTagsAndAPrivateShareStaysOutOfTheSquare() throws Exception {
        ActivityController<MainActivity> main = EditSteps.userWithAvatar();
        ActivityController<EditActivity> edit = EditSteps.editFromList(main);
        edit.get().findViewById(R.id.edit_share_image_button).performClick();
        ShareImageDialog share = (ShareImageDialog) ShadowDialog.getLatestDialog();
        share.findViewById(R.id.share_add_tag_button).performClick();
        AddTagDialog tags = (AddTagDialog) ShadowDialog.getLatestDialog();
        EditText field = (EditText) tags.findViewById(R.id.addTag_edit_tag);
        // Each text ending in a space is taken as a tag; after the first one, the latest toast is
        // the add_num string.
        field.setText("sunset ");
        assertEquals(main.get().getString(R.string.add_num), ShadowToast.getTextOfLatestToast());
        for (String tag : new String[] {"a", "b", "c", "d", "e", "f", "g"}) {
            field.setText(tag + " ");
        }
        // After a to g, the latest toast is tag_counts, and the stored tags below end at f.
        assertEquals(main.get().getString(R.string.tag_counts), ShadowToast.getTextOfLatestToast());
        tags.findViewById(R.id.addTag_output).performClick();
        EditSteps.idle(100);
        // Clicking the square option makes the share private.
        share.findViewById(R.id.square_public_layout).performClick();
        share.findViewById(R.id.share_button).performClick();
        EditSteps.closed(edit, main);

        Media.Item item = EditSteps.uploaded();
        assertEquals("Interact a  b  c  d  e  f ", item.tags);
        assertFalse(item.isPublic);
        // The private media still reaches the follow feed but is absent from the reloaded square.
        EditSteps.followFeedLists(item.id);
        List<Integer> square = EditSteps.square(main);
        assertFalse(square.contains(item.id));
    }
}
