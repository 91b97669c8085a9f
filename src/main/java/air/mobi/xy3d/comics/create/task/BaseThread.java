/*
 * Worker thread with its own Looper that runs queued BaseTasks one at a time. startTask stamps a
 * task with a random id, a start time and a sequence number, records it in mTaskMap and
 * mTaskQueue, and posts MSG_START. The handler then picks the queue head, or a task promoted
 * through mHighPriorityQueue, and runs it. mCurrentId marks the thread busy until onTaskFinished
 * removes the task and posts the next MSG_START. mTaskMap is static, so duplicate-id checks,
 * removals and aborts look at tasks from every BaseThread instance.
 */
package air.mobi.xy3d.comics.create.task;

import air.mobi.xy3d.comics.helper.Util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;

public class BaseThread extends Thread implements BaseTask.BaseTaskFinished
{
    private static final String TAG = BaseThread.class.getSimpleName();
    /**
     * Id-to-task map whose membership is what removeTask, abortTask and setHighPriorityTask test.
     */
    protected static ConcurrentHashMap<Integer, BaseTask> mTaskMap = new ConcurrentHashMap<Integer, BaseTask>();
    public WeakReference<BaseTask.BaseTaskFinished> mExtraTaskFinishHandler = null;
    protected final SparseArray<BaseTask> array = new SparseArray<BaseTask>();
    /**
     * Ordered by BaseTask.compareTo; a blocking queue because callers add from their own threads
     * while this thread polls.
     */
    private Queue<BaseTask> mTaskQueue = new PriorityBlockingQueue<BaseTask>();
    /**
     * Holds tasks promoted by setHighPriorityTask; such a task stays in mTaskQueue too, until
     * removeTask takes it out of both.
     */
    private Queue<BaseTask> mHighPriorityQueue = new PriorityBlockingQueue<BaseTask>();

    protected Handler mHandler;
    protected Looper mLooper = null;
    protected volatile boolean mIsFinishing = false;
    /**
     * mIsPausing records a pause request; mIsPaused stops MSG_START and is set once the queue is
     * empty or the running task finishes.
     */
    protected volatile boolean mIsPaused = false;
    protected volatile boolean mIsPausing = false;
    protected volatile int mSequenceSeed = 0;
    /**
     * Id of the running task, or -1 when idle.
     */
    protected volatile int mCurrentId = -1;
    protected volatile int mQueueSizeLimit;
    /**
     * Starts at 0; setHighPriorityTask trims the promoted queue to this size after adding, so a
     * promotion is kept only when the limit is at least 1.
     */
    protected volatile int mHighPriorityQueueLimit;
    private Random mRand = new Random();
    protected final int MSG_START = 74561;
    protected final int MSG_ABORT = 74562;
    protected final int MSG_QUIT = 74563;
    protected Util.MYTHREAD_PRIORITY mPriority;
    

    public BaseThread(String name, Util.MYTHREAD_PRIORITY level)
    {
        super(name);

        mPriority = level;
        mCurrentId = -1;
        // -1 means the queue size is unlimited.
        mQueueSizeLimit = -1;
    }

    @Override
    public void run()
    {
        Util.setThreadPriority(mPriority);

        // The Looper must exist on this thread before the Handler is built. mHandler is therefore
        // only set after the thread starts, which is why startTask spins until it is non-null.
        Looper.prepare();

        mLooper = Looper.myLooper();
        mHandler = new Handler(mLooper, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case MSG_START: {
                        if (mIsPaused)
                            return true;

                        // A task is still running; its finish path posts the next MSG_START.
                        if (mCurrentId != -1)
                            return true;

                        // A promoted task replaces the normal head only when its priority is at
                        // least the head's. Example: head priority 2 and promoted priority 2, so
                        // the promoted task runs; promoted priority 1, so the head runs and the
                        // promoted task stays waiting.
                        BaseTask loadTask = mTaskQueue.peek();
                        if (!mHighPriorityQueue.isEmpty())
                        {
                            BaseTask task = mHighPriorityQueue.peek();
                            while(task == null && !mHighPriorityQueue.isEmpty())
                            {
                                task = mHighPriorityQueue.poll();
                            }
                            
                            if (loadTask != null && task != null)
                            {
                                if (loadTask.mPriority <= task.mPriority)
                                {
                                    loadTask = task;
                                    mHighPriorityQueue.poll();
                                }
                            }
                        }

                        // Both queues are empty; the next startTask posts a new MSG_START.
                        if (loadTask == null)
                            return true;

                        // The chosen task is not due yet, so MSG_START is retried after the
                        // remaining time. Example: start time 300 ms ahead gives a 300 ms delay.
                        if (loadTask.mStartTime > System.currentTimeMillis())
                        {
                            Message delayMsg = mHandler.obtainMessage(MSG_START);
                            mHandler.sendMessageDelayed(delayMsg, loadTask.mStartTime - System.currentTimeMillis());
                            return true;
                        }

                        // The task is dropped without running, and no new MSG_START is posted
                        // here.
                        if (mIsFinishing || loadTask.mIsAbort)
                        {
                            loadTask.doAbort();
                            removeTask(loadTask);
                            return true;
                        }

                        // Marking the task current before runTask keeps later MSG_START messages,
                        // including ones posted by startTask from other threads, from starting a
                        // second task meanwhile.
                        mCurrentId = loadTask.id;
                        loadTask.mTaskFinishHandler = BaseThread.this;

                        loadTask.mIsRunning = true;
                        boolean finished = loadTask.runTask();
                        if (finished)
                        {
                            onTaskFinished(loadTask);
                        }
                        break;
                    }
                    case MSG_ABORT: {
                        // abortTask already called doAbort on its caller's thread; here it is
                        // called again on this thread, and then processing restarts if tasks
                        // remain.
                        BaseTask task = (BaseTask) msg.obj;
                        if (task != null)
                        {
                            task.doAbort();
                        }

                        if (!mTaskQueue.isEmpty())
                            mHandler.obtainMessage(MSG_START).sendToTarget();
                        break;
                    }
                    case MSG_QUIT: {
                        // Stops the loop; messages still queued are not handled, and run then
                        // returns.
                        mLooper.quit();
                        break;
                    }
                }

                // False lets the Handler fall through to its own handleMessage.
                return false;
            }
        });

        Looper.loop();

        super.run();
    }

    public Handler getHandler()
    {
        return mHandler;
    }

    public int getCurrentTaskId()
    {
        return mCurrentId;
    }

    private int getToken()
    {
        return mRand.nextInt();
    }

    /**
     * Returns the task's id, or -1 for a null task or a quitting thread. It may be called from any
     * thread.
     */
    protected int startTask(BaseTask task, long delayMS)
    {
        if (task == null || hasQuit())
            return -1;

        // 直到handler创建完后，再开始分配任务
        while (mHandler == null)
        {
            Thread.yield();
        }

        // 如果发现任务中有TaskId相同的任务，直接返回
        if (mTaskMap.containsKey(task.id))
            return task.id;

        int hashKey = getToken();
        task.id = hashKey;
        task.mStartTime = System.currentTimeMillis() + delayMS;
        // Rising sequence numbers keep equal-priority tasks in the order they were added.
        task.mSequence = mSequenceSeed++;
        mTaskMap.put(hashKey, task);
        mTaskQueue.add(task);

        // 队列超过限制时，删除第一个不是当前执行中的任务
        if (mQueueSizeLimit > -1 && mTaskQueue.size() > mQueueSizeLimit)
        {
            Iterator<BaseTask> iter = mTaskQueue.iterator();
            while(iter.hasNext())
            {
                BaseTask curTask = iter.next();
                if (curTask.id != mCurrentId)
                {
                    removeTask(curTask);
                    break;
                }
            }
        }
        
        // 当前没有执行中的任务，直接启动
        if (mCurrentId == -1)
        {
            Message msg = mHandler.obtainMessage(MSG_START);
            if (delayMS <= 0)
            {
                mHandler.sendMessage(msg);
            }
            else
            {
                mHandler.sendMessageDelayed(msg, delayMS);
            }
        }

        return hashKey;
    }

    /**
     * Clearing mCurrentId lets MSG_START start another task, and only a task that is not running
     * is disposed. Both steps happen even when the method then returns false because the id is not
     * in the map.
     */
    public boolean removeTask(BaseTask loadTask)
    {
        if (mCurrentId == loadTask.id)
            mCurrentId = -1;

        if (loadTask.mIsRunning == false)
            loadTask.dispose();

        if (!mTaskMap.containsKey(loadTask.id))
            return false;

        mTaskMap.remove(loadTask.id);
        mTaskQueue.remove(loadTask);
        mHighPriorityQueue.remove(loadTask);

        return true;
    }

    public boolean removeTask(int taskID)
    {
        if (!mTaskMap.containsKey(taskID))
            return false;

        BaseTask loadTask = mTaskMap.get(taskID);
        return removeTask(loadTask);
    }

    /**
     * A queued task is removed at once. The running task stays current until it calls
     * taskFinished. Returns true whenever the id was known.
     */
    public boolean abortTask(int id)
    {
        if (mTaskMap.containsKey(id))
        {

            BaseTask loadTask = mTaskMap.get(id);
            if (loadTask == null)
            {
                mTaskMap.remove(id);
            }
            else
            {
                loadTask.doAbort();

                Message message = mHandler.obtainMessage(MSG_ABORT, loadTask);
                mHandler.sendMessage(message);

                if (mCurrentId != id)
                {
                    removeTask(loadTask);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Returns false if already quitting or if the loop has not started. MSG_QUIT goes behind the
     * messages already queued, and any MSG_START handled before it drops its task instead of
     * running it.
     */
    public boolean quit()
    {
        synchronized (this)
        {
            if (mIsFinishing || mHandler == null)
                return false;
        }

        mIsFinishing = true;
        mHandler.sendEmptyMessage(MSG_QUIT);

        return true;
    }

    public boolean hasQuit()
    {
        synchronized (this)
        {
            return mIsFinishing;
        }
    }

    public boolean hasTasks()
    {
        return !mTaskQueue.isEmpty();
    }

    public boolean isPaused()
    {
        return mIsPaused;
    }

    /**
     * With an empty queue the pause takes effect at once; otherwise it takes effect in
     * onTaskFinished after the current task.
     */
    public void pauseTask()
    {
        mIsPausing = true;
        if (mTaskQueue.isEmpty())
        {
            mIsPaused = true;
        }
    }

    /**
     * Needs the loop to have started, since it posts through mHandler.
     */
    public void resumeTask()
    {
        mIsPausing = false;
        mIsPaused = false;
        if (!mTaskQueue.isEmpty())
            mHandler.obtainMessage(MSG_START).sendToTarget();
    }

    public void setTaskFinishHandler(BaseTask.BaseTaskFinished finishHandler)
    {
        // Held weakly, so the caller must keep its own strong reference for callbacks to arrive.
        mExtraTaskFinishHandler = new WeakReference<BaseTask.BaseTaskFinished>(finishHandler);
    }

    @Override
    public void onTaskFinished(BaseTask task)
    {
        // mIsRunning is cleared first so that removeTask disposes the task; removeTask also frees
        // mCurrentId before the next MSG_START is posted.
        task.mIsRunning = false;
        removeTask(task);

        if (mIsPausing)
        {
            mIsPaused = true;
        }

        if (mExtraTaskFinishHandler != null && mExtraTaskFinishHandler.get() != null)
        {
            // Runs on whichever thread called taskFinished.
            mExtraTaskFinishHandler.get().onTaskFinished(task);
        }

        if (!mTaskQueue.isEmpty())
            mHandler.obtainMessage(MSG_START).sendToTarget();
    }

    public int getHighPriorityQueueLimit()
    {
        return mHighPriorityQueueLimit;
    }

    public void setHighPriorityQueueLimit(int highPriorityQueueLimit)
    {
        this.mHighPriorityQueueLimit = highPriorityQueueLimit;
    }
    
    /**
     * Returns false for the running task or an unknown id. Example: with a limit of 2, adding a
     * third task makes poll drop the head by compareTo, which is the highest-ordered task.
     */
    public boolean setHighPriorityTask(int taskId)
    {
        if (mCurrentId == taskId)
            return false;
        
        boolean ret = false;
        if (mTaskMap.containsKey(taskId))
        {
            BaseTask task = mTaskMap.get(taskId);
            if (task != null)
            {
                mHighPriorityQueue.add(task);
                if (mHighPriorityQueue.size() > mHighPriorityQueueLimit)
                    mHighPriorityQueue.poll();
                
                ret = true;
            }
        }
        return ret;
    }

    public int getQueueSizeLimit()
    {
        return mQueueSizeLimit;
    }

    public void setQueueSizeLimit(int taskSizeLimit)
    {
        this.mQueueSizeLimit = taskSizeLimit;
    }
}
