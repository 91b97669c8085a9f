/*
 * Shows a grid of speech-bubble images whose count is read once from an asset JSON file, loading
 * each image in the background from a path built from its position. Decoded bitmaps are kept in an
 * array indexed by position and load tasks in a sparse array keyed by position, and every access
 * to either one locks on that object. A running task is retargeted to whichever holder is bound
 * when its image arrives. setShowable and recycle let the owner hide the grid and free every
 * bitmap, after which setShowable(true) loads the images again.
 */
package air.mobi.xy3d.comics.view.adapter;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class BubbleGridAdapter extends BaseAdapter implements ShowableAdapter, RecyclableAdapter {
    /**
     * Shared by every instance; it stays 0 if the JSON cannot be parsed, which leaves the grid
     * empty.
     */
    private static int bubbleCounts = 0;
    static {
        String json = ResourceUtil.getAssertString("descriptionnew.json");
        try {
            JSONObject jsonObj = new JSONObject(json);
            bubbleCounts = jsonObj.getInt("bubbleCounts");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private Context context;
    private LayoutInflater layoutInflater;
    private Bitmap[] bubblesBitmap;
    private SparseArray<ImageLoaderTask> mTasks;
    private int mWidth;
    private boolean mIsShow = true;
    private boolean mIsInit = false;
    private CellViewHolder mFirstCellViewHolder;

    public BubbleGridAdapter() {
        context = CommicApplication.getContext();
        layoutInflater = LayoutInflater.from(context);
        // Converts 16 density-independent pixels to pixels and subtracts that from each cell's
        // width: at density 2 on a screen 1080 pixels wide, a cell is 270 - 32 = 238 pixels wide
        // and 270 pixels high.
        mWidth = (int)(16 * CommicApplication.getContext().getResources().getDisplayMetrics().density);
        bubblesBitmap = new Bitmap[bubbleCounts];
        mTasks = new SparseArray<ImageLoaderTask>();
    }


    @Override
    public int getCount() {
        return bubbleCounts;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CellViewHolder cellviewholder = null;
        if ((convertView == null)) {
            cellviewholder = new CellViewHolder();
            convertView = layoutInflater.inflate(R.layout.bubble_grid_item, parent, false);
            cellviewholder.linearLayout = (LinearLayout) convertView.findViewById(R.id.bubble_grid_linear_layout);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(CommicApplication.ScreenWidth / 4 - mWidth,
                    CommicApplication.ScreenWidth / 4);
            cellviewholder.linearLayout.setLayoutParams(params);
            cellviewholder.bubbleImg = (ImageView) convertView.findViewById(R.id.bubbleImg);
            convertView.setTag(cellviewholder);
        } else {
            cellviewholder = (CellViewHolder) convertView.getTag();
        }
        // While the grid is hidden, bound cells are blanked and no load is started.
        if (!mIsShow) {
            cellviewholder.bubbleImg.setImageBitmap(null);
            return convertView;
        }
        // The id marks which position the holder currently shows, so a finished load can tell
        // whether the holder has since been rebound.
        cellviewholder.id = "bubble_" + position;
        // The first cell is loaded only once the second one is bound
        if (position == 0) {
            mFirstCellViewHolder = cellviewholder;
        } else {
            if (position == 1) {
                loadView(0, mFirstCellViewHolder);
                mFirstCellViewHolder = null;
            }
            loadView(position, cellviewholder);
        }
        return convertView;

    }

    private void loadView(int position, CellViewHolder cellviewholder) {
        synchronized (bubblesBitmap) {
            Bitmap bitmap = bubblesBitmap[position];
            // A recycled bitmap counts as missing and is loaded again.
            if (bitmap != null && !bitmap.isRecycled()) {
                cellviewholder.bubbleImg.setImageBitmap(bitmap);
            } else {
                cellviewholder.bubbleImg.setImageBitmap(null);
                String path = "BundleCache/bubble/" + position + ".png";
                // mTasks is taken inside the bubblesBitmap lock here and never the other way round
                // elsewhere, so the two locks are always acquired in the same order.
                synchronized (mTasks) {
                    // At most 100 loads are tracked and at most one per position; a running load
                    // is handed to the holder bound now.
                    ImageLoaderTask running = mTasks.get(position);
                    if (running != null) {
                        running.mCellViewHolder = cellviewholder;
                        running.mId = cellviewholder.id;
                    } else if (mTasks.size() < 100) {
                        ImageLoaderTask task = new ImageLoaderTask(cellviewholder,
                                position);
                        mTasks.put(position, task);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
                    }
                }
            }
        }
    }

    public class ImageLoaderTask extends AsyncTask<String, Void, Bitmap> {
        private CellViewHolder mCellViewHolder;
        private String mId;
        private int position;

        public ImageLoaderTask(CellViewHolder cellViewHolder, int pos) {
            mCellViewHolder = cellViewHolder;
            mId = mCellViewHolder.id;
            position = pos;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 at full size uses two bytes per pixel.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inSampleSize = 1;
            return ResourceUtil.getBitmapByOption(params[0], options);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            synchronized (BubbleGridAdapter.this.bubblesBitmap) {
                // The result is cached even when the decode returned null; in that case the next
                // bind of this position starts a new load.
                BubbleGridAdapter.this.bubblesBitmap[position] = bitmap;
                // For example, a holder that asked for bubble_3 but was rebound to bubble_11 in
                // the meantime keeps its new image, because the ids differ.
                if (mId.equals(mCellViewHolder.id)) {
                    mCellViewHolder.bubbleImg.setImageBitmap(bitmap);
                }
            }
            synchronized (BubbleGridAdapter.this.mTasks) {
                // Removing the finished task frees its slot, so a later miss at this position can
                // start a fresh load and the 100-task limit counts only loads still tracked.
                BubbleGridAdapter.this.mTasks.removeAt(BubbleGridAdapter.this.mTasks.indexOfValue(this));
            }
        }

    }

    public class CellViewHolder {
        public ImageView bubbleImg;
        public LinearLayout linearLayout;
        public String id;
    }

    @Override
    public void setShowable(boolean show) {
        // Refreshes only when switching from hidden to shown while mIsInit is false; since a new
        // adapter starts shown, this first happens after recycle has cleared both flags.
        if (mIsShow != show && show && !mIsInit) {
            mIsInit = true;
            notifyDataSetChanged();
        }
        mIsShow = show;
    }

    @Override
    public void recycle() {
        synchronized (mTasks) {
            for (int i = 0; i < mTasks.size(); ++i) {
                final AsyncTask<String, Void, Bitmap> bitmapWorkerTask = mTasks.valueAt(i);
                if (bitmapWorkerTask != null) {
                    // Running and pending tasks are cancelled, so their onPostExecute never runs
                    // and cannot write into the array cleared below; any other entry is simply
                    // dropped by clear.
                    if (bitmapWorkerTask.getStatus().compareTo(AsyncTask.Status.RUNNING) == 0) {
                        bitmapWorkerTask.cancel(true);
                    } else if (bitmapWorkerTask.getStatus().compareTo(AsyncTask.Status.PENDING) == 0) {
                        bitmapWorkerTask.cancel(true);
                    }
                }
            }
            mTasks.clear();
        }
        synchronized (bubblesBitmap) {
            for (int i = 0; i < bubblesBitmap.length; ++i) {
                if (bubblesBitmap[i] != null && !bubblesBitmap[i].isRecycled()) {
                    bubblesBitmap[i].recycle();
                }
                bubblesBitmap[i] = null;
            }
        }
        // Resetting both flags hides the grid and makes the next setShowable(true) refresh it and
        // load the images again.
        mIsInit = false;
        mIsShow = false;
        notifyDataSetChanged();
    }
}
