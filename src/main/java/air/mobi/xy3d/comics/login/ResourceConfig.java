/*
 * Prepares local resources at app start and decides when control passes to the splash login.
 * init() exits the process if the app is in the background or the SD card check fails. Otherwise
 * it resets data on a first install, creates folders, shows a busy dialog, reads the icon count
 * and requests the remote config file through the Volley queue. Results come back as EventBus
 * messages handled on the main thread: config, index-download and update-complete events end in
 * the update dialog, a database update, or SplashUIController.autoLoginShow(). The singleton
 * registers itself with EventBus on construction; release() unregisters it and clears the
 * instance.
 */
package air.mobi.xy3d.comics.login;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.comics.ComicsMgr;
import air.mobi.xy3d.comics.comics.WeAvatarManager;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.db.ComicsDBMgr;
import air.mobi.xy3d.comics.db.ComicsDBUpdateMgr;
import air.mobi.xy3d.comics.event.DownloadConfigFileEventMsg;
import air.mobi.xy3d.comics.event.DownloadIndexLDBEventMsg;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.UIEventMsg;
import air.mobi.xy3d.comics.file.Config;
import air.mobi.xy3d.comics.file.WeFileManager;
import air.mobi.xy3d.comics.helper.FileHelper;
import air.mobi.xy3d.comics.helper.MultyScreenAdapter;
import air.mobi.xy3d.comics.helper.SharedSettingUtil;
import air.mobi.xy3d.comics.helper.ToastHelper;
import air.mobi.xy3d.comics.init.CopyAssetMgr;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.player.WeAccountMgr;
import air.mobi.xy3d.comics.transition.TransitionHelper;
import air.mobi.xy3d.comics.view.custom.BusyDialog;
import air.mobi.xy3d.comics.view.custom.UpdateDialog;
import air.mobi.xy3d.comics.volley.model.DownloadRequest;

import android.app.Activity;
import android.os.Handler;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mato.sdk.proxy.Proxy;

import de.greenrobot.event.EventBus;

import java.io.File;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceConfig {
	private static final String TAG = ResourceConfig.class.getSimpleName();
	private static ResourceConfig instance = null;
	private UpdateDialog dialog;
	/**
	 * Set only when init() finds no installed version; while true, a newer server time version
	 * does not open the update dialog, so a fresh install goes straight to auto-login.
	 */
	private volatile boolean mIsFirstIn = false;
	/**是否需要下载配置文件，默认为true*/
	private boolean mNeedDownConfig = true;

	/**
	 * Registration here is what lets the onEventMainThread overloads receive the download and UI
	 * messages; getInstance() creates the object lazily under the class lock.
	 */
	private ResourceConfig() {
		EventBus.getDefault().register(this);
	}

	public synchronized static ResourceConfig getInstance() {
		if (instance == null) {
			instance = new ResourceConfig();
		}
		return instance;
	}

	/**
	 * Clearing the instance makes the next getInstance() build a new, newly registered object.
	 */
	public void release() {
		EventBus.getDefault().unregister(this);
		instance = null;
	}

	/**
	 * Runs when a UIEventMsg with APP_INIT_PROGRESS and subSequence 1 arrives. Each branch below
	 * ends in initConfig() and downloadConfigFile(), except the early exits.
	 */
	public void init() {
		LogHelper.d(TAG, "init!");
		if (CommicApplication.isAppInBackground(CommicApplication.getContext())) {
			LogHelper.e(TAG, "app run in the background kill process!!!");
			System.exit(0);
		}
		Activity activity = CommicApplication.getsCurrentActivity();
		if (!FileHelper.checkSDCard()) {
			ToastHelper.makeText(activity,
					activity.getResources().getString(R.string.check_sdcard), 2000L).show();
			// The exit is delayed by the same 2000 ms as the toast so the message is seen first;
			// the return stops the rest of init from running meanwhile.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					System.exit(0);
				}
			}, 2000L);
			return;
		}
		LoginStatus.checkHasResInited();
		LoginStatus.checkFirstLogin();
		if (!LoginStatus.hasInitRes()) {
			CommicApplication.setFirstInitTime();
		}
		// First run of this version: the main table and the Atlas folder are removed and DB
		// creation is marked incomplete, which makes the check below start CopyAssetMgr.
		if (!LoginStatus.isVersionInstalled()) {
			// first run
			mIsFirstIn = true;
			FileHelper.getInstance().firstInstallOperate();
			LoginStatus.setUpdateVersionState(true);
			LoginStatus.setDBCreateComplete(false);
			ComicsDBMgr.getInstance().deleteMainTable();
			String atlasPath = FileHelper.getInstance().getRealPath("Atlas");
			File atlas = new File(atlasPath);
			if (atlas.exists()) {
				FileHelper.deleteFile(atlas);
			}
		}
		if (!LoginStatus.isDBCreateComplete()) {
			// Called only to create the manager; the returned instance is not kept.
			CopyAssetMgr.getInstance();
		}
		// Resources never initialised: the stored resource_version is reset to 0, and the default
		// account and avatars are saved before any config arrives.
		if (!LoginStatus.hasInitRes()) {
			// 首次启动之时，其实先要同步资源
			BusyDialog.createDialog().setText(R.string.dialog_first_time_loading).show();
			//初始化默认资源version
			SharedSettingUtil.setInt("resource_version", 0);
			TransitionHelper.addList(activity);
			WeAccountMgr.getInst().saveDefaultAccount();
			WeAvatarManager.getInstance().saveDefaultAvatars();
		} else {
			// Later launches only make sure the working folders exist.
			FileHelper.getInstance().createExportFolder();
			FileHelper.getInstance().createDataFolder();
			FileHelper.getInstance().createTempFolder();
			FileHelper.getInstance().createUserFolder();
			FileHelper.getInstance().createAtlasComicsFolder();
			FileHelper.getInstance().createSquareFolder();
			FileHelper.getInstance().createSquareIconFolder();
			FileHelper.getInstance().createSquarePersonalFolder();
			FileHelper.getInstance().createSquareSmallFolder();
			FileHelper.getInstance().createSquareThumbFolder();
			BusyDialog.createDialog().setText(R.string.dialog_loading).show();
		}
		initConfig();
		downloadConfigFile();
	}

	private void initConfig() {
		LogHelper.d(TAG, "initConfig!");
		readIconCount();
		MultyScreenAdapter.adapterScreen();
	}

	/**
	 * Reads iconCounts from the bundled descriptionnew.json; only JSONException is caught, so a
	 * missing key or bad JSON leaves the total icon count unchanged.
	 */
	private void readIconCount() {
		String descriptionNew = ResourceUtil.getAssertString("descriptionnew.json");
		try {
			LogHelper.d(TAG, "descriptionnew.json: " + descriptionNew);
			JSONObject json = new JSONObject(descriptionNew);
			String count = json.getString("iconCounts");
			ComicsMgr.setTotalIconCount(Integer.parseInt(count));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * If Temp/indexnew.json exists, the DB update manager runs its check, but only for an
	 * installed version. If the file is missing, the config download is started again. Once a
	 * config has been parsed, that call posts success at once without a request.
	 */
	private void checkUpdate() {
		LogHelper.d(TAG, "checkUpdate!!!");
		ComicsDBUpdateMgr dbUpdateMgr = ComicsDBMgr.getInstance().getDbUpdateMgr();
		if (checkoutIndexLDBExist()) {
			if (LoginStatus.isVersionInstalled()) {
				dbUpdateMgr.check();
			}
		} else {
			this.downloadConfigFile();
		}
	}

	/**
	 * Triggered by CHECK_UPDATE_COMPLETE. A diff with a positive count and size is applied by
	 * updateDB(). Otherwise the server version and time version are stored as current, so the next
	 * config comparison finds them equal. For example, server "20" against stored "10" becomes
	 * stored "20", and no update dialog is shown.
	 */
	private void update() {
		if (LoginStatus.isVersionInstalled()) {
			BusyDialog.disappear();
			ComicsDBUpdateMgr dbUpdateMgr = ComicsDBMgr.getInstance().getDbUpdateMgr();
			if (dbUpdateMgr.getCount() > 0 && dbUpdateMgr.getTotalSize() > 0) {
				ComicsDBMgr.getInstance().getDbUpdateMgr().updateDB();
			} else {
				//如果没发现差异，则直接重置version及timeVersion
				SharedSettingUtil.setInt("resource_version", WeFileManager.getInstance()
						.getconfig().getVersion());
				SharedSettingUtil.setString("resource_timeVersion",
						WeFileManager.getInstance().getconfig().getTimeVersion());
				SplashUIController.getInstance().autoLoginShow();
			}
		} else {
			LogHelper.w(TAG, "db broken");
			SplashUIController.getInstance().autoLoginShow();
		}
	}

	/**
	 * Index download success continues with checkUpdate(); failure skips updating and goes to
	 * auto-login.
	 */
	public void onEventMainThread(DownloadIndexLDBEventMsg msg) {
		if (msg.id == EventID.DOWNLOAD_INDEX_JSON_SUCCESS) {
			LogHelper.d(TAG, "DOWNLOAD_INDEX_JSON_SUCCESS");
			checkUpdate();
		} else if (msg.id == EventID.DOWNLOAD_INDEX_JSON_FAIL) {
			LogHelper.d(TAG, "DOWNLOAD_INDEX_JSON_FAIL");
			SplashUIController.getInstance().autoLoginShow();
		}
	}

	/**
	 * An archive that fails the validity check is logged and skipped without throwing; the output
	 * path is resolved through FileHelper.getRealPath.
	 */
	private void unzip(final File zipFileString, final String outPathString) throws ZipException {
		ZipFile zFile = new ZipFile(zipFileString);
		if (!zFile.isValidZipFile()) {
			LogHelper.e(TAG, "error zip file!");
			return;
		}
		zFile.extractAll(FileHelper.getInstance().getRealPath(outPathString));
	}

	public void onEventMainThread(DownloadConfigFileEventMsg msg) {
		if (msg.id == EventID.DOWNLOAD_CONFIG_FILE_SUCCESS) {
			LogHelper.i(TAG, "onEventMainThread DOWNLOAD_CONFIG_FILE_SUCCESS");
			// The proxy starts only when both the downloaded config flag and the local Config
			// switch are on.
			if (WeFileManager.getInstance().getconfig().getIfMaa()) {
				boolean isopenMaa = Config.isOpenMAA();
				if (isopenMaa) {
					LogHelper.i(TAG, "open switch");
					Proxy.supportWebview(CommicApplication.getContext());
					Proxy.start(CommicApplication.getContext());
				} else {
					LogHelper.i(TAG, "close switch");
				}
			} else {
				LogHelper.i(TAG, "close switch");
			}
			String newTimeStr = WeFileManager.getInstance().getconfig().getTimeVersion();
			String oldTimeStr = SharedSettingUtil.getString("resource_timeVersion");
			// A missing time string counts as 0. With new "5" and nothing stored, 5 > 0, so the
			// dialog is shown if resources were already initialised and this is not a first run.
			Long newTimeVersion = 0L;
			Long oldTimeVersion = 0L;
			if (newTimeStr != null) {
				newTimeVersion = Long.parseLong(newTimeStr);
			}
			if (oldTimeStr != null) {
				oldTimeVersion = Long.parseLong(oldTimeStr);
			}
			LogHelper.i(TAG, " newTimeVersion: " + newTimeVersion);
			LogHelper.i(TAG, " oldTimeVersion: " + oldTimeVersion);
			if (newTimeVersion > oldTimeVersion && LoginStatus.hasInitRes() && !mIsFirstIn) {
				dialog = new UpdateDialog(CommicApplication.getsCurrentActivity(),
						R.style.UpdateDialog, 0);
				dialog.show();

			} else {
				SplashUIController.getInstance().autoLoginShow();
			}
		} else if (msg.id == EventID.DOWNLOAD_CONFIG_FILE_FAIL) {
			LogHelper.i(TAG, "onEventMainThread DOWNLOAD_CONFIG_FILE_FAIL");
			SplashUIController.getInstance().autoLoginShow();
		}
	}

	/**
	 * Only progress step 1 starts init(); other steps are ignored.
	 */
	public void onEventMainThread(UIEventMsg msg) {
		if (msg.id == EventID.APP_INIT_PROGRESS) {
			LogHelper.d(TAG, "UIEventMsg msg: " + msg.subSequence);
			int progress = msg.subSequence;
			switch (progress) {
			case 1:
				init();
				break;
			default:
				break;
			}
		} else if (msg.id == EventID.CHECK_UPDATE_COMPLETE) {
			update();
		}
	}

	/**
	 * The response is parsed first and saved only if parsing succeeds. The parse result, any
	 * exception or a network error is then posted as a DownloadConfigFileEventMsg. After one
	 * successful parse, mNeedDownConfig stays false, so repeated calls post success locally
	 * without a network request.
	 */
	private void downloadConfigFile() {
		LogHelper.d(TAG, "downloadConfigFile");
		if (!mNeedDownConfig) {
			EventBus.getDefault().post(
					new DownloadConfigFileEventMsg(EventID.DOWNLOAD_CONFIG_FILE_SUCCESS, ""));
			return;
		}
		String jsonPath = WeFileManager.getInstance().getconfig().getConfigFilePath();
		LogHelper.i(TAG, "jsonPath: " + jsonPath);
		StringRequest configRequest = new StringRequest(jsonPath, "UTF-8",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String config) {
						LogHelper.d(TAG, "downloadConfigFile onResponse " + config);
						try {
							if (WeFileManager.getInstance().getconfig().parseConfigFile(config)) {
								WeFileManager.getInstance().getconfig().saveConfig(config);
								mNeedDownConfig = false;
								EventBus.getDefault().post(
										new DownloadConfigFileEventMsg(
												EventID.DOWNLOAD_CONFIG_FILE_SUCCESS, ""));
							} else {
								EventBus.getDefault().post(
										new DownloadConfigFileEventMsg(
												EventID.DOWNLOAD_CONFIG_FILE_FAIL, ""));
							}
						} catch (Exception e) {
							e.printStackTrace();
							EventBus.getDefault().post(
									new DownloadConfigFileEventMsg(
											EventID.DOWNLOAD_CONFIG_FILE_FAIL, ""));
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(
								new DownloadConfigFileEventMsg(EventID.DOWNLOAD_CONFIG_FILE_FAIL,
										""));
					}
				});
		configRequest.setTag("get config file");
		CommicApplication.getHttpQueue().add(configRequest);
		// The request is added before start() is called on the shared queue.
		CommicApplication.getHttpQueue().start();
	}

	/**
	 * Saves to Temp/indexnew.json, the same relative path checkoutIndexLDBExist() tests. The tag
	 * is a random number from 0 to 100000000, and the outcome is posted as a
	 * DownloadIndexLDBEventMsg.
	 */
	public void downloadIndexLDB() {
		String IndexLDBPath = WeFileManager.getInstance().getconfig().getIndexJsonDownloadPath();
		long unique = Math.round(Math.random() * 100000000);
		LogHelper.d(TAG, "downloadIndexLDB: " + IndexLDBPath);
		DownloadRequest request = new DownloadRequest(DownloadRequest.Method.GET, IndexLDBPath,
				"Temp" + File.separator + "indexnew.json", new Response.Listener<File>() {
					@Override
					public void onResponse(File response) {
						EventBus.getDefault().post(
								new DownloadIndexLDBEventMsg(EventID.DOWNLOAD_INDEX_JSON_SUCCESS,
										""));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(
								new DownloadIndexLDBEventMsg(EventID.DOWNLOAD_INDEX_JSON_FAIL, ""));
					}
				}, false);
		request.setTag(unique);
		CommicApplication.getHttpQueue().add(request);
		CommicApplication.getHttpQueue().start();
	}

	/**
	 * Re-registers with EventBus only if the object is not already registered, since registering
	 * twice would throw in EventBus.
	 */
	public void onResume() {
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	public boolean checkoutIndexLDBExist() {
		return FileHelper.getInstance().isFileExists("Temp" + File.separator + "indexnew.json");
	}

}
