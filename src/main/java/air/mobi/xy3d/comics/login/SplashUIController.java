/*
 * Splash-screen controller that turns login button clicks into SNS single sign-on or phone login
 * and forwards screen lifecycle calls to a LoginBuilder. Progress, failure and auto-login requests
 * reach the UI through an optional IUIEvent. Login is restarted in onResume from an intent extra.
 * The isLogin and hasNotSuc flags carry an SSO attempt across leaving and returning to the
 * activity. ResourceConfig hands control here through autoLoginShow().
 */
package air.mobi.xy3d.comics.login;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.helper.ToastUtil;
import air.mobi.xy3d.comics.helper.Util;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.sns.SnsMgr;
import air.mobi.xy3d.comics.sns.SnsPlatforms;
import air.mobi.xy3d.comics.transition.TransitionHelper;
import air.mobi.xy3d.comics.view.custom.AgreementWebViewDialog;
import air.mobi.xy3d.comics.view.custom.BusyDialog;

import android.text.TextUtils;
import android.widget.Toast;

public class SplashUIController implements ISplashListener {
	private static final String TAG = SplashUIController.class.getSimpleName();
	private static SplashUIController instance = null;
	/**
	 * isLogin is set when an SSO request starts and hasNotSuc when loginNotSuc() reports failure;
	 * onResume reads both to decide whether to show the logging-in text.
	 */
	private volatile boolean isLogin = false;
	private volatile boolean hasNotSuc = false;
	/**
	 * May be null; every forwarding method checks it before use.
	 */
	private IUIEvent mUiEvent;
	private LoginBuilder mLoginBuilder;

	private SplashUIController() {
		mLoginBuilder = new LoginBuilder(true, true, true);
	}

	public synchronized static SplashUIController getInstance() {
		if (instance == null) {
			instance = new SplashUIController();
		}
		return instance;
	}

	public void setIuiEvent(IUIEvent IuiEvent) {
		mUiEvent = IuiEvent;
	}

	/**
	 * WeChat login starts only if the SNS manager reports the weixinsession share type as valid;
	 * otherwise a toast is shown.
	 */
	public void handlerClickEvent(int id) {
		switch (id) {
		case R.id.splarsh_login_sina:
			sinaLogin();
			break;
		case R.id.splarsh_login_qq:
			qqLogin();
			break;
		case R.id.splarsh_login_cell:
			cellLogin();
			break;
		case R.id.splarsh_login_weixin:
			if (SnsMgr.inst().shareTypeIsValid("weixinsession")) {
				weixinLogin();
			} else {
				Toast.makeText(
						CommicApplication.getContext(),
						CommicApplication.getContext().getResources()
								.getString(R.string.unWeChat), Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case R.id.splash_account_service:
			AgreementWebViewDialog dialog = new AgreementWebViewDialog(
					CommicApplication.getsCurrentActivity(),
					R.style.WebViewDialog);
			dialog.show();
			break;

		default:
			break;
		}
	}

	/**
	 * While the countdown timer runs, the click and any no-network outcome are recorded through
	 * addProcess. Without a network only a toast is shown. With one, the attempt flags are set
	 * before the busy dialog and the QQ SSO request start.
	 */
	private void qqLogin() {
		if (CommicApplication.isInCountDownTimer()) {
			String str = CommicApplication.getContext().getResources().getString(R.string.click) + CommicApplication.getContext().getResources().getString(R.string.qq_login);
			CommicApplication.addProcess(str);
		}
		if (!Util.isNetworkAvailable(CommicApplication.getContext())) {
			if (CommicApplication.isInCountDownTimer()) {
				String strFail = CommicApplication.getContext().getResources().getString(R.string.no_net_return);
				CommicApplication.addProcess(strFail);
			}
			ToastUtil.showToast(CommicApplication.getContext(), R.string.no_net_toast);
		} else {
			isLogin = true;
			hasNotSuc = false;
			BusyDialog.createDialog().show();
			SnsMgr.inst().SSOWithType(SnsPlatforms.QQ_ZONE);
		}
	}

	/**
	 * Opens the phone login screen instead of SSO, so the attempt flags and busy dialog are not
	 * used.
	 */
	private void cellLogin() {
		if (CommicApplication.isInCountDownTimer()) {
			String str = CommicApplication.getContext().getResources()
					.getString(R.string.click)
					+ CommicApplication.getContext().getResources()
							.getString(R.string.phone_login);
			CommicApplication.addProcess(str);
		}
		if (!Util.isNetworkAvailable(CommicApplication.getContext())) {
			if(CommicApplication.isInCountDownTimer()){
				String strFail = CommicApplication.getContext()
				.getResources().getString(R.string.no_net_return);
		CommicApplication.addProcess(strFail);
			}
			ToastUtil.showToast(CommicApplication.getContext(),
					R.string.no_net_toast);
		} else {
			TransitionHelper.startPhoneLogin();
		}
	}

	private void sinaLogin() {
		if (CommicApplication.isInCountDownTimer()) {
			String str = CommicApplication.getContext().getResources()
					.getString(R.string.click)
					+ CommicApplication.getContext().getResources()
							.getString(R.string.sina_login);
			CommicApplication.addProcess(str);
		}
		if (!Util.isNetworkAvailable(CommicApplication.getContext())) {
			if(CommicApplication.isInCountDownTimer()){
				String strFail = CommicApplication.getContext()
				.getResources().getString(R.string.no_net_return);
		CommicApplication.addProcess(strFail);
			}
			ToastUtil.showToast(CommicApplication.getContext(),
					R.string.no_net_toast);
		} else {
			isLogin = true;
			hasNotSuc = false;
			BusyDialog.createDialog().show();
			SnsMgr.inst().SSOWithType(SnsPlatforms.SINA_WEIBO);
		}
	}

	private void weixinLogin() {
		if (CommicApplication.isInCountDownTimer()) {
			String str = CommicApplication.getContext().getResources()
					.getString(R.string.click)
					+ CommicApplication.getContext().getResources()
							.getString(R.string.weixin_login);
			CommicApplication.addProcess(str);
		}
		if (!Util.isNetworkAvailable(CommicApplication.getContext())) {
			if (CommicApplication.isInCountDownTimer()) {
				String strFail = CommicApplication.getContext()
						.getResources().getString(R.string.no_net_return);
				CommicApplication.addProcess(strFail);
			}
			ToastUtil.showToast(CommicApplication.getContext(),
					R.string.no_net_toast);
		} else {
			isLogin = true;
			hasNotSuc = false;
			BusyDialog.createDialog().show();
			SnsMgr.inst().SSOWithType(SnsPlatforms.WEI_XIN);
		}
	}

	@Override
	public void onCreate() {
		mLoginBuilder.appInitial();
	}

	/**
	 * Removing the autoLoginpf extra before dispatch means returning to the activity again does
	 * not repeat the login. An empty value logs a warning but still passes the null check and
	 * matches none of "qq", "weibo", "mobile" or "weixin".
	 */
	@Override
	public void onResume() {
		if (isLogin) {
			if (!hasNotSuc)
				if (mUiEvent != null)
					mUiEvent.logining(R.string.logining_text);
			// Cleared right away, so the logging-in text appears at most once per SSO attempt.
			isLogin = false;
		}
		mLoginBuilder.onResume();
		String from = CommicApplication.getsCurrentActivity().getIntent().getStringExtra("autoLoginpf");
		if (TextUtils.isEmpty(from)) {
			LogHelper.w(TAG, "onResume pf is null!");
		}else{
			LogHelper.d(TAG, "onResume pf: "+from);
		}
		if (null != from) {
			CommicApplication.getsCurrentActivity().getIntent().removeExtra("autoLoginpf");
			if (from.equals("qq")) {
				qqLogin();
			} else if (from.equals("weibo")) {
				sinaLogin();
			} else if (from.equals("mobile")) {
				cellLogin();
			} else if (from.equals("weixin")) {
				weixinLogin();
			}
		}
	}

	@Override
	public void onReStart() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onStop() {
	}

	/**
	 * Tears down the builder, unregisters ResourceConfig from EventBus and clears the singleton,
	 * so a later getInstance() builds a new controller with a new LoginBuilder.
	 */
	@Override
	public void onDestroy() {
		mLoginBuilder.destroy();
		mLoginBuilder = null;
		ResourceConfig.getInstance().release();
		TransitionHelper.setSplashIsDestory(true);
		instance = null;
	}

	public void showLoginView() {
		LogHelper.d(TAG, "showLoginView!!!");
		if (mUiEvent != null) {
			mUiEvent.showLoginView();
		}
	}

	public void autoLoginShow() {
		LogHelper.d(TAG, "autoLoginShow!!!");
		if (mUiEvent != null) {
			mUiEvent.startAutoLogin();
		}
	}

	public void logining(int resId) {
		if (mUiEvent != null) {
			mUiEvent.logining(resId);
		}
	}

	@Override
	public void autoLogin() {
		mLoginBuilder.autoLogin();
	}

	public void updateLDBUI(int progress) {
		if (mUiEvent != null) {
			mUiEvent.updateLDBUI(progress);
		}
	}

	/**
	 * Setting hasNotSuc stops the next onResume from replacing the failure text with the
	 * logging-in text.
	 */
	public void loginNotSuc() {
		hasNotSuc = true;
		if (mUiEvent != null) {
			mUiEvent.loginFail(R.string.login_text);
		}
	}
}
