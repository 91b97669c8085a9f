/*
 * Process-wide cache of media items keyed by media id, created lazily by a synchronized
 * getInstance. Every read and write locks on the backing SparseArray, because SparseArray is not
 * thread-safe.
 */
package air.mobi.xy3d.comics.communicate;

import android.util.SparseArray;

import java.util.concurrent.CopyOnWriteArrayList;

public class MediaDataManager {
	private static MediaDataManager mManager;
	SparseArray<MediaItemWrapper> mData = new SparseArray<MediaItemWrapper>();

	private MediaDataManager() {
	}

	public synchronized static MediaDataManager getInstance() {
		if (mManager == null) {
			mManager = new MediaDataManager();
		}
		return mManager;
	}

	public void addList(CopyOnWriteArrayList<MediaItemWrapper> instances) {
		synchronized (mData) {
			for (MediaItemWrapper item : instances) {
				String type = item.getDataType();
				// Only items whose type is "image" are stored. A media id that is already present
				// is overwritten by the newer item.
				if (type.equals("image")) {
					mData.put(item.getmMediaPopularData().getMedia_id(), item);
				}
				else if (type.equals("album")) {

				}
			}
		}
	}

	public void add(MediaItemWrapper media) {
		synchronized (mData) {
			mData.put(media.getmMediaPopularData().getMedia_id(), media);
		}
	}

	public MediaItemWrapper getMedia(int id) {
		synchronized (mData) {
			// Returns null when no item has this id.
			return mData.get(id);
		}
	}

}
