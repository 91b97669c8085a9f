/*
 * Keeps a process-wide record of which comic thumbnails hold which slots in a shared pool of
 * reusable bitmap slots, plus a cache of inflated comic item layouts. A refresh cycle runs
 * refreshComics, which moves the current id-to-slot maps into the "previous" maps, and then
 * addComicBitmap, which rebuilds the current maps: ids that already had a slot keep it and new ids
 * take free slots. The isUse flag and mStandard each pick one half of the pool. Layout views are
 * cached under "selection_subComicId" keys, which getInfo splits back into numbers.
 * mCurrentRefreshViews tracks which of those keys are still being refreshed.
 */
package air.mobi.xy3d.comics.view.custom;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.bitmapmanager.BitmapManager;
import air.mobi.xy3d.comics.data.IItem;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.render.RenderMgr;
import air.mobi.xy3d.comics.view.adapter.ViewHolder;

import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ComicViewMgr {
	private final static String TAG = ComicViewMgr.class.getSimpleName();

	/**
	 * Created lazily by getInstance, which is synchronized so two threads cannot each build an
	 * instance.
	 */
	private static ComicViewMgr instance = null;

	private volatile int mCurrentSelect = 0;

	private int mStandard;

	private ComicViewMgr() {
	}

	public static synchronized ComicViewMgr getInstance() {
		if (instance == null)
			instance = new ComicViewMgr();
		return instance;
	}

	/**
	 * Picks which half of the slot pool new thumbnails go to. Callers compare their own flag
	 * against it, and setInUse flips it.
	 */
	private volatile boolean isUse = true;

	private ConcurrentHashMap<Integer, WeakReference<View>> mComicViewTable = new ConcurrentHashMap<Integer, WeakReference<View>>();
	private ConcurrentHashMap<Integer, WeakReference<View>> mComicPreViewTable = new ConcurrentHashMap<Integer, WeakReference<View>>();

	private ConcurrentHashMap<Integer, Integer> mComicBitmapTable = new ConcurrentHashMap<Integer, Integer>(); // for cartoonid
																													// and
																													// thumb
																													// array
																													// index
	private ConcurrentHashMap<Integer, Integer> mComicPreBitmapTable = new ConcurrentHashMap<Integer, Integer>();

	public synchronized void setInUse() {
		this.isUse = !isUse;
	}

	/**
	 * Both branches return the same map, because the boolean overloads ignore their flag. The
	 * RenderMgr tag and selection check only pick which overload is called.
	 */
	public synchronized ConcurrentHashMap<Integer, WeakReference<View>> getmComicViewTable(int nextSelect) {
		if (RenderMgr.getInstance().isChangeTag() && nextSelect != mCurrentSelect) {
			return getmComicViewTable(false);
		} else
			return getmComicViewTable(true);
	}

	public synchronized ConcurrentHashMap<Integer, WeakReference<View>> getmComicPreViewTable(int nextSelect) {
		if (RenderMgr.getInstance().isChangeTag() && nextSelect != mCurrentSelect)
			return getmComicPreViewTable(false);
		else
			return getmComicPreViewTable(true);
	}

	public synchronized ConcurrentHashMap<Integer, Integer> getmComicBitmapTable(int nextSelect) {
		if (RenderMgr.getInstance().isChangeTag() && nextSelect != mCurrentSelect)
			return getmComicBitmapTable(false);
		else
			return getmComicBitmapTable(true);
	}

	public synchronized ConcurrentHashMap<Integer, Integer> getmComicPreBitmapTable(int nextSelect) {
		if (RenderMgr.getInstance().isChangeTag() && nextSelect != mCurrentSelect)
			return getmComicPreBitmapTable(false);
		else
			return getmComicPreBitmapTable(true);
	}

	/**
	 * Returns the single current view table whatever useMain is. The same holds for the three
	 * overloads below.
	 */
	private synchronized ConcurrentHashMap<Integer, WeakReference<View>> getmComicViewTable(boolean useMain) {
		ConcurrentHashMap<Integer, WeakReference<View>> target = mComicViewTable;
		return target;
	}

	private synchronized ConcurrentHashMap<Integer, WeakReference<View>> getmComicPreViewTable(boolean useMain) {
		ConcurrentHashMap<Integer, WeakReference<View>> target = mComicPreViewTable;
		return target;
	}

	private synchronized ConcurrentHashMap<Integer, Integer> getmComicBitmapTable(boolean useMain) {
		ConcurrentHashMap<Integer, Integer> target = mComicBitmapTable;
		return target;
	}

	private synchronized ConcurrentHashMap<Integer, Integer> getmComicPreBitmapTable(boolean useMain) {
		ConcurrentHashMap<Integer, Integer> target = mComicPreBitmapTable;
		return target;
	}

	/**
	 * Returns the id's existing slot. Otherwise, when useMain is false and b is true, it derives a
	 * slot in one half of the pool; else it returns -1. With a half-count of 4 and start 5,
	 * matching flags give 5%4+4 = 5 and differing flags give 1. The start++ changes only the local
	 * copy.
	 */
	public synchronized int getComicBitmapIndex(int id, int tag, boolean useMain, int start, boolean b, boolean isUse) {
		ConcurrentHashMap<Integer, Integer> t = this.getInstance().getmComicBitmapTable(tag);
		int target = -1;
		if (t.containsKey(id)) {
			target = t.get(id);
		} else if (!useMain && b) {
			if (isUse == this.isUse) {
				target = start++ % (BitmapManager.COMIC_THUMB_REUSE_COUNT / 2) + (BitmapManager.COMIC_THUMB_REUSE_COUNT / 2);
			} else {
				target = start++ % (BitmapManager.COMIC_THUMB_REUSE_COUNT / 2);
			}
		}
		return target;
	}

	/**
	 * Builds a free list of every slot index, then makes two passes over the inclusive range
	 * start..end. The passes must run in this order so that slots kept from the previous round
	 * leave the free list before any are handed to new ids. Each index in the range must be valid
	 * for mComicList.
	 */
	public synchronized void addComicBitmap(int start, int end, int nextSelect, List<IItem> mComicList, boolean mShown) {
		ArrayList<Integer> indexList = new ArrayList<Integer>();
		for (int i = 0; i < BitmapManager.COMIC_THUMB_REUSE_COUNT; i++) {
			indexList.add(i);
		}

		for (int i = start; i <= end; i++) {
			fillComicBitmapTable(indexList, i, true, mComicList, mShown, nextSelect);
		}

		for (int i = start; i <= end; i++) {
			fillComicBitmapTable(indexList, i, false, mComicList, mShown, nextSelect);
		}

		// The render cleanup runs only for the selection that is on screen. It gets a snapshot of
		// the keys, not the live map.
		if (nextSelect == mCurrentSelect)
			RenderMgr.getInstance().checkClearRenderComic(getAllComicBitmapTableKeySets());
	}

	protected synchronized void fillComicBitmapTable(ArrayList<Integer> renderBitmapIndex, int cartoonIdIndex, boolean useMain,
			List<IItem> mComicList, boolean mShown, int nextSelect) {
		IItem info = mComicList.get(cartoonIdIndex);
		if (info != null) {
			int cartoonId = info.getId();
			// First pass: an id that had a slot before the refresh keeps it, and that slot is
			// taken out of the free list. Casting to Integer makes remove delete by value, not by
			// position.
			if (useMain && getmComicPreBitmapTable(nextSelect).containsKey(cartoonId)) {
				int index = getmComicPreBitmapTable(nextSelect).get(cartoonId);
				renderBitmapIndex.remove((Integer) index);
				getmComicBitmapTable(nextSelect).put(cartoonId, index);
				RenderMgr.getInstance().addRenderComic(cartoonId);
			} else if (!useMain && !getmComicPreBitmapTable(nextSelect).containsKey(cartoonId) && renderBitmapIndex.size() > 0) {
				int target;
				if (mShown == isUse) {
					target = BitmapManager.COMIC_THUMB_REUSE_COUNT / 2;
				} else
					target = 0;
				if (target < renderBitmapIndex.size()) {
					int index = renderBitmapIndex.get(target);
					renderBitmapIndex.remove(target);
					getmComicBitmapTable(nextSelect).put(cartoonId, index);
					RenderMgr.getInstance().addRenderComic(cartoonId);
				}
			}
		}
	}

	/**
	 * Copies the keys into a new HashSet so that later changes to the table do not show through to
	 * the caller.
	 */
	private Set<Integer> getAllComicBitmapTableKeySets() {
		Set<Integer> reuseKeys = mComicBitmapTable.keySet();
		Set<Integer> renderKeys = new HashSet<Integer>();
		renderKeys.addAll(reuseKeys);
		return renderKeys;
	}

	public void reset(int nextSelect) {
		getmComicPreBitmapTable(nextSelect).clear();
		getmComicBitmapTable(nextSelect).clear();
		getmComicPreViewTable(nextSelect).clear();
		getmComicViewTable(nextSelect).clear();
	}

	/**
	 * Moves current into previous and leaves current empty. Call this before addComicBitmap so
	 * that existing ids can be matched against the previous maps.
	 */
	public synchronized void refreshComics(int nextSelect) {
		getmComicPreViewTable(nextSelect).clear();
		getmComicPreViewTable(nextSelect).putAll(getmComicViewTable(nextSelect));
		getmComicViewTable(nextSelect).clear();

		getmComicPreBitmapTable(nextSelect).clear();
		getmComicPreBitmapTable(nextSelect).putAll(getmComicBitmapTable(nextSelect));
		getmComicBitmapTable(nextSelect).clear();
	}

	private Map<String, View> mComicView = new ConcurrentHashMap<String, View>();

	/**
	 * With preCreate, a fresh layout is always inflated and never cached. Otherwise one view per
	 * key is cached. Each cached view is marked as having transient state, which asks adapter
	 * views not to recycle it.
	 */
	public View requireComicLayout(int subComicId, int selectionIndex, View view, boolean preCreate) {
		String key = selectionIndex + "_" + subComicId;
		View target;
		if (preCreate || !mComicView.containsKey(key)) {
			target = LayoutInflater.from(CommicApplication.getContext()).inflate(R.layout.list_sub_item, null);
			target.setDrawingCacheEnabled(false);
			if (!preCreate) {
				ViewCompat.setHasTransientState(target, true);
				mComicView.put(key, target);
			}
		} else {
			target = mComicView.get(key);
		}
		return target;
	}

	public List<View> getComicLayout(int selectionIndex) {
		List<View> result = new ArrayList<View>();
		Set<String> temp = mComicView.keySet();
		for (String key : temp) {
			// Matches on the selection part of the key. For example, "2_105" belongs to selection
			// 2.
			if (selectionIndex == getInfo(key)[0]) {
				result.add(mComicView.get(key));
			}
		}
		return result;
	}

	/**
	 * Switches between the lower half and the upper half of the slot pool.
	 */
	public void selectChanged() {
		if (mStandard == 0)
			mStandard = BitmapManager.COMIC_THUMB_REUSE_COUNT / 2;
		else
			mStandard = 0;
	}

	public int requireBitmapIndex(int start) {
		// Wraps start into one half of the pool and shifts it by mStandard. With a half-count of
		// 4, mStandard 4 and start 6, this gives 6%4+4 = 6.
		int index = (start++ % (BitmapManager.COMIC_THUMB_REUSE_COUNT / 2)) + mStandard;
		return index;
	}

	private List<String> mCurrentRefreshViews = new CopyOnWriteArrayList<String>();

	/**
	 * Merges the new keys in without duplicates. Then, for each key whose view has a tag, it scans
	 * the list: a match keeps the key. If the scan reaches the last element without a match, the
	 * key is dropped only when that last element shares its selection index. An empty list drops
	 * nothing. The tag must be a ViewHolder or the cast throws.
	 */
	public void addRenderList(List<String> list) {
		listCopy(mCurrentRefreshViews, list);
		// CopyOnWriteArrayList iterates over a snapshot, so removing keys inside the loop does not
		// disturb it.
		for (String key : mCurrentRefreshViews) {
			int[] targetIndex = getInfo(key);
			View v = mComicView.get(key);
			if (v != null && v.getTag() != null) {
				Object h = v.getTag();
				ViewHolder comicHolder = (ViewHolder) h;
				for (int i = 0; i < list.size(); i++) {
					if (key.equalsIgnoreCase(list.get(i))) {
						break;
					} else if (i == list.size() - 1) {
						int[] resultView = getInfo(list.get(i));
						if (targetIndex[0] == resultView[0]) {
							mCurrentRefreshViews.remove(key);
						}
					}
				}
			}
		}
	}

	/**
	 * Splits a key on "_" into ints, so "2_105" gives [2, 105]. A part that does not parse stays 0
	 * and is logged.
	 */
	private int[] getInfo(String key) {
		String[] strs = key.split("_");
		int[] temp = new int[strs.length];
		for (int i = 0; i < strs.length; i++) {
			try {
				temp[i] = Integer.valueOf(strs[i]);
			} catch (NumberFormatException e) {
				LogHelper.e(TAG, "transfer int array error: " + key);
				e.printStackTrace();
			}
		}
		return temp;
	}

	/**
	 * Appends only the strings target lacks, keeping their order.
	 */
	private void listCopy(List<String> target, List<String> source) {
		for (String s : source) {
			if (!target.contains(s))
				target.add(s);
		}
	}

	/**
	 * Drops tracked keys from other selections, but only those whose cached view exists and has a
	 * tag.
	 */
	public void clearSelection(int selectionIndex) {
		for (String key : mCurrentRefreshViews) {
			if (selectionIndex != getInfo(key)[0]) {
				View v = mComicView.get(key);
				if (v != null && v.getTag() != null) {
					Object h = v.getTag();
					ViewHolder targetHolder = (ViewHolder) h;
					mCurrentRefreshViews.remove(key);
				}
			}
		}
	}

	public int getmCurrentSelect() {
		return mCurrentSelect;
	}

	public void setmCurrentSelect(int mCurrentSelect) {
		this.mCurrentSelect = mCurrentSelect;
	}

	/**
	 * Clears slot indices in one half of the pool, picked by isUse. View tables lose the entry
	 * keyed by each index. ConcurrentHashMap.contains tests values, so a bitmap table loses only
	 * the first id mapped to that index.
	 */
	public void clearPreState() {
		int temp;
		if (!isUse) {
			temp = BitmapManager.COMIC_THUMB_REUSE_COUNT / 2;
		} else {
			temp = 0;
		}
		for (int i = temp; i < temp + BitmapManager.COMIC_THUMB_REUSE_COUNT / 2; i++) {
			mComicViewTable.remove(i);
			mComicPreViewTable.remove(i);
			if (mComicBitmapTable.contains(i)) {
				for (int k : mComicBitmapTable.keySet()) {
					if (mComicBitmapTable.get(k).intValue() == i) {
						mComicBitmapTable.remove(k);
						break;
					}
				}
			}
			if (mComicPreBitmapTable.contains(i)) {
				for (int k : mComicPreBitmapTable.keySet()) {
					if (mComicPreBitmapTable.get(k).intValue() == i) {
						mComicPreBitmapTable.remove(k);
						break;
					}
				}
			}
		}
	}
}
