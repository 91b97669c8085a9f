/*
 * Runs item-loading work for the avatar editor on one background LoadItemThread, which is created
 * on first use and reused for every later request. Tab requests and selection-wrapper requests are
 * matched by name to a task-start method. The token that method returns is kept so cancelRequest
 * can abort the most recent task. mLock guards the thread field, the token and the fetching and
 * canceling flags, which a new request sets and cancelRequest reads; release quits the thread.
 */
package air.mobi.xy3d.comics.create.view.controller;

import air.mobi.xy3d.comics.create.task.LoadItemThread;
import air.mobi.xy3d.comics.create.view.data.SelectItemWrapper;
import air.mobi.xy3d.comics.create.view.data.TabItem;
import air.mobi.xy3d.comics.data.AvatarData;
import air.mobi.xy3d.comics.helper.Util;

import android.os.Handler;

public class LocalContentMgr {
	private static final String TAG = LocalContentMgr.class.getSimpleName();

	private AvatarData avatarData;
	private Handler mHandler;
	private LoadItemThread mLoadItemThread;
	/**
	 * Set by each request that starts a task; with mIsCanceling it decides whether cancelRequest
	 * sends an abort.
	 */
	private volatile boolean mIsFetching = false;
	private volatile boolean mIsCanceling = false;
	/**
	 * Token of the most recently started task, -1 before any request; each new request overwrites
	 * it, so only the latest task can be aborted.
	 */
	private int mCurrentTaskToken = -1;
	private Object mLock = new Object();

	public LocalContentMgr(Handler handler) {
		mHandler = handler; 
	}

	/**
	 * A tab named "cloth" (any letter case) starts the cloth wrapper task; every other tab starts
	 * a resource task for that tab. Every path returns false.
	 */
	public boolean requestResource(TabItem tabItem) {
		synchronized (mLock) {
			// Created lazily and started once; mHandler is handed to the thread along with each
			// task it runs.
			if (mLoadItemThread == null) {
				mLoadItemThread = new LoadItemThread("LoadItemThread",Util.MYTHREAD_PRIORITY.LOAD, mHandler);
				mLoadItemThread.start();
			}
			if (tabItem.getName().equalsIgnoreCase("cloth")) {
				mCurrentTaskToken = mLoadItemThread.startClothWrapperTask();
			} else {
				mCurrentTaskToken = mLoadItemThread.startResTask(tabItem);
			}
			mIsFetching = true;
			mIsCanceling = false;
			return false;
		}
	}

	/**
	 * "ClothType" starts a cloth item task, while "HairLength" and "HairType" both start a hair
	 * item task. Any other name returns at once and leaves the token and flags unchanged, so an
	 * earlier task can still be cancelled.
	 */
	public boolean requestWrapperItemResource(SelectItemWrapper wrapper) {
		synchronized (mLock) {
			if (mLoadItemThread == null) {
				mLoadItemThread = new LoadItemThread("LoadItemThread",Util.MYTHREAD_PRIORITY.LOAD, mHandler);
				mLoadItemThread.start();
			}
			if (wrapper.getPngName().equalsIgnoreCase("ClothType")) {
				mCurrentTaskToken = mLoadItemThread.startClothItemTask(wrapper);
			} else if (wrapper.getPngName().equalsIgnoreCase("HairLength")) {
				mCurrentTaskToken = mLoadItemThread.startHairItemTask(wrapper);
			} else if (wrapper.getPngName().equalsIgnoreCase("HairType")) {
				mCurrentTaskToken = mLoadItemThread.startHairItemTask(wrapper);
			} else {
				return false;
			}
			mIsFetching = true;
			mIsCanceling = false;
			return false;
		}
	}

	/**
	 * Returns abortTask's result for the first cancel of an active request, false when nothing is
	 * fetching and no cancel is pending, and true for repeat calls.
	 */
	public boolean cancelRequest() {
		synchronized (mLock) {
			// Only one abort is sent per request: once mIsCanceling is set, later calls return true
			// without calling abortTask again until the next request.
			if (mLoadItemThread != null && mIsFetching && !mIsCanceling) {
				mIsCanceling = true;
				return mLoadItemThread.abortTask(mCurrentTaskToken);
			} else if (!mIsCanceling) {
				return false;
			}
			return true;
		}
	}

	public AvatarData getAvatarData() {
		return avatarData;
	}

	/**
	 * Quits the loader thread if one was created; unlike the request methods, this does not take
	 * mLock.
	 */
	public void release() {
		if (mLoadItemThread != null) {
			mLoadItemThread.quit();
		}

	}

	

}
