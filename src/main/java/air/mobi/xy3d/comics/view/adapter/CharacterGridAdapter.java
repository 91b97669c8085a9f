/*
 * Feeds a grid of character icons, each cell a square frame whose red backing view shows as a
 * border when the cell is selected. Icons load in two stages driven by two queues: getBG asks
 * RenderMgr for a background preview and caches it with status 1, then renderIcon renders the full
 * icon and caches it with status 2. One task per stage is tracked as in flight; each completion
 * posts to the UI thread, updates the cell if its holder still shows that position, clears the
 * marker and calls goNext, which drains the background queue before the render queue. Grid
 * position p renders index count - p - 1.
 */
package air.mobi.xy3d.comics.view.adapter;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.bitmapmanager.BitmapManager;
import air.mobi.xy3d.comics.bitmapmanager.CharacterCache;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.render.IRenderComicCallBack;
import air.mobi.xy3d.comics.render.RenderMgr;
import air.mobi.xy3d.comics.view.Util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

@SuppressLint("NewApi")
public class CharacterGridAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	private static final String TAG = CharacterGridAdapter.class.getSimpleName();;

	/**
	 * Task ids returned by RenderMgr.renderIcon, kept so cancelOperations can abort every task
	 * started.
	 */
	private List<Integer> iconQueue = null;

	private int totalcount;
	/**
	 * Positions still waiting for their background stage; add throws IllegalStateException once
	 * 100 entries are waiting, which is why callers check contains first.
	 */
	private BlockingQueue<Integer> mBgTaskQueue = new ArrayBlockingQueue<Integer>(100);
	private BlockingQueue<Integer> mRenderTaskQueue = new ArrayBlockingQueue<Integer>(100);

	/**
	 * Maps a position to the holder that should receive its bitmap; callbacks look the holder up
	 * here on the UI thread instead of capturing it, so recycled cells are found.
	 */
	private ConcurrentHashMap<Integer, Holder> taskMap = new ConcurrentHashMap<Integer, Holder>();
	private CharacterCache mCache;
	/**
	 * Position whose background task is in flight, or -1 when none; render only starts a new chain
	 * while both markers are -1.
	 */
	private volatile int mCurrentBGPosition = -1;
	private volatile int mCurrentRenderPosition = -1;

	/**
	 * View holder for one cell: the outer frame, the inset icon view, the full-size red selection
	 * view behind it, and the position it currently shows.
	 */
	class Holder {
		FrameLayout layout;
		ImageView view;
		ImageView selectView;
		int position;
	}

	private int mSelectPosition = -1;
	private boolean isClicked = false;
	private boolean isCanceled = false;

	public CharacterGridAdapter(int count) {
		totalcount = count;
		iconQueue = new ArrayList<Integer>();
		mCache = new CharacterCache();
		isCanceled = false;
	}

	public int getCount() {
		return totalcount;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		// Ids run in reverse; with a count of 10, position 0 has id 9.
		return getCount() - position - 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();

			holder.layout = new FrameLayout(CommicApplication.getContext());
			holder.view = new ImageView(CommicApplication.getContext());
			holder.selectView = new ImageView(CommicApplication.getContext());

			// Three cells per row with 10dp taken from each; for example, a 1080px screen where
			// 10dp is 30px gives 330px cells with a 300px icon.
			final int tendp = Util.DensityUtil.dip2px(CommicApplication.getContext(), 10);
			final int width = CommicApplication.ScreenWidth / 3 - tendp;
			final AbsListView.LayoutParams listlayoutParams = new AbsListView.LayoutParams(width, width);

			FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(width, width);
			flp.gravity = Gravity.CENTER;

			FrameLayout.LayoutParams sflp = new FrameLayout.LayoutParams(width - tendp, width - tendp);
			sflp.gravity = Gravity.CENTER;

			holder.layout.setLayoutParams(listlayoutParams);
			holder.view.setLayoutParams(sflp);
			holder.selectView.setLayoutParams(flp);

			holder.view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.view.setAdjustViewBounds(true);

			holder.selectView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.selectView.setAdjustViewBounds(true);
			holder.selectView.setBackgroundColor(CommicApplication.getContext().getResources().getColor(R.color.custom_red));
			// Selection view is added first so it sits behind the smaller icon and only its edge
			// shows.
			holder.layout.addView(holder.selectView);
			holder.layout.addView(holder.view);
			holder.position = position;
			holder.selectView.setVisibility(View.GONE);
			convertView = holder.layout;

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();

		    // A recycled cell now shows another position, so it is re-registered for that position
		    // so pending callbacks can find it.
		    if (holder.position != position) {
		    	holder.position = position;
		    	taskMap.put(position, holder);
		    }
		}

		render(holder, position);

		// Selection is reapplied on every bind because recycled cells keep their old visibility.
		if (mSelectPosition == position) {
			holder.selectView.setVisibility(View.VISIBLE);
		} else {
			holder.selectView.setVisibility(View.GONE);
		}
		return convertView;
	}

	private void getBG(final int index) {
		LogHelper.d(TAG, "getBG index: " + index);

		mCurrentBGPosition = index;

		// Without a registered holder no task starts and the position stays at the head of the
		// background queue.
		final Holder holder = taskMap.get(index);
		if (holder != null) {

			if (holder.position == index) {
				holder.view.setImageBitmap(null);
			}

			// The buffer shrinks with the preview sample size; if that returns 1, sampleSize is 2
			// and the buffer is 200 by 200.
			int sampleSize = RenderMgr.getInstance().getPreviewSampleSize() + 1;
			final Bitmap buffer = air.mobi.xy3d.comics.bitmapmanager.BitmapManager
					.getInstance().getReuseBitmap(
							air.mobi.xy3d.comics.bitmapmanager.BitmapManager.BITMAPTAG.ICON_BUFFER,
							400 / sampleSize,
							400 / sampleSize, Bitmap.Config.ARGB_8888);
			final Bitmap iconBitmap = BitmapManager.getInstance().requestIconBitmap(index);
			int ical = getCount() - index - 1;
			// The true flag selects the background pass, answered by
			// onRenderComicAvatarBackgroundComplete.
			int taskId = RenderMgr.getInstance().renderIcon(
					WePlayerMgr.getUserPlayer(), ical,
					sampleSize, buffer, new IRenderComicCallBack() {

						@Override
						public void onRenderComicAvatarComplete(boolean success) {
						}

						@Override
						public void onRenderComicAvatarBackgroundComplete(final Bitmap bmp) {
							LogHelper.i(CharacterGridAdapter.TAG, "onRenderComicAvatarBackgroundComplete! " + index);
							if (isCanceled) {
								return;
							}

							if (buffer != null) {
								if (iconBitmap != null) {
									Bitmap temBitmap = air.mobi.xy3d.comics.helper.Util.convert8888to565(
											buffer, iconBitmap, "ICON_CACHE" + index);
									// status 1: only the background is ready
									mCache.addBitmapToMemoryCache(String.valueOf(index), temBitmap, 1);
									final Bitmap renderBitmap = temBitmap;

									CommicApplication.getsCurrentActivity()
											.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Holder holder = taskMap.get(index);
													if (holder != null) {
														// Only set the image if the holder was not recycled
														// to another position meanwhile.
														if (holder.position == index) {
															holder.view.setImageBitmap(renderBitmap);
														}
														if (index == 1) {
															notifyDataSetChanged();
														}
														// The entry is usually gone already, since getNextBg
														// drops the head entry that is in flight; removal is
														// then a no-op.
														mBgTaskQueue.remove(index);
														mCurrentBGPosition = -1;
														goNext();
													}
												}
											});

								}
							}
						}

						@Override
						public void onExportComicComplete(String outputPath) {
						}

					}, true);
			iconQueue.add(taskId);
		}
	}

	private void render(Holder holder, int position) {
		LogHelper.w(TAG, "render: " + position);

		String key = String.valueOf(position);
		Bitmap bitmap = mCache.getBitmapFromMemCache(key);
		// Status 1 shows the background now and queues the full render; status 2 is finished and
		// needs nothing more.
		if (bitmap != null) {
			holder.view.setImageBitmap(bitmap);
			int status = mCache.getCacheStatus(key);
			if (status == 1) {
				if (!mRenderTaskQueue.contains(position)) {
					mRenderTaskQueue.add(position);
				}
			} else if (status == 2) {
				return;
			}
		} else {
			holder.view.setImageBitmap(null);
			if (!mBgTaskQueue.contains(position)) {
				mBgTaskQueue.add(position);
			}
			if (!mRenderTaskQueue.contains(position)) {
				mRenderTaskQueue.add(position);
			}
		}

		// Registers the holder if absent, or replaces a different holder, except that an existing
		// entry for position 0 is kept.
		if (!taskMap.containsKey(position)
				|| (taskMap.containsKey(position)
						&& taskMap.get(position) != holder && position != 0)) {
			taskMap.put(position, holder);
		}

		// Starts the chain only when nothing is in flight; for the first cell both queues hold
		// [0], so goNext calls getBG(0).
		if (((mBgTaskQueue.size() <= 1) || (mRenderTaskQueue.size() <= 1))
				&& (mCurrentBGPosition == -1) && (mCurrentRenderPosition == -1)) {
			goNext();
		}
	}

	private void goNext() {
		// Backgrounds always come first, so every visible cell gets a preview before any full
		// render begins.
		if (mBgTaskQueue.size() > 0) {
			getNextBg();
		} else {
			renderNext();
		}
	}

	private void getNextBg() {
		LogHelper.i(TAG, "getNextBg");
		if (mBgTaskQueue.size() >= 1) {

			Integer p = mBgTaskQueue.peek();
			String key = String.valueOf(p);
			Bitmap bitmap = mCache.getBitmapFromMemCache(key);

			// Already cached at any status, so the entry is dropped and the next one tried.
			if (bitmap != null) {
				mBgTaskQueue.remove(p);
				goNext();
				return;
			} else if (mCurrentBGPosition != p.intValue()) {	
				getBG(p);
			} else {
				mBgTaskQueue.remove(p);
			}
		}
	}

	private void renderNext() {
		LogHelper.i(TAG, "renderNext");
		if (mRenderTaskQueue.size() >= 1) {
			Integer p = mRenderTaskQueue.peek();
			String key = String.valueOf(p);
			Bitmap bitmap = mCache.getBitmapFromMemCache(key);
			// The full render needs the status 1 background; a position with no cache entry goes
			// back to the background queue first.
			if (bitmap != null) {
				if (mCache.getCacheStatus(key) == 1) {
					if (mCurrentRenderPosition != p.intValue()) {
						renderIcon(mRenderTaskQueue.peek());
					} else {
						mRenderTaskQueue.remove(p);
					}
				} else if (mCache.getCacheStatus(key) == 2) {
					mRenderTaskQueue.remove(p);
					goNext();
				}
			} else {
				mBgTaskQueue.add(p);
				goNext();
			}
		}
	}

	private void renderIcon(final int position) {
		LogHelper.d(TAG, "render icon position: " + position);

		mCurrentRenderPosition = position;

		final Holder holder = taskMap.get(position);
		if (holder != null) {
			int sampleSize = RenderMgr.getInstance().getPreviewSampleSize() + 1;
			final Bitmap buffer = air.mobi.xy3d.comics.bitmapmanager.BitmapManager
					.getInstance().getReuseBitmap(
							air.mobi.xy3d.comics.bitmapmanager.BitmapManager.BITMAPTAG.ICON_BUFFER,
							400 / sampleSize,
							400 / sampleSize, Bitmap.Config.ARGB_8888);
			// The render only starts when a target bitmap is available; otherwise the position
			// stays queued and the in-flight marker stays set.
			final Bitmap nBitmap = CharacterCache.getNewBitmap();

			if (nBitmap != null) {
				int ical = getCount() - position - 1;
				int taskId = RenderMgr.getInstance().renderIcon(
						WePlayerMgr.getUserPlayer(), ical, sampleSize,
						buffer, new IRenderComicCallBack() {

							@Override
							public void onRenderComicAvatarBackgroundComplete(
									final Bitmap bmp) {
							}

							@Override
							public void onRenderComicAvatarComplete(boolean success) {
								LogHelper.w(TAG, "onRenderComicAvatarComplete! " + position);

								if (isCanceled) {
									return;
								}

								if (buffer != null) {
									if (nBitmap != null) {
										Bitmap temBitmap = air.mobi.xy3d.comics.helper.Util
												.convert8888to565(buffer,
														nBitmap, "ICON_CACHE"
																+ position);
										final Bitmap renderBitmap = temBitmap;

										// status 2: the icon is fully rendered
										mCache.addBitmapToMemoryCache(
												String.valueOf(position),
												temBitmap,
												2);
										CommicApplication.getsCurrentActivity()
												.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														Holder holder = (Holder) taskMap
																.get(position);
														if (holder != null) {
															if (holder.position == position) {
																holder.view.setImageBitmap(renderBitmap);
															}
															if (position == 1) {
																notifyDataSetChanged();
															}
															// Removes the mapping only if it still points to
															// this holder, so a holder registered for the
															// position since then is kept.
															taskMap.remove(position, holder);
															mRenderTaskQueue.remove(position);
															mCurrentRenderPosition = -1;
															goNext();
														}
													}
												});
									}
								}
							}

							@Override
							public void onExportComicComplete(String outputPath) {
							}
						}, false);
				iconQueue.add(taskId);
			}
		}
	}

	/**
	 * Sets the flag first so callbacks still arriving return without touching the cleared cache or
	 * map.
	 */
	public void cancelOperations() {
		isCanceled = true;

		mCache.clean();
		mBgTaskQueue.clear();
		taskMap.clear();

		for (Integer taskId : iconQueue) {
			RenderMgr.getInstance().abortRenderComic(taskId);
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		isClicked  = true;
		if (CommicApplication.isInCountDownTimer()) {
			CommicApplication.addProcess(CommicApplication.getContext()
				.getResources().getString(R.string.click)
				+ CommicApplication.getContext().getResources()
				.getString(R.string.portrait) + position);
		}
		// The red border is drawn in getView, so the data-set change redraws both old and new
		// selection.
		mSelectPosition = position;

		notifyDataSetChanged();
	}

	public int getSelectPosition() {
		// Converts back to render index; with a count of 10, selection 2 gives 7, and no selection
		// (-1) gives 10.
		return getCount() - mSelectPosition - 1;
	}

	public boolean isClicked() {
		return isClicked;
	}

}
