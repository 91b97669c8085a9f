/*
 * Runs the splash and login screen: onCreate fits the splash background to the screen, loads the
 * login button images, starts push once per process, runs a GPU check if needed, and then hands
 * lifecycle calls and button clicks to the SplashUIController singleton. The controller reports
 * back through the IUIEvent methods here, such as updateLDBUI, showLoginView, logining, loginFail
 * and startAutoLogin. When the database update ends, an auto login is tried, and it falls back to
 * the login buttons (after a guide dialog the first time) when there is no network or no stored
 * token. The doNext field selects which of the two login steps setAdviserBg runs.
 */
package air.mobi.xy3d.comics;

import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.db.ComicsDBMgr;
import air.mobi.xy3d.comics.db.ComicsDBUpdateMgr;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.SplashUIEvent;
import air.mobi.xy3d.comics.helper.FileHelper;
import air.mobi.xy3d.comics.helper.MultyScreenAdapter;
import air.mobi.xy3d.comics.helper.ToastHelper;
import air.mobi.xy3d.comics.helper.Util;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.login.ISplashListener;
import air.mobi.xy3d.comics.login.IUIEvent;
import air.mobi.xy3d.comics.login.LoginStatus;
import air.mobi.xy3d.comics.login.SplashUIController;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.view.custom.BusyDialog;
import air.mobi.xy3d.comics.view.custom.ColorFilterButton;
import air.mobi.xy3d.comics.view.custom.CustomGLSurfaceView;
import air.mobi.xy3d.comics.view.custom.GuideDialog;
import air.mobi.xy3d.comics.view.custom.MyGlListener;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.io.File;

import mobi.privevik.LibComic;

public class SplashActivity extends ExitActivity implements View.OnClickListener, IUIEvent {

	private static final String TAG = SplashActivity.class.getSimpleName();
	public CustomGLSurfaceView mGLSurfaceView;
	private ProgressBar mUpdateProgressBar;
	private LinearLayout mUpdateProgressBarLinearLayout;
	private LinearLayout mLoginButtonContainerLayout;
	private ISplashListener mSplashListener;
	private ImageView mBgImageView;
	private RelativeLayout mLoginLayout;
	private TextView mLoginTextView;
	private ImageView mLoginImageView;
	private ColorFilterButton mQQLoginButton;
	private ColorFilterButton mSinaLoginButton;
	private ColorFilterButton mCellLoginButton;
	private ColorFilterButton mWeixinLoginButton;

	private ImageButton serviceBtn;

	/**
	 * doNext holds DOJUSTSHOWLOGINVIEW or DOAUTOLOGIN once justShowLoginView or autoLogin has run;
	 * at 0, setAdviserBg does nothing.
	 */
	private final int DOJUSTSHOWLOGINVIEW = 1;
	private final int DOAUTOLOGIN = 2;
	private volatile int doNext = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogHelper.d(TAG, "onCreate!");
		CommicApplication.setAppState(true);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_spalash);
		CommicApplication.setsCurrentActivity(this);
		// Puts an empty JSON object into native player slots 0 and 1 each time the splash is
		// created.
		LibComic.setPlayerJson(0, "{}");
		LibComic.setPlayerJson(1, "{}");
		// setSplarshBg and setLoginLayoutParams below read CommicApplication.ScreenWidth and
		// ScreenHeight, so the screen size call stays ahead of them.
		MultyScreenAdapter.getScreenSize();
		setSplarshBg();

		setLoginLayoutParams();
		mUpdateProgressBar = (ProgressBar) findViewById(R.id.splarsh_update_progressBar);
		mLoginButtonContainerLayout = (LinearLayout) findViewById(R.id.splarsh_loginButtonLayoutcontainer);
		mUpdateProgressBarLinearLayout = (LinearLayout) findViewById(R.id.splarsh_progress_layout);
		mLoginImageView = (ImageView) findViewById(R.id.splarsh_login_imageView);
		mLoginTextView = (TextView) findViewById(R.id.splarsh_login_textView);
		initSDK();
		checkPerformance();
		mSplashListener = SplashUIController.getInstance();
		// The controller is given this activity as its IUIEvent target before its onCreate runs,
		// so its callbacks can reach these views.
		SplashUIController.getInstance().setIuiEvent(this);
		mSplashListener.onCreate();
	}

	/**
	 * The static isThirdSDKInit flag keeps push from being initialised and started again when the
	 * splash activity is created a second time in the same process.
	 */
	private void initSDK() {
		if (!CommicApplication.isThirdSDKInit) {
			PushMgr.getInstance().initial();
			PushMgr.getInstance().startPush();
		}
		CommicApplication.isThirdSDKInit = true;
	}

	/**
	 * If setDevicePerformance returns false, the GL surface is made visible so its listener gets
	 * the renderer and vendor strings. The work is posted back through the view, which runs it on
	 * the UI thread, where the surface is hidden and the check runs on those strings.
	 */
	private void checkPerformance() {
		mGLSurfaceView = (CustomGLSurfaceView) findViewById(R.id.customGLSurfaceView);
		boolean isCheckGPUInfo = CheckPerformance.setDevicePerformance();
		if (!isCheckGPUInfo) {
			mGLSurfaceView.setVisibility(View.VISIBLE);
			mGLSurfaceView.setListener(new MyGlListener() {

				@Override
				public void onCreate(final String gl_renderer, final String gl_vendor) {
					mGLSurfaceView.post(new Runnable() {

						@Override
						public void run() {
							mGLSurfaceView.setVisibility(View.GONE);
							CheckPerformance performance = new CheckPerformance();
							performance.checkPerformance(gl_renderer, gl_vendor);
						}
					});
				}
			});
		}
	}

	/**
	 * Scales the background height by screenWidth/bitmapWidth to get the margin. Example: a
	 * 720x1280 bitmap on a 1080x1800 screen gives ratio 1.5 and a height of 1920, so the margin is
	 * -120 and the image view is moved up 120 pixels. On a taller screen the margin is positive
	 * and the layout params stay as inflated.
	 */
	private void setSplarshBg() {
		mBgImageView = (ImageView) findViewById(R.id.splarsh_imageView);
		mLoginLayout = (RelativeLayout) findViewById(R.id.spalash_loginLayout);
		Bitmap mSplashBitmap = ((BitmapDrawable) CommicApplication.getContext().getResources().getDrawable(R.drawable.splash_bg)).getBitmap();
		int width = mSplashBitmap.getWidth();
		int height = mSplashBitmap.getHeight();
		float scaleRatio = (float) CommicApplication.ScreenWidth / width;
		Bitmap.createScaledBitmap(mSplashBitmap, CommicApplication.ScreenWidth, (int) (height * scaleRatio), true);

		int margin = (int) (CommicApplication.ScreenHeight - (height * scaleRatio));
		if (margin <= 0) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			lp.setMargins(0, margin, 0, 0);
			mBgImageView.setLayoutParams(lp);
		}
	}

	/**
	 * setAdviserBg never reads its bitmap argument, so passing null only passes control on to the
	 * doNext dispatch.
	 */
	private void prepareAdviserBg() {
		Bitmap handledBitmap = null;
		setAdviserBg(handledBitmap);
	}

	private void setAdviserBg(Bitmap handledBitmap) {
		if (doNext == DOJUSTSHOWLOGINVIEW) {
			doJustShowLoginView();
		} else if (doNext == DOAUTOLOGIN) {
			doAutoLogin();
		}
	}

	/**
	 * Loads each login icon at the screen's density and makes this activity their click listener,
	 * so every tap goes through onClick to the controller.
	 */
	private void setLoginLayoutParams() {
		mLoginTextView = (TextView) findViewById(R.id.splarsh_login_textView);
		mQQLoginButton = (ColorFilterButton) findViewById(R.id.splarsh_login_qq);
		mSinaLoginButton = (ColorFilterButton) findViewById(R.id.splarsh_login_sina);
		mCellLoginButton = (ColorFilterButton) findViewById(R.id.splarsh_login_cell);
		mWeixinLoginButton = (ColorFilterButton) findViewById(R.id.splarsh_login_weixin);
		serviceBtn = (ImageButton) findViewById(R.id.splash_account_service);
		Bitmap qqImage = ResourceUtil.getBitmapByDpi("ComicImgs/Login/login-qq.png");
		Bitmap sinaImage = ResourceUtil.getBitmapByDpi("ComicImgs/Login/login-weibo.png");
		Bitmap cellImage = ResourceUtil.getBitmapByDpi("ComicImgs/Login/login-phone.png");
		Bitmap weixinImage = ResourceUtil.getBitmapByDpi("ComicImgs/Login/login-weixin.png");
		Bitmap serviceImg = ResourceUtil.getBitmapByDpi("ComicImgs/Login/protocol.png");
		mQQLoginButton.setImageBitmap(qqImage);
		mSinaLoginButton.setImageBitmap(sinaImage);
		mCellLoginButton.setImageBitmap(cellImage);
		mWeixinLoginButton.setImageBitmap(weixinImage);
		serviceBtn.setImageBitmap(serviceImg);
		mQQLoginButton.setOnClickListener(this);
		mSinaLoginButton.setOnClickListener(this);
		mCellLoginButton.setOnClickListener(this);
		mWeixinLoginButton.setOnClickListener(this);
		serviceBtn.setOnClickListener(this);
		mLoginImageView = (ImageView) findViewById(R.id.splarsh_login_imageView);
		Bitmap loginImage = ResourceUtil.getBitmapByDpi("ComicImgs/Login/n-Login-568h.png");
		// The float cast keeps the aspect ratio exact. Example: a 640x1136 image on a 1080-wide
		// screen gives (1136 * 1080) / 640 = 1917 pixels high.
		int heightImage = (int) ((float) loginImage.getHeight() * CommicApplication.ScreenWidth / loginImage.getWidth());
		loginImage = Bitmap.createScaledBitmap(loginImage, CommicApplication.ScreenWidth, heightImage, true);
		mLoginImageView.setImageBitmap(loginImage);
	}

	/**
	 * onPause, onDestroy and onResume each tell the controller first and only then call through to
	 * super.
	 */
	@Override
	protected void onPause() {
		LogHelper.d(TAG, "onPause!");
		mSplashListener.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		LogHelper.d(TAG, "onDestroy!");
		mSplashListener.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		LogHelper.d(TAG, "onResume!");
		mSplashListener.onResume();
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		// Only the view id is passed on, and the controller picks the login type from it.
		SplashUIController.getInstance().handlerClickEvent(v.getId());
	}

	@Override
	public void checkResourceUpdate() {

	}

	@Override
	public void resourceUpdating(int progress, int total) {

	}

	/**
	 * A progress equal to the update manager's count means the update is done. Otherwise the first
	 * call swaps in the progress layout and sets the bar's max. Example: with a count of 50,
	 * progress 10 shows a half-screen-wide bar at 10/50, and progress 50 hides the bar, shows the
	 * login buttons and starts the auto login.
	 */
	@Override
	public void updateLDBUI(int progress) {
		ComicsDBUpdateMgr mLDBLayer = ComicsDBMgr.getInstance().getDbUpdateMgr();
		if (progress == mLDBLayer.getCount()) {
			// While the application's countdown timer runs, each step adds its string through
			// addProcess.
			if (CommicApplication.isInCountDownTimer()) {
				CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.update_ldb_num) + progress);
			}
			mUpdateProgressBarLinearLayout.setVisibility(View.INVISIBLE);
			mLoginButtonContainerLayout.setVisibility(View.VISIBLE);
			mLoginTextView.setText(R.string.login_text);
			// Auto login starts before the result toast and runs whether or not the update
			// reported an error.
			autoLogin();
			if (mLDBLayer.updateError()) {
				ToastHelper.makeText(CommicApplication.getContext(), this.getResources().getString(R.string.update_fail), 1000L).show();
			} else {
				ToastHelper.makeText(CommicApplication.getContext(), this.getResources().getString(R.string.update_suc), 1000L).show();
				/****
				 * 清空Users预置缓存
				 */
				String spath = FileHelper.getInstance().getRealPath("Users");
				// Only files directly inside Users/33 and Users/174 are removed before the user
				// assets are copied again; File.delete fails on a non-empty subdirectory, so such
				// folders stay.
				cleanCustomCache(spath + "/33");
				cleanCustomCache(spath + "/174");
				FileHelper.getInstance().copyUsersAssert();
			}
		} else {
			if (mUpdateProgressBarLinearLayout.getVisibility() != View.VISIBLE) {
				mBgImageView.setVisibility(View.INVISIBLE);
				mLoginLayout.setVisibility(View.VISIBLE);
				mLoginTextView.setText(R.string.update_resource_text);
				mUpdateProgressBarLinearLayout.setVisibility(View.VISIBLE);
				mLoginButtonContainerLayout.setVisibility(View.INVISIBLE);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(CommicApplication.ScreenWidth / 2, LinearLayout.LayoutParams.WRAP_CONTENT);

				mUpdateProgressBar.setLayoutParams(layoutParams);
				mUpdateProgressBar.setMax(mLDBLayer.getCount());
			}
			mUpdateProgressBar.setProgress(progress);
		}
	}

	/**
	 * 删除制定目录下的文件
	 */
	public static void cleanCustomCache(String filePath) {
		File file = new File(filePath);
		deleteFilesByDirectory(file);
	}

	/**
	 * 删除文件夹里面的所有文件
	 * 
	 * @param directory
	 */
	private static void deleteFilesByDirectory(File directory) {
		// A path that does not exist or is not a directory is skipped without any change.
		if (directory != null && directory.exists() && directory.isDirectory()) {
			for (File item : directory.listFiles()) {
				item.delete();
			}
		}
	}

	@Override
	public void checkResourceUpdateComplete() {
	}

	@Override
	public void showLoginView() {
		LogHelper.d(TAG, "showLoginView");
		// Once the guide has been seen, the login view is shown at once. Otherwise a GuideDialog
		// is shown, and closing it posts GUIDE_DIALOG_DISMISS on the default EventBus.
		if (LoginStatus.getGuide()) {
			justShowLoginView();
		} else {
			GuideDialog guideDialog = new GuideDialog(SplashActivity.this, R.style.WebViewDialog);
			guideDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					EventBus.getDefault().post(new SplashUIEvent(EventID.GUIDE_DIALOG_DISMISS, "", 0));
				}
			});
			guideDialog.show();
		}
	}

	@Override
	public void logining(int msgRes) {
		// Pairs with loginFail, which closes the same busy dialog and shows the failure message.
		BusyDialog.createDialog().show();
		mLoginTextView.setText(msgRes);
	}

	@Override
	public void loginComplete() {

	}

	@Override
	public void onError(int msgRes) {

	}

	@Override
	public void loginFail(int msgRed) {
		BusyDialog.disappear();
		mLoginTextView.setText(msgRed);
	}

	/**
	 * Swaps the full splash image for the login layout; both login paths call this before showing
	 * buttons or the busy dialog.
	 */
	private void hideBG() {
		mBgImageView.setVisibility(View.INVISIBLE);
		mLoginLayout.setVisibility(View.VISIBLE);
	}

	private void justShowLoginView() {
		// doNext must be set before prepareAdviserBg, because that call dispatches on it.
		doNext = DOJUSTSHOWLOGINVIEW;
		prepareAdviserBg();
	}

	private void autoLogin() {
		doNext = DOAUTOLOGIN;
		prepareAdviserBg();
	}

	private void doJustShowLoginView() {
		if (CommicApplication.isInCountDownTimer()) {
			CommicApplication.addProcess(CommicApplication.getContext().getResources()
					.getString(R.string.show_login_view));
		}
		hideBG();
		BusyDialog.disappear();
		mLoginButtonContainerLayout.setVisibility(View.VISIBLE);

		// Fades the login buttons from 20% to full opacity over 300 ms and plays it once.
		AlphaAnimation animation = new AlphaAnimation(0.2f, 1);
		animation.setDuration(300);
		animation.setRepeatCount(0);
		mLoginButtonContainerLayout.startAnimation(animation);
	}

	private void doAutoLogin() {
		// Both a network and a non-empty stored token are needed; TextUtils.isEmpty also counts a
		// null token as empty. If either is missing, showLoginView runs, which may show the guide
		// dialog first.
		if (Util.isNetworkAvailable(SplashActivity.this)
				&& !TextUtils.isEmpty(WePlayerMgr.getUserData().getToken())) {
			if (CommicApplication.isInCountDownTimer()) {
				CommicApplication.addProcess(CommicApplication.getContext().getResources()
						.getString(R.string.auto_login));
			}
			hideBG();

			BusyDialog.createDialog().show();
			mLoginTextView.setText(R.string.logining_text);
			// The controller runs the actual login and reports back through logining, loginFail or
			// the other callbacks.
			mSplashListener.autoLogin();
		} else {

			showLoginView();
		}
	}

	@Override
	public void startAutoLogin() {
		autoLogin();
	}
}
