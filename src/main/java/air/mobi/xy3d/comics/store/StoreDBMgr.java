/*
 * Gives the app one shared entry point to the store database: it owns a single StoreDBHelper,
 * builds detail keys of the form "itemId/filename", and forwards each call to the helper. Every
 * method holds the same lock object for the whole helper call, so database reads and writes made
 * through this class run one at a time. The icon is kept under the file name "icon" and pack
 * images under "1.png", "2.png" and so on.
 */
package air.mobi.xy3d.comics.store;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.log.LogHelper;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地数据数据管理类
 * 
 * @attention 接口需要同步
 * 
 */
public class StoreDBMgr {

    /**
     * Created when the class loads, together with the helper below, so the application context
     * must already be available at that point.
     */
    private static StoreDBMgr StoreDBMgr = new StoreDBMgr();

    private StoreDBHelper      storeDBHelper = new StoreDBHelper(CommicApplication.getContext());

    /**
     * Guards only calls made through this class, not code that uses a StoreDBHelper directly.
     */
    private Object             DBLock    = new Object();

    public static synchronized StoreDBMgr getInstance() {
        return StoreDBMgr;
    }

    public void writeToItemsTable(int item_id, String itemIcon, String itemTitle, int version, int fileCount) {
        synchronized (DBLock) {
            storeDBHelper.insertItemInItemsTable(item_id, itemIcon, itemTitle, version, fileCount);
        }
    }

    public void writeToItemDetailTable(String item_id, String filename, byte[] resource) {
        synchronized (DBLock) {

            // item_id arrives as a string, so "7" and "1.png" give the key "7/1.png".
            String idString = item_id + "/" + filename;
            storeDBHelper.insertItemInItemDetailTable(idString, resource);
            Log.d("SQLite Debug", "insert data:" + idString);
        }
    }

    public boolean deleteItemInItemsTable(int itemID) {
        synchronized (DBLock) {
            // True only if the current account's row existed and was removed; the item's files in
            // the detail table are not touched.
            if (storeDBHelper.deleteItemInItemsTable(itemID) > 0) {
                return true;
            }
            return false;
        }
    }

    public void updateItemInItemsTable(int item_id, String itemIcon, String itemTitle, int version) {
        synchronized (DBLock) {
            storeDBHelper.updateItemInItemsTable(item_id, itemIcon, itemTitle, version);
        }
    }

    public void updateDetailInItemsDetailsTable(String item_id, String filename, byte[] resource) {
        synchronized (DBLock) {

            String searchID = item_id + "/" + filename;
            storeDBHelper.updateItemInItemDetailTable(searchID, resource);
        }
    }

    public void updateIconInItemDetailsTable(String item_id, byte[] resource) {
        synchronized (DBLock) {

            String searchID = item_id + "/" + "icon";
            // Uses the same "itemId/icon" key that the icon lookup and the icon check read.
            storeDBHelper.updateItemInItemDetailTable(searchID, resource);
        }
    }

    public StoreInventoryData getItemInItemsTable(int id) {
        synchronized (DBLock) {
            return storeDBHelper.searchItemInItemsTable(id);
        }
    }

    /**
     * 通过id获取Icon的Bitmap
     */
    public Bitmap getIconOfItemInItemDetailsTableBitmap(int item_id) {
        synchronized (DBLock) {

            String searchID = item_id + "/" + "icon";
            return storeDBHelper.searchItemInItemDetailTable(searchID);
        }
    }

    public ArrayList<StoreInventoryData> getAllItemsInItemsTable() {
        synchronized (DBLock) {

            // Null, not an empty list, when the current account has no items.
            return storeDBHelper.searchAllItemsInItemsTable();
        }
    }

    /**
     * 获取指定id的第position个资源文件
     */
    public Bitmap getResourceByPositionInItemDetailTable(int item_id, int position) {
        synchronized (DBLock) {

            // position is zero-based while file names start at 1: position 0 reads "7/1.png" and
            // position 2 reads "7/3.png".
            String searchID = item_id + "/" + (position + 1) + ".png";
            LogHelper.d("sqlite debug", "get Data:" + searchID);
            return storeDBHelper.searchItemInItemDetailTable(searchID);
        }
    }

    /**
     * 获取指定id的所有资源文件
     */
    public List<Bitmap> getAllResourceOfAItemInItemsDetailTable(int item_id) {

        synchronized (DBLock) {

            // May return null when the item has no stored files.
            return storeDBHelper.searchtAllResourceOfAItemInItemDetailTable(item_id);
        }
    }

    /**
     * 判断否有下过Icon
     */
    public boolean hasIconInItemsDetailTable(int id) {
        synchronized (DBLock) {
            String searchID = id + "/" + "icon";
            return storeDBHelper.hasIconInDetailTable(searchID);
        }
    }

    /**
     * 判断否有下载过1.png原图
     */
    public boolean hasDetailInItemsDetailTable(int id) {
        synchronized (DBLock) {
            // Only the first image's key is checked, not the pack's other files.
            String searchID = id + "/" + "1.png";
            return storeDBHelper.hasIconInDetailTable(searchID);
        }
    }
}
