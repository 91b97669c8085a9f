/*
 * Decodes and caches bitmaps through a single lazily created manager. getBitmap first checks a
 * size-bounded LRU cache, then an unbounded table, and decodes bytes from ResourceUtil only on a
 * miss. Icon, bubble and expression paths go into the LRU cache, which recycles the bitmaps it
 * evicts. Other paths are stored in the table only while the current activity is a CreateActivity
 * or EditActivity. clear recycles both stores and the two forbid bitmaps. A temp bitmap and a list
 * of loading bitmaps are released by their own calls.
 */
package air.mobi.xy3d.comics.create.view.controller;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.CreateActivity;
import air.mobi.xy3d.comics.EditActivity;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.log.LogHelper;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class ResourceBitmapMgr {
	private static final String TAG = ResourceBitmapMgr.class.getSimpleName();

	LruCache<String, Bitmap> mIconBitmapCache;
	private Hashtable<String, Bitmap> mBitmapTable = new Hashtable<String, Bitmap>();
	private Bitmap mForbid1;
	private Bitmap mForbid2;
	private Bitmap mTempBitmap;

	/**
	 * Per-app heap limit in megabytes, reported by ActivityManager.
	 */
	final int memClass = ((ActivityManager) CommicApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
	int cacheSize;

	private List<Bitmap> mLoadingResource = new ArrayList<Bitmap>();

	static ResourceBitmapMgr instance;

	public static synchronized ResourceBitmapMgr getInstance() {
		if (null == instance) {
			instance = new ResourceBitmapMgr();
		}
		return instance;
	}

	private ResourceBitmapMgr() {
		LogHelper.d(TAG, "memClass: " + memClass);
		// The budget is memClass/25 units, capped at 8 MB. For memClass 128: 128/25 is 5, not over
		// 8, so cacheSize = 1048576*128/25 = 5368709. For memClass 256: 256/25 is 10, over 8, so
		// 8388608.
		if ((memClass / 25) > 8) {
			cacheSize = 8 * 1024 * 1024;
		} else {
			cacheSize = 1024 * 1024 * memClass / 25;
		}
		LogHelper.d(TAG, "cacheSize: " + cacheSize);
		mIconBitmapCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Counts pixels, not bytes, so cacheSize limits the total pixel count across
				// cached bitmaps.
				return (value.getHeight() * value.getWidth());
			}

			@Override
			protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
				LogHelper.w(TAG, "entryRemoved: " + evicted);
				super.entryRemoved(evicted, key, oldValue, newValue);
				// Only evictions recycle the bitmap, including those from evictAll in clear.
				// remove and replacing puts leave it intact, which is harmless for the
				// already-recycled entries getBitmap removes.
				if (evicted) {
					if (null != oldValue && !oldValue.isRecycled()) {
						LogHelper.w(TAG, "remove bitmap " + oldValue.toString());
						oldValue.recycle();
					}
				}
			}
		};
	}

	public Bitmap getBitmap(String url, BitmapFactory.Options opts) {
		LogHelper.d(TAG, "load bitmap path: " + url + " mIconBitmapCache.get(path) != null: " + (mIconBitmapCache.get(url) != null) + " mBitmapTable.get(path) != null: " + (mBitmapTable.get(url) != null));
		// A recycled hit is dropped so lookup falls through to the table and then to a fresh
		// decode.
		Bitmap bitmap = mIconBitmapCache.get(url);
		if (null != bitmap) {
			if (!bitmap.isRecycled()) {
				return bitmap;
			} else {
				mIconBitmapCache.remove(url);
			}
		}
		bitmap = mBitmapTable.get(url);
		if (null != bitmap) {
			if (!bitmap.isRecycled()) {
				return bitmap;
			} else {
				mBitmapTable.remove(url);
			}
		}

		// These settings overwrite fields in the caller's options object before decoding.
		opts.inDither = false;
		opts.inPurgeable = true;
		opts.inInputShareable = true;
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

		byte[] bytes = ResourceUtil.getLDBResource(url);
		// A missing resource yields null, unlike a failed decode, which yields a placeholder
		// below.
		if (null == bytes) {
			LogHelper.w(TAG, "null == bytes ");
			return null;
		}
		Bitmap b = null;
		try {
			b = BitmapFactory.decodeStream(new ByteArrayInputStream(bytes), null, opts);
		} catch (Throwable e) {
			// decoding failed (typically out of memory): collect, wait and retry once
			System.gc();
			try {
				Thread.sleep(800);
			} catch (InterruptedException e1) {

			}
			b = BitmapFactory.decodeStream(new ByteArrayInputStream(bytes), null, opts);
		}

		if (null != b && !b.isRecycled()) {
			// Path prefix decides the store: these shared small images go to the bounded cache.
			if (url.startsWith("builder/icons/") || url.startsWith("ComicImgs/bubble/") || url.startsWith("expression/")) {
				mIconBitmapCache.put(url, b);
			} else {
				Activity curr = CommicApplication.getsCurrentActivity();
				// Outside these two activities the bitmap is returned uncached, so the next call
				// decodes again.
				if (curr instanceof CreateActivity || curr instanceof EditActivity) {
					mBitmapTable.put(url, b);
				}
			}
			LogHelper.w(TAG, "cache size: " + mIconBitmapCache.size());
			return b;
		} else {
			// A 1x1 bitmap keeps callers from receiving null when decoding produced nothing
			// usable.
			return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		}

	}

	public void clear() {
		LogHelper.e(TAG, "clear!");
		mIconBitmapCache.evictAll();

		Set<String> keys = mBitmapTable.keySet();
		for (String key : keys) {
			Bitmap b = mBitmapTable.get(key);
			if (null != b && !b.isRecycled()) {
				b.recycle();
			}
		}
		mBitmapTable.clear();
		if (null != mForbid1 && !mForbid1.isRecycled()) {
			mForbid1.recycle();
			mForbid1 = null;
		}
		if (null != mForbid2 && !mForbid2.isRecycled()) {
			mForbid2.recycle();
			mForbid2 = null;
		}
		System.gc();
	}

	public Bitmap getForbid1() {
		if (null == mForbid1 || mForbid1.isRecycled()) {
			mForbid1 = ResourceUtil.getBitmapByDpi("builder/icons/Build/forbid2.png");
		}
		return mForbid1;
	}

	public Bitmap getForbid2() {
		if (null == mForbid2 || mForbid2.isRecycled()) {
			// Unlike getForbid1, this loads a packaged drawable rather than a dpi-selected asset
			// path. Both reload lazily after clear recycles them.
			mForbid2 = BitmapFactory.decodeResource(CommicApplication.getContext().getResources(), R.drawable.forbid2);
		}
		return mForbid2;
	}

	public Bitmap getmTempBitmap() {
		return mTempBitmap;
	}

	public void setmTempBitmap(Bitmap mTempBitmap) {
		// Any previous temp bitmap is recycled before the new one is stored.
		clearTempBitmap();
		this.mTempBitmap = mTempBitmap;
	}

	public void clearTempBitmap() {
		if (null != mTempBitmap && !mTempBitmap.isRecycled()) {
			mTempBitmap.recycle();
			mTempBitmap = null;
		}
	}

	public void addLoadingResource(Bitmap bitmap) {
		mLoadingResource.add(bitmap);
	}

	public void clearLoadingResource() {
		for (Bitmap bitmap : mLoadingResource) {
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		mLoadingResource.clear();
		System.gc();
	}
}
