/*
 * One filter request: runTask applies the filter type to the source bitmap through PhotoProcessing
 * and reports the outcome to the listener on the thread that runs the task.
 */
package air.mobi.xy3d.comics.photo;

import air.mobi.xy3d.comics.create.task.BaseTask;

import android.graphics.Bitmap;

import com.lightbox.android.photoprocessing.PhotoProcessing;

public class PhotoFilterTask extends BaseTask {
    private Bitmap mSrcBitmap = null;
    private int mFilterType = -1;
    private OnFilterFinishListener mListener = null;

    public PhotoFilterTask(Bitmap src, int type, OnFilterFinishListener listener) {
        mSrcBitmap = src;
        mFilterType = type;
        mListener = listener;
    }

    @Override
    public boolean runTask() {
        Bitmap ret = null;
        // Any exception counts as a null result, so the listener gets exactly one of its two
        // calls; the listener must not be null.
        try {
            ret = PhotoProcessing.filterPhoto(mSrcBitmap, mFilterType, false);
        } catch (Exception e) {
        }
        if (ret != null) {
            mListener.onFilterSuccess(ret);
        } else {
            mListener.onFilterFail();
        }
        // Returns true on both success and failure.
        return true;
    }

    /**
     * Only adds synchronized around the base behaviour.
     */
    @Override
    public synchronized void dispose() {
        super.dispose();
    }

    @Override
    public synchronized boolean doAbort() {
        return super.doAbort();
    }

    public interface OnFilterFinishListener {
        public void onFilterSuccess(Bitmap newBitmap);

        public void onFilterFail();
    }
}
