/*
 * Runs photo edits for the camera screen off the main thread and shows the results. Callers first
 * hand in the original bitmap, the TouchMoveImageView and the FrameLayout, then call operate,
 * which records the request, shows the busy dialog and starts a PicTask on PicThread. The task
 * derives a rotated or flipped bitmap from the original and, when a filter id is set, a filtered
 * copy of it. It then messages the handler, which gives the right bitmap to the view with half the
 * spare layout height as offset and closes the dialog.
 */
package air.mobi.xy3d.comics.camera.pic;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.camera.TouchMoveImageView;
import air.mobi.xy3d.comics.create.task.BaseTask;
import air.mobi.xy3d.comics.helper.Util;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.view.custom.BusyDialog;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.widget.FrameLayout;

import com.lightbox.android.photoprocessing.PhotoProcessing;

public final class PicMgr {
    private final String TAG = PicMgr.class.getSimpleName();

    /**
     * Cleared by release, so the next getInstance builds a new manager with its own worker thread.
     */
    private static PicMgr instanceMgr = null;

    /**
     * Written by operate on the caller's thread and read by PicTask on the worker thread;
     * mOperationId is a filter id for PIC_PROCESS or a rotate request code for PIC_ROTATE.
     */
    public volatile int mOperation;
    public volatile int mOperationId;
    /**
     * Zero means no filter; otherwise rotations and rotate reverts run the filter again on their
     * new bitmap.
     */
    private volatile int mProcessId = 0;
    private volatile int mMargin;

    /**
     * mBaseBitmap is the original, mRotateBitmap the original with every rotate and flip step
     * applied, and mPicBitmap the filtered copy of mRotateBitmap.
     */
    private volatile Bitmap mRotateBitmap;
    private volatile Bitmap mPicBitmap;
    private volatile Bitmap mBaseBitmap;
    private TouchMoveImageView mTouchView;
    private FrameLayout mCameraLayout;

    private Matrix mMatrix = new Matrix();
    private Paint mPaint = new Paint();

    /**
     * Handler() binds to the looper of whichever thread constructs the manager, so that thread
     * must have a looper, and every view update below runs on it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogHelper.d(TAG, "handleMessage: " + msg.what);
            // With a filter active the filtered bitmap is shown, else the rotated one.
            Bitmap bitmap = mProcessId != 0 ? mPicBitmap : mRotateBitmap;
            super.handleMessage(msg);
            switch (msg.what) {
                case IPicOperate.PIC_PROCESS_ROTATE_REVERT:
                    // Spare height under the bitmap, clamped at 0 when the bitmap is taller; half
                    // is the offset, e.g. a 1200 high layout and an 800 high bitmap give 200.
                    mMargin = mCameraLayout.getHeight() - mRotateBitmap.getHeight();
                    if (mMargin < 0) {
                        mMargin = 0;
                    }
                    // Passes the translation captured by setCoor and the negated rotation recorded
                    // with it.
                    mTouchView.setBitmap(bitmap,
                            mMargin / 2, mRotateOperate.rotateTransition(), 0 - mRotateOperate.getCoorSetDegree());
                    break;
                case IPicOperate.PIC_PROCESS:
                    mMargin = mCameraLayout.getHeight() - mPicBitmap.getHeight();
                    if (mMargin < 0) {
                        mMargin = 0;
                    }
                    mTouchView.setBitmap(mPicBitmap, mMargin / 2);
                    break;
                case IPicOperate.PIC_ROTATE:
                    mMargin = mCameraLayout.getHeight() - mRotateBitmap.getHeight();
                    if (mMargin < 0) {
                        mMargin = 0;
                    }
                    // arg1 holds the rotate request code; revertPic's message carries arg1 0 and
                    // so takes the default branch.
                    switch (msg.arg1) {
                        case IPicOperate.PIC_PROCESS_ROTATE1:
                        case IPicOperate.PIC_PROCESS_ROTATE2:
                            mTouchView.setBitmap(bitmap, mMargin / 2,
                                    mRotateOperate.rotateTransition(), mRotateOperate.getRotate() - mRotateOperate.getCoorSetDegree(),
                                    mRotateOperate.isScaleX(), mRotateOperate.isScaleY()
                            );
                            BusyDialog.disappear();
                            break;
                        case IPicOperate.PIC_PROCESS_ROTATE3:
                            mTouchView.setBitmap(bitmap, true, false);
                            BusyDialog.disappear();
                            break;
                        case IPicOperate.PIC_PROCESS_ROTATE4:
                            mTouchView.setBitmap(bitmap, false, true);
                            BusyDialog.disappear();
                            break;
                        default:
                            mTouchView.setBitmap(bitmap, mMargin / 2);
                            BusyDialog.disappear();
                            break;
                    }
                    // Each branch above closes the dialog itself, so the return skips the shared
                    // call below.
                    return;
            }
            // Reached by PIC_PROCESS, PIC_PROCESS_ROTATE_REVERT and any other message code.
            BusyDialog.disappear();
        }
    };

    private RotateOperate mRotateOperate = new RotateOperate();
    private IPicOperate mZoomOperate = new ZoomOperate();
    private IPicOperate mPicOperate = new PicOperate();

    private PicThread mPicThread = new PicThread("PicThread", Util.MYTHREAD_PRIORITY.OTHER);

    /**
     * The worker starts at construction and runs until release quits it.
     */
    public PicMgr() {
        mPicThread.start();
    }

    public synchronized static PicMgr getInstance() {
        if (instanceMgr == null) {
            instanceMgr = new PicMgr();
        }
        return instanceMgr;
    }

    public void setOriginalResource(Bitmap bitmap) {
        mBaseBitmap = bitmap;
    }

    public void setTouchView(TouchMoveImageView view) {
        mTouchView = view;
    }

    public void setCameraLayout(FrameLayout cameraLayout) {
        mCameraLayout = cameraLayout;
    }

    /**
     * Ignored until setOriginalResource has supplied a bitmap; mTouchView must be set by then
     * because its current matrix is read here.
     */
    public void operate(int operate, int operateId) {
        if (null != mBaseBitmap) {
            LogHelper.d(TAG, "operate: " + operate + " id: " + operateId);
            BusyDialog.createDialog().show();
            mOperation = operate;
            mOperationId = operateId;
            // Captures the view's translation and rotation only on the first call after
            // cleanRecordCoor.
            mRotateOperate.setCoor(mTouchView.getCurrentMatrix());
            mPicThread.startPicTask();
        }
    }

    /**
     * Runs on the worker thread. RotateOperate records the step and builds its matrix;
     * createBitmap sizes its output to the transformed bounds, so a 90-degree step on a 400x300
     * bitmap yields 300x400.
     */
    private void rotate(int rotateState) {
        mRotateOperate.operate(rotateState, mBaseBitmap);
        if (mRotateBitmap == null) {
            mRotateBitmap = mBaseBitmap;
        }
        Message msg = new Message();
        msg.what = IPicOperate.PIC_ROTATE;
        if (rotateState == IPicOperate.PIC_PROCESS_ROTATE1 || rotateState == IPicOperate.PIC_PROCESS_ROTATE2) {
            int w = mRotateBitmap.getWidth();
            int h = mRotateBitmap.getHeight();
            float scale = 1f;
            if(h > w){
                scale = (float)w / (float)h;
            }
            if (h < CommicApplication.ScreenWidth) {
                scale = (float) CommicApplication.ScreenWidth / (float) h;
            }
            mMatrix.postScale(scale, scale);
        }
        // Tells the handler which view update to make.
        msg.arg1 = rotateState;
        Matrix matrix = mRotateOperate.getMatrix();
        // Null once the recorded rotation and flips are back to none: four clockwise steps give
        // 90, 180, 270, then 360 wrapped to 0, and the original is reused instead of being rotated
        // again.
        if (matrix == null) {
            LogHelper.d(TAG, "rotate is 360!");
            mRotateBitmap = mBaseBitmap;
            // With a filter set, process filters the new bitmap and sends msg itself, so the
            // handler still takes the PIC_ROTATE branch.
            if (mProcessId != 0) {
                process(mProcessId, msg);
            } else {
                mHandler.sendMessage(msg);
            }
        } else {
            try {
                // Only this single step is applied to the current rotated bitmap, so successive
                // steps build up in the bitmap itself. On OutOfMemoryError mRotateBitmap keeps its
                // previous bitmap and only the busy dialog is closed.
                mRotateBitmap = Bitmap.createBitmap(
                        mRotateBitmap,
                        0,
                        0,
                        mRotateBitmap.getWidth(),
                        mRotateBitmap.getHeight(),
                        matrix,
                        true);
                if (mProcessId != 0) {
                    process(mProcessId, msg);
                } else {
                    mHandler.sendMessage(msg);
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                // Posted so the dialog is closed on the handler's thread rather than the worker.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        BusyDialog.disappear();
                    }
                });
            }
        }
    }

    /**
     * Records processId as the active filter, then filters the current rotated bitmap into
     * mPicBitmap. A null msg marks a direct filter request and yields PIC_PROCESS; rotate and
     * revertRotate pass their own message so the view update matches their operation.
     */
    private void process(int processId, Message msg) {
        mProcessId = processId;
        if (mRotateBitmap == null) {
            mRotateBitmap = mBaseBitmap;
        }
        mPicOperate.operate(processId, mRotateBitmap);
        mPicBitmap = PhotoProcessing.filterPhoto(mRotateBitmap, processId, false);
        if (msg != null) {
            mHandler.sendMessage(msg);
        } else {
            mHandler.sendEmptyMessage(IPicOperate.PIC_PROCESS);
        }
    }


    /**
     * Drops the filter by zeroing the id; the handler then shows mRotateBitmap through the default
     * PIC_ROTATE branch.
     */
    private void revertPic() {
        mProcessId = 0;
        if (mRotateBitmap == null) {
            mRotateBitmap = mBaseBitmap;
        }
        mHandler.sendEmptyMessage(IPicOperate.PIC_ROTATE);
    }

    /**
     * Goes back to the original and clears the recorder's rotation, flips and matrix, but keeps
     * any filter by running it again on the original.
     */
    private void revertRotate() {
        mRotateBitmap = mBaseBitmap;
        mRotateOperate.clean();
        Message msg = new Message();
        msg.what = IPicOperate.PIC_PROCESS_ROTATE_REVERT;
        if (mProcessId != 0) {
            process(mProcessId, msg);
        } else {
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Runs on the caller's thread, without the worker or the busy dialog.
     */
    public void revertZoom() {
        if(mTouchView != null) {
            mTouchView.revert();
        }
    }

    /**
     * Lets the next operate capture the view's translation and rotation again.
     */
    public void cleanRecordCoor() {
        mRotateOperate.clearCoor();
    }

    /**
     * Recycles all three bitmaps, stops the worker and clears the singleton.
     */
    public void release() {
        LogHelper.i(TAG, "release()!");
        mProcessId = 0;
        if (mBaseBitmap != null && !mBaseBitmap.isRecycled()) {
            mBaseBitmap.recycle();
        }
        if (mRotateBitmap != null && !mRotateBitmap.isRecycled()) {
            mRotateBitmap.recycle();
        }
        if (mPicBitmap != null && !mPicBitmap.isRecycled()) {
            mPicBitmap.recycle();
        }
        if (mPicThread != null) {
            mPicThread.quit();
        }
        if (instanceMgr != null) {
            instanceMgr = null;
        }
    }

    /**
     * Created by PicThread.startPicTask; runTask routes on the fields set by operate, and an
     * operation with no branch does nothing.
     */
    public class PicTask extends BaseTask {

        @Override
        public boolean runTask() {
            if (mOperation == IPicOperate.PIC_PROCESS) {
                process(mOperationId, null);
            } else if (mOperation == IPicOperate.PIC_ROTATE) {
                rotate(mOperationId);
            } else if (mOperation == IPicOperate.PIC_PROCESS_ROTATE_REVERT) {
                revertRotate();
            } else if (mOperation == IPicOperate.PIC_PROCESS_REVERT) {
                revertPic();
            }
            return true;
        }

        @Override
        public void taskFinished() {
            super.taskFinished();
        }
    }
}
