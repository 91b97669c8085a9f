package com.android.volley;

import air.mobi.xy3d.comics.create.task.BaseTask;
import air.mobi.xy3d.comics.create.task.BaseThread;
import air.mobi.xy3d.comics.helper.Util;

/**
 * Worker thread on which download bookkeeping tasks run one at a time, off the main thread.
 */
public class ResponseThread extends BaseThread {

	public ResponseThread(String name, Util.MYTHREAD_PRIORITY priority) {
		super(name, priority);
	}

	@Override
	public int startTask(BaseTask task, long delayMS) {
		return super.startTask(task, delayMS);
	}
}
