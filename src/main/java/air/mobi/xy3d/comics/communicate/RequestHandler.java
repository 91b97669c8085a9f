/*
 * Runs one background worker thread that executes requests in priority order. handlerRequest skips
 * any request already served from the bitmap buffer, queues a new id at low priority, and raises
 * an id that is still queued to high priority. The run loop takes a task, looks up its request by
 * id, then executes or finishes it and drops the id from both maps. dispose ends the loop, and
 * release then clears all state.
 */
package air.mobi.xy3d.comics.communicate;

import air.mobi.xy3d.comics.log.LogHelper;

import android.annotation.SuppressLint;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.PriorityBlockingQueue;

@SuppressLint("UseSparseArrays")
public class RequestHandler extends Thread implements ISquareListener {
	private static final String TAG = RequestHandler.class.getSimpleName();
	/**
	 * Holds only id/priority tasks; the request objects live in mRequestMap under the same id.
	 */
	private BlockingQueue<RequestTask> mRequestQueue = new PriorityBlockingQueue<RequestTask>();
	/**
	 * Keeps the exact queued task instance per id, because RequestTask does not override equals
	 * and queue removal needs that same object.
	 */
	private ConcurrentHashMap<Integer, RequestTask> mPriorityMap = new ConcurrentHashMap<Integer, RequestTask>();
	private ConcurrentHashMap<Integer, IRequest> mRequestMap = new ConcurrentHashMap<Integer, IRequest>();
	private CopyOnWriteArrayList<Integer> mCurrentRequests = new CopyOnWriteArrayList<Integer>();
	private volatile boolean mFlag = false;

	public void handlerRequest(IRequest request) {

		request.setDataInterface(BitmapController.getInstance().getCurrentBuffer());

		if (request.preExecute()) {
			return;
		}

		int id = request.generateId();
		boolean flag = mRequestMap.get(id) != null ? true : false;

		if (flag) {
			LogHelper.w(TAG, "add priority request: " + request.getLog());
			request.checkRequest(false);
			RequestTask requestTask = mPriorityMap.get(id);
			// A priority change takes effect only by removing the task and adding it again; remove
			// fails once the worker has taken the task, so no bump happens then.
			if (requestTask != null && mRequestQueue.remove(requestTask)) {
				requestTask.mPriority = RequestTask.PRIORITY_HIGH;
				mRequestQueue.add(requestTask);
			}
		} else {
			request.checkRequest(true);
			mRequestMap.put(id, request);
			RequestTask requestTask = new RequestTask();
			requestTask.mId = id;
			requestTask.mPriority = RequestTask.PRIORITY_LOW;
			mPriorityMap.put(id, requestTask);
			mRequestQueue.add(requestTask);
		}

	}

	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

		// dispose sets the flag and interrupts a blocked take; the interrupt lands in the catch,
		// and the loop then exits.
		while (!mFlag) {
			try {
				RequestTask requestTask = mRequestQueue.take();
				Integer key = requestTask.mId;
				IRequest request = mRequestMap.get(key);
				if (request == null) {
					removeKey(key);
					continue;
				}

				if (request.isCancle()) {
					request.finish();
					removeKey(key);
					continue;
				}

				request.execute();

				removeKey(key);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

		release();

	}

	private void removeKey(int key) {
		mRequestMap.remove(key);
		mPriorityMap.remove(key);
	}

	public void dispose() {
		mFlag = true;
		interrupt();
	}

	private void release() {
		mRequestQueue.clear();
		mRequestMap.clear();
		mPriorityMap.clear();
	}

	public class RequestTask implements Comparable<RequestTask> {
		public int mId;
		public int mPriority;
		public static final int PRIORITY_LOW = 1;
		public static final int PRIORITY_HIGH = 2;

		@Override
		public int compareTo(RequestTask another) {
			// The order is reversed so PRIORITY_HIGH (2) sorts ahead of PRIORITY_LOW (1) at the
			// head of the queue.
			return mPriority < another.mPriority ? 1 : mPriority > another.mPriority ? -1 : 0;
		}

	}

}
