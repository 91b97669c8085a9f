/*
 * Holds the app-wide list of store items in one eagerly created instance and offers lookups over
 * it. The list itself is handed out for callers to fill and change; because it is copy-on-write,
 * the two lookups iterate a snapshot that concurrent changes do not disturb.
 */
package air.mobi.xy3d.comics.store;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 
 * 商城数据管理类
 * 
 * 
 */
public class StoreDataMgr {

    private static StoreDataMgr storeDataMgr = new StoreDataMgr();

    public static synchronized StoreDataMgr getInstance() {
        return storeDataMgr;
    }

    // 数据表
    private CopyOnWriteArrayList<StoreInventoryData> inventoryDataList = new CopyOnWriteArrayList<StoreInventoryData>();

    public CopyOnWriteArrayList<StoreInventoryData> getInventoryDataList() {
        return inventoryDataList;
    }

    /**
     * 通过id找到数据对象
     */
    public synchronized StoreInventoryData findStoreDataById(int id) {
        StoreInventoryData data = null;

        // Linear scan that returns the first entry with a matching id, or null when none matches.
        Iterator<StoreInventoryData> iterator = inventoryDataList.iterator();
        while (iterator.hasNext()) {
            data = iterator.next();
            if (data.getItem_id() == id) {
                return data;
            }
        }
        return null;
    }

    /**
     * 获取hotinventory的cout
     */
    public synchronized int getHotInventoryCount() {
        int i = 0;

        for (StoreInventoryData data : inventoryDataList) {
            // Counts entries whose top flag is exactly 1.
            if (data.getTop() == 1) {
                i++;
            }
        }
        return i;
    }

}
