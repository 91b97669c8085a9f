/*
 * Sets up the whole app process by process: a process whose name ends in "pushservice" only
 * registers a push broadcast receiver that can relaunch the app, while the main process also
 * starts the SDKs, the event bus, a network watcher and a background database task. Static fields
 * expose the application context, the DAO session, the current activity and flags kept through
 * SharedSettingUtil, so onCreate has to run before any static getter. For 180 seconds after
 * onCreate, addProcess records timestamped startup steps, and sendProcess uploads them at most
 * once. Event bus handlers reset player data on sign-out or a failed token login, and track
 * network state.
 */
package air.mobi.xy3d.comics;

import air.mobi.xy3d.comics.api.WeNetCheckMgr;
import air.mobi.xy3d.comics.api.WeServerAPI;
import air.mobi.xy3d.comics.comics.ComicsMgr;
import air.mobi.xy3d.comics.comics.WeAvatarManager;
import air.mobi.xy3d.comics.communicate.SquareViewMgr;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.EventMsg;
import air.mobi.xy3d.comics.event.SnsEventMsg;
import air.mobi.xy3d.comics.event.UIEventMsg;
import air.mobi.xy3d.comics.file.Config;
import air.mobi.xy3d.comics.helper.SharedSettingUtil;
import air.mobi.xy3d.comics.helper.Util;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.login.LoginStatus;
import air.mobi.xy3d.comics.login.PlayerController;
import air.mobi.xy3d.comics.login.ResourceConfig;
import air.mobi.xy3d.comics.model.DaoMaster;
import air.mobi.xy3d.comics.model.DaoSession;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.render.RenderMgr;
import air.mobi.xy3d.comics.sns.SnsMgr;
import air.mobi.xy3d.comics.transition.TransitionHelper;
import air.mobi.xy3d.comics.volley.model.RequestManager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.sharesdk.framework.ShareSDK;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import de.greenrobot.event.EventBus;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class CommicApplication extends Application{

    /**
     * Keys for SharedSettingUtil; the run state goes through the public boolean store and the
     * other keys go through the regular one.
     */
    private static final String APP_RUN_STATE = "apprun";
    private static final String FISRT_INIT_TIME = "firstinittime";

    private static final String HAVE_FISRT_INIT = "havefirstinit";
    private static final String HAVE_CHANGE_PEOPLE = "havechangepeopleinhomeview";
    private static final String SECOND_PLAYER_ID = "secondplayerid";
  
    private static String TAG = CommicApplication.class.getSimpleName();
    public static int ScreenWidth;
    
    public static int ScreenHeight;
    public static float ScreenDensity;

    public static int StatusBarHeight;

    // login VIew相关
    public static int LoginLayoutHeight;

    public static int ColorItemWidth;

    public static int ColorItemHeight;

    public static int AvatarHeight;

    public static int AvatarWidth;
    
    /**
     * Stays empty until the first push broadcast that carries a "clientid" extra; after that
     * mPushReceiver keeps it for the rest of the process.
     */
    public static String ClientId = "";

	public static float DP = -1;

	public static int AvatarType_Version = 2;
	
	public static boolean isThirdSDKInit = false;


    /**
     * True from onCreate until TimeCount finishes or sendProcess runs; sendProcess uploads only
     * while it is true.
     */
    private static boolean _isIn180S = false;

    public static boolean isInCountDownTimer() {
        return _isIn180S;
    }

    /**
     * Startup step log; null before onCreate and after the 180 s timer ends, which turns
     * addProcess into a no-op.
     */
    private static ArrayList<String> process;

    /**
     * Two fixed decimals with no forced leading digit, so 500 ms becomes ".50" and 2340 ms becomes
     * "2.34".
     */
    private static final DecimalFormat df = new DecimalFormat("#.00");

    /**
     * Set once in onCreate, so every recorded interval is measured from startup and not from the
     * previous step.
     */
    private static long lastTime;

    public static ArrayList<String> getProcess() {
        return process;
    }

    /**
     * Each entry is the seconds elapsed since onCreate followed by the step text, for example
     * "2.34 login" for a step logged 2340 ms after start; it is logged as well as stored.
     */
    public static void addProcess(String step) {
        if (process != null) {
            double timeInterval = (SystemClock.uptimeMillis() - lastTime) / 1000.0;
           
            String interval = df.format(timeInterval);
            LogHelper.d(TAG, interval + " " + step);
            process.add(interval + " " + step);
        }
        
    }

   

    /**
     * The flag is only written in onTerminate; sendProcess adds 4 to the login type while it is
     * set.
     */
    public static boolean checkHavaFirstInit() {
        return SharedSettingUtil.getBoolean(HAVE_FISRT_INIT);
    }

    /**
     * Reads first, so the store is written only on the first transition to true.
     */
    public static void writeHaveFirstInit() {
        if (!SharedSettingUtil.getBoolean(HAVE_FISRT_INIT)) {
            SharedSettingUtil.setBoolean(HAVE_FISRT_INIT, true);
        }
    }

    public static boolean checkChangePeople() {
        return SharedSettingUtil.getBoolean(HAVE_CHANGE_PEOPLE);
    }

    /**
     * Same write-once pattern as writeHaveFirstInit, for a separate flag.
     */
    public static void writeHaveChangePeople() {
        if (!SharedSettingUtil.getBoolean(HAVE_CHANGE_PEOPLE)) {
            SharedSettingUtil.setBoolean(HAVE_CHANGE_PEOPLE, true);
        }
    }

    /**
     * Stored in java.sql.Timestamp text form, for example "yyyy-mm-dd hh:mm:ss.fffffffff", and
     * read back unparsed by getFirstInitTime.
     */
    public static void setFirstInitTime() {
        final Timestamp ts = new Timestamp(System.currentTimeMillis());
        SharedSettingUtil.setString(FISRT_INIT_TIME, ts.toString());
    }

    public static String getFirstInitTime() {
        return SharedSettingUtil.getString(FISRT_INIT_TIME);
    }


    /**
     * onTerminate sets this to false after a normal shutdown.
     */
    public static void setAppState(boolean val) {
        SharedSettingUtil.setPublicBoolean(APP_RUN_STATE, val);
    }

    public static boolean isAppRun() {
        return SharedSettingUtil.getPublicBoolean(APP_RUN_STATE);
    }

    /**
     * Filled on a worker thread by InitTask; they stay null until it finishes, and stay null for
     * good if opening the database throws, so getDAO can return null.
     */
    private static DaoMaster daoMaster;

    private static DaoSession daoSession;

    private static SQLiteDatabase db;

    private static Context context;
    
    /**
     * Started once by onCreate in the main process. doInBackground opens "wecomics-db", builds the
     * DAO session and initializes the request manager; onPostExecute then runs on the UI thread.
     */
    class InitTask extends AsyncTask<Void, Integer, Boolean> {

        boolean isLDBOK = false;
        boolean isDAOOK = false;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {// background
        	// A database failure is caught and logged, isDAOOK stays false and the task still goes
        	// on to set up networking.
        	try {
				DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(getApplicationContext(),
	                    "wecomics-db", null);
				db = helper.getWritableDatabase();
				daoMaster = new DaoMaster(db);
				daoSession = daoMaster.newSession();
				isDAOOK = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
            try {
                isLDBOK = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            LogHelper.d(TAG, "Ldb is OK? " + isLDBOK);

            if (!isLDBOK) {
                // ldb 出错时需要删除旧数据
                SharedSettingUtil.clear();
            }
            
            // getHttpQueue depends on this call, so HTTP requests made before the task reaches
            // this point have no initialized manager behind them.
            RequestManager.init(CommicApplication.this);
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Boolean result) {// UI thread
            // Records whether the previous startup failed before the readiness event goes out, so
            // listeners that react to the event already see the result.
            AppStartSafer.isLastTimeStartupFail = AppStartSafer.isStartFail();

            RenderMgr.px(1.0f * 4);

            // Tells subscribers with progress value 1 that the database step is done; this is the
            // only completion signal from InitTask.
            EventBus.getDefault().post(
                    new UIEventMsg(EventID.APP_INIT_PROGRESS, "app database inited",
                            1));

        }

    }

    private static Application sThis;

    private static Activity sCurrentActivity;

    /**
     * Registered only in the main process; on every connectivity change it starts a network check,
     * but only when Util reports the network open.
     */
    private BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (Util.isNetworkOpen(getContext())) {
                    // do check
                    WeNetCheckMgr.getInst().netCheck(-1, true);
                }
            }
        }
    };

    /**
     * Main-process push receiver. It reads the int "action" extra: 10001 is handed to
     * SquareViewMgr with the whole bundle, 10002 carries the client id, and other values are
     * ignored.
     */
    private BroadcastReceiver mPushReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            LogHelper.d(TAG, "onReceive() action=" + bundle.getInt("action"));

            switch (bundle.getInt("action")) {

                // 收到推送消息
                case 10001:
                    SquareViewMgr.getInstance().receiverHandle(bundle);
                    break;

                case 10002:
                    // 获取ClientID(CID)
                    String cid = bundle.getString("clientid");
                    LogHelper.d(TAG, "Got ClientID:" + cid);
                    // Only the first client id in a process is kept and uploaded together with the
                    // user token. ClientId is set before the upload, so if the upload throws (for
                    // example with no user data yet) it is only logged and not retried.
                    if (TextUtils.isEmpty(ClientId)) {
                        ClientId = cid;
                        try {
                            WeServerAPI.uploadClientId(ClientId,
                                    WePlayerMgr.getUserData().getToken());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Push-service receiver. On action 10001 it starts the launcher intent when no process named
     * exactly as the package is running; otherwise isNieNieAppRunInBackground may bring the
     * existing task to the front.
     */
    private BroadcastReceiver mPushReceiver2 = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            LogHelper.d(TAG, "onReceive() action=" + bundle.getInt("action"));

            switch (bundle.getInt("action")) {
                // 收到推送消息
                case 10001:
                    if (!isMainProcessAlive()) {
                        LogHelper.e(TAG, "launch app");
                        Intent i = getPackageManager().getLaunchIntentForPackage(
                                "air.mobi.xy3d.comics");
                        startActivity(i);
                    } else {
                        LogHelper.e(TAG, "app is running");
                        if (isNieNieAppRunInBackground()) {
                            LogHelper.e(TAG, "app is running in background");
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Scans up to 20 running tasks. The first one whose top activity belongs to the package has
     * that activity restarted with NEW_TASK, RESET_TASK_IF_NEEDED and REORDER_TO_FRONT, which
     * brings it forward, and the method returns true. It returns false when no task matches. It
     * uses the static context set in onCreate.
     */
    public static boolean isNieNieAppRunInBackground() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = "air.mobi.xy3d.comics";
        List<ActivityManager.RunningTaskInfo> task_info = am.getRunningTasks(20);
        for (int i = 0; i < task_info.size(); i++) {
            if (packageName.equalsIgnoreCase(task_info.get(i).topActivity.getPackageName())) {
                String className = task_info.get(i).topActivity.getClassName();
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                try {
                    intent.setComponent(new ComponentName(context, Class.forName(className)));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                context.startActivity(intent);
                
                
                return true;
            }

        }
        return false;
    }

    /**
     * Compares process names with the package name, ignoring case; a process whose name carries a
     * suffix does not count as the main process.
     */
    public boolean isMainProcessAlive() {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equalsIgnoreCase("air.mobi.xy3d.comics")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both process types run this method. The push process stops right after registering its push
     * receiver, and everything from crash reporting on runs only in the main process.
     */
    public void onCreate() {
        super.onCreate();

        // The push process appends its process name to TAG so its log lines can be told apart;
        // sThis is set only in the main process, which restartApp relies on.
        boolean isPushService = getCurProcessName(this).endsWith("pushservice");
        if (isPushService) {
            TAG += getCurProcessName(this);
        } else {
            sThis = this;
            LogHelper.d(TAG, "app oncreate");
        } 
        
        context = getApplicationContext();
        if (!isPushService) {
            // Only the main process subscribes, so the onEventMainThread handlers never run in the
            // push process.
            EventBus.getDefault().register(this);
        }
        try {
            ApplicationInfo appInfo = getApplicationContext().getPackageManager() 
                    .getApplicationInfo(getApplicationContext().getPackageName(),
                            PackageManager.GET_META_DATA);
            // The push action name is built from the PUSH_APPID meta-data; without meta-data,
            // neither push receiver is registered.
            if (appInfo != null && appInfo.metaData != null) {
                String PUSH_APPID = appInfo.metaData.getString("PUSH_APPID");
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.igexin.sdk.action." + PUSH_APPID);
                if (isPushService) {
                    registerReceiver(mPushReceiver2, filter);
                } else {
                    registerReceiver(mPushReceiver, filter);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // 推送服务进程只需注册推送广播
        if (isPushService) {
            LogHelper.i(TAG, "onCreate pushservice...");
            return;
        }

        String bugly_id = "YOUR_BUGLY_APP_ID";
        boolean isDebug = true;
        // 初始化 Bugly 的 crash 上报
        CrashReport.initCrashReport(context, bugly_id,  isDebug);
        
        ShareSDK.initSDK(this);
        
        if (Config.isDebug()) {
            MobclickAgent.setDebugMode(true);
        }
        
        // Runs asynchronously, so onCreate returns before the database and request manager are
        // ready.
        new InitTask().execute();
        ResourceConfig.getInstance();
        
        // Opens the 180 s startup window: the flag, a new step list, a 180000 ms timer ticking
        // every 1000 ms, and the lastTime baseline that all intervals use.
        _isIn180S = true;
        process = new ArrayList<String>();
        time = new TimeCount(180000, 1000);
        time.start();
        lastTime = SystemClock.uptimeMillis();

         final IntentFilter intentFilter = new IntentFilter();
         intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
         // Stays registered for the life of the main process; onTerminate unregisters it.
         registerReceiver(mNetworkStateReceiver, intentFilter);
         TransitionHelper.setSplashIsDestory(false);
         
         UmengUpdateAgent.setDefault();
         // Allows the update check on any network type, not only Wi-Fi, before update() starts it.
         UmengUpdateAgent.setUpdateOnlyWifi(false);
         UmengUpdateAgent.setUpdateUIStyle(1);
         UmengUpdateAgent.update(getContext());
		
         RenderMgr.getInstance().init();
    }

    /**
     * Also called directly by restartApp. In the main process the order matters: receivers are
     * removed and user data is saved first, the startup log is sent before the first-init flag is
     * written, and the database is closed near the end, after all other cleanup.
     */
    @Override
    public void onTerminate() {
        if (getCurProcessName(this).endsWith("pushservice")) {
            super.onTerminate();
            return;
        }

        // 每一步单独捕获异常，保证后续清理继续执行
        try {
            unregisterReceiver(mNetworkStateReceiver);
            unregisterReceiver(mPushReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            WePlayerMgr.saveUserData();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Sends the log only if the 180 s window is still open, and then blocks this thread
            // for one second before the rest of the cleanup runs.
            sendProcess();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Written after sendProcess, so the log from the very first run never has the +4
            // first-init bit, while later runs do.
            writeHaveFirstInit();
            setAppState(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        LogHelper.d(TAG, "onterminate");

        try {
            RenderMgr.getInstance().release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ComicsMgr.getInstance().clearComicCache();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ShareSDK.stopSDK(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // If InitTask never opened the database, db is null and the exception is caught here.
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (context != null) {
                MobclickAgent.onKillProcess(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onTerminate();
    }
    
    /**
     * Returns true every time, whatever the state.
     */
    public static boolean checkAbnormalStart(){
      return true;
  }

  /**
   * Runs the onTerminate cleanup on the main-process instance, swallowing only Errors from it. It
   * then schedules SplashActivity through AlarmManager 2000 ms in the future, with
   * FLAG_CANCEL_CURRENT replacing any pending intent under the same request code, and exits the
   * process. It needs sThis and context, both set in the main process's onCreate.
   */
  public static void restartApp(){
        try {
            sThis.onTerminate();
        } catch (Error e) {

    }
    Intent mStartActivity = new Intent(context, SplashActivity.class);
    int mPendingIntentId = 123456;

    PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId,
            mStartActivity,
            PendingIntent.FLAG_CANCEL_CURRENT);

    AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, mPendingIntent);
    
	// 最后杀死本来的进程
	System.exit(0);
  }

    /*
     * @func 判断当前app是否处在后台状态
     */
    public static boolean isAppInBackground(Context context) {
        // Looks only at the most recent task: true when its top activity belongs to another
        // package, false when the task list is null or empty.
        boolean result = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks != null && !tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Repeats the check that the connectivity receiver runs, for the case where the app returns to
     * the foreground.
     */
    public static void todoBackgroudnToForeGround() {

        LogHelper.i(TAG, "app run background to foreground");

        if (Util.isNetworkOpen(getContext())) {
            // do check
            WeNetCheckMgr.getInst().netCheck(-1, true);
        }

    }

    public static DaoSession getDAO() {
        return daoSession;
    }

    /**
     * Changed only through setisAppInBackground; it does not depend on the task-based
     * isAppInBackground(Context) check.
     */
    private static boolean isAppInBackground = false;

    public static void setisAppInBackground(boolean isAppInBackground) {
        if (isAppInBackground) {
            LogHelper.i(TAG, "app run in background...");
        }
        CommicApplication.isAppInBackground = isAppInBackground;
    }
    
    public static boolean getisAppInBackground() {
        return isAppInBackground;
    }

    /**
     * Falls back to the current activity's application context when onCreate has not set one yet,
     * which needs setsCurrentActivity to have been called.
     */
    public static Context getContext() {
        if (context == null) {
            context = getsCurrentActivity().getApplicationContext();
        }
        return context;
    }

    public static Activity getsCurrentActivity() {
        return sCurrentActivity;
    }

    /**
     * The SIGN_OUT handler uses this activity to open the splash screen and then finishes it, so
     * activities need to keep it current.
     */
    public static void setsCurrentActivity(Activity sCurrentActivity) {
        CommicApplication.sCurrentActivity = sCurrentActivity;
    }

    private TimeCount time;

    /**
     * On sign-out it clears login status, the player, saved user data, caches, the avatar cache
     * and the third-party login, and only then opens SplashActivity with autoLogin=1 from the
     * current activity, finishes that activity and reverts PlayerController.
     */
    public void onEventMainThread(UIEventMsg event) {
        if (event.id == EventID.SIGN_OUT) {
            LoginStatus.setLogin(false);

            WePlayerMgr.getInst().resetPlayer();
            WePlayerMgr.purgeUserData();
            WePlayerMgr.clearCache();

            // 清空头像缓存
            WeAvatarManager.getInstance().clearCache();
            // 注销第三方登录
            SnsMgr.inst().logout();

            Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
            intent.putExtra("autoLogin", 1);
            CommicApplication.getsCurrentActivity().startActivity(intent);
            CommicApplication.getsCurrentActivity().finish();
            PlayerController.getInstance().revert();
        }
    }

    /**
     * Same data cleanup as sign-out, without navigation; here the third-party logout runs before
     * the player reset.
     */
    public void onEventMainThread(SnsEventMsg event) {
        if (event.id == EventID.TOKEN_LOGIN_FAIL) {
            LoginStatus.setLogin(false);
            SnsMgr.inst().logout();
            WePlayerMgr.getInst().resetPlayer();
            WePlayerMgr.purgeUserData();
            WePlayerMgr.clearCache();

            // 清空头像缓存
            WeAvatarManager.getInstance().clearCache();
        }
    }

    /**
     * Two independent checks; ids other than NETWORK_OK and NETWORK_BAD leave the stored net state
     * unchanged.
     */
    public void onEventMainThread(EventMsg event) {
        if (event.id == EventID.NETWORK_OK) {
            Util.setNetState(true);
        }
        if (event.id == EventID.NETWORK_BAD) {
            Util.setNetState(false);
        }

    }

    /* define内部类, 继承CountTimer */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        /**
         * Ends the startup window by clearing the flag and dropping the step list, so later
         * addProcess calls record nothing and sendProcess sends nothing; onTick does nothing.
         */
        @Override
        public void onFinish() {
            _isIn180S = false;
            if (process != null) {
                process = null;
            }

        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        LogHelper.d(TAG, "onLow memory");

        // On low memory both the comic data cache and the render caches are cleared together.
        ComicsMgr.getInstance().clearComicCache();
        RenderMgr.getInstance().clearAllComicCaches();

    }

    @SuppressLint("NewApi")
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        LogHelper.d(TAG, "onTrim memory: " + level);

        // Only trim levels strictly above 50 clear the caches; lower levels just log.
        if (level > 50) {
            ComicsMgr.getInstance().clearComicCache();
            RenderMgr.getInstance().clearAllComicCaches();
        }

    }

    /**
     * Uploads the startup log at most once per process, because the flag is cleared at the end
     * whether or not anything was sent.
     */
    public void sendProcess() {
        if (_isIn180S) {
            if (process != null) {
                final StringBuilder sBuilder = new StringBuilder();

                // The name falls back to the literal "null"; the account id falls back to the
                // device UUID when there is no player, no account id, or the account id is "-1".
                String name = "null";
                if (WePlayerMgr.getUserPlayer() != null) {
                    if (WePlayerMgr.getUserPlayer().getName() != null) {
                        name = WePlayerMgr.getUserPlayer().getName();
                    }
                }

                String accountID;
                if (WePlayerMgr.getUserPlayer() != null
                        && WePlayerMgr.getUserPlayer().getAccountId() != null) {
                    accountID = WePlayerMgr.getUserPlayer().getAccountId();
                } else {
                    accountID = getUUID();
                }

                if ("-1".equals(accountID)) {
                    accountID = getUUID();
                }

                for (int i = 0; i < process.size(); i++) {
                    sBuilder.append(process.get(i));
                    sBuilder.append("\n");
                }
                String message = sBuilder.toString();
                
                // Seconds since startup, truncated, so 59.9 s counts as 59 and stays under the 60
                // s threshold.
                long times = (SystemClock.uptimeMillis() - lastTime)/1000;
                
                // The login type sums flag bits: +1 when at least 60 s have passed, +2 in
                // non-debug builds, +4 when the first-init flag is set. For example, a release
                // build sending at 75 s on a later launch gives 1+2+4=7, and a debug build sending
                // at 30 s on the first launch gives 0.
                int logintype = 0;
                if(times < 60){
                    logintype += 0;
                }else{
                    logintype++;
                }
                if(Config.isDebug()){
                    logintype += 0;
                }else{
                    logintype += 2;
                }
                if(checkHavaFirstInit()){
                    logintype += 4;
                }
                
                // Sent as a string; success and error responses are both ignored.
                WeServerAPI.loginlogs(accountID, name, logintype + "", message,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject json) {
                            }

                        }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                            }

                        });

                LogHelper.v(TAG,"accountID "+accountID+" name "+name+" "+logintype);
                LogHelper.i(TAG, message);
                try {
                    // Blocks the calling thread for one second after queuing the request.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }

        _isIn180S = false;
    }

    public static RequestQueue getHttpQueue() {
        return RequestManager.getRequestQueue(getContext());
    }
    
    private String getUUID() {
        TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Concatenating with "" turns a null value into the text "null", so missing identifiers
        // still hash to a fixed value and the id stays the same while the three inputs stay the
        // same.
        String imeistring = "" + tm.getDeviceId();
        String imsistring = "" + tm.getSimSerialNumber();
        String androidId = "" + Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The android id hash forms the high 64 bits; the IMEI hash shifted left by 32 bits, OR-ed
        // with the SIM serial hash, forms the low 64 bits.
        UUID deviceUuid = new UUID(androidId.hashCode(),
                ((long) imeistring.hashCode() << 32) | imsistring.hashCode());
        String uniqueId = deviceUuid.toString();
        return uniqueId;
    }
    
    /**
     * 获得当前进程的名字
     * 
     * @param context
     * @return 进程名
     */
    private String getCurProcessName(Context context) {

		// Finds this process by matching its pid among the running app processes; it returns null
		// when no entry matches.
		int pid = android.os.Process.myPid();

		ActivityManager mActivityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
				.getRunningAppProcesses()) {

			if (appProcess.pid == pid) {

				return appProcess.processName;
			}
		}

		return null;
	}
    
}
