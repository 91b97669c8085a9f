/*
 * Acts as the singleton front end to a native avatar renderer: public render and export calls wrap
 * their arguments in tasks, queue them on one DrawThread and return a task id, and the thread
 * reports each finished task back to onTaskFinished. Rendered comics are cached at three levels:
 * cacheComicsQueue decides which comic keys may own cache entries, two maps tie those keys to
 * pooled render entities, and an LRU cache keeps native copies of rendered bitmaps that
 * checkSetComicRenderCache can restore later. Cache changes funnel into refreshComicView, which
 * merges requests into one REFRESH_COMICS event on the EventBus. init hands the draw buffer and a
 * resource loader to the native library once, and release tears down the thread, the caches and
 * the library.
 */
package air.mobi.xy3d.comics.render;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.bitmapmanager.BitmapManager;
import air.mobi.xy3d.comics.comics.ComicsMgr;
import air.mobi.xy3d.comics.create.task.BaseTask;
import air.mobi.xy3d.comics.data.AvatarData;
import air.mobi.xy3d.comics.data.Comic;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.UIEventMsg;
import air.mobi.xy3d.comics.helper.Util;
import air.mobi.xy3d.comics.init.ResourceWrapper;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.player.Player;
import air.mobi.xy3d.comics.render.entity.IRenderEntity;
import air.mobi.xy3d.comics.render.entity.RenderComicAlphaEntity;
import air.mobi.xy3d.comics.render.entity.RenderComicBase;
import air.mobi.xy3d.comics.render.entity.RenderComicEntity;
import air.mobi.xy3d.comics.render.entity.RenderThumbnailEntity;

import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.util.SparseArray;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import mobi.privevik.Avatar_con;
import mobi.privevik.LibAvatar;

/**
 * Implements BaseTask.BaseTaskFinished so the draw thread reports completed tasks here, which
 * drives the deferred refresh logic and the paused event.
 */
public class RenderMgr implements BaseTask.BaseTaskFinished {

    /**
     * Capacity of comicRenderResultCache; sizeOf counts every entry as 1, so this is a count of
     * cached render results, not bytes.
     */
    private static int                          COMIC_CACHE_BITMAP_SIZE         = 16;

    private static final String                 TAG                             = RenderMgr.class.getSimpleName()
                                                                                        + "_drawComic";

    /**
     * Created lazily by getInstance and set back to null by release, so a later getInstance builds
     * a fresh manager with a new draw thread.
     */
    private static RenderMgr                    instance;

    private Avatar_con                          mAvatar;

    // comic render sample size
    private int                                 mPreviewSampleSize              = 1;

    // refreshing
    private volatile boolean                    mRefreshing                     = false;

    private volatile boolean                    mOnMeasureing                   = false;

    /**
     * Set when a refresh has been requested and REFRESH_COMICS has not yet been posted;
     * mSceduledRefreshTime records when, and onTaskFinished clears the flag after posting.
     */
    private volatile boolean                    mSceduledRefresh                = false;
    /**
     * Records a refresh request that arrived while a refresh was in progress; setRefreshing(false)
     * or onTaskFinished replays it, as a reset when mHasPendingReset is also set.
     */
    private volatile boolean                    mHasPendingRefresh              = false;
    private volatile boolean                    mHasPendingReset                = false;
    private volatile long                       mSceduledRefreshTime            = 0;


    /**
     * Guards init so the native library is initialised at most once per manager instance.
     */
    private boolean                             hasInit                         = false;

    /**
     * While true, requireComicCacheBitmap does not detach other comics from a reused entity and
     * checkClearRenderComic leaves both bitmap maps alone; written through setChangeTag.
     */
    private volatile boolean                    isViewPagerScrolling            = false;

    /**
     * Ids of preview tasks from renderComic in submission order; renderComic caps it at 13 and
     * cancelAllRenderComic aborts and clears it. Export, icon and action tasks are never added.
     */
    private Queue<Integer>                      mComicRenderTickets             = new LinkedBlockingQueue<Integer>();

    /**
     * Keys of comics allowed to own cache entries, oldest at the head; putComicCache and
     * putComicThumbCache refuse keys not in it, and addRenderComic evicts from the head.
     */
    private Queue<Integer>                      cacheComicsQueue                = new LinkedBlockingQueue<Integer>();
    /**
     * Comic key to the pooled thumbnail entity currently holding that comic.
     */
    private ConcurrentHashMap<Integer, RenderThumbnailEntity> comicThumbBitmapTable = new ConcurrentHashMap<Integer, RenderThumbnailEntity>();
    /**
     * Comic key to the pooled full render entity for that comic; the native copies in
     * comicRenderResultCache let checkSetComicRenderCache refill an entity later.
     */
    private ConcurrentHashMap<Integer, RenderComicBase> comicCacheBitmapTable    = new ConcurrentHashMap<Integer, RenderComicBase>();
    /**
     * Render key from getRenderComicBitmapTicket to the native bitmap tickets saved for that
     * result; holds up to 16 entries and frees the native copies of each entry it drops.
     */
    private LruCache<Long, CacheTickets>        comicRenderResultCache          = new LruCache<Long, CacheTickets>(
                                                                                        COMIC_CACHE_BITMAP_SIZE) {

                                                                                    // LruCache calls this on eviction, on remove, and
                                                                                    // when put replaces a key; evictAll in
                                                                                    // clearComicCache also lands here with evicted true
                                                                                    // and a null newValue.
                                                                                    @Override
                                                                                    protected synchronized void entryRemoved(
                                                                                            boolean evicted,
                                                                                            Long key,
                                                                                            CacheTickets oldValue,
                                                                                            CacheTickets newValue) {
                                                                                        super.entryRemoved(evicted, key,
                                                                                                oldValue, newValue);
                                                                                        // release the native bitmap copies of the removed entry
                                                                                        if (oldValue != newValue
                                                                                                || evicted) {
                                                                                            // Multi-ticket entries free every background ticket
                                                                                            // and then every avatar ticket; single-ticket
                                                                                            // entries free only mTicket.
                                                                                            if (!oldValue
                                                                                                    .isSingleTicket()) {
                                                                                                List<Integer> bgTicketList = oldValue
                                                                                                        .getBgTickets();
                                                                                                List<Integer> avatarTicketList = oldValue
                                                                                                        .getAvatarTickets();

                                                                                                for (Integer ticket : bgTicketList) {
                                                                                                    LibAvatar
                                                                                                            .delete_bitmap(ticket);
                                                                                                }

                                                                                                for (Integer ticket : avatarTicketList) {
                                                                                                    LibAvatar
                                                                                                            .delete_bitmap(ticket);
                                                                                                }
                                                                                            } else {
                                                                                                LibAvatar
                                                                                                        .delete_bitmap(oldValue
                                                                                                                .getmTicket());
                                                                                            }
                                                                                        }

                                                                                    }

                                                                                    @Override
                                                                                    protected int sizeOf(Long key,
                                                                                            CacheTickets value) {
                                                                                        return 1;
                                                                                    }
                                                                                };

    /**
     * The one worker thread for every task this class creates; it is started in the constructor
     * and reports completions to onTaskFinished.
     */
    private DrawThread                          thread                          = new DrawThread("Render thread",
                                                                                        Util.MYTHREAD_PRIORITY.RENDER);

    /**
     * 400 by 640 ARGB_8888 bitmap taken from BitmapManager's reuse pool and handed to the native
     * library as its draw target.
     */
    private volatile Bitmap                     mBuffer;

    /**
     * Records the native copies of one rendered comic: a single ticket for a flat
     * RenderComicEntity, or ordered background and avatar ticket lists plus the avatar layer map
     * for a RenderComicAlphaEntity. List index i matches getBG(i) or getAvatar(i) when restoring.
     */
    public class CacheTickets {
        private List<Integer>           bgTickets     = new ArrayList<Integer>();

        private List<Integer>           avatarTickets = new ArrayList<Integer>();

        private int                     mTicket;

        /**
         * Selects which half is valid: mTicket when true, the two lists and the layer map when
         * false.
         */
        private boolean                 isSingleTicket;

        private SparseArray<Integer[]>  mAvatarLayerMap = new SparseArray<Integer[]>();
        
        public List<Integer> getBgTickets() {
            return bgTickets;
        }

        public void setBgTickets(List<Integer> bgTickets) {
            this.bgTickets = bgTickets;
        }

        public List<Integer> getAvatarTickets() {
            return avatarTickets;
        }

        public void setAvatarTickets(List<Integer> avatarTickets) {
            this.avatarTickets = avatarTickets;
        }

        public int getmTicket() {
            return mTicket;
        }

        public void setmTicket(int mTicket) {
            this.mTicket = mTicket;
        }

        public boolean isSingleTicket() {
            return isSingleTicket;
        }

        public void setSingleTicket(boolean isSingleTicket) {
            this.isSingleTicket = isSingleTicket;
        }

        /**
         * Replaces this entry's map with the entries of avatarLayerMap; the map is copied, but
         * each Integer[] value is the same array object, not a copy.
         */
        public void setAvatarLayer(SparseArray<Integer[]> avatarLayerMap) {
            mAvatarLayerMap.clear();
            for (int i=0; i<avatarLayerMap.size(); i++) {
                int key = avatarLayerMap.keyAt(i);
                Integer[] value = avatarLayerMap.get(key);
                mAvatarLayerMap.put(key, value);
            }
        }

        /**
         * Clears the caller's map before filling it, so the caller ends up with exactly this
         * entry's layers and nothing left over.
         */
        public void getAvatarLayer(SparseArray<Integer[]> avatarLayerMap) {
            avatarLayerMap.clear();
            for (int i=0; i<mAvatarLayerMap.size(); i++) {
                int key = mAvatarLayerMap.keyAt(i);
                Integer[] value = mAvatarLayerMap.get(key);
                avatarLayerMap.put(key, value);
            }
        }

    }

    /**
     * Private so getInstance is the only way in; the draw thread starts here, before init has run.
     */
    private RenderMgr() {
        thread.setTaskFinishHandler(this);
        thread.start();
        mBuffer = BitmapManager.getInstance().getReuseBitmap(BitmapManager.BITMAPTAG.AVATAR_MGR, 400, 640,
                Bitmap.Config.ARGB_8888);
    }

    /**
     * Runs once per instance: the draw buffer is handed to the native library both before and
     * after avatar_init, and resources are supplied through ResourceWrapper.
     */
    public void init() {

        if (!hasInit) {
            hasInit = true;
            LibAvatar.avatar_set_draw_buffer(mBuffer, 2.0f, 3);
            LibAvatar.avatar_init(CommicApplication.getContext(), new LibAvatar.ResourceHandler() {

                @Override
                public byte[] getResource(String inResource) {
                    // A failed lookup is logged and null is returned to the native library, so no
                    // exception escapes the callback.
                    byte[] result = null;
                    try {
                        result = ResourceWrapper.getInstance().getResource(inResource);
                    } catch (Exception e) {
                        LogHelper.e("GameActivity", "getResource:" + e.toString());
                    }
                    return result;
                }
            }, "");
            LibAvatar.avatar_set_draw_buffer(mBuffer, 2.0f, 3);
        }
    }

    /**
     * Synchronized so concurrent first calls create only one instance and one draw thread.
     */
    public synchronized static RenderMgr getInstance() {
        if (instance == null) {
            instance = new RenderMgr();
        }
        return instance;
    }

    /**
     * Converts dips to pixels, caching the display density in CommicApplication.DP, where -1 means
     * not yet read. Example: density 1.5 and 3 dips give 4.5, which Math.round turns into 5.
     */
    public static int px(float dips) {
        float DP = CommicApplication.DP;
        if (DP == -1) {
            DP = CommicApplication.getContext().getResources().getDisplayMetrics().density;
            CommicApplication.DP = DP;
        }

        return Math.round(dips * DP);
    }

    public void setPreviewSampleSize(int sampleSize) {
        mPreviewSampleSize = sampleSize;
    }

    public int getPreviewSampleSize() {
        return mPreviewSampleSize;
    }



    /**
     * Queues an avatar render that runs later on the draw thread, so the return value is always
     * true and says nothing about the render result.
     */
    public boolean renderaAvatar(boolean redraw, int operation, int renderType, Bitmap bitmap, Handler handler,
            AvatarData avatarData) {
        thread.startTask(new RenderAvatarTask(redraw, bitmap, operation, renderType, handler, avatarData));
        return true;
    }

    /**
     * Same as renderaAvatar with redraw forced on and fixed operation and render type codes, plus
     * an id passed to the task.
     */
    public boolean renderFaceAvatar(Bitmap bitmap, Handler handler, AvatarData avatarData, int id) {

        boolean redraw = true;
        int operate = 19;
        int renderType = 22;
        thread.startTask(new RenderAvatarTask(redraw, bitmap, operate, renderType, handler, avatarData, id));
        return true;
    }

    /**
     * Queues a preview render and returns its task id for abortRenderComic or setHighPriorityTask.
     * Only the 13 newest preview ids are tracked: the 14th submission polls the oldest id and
     * aborts it unless the draw thread is running it now, in which case it is just forgotten and
     * runs to the end.
     */
    public int renderComic(Comic comicData, IRenderEntity result, int sampleSize,
            IRenderComicCallBack callBack) {

        RenderComicTask newTask = new RenderComicTask(comicData, result, sampleSize, false, null,
                callBack);
        thread.startTask(newTask);

        mComicRenderTickets.add(newTask.id);
        if (mComicRenderTickets.size() > 13) {
            int ticket = mComicRenderTickets.poll();
            if (ticket != thread.getCurrentTaskId()) {
                thread.abortTask(ticket);
            }

        }

        return newTask.id;
    }

    /**
     * Renders at sample size 1 and is not tracked in mComicRenderTickets, so neither the cap in
     * renderComic nor cancelAllRenderComic aborts it.
     */
    public int exportComic(Comic comicData, IRenderEntity result, boolean useSrcBitmap,
            String exportTitle, IRenderComicCallBack callBack) {
        RenderComicTask newTask = new RenderComicTask(comicData, result, 1, useSrcBitmap, exportTitle,
                callBack);
        thread.startTask(newTask);
        return newTask.id;
    }

    /**
     * Queues an icon render with the export flag off; exportIcon differs only by export on and
     * onlyBackground forced off.
     */
    public int renderIcon(Player player, int iconID, int sampleSize, Bitmap outDst,
            IRenderComicCallBack callBack, boolean onlyBackground) {

        RenderIconTask newTask = new RenderIconTask(player, iconID, sampleSize, outDst, false,
                callBack, onlyBackground);

        thread.startTask(newTask);

        return newTask.id;
    }

    /**
     * Queues an action and emotion render into outDst; like icon tasks it is not tracked for bulk
     * cancellation.
     */
    public int renderAction(Player player, String actionID, String emotionID, int sampleSize,
            Bitmap outDst, IRenderComicCallBack callBack, boolean onlyBackground) {
        RenderActionTask newTask = new RenderActionTask(player, actionID, emotionID, sampleSize, outDst,
                callBack, onlyBackground);
        thread.startTask(newTask);
        return newTask.id;
    }

    public int exportIcon(Player player, int iconID, int sampleSize, Bitmap outDst,
            IRenderComicCallBack callBack) {

        RenderIconTask newTask = new RenderIconTask(player, iconID, sampleSize, outDst, true,
                callBack, false);

        thread.startTask(newTask);

        return newTask.id;
    }

    public boolean abortRenderComic(int id) {
        return thread.abortTask(id);
    }

    /**
     * Aborts every tracked preview render except the one running now, then empties the list, so
     * later caps in renderComic can no longer abort that running task.
     */
    public void cancelAllRenderComic() {
        for (int id : mComicRenderTickets) {
            if (id != thread.getCurrentTaskId()) {
                thread.abortTask(id);
            }
        }
        mComicRenderTickets.clear();
    }

    /**
     * Stops the draw thread first, then clears all caches (entryRemoved frees their native
     * copies), releases mAvatar if set and uninitialises the native library; nulling instance lets
     * getInstance start over.
     */
    public void release() {
        thread.quit();
        clearAllComicCaches();
        if (mAvatar != null) {
            LibAvatar.avatar_con_release(mAvatar);
        }
        LibAvatar.avatar_uninit();
        instance = null;
    }

    /**
     * Asks the draw thread to pause; with waitUntilPaused the caller blocks, polling every 20 ms,
     * until the thread reports paused. An interrupt is printed and polling goes on.
     */
    public void pause(boolean waitUntilPaused) {
        LogHelper.i(TAG, "pause()");

        thread.pauseTask();

        if (waitUntilPaused) {
            while (!thread.isPaused()) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void resume() {
        LogHelper.i(TAG, "resume()");
        thread.resumeTask();
    }

    public boolean isPaused() {
        return thread.isPaused();
    }

    /**
     * True when the comic's key is still in cacheComicsQueue, whether or not any bitmap is mapped
     * for it.
     */
    public synchronized boolean hasRenderComic(Comic comic) {
        int newKey = ComicsMgr.getComicModelKey(comic);

        return cacheComicsQueue.contains(newKey);
    }

    /**
     * Admits a comic key and returns 1, or 0 if it was already queued. When the queue grows past
     * ComicsMgr.COMIC_CACHE_SIZE, the head key loses its full render and thumbnail mappings; if
     * the head is the key just added, it is put back at the tail and the next head is taken
     * instead.
     */
    public synchronized int addRenderComic(int comicKey) {


        if (cacheComicsQueue.contains(comicKey)) {
            return 0;
        }

        cacheComicsQueue.add(comicKey);
        if (cacheComicsQueue.size() > ComicsMgr.COMIC_CACHE_SIZE) {
            int oldkey = cacheComicsQueue.poll();
            while (oldkey == comicKey) {
                if (!cacheComicsQueue.contains(oldkey))
                    cacheComicsQueue.add(oldkey);
                oldkey = cacheComicsQueue.poll();
            }

            comicCacheBitmapTable.remove(oldkey);
            removeComicThumbBitmap(oldkey);

            // The lookup is used only to log the evicted comic's name.
            Comic comic = ComicsMgr.getInstance().getComic(oldkey, true);
            LogHelper.w(TAG, "addRenderComic removeComicThumbBitmap: " + comic.getM_name());

        }

        return 1;
    }

    /**
     * Drops queued keys missing from currentKeys; while the view pager scrolls it stops there,
     * otherwise it also removes map entries for those keys. Removing inside the loops is allowed
     * because the queue and maps are concurrent collections with weakly consistent iterators.
     */
    public synchronized void checkClearRenderComic(Set<Integer> currentKeys) {

        for (int key : cacheComicsQueue) {
            if (!currentKeys.contains(key)) {
                cacheComicsQueue.remove(key);
            }
        }

        if (isChangeTag()) {
            return;
        }
        for (int key : comicThumbBitmapTable.keySet()) {
            if (!currentKeys.contains(key)) {
                removeComicThumbBitmap(key);
            }
        }

        for (int key : comicCacheBitmapTable.keySet()) {
            if (!currentKeys.contains(key)) {
                ComicsMgr.getInstance().getComic(key, true);
                comicCacheBitmapTable.remove(key);
            }
        }

    }

    /**
     * Returns the thumbnail entity mapped to the comic, or null if none.
     */
    public synchronized RenderThumbnailEntity hasComicThumbCache(Comic comic) {
        int key = ComicsMgr.getComicModelKey(comic);

        return comicThumbBitmapTable.get(key);
    }

    private synchronized final void removeComicThumbBitmap(int comicKey) {
        comicThumbBitmapTable.remove(comicKey);
    }

    /**
     * Returns the pooled render entity mapped to the comic, or null; not synchronized, it relies
     * on the concurrent map alone.
     */
    public RenderComicBase hasComicCache(Comic comic) {
        int key = ComicsMgr.getComicModelKey(comic);
        return comicCacheBitmapTable.get(key);
    }

    /**
     * Refills renderComic's bitmaps from the native copies saved for this comic and result type,
     * returning true only if every copy was restored. False covers a non-RenderComicBase entity, a
     * null comic, no cache entry, a missing target bitmap or a failed restore; bitmaps restored
     * before a failure stay overwritten.
     */
    public synchronized boolean checkSetComicRenderCache(Comic comic, IRenderEntity renderComic) {
        if (!(renderComic instanceof RenderComicBase)) { return false; }
        RenderComicBase renderComicBase = (RenderComicBase) renderComic;
        // entryRemoved is synchronized on this same cache object, so holding this lock keeps an
        // eviction from freeing tickets while they are being restored.
        synchronized (comicRenderResultCache) {
            if (comic == null) { return false; }
            int key = ComicsMgr.getComicModelKey(comic);
            long renderKey = getRenderComicBitmapTicket(key, renderComicBase);
            CacheTickets cacheTickets = comicRenderResultCache.get(renderKey);

            if (cacheTickets == null) { return false; }

            // Multi-ticket entries are restored layer by layer into the alpha entity, in the order
            // putComicCache saved them, and then the avatar layer map is copied back.
            if (!cacheTickets.isSingleTicket()) {
                RenderComicAlphaEntity renderComicAlphaItem =  (RenderComicAlphaEntity) renderComicBase;
                
                List<Integer> bgTicketList = cacheTickets.getBgTickets();
                List<Integer> avatarTicketList = cacheTickets.getAvatarTickets();
                for (int i = 0; i < bgTicketList.size(); i++) {
                    if (renderComicAlphaItem.getBG(i) == null) {
                        return false;
                    }
                    boolean result = LibAvatar.restore_bitmap(renderComicAlphaItem.getBG(i),
                            bgTicketList.get(i).intValue());
                    if (!result) {
                        return false;
                    }
                }
                for (int i = 0; i < avatarTicketList.size(); i++) {

                    if (renderComicAlphaItem.getAvatar(i) == null) {
                        return false;
                    }
                    boolean result = LibAvatar.restore_bitmap(renderComicAlphaItem.getAvatar(i),
                            avatarTicketList.get(i).intValue());
                    if (!result) {
                        return false;
                    }
                }
                cacheTickets.getAvatarLayer(renderComicAlphaItem.getAvatarMap());

            } else {
                RenderComicEntity renderComicItem = (RenderComicEntity) renderComicBase;
                if (renderComicItem.getBitmap() == null) {
                    return false;
                }
                boolean result = LibAvatar.restore_bitmap(renderComicItem.getBitmap(),
                        cacheTickets.getmTicket());
                if (!result) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Puts the comic key in the high bits and the result type in the low 16 bits, so one comic can
     * cache one entry per result type. Example: key 5 and result type 2 give 5 * 65536 + 2 =
     * 327682.
     */
    private long getRenderComicBitmapTicket(int key, RenderComicBase renderComicItem) {
        return ((long) key << 16) | renderComicItem.getResultType();
    }

    /**
     * Frees the native copies already saved when putComicCache stops part way.
     */
    private void deleteSavedTickets(List<Integer> tickets) {
        for (Integer ticket : tickets) {
            LibAvatar.delete_bitmap(ticket);
        }
    }

    /**
     * Maps a thumbnail entity to the comic only if its key is still queued. Once 13 or more
     * thumbnails are mapped, the oldest queued comic's thumbnail is dropped unless it is this
     * comic; peek cannot return null here because the queue holds key. A refresh is then requested
     * for key.
     */
    public synchronized boolean putComicThumbCache(Comic comic, RenderThumbnailEntity buffer) {
        int key = ComicsMgr.getComicModelKey(comic);

        if (!cacheComicsQueue.contains(key)) {
            return false;
        }
        comicThumbBitmapTable.put(key, buffer);
        LogHelper.d(TAG, "put comic thumb cache: " + comic.getM_name());
        if (comicThumbBitmapTable.size() >= 13) {
            int oldkey = cacheComicsQueue.peek();
            if (oldkey != key) {
                removeComicThumbBitmap(oldkey);
            }
        }

        refreshComicView(key);

        return true;
    }

    /**
     * Maps the render entity to the comic and saves native copies of its bitmaps under the render
     * key, so checkSetComicRenderCache can restore them later. Returns false if the key is not
     * queued or any save fails.
     */
    public synchronized boolean putComicCache(Comic comic, RenderComicBase buffer) {
        int key = ComicsMgr.getComicModelKey(comic);

        if (!cacheComicsQueue.contains(key)) {
            LogHelper.e(TAG, "put comic cache: " + comic.getM_name() + " : !cacheComicsQueue.contains(key)");
            return false;
        } else {

            LogHelper.d(TAG, "put comic cache: " + comic.getM_name());
            long renderKey = getRenderComicBitmapTicket(key, buffer);

            synchronized (comicRenderResultCache) {

                // The entity is mapped before any copy is saved, so it stays mapped even when a
                // later save fails and false is returned.
                comicCacheBitmapTable.put(key, buffer);
                CacheTickets cacheTickets = new CacheTickets();
                if (buffer instanceof RenderComicEntity) {
                    RenderComicEntity renderComicItem = (RenderComicEntity) buffer;
                    cacheTickets.setSingleTicket(true);
                    Bitmap bitmap = renderComicItem.getBitmap();
                    // A ticket of -1 marks a failed save; nothing else has been saved in this
                    // branch, so there is nothing to free.
                    int cacheTicket = LibAvatar.save_bitmap(bitmap);
                    if (cacheTicket == -1) {
                        LogHelper.w(TAG, "LibAvatar.save_bitmap error!!!");
                        return false;
                    }
                    cacheTickets.setmTicket(cacheTicket);
                } else if (buffer instanceof RenderComicAlphaEntity) {
                    RenderComicAlphaEntity renderComicAlphaItem = (RenderComicAlphaEntity) buffer;
                    cacheTickets.setSingleTicket(false);
                    for (int i = 0; i < renderComicAlphaItem.getmBGCount(); i++) {
                        Bitmap bitmap = renderComicAlphaItem.getBG(i);
                        int cacheTicket = LibAvatar.save_bitmap(bitmap);

                        // Frees the background copies saved so far so they do not outlive this
                        // failed call; the avatar branch below frees both lists.
                        if (cacheTicket == -1) {
                            LogHelper.w(TAG, "LibAvatar.save_bitmap error!!!");
                            deleteSavedTickets(cacheTickets.getBgTickets());
                            return false;
                        }
                        cacheTickets.getBgTickets().add(cacheTicket);
                    }
                    for (int i = 0; i < renderComicAlphaItem.getmAvatarCount(); i++) {
                        Bitmap bitmap = renderComicAlphaItem.getAvatar(i);
                        int cacheTicket = LibAvatar.save_bitmap(bitmap);

                        if (cacheTicket == -1) {
                            LogHelper.w(TAG, "LibAvatar.save_bitmap error!!!");
                            deleteSavedTickets(cacheTickets.getBgTickets());
                            deleteSavedTickets(cacheTickets.getAvatarTickets());
                            return false;
                        }
                        cacheTickets.getAvatarTickets().add(cacheTicket);
                    }
                    cacheTickets.setAvatarLayer(renderComicAlphaItem.getAvatarMap());
                }

                // Putting under an existing render key replaces the old entry, and entryRemoved
                // frees its native copies.
                comicRenderResultCache.put(renderKey, cacheTickets);

                // At 13 or more mapped entities, the oldest queued comic loses its mapping unless
                // it is this comic; its native copies stay in the LRU cache until evicted.
                if (comicCacheBitmapTable.size() >= 13) {
                    int oldkey = cacheComicsQueue.peek();
                    if (oldkey != key) {
                        Comic removc = ComicsMgr.getInstance().getComic(oldkey, true);
                        LogHelper.e(TAG, "put comic cache: " + removc.getM_name() + " : " + removc + buffer);

                        comicCacheBitmapTable.remove(oldkey);
                    } else {
                        LogHelper.w(TAG, "why this happen2");
                    }
                }
            }
            // The key is known to be queued, so this request passes refreshComicView's filter.
            refreshComicView(key);
            return true;
        }
    }

    /**
     * Empties both maps, evicts every LRU entry (freeing its native copies) and forgets all queued
     * keys, so each comic must go through addRenderComic again before it can be cached.
     */
    public synchronized void clearAllComicCaches() {
        LogHelper.w(TAG, "clearAllComicCaches!");

        clearThumbCache();
        clearComicCache();

        cacheComicsQueue.clear();
    }

    public synchronized void clearThumbCache() {
        comicThumbBitmapTable.clear();
    }

    public synchronized void clearComicCache() {
        comicCacheBitmapTable.clear();
        synchronized (comicRenderResultCache) {
            comicRenderResultCache.evictAll();
        }
    }
    
    public boolean isOnMeasureing() {
        return mOnMeasureing;
    }

    public void setOnMeasureing(boolean mOnMeasureing) {
        this.mOnMeasureing = mOnMeasureing;
    }

    /**
     * Takes the pooled thumbnail entity at bitmapIndex from ComicRenderHelper. If another comic's
     * key maps to that same entity, the first such comic found loses its mapping and its queue
     * slot, and refreshComicView is called for its key.
     */
    public synchronized RenderThumbnailEntity requireComicThumbBitmap(Comic comic, int bitmapIndex) {


        RenderThumbnailEntity renderThumbnailItem = ComicRenderHelper.getInstance().requireRenderThumbnail(
                bitmapIndex);

        if (renderThumbnailItem != null) {

            for (int key : comicThumbBitmapTable.keySet()) {
                if (key != ComicsMgr.getComicModelKey(comic) && renderThumbnailItem == comicThumbBitmapTable.get(key)) {

                    removeComicThumbBitmap(key);

                    cacheComicsQueue.remove(key);
                    refreshComicView(key);
                    break;
                }
            }
        }
        return renderThumbnailItem;
    }

    /**
     * Same reuse rule as requireComicThumbBitmap for full render entities, except that nothing is
     * detached while the view pager is scrolling.
     */
    public synchronized RenderComicBase requireComicCacheBitmap(Comic comic, int bitmapIndex) {

        RenderComicBase renderComicBase = ComicRenderHelper.getInstance().requireRenderComic(
                bitmapIndex);

        if (renderComicBase != null && !isViewPagerScrolling) {
            for (int key : comicCacheBitmapTable.keySet()) {
                if (renderComicBase == comicCacheBitmapTable.get(key) && key != ComicsMgr.getComicModelKey(comic)) {

                    comicCacheBitmapTable.remove(key);
                    
                    cacheComicsQueue.remove(key);
                    refreshComicView(key);
                    break;
                }
            }
        }
        return renderComicBase;
    }

    public synchronized boolean setHighPriorityTask(int taskId) {
        return thread.setHighPriorityTask(taskId);
    }

    /**
     * Merges refresh requests. Key -1 asks for a plain refresh, -2 for a reset, and any other key
     * counts only if it is queued. The first request records the time and starts a refresh task
     * only when the thread is idle, since a busy thread calls onTaskFinished anyway; later
     * requests are dropped unless a refresh is in progress, in which case they are marked pending.
     */
    public synchronized void refreshComicView(int key) {
        if (key == -1 || key == -2 || cacheComicsQueue.contains(key)) {
            if (!mSceduledRefresh) {
                mSceduledRefresh = true;
                mSceduledRefreshTime = System.currentTimeMillis();

                if (!thread.hasTasks()) {
                    boolean reset = key == -2 ? true : false;
                    RenderRefreshTask refreshTask = new RenderRefreshTask(reset);

                    thread.startTask(refreshTask);
                }
            } else {
                if (isRefreshing()) {
                    mHasPendingRefresh = true;
                    if (key == -2) {
                        mHasPendingReset = true;
                    }
                }
            }
        }
    }

    public synchronized boolean isRefreshing() {
        return mRefreshing;
    }

    /**
     * Clearing the flag replays one pending request, as a reset if any pending request was a
     * reset. Example: requests -1 then -2 during a refresh leave one pending reset, so a single
     * refreshComicView(-2) call follows.
     */
    public synchronized void setRefreshing(boolean isRefreshing) {
        mRefreshing = isRefreshing;
        if (!isRefreshing && mHasPendingRefresh) {
            mHasPendingRefresh = false;
            if (mHasPendingReset) {
                mHasPendingReset = false;
                refreshComicView(-2);

            } else {
                refreshComicView(-1);
            }
        }
    }

    /**
     * Called by the draw thread for finished tasks of any kind, so any finishing task can complete
     * a scheduled refresh.
     */
    @Override
    public synchronized void onTaskFinished(BaseTask task) {

        if (mSceduledRefresh) {// 在懒惰刷新
            // A refresh scheduled less than 16 ms ago is deferred: another refresh task is
            // queued if the thread is idle. Example: scheduled at t=1000,
            // a task finishing at 1010 defers it, while one finishing at 1020 posts
            // REFRESH_COMICS.
            if (System.currentTimeMillis() - mSceduledRefreshTime < 16) {

                if (!thread.hasTasks()) {
                    RenderRefreshTask refreshTask = new RenderRefreshTask(mHasPendingReset);
                    mHasPendingReset = false;
                    thread.startTask(refreshTask);
                }
            } else {
                // The scheduled flag is cleared before a pending request is replayed, so
                // refreshComicView schedules it afresh instead of treating it as part of this
                // refresh.
                EventBus.getDefault().post(
                        new UIEventMsg(EventID.REFRESH_COMICS, "refresh all comics", 0));
                mSceduledRefresh = false;

                if (mHasPendingRefresh) {
                    mHasPendingRefresh = false;
                    if (mHasPendingReset) {
                        mHasPendingReset = false;
                        refreshComicView(-2);

                    } else {
                        refreshComicView(-1);
                    }
                }
            }
        }

        // Checked after each task, so listeners learn through RENDER_MGR_PAUSED when a pause has
        // taken effect.
        if (thread.isPaused()) {
            EventBus.getDefault().post(
                    new UIEventMsg(EventID.RENDER_MGR_PAUSED, "render manager paused", 0));
        }
    }

    /**
     * Returns the view-pager scrolling flag that checkClearRenderComic and requireComicCacheBitmap
     * consult.
     */
    public synchronized boolean isChangeTag() {
        return isViewPagerScrolling;
    }

    public synchronized void setChangeTag(boolean isChangeTag) {
        this.isViewPagerScrolling = isChangeTag;
    }

}
