/*
 * Works out which resources need downloading, requests them, and finishes the update once the last
 * download reports back. check runs calculateSizeToUpdate on an AsyncTask. That method compares
 * Temp/indexnew.json with the versions and md5s in the database, fills mUpdateItems and
 * updateVersion, records the batch through ComicsDBMgr, and then CHECK_UPDATE_COMPLETE is posted.
 * updateDB, called after that, asks DownloadWrapper for each item. Each success or failure event
 * removes its id, and when none remain the staged rows are either copied into place or deleted.
 */
package air.mobi.xy3d.comics.db;

import air.mobi.xy3d.comics.event.DownloadResourceEventMsg;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.SplashUIEvent;
import air.mobi.xy3d.comics.event.UIEventMsg;
import air.mobi.xy3d.comics.file.WeFileManager;
import air.mobi.xy3d.comics.helper.FileHelper;
import air.mobi.xy3d.comics.helper.SharedSettingUtil;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.volley.model.DownloadWrapper;

import android.os.AsyncTask;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ComicsDBUpdateMgr {
	private final String TAG = ComicsDBUpdateMgr.class.getSimpleName();


	/**
	 * Guards mUpdateItems between the loop in updateDB and the removals in getUpdateCount, so no
	 * item is removed while requests are still being sent.
	 */
	private  Object lock ;
	private volatile int mCount;// 更新的文件个数
	private volatile int mTotalSize;

	/**
	 * Pending downloads, each a map with keys idx, ver and md5; entries are removed as download
	 * events arrive.
	 */
	private ArrayList<HashMap<String, String>> mUpdateItems;
	/**
	 * Resource id mapped to the version stored before the update. It is passed to copyTempTable
	 * and deleteTempFile, which use only its keys.
	 */
	private Map<String, String> updateVersion;
	private volatile int mCompleteCount;
	/**
	 * Set by any failed download or failed copy, and not reset anywhere in this class.
	 */
	private boolean mIsError;

	public ComicsDBUpdateMgr() {
		lock = new Object();
		mCount = 0;
		mTotalSize = 0;
		mUpdateItems = new ArrayList<HashMap<String, String>>();
		updateVersion = new HashMap<String, String>();

		mCompleteCount = 0;
		mIsError = false;

		EventBus.getDefault().register(this);
	}

	/**
	 * Sends one request per item with its new version and posts an LDB_UPDATEUI event after each
	 * request.
	 */
	public void updateDB() {

		synchronized (lock) {
			int i = 0;
			for ( HashMap<String, String> item : mUpdateItems) {
				String idString = item.get("idx");
				int ver = Integer.parseInt(item.get("ver"));
				DownloadWrapper.getInstance().requestResource(idString, ver);
				i++;
				if( i == mCount){
					LogHelper.e(TAG, "i: " +i + " send request download complete!");
				}
				EventBus.getDefault().post(new SplashUIEvent(EventID.LDB_UPDATEUI, "", 0));
			}
		}


	}

	public int getCount() {
		return mCount;
	}

	public int getCompleteCount() {
		return mCompleteCount;
	}

	public int getTotalSize() {
		return mTotalSize;
	}

	public void check() {
		CheckUpdateTask task = new CheckUpdateTask();
		task.execute();
	}

	/**
	 * Each entry of the new index needs string fields ver, md5 and size. An entry is queued when
	 * its new version is greater than the stored one, where a missing stored version counts as -1,
	 * and when either no md5 is stored or the new md5 does not end with the stored one. For
	 * example, new ver 3 with nothing stored is queued and its size added to the total, while new
	 * ver 3 over a stored 3 is skipped.
	 */
	private void calculateSizeToUpdate() {
		int totalSize = 0;
		int count = 0;
		
        String jsonStr = FileHelper.getInstance().getFile("Temp" + File.separator + "indexnew.json");
        // An empty index is only logged. Parsing it then throws JSONException, so nothing is
        // queued and both totals end at 0.
        if(TextUtils.isEmpty(jsonStr)){
           LogHelper.w(TAG, "the compare indexnew.json is null!");
        }
        
		try {// 新的索引文件
			LinkedHashMap<String, Integer> verOfFileNew = new LinkedHashMap<String, Integer>();
			LinkedHashMap<String, String> md5OfFileNew = new LinkedHashMap<String, String>();
			LinkedHashMap<String, Integer> sizeOfFileNew = new LinkedHashMap<String, Integer>();
			JSONObject jsObject = new JSONObject(jsonStr);
			Iterator<String> iter = jsObject.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				JSONObject json = jsObject.getJSONObject(key);
				int ver = Integer.valueOf(json.getString("ver"));
				verOfFileNew.put(key, ver);
				String md5 = json.getString("md5");
				md5OfFileNew.put(key, md5);
				int size = Integer.valueOf(json.getString("size"));
				sizeOfFileNew.put(key, size);
			}

			// 从数据库获取的文件信息
			ArrayList<Object> verAndmd5 = ComicsDBMgr.getInstance().getAllVerMd5();
			LinkedHashMap<String, Integer> verOfFileOld = (LinkedHashMap<String, Integer>) verAndmd5
					.get(0);
			LinkedHashMap<String, String> md5OfFileOld = (LinkedHashMap<String, String>) verAndmd5
					.get(1);

			Iterator<String> iter1 = verOfFileNew.keySet().iterator();
			Integer intVer = 0;
			while (iter1.hasNext()) {
				String key = iter1.next();
				intVer = verOfFileNew.get(key);// new ver
				Integer intVerOld = verOfFileOld.get(key);// old ver

				if (intVerOld == null) {
					intVerOld = -1;
				}
				if (intVer > intVerOld) {// 需要更新
					String newMd5 = md5OfFileNew.get(key);
					String oldMd5 = md5OfFileOld.get(key);
					if (oldMd5 == null || !newMd5.endsWith(oldMd5))// md5不相等
					{
						int size = sizeOfFileNew.get(key);
						totalSize += size;
						count++;
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("idx", key);
						map.put("ver", String.valueOf(intVer));
						map.put("md5", newMd5);// 最新的MD5
						mUpdateItems.add(map);
						updateVersion.put(key, String.valueOf(intVerOld));// 保存原来的版本
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mCount = count;
		mTotalSize = totalSize;
		// Runs even when parsing failed, recording whatever mUpdateItems holds.
		ComicsDBMgr.getInstance().writeUpdateIndex(mUpdateItems);
		LogHelper.d(TAG, "total size: " + totalSize);
		LogHelper.d(TAG, "total number: " + count);
	}


	public boolean writeTempFile() {
      return true;
    }

	public boolean updateError() {
		return mIsError;
	}

	/**
	 * Called by EventBus on a background thread. getUpdateCount removes the event's id and returns
	 * how many remain, so with mCount 5 and 2 left, mCompleteCount becomes 3. When the last
	 * download finishes, an earlier failure deletes the staged rows. Otherwise copyTempTable moves
	 * them into place, and on success the config's version and time version are saved and
	 * updateVersion is emptied.
	 */
	public void onEventBackgroundThread(DownloadResourceEventMsg event) {
		if (event.id == EventID.DOWNLOAD_RESOURCE_SUCCESS) {
			int i = getUpdateCount(event.msg);
			mCompleteCount = mCount - i;
			if (i == 0) {
				if (mIsError) {
					ComicsDBMgr.getInstance().deleteTempFile(updateVersion);
				} else {
					LogHelper.i(TAG, "update complete write batch!!!");
					boolean iswrite = ComicsDBMgr.getInstance().copyTempTable(updateVersion);
					if(!iswrite)
					{
						mIsError = true;
					}else
					{
					    SharedSettingUtil.setInt("resource_version", WeFileManager.getInstance().getconfig().getVersion());
			            SharedSettingUtil.setString("resource_timeVersion", WeFileManager.getInstance().getconfig().getTimeVersion());
						updateVersion.clear();
					}
					// Can only be true here when copyTempTable has just failed, since this branch
					// began with mIsError false.
					if (mIsError) {
						ComicsDBMgr.getInstance().deleteTempFile(updateVersion);
					} 
				}
			}

			EventBus.getDefault().post(
					new SplashUIEvent(EventID.LDB_UPDATEUI, "", mCompleteCount));
		} else if (event.id == EventID.DOWNLOAD_RESOURCE_FAIL) {
			// A failure still counts as progress, so the last event, whether success or failure,
			// triggers the cleanup.
			mIsError = true;
			int i = getUpdateCount(event.msg);
			mCompleteCount = mCount - i;
			if (i == 0) {
				ComicsDBMgr.getInstance().deleteTempFile(updateVersion);
			}
			
			EventBus.getDefault().post(new SplashUIEvent(EventID.LDB_UPDATEUI, "", mCompleteCount));
		}
	}

	/**
	 * Holds both this instance's monitor and lock. The removal inside the for-each is followed by
	 * break, so the iterator is not used after the change. An unknown id removes nothing and just
	 * reports the current size.
	 */
	private synchronized int getUpdateCount(String id)
	{
		synchronized (lock) {
			for ( HashMap<String, String> item : mUpdateItems) {
				String idString = item.get("idx");
				if(idString.equalsIgnoreCase(id)){
					mUpdateItems.remove(item);
					break;
				}
			}
		}
		
		return mUpdateItems.size();
	}
	public void release() {
		EventBus.getDefault().unregister(this);
	}

	// 主要检查需要更新哪些文件
	class CheckUpdateTask extends AsyncTask<Void, Integer, Boolean> {

		/**
		 * Runs calculateSizeToUpdate off the main thread and returns null; onPostExecute then
		 * posts CHECK_UPDATE_COMPLETE whatever the check found.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {

			calculateSizeToUpdate();

			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			EventBus.getDefault()
					.post(new UIEventMsg(
							EventID.CHECK_UPDATE_COMPLETE,
                            "app check update complete", 6));
		}
	}
}
