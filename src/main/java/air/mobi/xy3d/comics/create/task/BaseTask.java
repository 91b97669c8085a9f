/*
 * Base unit of work for BaseThread's queue. A subclass overrides runTask and either returns true
 * when it finished inline or later calls taskFinished, which notifies the registered handler once.
 * compareTo orders tasks inside the thread's priority queues: tasks not yet due go last, higher
 * mPriority goes first, and lower mSequence breaks ties.
 */
package air.mobi.xy3d.comics.create.task;

import java.util.Random;

public class BaseTask implements Comparable<BaseTask>
{
    public static interface BaseTaskFinished
    {
        public void onTaskFinished(BaseTask task);
    }

    /**
     * -1 means no id yet; BaseThread.startTask overwrites it with its own random token when the
     * task is queued.
     */
    public int id = -1;
    /**
     * Absolute time in milliseconds before which the task must not start; BaseThread sets it to
     * now plus the requested delay.
     */
    public volatile long mStartTime = 0;
    public volatile int mPriority = 0;
    public volatile long mSequence = 0;
    public volatile boolean mIsAbort = false;
    /**
     * Set by BaseThread just before runTask; cleared after firing, so a second taskFinished call
     * does nothing.
     */
    public volatile BaseTaskFinished mTaskFinishHandler = null;
    public volatile boolean mIsRunning = false;
    private Random mRand = new Random();
    
    /**
     * Returning true tells BaseThread the work is done, and it calls onTaskFinished at once;
     * returning false means the task must call taskFinished later, because until then the thread
     * keeps it as the current task.
     */
    public boolean runTask()
    {
        return false;
    }

    public synchronized void dispose()
    {
    }
    
    public synchronized boolean doAbort()
    {
        return false;
    }
    
    public int getToken()
    {
        // A draw of -1 leaves the id looking unassigned, so the next call draws again.
        if (id == -1)
        {
            id = mRand.nextInt();
        }
        
        return id;
    }

    public void taskFinished()
    {
        if (mTaskFinishHandler != null)
        {
            mTaskFinishHandler.onTaskFinished(this);
            mTaskFinishHandler = null;
        }
    }
    
    @Override
    public int compareTo(BaseTask another)
    {
        // Only this task's start time is checked: if it is still in the future, this task sorts
        // after the other whatever their priorities. Example: priorities 5 and 3 give 3 - 5 = -2,
        // so priority 5 comes first; equal priorities with sequences 7 and 9 give -2, so the
        // earlier task comes first.
        if (mStartTime > System.currentTimeMillis())
        {
            return 1;
        }
        else
        {
            if (mPriority == another.mPriority)
            {
                return (int) (mSequence - another.mSequence);
            }
            else
            {
                return another.mPriority - mPriority;
            }
        }
    }

    /**
     * Codes used as Message.what when tasks report to a caller's Handler.
     */
    public static final int MSG_TASK_BEGIN = 1;
    public static final int MSG_TASK_PROGRESS = 2;
    public static final int MSG_TASK_COMPLETE = 3;
    public static final int MSG_TASK_GETCOMIC = 4;
    public static final int MSG_TASK_GETDIALOG = 5;
    public static final int MSG_TASK_GETEXPRESSION = 6;
    public static final int MSG_TASK_GETICON = 7;
    public static final int MSG_TASK_FAILD = 8;
    public static final int MSG_TASK_EDIT_PROGRESS = 9;
    public static final int MSG_TASK_COLOR_PROGRESS = 0x10;
    public static final int MSG_TASK_EDIT_ITEM_BEGIN = 0x11;
    public static final int MSG_TASK_EDIT_ITEM_PROGRESS = 0x12;
    public static final int MSG_TASK_EDIT_ITEM_COMPLETE = 0x13;
    public static final int MSG_TASK_COPYASSERT_BEGIN = 0x14;
    public static final int MSG_TASK_COPYASSERT_COMPLETE = 0x15;
    
    public static final int MSG_TASK_GETCOMIC_BEGIN = 0x16;
    public static final int MSG_TASK_GETCOMIC_COMPLETE = 0x17;
    public static final int MSG_TASK_INITDEFAULTAVATAR_COMPLETE = 0x18; 
}
