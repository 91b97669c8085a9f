/*
 * Backs a grid of bubble and paster images. getView hands each visible cell to loadView, which
 * either shows a bitmap already cached in bubblesBitmap or starts an ImageLoaderTask on the thread
 * pool to decode the PNG from BundleCache. The task stores its result in that shared cache and
 * sets it on the cell only if the holder still carries the id it was started with. The cache array
 * and the task map each have their own lock. setShowable and recycle switch display on and off,
 * and recycle also cancels loads and frees every cached bitmap.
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

/**
 * Grid of bubble and paster images that are decoded in the background and cached per position.
 * The bubbles come first; pasters are numbered in reverse, so the first paster cell shows the
 * highest-numbered paster.
 */
public class EditGridAdapter extends BaseAdapter implements ShowableAdapter,
		RecyclableAdapter {

	private Context context;
	private LayoutInflater layoutInflater;

	private CellViewHolder mFirstCellViewHolder;

	/**
	 * When mIsShow is false, getView clears images instead of loading them; mIsInit records
	 * whether a refresh has already run since construction or the last recycle.
	 */
	private boolean mIsShow = true;
	private boolean mIsInit = false;

	/**
	 * 16 dp converted to pixels, subtracted from each cell's width.
	 */
	private int mWidth;

	/**
	 * Decoded images indexed by grid position and sized to the total cell count; a null or
	 * recycled entry is loaded again on demand.
	 */
	private Bitmap[] bubblesBitmap;

	/**
	 * Loads in flight, keyed by grid position: at most one per position and at most 100 in total.
	 */
	private SparseArray<ImageLoaderTask> mTasks;

	/**
	 * Both counts are read once per class load from the asset JSON; if parsing fails, any count
	 * not yet assigned stays 0, so the grid has fewer cells or none.
	 */
	private static int pasterCounts;
	static {
		String jsonStr = ResourceUtil
				.getAssertString("descriptionnew.json");
		try {
			JSONObject obj = new JSONObject(jsonStr);
			pasterCounts = obj.getInt("pasterCounts");
			bubbleCounts = obj.getInt("bubbleCounts");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static int bubbleCounts;
	public EditGridAdapter() {
		context = CommicApplication.getContext();
		layoutInflater = LayoutInflater.from(context);
		mWidth = (int) (16 * CommicApplication.getContext().getResources()
				.getDisplayMetrics().density);
		bubblesBitmap = new Bitmap[bubbleCounts + pasterCounts];
		mTasks = new SparseArray<ImageLoaderTask>();
	}

	public class CellViewHolder {
		public LinearLayout linearLayout;
		public ImageView bubbleImg;
		public String id;

	}

	public int getCount() {
		return bubbleCounts + pasterCounts;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	public View getView(int position, View convertView, ViewGroup parent) {
		CellViewHolder cell = null;
		if (convertView == null) {
			cell = new CellViewHolder();
			convertView = layoutInflater.inflate(R.layout.bubble_grid_item,
					parent, false);
			cell.linearLayout = (LinearLayout) convertView
					.findViewById(R.id.bubble_grid_linear_layout);
			// Four columns: with ScreenWidth 1080 and density 3, mWidth is 48, so each cell is 222
			// px wide and 270 px tall.
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					CommicApplication.ScreenWidth / 4 - mWidth,
					CommicApplication.ScreenWidth / 4);
			cell.linearLayout.setLayoutParams(lp);
			cell.bubbleImg = (ImageView) convertView
					.findViewById(R.id.bubbleImg);
			convertView.setTag(cell);
		} else {
			cell = (CellViewHolder) convertView.getTag();
		}
		if (!mIsShow) {
			cell.bubbleImg.setImageBitmap(null);
		} else {

			// Bubbles first, then pasters in reverse: with 3 bubbles and 40 pasters, position 3 is
			// paster_40 and position 42 is paster_1. A load task snapshots this id to detect a
			// reused holder.
			cell.id = position < bubbleCounts ? "bubble_" + position : "paster_" + (bubbleCounts + pasterCounts - position);
			// load; position 0 is deferred until position 1 is requested
			if (position == 0) {
				mFirstCellViewHolder = cell;
			} else {
				if (position == 1) {
					loadView(0, mFirstCellViewHolder);
					mFirstCellViewHolder = null;
				}
				loadView(position, cell);
			}
		}
		return convertView;
	}

	/**
	 * Shows the cached bitmap for the position, or blanks the cell and makes sure exactly one task
	 * is loading that position.
	 */
	private void loadView(int position, CellViewHolder viewHolder) {
		synchronized (bubblesBitmap) {
			Bitmap bubbleBitmap = bubblesBitmap[position];
			if (bubbleBitmap == null || bubbleBitmap.isRecycled()) {
				viewHolder.bubbleImg.setImageBitmap(null);
				String path = position < bubbleCounts ? "BundleCache/bubble/" + position + ".png"
						: "BundleCache/paster/" + (bubbleCounts + pasterCounts - position) + ".png";

				synchronized (mTasks) {
					ImageLoaderTask running = mTasks.get(position);
					// A load for this position is already running, so it is pointed at the newest
					// holder and id; its result then lands in the cell that shows this position
					// now.
					if (running != null) {
						running.mCellViewHolder = viewHolder;
						running.mId = viewHolder.id;
					} else if (mTasks.size() < 100) {
						ImageLoaderTask task = new ImageLoaderTask(viewHolder,
								position);
						mTasks.put(position, task);
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								path);
					}
				}
			} else {
				viewHolder.bubbleImg.setImageBitmap(bubbleBitmap);
			}
		}

	}

	public class ImageLoaderTask extends AsyncTask<String, Void, Bitmap> {

		private CellViewHolder mCellViewHolder;
		private int position;
		private String mId;

		public ImageLoaderTask(CellViewHolder cellViewHolder, int position) {
			mCellViewHolder = cellViewHolder;
			mId = mCellViewHolder.id;
			this.position = position;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			int sampleSize = 1;
			Bitmap paster = null;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// RGB_565 has no alpha and uses 2 bytes per pixel; a sample size of 2 halves both
			// sides, so a 200x200 PNG decodes to 100x100.
			opts.inPreferredConfig = Bitmap.Config.RGB_565;

			sampleSize = 2;
			opts.inSampleSize = sampleSize;
			paster = ResourceUtil.getBitmapByOption(params[0], opts);
			return paster;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			synchronized (bubblesBitmap) {
				// The bitmap is cached even if the holder has since been reused; a different id
				// means the cell now shows another position and must not get this image.
				bubblesBitmap[position] = result;
				if (mId.equals(mCellViewHolder.id)) {
					mCellViewHolder.bubbleImg.setImageBitmap(result);
				}
			}
			synchronized (mTasks) {
				// The entry is found by value because the task keeps its position only for the
				// cache slot.
				mTasks.removeAt(mTasks.indexOfValue(this));
			}
		}

	}

	@Override
	public void setShowable(boolean isShow) {
		// Only a switch to showing, and only the first since construction or recycle, triggers a
		// refresh so visible cells reload; any other call just updates the flag.
		if (mIsShow != isShow) {
			if (isShow && !mIsInit) {
				mIsInit = true;
				notifyDataSetChanged();
			}
		}
		mIsShow = isShow;
	}

	@Override
	public void recycle() {
		synchronized (mTasks) {
			for (int i = 0; i < mTasks.size(); i++) {
				ImageLoaderTask task = mTasks.valueAt(i);
				if (task != null) {
					if (task.getStatus().compareTo(AsyncTask.Status.RUNNING) == 0) {
						task.cancel(true);
					} else if (task.getStatus().compareTo(AsyncTask.Status.PENDING) == 0) {
						task.cancel(true);
					}
				}
			}
			mTasks.clear();
		}
		synchronized (bubblesBitmap) {
			for (int i = 0; i < bubblesBitmap.length; i++) {
				if (bubblesBitmap[i] != null && !bubblesBitmap[i].isRecycled()) {
					bubblesBitmap[i].recycle();
				}
				bubblesBitmap[i] = null;
			}
		}
		mIsInit = false;
		mIsShow = false;
		this.notifyDataSetChanged();

	}
}
