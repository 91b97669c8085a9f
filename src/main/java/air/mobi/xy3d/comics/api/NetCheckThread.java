/*
 * Worker thread that queues network probe tasks after a delay and can drop probes still queued,
 * which WeNetCheckMgr does before a forced check.
 */
package air.mobi.xy3d.comics.api;

import air.mobi.xy3d.comics.create.task.BaseTask;
import air.mobi.xy3d.comics.create.task.BaseThread;
import air.mobi.xy3d.comics.helper.Util;

public class NetCheckThread extends BaseThread{
	
	private static final String TAG = NetCheckThread.class.getSimpleName(); 
	
	public NetCheckThread(String taskName, Util.MYTHREAD_PRIORITY priority) {
		super(taskName, priority);
	}
	
	public int startNetCheck(int delay) {
		return startTask(new NetCheckTask(false), delay);
	}

	/**
	 * Removes only NetCheckTask entries from mTaskMap and leaves other tasks queued.
	 */
	public void removeAllNetCheckTask(){
		for(int taskID : mTaskMap.keySet()){
			BaseTask task = mTaskMap.get(taskID);
			if(task instanceof NetCheckTask){
				removeTask(task);
			}
		}
	}
	

}
