/*
 * Keeps one process-wide set of reusable comic and thumbnail render entities. The first
 * getInstance call builds the object, and its constructor starts an AsyncTask that allocates the
 * entity pools off the UI thread. When that task finishes, onPostExecute sets isPrepared and posts
 * a REFRESH_COMICS event on the EventBus. Until then every require method returns null, so callers
 * must tolerate null and ask again after the event. release hands the entities back, drops the
 * pools and clears the singleton, so the next getInstance builds a fresh set.
 */
package air.mobi.xy3d.comics.render;

import air.mobi.xy3d.comics.CheckPerformance;
import air.mobi.xy3d.comics.bitmapmanager.BitmapManager;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.UIEventMsg;
import air.mobi.xy3d.comics.render.entity.RenderComicAlphaEntity;
import air.mobi.xy3d.comics.render.entity.RenderComicBase;
import air.mobi.xy3d.comics.render.entity.RenderComicEntity;
import air.mobi.xy3d.comics.render.entity.RenderThumbnailEntity;

import android.os.AsyncTask;

import de.greenrobot.event.EventBus;

public class ComicRenderHelper {

    /**
     * doInBackground only builds the pools and returns null, and onPostExecute ignores its
     * argument. onPostExecute runs on the UI thread after initial has returned, so isPrepared is
     * never set before the arrays exist.
     */
    public class BufferInitialThread extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            initial();
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            isPrepared = true;
            EventBus.getDefault().post(
                    new UIEventMsg(EventID.REFRESH_COMICS, "refresh all comics ComicMgr", 0));
        }
    }

    /**
     * Gate for every require method: set once the pools are built and cleared again by release.
     */
    private boolean isPrepared;

    private RenderComicBase[] mRenderComicArray;
    private RenderThumbnailEntity[] mRenderThumbnailItems;
    private RenderComicBase mRenderComicBuffer;
    private RenderThumbnailEntity mRenderThumbnailBuffer;

    private static ComicRenderHelper instance;

    public static synchronized ComicRenderHelper getInstance() {
        if (instance == null) {
            instance = new ComicRenderHelper();
        }
        return instance;
    }

    /**
     * AsyncTask expects execute to be invoked on the UI thread, so the first getInstance call
     * should come from there.
     */
    private ComicRenderHelper() {
        BufferInitialThread initialThread = new BufferInitialThread();
        initialThread.execute();
    }

    private void initial() {

        mRenderComicArray = new RenderComicBase[BitmapManager.COMIC_THUMB_REUSE_COUNT];
        // Low-performance devices get plain RenderComicEntity objects and all others get
        // RenderComicAlphaEntity; the pool slots and the buffer always use the same kind. The
        // buffer is built with true and the slots with false.
        boolean isUseAlpha = CheckPerformance.isPerformanceLow ? false : true;
        for (int i = 0; i < BitmapManager.COMIC_THUMB_REUSE_COUNT; i++) {
            if (isUseAlpha) {
                mRenderComicArray[i] = new RenderComicAlphaEntity(false);
            } else {
                mRenderComicArray[i] = new RenderComicEntity(false);
            }
        }
        if (isUseAlpha) {
            mRenderComicBuffer = new RenderComicAlphaEntity(true);
        } else {
            mRenderComicBuffer = new RenderComicEntity(true);
        }

        mRenderThumbnailItems = new RenderThumbnailEntity[BitmapManager.COMIC_THUMB_REUSE_COUNT];
        for (int i = 0; i < BitmapManager.COMIC_THUMB_REUSE_COUNT; i++) {
            mRenderThumbnailItems[i] = new RenderThumbnailEntity(false);
        }
        mRenderThumbnailBuffer = new RenderThumbnailEntity(true);

    }

    /**
     * Valid positions run from 0 to COMIC_THUMB_REUSE_COUNT - 1. A negative or too large position,
     * or any call made before preparation, yields null rather than throwing.
     */
    public RenderComicBase requireRenderComic(int itemPosition) {
        if (!isPrepared || itemPosition < 0 || mRenderComicArray == null
                || itemPosition >= BitmapManager.COMIC_THUMB_REUSE_COUNT) {
            return null;
        }
        return mRenderComicArray[itemPosition];
    }

    public RenderComicBase requireRenderComicBuffer() {
        if (!isPrepared) {
            return null;
        }
        return mRenderComicBuffer;
    }

    public RenderThumbnailEntity requireRenderThumbnail(int itemPosition) {
        if (!isPrepared || itemPosition < 0 || mRenderThumbnailItems == null
                || itemPosition >= BitmapManager.COMIC_THUMB_REUSE_COUNT) {
            return null;
        }
        return mRenderThumbnailItems[itemPosition];
    }

    public RenderThumbnailEntity requireRenderThumbnailBuffer() {
        if (!isPrepared) {
            return null;
        }
        return mRenderThumbnailBuffer;
    }

    /**
     * Entities are asked to release before their references are dropped. Afterwards isPrepared is
     * false, so a caller still holding this object gets null from every require method, and
     * getInstance will start a new background build.
     */
    public synchronized void release() {
        if (instance == null || mRenderComicArray == null || mRenderThumbnailItems == null) {
            return;
        }
        for (RenderComicBase base : mRenderComicArray) {
            base.requestRelease();
        }
        for (RenderThumbnailEntity base : mRenderThumbnailItems) {
            base.requestRelease();
        }
        mRenderComicArray = null;
        mRenderThumbnailItems = null;
        mRenderComicBuffer.requestRelease();
        mRenderComicBuffer = null;
        mRenderThumbnailBuffer = null;
        isPrepared = false;
        instance = null;
        System.gc();
    }

}
