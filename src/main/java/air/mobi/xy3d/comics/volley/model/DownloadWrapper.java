/*
 * Queues and runs downloads of comic images and data, user avatars, resources, square images and
 * an avatar API call, and reports each result on the EventBus or through caller listeners. Public
 * request methods build a DownloadItem and skip it when its key is already pending in queueMap or,
 * unless forced, already recorded as downloaded. Otherwise they add it to a priority queue, and
 * startDownloadTask schedules a RequestTask that pulls the next item in requestNextTask and sends
 * its file requests through request. Each reply comes back to updateDownloadState, which marks the
 * item done once all its files are in, records status and success, and schedules the next
 * RequestTask, so the chain runs until the queue is empty or pause is set. Items are identified by
 * a packed key of id, version and type, shared by queueMap, downloadedMap and downloadStatusMap.
 */
package air.mobi.xy3d.comics.volley.model;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.api.WeServerAPI;
import air.mobi.xy3d.comics.comics.ComicsMgr;
import air.mobi.xy3d.comics.create.task.BaseTask;
import air.mobi.xy3d.comics.event.ComicEventMsg;
import air.mobi.xy3d.comics.event.DownloadAvatarEventMsg;
import air.mobi.xy3d.comics.event.DownloadResourceEventMsg;
import air.mobi.xy3d.comics.event.DownloadSquareEventMsg;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.file.FileConstans;
import air.mobi.xy3d.comics.file.WeFileManager;
import air.mobi.xy3d.comics.helper.FileHelper;
import air.mobi.xy3d.comics.loadreource.task.LoadResourceMgr;
import air.mobi.xy3d.comics.log.LogHelper;

import android.support.v4.util.LongSparseArray;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;

import org.json.JSONObject;

public class DownloadWrapper implements FileConstans {

    private final static String TAG = DownloadWrapper.class.getSimpleName();

    /**
     * Set by pause and cleared by resume; only requestNextTask reads it between items, so a
     * download already sent still finishes and reports before the chain stops.
     */
    private volatile boolean mPaused;

    public boolean isPaused() {
        return mPaused;
    }

    /**
     * Stops the chain only at the next requestNextTask; waiting items stay queued, and new
     * requests are still queued but not started.
     */
    public void pause() {
        mPaused = true;
    }

    /**
     * Does nothing unless paused. If a download that was in flight at pause time has not yet
     * reached requestNextTask, isWorking is still true and startDownloadTask does nothing; that
     * later requestNextTask then sees the cleared flag and carries on.
     */
    public void resume() {
        if (mPaused) {
            mPaused = false;
            startDownloadTask();
        }
    }

    /**
     * Each type is packed into the low eight bits of the queue key by getQueueKey, so the values
     * must stay within 0 to 255 and be distinct.
     */
    private final static int DOWNLOAD_TYPE_COMICS = 1;
    private final static int DOWNLOAD_TYPE_COMICS_THUMB = 2;
    private final static int DOWNLOAD_TYPE_USER = 3;
    private final static int DOWNLOAD_TYPE_RESOURCE = 4;
    private final static int DOWNLOAD_TYPE_SQUARE_PNG = 5;
    private final static int DOWNLOAD_TYPE_SQUARE_DETAIL = 6;
    private final static int DOWNLOAD_TYPE_SQUAREICON_PNG = 7;
    private final static int DOWNLOAD_TYPE_SQUAREPERSONAL_PNG = 8;
    private final static int DOWNLOAD_TYPE_SQUARESMALL_PNG = 9;
    private final static int DOWNLOAD_TYPE_SQUARETHUMB_PNG = 16;
    private final static int DOWNLOAD_TYPE_AVATAR_API = 17;

    /**
     * Maps each file request's random reference to its item; updateDownloadState removes the entry
     * when the reply is handled.
     */
    private ConcurrentHashMap<Long, DownloadItem> downloadMap = new ConcurrentHashMap<Long, DownloadItem>();
    /**
     * Keys of items that completed without failure; the public request methods consult it to skip
     * items already fetched unless isAt forces them.
     */
    private ConcurrentHashMap<Long, Integer> downloadedMap = new ConcurrentHashMap<Long, Integer>();
    /**
     * URLs already sent, marked before the reply arrives and removed on error, so request treats a
     * repeat of a pending or finished URL as already done unless the item forces a redownload.
     */
    private ConcurrentHashMap<String, Integer> downloadedUrlMap = new ConcurrentHashMap<String, Integer>();
    /**
     * Last known DownloadStatus per key; the status getters report NO_TASK when a key has no
     * entry.
     */
    private ConcurrentHashMap<Long, DownloadStatus> downloadStatusMap = new ConcurrentHashMap<Long, DownloadStatus>();

    /**
     * Waiting items ordered by DownloadItem.compareTo, highest priority first.
     */
    private Queue<DownloadItem> queue = new PriorityBlockingQueue<DownloadItem>();
    /**
     * Pending items by key, used to reject a second request for the same key; an entry stays until
     * the item completes in updateDownloadState, so it also covers the item while its files
     * download.
     */
    private LongSparseArray<DownloadItem> queueMap = new LongSparseArray<DownloadItem>();

    /**
     * Filled by addThumbToHighPriority and addComicToHighPriority; their items stay in the main
     * queue too, and requestNextTask takes from these first, thumbs before comics.
     */
    private Queue<DownloadItem> thumbHighPriorityQueue = new PriorityBlockingQueue<DownloadItem>();
    private Queue<DownloadItem> comicHighPriorityQueue = new PriorityBlockingQueue<DownloadItem>();

    /**
     * Feeds DownloadItem.sequence, which compareTo does not read.
     */
    private int mSequenceSeed = 0;

    /**
     * True from startDownloadTask until requestNextTask finds the queue empty or sees a pause;
     * while it is true startDownloadTask schedules nothing, so a second chain of RequestTasks is
     * not started there.
     */
    private volatile boolean isWorking = false;

    private static DownloadWrapper instance;

    private DownloadWrapper() {

    }

    /**
     * The method lock keeps two threads from each creating an instance.
     */
    public synchronized static DownloadWrapper getInstance() {
        if (instance == null) {
            instance = new DownloadWrapper();
        }
        return instance;
    }

    /**
     * Removes waiting comic and comic thumb items with their status entries and keeps every other
     * waiting item. All queues are cleared, the survivors re-added, and queueMap rebuilt from
     * them; an item whose files are already being downloaded is no longer in queue and still
     * completes through updateDownloadState.
     */
    public void cancelAllComicRequests() {
        List<DownloadItem> tempList = new ArrayList<DownloadItem>();
        for (DownloadItem item : queue) {
            if (item.type == DOWNLOAD_TYPE_COMICS || item.type == DOWNLOAD_TYPE_COMICS_THUMB) {
                long key = getQueueKey(item);
                downloadStatusMap.remove(key);
            } else {
                tempList.add(item);
            }
        }
        queueMap.clear();
        queue.clear();
        thumbHighPriorityQueue.clear();
        comicHighPriorityQueue.clear();

        for (DownloadItem item : tempList) {
            queue.add(item);
            long key = getQueueKey(item);
            queueMap.append(key, item);
        }
    }

    /**
     * Takes one item and starts its requests; the chain continues when updateDownloadState
     * schedules the next RequestTask, which calls back into this method.
     */
    private void requestNextTask() {
        LogHelper.i(TAG, "requestNextTask");
        // Clearing isWorking lets a later resume start a fresh chain through startDownloadTask.
        if (mPaused) {
            isWorking = false;
            // A resume made before isWorking was cleared restarts the chain here.
            if (!mPaused && !queue.isEmpty()) {
                startDownloadTask();
            }
            return;
        }
        DownloadItem downloadItem = null;
        // An item taken from a high-priority queue is still in the main queue. It must be removed
        // there, or it would be requested a second time; one no longer there was already taken.
        while (downloadItem == null && !thumbHighPriorityQueue.isEmpty()) {
            downloadItem = thumbHighPriorityQueue.poll();
            if (!queue.remove(downloadItem)) downloadItem = null;
        }
        while (downloadItem == null && !comicHighPriorityQueue.isEmpty()) {
            downloadItem = comicHighPriorityQueue.poll();
            if (!queue.remove(downloadItem)) downloadItem = null;
        }
        // With no high-priority item left, the main queue's head is taken, which is the
        // highest-priority waiting item.
        if (downloadItem == null) {
            downloadItem = queue.poll();
        }
        if (downloadItem == null) {
            // complete
            isWorking = false;
            // An item added before isWorking was cleared is started here.
            if (!mPaused && !queue.isEmpty()) {
                startDownloadTask();
            }
            LogHelper.i(TAG, "requestNextTask complete!");
            return;
        }
        // Each type has its own method that builds the URLs and target files and calls request for
        // each file.
        if (downloadItem.type == DOWNLOAD_TYPE_COMICS) {
            requestComics(downloadItem);
        } else if (downloadItem.type == DOWNLOAD_TYPE_COMICS_THUMB) {
            requestComicsThumb(downloadItem);
        } else if (downloadItem.type == DOWNLOAD_TYPE_USER) {
            requestUser(downloadItem);
        } else if (downloadItem.type == DOWNLOAD_TYPE_RESOURCE) {
            requestResource(downloadItem);
        } else if (downloadItem.type == DOWNLOAD_TYPE_SQUARE_PNG) {
            requestSquarePng(downloadItem);
        } else if (downloadItem.type == DOWNLOAD_TYPE_SQUARE_DETAIL) {
            requestSquareDetail(downloadItem);
        } else if (downloadItem.type == DOWNLOAD_TYPE_SQUAREICON_PNG) {
            requestSquareIconPng(downloadItem);
        } else if (downloadItem.type == DOWNLOAD_TYPE_SQUAREPERSONAL_PNG) {
            requestSquarePersonalPng(downloadItem);
        } else if (downloadItem.type == DOWNLOAD_TYPE_SQUARESMALL_PNG) {
            requestSquareSmallPng(downloadItem);
        } else if (downloadItem.type == DOWNLOAD_TYPE_SQUARETHUMB_PNG) {
            requestSquareThumbPng(downloadItem);
        } else if (downloadItem.type == DOWNLOAD_TYPE_AVATAR_API) {
            requestAvatarApi(downloadItem);
        }
    }

    /**
     * True only after the user item for this id and version finished without failure, which
     * includes the avatar file check in updateDownloadState.
     */
    public boolean hasDownloadedUser(int id, int version) {
        long key = getQueueKey(id, version, DOWNLOAD_TYPE_USER);
        return downloadedMap.get(key) != null;
    }

    /**
     * requestUser stores no IN_QUEUE status, so the first status a user key gets is STARTED, set
     * when request sends its files.
     */
    public DownloadStatus getDownloadUserStatus(int id, int version) {
        long key = getQueueKey(id, version, DOWNLOAD_TYPE_USER);
        DownloadStatus status = downloadStatusMap.get(key);
        if (status == null) {
            status = DownloadStatus.NO_TASK;
        }
        return status;
    }

    /**
     * Queues a download of avatar.png and avatar.json for a player, or for one of its parts when
     * parterId is not 0. isAt fetches again even if the key already completed and makes request
     * ignore downloadedUrlMap. The start check fires only when this item is the only one waiting;
     * otherwise a running chain reaches it. The returned value is always -1.
     */
    public int requestUser(int id, int parterId, int version, boolean isAt) {
        long key = getQueueKey(id, version, DOWNLOAD_TYPE_USER);
        LogHelper.e("PLAYER", "requestUser : " + id + "   " + version);
        int result = -1;
        if (queueMap.get(key) == null && (isAt || downloadedMap.get(key) == null)) {
            DownloadItem downloadItem = new DownloadItem();
            downloadItem.id = id;
            downloadItem.additionId = parterId;
            downloadItem.version = version;
            downloadItem.type = DOWNLOAD_TYPE_USER;
            downloadItem.sequence = mSequenceSeed++;
            // Priority 1 puts user items ahead of comics, thumbs, resources and square details,
            // which keep the default 0, and behind square images at 2.
            downloadItem.priority = 1;
            downloadItem.forceRedownload = isAt;
            addTask(downloadItem);
            queue.add(downloadItem);
            if (queue.size() == 1 && !mPaused) {
                startDownloadTask();
            }
        }
        return result;
    }
    /**
     * Queues a call to WeServerAPI.getAvatar whose result goes to the given listeners instead of
     * the EventBus. The key uses the current time cut to int and account read as a number, or 0
     * when account is not numeric, so repeated calls normally get distinct keys.
     */
    public int requestAvatarApi(String token, String account, final Response.Listener<JSONObject> success, Response.ErrorListener error) {
        int id = (int)System.currentTimeMillis();
        int version = 0;
        try {
            version = Integer.valueOf(account);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        long key = getQueueKey(id, version, DOWNLOAD_TYPE_AVATAR_API);
        LogHelper.d(TAG, "requestAvatar : " + id + "   " + version);
        int result = -1;
        if (queueMap.get(key) == null && downloadedMap.get(key) == null) {
            DownloadItem downloadItem = new DownloadItem();
            downloadItem.type = DOWNLOAD_TYPE_AVATAR_API;
            downloadItem.sequence = mSequenceSeed++;
            downloadItem.priority = 1;
            downloadItem.forceRedownload = false;
            downloadItem.success = success;
            downloadItem.error = error;
            downloadItem.token = token;
            downloadItem.account = account;
            addTask(downloadItem);
            queue.add(downloadItem);
            if (queue.size() == 1 && !mPaused) {
                startDownloadTask();
            }
        }
        return result;
    }
    /**
     * True once a comic for this id and version completed without failure.
     */
    public boolean hasDownloadedComics(int id, int version) {
        long key = getQueueKey(id, version, DOWNLOAD_TYPE_COMICS);
        return downloadedMap.get(key) != null;
    }

    /**
     * IN_QUEUE after requestComics, STARTED once request sends a file, then FINISHED or FAILED;
     * NO_TASK when nothing was stored or cancelAllComicRequests removed the entry.
     */
    public DownloadStatus getDownloadComicStatus(int id, int version) {
        long key = getQueueKey(id, version, DOWNLOAD_TYPE_COMICS);
        DownloadStatus status = downloadStatusMap.get(key);
        if (status == null) {
            status = DownloadStatus.NO_TASK;
        }
        return status;
    }

    /**
     * Synchronized so the isWorking check and set happen as one step; the first RequestTask is
     * handed to RequestManager's request thread, where requestNextTask then runs.
     */
    private synchronized void startDownloadTask() {
        if (!isWorking) {
            isWorking = true;
            RequestManager.getRequestThread().startTask(new RequestTask(), 0);
        }
    }

    /**
     * Queues a comic, a png plus a json. It is marked IN_QUEUE and put in queueMap, so a second
     * call for the same id and version is ignored until it completes; with isAt true a completed
     * comic is fetched again.
     */
    public int requestComics(int id, int version, boolean isAt) {
        long key = getQueueKey(id, version, DOWNLOAD_TYPE_COMICS);
        int result = -1;
        if (queueMap.get(key) == null && (isAt || downloadedMap.get(key) == null)) {
            DownloadItem downloadItem = new DownloadItem();
            downloadItem.id = id;
            downloadItem.version = version;
            downloadItem.type = DOWNLOAD_TYPE_COMICS;
            downloadItem.sequence = mSequenceSeed++;
            downloadItem.forceRedownload = isAt;

            addTask(downloadItem);
            queue.add(downloadItem);
            queueMap.append(key, downloadItem);
            downloadStatusMap.put(key, DownloadStatus.IN_QUEUE);
            if (queue.size() == 1 && !mPaused) {
                startDownloadTask();
            }
        }
        return result;
    }

    /**
     * Queues a square image at priority 2, the highest used here, so square images are taken ahead
     * of other waiting items. url is fetched as given and saved under Atlas/Square as rankingId
     * plus .png.
     */
    public int requestSquareImage(int id, int version, boolean isAt, String url, String rankingId) {
        long key = getQueueKey(id, version, DOWNLOAD_TYPE_SQUARE_PNG);
        int result = -1;
        if (queueMap.get(key) == null && (isAt || downloadedMap.get(key) == null)) {
            DownloadItem downloadItem = new DownloadItem();
            downloadItem.id = id;
            downloadItem.version = version;
            downloadItem.type = DOWNLOAD_TYPE_SQUARE_PNG;
            downloadItem.sequence = mSequenceSeed++;
            downloadItem.forceRedownload = isAt;
            downloadItem.url = url;
            downloadItem.idString = rankingId;
            downloadItem.priority = 2;

            addTask(downloadItem);
            queue.add(downloadItem);
            queueMap.append(key, downloadItem);
            downloadStatusMap.put(key, DownloadStatus.IN_QUEUE);
            if (queue.size() == 1 && !mPaused) {
                startDownloadTask();
            }
            LogHelper.d(TAG, "requestSquareImage url: " + url  + " queue.size(): " + queue.size());
        }
        return result;
    }

    /**
     * Queues the square detail json at the default priority 0; it is saved as rankingId plus .json
     * under Atlas/Square.
     */
    public int requestSquareDetail(int id, int version, boolean isAt, String url, String rankingId) {
        long key = getQueueKey(id, version, DOWNLOAD_TYPE_SQUARE_DETAIL);
        int result = -1;
        if (queueMap.get(key) == null && (isAt || downloadedMap.get(key) == null)) {
            DownloadItem downloadItem = new DownloadItem();
            downloadItem.id = id;
            downloadItem.version = version;
            downloadItem.type = DOWNLOAD_TYPE_SQUARE_DETAIL;
            downloadItem.sequence = mSequenceSeed++;
            downloadItem.forceRedownload = isAt;
            downloadItem.url = url;
            downloadItem.idString = rankingId;

            addTask(downloadItem);
            queue.add(downloadItem);
            queueMap.append(key, downloadItem);
            downloadStatusMap.put(key, DownloadStatus.IN_QUEUE);
            if (queue.size() == 1 && !mPaused) {
                startDownloadTask();
            }
        }
        return result;
    }

    /**
     * Same flow as requestSquareImage, but the file goes to Atlas/Square/Icon with the version in
     * its name, and icon events are posted.
     */
    public int requestSquareIconImage(int id, int version, boolean isAt, String url, String rankingId) {
        long key = getQueueKey(id, version, DOWNLOAD_TYPE_SQUAREICON_PNG);
        int result = -1;
        if (queueMap.get(key) == null && (isAt || downloadedMap.get(key) == null)) {
            DownloadItem downloadItem = new DownloadItem();
            downloadItem.id = id;
            downloadItem.version = version;
            downloadItem.type = DOWNLOAD_TYPE_SQUAREICON_PNG;
            downloadItem.sequence = mSequenceSeed++;
            downloadItem.forceRedownload = isAt;
            downloadItem.url = url;
            downloadItem.idString = rankingId;
            downloadItem.priority = 2;

            addTask(downloadItem);
            queue.add(downloadItem);
            queueMap.append(key, downloadItem);
            downloadStatusMap.put(key, DownloadStatus.IN_QUEUE);
            if (queue.size() == 1 && !mPaused) {
                startDownloadTask();
            }
            LogHelper.d(TAG, "requestSquareIconImage url: " + url  + " queue.size(): " + queue.size());
        }
        return result;
    }

    /**
     * Same flow as requestSquareImage, saving to Atlas/Square/Personal and posting personal
     * events.
     */
    public int requestSquarePersonalImage(int id, int version, boolean isAt, String url, String rankingId) {
        long key = getQueueKey(id, version, DOWNLOAD_TYPE_SQUAREPERSONAL_PNG);
        int result = -1;
        if (queueMap.get(key) == null && (isAt || downloadedMap.get(key) == null)) {
            DownloadItem downloadItem = new DownloadItem();
            downloadItem.id = id;
            downloadItem.version = version;
            downloadItem.type = DOWNLOAD_TYPE_SQUAREPERSONAL_PNG;
            downloadItem.sequence = mSequenceSeed++;
            downloadItem.forceRedownload = isAt;
            downloadItem.url = url;
            downloadItem.idString = rankingId;
            downloadItem.priority = 2;

            addTask(downloadItem);
            queue.add(downloadItem);
            queueMap.append(key, downloadItem);
            downloadStatusMap.put(key, DownloadStatus.IN_QUEUE);
            if (queue.size() == 1 && !mPaused) {
                startDownloadTask();
            }
            LogHelper.d(TAG, "requestSquarePersonalImage url: " + url  + " queue.size(): " + queue.size());
        }
        return result;
    }

    /**
     * Same flow as requestSquareImage, saving to Atlas/Square/Small and posting small-image
     * events.
     */
    public int requestSquareSmallImage(int id, int version, boolean isAt, String url, String rankingId) {
        long key = getQueueKey(id, version, DOWNLOAD_TYPE_SQUARESMALL_PNG);
        int result = -1;
        if (queueMap.get(key) == null && (isAt || downloadedMap.get(key) == null)) {
            DownloadItem downloadItem = new DownloadItem();
            downloadItem.id = id;
            downloadItem.version = version;
            downloadItem.type = DOWNLOAD_TYPE_SQUARESMALL_PNG;
            downloadItem.sequence = mSequenceSeed++;
            downloadItem.forceRedownload = isAt;
            downloadItem.url = url;
            downloadItem.idString = rankingId;
            downloadItem.priority = 2;

            addTask(downloadItem);
            queue.add(downloadItem);
            queueMap.append(key, downloadItem);
            downloadStatusMap.put(key, DownloadStatus.IN_QUEUE);
            if (queue.size() == 1 && !mPaused) {
                startDownloadTask();
            }
            LogHelper.d(TAG, "requestSquareSmallImage url: " + url  + " queue.size(): " + queue.size());
        }
        return result;
    }

    /**
     * Same flow as requestSquareImage, saving to Atlas/Square/ThumbSquare and posting thumb
     * events.
     */
    public int requestSquareThumbImage(int id, int version, boolean isAt, String url, String rankingId) {
        long key = getQueueKey(id, version, DOWNLOAD_TYPE_SQUARETHUMB_PNG);
        int result = -1;
        if (queueMap.get(key) == null && (isAt || downloadedMap.get(key) == null)) {
            DownloadItem downloadItem = new DownloadItem();
            downloadItem.id = id;
            downloadItem.version = version;
            downloadItem.type = DOWNLOAD_TYPE_SQUARETHUMB_PNG;
            downloadItem.sequence = mSequenceSeed++;
            downloadItem.forceRedownload = isAt;
            downloadItem.url = url;
            downloadItem.idString = rankingId;
            downloadItem.priority = 2;

            addTask(downloadItem);
            queue.add(downloadItem);
            queueMap.append(key, downloadItem);
            downloadStatusMap.put(key, DownloadStatus.IN_QUEUE);
            if (queue.size() == 1 && !mPaused) {
                startDownloadTask();
            }
            LogHelper.d(TAG, "requestSquareSmallImage url: " + url  + " queue.size(): " + queue.size());
        }
        return result;
    }

    private void addTask(DownloadItem downloadItem) {
    }

    /**
     * True once the comic thumbnail for this id and version completed without failure.
     */
    public boolean hasDownloadedComicThumb(int id, int version) {
        long key = getQueueKey(id, version, DOWNLOAD_TYPE_COMICS_THUMB);
        return downloadedMap.get(key) != null;
    }

    public DownloadStatus getDownloadComicThumbStatus(int id, int version) {
        long key = getQueueKey(id, version, DOWNLOAD_TYPE_COMICS_THUMB);
        DownloadStatus status = downloadStatusMap.get(key);
        if (status == null) {
            status = DownloadStatus.NO_TASK;
        }
        return status;
    }

    /**
     * Queues the comic thumbnail, a single png saved as id plus thumb1.png under Atlas/Comics;
     * addThumbToHighPriority can move it ahead while it waits.
     */
    public int requestComicThumb(int id, int version, boolean isAt) {
        long key = getQueueKey(id, version, DOWNLOAD_TYPE_COMICS_THUMB);
        int result = -1;
        if (queueMap.get(key) == null && (isAt || downloadedMap.get(key) == null)) {
            DownloadItem downloadItem = new DownloadItem();
            downloadItem.id = id;
            downloadItem.version = version;
            downloadItem.type = DOWNLOAD_TYPE_COMICS_THUMB;
            downloadItem.sequence = mSequenceSeed++;
            downloadItem.forceRedownload = isAt;
            addTask(downloadItem);
            queue.add(downloadItem);
            queueMap.append(key, downloadItem);
            downloadStatusMap.put(key, DownloadStatus.IN_QUEUE);
            if (queue.size() == 1 && !mPaused) {
                startDownloadTask();
            }
        }
        return result;
    }

    /**
     * Queues a resource named by the string id. The key uses id.hashCode(), matching
     * getQueueKey(DownloadItem), so two names with equal hash codes and the same version share a
     * key. downloadedMap is not consulted and forceRedownload is set, so a finished resource is
     * fetched again whenever it is requested.
     */
    public int requestResource(String id, int version) {
        int intkey = id.hashCode();
        long key = getQueueKey(intkey, version, DOWNLOAD_TYPE_RESOURCE);
        int result = -1;
        if (queueMap.get(key) == null) {
            DownloadItem downloadItem = new DownloadItem();
            downloadItem.idString = id;
            downloadItem.version = version;
            downloadItem.type = DOWNLOAD_TYPE_RESOURCE;
            downloadItem.sequence = mSequenceSeed++;
            downloadItem.forceRedownload = true;
            addTask(downloadItem);
            queue.add(downloadItem);
            queueMap.append(key, downloadItem);
            downloadStatusMap.put(key, DownloadStatus.IN_QUEUE);
            if (queue.size() == 1 && !mPaused) {
                startDownloadTask();
            }
        }
        return result;
    }

    /**
     * Builds the same thumbnail URL that requestComicsThumb downloads, with version as the query
     * string; for id 42 and version 3 it ends in 42thumb1.png?3.
     */
    public String getComicThumbURL(int id, int version) {
        String baseurl = WeFileManager.getInstance().getconfig().getdownPath()
                + WeFileManager.getInstance().getconfig().getInterfaceFolder()
                + id;
        String thumburl = baseurl + "thumb1.png" + "?" + version;
        return thumburl;
    }

    /**
     * Packs id into bits 16 and up, the low eight bits of version into bits 8 to 15 and the low
     * eight bits of type into bits 0 to 7. For id 5, version 3, type 1: 5<<16 is 327680 and 3<<8
     * is 768, so the key is 328449. Versions differing by a multiple of 256 give the same key, and
     * a negative id, such as a string hash, sign-extends into the high bits.
     */
    private static long getQueueKey(int id, int version, int type) {
        return (long)id << 16 | (version & 0xff) << 8 | (type & 0xff);
    }

    /**
     * Gives the key an item was queued under: resources were keyed by the hash of idString, every
     * other type by id.
     */
    private static long getQueueKey(DownloadItem downloaditem) {
        int downloadid = downloaditem.id;
        if(downloaditem.type == DOWNLOAD_TYPE_RESOURCE)  {
            downloadid = downloaditem.idString.hashCode();
        }
        long downloadkey = getQueueKey(downloadid ,downloaditem.version, downloaditem.type);
        return downloadkey;
    }

    /**
     * Writes into Users/<player>, or Users/<player>/<part> when additionId is not 0, creating the
     * player folder before the part folder. Both files must come back before updateDownloadState
     * completes the item.
     */
    private void requestUser(DownloadItem downloaditem) {
        int playerid = downloaditem.id;
        int partid = downloaditem.additionId;
        int version = downloaditem.version;
        String baseurl = WeFileManager.getInstance().getconfig().avatarBaseUrl();
        String avataruel = "";
        String jsonurl = "";
        String folder = "";
        if (partid == 0) {
            avataruel = baseurl + playerid + "/avatar.png?" + "ver=" + version;
            jsonurl = baseurl + playerid + "/avatar.json?" + "ver=" + version;
            folder = "Users" + File.separator + playerid;
        } else {
            avataruel = baseurl + playerid + "/" + partid + "/avatar.png?" + "ver=" + version;
            jsonurl = baseurl + playerid + "/" + partid + "/avatar.json?" + "ver=" + version;
            FileHelper.getInstance().createFolder("Users" + File.separator + playerid);
            folder = "Users" + File.separator + playerid + File.separator + partid;
        }
        FileHelper.getInstance().createFolder(folder);
        long ret1 = request(downloaditem, avataruel, folder, "avatar.png",false);
        long ret2 = request(downloaditem, jsonurl, folder, "avatar.json",false);
        if (ret1 == -1 && ret2 == -2) {
            RequestManager.getRequestThread().startTask(new RequestTask(), 0);
        }
    }

    /**
     * Fetches <id>.png and <id>.json from the interface folder into Atlas/Comics, with version as
     * the query string; on success updateDownloadState passes the json file name to saveComic.
     */
    private void requestComics(DownloadItem downloaditem) {
        int id = downloaditem.id;
        int version = downloaditem.version;
        String baseurl = WeFileManager.getInstance().getconfig().getdownPath()
                + WeFileManager.getInstance().getconfig().getInterfaceFolder()
                + id;
        String thumburl = baseurl + ".png" + "?" + version;
        String jsonurl = baseurl + ".json" + "?" + version;
        long ret1 = request(downloaditem, thumburl, "Atlas/Comics", id + ".png",false);
        long ret2 = request(downloaditem, jsonurl, "Atlas/Comics",  id + ".json",false);
        if (ret1 == -1 && ret2 == -2) {
            RequestManager.getRequestThread().startTask(new RequestTask(), 0);
        }
    }

    /**
     * A single png, so the item completes on its one reply.
     */
    private void requestComicsThumb(DownloadItem downloaditem) {
        int id = downloaditem.id;
        int version = downloaditem.version;
        String baseurl = WeFileManager.getInstance().getconfig().getdownPath()
                + WeFileManager.getInstance().getconfig().getInterfaceFolder()
                + id;
        String thumburl = baseurl + "thumb1.png" + "?" + version;
        long ret1 = request(downloaditem, thumburl, "Atlas/Comics", id + "thumb1.png",false);
        if (ret1 == -1) {
            RequestManager.getRequestThread().startTask(new RequestTask(), 0);
        }
    }

    /**
     * idString is a path under the resource folder; the destination passed on is "/" followed by
     * that path and ?version, and isRes is true so DownloadRequest gets the resource flag.
     */
    private void requestResource(DownloadItem downloaditem) {
        String url = downloaditem.idString;
        int version = downloaditem.version;
        String downloadurl = WeFileManager.getInstance().getconfig().getdownPath()
                + WeFileManager.getInstance().getconfig().getResourceFolder()
                + url + "?" + version;
        long ret1 = request(downloaditem, downloadurl, "", url + "?" + version, true);
        if (ret1 == -1) {
            RequestManager.getRequestThread().startTask(new RequestTask(), 0);
        }
    }

    /**
     * Saves the item's url as rankingId plus .png under Atlas/Square/Personal.
     */
    private void requestSquarePersonalPng(DownloadItem downloadItem) {
        long ret1 = request(downloadItem, downloadItem.url, "Atlas/Square/Personal", downloadItem.idString + ".png",false);
        if (ret1 == -1) {
            RequestManager.getRequestThread().startTask(new RequestTask(), 0);
        }
    }

    /**
     * Saves the item's url as rankingId plus .png under Atlas/Square/Small.
     */
    private void requestSquareSmallPng(DownloadItem downloadItem) {
        long ret = request(downloadItem, downloadItem.url, "Atlas/Square/Small", downloadItem.idString + ".png",false);
        if (ret == -1) {
            RequestManager.getRequestThread().startTask(new RequestTask(), 0);
        }
    }

    /**
     * Saves the item's url as rankingId plus .png under Atlas/Square.
     */
    private void requestSquarePng(DownloadItem downloadItem) {
        long ret = request(downloadItem, downloadItem.url, "Atlas/Square", downloadItem.idString + ".png",false);
        if (ret == -1) {
            RequestManager.getRequestThread().startTask(new RequestTask(), 0);
        }
    }

    /**
     * Saves the item's url as rankingId plus .json under Atlas/Square.
     */
    private void requestSquareDetail(DownloadItem downloadItem) {
        long ret = request(downloadItem, downloadItem.url, "Atlas/Square", downloadItem.idString + ".json",false);
        if (ret == -1) {
            RequestManager.getRequestThread().startTask(new RequestTask(), 0);
        }
    }

    /**
     * The version is part of the file name, so icons of different versions are kept side by side
     * in Atlas/Square/Icon.
     */
    private void requestSquareIconPng(DownloadItem downloadItem) {
        long ret = request(downloadItem, downloadItem.url, "Atlas/Square/Icon", downloadItem.idString + "_" + downloadItem.version + ".png",false);
        if (ret == -1) {
            RequestManager.getRequestThread().startTask(new RequestTask(), 0);
        }
    }

    /**
     * Saves the item's url as rankingId plus .png under Atlas/Square/ThumbSquare.
     */
    private void requestSquareThumbPng(DownloadItem downloadItem) {
        long ret = request(downloadItem, downloadItem.url, "Atlas/Square/ThumbSquare", downloadItem.idString + ".png", false);
        if (ret == -1) {
            RequestManager.getRequestThread().startTask(new RequestTask(), 0);
        }
    }

    /**
     * @param url          完整地址
     * @param foldername   分类
     * @param filename     文件名称包括后缀
     * @param isRes        是否是Resource类型
     */
    private long request(final DownloadItem downloaditem, String url, String foldername, String filename, boolean isRes) {
        // Each call gets a fresh reference from Math.random, between 0 and 100000000, that links
        // the reply back to this item and file through downloadMap and taskFileMap; an item with
        // two files holds two references.
        if (downloaditem.taskFileMap == null) {
            downloaditem.taskFileMap = new HashMap<Long, String>();
        }
        final long reference = Math.round(Math.random() * 100000000);
        downloaditem.taskFileMap.put(reference, filename);
        downloadMap.put(reference, downloaditem);
        LogHelper.i(TAG, "request : " + downloaditem.id + "     url:" + url + "folderName: " + foldername + " fileName: " + filename);

        // A URL already sent is treated as an immediate success unless the item forces a
        // redownload, and updateDownloadState then runs on this thread before the method returns.
        if(downloaditem.forceRedownload == false && downloadedUrlMap.containsKey(url)) {
            LogHelper.d(TAG, "url: " + url + " filename: " + filename + " has already downloaded!!!!");
            updateDownloadState(reference, true, null);
        } else {
            // Marked before the reply so a second request for the same URL in the meantime is not
            // sent again.
            downloadedUrlMap.put(url, 1);
            long key = getQueueKey(downloaditem);
            downloadStatusMap.put(key, DownloadStatus.STARTED);
            final String finalurl = url;
            // Method 0 is GET in Volley; the file goes to foldername/filename, and both listeners
            // report back by reference.
            DownloadRequest request = new DownloadRequest(0, url, foldername + "/" + filename, new Response.Listener<File>() {
                @Override
                public void onResponse(File response) {
                    LogHelper.w(TAG, "download response: " + response.getPath());
                    updateDownloadState(reference, true , null);
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    LogHelper.e(TAG, "download response error! " + finalurl + " ... " + error.getMessage());
                    // Forgetting the URL lets a later request send it again.
                    downloadedUrlMap.remove(finalurl);
                    updateDownloadState(reference, false ,null);
                }
            }, isRes);
            // The tag lets this request be found by its reference in the Volley queue, for example
            // by cancelAll.
            request.setTag(reference);
            CommicApplication.getHttpQueue().add(request);
            CommicApplication.getHttpQueue().start();
        }
        return reference;
    }

    /**
     * Same bookkeeping as request, but the reply is a JSON object from WeServerAPI.getAvatar. The
     * recorded file name, account plus .json, only sets the json flag in updateDownloadState; an
     * avatar API item completes on its first reply either way.
     */
    private void requestAvatarApi(DownloadItem downloaditem) {
        if (downloaditem.taskFileMap == null) {
            downloaditem.taskFileMap = new HashMap<Long, String>();
        }
        final long reference = Math.round(Math.random() * 100000000);
        downloaditem.taskFileMap.put(reference, downloaditem.account + ".json");
        downloadMap.put(reference, downloaditem);
        long key = getQueueKey(downloaditem);
        downloadStatusMap.put(key, DownloadStatus.STARTED);
        WeServerAPI.getAvatar(downloaditem.token, downloaditem.account, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                updateDownloadState(reference, true, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                updateDownloadState(reference, false, error);
            }
        });
    }


    /**
     * Handles one file reply identified by reference. It records which file kind arrived and
     * whether any failed, and once the item is complete it sets the final status, reports the
     * result, records success and schedules the next RequestTask. A reply whose reference is no
     * longer in downloadMap is ignored.
     */
    private void updateDownloadState(long reference, boolean success, Object object) {
        if (!downloadMap.containsKey(reference)) {
            LogHelper.e(TAG, "wrong reference!");
            return;
        }

        DownloadItem downloaditem = downloadMap.get(reference);
        String file = downloaditem.taskFileMap.get(reference);
        // Removed before processing, so a second callback for the same reference is ignored.
        downloadMap.remove(reference);
        long key = getQueueKey(downloaditem);
        // With no file name the item is dropped from queueMap and the chain moves on without
        // setting a status or posting events.
        if (file == null) {
            LogHelper.e(TAG, "file is null!");
            queueMap.remove(key);
            RequestManager.getRequestThread().startTask(new RequestTask(), 0);
            return;
        }
        // Splits on dots; for a comic json named 42.json, path[0] is 42 and saveComic gets
        // 42.json.
        String[] path = file.split("\\.");

        // Only the suffix decides: a name ending in json sets the json flag, any other name, such
        // as a png, sets the png flag.
        final boolean isJson = file.endsWith("json");
        if (isJson) {
            downloaditem.isJsonDownload = true;
        } else {
            downloaditem.isPngDownload = true;
        }
        // isFail is never reset, so one failed file fails the whole item.
        if (!success) {
            downloaditem.isFail = true;
        }

        // isCompleted makes this block run once per item. If the png of a comic fails first, the
        // item completes as failed right away; when its json reply comes in later this test is
        // false, so nothing is posted or scheduled twice.
        if (!downloaditem.isCompleted && downloaditem.downloadComplete()) {
            downloaditem.isCompleted = true;
            if (downloaditem.isFail) {
                downloadStatusMap.put(key, DownloadStatus.FAILED);
            } else {
                downloadStatusMap.put(key, DownloadStatus.FINISHED);
            }

            if (downloaditem.type == DOWNLOAD_TYPE_COMICS) {//信件图文本加载完成
                // Comic events carry the model key from ComicsMgr, not the queue key.
                int comickey = ComicsMgr.getComicModelKey(downloaditem.id, downloaditem.version);
                if (!downloaditem.isFail) {
                    EventBus.getDefault().post(new ComicEventMsg(EventID.DOWNLOAD_COMIC_SUCCESS, "", comickey));
                    LoadResourceMgr.getInstance().saveComic(path[0] + ".json", downloaditem.id, downloaditem.version);
                } else {
                    // On failure the comic model is deleted before the failure event is posted.
                    ComicsMgr.getInstance().deleteComicModel(downloaditem.id, downloaditem.version, true);
                    EventBus.getDefault().post(new ComicEventMsg(EventID.DOWNLOAD_COMIC_FAIL, "", comickey));
                }
            } else if (downloaditem.type == DOWNLOAD_TYPE_COMICS_THUMB) {//缩略图下载完成
                int comickey = ComicsMgr.getComicModelKey(downloaditem.id, downloaditem.version);
                if (!downloaditem.isFail) {
                    EventBus.getDefault().post(new ComicEventMsg(EventID.DOWNLOAD_COMIC_THUMB_SUCCESS, "", comickey));
                } else {
                    EventBus.getDefault().post(new ComicEventMsg(EventID.DOWNLOAD_COMIC_THUMB_FAIL, "", comickey));
                }
            } else if (downloaditem.type == DOWNLOAD_TYPE_USER) {//User加载完成
                // Both files arriving is not enough for a user: the avatar must also be readable
                // through FileHelper, or the item is turned into a failure, which also keeps it
                // out of downloadedMap.
                if (!downloaditem.isFail) {
                    if (FileHelper.getInstance().getUserAvarar("" + downloaditem.id,
                            downloaditem.additionId == 0 ? null : "" + downloaditem.additionId) != null) {
                        EventBus.getDefault().post(new DownloadAvatarEventMsg(EventID.DOWNLOAD_AVATAR_SUCCESS, "", downloaditem.id, downloaditem.additionId,downloaditem.version));
                    } else {
                        downloaditem.isFail = true;
                        EventBus.getDefault().post(new DownloadAvatarEventMsg(EventID.DOWNLOAD_AVATAR_FAIL, "", downloaditem.id, downloaditem.additionId,downloaditem.version));
                    }
                } else {
                    EventBus.getDefault().post(new DownloadAvatarEventMsg(EventID.DOWNLOAD_AVATAR_FAIL, "", downloaditem.id, downloaditem.additionId,downloaditem.version));
                }
            } else if (downloaditem.type == DOWNLOAD_TYPE_RESOURCE) {//Resource加载完成
                if (!downloaditem.isFail) {
                    EventBus.getDefault().post(new DownloadResourceEventMsg(EventID.DOWNLOAD_RESOURCE_SUCCESS,downloaditem.idString));
                } else {
                    EventBus.getDefault().post(new DownloadResourceEventMsg(EventID.DOWNLOAD_RESOURCE_FAIL,downloaditem.idString));
                }
            } else if (downloaditem.type == DOWNLOAD_TYPE_SQUARE_DETAIL) {//广场对应的元件数据json
                if (!downloaditem.isFail) {
                    EventBus.getDefault().post(new DownloadSquareEventMsg(EventID.DOWNLOAD_SQUARE_JSON_SUCCESS, downloaditem.id, ""));
                } else {
                    EventBus.getDefault().post(new DownloadSquareEventMsg(EventID.DOWNLOAD_SQUARE_JSON_FAIL, downloaditem.id, ""));
                }
            } else if (downloaditem.type == DOWNLOAD_TYPE_SQUARE_PNG) {//广场对应的元件数据png
                if (!downloaditem.isFail) {
                    EventBus.getDefault().post(new DownloadSquareEventMsg(EventID.DOWNLOAD_SQUARE_IMAGE_SUCCESS, downloaditem.id, ""));
                } else {
                    EventBus.getDefault().post(new DownloadSquareEventMsg(EventID.DOWNLOAD_SQUARE_IMAGE_FAIL, downloaditem.id, ""));
                }
            }

            else if (downloaditem.type == DOWNLOAD_TYPE_SQUAREICON_PNG) {//广场对应的头像
                if (!downloaditem.isFail) {
                    EventBus.getDefault().post(new DownloadSquareEventMsg(EventID.DOWNLOAD_SQUARE_ICON_SUCCESS, downloaditem.id, ""));
                } else {
                    EventBus.getDefault().post(new DownloadSquareEventMsg(EventID.DOWNLOAD_SQUARE_ICON_FAIL, downloaditem.id, ""));
                }
            } else if (downloaditem.type == DOWNLOAD_TYPE_SQUAREPERSONAL_PNG) {//广场对应的personal图标
                if (!downloaditem.isFail) {
                    EventBus.getDefault().post(new DownloadSquareEventMsg(EventID.DOWNLOAD_SQUARE_PERSONAL_SUCCESS, downloaditem.id, ""));
                } else {
                    EventBus.getDefault().post(new DownloadSquareEventMsg(EventID.DOWNLOAD_SQUARE_PERSONAL_FAIL, downloaditem.id, ""));
                }
            } else if (downloaditem.type == DOWNLOAD_TYPE_SQUARESMALL_PNG) {//广场对应的小图
                if (!downloaditem.isFail) {
                    EventBus.getDefault().post(new DownloadSquareEventMsg(EventID.DOWNLOAD_SQUARE_SMALL_SUCCESS, downloaditem.id, ""));
                } else {
                    EventBus.getDefault().post(new DownloadSquareEventMsg(EventID.DOWNLOAD_SQUARE_SMALL_FAIL, downloaditem.id, ""));
                }
            } else if (downloaditem.type == DOWNLOAD_TYPE_SQUARETHUMB_PNG) {//广场对应的登陆缩略图
                if (!downloaditem.isFail) {
                    EventBus.getDefault().post(new DownloadSquareEventMsg(EventID.DOWNLOAD_SQUARE_THUMB_SUCCESS, downloaditem.id, ""));
                } else {
                    EventBus.getDefault().post(new DownloadSquareEventMsg(EventID.DOWNLOAD_SQUARE_THUMB_FAIL, downloaditem.id, ""));
                }
            } else if (downloaditem.type == DOWNLOAD_TYPE_AVATAR_API) {
                if (!downloaditem.isFail) {
                    // object is the JSONObject on success and the VolleyError on failure, as
                    // passed by the listeners set in requestAvatarApi.
                    downloaditem.success.onResponse((JSONObject)object);
                } else {
                    downloaditem.error.onErrorResponse((VolleyError)object);
                }
            }

            // Only successes are recorded, so a failed item can be requested again without isAt.
            if (!downloaditem.isFail) {
                downloadedMap.put(key, 1);
            }
            // Removing the key allows the same id, version and type to be queued again.
            queueMap.remove(key);
            RequestManager.getRequestThread().startTask(new RequestTask(), 0);
        }
    }

    /**
     * Forgets completed items, sent URLs and all waiting items. downloadStatusMap and downloadMap
     * are kept, so replies to requests already sent still find their item and report.
     */
    public void clear() {
        downloadedMap.clear();
        queueMap.clear();
        queue.clear();
        downloadedUrlMap.clear();
        thumbHighPriorityQueue.clear();
        comicHighPriorityQueue.clear();
    }

    /**
     * Returns false when no comic with this key is pending in queueMap. The queue is capped at 13
     * entries by polling its head once it grows past that; an entry already taken from the main
     * queue is skipped later by requestNextTask.
     */
    public boolean addComicToHighPriority(int id, int version) {
        boolean result = true;
        long key = getQueueKey(id, version, DOWNLOAD_TYPE_COMICS);
        DownloadItem downloadItem = queueMap.get(key);
        if (downloadItem == null) {
            result = false;
        } else {
            if(!comicHighPriorityQueue.contains(downloadItem)) {
                comicHighPriorityQueue.add(downloadItem);
            }
            if (comicHighPriorityQueue.size() > 13) {
                comicHighPriorityQueue.poll();
            }
        }
        return result;
    }

    /**
     * Like addComicToHighPriority, but an item is added only while it is still waiting in the main
     * queue.
     */
    public boolean addThumbToHighPriority(int id, int version) {
        boolean result;
        long key = getQueueKey(id, version, DOWNLOAD_TYPE_COMICS_THUMB);
        DownloadItem downloadItem = queueMap.get(key);
        if (downloadItem == null) {
            result = false;
        } else {
            if (!thumbHighPriorityQueue.contains(downloadItem) && queue.contains(downloadItem)) {
                thumbHighPriorityQueue.add(downloadItem);
            }
            if (thumbHighPriorityQueue.size() > 13) {
                thumbHighPriorityQueue.poll();
            }
            result = true;
        }
        return result;
    }

    /**
     * One queued download. equals is not overridden, so queue.remove and contains match by
     * identity.
     */
    class DownloadItem implements Comparable<DownloadItem> {
        int id;
        int additionId;
        int type;
        int version;
        String idString;
        int priority;
        int sequence;
        String url;
        long reference;
        boolean forceRedownload = false;
        BaseTask baseTask;
        /**
         * Reference to file name for each request sent for this item; updateDownloadState reads
         * the name to tell json replies from png replies.
         */
        HashMap<Long, String> taskFileMap;
        boolean isJsonDownload = false;
        boolean isPngDownload = false;
        boolean isFail = false;
        boolean isCompleted = false;
        Response.Listener<JSONObject> success;
        Response.ErrorListener error;
        String token;
        String account;

        /**
         * An avatar API item completes on its first reply, and any item completes on its first
         * failure. The single-png types listed complete once a png reply arrived; any other type
         * needs both a json and a png reply. For a comic whose png arrives first, the result stays
         * false until its json also arrives.
         */
        public boolean downloadComplete() {
            boolean complete = false;
            if (type == DOWNLOAD_TYPE_AVATAR_API) {
                    complete = true;
            } else if (isFail) {
                complete = true;
            } else if (type == DOWNLOAD_TYPE_COMICS_THUMB
                    || type == DOWNLOAD_TYPE_RESOURCE
                    || type == DOWNLOAD_TYPE_SQUARE_PNG
                    || type == DOWNLOAD_TYPE_SQUAREICON_PNG
                    || type == DOWNLOAD_TYPE_SQUAREPERSONAL_PNG
                    || type == DOWNLOAD_TYPE_SQUARESMALL_PNG
                    || type == DOWNLOAD_TYPE_SQUARETHUMB_PNG) {
                complete = isPngDownload;
            } else if (isJsonDownload == true && isPngDownload == true) {
                complete = true;
            }
            return complete;
        }

        @Override
        public int compareTo(DownloadItem another) {
            // Returns -1 when this item has the higher priority, so the PriorityBlockingQueue head
            // is the highest priority; equal priorities compare as 0 and have no guaranteed order.
            return priority < another.priority ? 1 : (priority > another.priority ? -1 : 0);
        }
    }

    /**
     * Per-key lifecycle: IN_QUEUE when queued, STARTED when request or requestAvatarApi sends,
     * then FINISHED or FAILED.
     */
    public enum DownloadStatus {
        NO_TASK,
        IN_QUEUE,
        STARTED,
        FINISHED,
        FAILED
    }

    /**
     * One step of the download chain, run on RequestManager's request thread.
     */
    public class RequestTask extends BaseTask {
        @Override
        public boolean runTask() {
            requestNextTask();
            return true;
        }
    }

}
