/*
 * Sends avatar data to the server through WeServerAPI and queues avatar and comic files for Qiniu
 * on one UploadResourceThread. Server calls only report failure, as UPLOAD_AVATAR_FAIL events
 * carrying the user or avatar model; their success listeners are empty. Finished Qiniu tasks come
 * back through onTaskFinished, which recognises avatar files by path suffix. For the temporary
 * no-face folder, it waits until both the json and png tasks have finished before posting
 * UPLOAD_AVATAR_FOR_FRIENDS_SUCCESS_ALL.
 */
package air.mobi.xy3d.comics.api;

import air.mobi.xy3d.comics.create.task.BaseTask;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.UploadEventMsg;
import air.mobi.xy3d.comics.helper.FileHelper;
import air.mobi.xy3d.comics.helper.Util;
import air.mobi.xy3d.comics.model.WeModelAvatar;
import air.mobi.xy3d.comics.model.WeModelSnsUser;
import air.mobi.xy3d.comics.player.Player;
import air.mobi.xy3d.comics.player.WePlayerMgr;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class WeUploadMgr implements BaseTask.BaseTaskFinished{
	
	// Temporary avatar folder used when uploading an avatar without a face
	private static final String MY_PATH = "nienienofacetemp";

	private static WeUploadMgr inst;

	private UploadResourceThread mThread;
	/**
	 * Toggle shared by check(): it is true once exactly one file of the json/png pair for the
	 * no-face folder has finished.
	 */
	private boolean uploadone = false;
	
	private WeUploadMgr(){
		mThread = new UploadResourceThread("UploadResourceThread", Util.MYTHREAD_PRIORITY.OTHER);
		mThread.start();
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one manager and one thread.
	 */
	public synchronized static WeUploadMgr getInst(){
		if(inst == null){
			inst = new WeUploadMgr();
		}
		return inst;
	}
	
	/**
	 * Reads avatar.json and avatar.png from the MY_PATH folder and uploads them as a friend
	 * avatar, using the player's SNS name, platform and id.
	 */
	public void uploadAvatarDataForNoFace(Player mPlayer){
		final WeModelSnsUser user = mPlayer.getSnsInfo();
		String token = WePlayerMgr.getUserData().getToken();
		String nickname = user.getName();
		String jsonPath = FileHelper.getInstance().getUserAvatarPath(MY_PATH) + "/avatar.json";
		String pngPath = FileHelper.getInstance().getUserAvatarPath(MY_PATH) + "/avatar.png";
		String social_type = user.getPlatform();
		String social_uid = user.getIdx();
		WeServerAPI.uploadFriendAvatarPath(jsonPath, pngPath, nickname,
				token, social_type,social_uid,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {	
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(new UploadEventMsg(EventID.UPLOAD_AVATAR_FAIL, "", user));
					}
				});
	}
	
	public void uploadAvatarData(final Player mPlayer, boolean isForFriend){
		final WeModelAvatar avatarModel = mPlayer.getAvatarModel();
		String nickname = mPlayer.getName();
		String token = WePlayerMgr.getUserData().getToken();
		
		// Own avatars live under the main ID. Friend avatars live under the main and sub IDs and
		// also need the social type, found among the user's friends by account ID, and the
		// friend's SNS id of that type.
		if(!isForFriend) {
			String jsonPath = FileHelper.getInstance().getUserAvatarPath(""+avatarModel.getMainID()) + "/avatar.json";
			String pngPath = FileHelper.getInstance().getUserAvatarPath(""+avatarModel.getMainID()) + "/avatar.png";
			
			WeServerAPI.uploadAvatarPath(jsonPath, pngPath, nickname,
					token, 
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {	
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							EventBus.getDefault().post(new UploadEventMsg(EventID.UPLOAD_AVATAR_FAIL, "", avatarModel));
						}
					});
		} else {
			String jsonPath = FileHelper.getInstance().getUserAvatarPath(""+avatarModel.getMainID(), ""+avatarModel.getSubID()) + "/avatar.json";
			String pngPath = FileHelper.getInstance().getUserAvatarPath(""+avatarModel.getMainID(), ""+avatarModel.getSubID()) + "/avatar.png";
			String social_type = WePlayerMgr.getUserPlayer().getFriendsTypeByAccountID(mPlayer.getAccountId());
			String social_uid = mPlayer.getSnsIDByType(social_type);
			
			WeServerAPI.uploadFriendAvatarPath(jsonPath, pngPath, nickname,
					token, social_type, social_uid,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {	
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							EventBus.getDefault().post(new UploadEventMsg(EventID.UPLOAD_AVATAR_FAIL, "", avatarModel));
						}
					});
		}
	}
	
	public void uploadAvatarToQiNiu(String path, String tokenJson, String tokenPng, 
			String jsonPath, String pngPath) {
		// Keys are the path prefix plus the file name; for example, path "u/1/" gives
		// "u/1/avatar.json" and "u/1/avatar.png".
		mThread.startQiniuUpload(FileHelper.getInstance().getRealPath(jsonPath), path + "avatar.json", tokenJson);
		mThread.startQiniuUpload(FileHelper.getInstance().getRealPath(pngPath), path + "avatar.png", tokenPng);
		mThread.setTaskFinishHandler(this);
	}
	
	public void uploadComicToQiNiu(String key, String token, String filePath, Response.Listener<String[]> success, int mLoadingDialogTicket, String mSharePath, boolean hasFinished) {
		// Comic uploads pause downloads while running and carry the success listener, dialog
		// ticket and share path through to UploadTask.
		mThread.startQiniuUpload(filePath, key, token, true, success, mLoadingDialogTicket, mSharePath, hasFinished);
	}

	@Override
	public void onTaskFinished(BaseTask task) {
		UploadTask tt = (UploadTask) task;
		// The json task triggers UPLOAD_AVATAR_SUCCESS, with info "forfriend" when it came from
		// the MY_PATH folder and empty otherwise.
		if(tt.getFilePath().endsWith("avatar.json")) {
			String info = "";
			
			if(tt.getFilePath().contains(MY_PATH)) {
				info = "forfriend";
				check();
			}

			EventBus.getDefault().post(new UploadEventMsg(EventID.UPLOAD_AVATAR_SUCCESS, info, null));
		}

		if(tt.getFilePath().endsWith("avatar.png")) {		
			if(tt.getFilePath().contains(MY_PATH)) {
				check();
			}
		}
	}
	
	/**
	 * Counts two calls: the first sets uploadone, and the second posts the all-done event and
	 * clears it. The json and png uploads can therefore finish in either order.
	 */
	private void check(){
        if (uploadone) {
            EventBus.getDefault().post(new UploadEventMsg(EventID.UPLOAD_AVATAR_FOR_FRIENDS_SUCCESS_ALL, "forfriend", null));
            uploadone = false;
        } else {
            uploadone = true;
        }
    }

}
