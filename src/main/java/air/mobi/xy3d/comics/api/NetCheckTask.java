/*
 * Runs one network probe against the server and turns the reply into a NETWORK_OK or NETWORK_BAD
 * event on the default EventBus. After each probe it asks WeNetCheckMgr to schedule the next one
 * while the app is in the foreground. Probes therefore keep repeating as a loop through the
 * manager's thread.
 */
package air.mobi.xy3d.comics.api;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.create.task.BaseTask;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.EventMsg;
import air.mobi.xy3d.comics.helper.Util;
import air.mobi.xy3d.comics.log.LogHelper;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

class NetCheckTask extends BaseTask {

	private boolean pauseNetCheck;
		
	private int retryCount;
	
	public NetCheckTask(boolean pauseNetCheck){
		this.pauseNetCheck = pauseNetCheck;

		
		if(pauseNetCheck){
			mPriority = 1;
		}
		
	}
	
	@Override
	public boolean runTask() {
	
		WeServerAPI.netCheck(
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// Finishing comes first because WeNetCheckMgr.netCheck with force false
						// starts a task only when isTaskFinished is true, and the manager's
						// onTaskFinished is what sets it.
						taskFinished();
						try {

							LogHelper.i("Volley onResponse", response.toString());
	
							int result = response.getInt("result");
							String ret = response.getString("ret");
							
							// Only ret equal to "nienie" together with result 0 counts as healthy.
							// A missing field throws into the catch, which reports NETWORK_BAD.
							if ("nienie".equals(ret) && 0 == result) {
								EventBus.getDefault().post(new EventMsg(EventID.NETWORK_OK, ""));
							} else {
								EventBus.getDefault().post(new EventMsg(EventID.NETWORK_BAD, ""));
							}

						} catch (Exception e) {
							LogHelper.e("Volley Exception", e.toString());
									EventBus.getDefault().post(new EventMsg(EventID.NETWORK_BAD, ""));
						}
						if (!CommicApplication.getisAppInBackground()) {
							WeNetCheckMgr.getInst().netCheck(10000, false);
						}

					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						LogHelper.e("Volley ErrorResponse", error.toString());
						
						taskFinished();
						EventBus.getDefault().post(new EventMsg(EventID.NETWORK_BAD, ""));
						if (Util.isNetworkOpen(CommicApplication.getContext()) && !CommicApplication.getisAppInBackground()) {
							// Retries sooner on Wi-Fi (3000 ms) than otherwise (10000 ms), and not
							// at all when no network is open.
							WeNetCheckMgr.getInst().netCheck(Util.isWifi(CommicApplication.getContext()) ? 3000 : 10000, false);
						}

					}
				}
			);
		
		return false;
	}
	
	@Override
	public synchronized boolean doAbort() {
		return super.doAbort();
	};

}
