/*
 * Drives the store's server calls: paged inventory loading, item purchase and fetching a download
 * file name. Each is a Volley POST carrying the user token and item type. Results never return to
 * the caller; every callback posts a UIEventMsg on the default EventBus, with the item id as the
 * argument for purchase and download. Inventory pages accumulate in StoreDataMgr's inventory list,
 * and inventoryPage holds the next page number to request, advanced only on a successful parse. A
 * successful purchase updates the local item and then chains requestDownload, which stores the
 * returned file name on the same item.
 */
package air.mobi.xy3d.comics.store;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.communicate.BaseNetRequest;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.UIEventMsg;
import air.mobi.xy3d.comics.file.WeFileManager;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.player.WePlayerMgr;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectPostRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreController {
    /**
     * Eagerly created single instance; getInstance only returns it.
     */
    private static StoreController storeController = new StoreController();
    private StoreDataMgr storeDataMgr = StoreDataMgr.getInstance();
    private static final String TAG = StoreController.class.getSimpleName();
    public static final String PASTER = "paster";
    /**
     * Next page to request; it starts at 0, is reset by loadInventory(true) and is incremented in
     * parseStoreInventoryData.
     */
    private Page inventoryPage = new Page(0);

    /**
     * Return codes of parseStoreInventoryData, switched on in loadInventory.
     */
    public static final int SUCCESS = 1;
    public static final int NO_MORE = 0;
    public static final int FAIL = -1;

    public static synchronized StoreController getInstance() {
        return storeController;
    }

    /**
     * With sequencing true the list is cleared and paging restarts at page 0; with false the next
     * page is appended to what is already loaded.
     */
    public void loadInventory(boolean sequencing, String type) {

        if (sequencing) {
            inventoryPage.number = 0;
            storeDataMgr.getInventoryDataList().clear();
        }

        LogHelper.d(TAG, "load inventory");
        String tag = "get inventory";
        // Cancels any still-pending inventory request, so only the latest load posts an event; the
        // purchase and download tags differ and are not affected.
        CommicApplication.getHttpQueue().cancelAll(tag);

        String getInventoryUrl = WeFileManager.getInstance().getconfig().getShopUrl() + "get_inventory.json";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", WePlayerMgr.getUserData().getToken());
        params.put("page", String.valueOf(inventoryPage.number));
        params.put("item_type", type);
        JsonObjectPostRequest requestInventory = new JsonObjectPostRequest(
                getInventoryUrl,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        LogHelper.w(TAG, "load inventory onResponse: " + response.toString());
                        Type storeInventoryDataType = new TypeToken<StoreInventoryData>() {
                        }.getType();
                        ArrayList<Object> arrayList = new ArrayList<Object>();
                        switch (parseStoreInventoryData(response, storeInventoryDataType,
                                arrayList, inventoryPage)) {
                            case FAIL:
                                EventBus.getDefault().post(
                                        new UIEventMsg(EventID.LOAD_STORE_INVENTORY_FAIL,
                                                "load fail", 0));
                                break;
                            case NO_MORE:
                                EventBus.getDefault().post(
                                        new UIEventMsg(EventID.LOAD_STORE_INVENTORY_NO_MORE,
                                                "no more list", 0));
                                break;
                            case SUCCESS:
                                // 本地筛出on_sale为"on"的数据
                                for (Object item : arrayList) {
                                    StoreInventoryData data = (StoreInventoryData) item;
                                    if (data.getOn_sale().equals("on")) {
                                        storeDataMgr.getInventoryDataList().add(data);
                                    }
                                }
                                EventBus.getDefault().post(
                                        new UIEventMsg(EventID.LOAD_STORE_INVENTORY_SUCCESS,
                                                "load success", 0));
                                break;
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogHelper.e(TAG, "load inventory onResponse error: " + error.toString()
                                + getInventoryUrl);

                        EventBus.getDefault().post(
                                new UIEventMsg(EventID.LOAD_STORE_INVENTORY_FAIL, "load fail", 0));
                    }
                }, params);
        requestInventory.setTag(tag);
        // 10 second timeout with no retries; one failure goes straight to the error listener.
        requestInventory.setRetryPolicy(new DefaultRetryPolicy(
                10000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        CommicApplication.getHttpQueue().add(requestInventory);
        CommicApplication.getHttpQueue().start();

    }

    /**
     * 用Gson解析json数据
     */
    private int parseStoreInventoryData(JSONObject jsonObject, Type type,
            ArrayList<Object> arrayList, Page page) {
        // A missing result reads as 0 through optInt, so only a nonzero result counts as a server
        // error and goes to BaseNetRequest.handlerError. Result 0 with no data key, or any thrown
        // exception, returns FAIL, and data that is present but not an array returns NO_MORE.
        int result = FAIL;
        try {
            int res = jsonObject.optInt("result");
            if (res != 0) {
                BaseNetRequest.handlerError(res);
            } else if (jsonObject.has("data")) {
                JSONArray jsonArray = jsonObject.optJSONArray("data");
                if (jsonArray != null) {
                    Gson gson = new Gson();
                    // Elements that fail to parse are logged and skipped while the rest still
                    // load. Example: page 0 with a three-element array adds three items, moves the
                    // page to 1 and returns SUCCESS, so the next call requests page 1. An empty
                    // array also returns SUCCESS and advances the page.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            Object dataItem = gson.fromJson(jsonArray.get(i).toString(), type);
                            arrayList.add(dataItem);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    page.number++;
                    result = SUCCESS;
                } else {
                    result = NO_MORE;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;

    }

    /**
     * 发起购买请求
     */
    public void requestPurchase(final int itemId, final String type) {
        // Buys an item; the outcome is reported as PURCHASE_ITEM_SUCCESS or PURCHASE_ITEM_FAIL,
        // with the item id as the event argument.
        LogHelper.d(TAG, "request purchase");
        String tag = "purchase store item";
        // Cancels a still-pending purchase request, so repeated calls leave only the latest one
        // queued.
        CommicApplication.getHttpQueue().cancelAll(tag);

        String purchaseItemUrl = WeFileManager.getInstance().getconfig().getShopUrl() + "purchase_item.json";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", WePlayerMgr.getUserData().getToken());
        params.put("item_id", String.valueOf(itemId));
        params.put("item_type", type);
        JsonObjectPostRequest requestPurchaseItem = new JsonObjectPostRequest(
                purchaseItemUrl,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        LogHelper.d(TAG, "purchase onResponse: " + response.toString());
                        int result = response.optInt("result");
                        if (result == 0) {
                            int purchased = response.optJSONObject("data").optInt("purchased");
                            // purchased values 1 and 2 both count as owned; any other value is
                            // reported as failure.
                            if (purchased == 1 || purchased == 2) {
                                /**
                                 * 购买成功后请求下载信息
                                 */
                                if (StoreDataMgr.getInstance().findStoreDataById(itemId) != null) {
                                    StoreDataMgr.getInstance().findStoreDataById(itemId)
                                            .setPurchased(1);
                                    EventBus.getDefault().post(
                                            new UIEventMsg(EventID.PURCHASE_ITEM_SUCCESS,
                                                    "purchase success", itemId));
                                    // The download step is chained after the success event is
                                    // posted, so listeners see the purchase before any
                                    // download-link event.
                                    requestDownload(itemId, type);
                                } else {
                                    EventBus.getDefault().post(
                                            new UIEventMsg(EventID.PURCHASE_ITEM_FAIL,
                                                    "purchase fail", itemId));
                                }
                            } else {
                                EventBus.getDefault().post(
                                        new UIEventMsg(EventID.PURCHASE_ITEM_FAIL, "purchase fail",
                                                itemId));
                            }
                        } else {
                            // Only this nonzero-result branch passes the code to handlerError; the
                            // network error listener below only posts the failure event.
                            BaseNetRequest.handlerError(result);
                            EventBus.getDefault().post(
                                    new UIEventMsg(EventID.PURCHASE_ITEM_FAIL, "purchase fail",
                                            itemId));
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogHelper.e(TAG, "purchase onResponse error: " + error.toString()
                                + purchaseItemUrl);
                        EventBus.getDefault().post(
                                new UIEventMsg(EventID.PURCHASE_ITEM_FAIL, "purchase fail", itemId));
                    }
                }, params);
        requestPurchaseItem.setTag(tag);
        requestPurchaseItem.setRetryPolicy(new DefaultRetryPolicy(
                10000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        CommicApplication.getHttpQueue().add(requestPurchaseItem);
        CommicApplication.getHttpQueue().start();
    }

    /**
     * 发起下载文件请求
     */
    public void requestDownload(final int itemId, final String type) {
        // Fetches the file name for an owned item and stores it on the local item; the outcome is
        // GET_DOWNLOAD_LINK_SUCCESS or GET_DOWNLOAD_LINK_FAIL, with the item id as the event
        // argument.
        LogHelper.d(TAG, "request download");
        String tag = "download store item";
        // Uses a tag separate from purchase, so a chained download does not cancel the purchase
        // request, and the reverse.
        CommicApplication.getHttpQueue().cancelAll(tag);

        String purchaseItemUrl = WeFileManager.getInstance().getconfig().getShopUrl() + "download_item.json";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", WePlayerMgr.getUserData().getToken());
        params.put("item_id", String.valueOf(itemId));
        params.put("item_type", type);
        JsonObjectPostRequest requestDownloadItem = new JsonObjectPostRequest(
                purchaseItemUrl,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        LogHelper.d(TAG, "purchase onResponse: " + response.toString());
                        int result = response.optInt("result");
                        if (result == 0) {
                            // optString yields an empty string when the key is missing, so an
                            // absent filename is treated the same as an empty one and reported as
                            // failure.
                            String filename = response.optJSONObject("data").optString("filename");
                            if (!filename.equals("")) {

                                if (StoreDataMgr.getInstance().findStoreDataById(itemId) != null) {
                                    StoreDataMgr.getInstance().findStoreDataById(itemId)
                                            .setFilename(filename);
                                    EventBus.getDefault().post(
                                            new UIEventMsg(EventID.GET_DOWNLOAD_LINK_SUCCESS,
                                                    "download success", itemId));
                                } else {
                                    EventBus.getDefault().post(
                                            new UIEventMsg(EventID.GET_DOWNLOAD_LINK_FAIL,
                                                    "download fail", itemId));
                                }
                            } else {
                                EventBus.getDefault().post(
                                        new UIEventMsg(EventID.GET_DOWNLOAD_LINK_FAIL,
                                                "download fail", itemId));
                            }
                        } else {
                            // Unlike the purchase path, a nonzero result here is not passed to
                            // handlerError; only the failure event is posted.
                            EventBus.getDefault().post(
                                    new UIEventMsg(EventID.GET_DOWNLOAD_LINK_FAIL, "download fail",
                                            itemId));
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogHelper.e(TAG, "purchase onResponse error: " + error.toString()
                                + purchaseItemUrl);
                        EventBus.getDefault().post(
                                new UIEventMsg(EventID.GET_DOWNLOAD_LINK_FAIL, "download fail", itemId));
                    }
                }, params);
        requestDownloadItem.setTag(tag);
        requestDownloadItem.setRetryPolicy(new DefaultRetryPolicy(
                10000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        CommicApplication.getHttpQueue().add(requestDownloadItem);
        CommicApplication.getHttpQueue().start();

    }

    /**
     * 分页
     */
    public class Page {
        /**
         * Mutable page counter; the outer class reads and increments this private field directly.
         */
        private int number;

        public Page(int number) {
            this.number = number;
        }
    }
}
