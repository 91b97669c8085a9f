package air.mobi.xy3d.comics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.support.v4.view.ViewPager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import air.mobi.xy3d.comics.helper.FileHelper;
import air.mobi.xy3d.comics.photo.PhotoImageView;
import air.mobi.xy3d.comics.store.StoreDBMgr;
import air.mobi.xy3d.comics.shadow.ShadowLensCamera;

/**
 * Test support for photos: the scene the phone's camera sees, the phone's photo gallery (MediaStore), a comic with a
 * photo frame, the ways into the camera and the album, and the pictures they make.
 */
final class PhotoSteps {
    static final int RED = 0xFFE53935;
    static final int GREEN = 0xFF43A047;
    static final int BLUE = 0xFF1E88E5;
    static final int FRAME = 0xFFFDD835;

    private PhotoSteps() {
    }

    /**
     * The phone has a back camera that sees a landscape scene of w x h, as its sensor delivers it: the left quarter
     * red, the top quarter (right of that) green, the rest blue.
     */
    static void backCameraSees(int w, int h) {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Bitmap scene = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scene);
        canvas.drawColor(BLUE);
        Paint paint = new Paint();
        paint.setColor(GREEN);
        canvas.drawRect(w / 4, 0, w, h / 4, paint);
        paint.setColor(RED);
        canvas.drawRect(0, 0, w / 4, h, paint);
        ShadowLensCamera.setScene(scene);
    }

    /** From the main screen's photo button, "take a photo": the camera screen, shown. */
    static ActivityController<CameraActivity> takePhoto(ActivityController<MainActivity> main) throws Exception {
        return photoButton(main, R.id.take_photo_layout, CameraActivity.class);
    }

    /** From the main screen's photo button, "choose from album": the album screen once it has read the gallery. */
    static ActivityController<CameraAlbumActivity> album(ActivityController<MainActivity> main) throws Exception {
        final ActivityController<CameraAlbumActivity> album = photoButton(main, R.id.choose_photo_layout,
                CameraAlbumActivity.class);
        if (!EditSteps.idle(new Callable<Boolean>() {
            public Boolean call() {
                return album.get().findViewById(R.id.camera_album_photoImageView).getWidth() > 0
                        && preview(album.get()) != null;
            }
        }, 10000L)) {
            throw new AssertionError("the album shows no picture");
        }
        return album;
    }

    private static <T extends android.app.Activity> ActivityController<T> photoButton(
            ActivityController<MainActivity> main, int item, Class<T> cls) throws Exception {
        EditSteps.screen = main.get();
        main.get().findViewById(R.id.photo_bottomButton).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(item).performClick();
        ActivityController<T> screen = EditSteps.open(main, cls);
        if (screen == null) {
            throw new AssertionError(cls.getSimpleName() + " did not open");
        }
        EditSteps.screen = screen.get();
        EditSteps.idle(300);
        return screen;
    }

    /** The album's square preview picture. */
    static Bitmap preview(CameraAlbumActivity album) {
        return ((PhotoImageView) album.findViewById(R.id.camera_album_photoImageView))
                .getOriginalBitmap();
    }

    /** The photo the full-screen camera saved. */
    static File saved() {
        return new File(FileHelper.getStorageDirectory(), "camera2.jpg");
    }

    /** Whether the colour is near the expected one (JPEG and scaling blur colours a little). */
    static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40;
    }

    /** Whether the colour has the brown of the sepia filter (red over green over blue). */
    static boolean sepia(int c) {
        return Color.red(c) > Color.green(c) && Color.green(c) > Color.blue(c) && Color.red(c) - Color.blue(c) > 30;
    }

    /** The first view of that class under the view, depth first. */
    static <T extends View> T find(View view, Class<T> cls) {
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---- the photo editor

    /** The photo editor, from the album with one photo in that colour, once it shows the photo and its tabs. */
    static ActivityController<PhotoActivity> editor(ActivityController<MainActivity> main, int colour)
            throws Exception {
        gallery(photo("Camera", "p.jpg", 400, 400, colour, 100));
        ActivityController<CameraAlbumActivity> album = album(main);
        album.get().findViewById(R.id.camera_album_continue).performClick();
        final ActivityController<PhotoActivity> editor = EditSteps.open(album, PhotoActivity.class);
        EditSteps.screen = editor.get();
        if (!EditSteps.idle(new Callable<Boolean>() {
            public Boolean call() {
                PhotoImageView view = (PhotoImageView) editor.get().findViewById(R.id.photoImageView);
                return view.getOriginalBitmap() != null
                        && ((ViewPager) editor.get().findViewById(R.id.viewPager)).getAdapter() != null;
            }
        }, 10000L)) {
            throw new AssertionError("the photo editor shows no photo");
        }
        return editor;
    }

    /** Taps a tab of the photo editor; returns its page (the grid with that adapter) once its cells show. */
    static GridView page(Activity editor, int tab, final Class<?> adapter) throws Exception {
        editor.findViewById(tab).performClick();
        final ViewGroup pager = (ViewGroup) editor.findViewById(R.id.viewPager);
        final GridView[] grid = new GridView[1];
        if (!EditSteps.idle(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < pager.getChildCount(); i++) {
                    View page = pager.getChildAt(i);
                    if (page instanceof GridView && adapter.isInstance(((GridView) page).getAdapter())
                            && page.getLeft() == pager.getScrollX() && ((GridView) page).getChildCount() > 0) {
                        grid[0] = (GridView) page;
                        return true;
                    }
                }
                return false;
            }
        }, 10000L)) {
            throw new AssertionError("the tab shows no page");
        }
        EditSteps.idle(300);
        return grid[0];
    }

    /** Taps a pack of the bubble tab and, in the pack dialog it opens, the item of that cell. */
    static void pick(GridView packs, int pack, int cell) throws Exception {
        packs.performItemClick(packs.getChildAt(pack), pack, pack);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        final ViewPager pager = (ViewPager) dialog.findViewById(R.id.dialog_package_viewpager);
        final GridView[] grid = new GridView[1];
        if (!EditSteps.idle(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < pager.getChildCount(); i++) {
                    View page = pager.getChildAt(i);
                    if (page.getLeft() == pager.getScrollX() && ((GridView) page).getChildCount() > 0) {
                        grid[0] = (GridView) page;
                        return true;
                    }
                }
                return false;
            }
        }, 10000L)) {
            throw new AssertionError("the pack shows nothing");
        }
        EditSteps.idle(300);
        grid[0].performItemClick(grid[0].getChildAt(cell), cell, cell);
        EditSteps.idle(500);
        if (dialog.isShowing()) {
            throw new AssertionError("the pack dialog stays");
        }
    }

    /** In the store: the shop has the user's payment for the pack, the user gets it; returns once it is owned. */
    static void buy(final StoreActivity store, final int item, final String title) throws Exception {
        EditSteps.screen = store;
        StoreSteps.until(new Callable<Boolean>() {
            public Boolean call() {
                return StoreSteps.list(store).getChildCount() > 0;
            }
        }, 10000L);
        StoreSteps.paid(item);
        StoreSteps.row(store, title).findViewById(R.id.store_item_downloadButton).performClick();
        StoreSteps.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return StoreDBMgr.getInstance().getItemInItemsTable(item) != null
                        && "Got it".equals(StoreSteps.text(StoreSteps.row(store, title), R.id.store_item_downloadButton));
            }
        }, 20000L);
    }

    /** The pixels of that colour (within a few steps). */
    static int count(Bitmap bitmap, int colour) {
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int c = bitmap.getPixel(x, y);
                if (Math.abs(Color.red(c) - Color.red(colour)) < 8 && Math.abs(Color.green(c) - Color.green(colour)) < 8
                        && Math.abs(Color.blue(c) - Color.blue(colour)) < 8 && Color.alpha(c) == Color.alpha(colour)) {
                    n++;
                }
            }
        }
        return n;
    }

    /** The pixels that differ between two pictures of the same size. */
    static int changed(Bitmap a, Bitmap b) {
        int n = 0;
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                if (a.getPixel(x, y) != b.getPixel(x, y)) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Whether the colour is a grey. */
    static boolean grey(int c) {
        return Math.abs(Color.red(c) - Color.green(c)) < 10 && Math.abs(Color.green(c) - Color.blue(c)) < 10;
    }

    // ---- the phone's gallery

    /** A photo of the phone's gallery: its file in that folder, a solid colour, and when it was taken. */
    static final class Photo {
        final String folder;
        final File file;
        final long date;

        Photo(String folder, File file, long date) {
            this.folder = folder;
            this.file = file;
            this.date = date;
        }
    }

    private static final List<Photo> photos = new ArrayList<Photo>();

    /** The phone's gallery (the media provider) lists these photos, and no other. */
    static void gallery(Photo... list) {
        photos.clear();
        for (Photo photo : list) {
            photos.add(photo);
        }
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
    }

    /** A JPEG photo of w x h in solid colour, saved in that folder of the phone's storage. */
    static Photo photo(String folder, String name, int w, int h, int colour, long date) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return save(folder, name, bitmap, date);
    }

    /** The bitmap saved as a JPEG in that folder of the phone's storage. */
    static Photo save(String folder, String name, Bitmap bitmap, long date) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/" + folder);
        dir.mkdirs();
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        return new Photo(folder, file, date);
    }

    /**
     * A portrait of someone: a skin-coloured face on a blue ground, with dark eyes and a red mouth, 300 x 400.
     */
    static Bitmap portrait() {
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(BLUE);
        Paint paint = new Paint();
        paint.setColor(0xFFF0C8A0);
        canvas.drawRect(70, 60, 230, 340, paint);
        paint.setColor(0xFF202020);
        canvas.drawRect(100, 160, 130, 172, paint);
        canvas.drawRect(170, 160, 200, 172, paint);
        paint.setColor(0xFFD02020);
        canvas.drawRect(115, 290, 185, 302, paint);
        return bitmap;
    }

    /** The media provider of the phone, over the photos the test put in its gallery. */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            List<Photo> rows = new ArrayList<Photo>(photos);
            java.util.Collections.sort(rows, new java.util.Comparator<Photo>() {
                public int compare(Photo a, Photo b) {
                    return Long.compare(b.date, a.date);
                }
            });
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Photo photo : rows) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String column = projection[i];
                    if (column.equals(MediaStore.Images.Media._ID)) {
                        row[i] = photos.indexOf(photo) + 1;
                    } else if (column.equals(MediaStore.Images.Media.DATA)) {
                        row[i] = photo.file.getPath();
                    } else if (column.equals(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)) {
                        row[i] = photo.folder;
                    } else {
                        row[i] = photo.date;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            int id = Integer.parseInt(uri.getLastPathSegment());
            return ParcelFileDescriptor.open(photos.get(id - 1).file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    // ---- the shipped comic with a photo frame

    /**
     * Opens the editor on Photo Booth, the first comic of the Daily tab: a camera comic whose picture is a yellow
     * frame around a transparent window (where the photo goes).
     */
    static ActivityController<EditActivity> cameraComic(ActivityController<MainActivity> main) throws Exception {
        EditSteps.comicList(main);
        ((RadioGroup) main.get().findViewById(R.id.radiogroup_nav_content)).getChildAt(2).performClick();
        if (!MainSteps.drawn(main.get(), 0)) {
            throw new AssertionError("the Daily tab shows no drawn comic");
        }
        MainSteps.row(main.get(), 0).image.performClick();
        return EditSteps.editor(main);
    }
}
