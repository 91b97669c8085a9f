package air.mobi.xy3d.comics.comics;

import air.mobi.xy3d.comics.event.ComicEventMsg;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.UIEventMsg;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.view.adapter.SubListAdapter;

import android.view.View;

import de.greenrobot.event.EventBus;

import java.util.concurrent.CopyOnWriteArrayList;

public class WeComicsDrawMgr {
    private static final String TAG = WeComicsDrawMgr.class.getSimpleName();

    /**
     * Volatile because it is set from the UI side but read on the EventBus background thread.
     */
    private volatile boolean mIsScrolling;
    private volatile boolean mIsScrollDown;

    /**
     * Copy-on-write so contains can run while add or clear happens on another thread; duplicates
     * are not filtered.
     */
    private CopyOnWriteArrayList<View> mRenderViews = new CopyOnWriteArrayList<>();

    private SubListAdapter mCurrentAdapter;
    private SubListAdapter mNextAdapter;

    private WeComicsDrawMgr() {
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Only stops event delivery; getInstance keeps returning this same instance afterwards.
     */
    public void dispose() {
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    public static WeComicsDrawMgr getInstance() {
        return ManagerHolder.instance;
    }

    public boolean isScrollDown() {
        return mIsScrollDown;
    }

    public void setIsScrollDown(boolean isScrollDown) {
        this.mIsScrollDown = isScrollDown;
    }

    public boolean isScrolling() {
        return mIsScrolling;
    }

    public void setIsScrolling(boolean isScrolling) {
        this.mIsScrolling = isScrolling;
    }

    public SubListAdapter getCurrentAdapter() {
        return mCurrentAdapter;
    }

    public void setCurrentAdapter(SubListAdapter adapter) {
        mCurrentAdapter = adapter;
    }

    public void setNextAdapter(SubListAdapter adapter) {
        mNextAdapter = adapter;
    }

    private boolean isCurrentAdapter(SubListAdapter adapter) {
        // A null argument never matches, even when no current adapter is set.
        return mCurrentAdapter != null && mCurrentAdapter == adapter;
    }

    private boolean isNextAdapter(SubListAdapter adapter) {
        return mNextAdapter != null && mNextAdapter == adapter;
    }

    public boolean isNeedRefresh(SubListAdapter adapter) {
        return isCurrentAdapter(adapter) || isNextAdapter(adapter);
    }

    private static class ManagerHolder {
        /**
         * Built on the first getInstance call; the JVM's class initialisation makes this once-only
         * across threads.
         */
        private static WeComicsDrawMgr instance = new WeComicsDrawMgr();

    }

    public void onEventBackgroundThread(ComicEventMsg event) {
        // Cases fall through so that every comic event ends in a view holder update
        switch (event.id) {
            case LOAD_COMIC_SUCCESS:
                // While scrolling, a load or download result is dropped here, and the break skips
                // the later cases too, so no view holder update happens for it.
                if (mIsScrolling) {
                    LogHelper.w(TAG, "LOAD_COMIC_SUCCESS is scrolling");
                    break;
                }
                LogHelper.d(TAG, "LOAD_COMIC_SUCCESS");
            case DOWNLOAD_COMIC_SUCCESS:
                if (mIsScrolling) {
                    LogHelper.w(TAG, "DOWNLOAD_COMIC_SUCCESS is scrolling");
                    break;
                }
                LogHelper.d(TAG, "DOWNLOAD_COMIC_SUCCESS");
            // Thumbnail results are never held back by scrolling; they always reach both adapters.
            case DOWNLOAD_COMIC_THUMB_SUCCESS:
            // a finished file check turns an unknown comic into one to download
            case CHECK_COMIC_FINISH:
                LogHelper.d(TAG, "DOWNLOAD_COMIC_THUMB_SUCCESS");
                checkUpdateViewHolder(event.comicKey);
                break;
            default:break;
        }
    }

    public synchronized void onEventMainThread(UIEventMsg uiEvent) {
        if(uiEvent.id == EventID.REFRESH_COMICS) {
            LogHelper.d(TAG, "REFRESH_COMICS");
            // A refresh asked for during a scroll is dropped, not queued.
            if (!isScrolling()) {
                refreshComics();
            }
        }
    }

    private void checkUpdateViewHolder(int comicKey) {
        if (mCurrentAdapter != null) {
            LogHelper.i(TAG, "checkUpdateViewHolder mCurrentAdapter: " + mCurrentAdapter.getPosition());
            mCurrentAdapter.checkUpdateViewHolder(comicKey);
        }
        if (mNextAdapter != null) {
            mNextAdapter.checkUpdateViewHolder(comicKey);
        }
    }

    private void refreshComics() {
        if (mCurrentAdapter != null) {
            LogHelper.i(TAG, "refreshComics mCurrentAdapter: " + mCurrentAdapter.getPosition());
            mCurrentAdapter.refreshComics(false);
        }
        if (mNextAdapter != null) {
            mNextAdapter.refreshComics(false);
        }
    }

    public void addRenderView(View view) {
        LogHelper.i(TAG, "addRenderView");
        mRenderViews.add(view);
    }

    public void clearRenderView() {
        LogHelper.w(TAG, "clearRenderView");
        mRenderViews.clear();
    }

    public boolean isInRenderView(View view) {
        return mRenderViews.contains(view);
    }

}
