/*
 * Uploads one local file to Qiniu storage under a given key and token, with a 15-second watchdog
 * Timer running alongside. When pauseDownload is set, downloads are paused before the upload and
 * resumed on completion or abort, and the outcome is reported to analytics. The completion handler
 * cancels the watchdog, then either passes the result to the success listener or, on failure,
 * sends message 1 to the handler, which dismisses the loading dialog and shows a toast. The
 * watchdog sends the same message if it fires first, and every completion ends with taskFinished.
 */
package air.mobi.xy3d.comics.api;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.create.task.BaseTask;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.sns.SnsMgr;
import air.mobi.xy3d.comics.util.LoadingDialog;
import air.mobi.xy3d.comics.view.MainViewHolder;
import air.mobi.xy3d.comics.volley.model.DownloadWrapper;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

class UploadTask extends BaseTask {

	private String filePath;
	private String key;
	private String token;
	private boolean pauseDownload;
	private int retryCount;
	// 记录上传的接口
	private UploadManager uploadManager;
	private Timer timer;
	private Response.Listener<String[]> success;
	private int mLoadingDialogTicket;
	private String mSharePath;
	private boolean hasFinished;
	
	/**
	 * Built with the default constructor, the handler delivers to the Looper of the thread that
	 * creates the task, so the dialog and toast work runs on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			LogHelper.i(TAG, "msg:" + msg);
			if (msg.what == 1) {
				LogHelper.i(TAG, "in handler:" + mLoadingDialogTicket);
				LoadingDialog.dismiss(mLoadingDialogTicket);
				// hasFinished decides whether a failure also clears the upload state in
				// MainViewHolder and SnsMgr.
				if(hasFinished) {
					MainViewHolder.getInstance().updateUploadStatus(false);
					SnsMgr.inst().setUpload(false);
				}
				
				Toast.makeText(CommicApplication.getContext(), R.string.upload_fail, Toast.LENGTH_SHORT).show();
				
			}
		};
	};
	
	private static final String TAG = UploadTask.class.getSimpleName();
	
	public UploadTask(String filePath, String key, String token, boolean pauseDownload) {
		this.filePath = filePath;
		this.key = key;
		this.token = token;
		this.pauseDownload = pauseDownload;
		
		if(pauseDownload){
			// Uploads that pause downloads get mPriority 1; others keep the BaseTask default.
			mPriority = 1;
		}
		
		retryCount = 3;
	}
	
	public UploadTask(String filePath, String key, String token, boolean pauseDownload, Response.Listener<String[]> success, int mLoadingDialogTicket, String mSharePath, boolean hasFinished) {
		this.filePath = filePath;
		this.key = key;
		this.token = token;
		this.pauseDownload = pauseDownload;
		this.success = success;
		this.mLoadingDialogTicket = mLoadingDialogTicket;
		this.mSharePath = mSharePath;
		this.hasFinished = hasFinished;
		
		if(pauseDownload){
			mPriority = 1;
		}
		
		retryCount = 3;
	}
	
	@Override
	public boolean runTask() {
		
		if(pauseDownload){
			DownloadWrapper.getInstance().pause();
		}		
		UploadResource();	
		return false;
	}
	
	/**
	 * Read by the UpCancellationSignal passed to the upload. It is set when the completion handler
	 * cancels the watchdog.
	 */
	public boolean isCancelled = false;
	// 实现上传回调接口
		private UpCompletionHandler upCompletionHandler = new UpCompletionHandler() {
			@Override
			public void complete(String paramString,
					ResponseInfo responseInfo,
					JSONObject paramJSONObject) {
				LogHelper.i(TAG, "paramString:" + paramString + "  paramJSONObject:" + paramJSONObject);
				LogHelper.i(TAG, "UploadResource " + filePath + " " + responseInfo);
				// The analytics events carry the file path, plus the error reason on failure.
				if(pauseDownload){
					DownloadWrapper.getInstance().resume();
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("filePath", filePath);
					if(responseInfo.isOK()) {
						MobclickAgent.onEvent(CommicApplication.getContext(), "shareUploadSuccess", map);
					} else {
						map.put("reason", responseInfo.error);
						MobclickAgent.onEvent(CommicApplication.getContext(), "shareUploadFail", map);
					}
				}
					if (responseInfo.isOK()) {
						LogHelper.i(TAG, "if ok");
						if(timer != null) { 
							timer.cancel();
							isCancelled = true;
						}
						if (CommicApplication.isInCountDownTimer())
							CommicApplication.addProcess(CommicApplication
									.getContext().getResources()
									.getString(R.string.upload_qiniu_sucess)
									+ " " + filePath);
						if(success != null) {
							// The listener gets a two-element array: the key passed to complete,
							// then the share path.
							String[] s = new String[]{paramString,mSharePath};
							success.onResponse(s);
						}
					} else {
						LogHelper.i(TAG, "if ok  else:" +timer);
						
						if(timer != null) { 
							timer.cancel();
							isCancelled = true;
							LogHelper.i(TAG, "if ok  else  timer:" +timer);
							// Uptime 0 is already past, so message 1 is delivered as soon as the
							// handler's queue reaches it.
							handler.sendEmptyMessageAtTime(1, 0);
						}
						if (CommicApplication.isInCountDownTimer())
							CommicApplication.addProcess(CommicApplication
									.getContext().getResources()
									.getString(R.string.upload_qiniu_fail)
									+ " " + filePath);
						
					}	
					taskFinished();
			}

		};
	private void UploadResource() {
		Configuration config = new Configuration.Builder()
		.connectTimeout(5) // 链接超时
		.responseTimeout(10) // 服务器响应超时
		.build();
		uploadManager = new UploadManager(config);
		timer = new Timer();
		uploadManager.put(filePath, key, token, upCompletionHandler, new UploadOptions(null, null, false, null, new UpCancellationSignal() {

			@Override
			public boolean isCancelled() {
				return isCancelled;
			}
		}));
		Log.i("Lwe", "startUpload");
		LogHelper.i(TAG, "isCancelled:" +isCancelled);
		// Timer.schedule throws IllegalStateException on a cancelled timer. A completion that has
		// already run has cancelled the timer and set isCancelled, so scheduling is skipped in
		// that case.
		if(isCancelled) return;
		// After 15000 ms without a completion, the watchdog cancels itself and reports failure
		// through message 1.
		timer.schedule(new TimerTask() {	
		@Override
		public void run() {
			retryCount = 0;
			timer.cancel();
			handler.sendEmptyMessageAtTime(1, 0);
		}
	}, 15000);
	}
	
	@Override
	public synchronized boolean doAbort() {
		
		if(pauseDownload){
			DownloadWrapper.getInstance().resume();
		} 
		if(timer != null) {
			timer.cancel();
		}
		
		return super.doAbort();
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	
}
