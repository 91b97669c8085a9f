/*
 * Worker thread that queues Qiniu file uploads as UploadTask instances, each started with a delay
 * of -1L.
 */
package air.mobi.xy3d.comics.api;

import air.mobi.xy3d.comics.create.task.BaseThread;
import air.mobi.xy3d.comics.helper.Util;

import com.android.volley.Response;

public class UploadResourceThread extends BaseThread{
	
	private static final String TAG = UploadResourceThread.class.getSimpleName(); 
	
	public UploadResourceThread(String taskName, Util.MYTHREAD_PRIORITY priority) {
		super(taskName, priority);
	}
	
	/**
	 * The short form does not pause downloads and attaches no success listener, loading dialog or
	 * share path.
	 */
	public int startQiniuUpload(String filePath, String key, String token) {
		return startTask(new UploadTask(filePath, key, token, false), -1L);
	}
	
	public int startQiniuUpload(String filePath, String key, String token, 
			boolean pauseDownload, Response.Listener<String[]> success, int mLoadingDialogTicket, String mSharePath, boolean hasFinished) {
		return startTask(new UploadTask(filePath, key, token, pauseDownload, success, mLoadingDialogTicket, mSharePath, hasFinished), -1L);
	}

}
