/*
 * Central singleton that loads the comic catalogue and tracks each comic's data model, in-memory
 * entity and downloaded-file state. The main list is fetched over Volley, or read from a saved
 * copy or the bundled asset, and parsed into ordered categories of comic keys; each category's
 * detail list is refetched at most once a day. Comics are addressed by one int key, (id << 8) |
 * version, and resolved through an LRU of loaded comics, an unbounded entity map and a model map
 * backed by the greenDAO database. Download and check events arrive over EventBus and update
 * per-comic two-bit file-status fields, which getComicStatus and setComicHighPriority read to
 * decide whether to request a download, a load or nothing.
 */
package air.mobi.xy3d.comics.comics;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.MainActivity;
import air.mobi.xy3d.comics.bitmapmanager.BitmapManager;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.data.AvatarIcon;
import air.mobi.xy3d.comics.data.Comic;
import air.mobi.xy3d.comics.event.ComicEventMsg;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.UIEventMsg;
import air.mobi.xy3d.comics.file.FileConstans;
import air.mobi.xy3d.comics.file.WeFileManager;
import air.mobi.xy3d.comics.helper.FileHelper;
import air.mobi.xy3d.comics.helper.SharedSettingUtil;
import air.mobi.xy3d.comics.loadreource.task.LoadResourceMgr;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.model.WeModelComic;
import air.mobi.xy3d.comics.model.WeModelComicDao;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.render.RenderMgr;
import air.mobi.xy3d.comics.volley.model.DownloadWrapper;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayPostRequest;
import com.android.volley.toolbox.StringRequest;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mobi.privevik.LibAvatar;
import mobi.privevik.LibComic;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements FileConstans only to inherit its constants; obtain the object through getInstance,
 * since the constructor is private and also registers it on the EventBus.
 */
public class ComicsMgr implements FileConstans {
    private static final String TAG = ComicsMgr.class.getSimpleName();

    /**
     * Set once the main list has parsed successfully, and read by isUpdateFinish; volatile because
     * network callbacks and UI callers may run on different threads.
     */
    private volatile boolean isGetMainList = false;
    /**
     * Tags from get_tags.json, appended on each successful loadTagList call and never cleared
     * here, so repeated calls add to the same list.
     */
    private List<String> mTagList = new ArrayList<String>();

    /**
     * Comic models keyed by the composite key; filled from the main list, category lists, database
     * lookups and saveComicModel.
     */
    private ConcurrentHashMap<Integer, WeModelComic> comicModelCache;
    /**
     * Packed status per comic key: bit 0 marks a finished check, and the two bits at index*2 hold
     * a file status for the thumb (1), json (2) and png (3) files.
     */
    private ConcurrentHashMap<Integer, Integer> comicStatusCache;
    /**
     * Time of the last successful detail-list parse per category, used by updateCategoryList to
     * hold refetches to one per 24 hours.
     */
    private ConcurrentHashMap<String, Long> categoryUpdateTime;
    /**
     * Category name to the json file name of its detail list, as given by the main list.
     */
    private HashMap<String, String> comicCategoryJsonMap;
    /**
     * Category name to its comic keys in list order; replaced wholesale on each parse of the main
     * list or of a detail list.
     */
    private HashMap<String, ArrayList<Integer>> comicCategoryIndexMap;
    /**
     * Read by getList as the time of the last detail load per category; a missing entry counts as
     * time 0, so the age test passes.
     */
    private HashMap<String, Long> comicCategoryLoadTimeMap;
    /**
     * Every Comic created or loaded, by key, with no size limit; this is where getComicStatus and
     * downloadCreateComic look when the LRU misses.
     */
    private ConcurrentHashMap<Integer, Comic> mComicEntityCache;
    /**
     * Bounded cache of loaded comics; its removal hook disposes comics that leave it.
     */
    private LruCache<Integer, Comic> mComicCache;

    private List<String> comicCategories;

    /**
     * Field indexes into the comicStatusCache value; index n occupies bits 2n and 2n+1, so 1, 2
     * and 3 use bits 2-7 and leave bit 0 for the check flag.
     */
    public final static int THUMB_FILE_INDEX = 1;
    public final static int JSON_FILE_INDEX = 2;
    public final static int PNG_FILE_INDEX = 3;
    /**
     * Two-bit values stored at those indexes by setFileStatus.
     */
    public final static int FILE_NOT_EXIST = 0;
    public final static int FILE_DOWNLOAD_FAIL = 1;
    public final static int FILE_EXIST = 2;

    /**
     * Number of icon json files getIconList walks; -1 until set, which makes getIconList return an
     * empty list.
     */
    private static int total_icon_count = -1;
    private static ComicsMgr instance;

    public static int getTotalIconCount() {
        return total_icon_count;
    }

    public static void setTotalIconCount(int total_icon_count) {
        ComicsMgr.total_icon_count = total_icon_count;
    }

    /**
     * Read only when the singleton is constructed, so a change made afterwards does not resize the
     * LRU.
     */
    public static int COMIC_CACHE_SIZE = 26;
    private Map<String, String> shareCount;

    /**
     * If an instance already exists this only logs and returns, leaving this object's maps null;
     * getInstance creates the single usable instance.
     */
    private ComicsMgr() {
        if (instance == null) {
            instance = this;
        } else {
            LogHelper.e(TAG, "duplicated create ComicsMgr!");
            return;
        }

        // Registration lets EventBus deliver ComicEventMsg to onEventBackgroundThread on a
        // background thread.
        EventBus.getDefault().register(this);
        comicModelCache = new ConcurrentHashMap<Integer, WeModelComic>();
        comicStatusCache = new ConcurrentHashMap<Integer, Integer>();
        categoryUpdateTime = new ConcurrentHashMap<String, Long>();
        comicCategories = new ArrayList<String>();
        comicCategoryJsonMap = new HashMap<String, String>();
        comicCategoryIndexMap = new HashMap<String, ArrayList<Integer>>();
        comicCategoryLoadTimeMap = new HashMap<String, Long>();
        mComicEntityCache = new ConcurrentHashMap<Integer, Comic>();

        // Because sizeOf returns 1, the capacity is a count of comics, 26 by default, not bytes.
        mComicCache = new LruCache<Integer, Comic>(COMIC_CACHE_SIZE) {
            @Override
            protected int sizeOf(Integer key, Comic value) {
                return 1;
            }

            @Override
            protected void entryRemoved(boolean evicted, Integer key, Comic oldValue, Comic newValue) {
                // dispose the comic when evicted or replaced by a different comic
                int old_key = getComicModelKey(oldValue);
                // When newValue is null (eviction or removal), getComicModelKey returns -1, so old
                // and new keys differ and the comic is disposed; re-putting a comic with the same
                // key keeps it alive.
                int new_key = getComicModelKey(newValue);
                if (old_key != new_key || evicted) {
                    oldValue.dispose();
                }
            }
        };
    }

    public int getComicCategoryCount() {
        return comicCategories.size();
    }

    public List<String> getComicCategories() {
        // A copy, so callers can't change the category order, and a later parse that clears the
        // list doesn't affect what they hold.
        return new ArrayList<String>(comicCategories);
    }

    public String getComicCategory(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0..getComicCategoryCount()-1.
        return comicCategories.get(index);
    }

    /**
     * Returns the singleton instance of this class.
     */
    public static synchronized ComicsMgr getInstance() {
        // Synchronized so two threads cannot both see null and build two instances.
        if (instance == null) {
            instance = new ComicsMgr();
        }
        return instance;
    }

    public boolean isUpdateFinish() {
        // True only after parseComicsMainList has succeeded; it is reset by loadMainListJson
        // before each new request.
        return isGetMainList;
    }

    public void loadMainListJson(boolean is_update) {
        // Clearing the flag means loadMainList's early return never applies here, so an explicit
        // reload always sends a request.
        if (isGetMainList) {
            isGetMainList = false;
        }

        loadMainList(is_update);
    }

    private void loadMainList(boolean is_update) {
        if (isGetMainList && !is_update) {
            return;
        }

        LogHelper.d(TAG, "loadMainList");

        String tag_string_req = "get comic main list";

        // Cancels any main-list request still queued under the same tag, so only the newest
        // response gets parsed.
        CommicApplication.getHttpQueue().cancelAll(tag_string_req);
        String path = getJsonUrl("comicsv4.json");
        StringRequest req = new StringRequest(path, "UTF-8", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                LogHelper.i(TAG, "loadMainList onResponse: " + response);

                // A response that fails to parse is handled like a network error; only a response
                // that parsed is saved as the next fallback copy.
                if (!parseComicsMainList(response)) {
                    loadFallbackMainList();
                } else {
                    saveComicJson("comicsv4.json", response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any network failure falls back to the saved or bundled list, so the UI still
                // receives a main list event.
                loadFallbackMainList();
            }
        });

        req.setTag(tag_string_req);
        CommicApplication.getHttpQueue().add(req);
        CommicApplication.getHttpQueue().start();
    }

    public void loadTagList() {
        String tag_string_req = "get tag list";
        CommicApplication.getHttpQueue().cancelAll(tag_string_req);
        String path =
                WeFileManager.getInstance().getconfig().getSocialBaseUrl() + "get_tags.json";
        HashMap<String, String> params = new HashMap<String, String>();
        // The user's token is posted as the only parameter of the tag request.
        String token = WePlayerMgr.getUserData().getToken();
        params.put("token", token);
        JsonArrayPostRequest req = new JsonArrayPostRequest(path, new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray response) {

                try {
                    for (int i = 0; i < response.length(); i++) {
                        String tag = response.getString(i);
                        mTagList.add(tag);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelper.i(TAG, "error: " + error);

            }
        }, params);
        req.setTag(tag_string_req);
        // 10 second timeout with zero retries: a slow tag request fails once and only logs.
        req.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
        CommicApplication.getHttpQueue().add(req);
        CommicApplication.getHttpQueue().start();
    }

    // load the comic main list from the saved copy, or from assets, when the request fails
    public void loadFallbackMainList() {
        // Prefers the copy saved after the last successful fetch, and reads the bundled asset of
        // the same name only when no copy was saved.
        String ret = SharedSettingUtil.getString("comicsv4.json");
        if (ret == null) {
            try {
                InputStream in =
                        CommicApplication.getContext().getAssets()
                                .open("comicsv4.json");
                // The buffer is sized from available(), and the whole asset is read in one call;
                // any exception leaves ret null.
                int length = in.available();
                byte[] buffer = new byte[length];
                in.read(buffer);
                in.close();
                ret = new String(buffer, "UTF-8");
            } catch (Exception ex) {
            }
        }
        // With ret still null, the JSONObject constructor throws, so parseComicsMainList posts
        // LOAD_MAINLIST_FAIL.
        parseComicsMainList(ret);
    }

    /**
     * The file name doubles as the SharedSettingUtil key that loadFallbackMainList and
     * updateCategoryList read back.
     */
    private void saveComicJson(String file_name, String json_string) {
        SharedSettingUtil.setString(file_name, json_string);
    }

    private void saveComicJson(String file_name, JSONObject json_object) {
        SharedSettingUtil.setString(file_name, json_object.toString());
    }

    private String getJsonUrl(String jsonfile) {
        // Builds a query of the current millis followed by a random 0-99, e.g. millis 1000 and
        // random 42 give "?100042", so each request URL differs from the last.
        StringBuffer buffer = new StringBuffer("?");
        buffer.append(System.currentTimeMillis());
        buffer.append(((int) Math.floor(Math.random() * 100)));

        String path =
                WeFileManager.getInstance().getconfig().getdownPath()
                        + WeFileManager.getInstance().getconfig().getInterfaceFolder()
                        + jsonfile + buffer;
        LogHelper.i(TAG, "getClassificationsRequest path: " + path);
        return path;
    }

    private boolean parseComicsMainList(String response) {
        LogHelper.i(TAG, "parseComicsMainList...");
        try {
            // Categories are rebuilt from scratch; the json and index maps are only overwritten
            // per key, so entries for categories no longer listed stay in them.
            comicCategories.clear();
            JSONObject temp = new JSONObject(response);
            JSONArray jArr = temp.getJSONArray("comics");
            List<Integer> comicKeys = new ArrayList<Integer>();
            for (int i = 0; i < jArr.length(); i++) {
                JSONObject obj = jArr.getJSONObject(i);
                // Each array element is an object whose first key is the category name, and whose
                // value holds "type", "data" and "json".
                String category_key = (String) obj.keys().next();
                // The category with this exact key is left out of the category list.
                if (category_key.equals("拍照")) {
                    continue;
                }

                // skip the cartoon and comic4 categories
                if (obj.getJSONObject(category_key).has("type")) {
                    String type = obj.getJSONObject(category_key).getString("type");
                    if (type.equalsIgnoreCase("cartoon") || type.equalsIgnoreCase("comic4")) {
                        continue;
                    }
                }

                JSONArray comic_jarray = obj.getJSONObject(category_key).getJSONArray("data");
                for (int m = 0; m < comic_jarray.length(); m++) {
                    JSONObject comic_obj = (JSONObject) comic_jarray.get(m);
                    int comic_id = Integer.parseInt(comic_obj.get("id").toString());
                    int comic_ver = Integer.parseInt(comic_obj.get("ver").toString());
                    // Composite key, e.g. id 5 and ver 3 give 5 * 256 + 3 = 1283.
                    int uniqKey = comic_id << 8 | comic_ver;
                    if (!comicKeys.contains(uniqKey)) {
                        comicKeys.add(comic_id << 8 | comic_ver);
                    }
                }
                String jsonFileName = obj.getJSONObject(category_key).getString("json");

                // Registers the category, its detail json name and its comic keys; this also
                // creates a model for each comic not yet known.
                addCategoryList(category_key, comic_jarray, jsonFileName);
            }

            // now all resource ready
            isGetMainList = true;
            if (isGetMainList) {
                // The same load finishing is reported as a list refresh when MainActivity is
                // showing, and as a startup progress step otherwise.
                if (CommicApplication.getsCurrentActivity() instanceof MainActivity) {
                    EventBus.getDefault().post(
                            new UIEventMsg(EventID.USER_REFRESH_COMICS, "comic main list loaded", 4));
                } else {
                    EventBus.getDefault().post(
                            new UIEventMsg(EventID.APP_INIT_PROGRESS, "comic main list loaded", 4));
                }
            }
            return true;

        } catch (JSONException e) {
            e.printStackTrace();
            // Any JSON error, including one after some categories were added, ends the parse with
            // a failure event and false; the callers then use the fallback list.
            EventBus.getDefault().post(new UIEventMsg(EventID.LOAD_MAINLIST_FAIL, "comic main list loaded", 4));

            return false;
        }

    }

    private void addCategoryList(String category_key, JSONArray comic_jarray, String jsonFile) {
        comicCategories.add(category_key);
        comicCategoryJsonMap.put(category_key, jsonFile);

        ArrayList<Integer> comicList = processJSONArray(comic_jarray);

        comicCategoryIndexMap.put(category_key, comicList);
    }

    /**
     * Fetches the category json from the server at most once a day, falling back to the saved copy when the request
     * fails, and notifies the UI when the list was parsed.
     */
    private void updateCategoryList(final String category, final String jsonFile) {
        long updateTime = 0;
        // 24 * 60 * 60 * 1000 = 86,400,000 ms. Because updateTime starts at 0, a category with no
        // recorded update always fetches.
        final long interval_limit = 24 * 60 * 60 * 1000; // 24 hours

        if (categoryUpdateTime.containsKey(category)) {
            updateTime = categoryUpdateTime.get(category);
        }

        if (System.currentTimeMillis() - updateTime > interval_limit) {
            String tag_string_req = "get comic category list | " + jsonFile;
            CommicApplication.getHttpQueue().cancelAll(tag_string_req);
            String path = getJsonUrl(jsonFile);
            CommicApplication.getHttpQueue().cancelAll(tag_string_req);
            StringRequest req =
                    new StringRequest(path, "UTF-8", new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // The timestamp and the saved copy change only after a successful
                            // parse, so a bad response lets the next call try again.
                            if (parseComicConfig(category, response)) {
                                saveComicJson(jsonFile, response);
                                categoryUpdateTime.put(category, System.currentTimeMillis());
                                // get data ok, notify UI
                                EventBus.getDefault().post(new UIEventMsg(EventID.DETAIL_LIST_UPDATED, category, 0));
                                LogHelper.d("DEUBG2", category);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On a network error, the last saved detail json is parsed instead;
                            // when it parses, the time is recorded and the UI is notified as if
                            // the fetch had succeeded.
                            String response = SharedSettingUtil.getString(jsonFile);
                            if (response != null && parseComicConfig(category, response)) {
                                categoryUpdateTime.put(category, System.currentTimeMillis());
                                // get data ok, notify UI
                                EventBus.getDefault().post(new UIEventMsg(EventID.DETAIL_LIST_UPDATED, category, 0));
                                LogHelper.e("DEUBG2", category);
                            }
                        }
                    });

            req.setTag(tag_string_req);
            CommicApplication.getHttpQueue().add(req);
            CommicApplication.getHttpQueue().start();

        }

    }

    /**
     * Converts the list entries into composite keys in array order, creating models only for
     * comics that are not in memory or the database.
     */
    private ArrayList<Integer> processJSONArray(JSONArray jarray) {
        ArrayList<Integer> comicList = new ArrayList<Integer>();
        for (int i = 0; i < jarray.length(); i++) {
            try {
                // Errors are caught for each entry, so a bad entry is skipped and the rest of the
                // list is kept.
                JSONObject obj = jarray.getJSONObject(i);
                int id = obj.getInt("id");
                int ver = obj.getInt("ver");
                int size = 0;
                // A missing size is stored as 0.
                if (obj.has("size")) {
                    size = obj.getInt("size");
                }

                int key = getComicModelKey(id, ver);
                WeModelComic baseComic = getComicModel(id, ver);
                if (baseComic == null) {
                    // New models are cached in memory only; saveComicModel is the path that writes
                    // a model to the database.
                    baseComic = new WeModelComic();
                    baseComic.setIdx(id + "");
                    baseComic.setName(obj.getString("name"));
                    baseComic.setVersion(ver);
                    baseComic.setSize(size);
                    comicModelCache.put(key, baseComic);
                }
                comicList.add(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return comicList;
    }

    public Bitmap getMapImage(String file_name, boolean is_thumb, int scale) {
        String map_name = "Atlas/Comics" + File.separator + file_name;
        String root_path = FileHelper.getInstance().getRealPath(map_name);
        // get_png_info returns null when the file can't be read, and the method then returns null
        // without taking a pooled bitmap.
        int[] size = LibAvatar.get_png_info(root_path);
        if (size == null) {
            return null;
        }
        int real_width = size[0];
        int real_height = size[1];
        int bitmap_height = real_height;
        // The pooled bitmap is at least 984 pixels tall, e.g. a 600x500 png is decoded into a
        // 600x984 bitmap; shorter images leave the lower rows unused.
        if (bitmap_height < 984) {
            bitmap_height = 984;
        }
        Bitmap byte_src_bitmap = BitmapManager.getInstance().getReuseBitmap(BitmapManager.BITMAPTAG.COMIC_SRC,
                real_width, bitmap_height, Bitmap.Config.ARGB_8888);
        LibAvatar.decode_png(root_path, byte_src_bitmap, 1);
        return byte_src_bitmap;
    }

    public Comic.ComicStatus getComicStatus(int key) {
        return getComicStatus(key, false);
    }

    public Comic.ComicStatus getComicStatus(int key, boolean onlyCache) {
        // Checks the bounded LRU first, then the unbounded entity map, so comics created but not
        // yet loaded are also found.
        Comic comic = mComicCache.get(key);
        if (comic == null) {
            comic = mComicEntityCache.get(key);
        }
        if (comic != null) {
            // Render caches rank above the loaded flag: a full render cache gives THUMBNAIL_CACHE,
            // a thumb-only cache gives THUMBNAIL_ONLY, and only then does a loaded comic give
            // LOAD_FINISH.
            if (RenderMgr.getInstance().hasComicCache(comic) != null) {
                return Comic.ComicStatus.THUMBNAIL_CACHE;
            }
            if (RenderMgr.getInstance().hasComicThumbCache(comic) != null) {
                return Comic.ComicStatus.THUMBNAIL_ONLY;
            }

            if (comic.isLoaded()) {
                return Comic.ComicStatus.LOAD_FINISH;
            }
        }

        if (!onlyCache) {
            Integer v = comicStatusCache.get(key);
            // Any set bit in the packed status, whether the check flag or a file status, counts as
            // known but not loaded; onlyCache skips this test.
            if (v != null && v > 0) {
                return Comic.ComicStatus.NOT_LOADED;
            }
        }

        // Splits the key back apart, e.g. 1283 >> 8 = 5 and 1283 & 0xFF = 3. Each call that
        // reaches this point sends another check request.
        int id = key >> 8;
        int ver = key & 0xFF;
        // send request
        LoadResourceMgr.getInstance().checkComic("", id, ver);
        return Comic.ComicStatus.INVALID;
    }

    public Comic getComic(int key, boolean onlyCreate) {
        Comic comic;
        // A comic in the LRU is returned as is; otherwise a model is found or created, and
        // downloadCreateComic decides whether to request a load.
        if (mComicCache.get(key) != null) {
            comic = mComicCache.get(key);
        } else {
            WeModelComic model_comic = null;
            if (comicModelCache.containsKey(key)) {
                model_comic = comicModelCache.get(key);
            } else {
                int id = key >> 8;
                int ver = key & 0xFF;
                model_comic = createGetComicModel(id, ver);
            }
            comic = downloadCreateComic(model_comic, onlyCreate);
        }
        return comic;
    }

    public void clearComicCache() {
        // evictAll reports each entry as evicted, so every comic in the LRU is disposed; comics in
        // the entity map remain there.
        mComicCache.evictAll();
    }

    public void setComicHighPriority(int key, Comic.ComicStatus status) {
        setComicHighPriority(key, status, false);
    }

    public void setComicHighPriority(int key, Comic.ComicStatus status, boolean loadInJava) {
        int id = key >> 8;
        int version = key & 0xFF;

        // INVALID means nothing is known yet, so the comic is only raised to priority 1 in the
        // loader; every other status goes through the file checks.
        switch (status) {
            case INVALID:
                LoadResourceMgr.getInstance().setHighPriorityComic(id, version, 1);
                break;
            default: {
                Comic comic = getComic(key, true);
                // thumb
                if (!comic.hasThumbPNGExist()) {
                    // request download
                    DownloadWrapper.getInstance().requestComicThumb(id, version, false);
                    DownloadWrapper.getInstance().addThumbToHighPriority(id, version);
                }

                // The comic needs both its png and its json; if either is missing, both are
                // requested through requestComics and no load is started.
                if (!comic.hasComicPNGExist() || !comic.hasJsonExist()) {
                    // request download
                    DownloadWrapper.getInstance().requestComics(id, version, false);
                    DownloadWrapper.getInstance().addComicToHighPriority(id, version);
                } else {
                    // A Java load takes priority 3 and returns early, so no native load is
                    // requested in the same call.
                    if (loadInJava && !comic.isLoadedInJava()) {
                        LoadResourceMgr.getInstance().loadComicInJava(id + ".json", id, version);
                        LoadResourceMgr.getInstance().setHighPriorityComic(id, version, 3);
                        return;
                    }
                    // Without a Java load, a native load is requested at priority 2 if the comic
                    // isn't loaded natively yet.
                    if (!comic.isLoadedInNative()) {
                        LoadResourceMgr.getInstance().loadComic(id + ".json", id, version);
                        LoadResourceMgr.getInstance().setHighPriorityComic(id, version, 2);
                    }
                }
                break;
            }
        }

    }

    public List<Comic> getList(String category, boolean deep_detail, boolean force_update) {
        List<Comic> list = null;
        // Returns null, not an empty list, for a category the main list did not define.
        if (!comicCategoryIndexMap.containsKey(category)) {
            return list;
        }

        list = new ArrayList<Comic>();
        if (deep_detail) {
            long updateTime = 0;
            final long interval_limit = 24 * 60 * 60 * 1000; // 24 hours
            if (comicCategoryLoadTimeMap.containsKey(category)) {
                updateTime = comicCategoryLoadTimeMap.get(category);
            }
            // The detail request is further limited by updateCategoryList's own 24-hour timestamp;
            // the result comes later as a DETAIL_LIST_UPDATED event.
            if (force_update || System.currentTimeMillis() - updateTime > interval_limit) {
                loadComicConfig(category);
            }
        }

        // get comic entity from cache to the list
        ArrayList<Integer> comicIndexs = comicCategoryIndexMap.get(category);
        for (int i = 0; i < comicIndexs.size(); i++) {
            int key = comicIndexs.get(i);
            WeModelComic modelComic = comicModelCache.get(key);
            // Entities are created without requesting a load, so listing a category does not start
            // loading every comic in it.
            Comic comic = downloadCreateComic(modelComic, true);
            list.add(comic);
        }

        return list;
    }

    public List<String> getmTagList() {
        return mTagList;
    }

    private void loadComicConfig(String category) {
        // The category's json file name comes from the main list parse.
        String jsonFileName = comicCategoryJsonMap.get(category);
        updateCategoryList(category, jsonFileName);
    }

    private boolean parseComicConfig(String category, String jsonData) {

        JSONArray jArr;

        try {
            JSONObject temp = new JSONObject(jsonData);
            // Only the "data" array is used; it replaces the category's key list, so the order
            // follows the latest detail json.
            jArr = temp.getJSONArray("data");
            ArrayList<Integer> comicList = processJSONArray(jArr);
            comicCategoryIndexMap.put(category, comicList);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    public String getShareCountByComicID(String id) {
        // Returns "0" when no share counts are held or the id has none.
        String shareCountii = "0";

        if ((this.shareCount != null) && (this.shareCount.get(id) != null)) {
            shareCountii = this.shareCount.get(id) + "";
        }

        return shareCountii;
    }

    // if onlyCreate, the comic entity is created without requesting a load
    private Comic downloadCreateComic(WeModelComic modelComic, boolean onlyCreate) {
        // The model's string idx is parsed back to an int, so a non-numeric idx throws
        // NumberFormatException.
        int key = getComicModelKey(Integer.parseInt(modelComic.getIdx()), modelComic.getVersion());
        Comic comic = mComicCache.get(key);

        if (comic == null) {
            comic = mComicEntityCache.get(key);
            // The entity map makes this lookup return the same Comic object for a key on every
            // call, so repeated lookups don't create duplicates.
            if (comic == null) {
                comic = new Comic();
                comic.setM_id(Integer.parseInt(modelComic.getIdx()));
                comic.setM_version(modelComic.getVersion());
                comic.setM_name(modelComic.getName());
                mComicEntityCache.put(key, comic);
            }
            // The load is requested only when the comic was not in the LRU; a comic already cached
            // there is returned without a request.
            if (!onlyCreate) {
                int comic_id = Integer.parseInt(modelComic.getIdx());
                LoadResourceMgr.getInstance().loadComic(comic_id + ".json", comic_id, modelComic.getVersion());
            }
        }

        return comic;
    }

    /**
     * Synchronized so concurrent callers don't read the icon files at the same time; it walks
     * 1..getTotalIconCount() and returns an empty list while the count is -1.
     */
    public synchronized List<AvatarIcon> getIconList() {
        List<AvatarIcon> listIcon = new ArrayList<AvatarIcon>();

        for (int index = 1; index <= getTotalIconCount(); index++) {
            String strFilePath =
                    "BundleCache/icon/" + index
                            + ".json";
            String jsonIcon = ResourceUtil.getAssertString(strFilePath);
            AvatarIcon tempIcon = ResourceUtil.getAvatarIcon(jsonIcon);
            listIcon.add(tempIcon);
            LogHelper.d(TAG, "load icon:" + index);
        }
        return listIcon;
    }

    // iconIdx start from 0, but json start from 1;
    public AvatarIcon getAvatarIcon(int iconIdx) {
        // Index 0 maps to "BundleCache/icon/1.json".
        String strFilePath =
                "BundleCache/icon/" + (iconIdx + 1)
                        + ".json";
        String jsonIcon = ResourceUtil.getAssertString(strFilePath);
        AvatarIcon iconData = ResourceUtil.getAvatarIcon(jsonIcon);
        return iconData;
    }

    public Bitmap getAvatarIconBG(int iconIdx, int scale) {
        // Uses the same off-by-one mapping as getAvatarIcon, so an icon's json and png share a
        // number.
        String strFilePath =
                "BundleCache/icon/" + (iconIdx + 1)
                        + ".png";
        Bitmap bgBitmap = ResourceUtil.getBitmapByDpi(strFilePath, scale);
        return bgBitmap;
    }

    public AvatarIcon getAvatarAction(String actionID) {
        String strFilePath =
                "BundleCache/action/" + actionID
                        + ".json";
        String jsonAction = ResourceUtil.getAssertString(strFilePath);
        AvatarIcon tempIcon = ResourceUtil.getAvatarIcon(jsonAction);
        return tempIcon;
    }

    public Bitmap getAvatarActionBG(String actionID, int scale) {
        String strFilePath =
                "BundleCache/action/" + actionID
                        + ".png";
        Bitmap bgBitmap = ResourceUtil.getBitmapByDpi(strFilePath, scale);
        return bgBitmap;
    }

    public String generateComicText(Comic comic) {
        if (comic == null || !comic.isLoaded() || comic.getText() == null) {
            return "";
        }
        String str = comic.getText();
        // "%s1" is replaced before "%s", since replacing "%s" first would turn "%s1" into the main
        // player's name followed by "1".
        str = str.replace("%s1", WePlayerMgr.getSecPlayer().getName());
        str = str.replace("%S1", WePlayerMgr.getSecPlayer().getName());
        str = str.replace("%s", WePlayerMgr.getMainPlayer().getName());
        str = str.replace("%S", WePlayerMgr.getMainPlayer().getName());
        return str;
    }

    public String getComicTitle(Comic comic) {
        if (comic == null) {
            return "";
        }

        if (comic.getM_name() == null) {
            // Falls back to the model name, which is the empty string when the model was created
            // only by createGetComicModel.
            WeModelComic model_comic = createGetComicModel(comic.getM_id(), comic.getM_version());
            return model_comic.getName();
        }
        return comic.getM_name();
    }

    // key = (id << 8) | version
    public static int getComicModelKey(Comic comic) {
        // -1 for null; entryRemoved relies on this to tell a removal from a replacement.
        return comic == null ? -1 : getComicModelKey(comic.getM_id(), comic.getM_version());
    }

    public static int getComicModelKey(int id, int version) {
        // The version occupies the low 8 bits and the id the bits above, e.g. (5, 3) gives 1283.
        return (id << 8 | version);
    }

    // create the comic entity without requesting a load
    public Comic createGetComic(int id, int version) {
        WeModelComic model_comic = createGetComicModel(id, version);
        return downloadCreateComic(model_comic, true);
    }

    private WeModelComic createGetComicModel(int id, int version) {
        WeModelComic comic = getComicModel(id, version);
        // A missing model is created with an empty name and cached in memory only; it is not
        // written to the database.
        if (comic == null) {
            comic = new WeModelComic();
            comic.setIdx(id + "");
            comic.setName("");
            comic.setVersion(version);
            int key = getComicModelKey(id, version);
            comicModelCache.put(key, comic);
        }
        return comic;
    }

    // whether the comic model has been stored in the database
    public boolean hasComicSaved(int id, int version) {
        WeModelComic comic = ComicsMgr.getInstance().getComicModel(id, version);
        // True only when a model exists and its isNewCreated flag is false; the flag itself is set
        // outside this class.
        return comic != null && !comic.isNewCreated();
    }

    private WeModelComic getComicModel(int id, int version) {
        int key = getComicModelKey(id, version);
        WeModelComic comic = null;
        // The memory cache is tried first; on a miss the database is queried by idx and version,
        // and the first match is cached.
        if (comicModelCache.containsKey(key)) {
            comic = comicModelCache.get(key);
            if (comic != null) {
                return comic;
            }
        }
        QueryBuilder<WeModelComic> qb = CommicApplication.getDAO().getWeModelComicDao().queryBuilder();
        List<WeModelComic> queryResult =
                qb.where(WeModelComicDao.Properties.Idx.eq(id), WeModelComicDao.Properties.Version.eq(version)).list();
        if (queryResult.size() > 0) {
            comic = queryResult.get(0);
        }
        if (comic != null) {
            comicModelCache.put(key, comic);
        }
        return comic;
    }

    /*
     * put the loaded comic into the caches, also under the version reported by the native side when it differs;
     * entries may be evicted and disposed when the size limit is reached
     */
    public void putComicCache(int id, int version, Comic comic, String filename) {
        if (comic != null) {
            // The first key comes from the comic's own id and version, not from the arguments.
            int key = getComicModelKey(comic);
            mComicCache.put(key, comic);
            mComicEntityCache.put(key, comic);
            EventBus.getDefault().post(new ComicEventMsg(EventID.LOAD_COMIC_SUCCESS, filename, key));

            int comic_version = comic.getM_version();
            if (comic.isLoadedInNative()) {
                // A comic loaded natively reports the version the native side parsed, which can
                // differ from the requested one.
                comic_version = LibComic.getComicInt(comic.getNativeKey(), "m_version");
            }

            // When the versions differ, the same comic is also stored and announced under (id,
            // parsed version), so lookups by either key find it.
            if (version != comic_version) {
                key = getComicModelKey(id, comic_version);
                mComicCache.put(key, comic);
                mComicEntityCache.put(key, comic);
                EventBus.getDefault().post(new ComicEventMsg(EventID.LOAD_COMIC_SUCCESS, filename, key));
            }
        }
    }

    /*
     * save comic model to the model cache and DB; the comic is disposed unless it is put into the comic cache
     */
    public void saveComicModel(int id, String name, int version, Comic comic, String filename, boolean autosave) {
        int key = getComicModelKey(id, version);

        // Reuses an existing model so the database upsert replaces the existing row.
        WeModelComic comicModel = getComicModel(id, version);
        if (comicModel == null) {
            comicModel = new WeModelComic();
        }
        comicModel.setIdx(id + "");
        comicModel.setVersion(version);
        comicModel.setName(name);

        try {
            // A database failure is only logged; the model is still cached in memory below.
            CommicApplication.getDAO().getWeModelComicDao().insertOrReplace(comicModel);
        } catch (Exception e) {
            e.printStackTrace();
        }

        comicModelCache.put(key, comicModel);

        // Without autosave the comic is disposed right away and never cached, so callers must not
        // use it afterwards.
        if (!autosave) {
            comic.dispose();
        }

        if (autosave) {
            putComicCache(id, version, comic, filename);
        }
    }

    public void deleteComicModel(int id, int version, boolean purge_file) {
        LogHelper.w("ComicsMgr", "delete comic model: id:" + id + " version: " + version + " purge file: " + purge_file);

        int key = getComicModelKey(id, version);

        WeModelComic comicModel = getComicModel(id, version);
        // Only models with isNewCreated false are deleted from the database and dropped from the
        // cache; an in-memory-only model stays cached.
        if (comicModel != null && !comicModel.isNewCreated()) {
            CommicApplication.getDAO().getWeModelComicDao().delete(comicModel);

            comicModelCache.remove(key);
        }

        if (!purge_file) {
            return;
        }

        // Comic files live at Atlas/Comics/<id>.json and .png; the version is not part of the file
        // name.
        String rootPath = FileHelper.getInstance().getRealPath("Atlas/Comics" + File.separator + id);

        // delete the json
        boolean jsonExist = false;
        boolean pngExist = false;
        File file = new File(rootPath + ".json");
        if (file.exists()) {
            jsonExist = true;
            FileHelper.deleteFile(file);
        }
        // Index 2 (json) and index 3 (png) are reset to 0, FILE_NOT_EXIST, whether or not the file
        // existed.
        setFileStatus(key, 2, 0);

        // delete the png
        file = new File(rootPath + ".png");
        if (file.exists()) {
            pngExist = true;
            FileHelper.deleteFile(file);
        }
        setFileStatus(key, 3, 0);

        // A fresh download is requested only when at least one file was actually deleted.
        if (jsonExist || pngExist) {
            DownloadWrapper.getInstance().requestComics(id, version, true);
        }
    }

    public void deleteComicThumb(int id, int version, boolean download_again) {
        LogHelper.w("ComicsMgr", "delete comic thumb: id:" + id + " version: " + version);

        final int key = getComicModelKey(id, version);

        String rootPath = FileHelper.getInstance().getRealPath("Atlas/Comics" + File.separator + id);

        // delete the thumbnail
        File file = new File(rootPath + "thumb1.png");
        if (file.exists()) {
            FileHelper.deleteFile(file);
        }
        // Resets index 1 (thumb) to FILE_NOT_EXIST so status checks treat the thumb as missing.
        setFileStatus(key, 1, 0);

        if (download_again) {
            DownloadWrapper.getInstance().requestComicThumb(id, version, true);
        }
    }

    public static Comic cloneComicData(Comic comic) {
        if (comic == null)
            return null;
        // Makes a copy by serializing the comic to JSON and parsing it back, so the result shares
        // no object with the source.
        String ret = ResourceUtil.comicToJson(comic);
        Comic new_comic = ResourceUtil.getDataContainer(ret);
        return new_comic;
    }

    public synchronized void setFileStatus(int key, int index, int status) {
        Integer statusObj = comicStatusCache.get(key);
        int value = statusObj != null ? statusObj : 0;
        // Rewrites one two-bit field, e.g. index 2, status 2: mask 3 << 4 = 48 clears bits 4-5,
        // then 2 << 4 = 32 is or-ed in.
        int mask = 3 << (index * 2);
        value &= ~mask;
        value |= (status << (index * 2));
        comicStatusCache.put(key, value);
    }

    /**
     * Reads one field back, e.g. value 32 at index 2: 32 & 48 = 32, then >> 4 gives 2, FILE_EXIST;
     * a key with no entry reads 0.
     */
    public synchronized int getFileStatus(int key, int index) {
        Integer statusObj = comicStatusCache.get(key);
        int status = 0;
        if (statusObj != null) {
            status = statusObj;
            int mask = 3 << (index * 2);
            status &= mask;
            status = status >> (index * 2);
        }
        return status;
    }

    // records download and check results per comic
    public void onEventBackgroundThread(ComicEventMsg msg) {
        // A comic download covers both its json and its png, so both fields are set from the
        // single event.
        if (msg.id == EventID.DOWNLOAD_COMIC_SUCCESS || msg.id == EventID.DOWNLOAD_COMIC_THUMB_SUCCESS) {
            int key = msg.comicKey;
            if (msg.id == EventID.DOWNLOAD_COMIC_THUMB_SUCCESS) {
                setFileStatus(key, THUMB_FILE_INDEX, FILE_EXIST);
            } else if (msg.id == EventID.DOWNLOAD_COMIC_SUCCESS) {
                setFileStatus(key, JSON_FILE_INDEX, FILE_EXIST);
                setFileStatus(key, PNG_FILE_INDEX, FILE_EXIST);
            }
        } else if (msg.id == EventID.DOWNLOAD_COMIC_FAIL || msg.id == EventID.DOWNLOAD_COMIC_THUMB_FAIL) {
            int key = msg.comicKey;
            if (msg.id == EventID.DOWNLOAD_COMIC_THUMB_FAIL) {
                setFileStatus(key, THUMB_FILE_INDEX, FILE_DOWNLOAD_FAIL);
            } else if (msg.id == EventID.DOWNLOAD_COMIC_FAIL) {
                // A failed comic download marks both json and png as FILE_DOWNLOAD_FAIL.
                setFileStatus(key, JSON_FILE_INDEX, FILE_DOWNLOAD_FAIL);
                setFileStatus(key, PNG_FILE_INDEX, FILE_DOWNLOAD_FAIL);
            }
        } else if (msg.id == EventID.CHECK_COMIC_FINISH) {
            // mark the comic as checked
            synchronized (this) {

                int key = msg.comicKey;
                Integer statusObj = comicStatusCache.get(key);
                int value = statusObj != null ? statusObj : 0;
                // Bit 0 is the check flag; setting it makes getComicStatus report NOT_LOADED
                // instead of sending another check request.
                value |= 0x01;
                comicStatusCache.put(key, value);
            }
        }
    }

    /**
     * Key of the one comic tracked as static; -1 means none.
     */
    private static int staticComicKey = -1;

    public static synchronized int getStaticComicKey() {
        return staticComicKey;
    }

    public static synchronized void setStaticComic(int comic_key) {
        // Setting the same key again does nothing, so the current comic is not disposed.
        if (comic_key != staticComicKey) {
            int old = staticComicKey;
            staticComicKey = comic_key;
            if (old != -1) {
                // The previous comic is fetched with onlyCreate, so this never starts a load, and
                // checkDispose decides whether to release it.
                Comic old_comic = getInstance().getComic(old, true);
                if (old_comic != null) {
                    old_comic.checkDispose();
                }
            }
        }
    }
}
