/*
 * Supplies the grid cells for the action picker and fills each cell's image in two passes: a quick
 * background image, then the full action icon, with one request at a time. getView hands each
 * cell's holder to render, which checks the cache and queues the action id on the background
 * queue, the render queue or both. goNext drains the background queue before the render queue.
 * getBG and renderIcon start a request, mark the id as current and keep its ticket; their
 * callbacks cache the result, update the cell on the UI thread, clear the mark and call goNext for
 * the next id.
 */
package air.mobi.xy3d.comics.photo;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.bitmapmanager.BitmapManager;
import air.mobi.xy3d.comics.bitmapmanager.CharacterCache;
import air.mobi.xy3d.comics.helper.Util;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.render.IRenderComicCallBack;
import air.mobi.xy3d.comics.render.RenderMgr;
import air.mobi.xy3d.comics.view.adapter.RecyclableAdapter;
import air.mobi.xy3d.comics.view.adapter.ShowableAdapter;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

public class ActionAdapter extends BaseAdapter implements ShowableAdapter, RecyclableAdapter {

    /**
     * Set when render queues work, and cleared by renderNext once the render queue is empty;
     * isRendering reports it.
     */
    private boolean mIsRendering = false;
    /**
     * Id whose background request is in flight, or null when none; render() only queues while this
     * or mCurrentRenderPosition is set.
     */
    private volatile String mCurrentBGPosition = null;
    /**
     * Id whose full icon request is in flight, or null when none.
     */
    private volatile String mCurrentRenderPosition = null;

    /**
     * While false, getView blanks cells instead of rendering; it starts true and recycle sets it
     * false.
     */
    private boolean mIsShow = true;
    /**
     * Whether the list has been refreshed since construction or the last recycle, so showing again
     * refreshes only once.
     */
    private boolean mIsInit = false;

    /**
     * The shared action list: cell positions index into it, and its size sets the capacity of both
     * queues.
     */
    private List<String> mActions = Actions.getInstance().mActions;

    private CharacterCache mCache = new CharacterCache();

    /**
     * Latest holder for each id, so the callbacks can find the cell that currently shows that
     * action.
     */
    private ConcurrentHashMap<String, ViewHolder> mTaskMap;
    private BlockingQueue<String> mBgTaskQueue;
    private BlockingQueue<String> mRenderTaskQueue;

    private int mWidth;

    /**
     * Ticket of the request in flight, or -1 when none; used to abort it.
     */
    private int mTicket = -1;

    public ActionAdapter() {
        mTaskMap = new ConcurrentHashMap<String, ViewHolder>();
        // ArrayBlockingQueue needs a positive capacity, so an empty action list makes construction
        // throw IllegalArgumentException; with one slot per action, add throws
        // IllegalStateException once more ids than actions are queued.
        mBgTaskQueue = new ArrayBlockingQueue<String>(mActions.size());
        mRenderTaskQueue = new ArrayBlockingQueue<String>(mActions.size());

        // 16 dp in pixels, e.g. 32 px at density 2.0; it is taken off the cell width and used as
        // the image's bottom margin.
        mWidth = (int) (16 * CommicApplication.getContext().getResources().getDisplayMetrics().density);

        BitmapManager.getInstance().setBitmapTag(BitmapManager.BITMAPTAG.ACTION_BUFFER);
    }

    public boolean isRendering() {
        return mIsRendering;
    }

    @SuppressLint("NewApi")
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        // A new cell is a quarter of the screen wide minus the gap, and a quarter tall: a 1080 px
        // screen at density 2.0 gives 238 by 270 px, with the image stopping 32 px above the
        // bottom.
        if (convertView == null) {
            convertView = new LinearLayout(parent.getContext());

            int width = CommicApplication.ScreenWidth / 4;
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(width - mWidth, width);
            convertView.setLayoutParams(params);
            convertView.setBackgroundColor(CommicApplication.getContext().getResources()
                    .getColor(R.color.all_page_bgcolor));

            ImageView iv = new ImageView(parent.getContext());
            iv.setBackground(parent.getContext().getResources()
                    .getDrawable(R.drawable.filter_bg_corner));

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            lp.setMargins(0, 0, 0, mWidth);

            ((LinearLayout) convertView).addView(iv, lp);

            holder = new ViewHolder();
            holder.imageView = iv;
            holder.id = mActions.get(position);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // A reused cell that now shows another action takes the new id and is registered for
            // it, so a finished request for the old id no longer writes into this image.
            if (!holder.id.equals(mActions.get(position))) {
                holder.id = mActions.get(position);
                if (mIsShow) {
                    mTaskMap.put(holder.id, holder);
                }
            }
        }
        // Hidden adapters show empty cells and queue nothing.
        if (!mIsShow) {
            holder.imageView.setImageBitmap(null);
        } else {
            render(holder);
        }
        return convertView;
    }

    /**
     * Only the first switch to shown after construction or recycle calls notifyDataSetChanged,
     * which makes getView render the visible cells; later switches just set the flag.
     */
    public void setShowable(boolean show) {
        if (mIsShow != show) {
            if (show && !mIsInit) {
                mIsInit = true;
                notifyDataSetChanged();
            }
        }
        mIsShow = show;
    }

    private void render(ViewHolder holder) {
        Bitmap bitmap = mCache.getBitmapFromMemCache(holder.id);
        if (bitmap != null) {
            holder.imageView.setImageBitmap(bitmap);
            // Cache status: 1 = background only, 2 = fully rendered
            int status = mCache.getCacheStatus(holder.id);
            // Only the background is cached, so it stays on screen while the full icon is queued.
            if (status == 1) {
                if (!mRenderTaskQueue.contains(holder.id)) {
                    mRenderTaskQueue.add(holder.id);
                }
            } else if (status == 2) {
                // Nothing left to queue or start for this id.
                return;
            }
        } else {
            // Clear first
            holder.imageView.setImageBitmap(null);

            // Nothing cached, so both passes are queued; the contains checks keep each id in a
            // queue at most once from here.
            if (!mBgTaskQueue.contains(holder.id)) {
                mBgTaskQueue.add(holder.id);
            }
            if (!mRenderTaskQueue.contains(holder.id)) {
                mRenderTaskQueue.add(holder.id);
            }
        }
        mIsRendering = true;
        // Add to the task map
        // Always render latest operation.

        if (!mTaskMap.contains(holder.id)
                || (mTaskMap.contains(holder.id) && mTaskMap.get(holder.id) != holder)) {
            mTaskMap.put(holder.id, holder);
        }
        // Current thread is busy. Just return and leave the task into queue.
        if ((mBgTaskQueue.size() > 1 && mRenderTaskQueue.size() > 1) || mCurrentBGPosition != null
                || mCurrentRenderPosition != null) {
            return;

        } else {
            goNext();
        }
    }

    /**
     * Backgrounds come first: every queued background is produced before any full icon starts.
     */
    private void goNext() {
        if (mBgTaskQueue.size() > 0) {
            getNextBg();
        } else {
            renderNext();
        }
    }

    private void getNextBg() {
        if (mBgTaskQueue.size() < 1) {
            return;
        }
        // Peeks rather than polls, so the id stays queued until its callback removes it and
        // render() still sees it as pending.
        final String id = mBgTaskQueue.peek();
        Bitmap bitmap = mCache.getBitmapFromMemCache(id);
        // Already cached, for example finished while it waited, so it is dropped and the next one
        // is tried.
        if (bitmap != null) {
            mBgTaskQueue.remove(id);
            goNext();
        } else {
            if (mCurrentBGPosition != id) {
                getBG(id);
            } else {
                mBgTaskQueue.remove(id);
            }
        }
    }

    private void renderNext() {
        // Both queues are empty here, so rendering is marked finished.
        if (mRenderTaskQueue.size() < 1) {
            mIsRendering = false;
            return;
        }
        final String id = mRenderTaskQueue.peek();
        Bitmap bitmap = mCache.getBitmapFromMemCache(id);
        if (bitmap != null) {
            // With only the background ready, the full icon is requested unless it is already in
            // flight.
            if (mCache.getCacheStatus(id) == 1) {
                if (mCurrentRenderPosition != id) {
                    renderIcon(mRenderTaskQueue.peek());
                } else {
                    mRenderTaskQueue.remove(id);
                }
            } else if (mCache.getCacheStatus(id) == 2) {
                mRenderTaskQueue.remove(id);
                goNext();
            }
        } else {
            // No cached image, so the background pass has to run first: the id goes back on the
            // background queue, which goNext serves before this one.
            mBgTaskQueue.add(id);
            goNext();
        }
    }

    private void getBG(final String id) {
        // Marked before the request starts, so render() and getNextBg do not start a second
        // request for the same id.
        mCurrentBGPosition = id;
        ViewHolder holder = mTaskMap.get(id);

        if (holder == null) {
            return;
        }
        if (holder.id.equals(id)) {
            holder.imageView.setImageBitmap(null);
        }
        // The buffer edge is 400 divided by sample size plus one; a sample size of 1 gives a 200
        // by 200 buffer.
        int count = RenderMgr.getInstance().getPreviewSampleSize() + 1;

        final Bitmap buffer = BitmapManager.getInstance().getReuseBitmap(
                BitmapManager.BITMAPTAG.ACTION_BUFFER, 400 / count, 400 / count, Bitmap.Config.ARGB_8888);

        int ticket = RenderMgr.getInstance().renderAction(WePlayerMgr.getUserPlayer(), id, "-1",
                count, buffer, new IRenderComicCallBack() {

                    @Override
                    public void onRenderComicAvatarBackgroundComplete(final Bitmap bitmap) {
                        // The shared buffer is converted into the bitmap BitmapManager holds for
                        // this action's index, and that result is cached at status 1 and shown.
                        final Bitmap buf = BitmapManager.getInstance().requestActionBitmap(
                                mActions.indexOf(id));
                        if (buf != null) {
                            final Bitmap newImage = Util.convert8888to565(buffer, buf, "ICON_CACHE"
                                    + id);
                            mCache.addBitmapToMemoryCache(id, newImage, 1);

                            // Cell and queue updates run on the UI thread, the same thread that
                            // runs getView and render.
                            CommicApplication.getsCurrentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ViewHolder holder = mTaskMap.get(id);
                                    if (holder != null) {
                                        // The holder may have been reused for another action in
                                        // the meantime; only a cell still showing this id gets the
                                        // image.
                                        if (holder.id.equals(id)) {
                                            holder.imageView.setImageBitmap(newImage);
                                        }

                                        // Finishing the first action refreshes the whole list.
                                        if (id.equals(mActions.get(0))) {
                                            notifyDataSetChanged();
                                        }
                                        // The id is removed and the current mark cleared before
                                        // goNext, so the next queued id can start.
                                        mBgTaskQueue.remove(id);
                                        mCurrentBGPosition = null;
                                        mTicket = -1;
                                        goNext();
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onRenderComicAvatarComplete(boolean success) {
                    }

                    @Override
                    public void onExportComicComplete(String exportedPath) {
                    }
                }, true);
        // Kept so cancelOperations or recycle can abort this request.
        mTicket = ticket;
    }

    /**
     * Same flow as getBG, but it passes false as the last argument, reacts to the completion
     * callback instead of the background one, and caches the result at status 2.
     */
    private void renderIcon(final String id) {
        mCurrentRenderPosition = id;
        ViewHolder holder = mTaskMap.get(id);
        if (holder == null) {
            return;
        }
        int count = RenderMgr.getInstance().getPreviewSampleSize() + 1;
        final Bitmap buffer = BitmapManager.getInstance().getReuseBitmap(
                BitmapManager.BITMAPTAG.ACTION_BUFFER, 400 / count, 400 / count, Bitmap.Config.ARGB_8888);

        int ticket = RenderMgr.getInstance().renderAction(WePlayerMgr.getUserPlayer(), id, "-1",
                count, buffer, new IRenderComicCallBack() {

                    @Override
                    public void onRenderComicAvatarBackgroundComplete(final Bitmap bitmap) {
                    }

                    @Override
                    public void onRenderComicAvatarComplete(boolean success) {
                        final Bitmap buf = BitmapManager.getInstance().requestActionBitmap(
                                mActions.indexOf(id));
                        if (buf != null) {
                            final Bitmap newImage = Util.convert8888to565(buffer, buf, "ICON_CACHE"
                                    + id);
                            mCache.addBitmapToMemoryCache(id, newImage, 2);

                            CommicApplication.getsCurrentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ViewHolder holder = mTaskMap.get(id);
                                    if (holder != null) {
                                        if (holder.id.equals(id)) {
                                            holder.imageView.setImageBitmap(newImage);
                                        }

                                        if (id.equals(mActions.get(0))) {
                                            notifyDataSetChanged();
                                        }
                                        // The icon is final, so the holder is unregistered, but
                                        // only if the map still holds this same holder.
                                        mTaskMap.remove(id, holder);
                                        mRenderTaskQueue.remove(id);
                                        mCurrentRenderPosition = null;
                                        mTicket = -1;
                                        goNext();
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onExportComicComplete(String exportedPath) {
                    }
                }, false);
        mTicket = ticket;
    }

    /**
     * Drops the cache, the queues, the current positions and the render in flight. Unlike
     * recycle(), it leaves the visibility flags and the list as they are.
     */
    public void cancelOperations() {
        mCache.clean();
        mBgTaskQueue.clear();
        mRenderTaskQueue.clear();
        mTaskMap.clear();

        // A ticket of -1 means nothing is in flight, so abort is only called for a live request.
        if (mTicket != -1) {
            RenderMgr.getInstance().abortRenderComic(mTicket);
            mTicket = -1;
        }
        mCurrentBGPosition = null;
        mCurrentRenderPosition = null;
        BitmapManager.getInstance().release();
    }

    public int getCount() {
        return mActions.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Per-cell state: the image to fill and the action id it shows now; callbacks compare that id
     * before writing.
     */
    class ViewHolder {
        public ImageView imageView;
        public String id;
    }

    @Override
    public void recycle() {

        // Unlike cancelOperations, this aborts the request before clearing the cache and queues.
        if (mTicket != -1) {
            RenderMgr.getInstance().abortRenderComic(mTicket);
            mTicket = -1;
        }

        mCache.clean();
        mBgTaskQueue.clear();
        mRenderTaskQueue.clear();
        mTaskMap.clear();

        mCurrentBGPosition = null;
        mCurrentRenderPosition = null;
        BitmapManager.getInstance().release();

        // With both flags false, getView blanks cells until the next setShowable(true), which
        // refreshes the list again.
        mIsInit = false;
        mIsShow = false;

        // The refresh makes the visible cells redraw empty.
        notifyDataSetChanged();
    }

}
