/*
 * Backs a grid of emotion images whose cells are numbered from 1. getView marks the selected cell
 * and passes each cell to loadView, which shows a bitmap cached in emotionsBitmap or starts a
 * LoadImageBitmapTask on the thread pool to decode the PNG. The task caches its result and sets it
 * on the cell only if the holder still has the same id. setShowable, setSelectId and recycle
 * change display state: recycle cancels loads, frees the cached emotion bitmaps and hides the grid
 * until setShowable(true) brings it back.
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

public class EmotionGridAdapter extends BaseAdapter implements ShowableAdapter,
		RecyclableAdapter {
	
	private Context context;
	private LayoutInflater layoutInflater;
	
    private int mWidth;

    /**
     * Decoded images indexed by position, which is the emotion id minus 1; null or recycled
     * entries are loaded again on demand.
     */
    private Bitmap[] emotionsBitmap;
    
    /**
     * Loads in flight, keyed by position, capped at 100.
     */
    private SparseArray<LoadImageBitmapTask> mTasks;
    /**
     * Read once per class load from the asset JSON; if parsing fails it stays 0 and the grid is
     * empty.
     */
    private static int count;
    static {
		String jsonStr = ResourceUtil.getAssertString("builder/table/Emotions.json");
		try {
			JSONObject object = new JSONObject(jsonStr);
			count = object.getInt("count");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
    }
    /**
     * Position of the marked cell, compared against the 0-based position; -1 marks no cell.
     */
    private int selectId = -1;
    private boolean mIsShow = true;
    private boolean mIsInit = false;
    private Bitmap mChoosenBitmap;
    /**
     * Holds the holder for position 0 until position 1 is requested.
     */
    private CellViewHolder mFirstCellViewHolder;

    public EmotionGridAdapter() {
        context = CommicApplication.getContext();
        layoutInflater = LayoutInflater.from(context);
        mWidth = (int) (16 * CommicApplication.getContext().getResources().getDisplayMetrics().density);
        
        emotionsBitmap = new Bitmap[count];
        mTasks = new SparseArray<LoadImageBitmapTask>();
    }

    public class CellViewHolder {
        public LinearLayout linearLayout;
        public ImageView emotionImg;
        public ImageView choseImg;
        public int id;
    }

    public int getCount() {
        return count;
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
            convertView = layoutInflater.inflate(R.layout.bubble_grid_item, parent, false);
            cell.linearLayout = (LinearLayout) convertView.findViewById(R.id.bubble_grid_linear_layout);
            // With ScreenWidth 1080 and density 3, each cell is 1080/4 - 48 = 222 px wide and 270
            // px tall.
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(CommicApplication.ScreenWidth / 4 - mWidth, CommicApplication.ScreenWidth / 4 );
            cell.linearLayout.setLayoutParams(lp);
            cell.emotionImg = (ImageView) convertView.findViewById(R.id.bubbleImg);
            cell.choseImg = (ImageView) convertView.findViewById(R.id.choseImg);
            // The chosen-marker bitmap is decoded once, when the first cell is created, and then
            // shared by every cell.
            if(mChoosenBitmap == null) {
            	mChoosenBitmap = ResourceUtil.getBitmapByDpi("ComicImgs/cornerMark/chosen.png");
            }
            cell.choseImg.setImageBitmap(mChoosenBitmap);
            convertView.setTag(cell);
        } else {
        	cell = (CellViewHolder) convertView.getTag();
        }
        if(!mIsShow) {
        	cell.emotionImg.setImageBitmap(null);
        } else {
        	// 1-based id: position 0 gets id 1, matching file name 1.png; the load task snapshots
        	// it to detect a reused holder.
        	cell.id = position + 1;

            // Visibility is set on every bind because recycled cells keep the state they had for
            // their previous position.
            if(position == selectId) {
    		    cell.choseImg.setVisibility(View.VISIBLE);
            } else {
            	cell.choseImg.setVisibility(View.GONE);
            }
            
            // position 0 is deferred until position 1 is requested
            if(position == 0) {
            	mFirstCellViewHolder = cell;
            } else {
            	if(position == 1) {
            		loadView(0, mFirstCellViewHolder);
            		mFirstCellViewHolder = null;
            	}
            	loadView(position, cell);
            }
        }
        return convertView;
    }

	private void loadView(int position, CellViewHolder viewHolder) {
		// Position 4 maps to BundleCache/emotions/5.png.
		String emotioString = "BundleCache/emotions/" + (position + 1) + ".png";
		synchronized (emotionsBitmap) {
			Bitmap emotionBitmap = emotionsBitmap[position];
			if (emotionBitmap == null || emotionBitmap.isRecycled()) {
				viewHolder.emotionImg.setImageBitmap(null);

				synchronized (mTasks) {
					LoadImageBitmapTask running = mTasks.get(position);
					// Only the holder is swapped; the task keeps the id it captured when it was
					// created.
					if (running != null) {
						running.mCellViewHolder = viewHolder;
					} else if (mTasks.size() < 100) {
						LoadImageBitmapTask task = new LoadImageBitmapTask(viewHolder);
						mTasks.put(position, task);
						task.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, emotioString);
					}
				}
			} else {
				viewHolder.emotionImg.setImageBitmap(emotionBitmap);
			}
		}

	}

	public class LoadImageBitmapTask extends AsyncTask<String, Void, Bitmap> {

		private CellViewHolder mCellViewHolder;
		private int mId;

		public LoadImageBitmapTask(CellViewHolder cellViewHolder) {
			mCellViewHolder = cellViewHolder;
			mId = mCellViewHolder.id;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// A sample size of 1 decodes at full size; RGB_565 drops alpha and uses 2 bytes per
			// pixel.
			int sampleSize = 1;
			Bitmap paster = null;
	        BitmapFactory.Options opts = new BitmapFactory.Options();
	        opts.inPreferredConfig = Bitmap.Config.RGB_565;
			
	        sampleSize = 1;
	        opts.inSampleSize = sampleSize;
	        paster = ResourceUtil.getBitmapByOption(params[0], opts);
	        return paster;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			synchronized (mTasks) {
				mTasks.removeAt(mTasks.indexOfValue(this));
			}
			synchronized (emotionsBitmap) {
				// The cache slot comes from the captured 1-based id: id 5 fills slot 4.
				emotionsBitmap[mId - 1] = result;
				if (mId == mCellViewHolder.id) {
					mCellViewHolder.emotionImg.setImageBitmap(result);
				}
			}
		}

	}
	
	@Override
	public void setShowable(boolean isShow) {
		// Only the first switch to showing after construction or recycle refreshes the grid; any
		// other call just updates the flag.
		if(mIsShow != isShow) {
			if(isShow && !mIsInit) {
				mIsInit = true;
				notifyDataSetChanged();
			}
		}
		mIsShow = isShow;
	}

	/**
	 * Only stores the value; the marker changes when getView next binds the affected cells.
	 */
	public void setSelectId(int selectId) {
		this.selectId = selectId;
	}

	public int getSelectID() {
		return selectId;
	}

	@Override
	public void recycle() {
		synchronized (mTasks) {
			for (int i = 0; i < mTasks.size(); i++) {
				LoadImageBitmapTask task = mTasks.valueAt(i);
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
		synchronized (emotionsBitmap) {
			for (int i = 0; i < emotionsBitmap.length; i++) {
				if (emotionsBitmap[i] != null
						&& !emotionsBitmap[i].isRecycled()) {
					emotionsBitmap[i].recycle();
				}
				emotionsBitmap[i] = null;
			}
		}
		mIsInit = false;
		mIsShow = false;
		this.notifyDataSetChanged();

	}
}
