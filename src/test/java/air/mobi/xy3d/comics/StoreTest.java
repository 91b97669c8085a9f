/*
 * Drives the sticker store screens under Robolectric with native graphics, checking list paging,
 * getting packs through the shop API, the store database, file download counts and drawn pixels.
 * Each test logs in with Session.login(), opens the store with StoreSteps.store, then waits on
 * polled conditions, recorded events or toasts, each with a time limit in milliseconds. Shop
 * behaviour is set up as the test runs: StoreSteps.paid marks a pack id as paid,
 * StoreSteps.unavailable makes one path fail, ShopApi.install(AppHost.server()) puts the shop
 * back, and publishVersionTwoOfCats edits the static ShopApi.items in place. The private helpers
 * at the end build the polling conditions and read icons and pixels.
 */
package air.mobi.xy3d.comics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.server.Accounts;
import air.mobi.xy3d.comics.server.ShopApi;
import air.mobi.xy3d.comics.store.StoreDBMgr;
import air.mobi.xy3d.comics.store.StoreInventoryData;
import air.mobi.xy3d.comics.view.adapter.StoreItemAdapter;
import air.mobi.xy3d.comics.view.custom.PackageDialog;

/** The sticker store: browse, get (behind the shop's payment check), download, use and manage packs. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoreTest {
    /**
     * The first page must list six titles in this order, "Hot" and "More" among them. The adapter
     * counts only four items at this point, as the failing-page test asserts.
     */
    @Test
    public void theStoreListsHotPacksFirstWithTheirIconsAndPagesToTheEndOnPullUp() throws Exception {
        final StoreActivity screen = StoreSteps.store(Session.login()).get();
        assertEquals(Arrays.asList("Hot", "Hearts", "Clouds", "More", "Cats", "Stars"), StoreSteps.rows(screen));
        StoreSteps.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Icons appear only after a wait, so the test polls until the Stars row's image
                // yields a bitmap before comparing it.
                return StoreSteps.shown(icon(screen, "Stars")) != null;
            }
        }, 10000L);
        // sameAs compares the drawn bitmap pixel for pixel with the shop's icon file for pack 13,
        // the Stars pack.
        assertTrue(StoreSteps.shopImage("13_icon.png").sameAs(StoreSteps.shown(icon(screen, "Stars"))));
        assertEquals("Get", StoreSteps.text(StoreSteps.row(screen, "Cats"), R.id.store_item_downloadButton));

        // the second page: the pack no longer on sale is left out
        StoreSteps.pull(screen, false);
        // One item more, Leaves, reaches the adapter, taking it from 4 to 5.
        StoreSteps.until(itemCount(screen, 5), 10000L);
        assertEquals(Arrays.asList("Hot", "Hearts", "Clouds", "More", "Cats", "Stars", "Leaves"),
                StoreSteps.rows(screen));

        StoreSteps.pull(screen, false);
        // A third pull finds nothing. The toast is the signal, and the count stays at 5.
        StoreSteps.until(toast("No more items"), 10000L);
        assertEquals(5, StoreSteps.list(screen).getAdapter().getItemCount());
    }

    /**
     * Reaching the end must not block a later reload, and paging must then start from page two
     * again.
     */
    @Test
    public void aPullDownAfterTheEndReloadsFromTheFirstPageAndPagingStartsOver() throws Exception {
        final StoreActivity screen = StoreSteps.store(Session.login()).get();
        StoreSteps.pull(screen, false);
        StoreSteps.until(itemCount(screen, 5), 10000L);
        StoreSteps.pull(screen, false);
        StoreSteps.until(toast("No more items"), 10000L);

        StoreSteps.pull(screen, true);
        // The count falls back to 4, so a pull down replaces the list rather than appending to it.
        StoreSteps.until(itemCount(screen, 4), 10000L);
        assertEquals(Arrays.asList("Hot", "Hearts", "Clouds", "More", "Cats", "Stars"), StoreSteps.rows(screen));
        StoreSteps.pull(screen, false);
        StoreSteps.until(itemCount(screen, 5), 10000L);
        // Index 4 is the fifth adapter item, so Leaves is again appended after the first page's
        // four.
        assertEquals("Leaves", StoreSteps.text(StoreSteps.row(screen, 4), R.id.store_item_title));
    }

    @Test
    public void aPageThatFailsToLoadShowsItsToastAndTheNextPullUpAsksForItAgain() throws Exception {
        final StoreActivity screen = StoreSteps.store(Session.login()).get();
        // Inventory requests fail from here on. The wait is 15 s, longer than the others, to let
        // the failure surface as a toast.
        StoreSteps.unavailable("/shop/get_inventory.json");
        StoreSteps.pull(screen, false);
        StoreSteps.until(toast("Loading failed"), 15000L);
        // A failed page appends nothing.
        assertEquals(4, StoreSteps.list(screen).getAdapter().getItemCount());

        // After the reinstall, the next pull up must fetch page two rather than skip past it,
        // which Leaves at index 4 shows.
        ShopApi.install(AppHost.server()); // the shop is back
        StoreSteps.pull(screen, false);
        StoreSteps.until(itemCount(screen, 5), 10000L);
        assertEquals("Leaves", StoreSteps.text(StoreSteps.row(screen, 4), R.id.store_item_title));
    }

    @Test
    public void anUnpaidPackIsRefusedByTheShopAndItsGetButtonStays() throws Exception {
        final StoreActivity screen = StoreSteps.store(Session.login()).get();
        // The recorder is made before the click. await then waits for the purchase failure tagged
        // with pack id 11.
        StoreSteps.Events events = StoreSteps.events();
        StoreSteps.row(screen, "Cats").findViewById(R.id.store_item_downloadButton).performClick();
        events.await(EventID.PURCHASE_ITEM_FAIL, 11);
        // Lets the UI settle after the event before the button is read again.
        StoreSteps.idle(500L);

        Button get = (Button) StoreSteps.row(screen, "Cats").findViewById(R.id.store_item_downloadButton);
        assertEquals("Get", get.getText().toString());
        assertTrue(get.isEnabled() && get.getVisibility() == View.VISIBLE);
        // A refused purchase must leave no trace: no download-link event, no fetch of the pack
        // file and no database row.
        assertFalse(events.has(EventID.GET_DOWNLOAD_LINK_SUCCESS, 11));
        assertEquals(0, StoreSteps.downloads("11_v1.zip"));
        assertNull(StoreDBMgr.getInstance().getItemInItemsTable(11));
        // nor does the shop hand out its file to this user
        Map<String, String> form = new HashMap<String, String>();
        form.put("token", WePlayerMgr.getUserData().getToken());
        form.put("item_id", "11");
        form.put("item_type", "paster");
        assertEquals(Accounts.ILLEGAL_PARAMETER, Session.post("/shop/download_item.json", form).getInt("result"));
    }

    @Test
    public void aPaidPackIsDownloadedIntoTheStoreDatabaseAndItsButtonTurnsToGot() throws Exception {
        final StoreActivity screen = StoreSteps.store(Session.login()).get();
        // Pack 12 must be marked paid before it is got, or the shop refuses it as in the test
        // above.
        StoreSteps.paid(12);
        StoreSteps.Events events = StoreSteps.events();
        StoreSteps.get(screen, "Hearts");
        assertTrue(events.has(EventID.DOWNLOAD_ITEM_PROGRESS_UPDATE, 12));
        View row = StoreSteps.row(screen, "Hearts");
        // Once the pack is got, its button stays disabled and the progress bar is hidden.
        assertFalse(row.findViewById(R.id.store_item_downloadButton).isEnabled());
        assertEquals(View.GONE, row.findViewById(R.id.store_item_downloadProgressbar).getVisibility());

        StoreInventoryData owned = StoreDBMgr.getInstance().getItemInItemsTable(12);
        assertEquals(1, owned.getVersion());
        assertEquals(3, owned.getCount());
        // The zip's files are numbered from 1 while database positions count from 0. Sticker i.png
        // is therefore at position i - 1, e.g. 3.png at 2.
        for (int i = 1; i <= 3; i++) {
            assertTrue(StoreSteps.shopSticker("12_v1.zip", i + ".png")
                    .sameAs(StoreDBMgr.getInstance().getResourceByPositionInItemDetailTable(12, i - 1)));
        }
        // The pack file is fetched exactly once.
        assertEquals(1, StoreSteps.downloads("12_v1.zip"));
    }

    @Test
    public void theDetailScreenShowsAPackAndGetsItWithOneDownloadThenOffersToUseIt() throws Exception {
        ActivityController<StoreActivity> store = StoreSteps.store(Session.login());
        StoreSteps.paid(14);
        // opened and left; the list reloaded; opened again
        ActivityController<StoreItemDetailActivity> left = StoreSteps.detail(store, "Clouds");
        left.get().findViewById(R.id.backImageButton).performClick();
        // Ends the first detail screen through its whole lifecycle, then resumes the store beneath
        // it.
        left.pause().stop().destroy();
        store.resume();
        StoreSteps.reload(store.get());
        final StoreItemDetailActivity detail = StoreSteps.detail(store, "Clouds").get();
        // Visible texts in screen order: title, subtitle, button label, description.
        assertEquals(Arrays.asList("Clouds", "Three clouds", "Get", "Blue clouds for the sky in your comics."),
                AppHost.visibleTexts(detail.getWindow().getDecorView()));
        // Both images are waited for, but only the thumbnail is compared.
        StoreSteps.until(new Callable<Boolean>() {
            public Boolean call() {
                return StoreSteps.shown((ImageView) detail.findViewById(R.id.store_item_thumbnail_img)) != null
                        && StoreSteps.shown((ImageView) detail.findViewById(R.id.store_item_img)) != null;
            }
        }, 10000L);
        assertTrue(StoreSteps.shopImage("14_thumb.png")
                .sameAs(StoreSteps.shown((ImageView) detail.findViewById(R.id.store_item_thumbnail_img))));

        StoreSteps.Events events = StoreSteps.events();
        detail.findViewById(R.id.store_item_get_button).performClick();
        events.await(EventID.DOWNLOAD_ITEM_FINISHI, 14);
        // The idle second gives any late duplicate download time to start, so the count of
        // DOWNLOAD_ITEM_START events proves there was only one.
        StoreSteps.idle(1000L);
        assertEquals(1, events.count(EventID.DOWNLOAD_ITEM_START, 14));
        // A finished get swaps the Get button for Use and hides the progress bar.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.store_item_use_button).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.store_item_get_button).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.store_itemDetail_downloadProgressbar).getVisibility());
        assertNotNull(StoreDBMgr.getInstance().getItemInItemsTable(14));
        assertEquals(1, StoreSteps.downloads("14_v1.zip"));
    }

    @Test
    public void aStoreOpenedAgainDownloadsAPackOnlyOnce() throws Exception {
        MainActivity main = Session.login();
        ActivityController<StoreActivity> first = StoreSteps.store(main);
        // The first store is cancelled and fully destroyed, and the main screen is resumed before
        // a second store opens.
        first.get().findViewById(R.id.cancelImageButton).performClick();
        first.pause().stop().destroy();
        Session.controllerOf(main).resume();
        StoreActivity screen = StoreSteps.store(main).get();
        StoreSteps.paid(13);
        StoreSteps.get(screen, "Stars");
        StoreSteps.idle(1000L);
        // One get in the second store must fetch the file once, so the destroyed first store does
        // not download as well.
        assertEquals(1, StoreSteps.downloads("13_v1.zip"));
    }

    @Test
    public void aNewVersionOfAnOwnedPackIsOfferedAgainAndOnceGotIsRecorded() throws Exception {
        StoreActivity screen = StoreSteps.store(Session.login()).get();
        // Pack 11 is owned at version 1 before the shop publishes version 2.
        StoreSteps.paid(11);
        StoreSteps.get(screen, "Cats");
        publishVersionTwoOfCats();
        // Only after a reload does the list see the new version, and the row offers Get again,
        // enabled.
        StoreSteps.reload(screen);
        Button get = (Button) StoreSteps.row(screen, "Cats").findViewById(R.id.store_item_downloadButton);
        assertEquals("Get", get.getText().toString());
        assertTrue(get.isEnabled());

        StoreSteps.get(screen, "Cats");
        hasVersionTwoOfCats();
    }

    /** The shop publishes version 2 of pack 11, which adds a sticker. */
    private static void publishVersionTwoOfCats() throws Exception {
        // Every item whose item_id is 11 is changed in place. Any later inventory read sees
        // version 2 and the new update_time.
        for (JSONObject item : ShopApi.items) {
            if (item.getInt("item_id") == 11) {
                item.put("version", 2).put("update_time", "2015-07-01 10:00:00");
            }
        }
    }

    /** Pack 11 is stored at version 2, with the sticker that version adds. */
    private static void hasVersionTwoOfCats() throws Exception {
        // Version 2 stores five stickers. Loop index i maps to file i.png and database position i
        // - 1.
        assertEquals(2, StoreDBMgr.getInstance().getItemInItemsTable(11).getVersion());
        assertEquals(5, StoreDBMgr.getInstance().getItemInItemsTable(11).getCount());
        for (int i = 1; i <= 5; i++) {
            assertTrue(StoreSteps.shopSticker("11_v2.zip", i + ".png")
                    .sameAs(StoreDBMgr.getInstance().getResourceByPositionInItemDetailTable(11, i - 1)));
        }
    }

    @Test
    public void aFailedDownloadLinkOrPackFileLeavesThePackUnownedAndTheDetailScreenOffersGetAgain() throws Exception {
        ActivityController<StoreActivity> store = StoreSteps.store(Session.login());
        StoreSteps.paid(13);
        StoreItemDetailActivity detail = StoreSteps.detail(store, "Stars").get();
        // Download-link requests fail, so getting the pack must end in GET_DOWNLOAD_LINK_FAIL for
        // pack 13.
        StoreSteps.unavailable("/shop/download_item.json");
        StoreSteps.Events events = StoreSteps.events();
        detail.findViewById(R.id.store_item_get_button).performClick();
        events.await(EventID.GET_DOWNLOAD_LINK_FAIL, 13);
        // The link failure must not also raise a purchase failure tagged with id 0.
        assertFalse(events.has(EventID.PURCHASE_ITEM_FAIL, 0));
        offersGet(detail);

        // the link comes, the file does not
        ShopApi.install(AppHost.server());
        // The shop is reinstalled and the pack marked paid again so that the link succeeds. Only
        // the pack file under ShopApi.FOLDER then fails.
        StoreSteps.paid(13);
        StoreSteps.unavailable(ShopApi.FOLDER + "13_v1.zip");
        detail.findViewById(R.id.store_item_get_button).performClick();
        // The finish event still arrives for a failed file. The error shows only as a toast
        // starting "Download error".
        events.await(EventID.DOWNLOAD_ITEM_FINISHI, 13);
        StoreSteps.idle(500L);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download error"));
        offersGet(detail);
    }

    /**
     * Asserts a detail screen back in its not-owned state. It checks the database for pack 13
     * only, so it fits just the Stars pack.
     */
    private static void offersGet(StoreItemDetailActivity detail) {
        Button get = (Button) detail.findViewById(R.id.store_item_get_button);
        assertTrue(get.isEnabled() && get.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, detail.findViewById(R.id.store_item_use_button).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.store_itemDetail_downloadProgressbar).getVisibility());
        assertNull(StoreDBMgr.getInstance().getItemInItemsTable(13));
    }

    @Test
    public void anOwnedPacksStickersShowInThePackageDialogAndOneIsPlacedOnThePhoto() throws Exception {
        ActivityController<StoreActivity> store = StoreSteps.store(Session.login());
        StoreSteps.paid(12);
        final ActivityController<StoreItemDetailActivity> detail = StoreSteps.detail(store, "Hearts");
        detail.get().findViewById(R.id.store_item_get_button).performClick();
        // The Use button appearing is the sign that the download has finished. Up to 15 s is
        // allowed.
        StoreSteps.until(new Callable<Boolean>() {
            public Boolean call() {
                return detail.get().findViewById(R.id.store_item_use_button).getVisibility() == View.VISIBLE;
            }
        }, 15000L);
        detail.get().findViewById(R.id.store_item_use_button).performClick();
        PhotoActivity photo = StoreSteps.photo(detail).get();

        PackageDialog dialog = StoreSteps.pack(photo, "Hearts");
        final GridView stickers = StoreSteps.grid(dialog.getWindow().getDecorView(), StoreItemAdapter.class);
        assertEquals(3, stickers.getAdapter().getCount());
        StoreSteps.until(new Callable<Boolean>() {
            public Boolean call() {
                // Grid children can be null before layout, and || stops before sticker is called
                // on a null child.
                for (int i = 0; i < 3; i++) {
                    if (stickers.getChildAt(i) == null || sticker(stickers, i) == null) {
                        return false;
                    }
                }
                return true;
            }
        }, 10000L);
        for (int i = 0; i < 3; i++) {
            // The grid counts from 0 and file names from 1, so position i shows sticker (i +
            // 1).png.
            assertTrue(StoreSteps.shopSticker("12_v1.zip", (i + 1) + ".png").sameAs(sticker(stickers, i)));
        }
        Bitmap second = StoreSteps.shopSticker("12_v1.zip", "2.png");
        // The centre colour of sticker 2 must differ from the photo's centre beforehand. Otherwise
        // the final equality would pass without any sticker being placed.
        int colour = second.getPixel(second.getWidth() / 2, second.getHeight() / 2);
        View photoView = photo.findViewById(R.id.photoImageView);
        assertTrue(colour != centre(photoView));
        // Position 1 with id 1 picks the second sticker. The dialog must close, and the photo's
        // centre must take the sticker's colour.
        stickers.performItemClick(stickers.getChildAt(1), 1, 1);
        StoreSteps.idle(500L);
        assertFalse(dialog.isShowing());
        assertEquals(colour, centre(photoView));
    }

    @Test
    public void ownedPacksAreListedForEditingAndDeletingTheLastAfterItsConfirmShowsTheWayToTheStoreWhereItIsGotAnew() throws Exception {
        ActivityController<StoreActivity> store = StoreSteps.store(Session.login());
        StoreSteps.paid(11);
        StoreSteps.paid(14);
        // Both packs are got first so that the edit list has two rows to cancel and delete.
        StoreSteps.get(store.get(), "Cats");
        StoreSteps.get(store.get(), "Clouds");
        ActivityController<StoreItemDetailActivity> detail = StoreSteps.detail(store, "Cats");
        detail.get().findViewById(R.id.store_item_use_button).performClick();
        ActivityController<PhotoActivity> photo = StoreSteps.photo(detail);
        GridView packs = StoreSteps.packs(photo.get());
        // The last entry of the packs grid opens the edit screen. It is clicked with id 0.
        int last = packs.getAdapter().getCount() - 1;
        packs.performItemClick(packs.getChildAt(last), last, 0);
        ActivityController<EditStoreActivity> edit = Session.open(EditStoreActivity.class, photo);
        assertNotNull(edit);
        final ListView list = (ListView) edit.get().findViewById(R.id.storeeditlist);
        StoreSteps.until(new Callable<Boolean>() {
            public Boolean call() {
                // Polls until both owned packs have row views.
                return list.getChildCount() == 2;
            }
        }, 5000L);
        assertEquals("Cats", StoreSteps.text(list.getChildAt(0), R.id.PackageTitle));
        assertEquals("Clouds", StoreSteps.text(list.getChildAt(1), R.id.PackageTitle));
        StoreSteps.until(new Callable<Boolean>() {
            public Boolean call() {
                return StoreSteps.shown((ImageView) list.getChildAt(1).findViewById(R.id.PackageImageView)) != null;
            }
        }, 5000L);
        // Row 1, the Clouds pack, must show the shop's icon for pack 14.
        assertTrue(StoreSteps.shopImage("14_icon.png")
                .sameAs(StoreSteps.shown((ImageView) list.getChildAt(1).findViewById(R.id.PackageImageView))));

        // cancelled, the pack stays; confirmed, it goes
        list.getChildAt(0).findViewById(R.id.DeleteImageButton).performClick();
        // delete_cancle dismisses the confirmation and keeps both rows. delete_update, used by
        // deleteFirst, confirms the deletion.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_cancle).performClick();
        StoreSteps.idle(500L);
        assertEquals(2, list.getChildCount());
        deleteFirst(list);
        assertEquals("Clouds", StoreSteps.text(list.getChildAt(0), R.id.PackageTitle));
        // The confirmed deletion removes pack 11's database row. The notice stays hidden while one
        // pack remains.
        assertNull(StoreDBMgr.getInstance().getItemInItemsTable(11));
        assertEquals(View.GONE, edit.get().findViewById(R.id.notice).getVisibility());

        deleteFirst(list);
        // Deleting the last pack hides the list and shows the notice with its way back to the
        // store.
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, edit.get().findViewById(R.id.notice).getVisibility());
        assertEquals(View.VISIBLE, edit.get().findViewById(R.id.gotoStoreButton).getVisibility());
        // Version 2 of the deleted pack is published before the store is reopened, so the reload
        // below lists it.
        publishVersionTwoOfCats(); // meanwhile, of the deleted pack
        edit.get().findViewById(R.id.gotoStoreButton).performClick();
        // The edit screen finishes and starts the store with isFromCamera set to true.
        assertTrue(edit.get().isFinishing());
        ActivityController<StoreActivity> again = Session.open(StoreActivity.class, edit);
        assertTrue(again.get().getIntent().getBooleanExtra("isFromCamera", false));

        // got again at the new version that the reloaded list shows, it is stored anew and its button shows it is got
        StoreSteps.reload(again.get());
        // The pack is got anew and must be stored at version 2 with five stickers.
        StoreSteps.get(again.get(), "Cats");
        hasVersionTwoOfCats();
    }

    /** Deletes the first pack of the edit list, confirmed, and waits for the list to lose it. */
    private static void deleteFirst(final ListView list) throws Exception {
        // The count is taken before the click. The wait then ends when the adapter has exactly one
        // item fewer, e.g. 2 then 1.
        final int before = list.getAdapter().getCount();
        list.getChildAt(0).findViewById(R.id.DeleteImageButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_update).performClick();
        StoreSteps.until(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == before - 1;
            }
        }, 5000L);
    }

    private static Bitmap sticker(GridView stickers, int i) {
        // Reads the bitmap shown by the bubbleImg view of grid child i. The child must already
        // exist.
        return StoreSteps.shown((ImageView) stickers.getChildAt(i).findViewById(R.id.bubbleImg));
    }

    /** The colour at the centre of a view as it draws. */
    private static int centre(View view) {
        // createBitmap rejects a zero width or height, so the view must be laid out. The centre is
        // found by integer division, e.g. 101 by 51 gives pixel (50, 25).
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2);
    }

    private static Callable<Boolean> itemCount(final StoreActivity store, final int count) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Reads the adapter anew on each poll, so the condition tracks later page loads.
                return StoreSteps.list(store).getAdapter().getItemCount() == count;
            }
        };
    }

    private static Callable<Boolean> toast(final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Calls equals on the expected text, so no toast yet simply gives false.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    private static ImageView icon(StoreActivity store, String title) throws Exception {
        // Finds a row by its pack title and returns its icon view.
        return (ImageView) StoreSteps.row(store, title).findViewById(R.id.store_item_img);
    }
}
