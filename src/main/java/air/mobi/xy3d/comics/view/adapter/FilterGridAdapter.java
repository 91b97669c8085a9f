/*
 * Shows a grid of twelve cells, each labelled from a string-array resource and holding a thumbnail
 * of one source bitmap run through a different filter, with a marker on the selected cell.
 * setBitmap scales the source, clears the cached thumbnails, advances mGeneration and refreshes.
 * getView then asks PhotoFilterMgr to render each missing thumbnail asynchronously, and mTasks
 * remembers the holder waiting for each filter id. Callbacks run on the UI thread, drop results
 * from an older generation, fill the filtersBitmap cache and update the holder if it still shows
 * that id. recycle frees the cache and hides the grid until setShowable(true) is called again.
 */
package air.mobi.xy3d.comics.view.adapter;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.photo.PhotoFilterMgr;
import air.mobi.xy3d.comics.photo.PhotoFilterTask;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class FilterGridAdapter extends BaseAdapter implements ShowableAdapter,
		RecyclableAdapter {

	/* mCorner Unused field */
	private static final int RENDER_COUNT = 12;
	private int mWidth;

	private int selectId = -1;
	private HashMap<Integer, CellViewHolder> mTasks = null;
	private boolean mIsShow = true;
	private Bitmap mChoosenBitmap;
	private Bitmap defaultBitmap;
	private int mCorner;

	private boolean mIsInit = false;
	private int mGeneration = 0;
	private LayoutInflater layoutInflater;
	private Context context;
	private String[] pics;
	private Bitmap[] filtersBitmap;

	public FilterGridAdapter() {
		context = CommicApplication.getContext();
		layoutInflater = LayoutInflater.from(context);
		pics = CommicApplication.getContext().getResources()
				.getStringArray(R.array.picprocess_array);
		filtersBitmap = new Bitmap[pics.length];
		mTasks = new LinkedHashMap<Integer, CellViewHolder>();
		// Converts 96dp to pixels: at density 1.5 this gives 144, so thumbnails are 144x144
		// squares.
		mWidth = (int) (96 * CommicApplication.getContext().getResources()
				.getDisplayMetrics().density);
		mCorner = (int) (12 * CommicApplication.getContext().getResources()
				.getDisplayMetrics().density);
	}

	@Override
	public int getCount() {
		return RENDER_COUNT;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public class CellViewHolder {
		public int id;
		public ImageView filterImg;
		public ImageView choseImg;
		public TextView filterText;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		CellViewHolder cellviewHolder = null;

		if (convertView == null) {
			cellviewHolder = new CellViewHolder();
			convertView = layoutInflater.inflate(R.layout.filter_grid_item,
					null);
			cellviewHolder.filterImg = (ImageView) convertView
					.findViewById(R.id.filterImg);
			cellviewHolder.choseImg = (ImageView) convertView
					.findViewById(R.id.fChoseImg);
			cellviewHolder.filterText = (TextView) convertView
					.findViewById(R.id.filterText);
			// The marker bitmap is loaded once, on the first inflated cell, and every later cell
			// shares it.
			if (mChoosenBitmap == null) {
				mChoosenBitmap = ResourceUtil
						.getBitmapByDpi("ComicImgs/cornerMark/chosen.png");
			}
			cellviewHolder.choseImg.setImageBitmap(mChoosenBitmap);

			convertView.setTag(cellviewHolder);
		} else {
			cellviewHolder = (CellViewHolder) convertView.getTag();
		}

		// When hidden, only the thumbnail is cleared; the label and marker keep whatever they
		// showed before.
		if (!mIsShow) {
			cellviewHolder.filterImg.setImageBitmap(null);
		} else {
			if (position == selectId) {
				cellviewHolder.choseImg.setVisibility(View.VISIBLE);
			} else {
				cellviewHolder.choseImg.setVisibility(View.GONE);
			}
			final int filterId = position;
			final int generation = mGeneration;
			cellviewHolder.id = filterId;
			cellviewHolder.filterText.setText(pics[position]);
			// Until setBitmap has been called, cells get labels only and no filter request is
			// made.
			if (defaultBitmap != null) {
				synchronized (filtersBitmap) {
					// check cached filter bitmap
					Bitmap tmp = filtersBitmap[filterId];
					if (tmp != null && !tmp.isRecycled()) {
						cellviewHolder.filterImg.setImageBitmap(tmp);
					} else {
						cellviewHolder.filterImg.setImageBitmap(null);

						// A request is only started when no entry exists for this id, but the put
						// below always runs, so the entry ends up pointing at the most recent
						// holder bound to this id.
						if (!mTasks.containsKey(filterId))
							PhotoFilterMgr.getInstance().filterPhoto(
									defaultBitmap,
									position,
									new PhotoFilterTask.OnFilterFinishListener() {

										@Override
										public void onFilterSuccess(
												final Bitmap result) {
											CommicApplication
													.getsCurrentActivity()
													.runOnUiThread(
															new Runnable() {

																@Override
																public void run() {
																	// setBitmap and recycle both advance mGeneration, so
																	// a result for a request made at generation 3 is
																	// discarded once the counter reaches 4.
																	if (generation != mGeneration) {
																		return;
																	}
																	filtersBitmap[filterId] = result;
																	// The holder may have been reused for another
																	// position by the time the result arrives; its id is
																	// only set to the result's id if it still shows this
																	// filter.
																	if (mTasks
																			.get(
																					filterId)
																			.id == filterId) {
																		mTasks.get(
																				filterId)
																				.filterImg
																				.setImageBitmap(result);
																	}
																	mTasks.remove(filterId);
																}
															});

										}

										@Override
										public void onFilterFail() {
											CommicApplication
													.getsCurrentActivity()
													.runOnUiThread(
															new Runnable() {

																@Override
																public void run() {
																	if (generation == mGeneration) {
																		mTasks.remove(filterId);
																	}
																}
															});
										}
									});
						mTasks.put(position, cellviewHolder);
					}
				}
			}
		}

		return convertView;
	}

	@Override
	public void setShowable(boolean b) {
		// The refresh only happens on the first switch to shown after construction or recycle;
		// mIsShow starts as true, so on a new adapter setShowable(true) changes nothing.
		if (mIsShow != b) {
			if (b) {
				if (!mIsInit) {
					mIsInit = true;
					notifyDataSetChanged();
				}
			}
		}
		mIsShow = b;
	}

	public void setBitmap(Bitmap bitmap) {
		// The scaled copy becomes the input for every filter request made after this call.
		this.defaultBitmap = Bitmap.createScaledBitmap(bitmap, mWidth, mWidth,
				true);
		Bitmap tmp;
		for (int i = 0; i < filtersBitmap.length; i++) {
			tmp = filtersBitmap[i];
			if (tmp != null && !tmp.isRecycled()) {
				tmp.recycle();
			}
			filtersBitmap[i] = null;
		}
		// Callbacks still pending from the old source see a different generation and drop their
		// result.
		mGeneration++;
		mTasks.clear();
		notifyDataSetChanged();
	}

	/**
	 * Only stores the id; the marker moves the next time the cells are bound by getView.
	 */
	public void setSelectId(int id) {
		selectId = id;

	}

	public int getSelectID() {
		return selectId;
	}

	@Override
	public void recycle() {
		Bitmap tmp;
		// Clears cached results the same way setBitmap does, then also marks the grid hidden and
		// uninitialised.
		PhotoFilterMgr.getInstance().release();
		for (int i = 0; i < filtersBitmap.length; i++) {
			tmp = filtersBitmap[i];
			if (tmp != null && !tmp.isRecycled()) {
				tmp.recycle();
			}
			filtersBitmap[i] = null;
		}
		mIsInit = false;
		mIsShow = false;
		mGeneration++;
		mTasks.clear();
		notifyDataSetChanged();
	}
}
