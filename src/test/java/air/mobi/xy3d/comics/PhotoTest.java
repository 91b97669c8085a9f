/*
 * Robolectric tests that take a user who already has an avatar from the main screen into the
 * camera, the photo album, the photo editor and the face-to-avatar flow, then check the result by
 * pixel colours, sizes, dialogs and uploaded data. Each test gets its starting activity from the
 * EditSteps and PhotoSteps helpers, drives it with clicks and synthetic touch events, and moves to
 * the next activity with EditSteps.open or back with EditSteps.closed. Rendering and loading
 * finish asynchronously, so most checks poll a Callable through EditSteps.idle with a time limit
 * instead of reading a bitmap once. Some state is shared between steps: the static
 * EditSteps.screen, which is set to each newly opened camera or chooser before idling, and the
 * singletons CameraResult, FaceViewController and AvatarDataMgr, which the tests read after the
 * screens close. The private helpers at the end read the bitmap a TouchMoveImageView shows, its
 * matrix translation, the camera title and a filter tile.
 */
package air.mobi.xy3d.comics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import air.mobi.xy3d.comics.camera.CameraResult;
import air.mobi.xy3d.comics.camera.CameraView;
import air.mobi.xy3d.comics.camera.TouchMoveImageView;
import air.mobi.xy3d.comics.edit.EditImageView;
import air.mobi.xy3d.comics.create.view.SelectItemView;
import air.mobi.xy3d.comics.create.view.controller.AvatarDataMgr;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.data.AvatarData;
import air.mobi.xy3d.comics.edit.ShareImageDialog;
import air.mobi.xy3d.comics.facepp.FaceViewController;
import air.mobi.xy3d.comics.photo.ActionAdapter;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.server.Media;
import air.mobi.xy3d.comics.view.adapter.FilterGridAdapter;
import air.mobi.xy3d.comics.view.adapter.PackageAdapter;
import air.mobi.xy3d.comics.view.custom.CommonDialog;
import com.learnncode.mediachooser.activity.HomeFragmentActivity;
import air.mobi.xy3d.comics.photo.PhotoImageView;
import air.mobi.xy3d.comics.shadow.ShadowLensCamera;
import air.mobi.xy3d.comics.view.custom.FileListDialog;

/** Photos into comics: the camera, the album, the photo editor with its filters, an avatar from a photo. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowLensCamera.class)
public class PhotoTest {
    // the background of action 1 (BundleCache/action/1.png)
    private static final int ACTION = 0xFFFFF59D;
    // the camera's focus mark (ComicImgs/camera/pho-ico-focus.png)
    private static final int FOCUS = 0xFFFFC107;

    /**
     * Covers the whole camera path: focus taps on the live preview, then the shutter, the saved
     * file and the editor that receives it. The fake back camera delivers a 640x480 frame.
     */
    @Test
    public void theShutterSavesTheUprightPhotoCroppedToTheScreenAndOpensThePhotoEditorWithIt() throws Exception {
        ActivityController<MainActivity> main = EditSteps.userWithAvatar();
        PhotoSteps.backCameraSees(640, 480);
        ActivityController<CameraActivity> camera = PhotoSteps.takePhoto(main);
        CameraActivity screen = camera.get();
        // The picture area is whatever height the screen has left after the three bars. For
        // example, a 1280 screen with bars of 200, 160 and 120 leaves 800.
        int picHeight = CommicApplication.ScreenHeight - screen.findViewById(R.id.camera_picLayout).getHeight()
                - screen.findViewById(R.id.camera_control_layout).getHeight()
                - screen.findViewById(R.id.camera_titleLayout).getHeight();

        // the phone creates the preview's surface; a tap there shows the focus mark, which fades once the camera reports
        // focus, and the next tap shows it at its own point
        CameraView preview = PhotoSteps.find(screen.findViewById(R.id.camera_Layout), CameraView.class);
        // Robolectric does not create the surface by itself, so every registered callback is
        // called by hand. Without this the preview never starts and no focus mark is drawn.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        int[] at = new int[2];
        preview.getLocationInWindow(at);
        // Both tap points are in window coordinates, from the preview's window location plus a
        // quarter or three quarters of its size. For a preview at (0,100) that is 720x960, they
        // are (180,340) and (540,820).
        int x1 = at[0] + preview.getWidth() / 4, y1 = at[1] + preview.getHeight() / 4;
        int x2 = at[0] + preview.getWidth() * 3 / 4, y2 = at[1] + preview.getHeight() * 3 / 4;
        Bitmap drawn = tapAndDraw(screen, x1, y1);
        assertTrue(PhotoSteps.near(FOCUS, drawn.getPixel(x1, y1)));
        // The three-second wait lets the first mark fade before the second tap, so the mark must
        // be at the second point and gone from the first.
        EditSteps.idle(3000);
        drawn = tapAndDraw(screen, x2, y2);
        assertTrue(PhotoSteps.near(FOCUS, drawn.getPixel(x2, y2)));
        assertFalse(PhotoSteps.near(FOCUS, drawn.getPixel(x1, y1)));

        // The green button is the shutter. The camera must finish, and the editor must get the
        // saved file's path in its "path" extra.
        screen.findViewById(R.id.camera_greenView).performClick();
        ActivityController<PhotoActivity> editor = EditSteps.open(camera, PhotoActivity.class);
        assertTrue(screen.isFinishing());
        assertEquals(PhotoSteps.saved().getPath(), editor.get().getIntent().getStringExtra("path"));

        // the landscape shot turned upright (its left side on top), as wide as the sensor is high, and as tall as
        // the screen's picture area is at that width
        Bitmap photo = BitmapFactory.decodeFile(PhotoSteps.saved().getPath());
        assertEquals(480, photo.getWidth());
        // The product is taken before the division so integer rounding happens only once. For
        // example, with a 720 screen width and an 800 picture height, the expected height is
        // 480*800/720 = 533.
        assertEquals(480 * picHeight / CommicApplication.ScreenWidth, photo.getHeight());
        // Red is sampled near the top middle, green near the right edge and blue left of centre,
        // which fixes the orientation of the upright shot.
        assertTrue(PhotoSteps.near(PhotoSteps.RED, photo.getPixel(240, 40)));
        assertTrue(PhotoSteps.near(PhotoSteps.GREEN, photo.getPixel(460, 300)));
        assertTrue(PhotoSteps.near(PhotoSteps.BLUE, photo.getPixel(200, 300)));

        final PhotoImageView view = (PhotoImageView) editor.get().findViewById(R.id.photoImageView);
        // The editor decodes the photo off the main thread, so the test polls for up to ten
        // seconds until the original bitmap exists.
        assertTrue(EditSteps.idle(new Callable<Boolean>() {
            public Boolean call() {
                return view.getOriginalBitmap() != null;
            }
        }, 10000L));
        Bitmap shown = view.getOriginalBitmap();
        // The editor shows the photo as a square one screen-width wide, still red at the top and
        // blue at the bottom.
        assertEquals(CommicApplication.ScreenWidth, shown.getWidth());
        assertEquals(CommicApplication.ScreenWidth, shown.getHeight());
        assertTrue(PhotoSteps.near(PhotoSteps.RED, shown.getPixel(shown.getWidth() / 2, 2)));
        assertTrue(PhotoSteps.near(PhotoSteps.BLUE, shown.getPixel(shown.getWidth() / 2, shown.getHeight() - 2)));
    }

    /**
     * Cancelling straight from the live preview, before any shot, must return to the main screen
     * with its photo button visible.
     */
    @Test
    public void cancelInTheLivePreviewClosesTheCameraWithoutAPhoto() throws Exception {
        ActivityController<MainActivity> main = EditSteps.userWithAvatar();
        PhotoSteps.backCameraSees(640, 480);
        ActivityController<CameraActivity> camera = PhotoSteps.takePhoto(main);

        camera.get().findViewById(R.id.camera_cancelButton).performClick();
        EditSteps.closed(camera, main);
        // The recorded camera result must have status 2, and no photo file may have been written.
        assertEquals(2, CameraResult.CreateResult().resultStatus);
        assertFalse(PhotoSteps.saved().exists());
        assertTrue(main.get().findViewById(R.id.photo_bottomButton).isShown());
    }

    @Test
    public void aPhotoUnderAComicFrameIsTurnedFilteredAndGoesIntoTheComicInTheEditor() throws Exception {
        // Opens a comic whose frame has a window for a camera photo, then goes through the camera
        // to fill it.
        ActivityController<MainActivity> main = EditSteps.userWithAvatar();
        ActivityController<EditActivity> edit = PhotoSteps.cameraComic(main);
        EditImageView comic = (EditImageView) edit.get().findViewById(R.id.editImage);
        int cx = comic.getWidth() / 2;
        int cy = comic.getHeight() / 2;
        // The centre of the comic is checked as not sepia first, so the sepia found there at the
        // end can only come from the filtered photo.
        assertFalse(PhotoSteps.sepia(EditSteps.drawn(comic).getPixel(cx, cy)));
        PhotoSteps.backCameraSees(640, 480);

        edit.get().findViewById(R.id.edit_cameraview).performClick();
        ActivityController<CameraActivity> camera = EditSteps.open(edit, CameraActivity.class);
        // The shared EditSteps.screen is pointed at the camera before idling, so the wait and
        // later helper calls act on this activity.
        EditSteps.screen = camera.get();
        EditSteps.idle(300);
        final CameraActivity screen = camera.get();
        final TouchMoveImageView photo = PhotoSteps.find(screen.findViewById(R.id.camera_Layout), TouchMoveImageView.class);
        // The first green click takes the shot, which then shows in the movable image view under
        // the comic's cover.
        screen.findViewById(R.id.camera_greenView).performClick();
        EditSteps.idle(200);
        // the shot, upright and as wide as the screen, under the comic's cover
        Bitmap shot = shown(photo);
        assertEquals(CommicApplication.ScreenWidth, shot.getWidth());
        assertTrue(shot.getHeight() > shot.getWidth());
        assertTrue(PhotoSteps.near(PhotoSteps.RED, shot.getPixel(shot.getWidth() / 2, 5)));

        // A second green click opens the rotate panel, and the camera title then reads the rotate
        // string.
        screen.findViewById(R.id.camera_greenView).performClick();
        assertEquals(screen.getString(R.string.rotate), text(screen));
        screen.findViewById(R.id.rotate_1).performClick();
        // Rotation replaces the shown bitmap asynchronously. The wait ends once the shown picture
        // is wider than it is high.
        assertTrue(EditSteps.idle(new Callable<Boolean>() {
            public Boolean call() {
                return shown(photo).getWidth() > shown(photo).getHeight();
            }
        }, 10000L));
        Bitmap turned = shown(photo);
        // turned a quarter clockwise: the red top is now the right side
        assertTrue(PhotoSteps.near(PhotoSteps.RED, turned.getPixel(turned.getWidth() - 5, turned.getHeight() / 2)));
        assertTrue(PhotoSteps.near(PhotoSteps.BLUE, turned.getPixel(5, turned.getHeight() / 2)));

        // The change button opens the filter panel. Tile 7 is applied, and the test waits until
        // the left edge of the turned photo is sepia.
        screen.findViewById(R.id.camera_changeView).performClick();
        assertEquals(screen.getString(R.string.filter), text(screen));
        tile(screen, 7).performClick();
        assertTrue(EditSteps.idle(new Callable<Boolean>() {
            public Boolean call() {
                Bitmap b = shown(photo);
                return PhotoSteps.sepia(b.getPixel(5, b.getHeight() / 2));
            }
        }, 10000L));
        // The filter must keep the earlier quarter turn and not start again from the upright shot.
        assertTrue("still turned", shown(photo).getWidth() > shown(photo).getHeight());

        // The flash-auto view finishes the camera here. Back in the editor, the comic's centre
        // must be sepia and its corner must keep the frame colour.
        screen.findViewById(R.id.camera_flashlamp_autoView).performClick();
        EditSteps.closed(camera, edit);
        Bitmap edited = EditSteps.drawn(comic);
        assertTrue("the photo shows in the frame's window", PhotoSteps.sepia(edited.getPixel(cx, cy)));
        // The corner at (4,4) shows that the frame is still drawn on top of the photo, not
        // replaced by it.
        assertTrue("the frame stays over it", PhotoSteps.near(PhotoSteps.FRAME, edited.getPixel(4, 4)));
    }

    /**
     * Four photos in two folders with times 100 to 300. The Camera folder holds the newest photo,
     * b.jpg at 300, so it opens first.
     */
    @Test
    public void theAlbumShowsItsFoldersNewestFirstSwitchesFolderAndContinuesWithTheSquarePreview() throws Exception {
        ActivityController<MainActivity> main = EditSteps.userWithAvatar();
        PhotoSteps.gallery(PhotoSteps.photo("Camera", "a.jpg", 400, 400, PhotoSteps.BLUE, 100),
                PhotoSteps.photo("Screenshots", "s.jpg", 300, 500, PhotoSteps.GREEN, 200),
                PhotoSteps.photo("Camera", "b.jpg", 600, 400, PhotoSteps.RED, 300),
                PhotoSteps.photo("Screenshots", "t.jpg", 400, 400, PhotoSteps.FRAME, 50));
        ActivityController<CameraAlbumActivity> album = PhotoSteps.album(main);
        CameraAlbumActivity screen = album.get();
        TextView title = (TextView) screen.findViewById(R.id.camera_album_titleTextView);
        GridView grid = (GridView) screen.findViewById(R.id.camera_album_gridview);
        assertEquals("Camera", title.getText().toString());
        // Index 0 of the grid is the camera cell, so the Camera folder's two photos make three
        // items. Index 2 is the older a.jpg, which is blue.
        assertEquals("the camera cell and two photos", 3, grid.getAdapter().getCount());
        Bitmap newest = PhotoSteps.preview(screen);
        assertTrue(PhotoSteps.near(PhotoSteps.RED, newest.getPixel(newest.getWidth() / 2, newest.getHeight() / 2)));

        // previewChanged waits for a new preview bitmap object. Reading the preview right away
        // could still return the red one.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        Bitmap older = previewChanged(screen, newest);
        assertTrue(PhotoSteps.near(PhotoSteps.BLUE, older.getPixel(older.getWidth() / 2, older.getHeight() / 2)));

        title.performClick();
        // Tapping the title opens the folder dialog with one row per folder. Row 1 is Screenshots,
        // and choosing it must close the dialog.
        FileListDialog folders = (FileListDialog) ShadowDialog.getLatestDialog();
        ListView list = (ListView) folders.findViewById(R.id.dialog_photo_listView);
        EditSteps.idle(200);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list.getChildAt(1), 1, 1);
        EditSteps.idle(200);
        assertFalse(folders.isShowing());
        assertEquals("Screenshots", title.getText().toString());
        assertEquals(3, grid.getAdapter().getCount());
        Bitmap screenshot = previewChanged(screen, older);
        // In Screenshots the newest photo, the 300x500 green s.jpg at 200, is previewed first. It
        // is sampled near the top because it is taller than wide.
        assertTrue(PhotoSteps.near(PhotoSteps.GREEN, screenshot.getPixel(screenshot.getWidth() / 2, 10)));
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        Bitmap tapped = previewChanged(screen, screenshot);
        // Grid index 2 in Screenshots is t.jpg at time 50, which carries the frame colour.
        assertTrue(PhotoSteps.near(PhotoSteps.FRAME, tapped.getPixel(tapped.getWidth() / 2, tapped.getHeight() / 2)));

        screen.findViewById(R.id.camera_album_continue).performClick();
        ActivityController<PhotoActivity> editor = EditSteps.open(album, PhotoActivity.class);
        // The album hands the editor an empty "path" extra, unlike the camera. The editor must
        // still show the tapped photo as a screen-width square.
        assertEquals("", editor.get().getIntent().getStringExtra("path"));
        final PhotoImageView view = (PhotoImageView) editor.get().findViewById(R.id.photoImageView);
        assertTrue(EditSteps.idle(new Callable<Boolean>() {
            public Boolean call() {
                return view.getOriginalBitmap() != null;
            }
        }, 10000L));
        Bitmap shown = view.getOriginalBitmap();
        assertEquals(CommicApplication.ScreenWidth, shown.getWidth());
        assertEquals(CommicApplication.ScreenWidth, shown.getHeight());
        assertTrue(PhotoSteps.near(PhotoSteps.FRAME, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)));
    }

    /**
     * An empty gallery leaves the title empty, hides the folder triangle and keeps only the camera
     * cell in the grid.
     */
    @Test
    public void anAlbumWithoutPhotosShowsTheEmptyImageAndNoFolder() throws Exception {
        ActivityController<MainActivity> main = EditSteps.userWithAvatar();
        PhotoSteps.gallery();
        CameraAlbumActivity screen = PhotoSteps.album(main).get();

        assertEquals("", ((TextView) screen.findViewById(R.id.camera_album_titleTextView)).getText().toString());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.camera_album_triangle_down).getVisibility());
        assertEquals("the camera cell only", 1,
                ((GridView) screen.findViewById(R.id.camera_album_gridview)).getAdapter().getCount());
        Bitmap empty = PhotoSteps.preview(screen);
        // With no photo, the preview is still a screen-width image. Its centre must be exactly
        // 0xFF8E24AA, compared with assertEquals, not with the near tolerance.
        assertEquals(CommicApplication.ScreenWidth, empty.getWidth());
        assertEquals(0xFF8E24AA, empty.getPixel(empty.getWidth() / 2, empty.getHeight() / 2));
    }

    /**
     * Starts the editor on a blue photo and adds an action, a bubble, a sticker from a freshly
     * bought pack and a filter, one page after another.
     */
    @Test
    public void thePhotoEditorAddsAnActionABubbleAnOwnedStickerAndAFilter() throws Exception {
        final ActivityController<PhotoActivity> editor = PhotoSteps.editor(EditSteps.userWithAvatar(), PhotoSteps.BLUE);
        final PhotoImageView view = (PhotoImageView) editor.get().findViewById(R.id.photoImageView);
        int w = view.getWidth();

        GridView actions = PhotoSteps.page(editor.get(), R.id.actionTab, ActionAdapter.class);
        // No action-coloured pixel exists before the tap, so more than 100 after it means action 0
        // was drawn onto the photo.
        assertEquals(0, PhotoSteps.count(EditSteps.drawn(view), ACTION));
        actions.performItemClick(actions.getChildAt(0), 0, 0);
        assertTrue("the action shows on the photo", EditSteps.idle(new Callable<Boolean>() {
            public Boolean call() {
                return PhotoSteps.count(EditSteps.drawn(view), ACTION) > 100;
            }
        }, 10000L));

        GridView packs = PhotoSteps.page(editor.get(), R.id.bubbleTab, PackageAdapter.class);
        // The package strip starts with four entries. After buying pack 12 "Hearts" in the store,
        // the owned pack is inserted at index 3, before edit.
        assertEquals("store, bubbles, stickers, edit", 4, packs.getAdapter().getCount());
        packs.performItemClick(packs.getChildAt(0), 0, 0);
        ActivityController<StoreActivity> store = EditSteps.open(editor, StoreActivity.class);
        PhotoSteps.buy(store.get(), 12, "Hearts");
        store.get().findViewById(R.id.cancelImageButton).performClick();
        EditSteps.closed(store, editor);
        assertEquals("the owned pack between stickers and edit", 5, packs.getAdapter().getCount());

        Bitmap before = EditSteps.drawn(view);
        // Entry 1, bubbles, item 0 must change more than 100 pixels of the drawn photo.
        PhotoSteps.pick(packs, 1, 0);
        Bitmap bubbled = EditSteps.drawn(view);
        assertTrue("a bubble is added", PhotoSteps.changed(before, bubbled) > 100);

        // The expected sticker colour is read from the shop's own 1.png at (20,20). The test
        // counts that colour in the drawing and must find more than 100 pixels beyond the count
        // already present after the bubble.
        int sticker = StoreSteps.shopSticker("12_v1.zip", "1.png").getPixel(20, 20);
        PhotoSteps.pick(packs, 3, 0);
        assertTrue("the sticker is added", PhotoSteps.count(EditSteps.drawn(view), sticker)
                > PhotoSteps.count(bubbled, sticker) + 100);

        GridView filters = PhotoSteps.page(editor.get(), R.id.filterTab, FilterGridAdapter.class);
        // Twelve filters are offered, and filter 2 must make the drawn photo grey at (3,3).
        assertEquals(12, filters.getAdapter().getCount());
        filters.performItemClick(filters.getChildAt(2), 2, 2);
        assertTrue("the photo turns black and white", EditSteps.idle(new Callable<Boolean>() {
            public Boolean call() {
                return PhotoSteps.grey(EditSteps.drawn(view).getPixel(3, 3));
            }
        }, 10000L));
        // The original bitmap still holds blue at (3,3), so the filter only changes what is drawn,
        // not the source photo.
        assertTrue(PhotoSteps.near(PhotoSteps.BLUE, view.getOriginalBitmap().getPixel(3, 3)));
    }

    /**
     * The cancel button and the back key each open a confirmation. Only the delete_cancle button
     * finishes the editor, while delete_update only closes the dialog.
     */
    @Test
    public void cancelInThePhotoEditorAsksFirstAndDiscardsOnlyWhenConfirmed() throws Exception {
        ActivityController<MainActivity> main = EditSteps.userWithAvatar();
        ActivityController<PhotoActivity> editor = PhotoSteps.editor(main, PhotoSteps.BLUE);

        editor.get().findViewById(R.id.cancelButton).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof CommonDialog && ask.isShowing());
        ask.findViewById(R.id.delete_update).performClick();
        assertFalse(ask.isShowing());
        assertFalse("stays", editor.get().isFinishing());

        editor.get().onBackPressed();
        Dialog again = ShadowDialog.getLatestDialog();
        // The back key builds a new dialog rather than showing the dismissed one again.
        assertNotSame(ask, again);
        again.findViewById(R.id.delete_cancle).performClick();
        assertTrue("discarded", editor.get().isFinishing());
    }

    @Test
    public void sharingThePhotoUploadsItsSquareSnapshotAsTheUsersMedia() throws Exception {
        ActivityController<MainActivity> main = EditSteps.userWithAvatar();
        ActivityController<PhotoActivity> editor = PhotoSteps.editor(main, PhotoSteps.BLUE);
        GridView filters = PhotoSteps.page(editor.get(), R.id.filterTab, FilterGridAdapter.class);
        filters.performItemClick(filters.getChildAt(2), 2, 2);
        final PhotoImageView view = (PhotoImageView) editor.get().findViewById(R.id.photoImageView);
        assertTrue(EditSteps.idle(new Callable<Boolean>() {
            public Boolean call() {
                return PhotoSteps.grey(EditSteps.drawn(view).getPixel(3, 3));
            }
        }, 10000L));

        editor.get().findViewById(R.id.shareButton).performClick();
        ShareImageDialog share = (ShareImageDialog) ShadowDialog.getLatestDialog();
        // The share dialog's tag field is filled in advance with the photo tag string. Sharing
        // returns to the main screen.
        assertEquals(editor.get().getString(R.string.tag_photo), share.addTagText.getText().toString());
        share.findViewById(R.id.share_button).performClick();
        assertNotNull("back to the main screen", EditSteps.open(editor, MainActivity.class));

        Media.Item item = EditSteps.uploaded();
        // The uploaded item is credited to the current player's account id parsed as an int, and
        // it carries the same tag.
        assertEquals(Integer.parseInt(WePlayerMgr.getUserPlayer().getAccountId()), item.authorId);
        assertEquals(editor.get().getString(R.string.tag_photo), item.tags);
        Bitmap shared = BitmapFactory.decodeByteArray(item.png, 0, item.png.length);
        // The uploaded PNG is decoded and must be square and grey, so it is the filtered snapshot,
        // not the source file.
        assertEquals(shared.getWidth(), shared.getHeight());
        assertTrue(PhotoSteps.grey(shared.getPixel(10, 10)));
    }

    @Test
    public void anAlbumPhotoInTheCameraGivesFourAvatarsMadeFromTheFaceAndThePickedOneIsSet() throws Exception {
        ActivityController<MainActivity> main = EditSteps.userWithAvatar();
        PhotoSteps.gallery(PhotoSteps.save("Camera", "me.jpg", PhotoSteps.portrait(), 100));
        PhotoSteps.backCameraSees(640, 480);
        final ActivityController<CameraActivity> camera = PhotoSteps.takePhoto(main);

        camera.get().findViewById(R.id.camera_albumButton).performClick();
        ActivityController<HomeFragmentActivity> chooser = EditSteps.open(camera, HomeFragmentActivity.class);
        EditSteps.screen = chooser.get();
        EditSteps.idle(300);
        ListView photos = PhotoSteps.find(chooser.get().getWindow().getDecorView(), ListView.class);
        // Row 0 of the chooser list is the only photo, me.jpg. Choosing it closes the chooser and
        // returns to the camera.
        photos.performItemClick(photos.getChildAt(0), 0, 0);
        EditSteps.closed(chooser, camera);
        // The wait for a non-empty face map does not assert its result. If detection times out,
        // the later four-tile wait is the check that fails.
        EditSteps.idle(new Callable<Boolean>() {
            public Boolean call() {
                return !FaceViewController.getInstance().getMap().isEmpty();
            }
        }, 10000L);

        camera.get().findViewById(R.id.camera_greenView).performClick();
        final int[] tiles = {R.id.face_selectView1, R.id.face_selectView2, R.id.face_selectView3, R.id.face_selectView4};
        assertTrue("four avatars show", EditSteps.idle(new Callable<Boolean>() {
            public Boolean call() {
                for (int id : tiles) {
                    View tile = camera.get().findViewById(id);
                    // A tile counts as ready only when the view exists, has a drawable, and its
                    // bitmap does not have exactly 400*640 pixels of value 0. Any tile not meeting
                    // this keeps the wait going for up to twenty seconds.
                    if (tile == null || ((SelectItemView) tile).getImage().getDrawable() == null
                            || PhotoSteps.count(((BitmapDrawable) ((SelectItemView) tile).getImage().getDrawable())
                            .getBitmap(), 0) == 400 * 640) {
                        return false;
                    }
                }
                return true;
            }
        }, 20000L));

        // The third tile is picked and the green layout confirms it. The camera finishes and
        // AvatarDataMgr holds the chosen avatar.
        camera.get().findViewById(R.id.face_selectView3).performClick();
        camera.get().findViewById(R.id.face_greenLayout).performClick();
        assertTrue(camera.get().isFinishing());
        AvatarData chosen = AvatarDataMgr.getInstance().getAvatarData();
        AvatarData template = ResourceUtil.parseJson(ResourceUtil.getAssertString("photoDefaultAvatar/female2.json"));
        // the portrait's tall face reads as a woman's; its measures pick these rows of table/PhotoAvatar.csv
        assertEquals(2, chosen.getBody().getSex());
        assertEquals(2, chosen.getHead().getEmotion().getMouth());
        assertEquals("eye3", chosen.getHead().getParts().getEye_L());
        assertEquals("nose2", chosen.getHead().getParts().getNose());
        assertEquals("mouth3", chosen.getHead().getParts().getMouth());
        assertEquals("forehead2", chosen.getHead().getParts().getForehead());
        assertEquals("jaw2", chosen.getHead().getParts().getJaw());
        assertEquals("_blank", chosen.getHead().getParts().getGlasses());
        // Each mod check states the expected offset from the template's first entry for that part,
        // as x and y steps plus xs and ys scale changes.
        assertMod(template, chosen, "nose", 1, -3, 0.1f, 0.2f);
        assertMod(template, chosen, "mouth", 0, 2, 0.2f, 0.1f);
        assertMod(template, chosen, "eye_L", 0, -1, 0.1f, 0.1f);
    }

    private static void assertMod(AvatarData template, AvatarData chosen, String part, int x, int y, float xs, float ys) {
        // Reads entry 0 of the part's mod array from both avatars' head mods. It assumes each
        // avatar has at least one entry for that part.
        com.google.gson.JsonObject from = template.getHead().getMods().getAsJsonObject().getAsJsonArray(part).get(0)
                .getAsJsonObject();
        com.google.gson.JsonObject to = chosen.getHead().getMods().getAsJsonObject().getAsJsonArray(part).get(0)
                .getAsJsonObject();
        // Integers must match exactly. Floats allow 0.001 of error, so for example a template xs
        // of 1.0 plus 0.1 passes from 1.099 to 1.101.
        assertEquals(part + " x", from.get("x").getAsInt() + x, to.get("x").getAsInt());
        assertEquals(part + " y", from.get("y").getAsInt() + y, to.get("y").getAsInt());
        assertEquals(part + " xs", from.get("xs").getAsFloat() + xs, to.get("xs").getAsFloat(), 0.001f);
        assertEquals(part + " ys", from.get("ys").getAsFloat() + ys, to.get("ys").getAsFloat(), 0.001f);
    }

    @Test
    public void underTheComicFrameZoomDragsThePhotoAndTheRotateButtonsTurnFlipAndRevertIt() throws Exception {
        ActivityController<EditActivity> edit = PhotoSteps.cameraComic(EditSteps.userWithAvatar());
        PhotoSteps.backCameraSees(640, 480);
        edit.get().findViewById(R.id.edit_cameraview).performClick();
        ActivityController<CameraActivity> camera = EditSteps.open(edit, CameraActivity.class);
        EditSteps.screen = camera.get();
        EditSteps.idle(300);
        CameraActivity screen = camera.get();
        TouchMoveImageView photo = PhotoSteps.find(screen.findViewById(R.id.camera_Layout), TouchMoveImageView.class);
        screen.findViewById(R.id.camera_greenView).performClick();
        EditSteps.idle(200);
        Bitmap shot = shown(photo);
        // After the shot, the album button opens the zoom panel instead of an album, and the title
        // reads the zoom string.
        screen.findViewById(R.id.camera_albumButton).performClick();
        assertEquals(screen.getString(R.string.zoom), text(screen));
        // a drag moves the photo, revert puts it back
        float[] placed = translation(photo);
        long t = android.os.SystemClock.uptimeMillis();
        // A drag from (100,100) to (140,130) must move the photo's matrix by 40 and 30 pixels,
        // within half a pixel.
        photo.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 100, 0));
        photo.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, 140, 130, 0));
        photo.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 80, android.view.MotionEvent.ACTION_UP, 140, 130, 0));
        assertEquals(placed[0] + 40, translation(photo)[0], 0.5f);
        assertEquals(placed[1] + 30, translation(photo)[1], 0.5f);
        screen.findViewById(R.id.zoom_revert).performClick();
        assertEquals(placed[0], translation(photo)[0], 0.5f);
        assertEquals(placed[1], translation(photo)[1], 0.5f);
        screen.findViewById(R.id.zoom_confirm).performClick();
        // Confirming closes the panel. The title goes empty and zoom_revert is no longer in the
        // view tree.
        assertEquals("", text(screen));
        assertNull(screen.findViewById(R.id.zoom_revert));

        screen.findViewById(R.id.camera_greenView).performClick();
        // upright: red on top, green down the right side, blue elsewhere
        Bitmap left = turn(screen, photo, R.id.rotate_2);
        assertTrue(left.getWidth() > left.getHeight());
        assertTrue(PhotoSteps.near(PhotoSteps.RED, left.getPixel(5, left.getHeight() / 2)));
        Bitmap back = turn(screen, photo, R.id.rotate_revert);
        assertEquals(shot.getWidth(), back.getWidth());
        assertTrue(PhotoSteps.near(PhotoSteps.RED, back.getPixel(back.getWidth() / 2, 5)));
        // Rotate 3 mirrors the photo: green moves to the left edge while red stays on top.
        Bitmap mirrored = turn(screen, photo, R.id.rotate_3);
        assertTrue(PhotoSteps.near(PhotoSteps.GREEN, mirrored.getPixel(5, mirrored.getHeight() / 2)));
        assertTrue(PhotoSteps.near(PhotoSteps.RED, mirrored.getPixel(mirrored.getWidth() / 2, 5)));
        // Rotate 4 is applied to the mirrored picture. After it, red must be at the bottom with
        // green still on the left.
        Bitmap upsideDown = turn(screen, photo, R.id.rotate_4);
        assertTrue(PhotoSteps.near(PhotoSteps.RED, upsideDown.getPixel(upsideDown.getWidth() / 2, upsideDown.getHeight() - 5)));
        assertTrue(PhotoSteps.near(PhotoSteps.GREEN, upsideDown.getPixel(5, upsideDown.getHeight() / 2)));
    }

    /** Taps the window at that point, lets a few frames pass and draws the screen. */
    private static Bitmap tapAndDraw(CameraActivity camera, int x, int y) throws Exception {
        // The decor view gets the events, matching the window coordinates that were computed from
        // getLocationInWindow.
        View window = camera.getWindow().getDecorView();
        long t = android.os.SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0));
        // The idle lets the touch handling run and the focus mark be drawn before the screenshot
        // named camera-focus is taken and decoded.
        EditSteps.idle(100);
        return BitmapFactory.decodeFile(AppHost.screenshot(camera, null, "camera-focus").getPath());
    }

    /** Taps a button of the rotate panel; returns the picture the photo shows once it changed. */
    private static Bitmap turn(CameraActivity camera, final TouchMoveImageView photo, int button) throws Exception {
        // A change is detected by object identity. This works only if each button puts a new
        // Bitmap into the view; otherwise the wait times out and the assert fails.
        final Bitmap before = shown(photo);
        camera.findViewById(button).performClick();
        assertTrue(EditSteps.idle(new Callable<Boolean>() {
            public Boolean call() {
                return shown(photo) != before;
            }
        }, 10000L));
        return shown(photo);
    }

    /**
     * The nine matrix values are read and only the translation pair is returned, in the order x,
     * y.
     */
    private static float[] translation(TouchMoveImageView photo) {
        float[] values = new float[9];
        photo.getCurrentMatrix().getValues(values);
        return new float[] {values[android.graphics.Matrix.MTRANS_X], values[android.graphics.Matrix.MTRANS_Y]};
    }

    /**
     * The wait needs a non-null preview that is a different object from before. Both checks call
     * preview again because the album may swap its bitmap between calls.
     */
    private static Bitmap previewChanged(final CameraAlbumActivity album, final Bitmap before) throws Exception {
        assertTrue(EditSteps.idle(new Callable<Boolean>() {
            public Boolean call() {
                return PhotoSteps.preview(album) != null && PhotoSteps.preview(album) != before;
            }
        }, 10000L));
        return PhotoSteps.preview(album);
    }

    private static Bitmap shown(TouchMoveImageView view) {
        // Assumes the view's drawable is a BitmapDrawable. Any other drawable makes the cast
        // throw.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static String text(CameraActivity camera) {
        // The camera title names the open panel: rotate, filter or zoom, and it is empty once a
        // panel is confirmed.
        return ((TextView) camera.findViewById(R.id.camera_titleTextView)).getText().toString();
    }

    /** The filter strip's tile for that filter. */
    private static View tile(CameraActivity camera, int filter) {
        // The first HorizontalScrollView under the camera layout holds the tile strip as its
        // single child, and tile n is child n of that strip.
        ViewGroup strip = (ViewGroup) PhotoSteps.find(camera.findViewById(R.id.camera_Layout),
                android.widget.HorizontalScrollView.class).getChildAt(0);
        return strip.getChildAt(filter);
    }
}
