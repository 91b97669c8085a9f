/*
 * Deduplicates comic tasks and tracks cancellable UI requests, all run on one background
 * LoadResourceThread that this manager creates and starts. Each comic request builds a key from
 * the comic identifiers and a task type. If no token is recorded under that key, it starts the
 * task and stores the token in a forward map (key to token) and a reverse map (token to key). The
 * manager registers itself as the thread's finish handler; onTaskFinished looks the finished
 * task's id up in the reverse map and removes both entries, so the same comic and type can be
 * requested again. Dialog, expression and edit-icon requests first abort the last recorded token,
 * then record the new one.
 */
package air.mobi.xy3d.comics.loadreource.task;

import air.mobi.xy3d.comics.comics.ComicsMgr;
import air.mobi.xy3d.comics.create.task.BaseTask;
import air.mobi.xy3d.comics.create.view.data.SelectItemWrapper;
import air.mobi.xy3d.comics.create.view.data.TabItem;
import air.mobi.xy3d.comics.helper.Util;

import android.os.Handler;
import android.support.v4.util.LongSparseArray;
import android.support.v4.util.SparseArrayCompat;

public class LoadResourceMgr implements BaseTask.BaseTaskFinished {

    /**
     * Task-type codes fill the low eight bits of a task key, so any new code must stay within
     * 0..255 or it would overlap the model-key bits.
     */
    public static final int CHECK_COMICS = 1;
    public static final int LOAD_COMIC = 2;
    public static final int SAVE_COMIC = 4;
    public static final int LOAD_COMIC_IN_JAVA = 3;

    /**
     * Created lazily by getInstance; the constructor starts the worker thread, so the first
     * getInstance call does that too.
     */
    private static LoadResourceMgr instance;
    /**
     * Set only while cancelRequest is inside abortTask, and checked by cancelRequest so that a
     * cancel already in progress is not repeated.
     */
    private volatile boolean mIsCanceling = false;
    /**
     * Token of the latest dialog, expression, edit-icon or player request; -1 until one of them
     * has run.
     */
    private int mCurrentTaskToken = -1;
    private LoadResourceThread mLoadResourceThread;

    /**
     * Both maps hold the same pairs in opposite directions; every append and delete in this class
     * touches both, and changes must keep it that way.
     */
    private LongSparseArray<Integer> mComicTaskID = null;//漫画的加载任务管理
    private SparseArrayCompat<Long> mComicReverseTaskID = null;//反向任务ID，方便操作

    /**
     * Guards cancelRequest and the resource requests; it is a different monitor from the one used
     * by the synchronized methods, so those can run alongside a cancel.
     */
    private Object mLock = new Object();

    private LoadResourceMgr() {
        mLoadResourceThread = new LoadResourceThread("LoadResourceThread",
                Util.MYTHREAD_PRIORITY.LOAD);
        mLoadResourceThread.start();
        mLoadResourceThread.setTaskFinishHandler(this);
        mLoadResourceThread.setHighPriorityQueueLimit(13);

        mComicTaskID = new LongSparseArray<>();
        mComicReverseTaskID = new SparseArrayCompat<>();
    }


    /**
     * Widens the model key to long, shifts it left by eight and ORs in the type. Example: model
     * key 5 with LOAD_COMIC (2) gives (5 << 8) | 2 = 1282, and with CHECK_COMICS (1) gives 1281.
     */
    private long getTaskKey(int comicTheader, int comicID, int taskType) {
        long key0 = (long) ComicsMgr.getComicModelKey(comicTheader, comicID);
        return ((key0 << 8) | taskType);
    }


    /**
     * Static synchronized, so concurrent first calls cannot create two managers and two worker
     * threads.
     */
    synchronized public static LoadResourceMgr getInstance() {
        if (null == instance) {
            instance = new LoadResourceMgr();
        }
        return instance;
    }

    /**
     * Returns true only when it started a new task; returns false when a task for the same comic
     * and type is still recorded, and then starts nothing.
     */
    synchronized public boolean checkComic(String sFilePath, int comicTheader, int comicID) {
        boolean bResult = false;
        long taskKey = getTaskKey(comicTheader, comicID, CHECK_COMICS);
        int token = mComicTaskID.get(taskKey, -1);
        if (token == -1) {
            bResult = true;
            token = mLoadResourceThread.startCheckComicTask(sFilePath, comicTheader, comicID);
            mComicTaskID.append(taskKey, token);
            mComicReverseTaskID.append(token, taskKey);
        }
        return bResult;

    }


    synchronized public boolean loadComic(String sFilePath, int comicTheader, int comicID) {
        boolean bResult = false;
        long taskKey = getTaskKey(comicTheader, comicID, LOAD_COMIC);
        int token = mComicTaskID.get(taskKey, -1);
        if (token == -1) {
            bResult = true;
            token = mLoadResourceThread.startLoadComicTask(sFilePath, comicTheader, comicID, true);

            mComicTaskID.append(taskKey, token);
            mComicReverseTaskID.append(token, taskKey);
        }
        return bResult;
    }

    /**
     * Passes false as the flip flag where loadComic passes true; its key differs from loadComic's,
     * so the two are not deduplicated against each other.
     */
    synchronized public boolean loadComicInJava(String sFilePath, int comicTheader, int comicID) {
        boolean bResult = false;
        long taskKey = getTaskKey(comicTheader, comicID, LOAD_COMIC_IN_JAVA);
        int token = mComicTaskID.get(taskKey, -1);
        if (token == -1) {
            bResult = true;
            token = mLoadResourceThread.startLoadComicTask(sFilePath, comicTheader, comicID, false);
            mComicTaskID.append(taskKey, token);
            mComicReverseTaskID.append(token, taskKey);
        }
        return bResult;
    }

    synchronized public boolean saveComic(String sFilePath, int comicTheader, int comicID) {
        boolean bResult = false;
        long taskKey = getTaskKey(comicTheader, comicID, SAVE_COMIC);
        int token = mComicTaskID.get(taskKey, -1);
        if (token == -1) {
            bResult = true;
            token = mLoadResourceThread.startSaveComicTask(sFilePath, comicTheader, comicID);

            mComicTaskID.append(taskKey, token);
            mComicReverseTaskID.append(token, taskKey);
        }
        return bResult;
    }

    /**
     * The type must be one of the task-type codes used when the task was started, or the key will
     * not match. If the thread refuses the promotion, both map entries are dropped, so a later
     * request for that comic starts a fresh task.
     */
    synchronized public boolean setHighPriorityComic(int comicTheader, int comicID, int type) {
        boolean bResult = false;
        long taskKey = getTaskKey(comicTheader, comicID, type);
        int taskToken = mComicTaskID.get(taskKey, -1);
        if (taskToken == -1) {
            bResult = false;
        } else {
            taskToken = mComicTaskID.get(taskKey);
            bResult = mLoadResourceThread.setHighPriorityTask(taskToken);
            if (!bResult) {
                mComicTaskID.delete(taskKey);
                mComicReverseTaskID.delete(taskToken);
            }
        }
        return bResult;
    }

    /**
     * Always returns false; the new token replaces the previous one, so only the latest UI request
     * can be cancelled.
     */
    public boolean requestDialog(Handler handler) {
        cancelRequest();
        mCurrentTaskToken = mLoadResourceThread.startGetDialogTask(handler);
        return false;
    }

    public boolean requestExpression(Handler handler) {
        cancelRequest();
        mCurrentTaskToken = mLoadResourceThread.startGetExpressionTask(handler);
        return false;
    }


    public boolean requestEditIcon(Handler handler) {
        cancelRequest();
        mCurrentTaskToken = mLoadResourceThread.startGetEditIconTask(handler);
        return false;
    }

    /**
     * Names containing "cloth" in any case go to the cloth wrapper task and all others go to the
     * item task. Neither token is recorded, so cancelRequest cannot abort these tasks.
     */
    public boolean requestResource(TabItem item, Handler handler) {
        synchronized (mLock) {
            if (item.getName().toLowerCase().contains("cloth")) {
                mLoadResourceThread.startClothWrapperTask(handler, item.getName());
            } else {
                mLoadResourceThread.startResTask(item, handler);

            }

            return false;
        }
    }

    public boolean requestWrapperItemResource(SelectItemWrapper item, Handler handler) {
        synchronized (mLock) {
            // The "cloth" test comes first; "HairLength" and "HairType" (ignoring case) both start
            // the same hair item task, and any other name starts nothing.
            if (item.getPngName().toLowerCase().contains("cloth")) {
                mLoadResourceThread.startClothItemTask(item, handler, item.getPngName());
            } else if (item.getPngName().equalsIgnoreCase("HairLength")) {
                mLoadResourceThread.startHairItemTask(item, handler);
            }
            else if (item.getPngName().equalsIgnoreCase("HairType")) {
                mLoadResourceThread.startHairItemTask(item, handler);
            }
            return false;
        }
    }

    /**
     * Records the token without cancelling the previous request first.
     */
    synchronized public boolean requestLoadPlayer() {
        mCurrentTaskToken = mLoadResourceThread.startLoadPlayerTask();
        return false;
    }

    /**
     * Leaves the comic maps untouched; their entries are removed only by onTaskFinished or by a
     * failed setHighPriorityComic.
     */
    public boolean abortLoadResource(int token) {
        return mLoadResourceThread.abortTask(token);
    }

    /**
     * Aborts the tracked token only while mIsCanceling is false, and sets the flag while aborting. With the flag
     * already set, it returns true without aborting. It returns false when there is no thread and
     * no cancel is in progress.
     */
    public boolean cancelRequest() {
        boolean ret = true;
        synchronized (mLock) {
            if (null != mLoadResourceThread && !mIsCanceling) {
                mIsCanceling = true;
                ret = mLoadResourceThread.abortTask(mCurrentTaskToken);
                mIsCanceling = false;
            } else if (!mIsCanceling) {
                ret = false;
            }
        }

        return ret;
    }

    @Override
    synchronized public void onTaskFinished(BaseTask task) {
        int token = 0;
        token = task.id;

        Long taskKey = mComicReverseTaskID.get(token);
        if (taskKey != null) {
            mComicTaskID.delete(taskKey);
            mComicReverseTaskID.delete(token);
        }

    }


}
