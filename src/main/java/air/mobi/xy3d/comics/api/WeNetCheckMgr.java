/*
 * Singleton that owns the network probe thread and decides when a new probe may start. Forced
 * requests replace any queued probe; others wait until the previous one has finished. A request
 * made before the configuration is ready is remembered and replayed once by notifyCheckNet.
 */
package air.mobi.xy3d.comics.api;

import air.mobi.xy3d.comics.create.task.BaseTask;
import air.mobi.xy3d.comics.file.WeFileManager;
import air.mobi.xy3d.comics.helper.Util;

public class WeNetCheckMgr implements BaseTask.BaseTaskFinished {

	private static WeNetCheckMgr inst;

	private NetCheckThread mThread;
	private boolean uploadone = false;

	/**
	 * Starts false, so before any probe has finished only a forced netCheck starts one.
	 */
	public static boolean isTaskFinished;
	private boolean isNeedCheckNet;

	private WeNetCheckMgr() {
		mThread = new NetCheckThread("NetCheckThread", Util.MYTHREAD_PRIORITY.OTHER);
		mThread.setTaskFinishHandler(this);
		mThread.start();
	}

	public static WeNetCheckMgr getInst() {
		if (inst == null) {
			inst = new WeNetCheckMgr();
		}
		return inst;
	}

	public void netCheck(int delay, boolean force) {
		if(!WeFileManager.getInstance().getconfig().isConfigPrepared()){
			isNeedCheckNet=true;
			return;
		}
		synchronized(this){
			if (force) {
				mThread.removeAllNetCheckTask();
				mThread.startNetCheck(delay);
				isTaskFinished = false;
			}else if (isTaskFinished) {
				mThread.startNetCheck(delay);
				isTaskFinished = false;
			} 
		}
	}
	
	public void notifyCheckNet(){
		if(isNeedCheckNet){
			isNeedCheckNet=false;
			// The replayed request is forced, so it runs even if no probe has finished yet.
			netCheck(-1, true);
		}
	}

	

	@Override
	public void onTaskFinished(BaseTask task) {
		isTaskFinished = true;
		NetCheckTask tt = (NetCheckTask) task;
	}
}
