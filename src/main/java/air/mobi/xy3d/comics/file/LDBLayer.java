/*
 * Keeps resources in two LevelDB stores and updates them as a singleton. The data store under
 * Atlas/ldb holds each resource under keys "<name>:con", "<name>:ver" and "<name>:md5". A
 * separately downloaded index store lists the target versions, md5s and sizes.
 * calculateSizeToUpdate compares the two stores, fills the pending list and the totals, and must
 * run before updateDB, which requests a download for each pending item. Downloaded bytes are
 * staged in the index store by writeOneResource. The EventBus results then shrink the pending
 * list, and when it empties every staged resource is copied into the data store in one WriteBatch.
 */
package air.mobi.xy3d.comics.file;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.event.DownloadResourceEventMsg;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.UpdateResourceEventMsg;
import air.mobi.xy3d.comics.helper.FileHelper;
import air.mobi.xy3d.comics.helper.SharedSettingUtil;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.volley.model.DownloadRequest;
import air.mobi.xy3d.comics.volley.model.DownloadWrapper;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.litl.leveldb.DB;
import com.litl.leveldb.Iterator;
import com.litl.leveldb.WriteBatch;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LDBLayer implements FileConstans{
	static final String LOG_TAG = LDBLayer.class.getSimpleName();

	private boolean enabled = true;
	private static LDBLayer instance;
	private DB dataDB;
	private DB indexDB;
	private File ldbDir;
	private Boolean validCache = null;
	
	/**
	 * One map per resource to fetch, with keys "idx", "ver" and "md5". calculateSizeToUpdate adds
	 * to it, updateDB walks it and removePending shrinks it, all under lock.
	 */
	private ArrayList<HashMap<String, String>> pendingResources = new ArrayList<HashMap<String, String>>();
	private int retryCount = 0;
	/**
	 * Number of items queued by calculateSizeToUpdate; completeCount is derived as this minus the
	 * items still pending.
	 */
	private int totalCount = 0;
	/**
	 * Volatile because it is written on the EventBus background thread and read through
	 * getCompleteCount from other threads.
	 */
	private volatile int completeCount = 0;
	private Handler handler;
	private Object lock = new Object();
	/**
	 * Maps full "<name>:ver" keys to target versions so writeOneResource can stage the version
	 * next to the content; it is cleared after a successful commit.
	 */
	private Map<String,String> versionMap = new HashMap<String, String>();
	/**
	 * Set by any failed download and never reset in this class.
	 */
	private boolean updateFailed  =false;

	/**
	 * Registering with EventBus is what routes DownloadResourceEventMsg to
	 * onEventBackgroundThread.
	 */
	private LDBLayer() {
		openDataDB();
		EventBus.getDefault().register(this);
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Lazy singleton that also reopens the data store after closeLDBWhenEnterBackground; dataDB
	 * can still be null if opening fails.
	 */
	public synchronized static LDBLayer getInstance() {
		if (instance == null) {
			instance = new LDBLayer();
		}
		if (instance.dataDB == null) {
			instance.openDataDB();
		}
		return instance;
	}

	/**
	 * Reads content under "<path>:con", so "img/a.png" becomes the key "img/a.png:con". Returns
	 * null when the data store cannot be opened.
	 */
	public byte[] loadFile(String path) {
		String key = path + ":con";
		byte[] realKey = toUtf8Bytes(key);
		if (realKey == null || dataDB == null) {
			if (dataDB == null) {
				openDataDB();
			}
			if (dataDB == null)
				return null;
		}
		return dataDB.get(realKey);
	}

	@SuppressLint("UseValueOf")
	public HashMap<String, Integer> calculateSizeToUpdate() {

		HashMap<String, Integer> result = new HashMap<String, Integer>();
		

		Integer totalSize = new Integer(0);
		Integer totalNumber = new Integer(0);

		// The index store is opened from Temp/indexldb if it is not already open; writeOneResource
		// relies on it being open afterwards.
		if (indexDB == null) {
			String tempLdbDir = FileHelper.getInstance().getStorageDirectory()+File.separator+"Temp";
			File indexldbDir = new File(tempLdbDir, "indexldb");
			indexDB = new DB(indexldbDir);
			indexDB.open();
		}

		Iterator iter = indexDB.iterator();
		try {
			iter.seekToFirst();

			while (iter.isValid()) {
				byte[] byteKey = iter.getKey();

				String key = new String(byteKey, "UTF-8");
				// A key without a colon throws here, and the catch below turns that into an early
				// end of the scan, keeping the totals gathered so far.
				String[] keyNameArray = key.split(":");
				if (keyNameArray[1].equals("ver") == false) {

				} else {
					byte[] byteIndexVersion = indexDB.get(byteKey);
					String strIndexVersion = new String(byteIndexVersion,
							"UTF-8");

					// A resource missing from the data store counts as version "0", so any
					// positive index version makes it a candidate.
					byte[] byteVersion = dataDB.get(byteKey);
					String strVersion;
					if (byteVersion != null) {
						strVersion = new String(byteVersion, "UTF-8");
					} else {
						strVersion = "0";
					}

					if (strVersion.equalsIgnoreCase(strIndexVersion) == false) {
						LogHelper.v(LOG_TAG, key
										+ " mdb: "
										+ strVersion
										+ " indexdb: "
										+ strIndexVersion);
					}

					// Versions are compared as decimal integers, e.g. index "5" against data "3"
					// makes it a candidate. A non-numeric version throws and ends the scan.
					Integer indexVersion = new Integer(strIndexVersion);
					Integer version = new Integer(strVersion);
					if (indexVersion.intValue() > version.intValue()) {

						boolean shouldAdd = false;

						byte[] indexMd5Byte = indexDB.get(toUtf8Bytes(keyNameArray[0] + ":md5"));
						byte[] md5Byte = dataDB.get(toUtf8Bytes(keyNameArray[0] + ":md5"));
						// The item is queued only when either md5 is missing or the two differ. A
						// newer version number with identical content is skipped.
						if (indexMd5Byte == null
								|| md5Byte == null
								|| (new String(indexDB.get(toUtf8Bytes(keyNameArray[0] + ":md5")), "UTF-8")
										.equals(new String(dataDB.get(toUtf8Bytes(keyNameArray[0] + ":md5")), "UTF-8")) == false)) {
							shouldAdd = true;
						}

						if (shouldAdd) {
							String checkUpdate = "NO";
							
							byte[] md5UpgradedByte = indexDB.get(toUtf8Bytes(keyNameArray[0] + ":upgraded"));
							if (md5UpgradedByte != null) {
								checkUpdate = new String(indexDB.get(toUtf8Bytes(keyNameArray[0] + ":upgraded")),"UTF-8");								
							}
							
							// "YES" means writeOneResource already staged these bytes, so the item
							// is neither downloaded again nor counted.
							if (!checkUpdate.equals("YES")) {
								// queue resource for download
								Integer size = new Integer(new String(indexDB.get(toUtf8Bytes(keyNameArray[0] + ":size")), "UTF-8"));
								totalSize = new Integer(totalSize + size);
								totalNumber = new Integer(totalNumber + 1);
								
								String strMd5 = new String(indexDB.get(toUtf8Bytes(keyNameArray[0] + ":md5")), "UTF-8");

								HashMap<String, String> item = new HashMap<String, String>();
								item.put("idx", keyNameArray[0]);
								item.put("ver", strIndexVersion);
								item.put("md5", strMd5);
								pendingResources.add(item);
								
								versionMap.put(key,strIndexVersion);
							}
						}
					}
				}

				iter.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			iter.close();
		}
		totalCount = totalNumber;

		result.put("totalSize", totalSize);
		result.put("totalNumber", totalNumber);
		return result;
	}

	/**
	 * Holds lock for the whole loop, so removePending on the event thread waits until every
	 * request is issued and the list is never modified mid-iteration. Each request also sends
	 * Handler message what 2 with arg1 0.
	 */
	public void updateDB() {

		synchronized (lock) {
			int i = 0;
			for (HashMap<String, String> item : pendingResources) {
				String idx = item.get("idx");
				int ver = Integer.parseInt(item.get("ver"));

				// download resources
				DownloadWrapper.getInstance().requestResource(idx , ver);

				i++;
				
				if(i == totalCount) 
				{
					LogHelper.e(LOG_TAG, "i: " + i + " send request download complete!");
				}
				
				if (handler != null) {
					Message msg = handler.obtainMessage(2 , 0 , -1);
					handler.sendMessage(msg);
				}
			}
		}
	}

	/**
	 * Removes the first item whose idx matches ignoring case and returns how many remain; an
	 * unknown name removes nothing.
	 */
	private synchronized int removePending(String filename) {
		synchronized (lock) {
			for (HashMap<String, String> item : pendingResources) {
				String idx = item.get("idx");
				if (idx.equalsIgnoreCase(filename)) {
					pendingResources.remove(item);
					// Breaking right after the removal is required, because continuing a for-each
					// over a modified ArrayList throws.
					break;
				}
			}
		}
		return pendingResources.size();
	}
	
	public int getCompleteCount()
	{
		return completeCount;
	}
	
	public int getCount()
	{
		return totalCount;
	}
	
	public boolean updateError()
	{
		return updateFailed;
	}
	
	/**
	 * Strips anything after "?", so "a/b.png?v=3" stages bytes under "a/b.png:con" in the index
	 * store and marks "a/b.png:upgraded" as YES. It needs indexDB open and returns true whenever
	 * it does not throw.
	 */
	public boolean writeOneResource(String filename, byte[] filebyte)
	{
				
		byte[] newFileKey = toUtf8Bytes( filename.split("\\?")[0] + ":con");

		indexDB.put(newFileKey, filebyte);
		
		String newFileUpgradedKey = filename.split("\\?")[0] + ":upgraded";
		
		byte[] newFileUpgraded = toUtf8Bytes("YES");

		indexDB.put(toUtf8Bytes(newFileUpgradedKey), newFileUpgraded);
		
		String newFileVersionKey = filename.split("\\?")[0] + ":ver";

		// The version is staged only when calculateSizeToUpdate recorded one for this name.
		if(!TextUtils.isEmpty(newFileVersionKey) && !TextUtils.isEmpty(versionMap.get(newFileVersionKey)))
		{
			indexDB.put(toUtf8Bytes(newFileVersionKey), toUtf8Bytes(versionMap.get(newFileVersionKey)));
		}
		
		return true;
	}	

	/**
	 * EventBus runs this on a background thread. A success removes the item, and completeCount
	 * becomes totalCount minus the remainder, e.g. 10 total with 3 left gives 7.
	 */
	public void onEventBackgroundThread(DownloadResourceEventMsg msg) {
		if (msg.id == EventID.DOWNLOAD_RESOURCE_SUCCESS) {
			int leftCount = removePending(msg.msg);
			completeCount = totalCount - leftCount;

			// Only the success event that empties the list triggers the commit; the failure branch
			// never commits.
			if (leftCount == 0) {
				LogHelper.i(LOG_TAG,"update complete write batch!!!");
				
				// Both buffers hold 655,360 bytes (4*4*40*1024). A larger key or value makes put
				// throw, which the catch below reports as UPDATE_RESOURCE_FAILED.
				ByteBuffer value = ByteBuffer.allocate(4 * 4 * 40 * 1024);

				ByteBuffer myDirectKey = ByteBuffer.allocateDirect(4*4*40*1024);

				WriteBatch wrbatch = new WriteBatch();

				Iterator iter = indexDB.iterator();
				try {
					iter.seekToFirst();

					while (iter.isValid()) {
						byte[] byteKey = iter.getKey();
						String key = new String(byteKey, "UTF-8");
						String[] keyNameArray = key.split(":");

						// Only ":upgraded" keys drive the copy; the matching con, ver and md5
						// entries are then looked up by name.
						if(keyNameArray[1].equals("upgraded") == false)
						{

						}else{
							String checkUpdate = "NO";
							
							byte[] md5UpgradedByte = indexDB.get(byteKey);
							if (md5UpgradedByte != null) {
								checkUpdate = new String(indexDB.get(byteKey),"UTF-8");								
							}
							
							if (checkUpdate.equals("YES")) {
								((Buffer) myDirectKey).clear();
								String newFileKey = keyNameArray[0] + ":con";
								myDirectKey.put(toUtf8Bytes(newFileKey));
								((Buffer) myDirectKey).flip();
								byte[] byteNewFile = indexDB.get(toUtf8Bytes(newFileKey));

								((Buffer) value).clear();
								value.put(byteNewFile);
								((Buffer) value).flip();

								wrbatch.put(myDirectKey, value);
								((Buffer) myDirectKey).clear();
								String newfileVersionKey = keyNameArray[0] + ":ver";
								myDirectKey.put(toUtf8Bytes(newfileVersionKey));
								((Buffer) myDirectKey).flip();
								byte[] byteNewFileVersion = indexDB.get(toUtf8Bytes(newfileVersionKey));  

								((Buffer) value).clear();
								value.put(byteNewFileVersion);
								((Buffer) value).flip();
								wrbatch.put(myDirectKey, value);

								((Buffer) myDirectKey).clear();
								String newfileMd5Key = keyNameArray[0] + ":md5";
								myDirectKey.put(toUtf8Bytes(newfileMd5Key));
								((Buffer) myDirectKey).flip();
								byte[] mbyteNewFileVersion = indexDB.get(toUtf8Bytes(newfileMd5Key));

								((Buffer) value).clear();
								value.put(mbyteNewFileVersion);
								((Buffer) value).flip();
								wrbatch.put(myDirectKey, value);


							}

						}

						iter.next();
					}

					// One batch write gives the data store all staged resources together. If
					// anything throws before this line, the data store is unchanged.
					dataDB.write(wrbatch);
					// The config's version and time version are recorded only after the batch is
					// written.
					SharedSettingUtil.setInt("resource_version", WeFileManager.getInstance().getconfig().getVersion());
					SharedSettingUtil.setString("resource_timeVersion", WeFileManager.getInstance().getconfig().getTimeVersion());

					versionMap.clear();

					EventBus.getDefault().post(new UpdateResourceEventMsg(EventID.UPDATE_RESOURCE_SUCCESS, ""));

				} catch (Exception e) {
					e.printStackTrace();
					EventBus.getDefault().post(new UpdateResourceEventMsg(EventID.UPDATE_RESOURCE_FAILED, ""));
				} finally {
					iter.close();
					wrbatch.close();
				}
			}			

			// Progress goes to the Handler as message what 2 with completeCount in arg1.
			if (handler != null) {
				Message message = handler.obtainMessage(2 , completeCount , -1);
				handler.sendMessage(message);
			}

		} else if (msg.id == EventID.DOWNLOAD_RESOURCE_FAIL) {
			// completeCount is not recomputed here, so the progress message repeats the last
			// success count.
			updateFailed = true;
			removePending(msg.msg);
			if (handler != null) {
				Message message = handler.obtainMessage(2 , completeCount , -1);
				handler.sendMessage(message);
			}
		}
	}

	public void downloadIndexLDB() {
		String url = WeFileManager.getInstance().getconfig().getIndexLDBDownloadPath();
		// Random tag in the range 0 to 1e8 identifies this request in the HTTP queue.
		long tag = Math.round(Math.random() * 1E08);
		LogHelper.d(LOG_TAG, "downloadIndexLDB: "+url);
		// The response is saved to INDEX_LDB_ZIP_PATH, and both listeners receive this instance.
		DownloadRequest downloadRequest = new DownloadRequest(0, url, INDEX_LDB_ZIP_PATH, new DownloadSuccessListener(this), new DownloadErrorListener(this), false);
		downloadRequest.setTag(tag);
		CommicApplication.getHttpQueue().add(downloadRequest);
		CommicApplication.getHttpQueue().start();
	}

	public boolean checkoutIndexLDBExist() {
		
		return FileHelper.getInstance().isFileExists(INDEX_LDB_PATH);
	}

	public static boolean deleteIndexLDB() {
		String indexdb = FileHelper.getInstance().getStorageDirectory()+File.separator+INDEX_LDB_PATH;
		String zipdb = FileHelper.getInstance().getStorageDirectory()+File.separator+INDEX_LDB_ZIP_PATH;
		File indexldb = new File(indexdb);
		File zipldb = new File(zipdb);
		
		// && short-circuits, so the zip is not deleted when deleting the index directory fails.
		return FileHelper.deleteFile(indexldb) && FileHelper.deleteFile(zipldb);

	}

	/**
	 * Deletes the data store directory and recreates it empty; it returns false if the delete
	 * fails.
	 */
	public static boolean deleteLDB() {
		String ldb = FileHelper.getInstance().getStorageDirectory()+File.separator+"Atlas/ldb";
		File ldbFile = new File(ldb);
		boolean ret = FileHelper.deleteFile(ldbFile);
		if(ret)
		{
			ldbFile.mkdir();
			return true;
		}else{
			return false;
		}
	}

	/**
	 * After this, getInstance and loadFile reopen the store on demand.
	 */
	public void closeLDBWhenEnterBackground() {

		if (dataDB != null) {
			dataDB.close();
			dataDB = null;
		}
	}
	
	public void closeIndexDB()
	{
		if(indexDB != null){
			indexDB.close();
			indexDB = null;
		}
	}

	public void openLDBWhenEnterForeground() {
		openDataDB();
	}

	/**
	 * If the store is open, its own isValid is asked and any exception means false. Otherwise the
	 * directory is opened briefly and closed again, and an invalid store is deleted and recreated
	 * empty.
	 */
	public static boolean isDBValid() {

		if (getInstance().dataDB != null) {
			boolean isValid = false;
			try {
				isValid = getInstance().dataDB.isValid();

			} catch (Exception e) {

			}

			return isValid;

		} else {
			String tLdb = FileHelper.getInstance().getStorageDirectory()+File.separator+"Atlas";
			File ldbDir2 = new File(tLdb, "ldb");
			DB dataDB = null;
			try {
				dataDB = new DB(ldbDir2);
				dataDB.open();
				if (dataDB.isValid()) {
					dataDB.close();
					return true;
				} else {
					dataDB.close();
					deleteLDB();
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (dataDB != null) {
					dataDB.close();
				}
			}
		}

		return false;
	}

	/**
	 * Same check for the index store at INDEX_LDB_PATH, except that an exception also deletes the
	 * index files.
	 */
	public static  boolean isIndexDBValid() {
		if (getInstance().indexDB != null) {
			boolean isValid = false;
			try {
				isValid = getInstance().indexDB.isValid();

			} catch (Exception e) {

			}

			return isValid;

		} else {
			String tindexLdb =FileHelper.getInstance().getStorageDirectory()+File.separator+INDEX_LDB_PATH;
			File indexldbDir2 = new File(tindexLdb);
			DB iDB = null;
			try {
				iDB = new DB(indexldbDir2);
				iDB.open();
				if (iDB.isValid()) {
					iDB.close();
					return true;
				} else {
					iDB.close();
					deleteIndexLDB();
					return false;
				}
			} catch (Exception e) {
				if (iDB != null) {
					iDB.close();
				}
				deleteIndexLDB();
			}

		}
		return false;
	}

	/**
	 * Does nothing when the store is already open. On failure dataDB is left null, so later calls
	 * retry the open.
	 */
	private void openDataDB() {
		if (dataDB == null) {
			try {
				String tLdb = FileHelper.getInstance().getStorageDirectory()+File.separator+"Atlas";
				ldbDir = new File(tLdb, "ldb");
				dataDB = new DB(ldbDir);
				dataDB.open();
			} catch (Exception e) {
				e.printStackTrace();
				dataDB = null;
			}
		}
	}

	/**
	 * UTF-8 is always supported, so the wrap only turns a checked exception into an unchecked one.
	 */
	private static byte[] toUtf8Bytes(String string) {
		try {
			return string.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	
}
