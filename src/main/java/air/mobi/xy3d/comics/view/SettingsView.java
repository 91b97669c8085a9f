/*
 * Drives a settings screen inside an inflated layout: it shows the player's name, the app version
 * and a button plus icon for each sign-in platform (qq, weibo, mobile, weixin), and handles login,
 * bind, unbind, nickname change, feedback, update checks and logout. The constructor looks up the
 * widgets, paints the account state and registers with the greenrobot EventBus, so destory must be
 * called to unregister. What a platform button does depends on its current label, and
 * setupAccountState rewrites those labels from the player's bind, register and login data. Binding
 * takes two steps: a tap starts authorization and sets authorizeEvent, then a matching
 * authorize-success event on the main thread runs the server bind and repaints. Feedback is
 * collected in a popup built once and sent through WeServerAPI.
 */
package air.mobi.xy3d.comics.view;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.MainActivity;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.api.WeServerAPI;
import air.mobi.xy3d.comics.bind.BindConcrete;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.SnsEventMsg;
import air.mobi.xy3d.comics.event.UIEventMsg;
import air.mobi.xy3d.comics.file.Config;
import air.mobi.xy3d.comics.file.WeFileManager;
import air.mobi.xy3d.comics.helper.ToastHelper;
import air.mobi.xy3d.comics.helper.ToastUtil;
import air.mobi.xy3d.comics.helper.Util;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.login.LoginStatus;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.sns.SnsMgr;
import air.mobi.xy3d.comics.sns.SnsPlatforms;
import air.mobi.xy3d.comics.transition.TransitionHelper;
import air.mobi.xy3d.comics.view.custom.BusyDialog;
import air.mobi.xy3d.comics.view.custom.WebViewDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsView implements View.OnClickListener {

	/**
	 * Set to true in ButtonAction just before the login transition starts; this class never resets
	 * it, so it stays set for whatever reads it later.
	 */
	public static boolean isSettingLogin = false;

	/**
	 * Root layout passed in; every widget lookup and every view.post call in this class goes
	 * through it.
	 */
	private View view;
	private TextView accountNameTextView;// 设置界面的帐号名
	private LinearLayout changeNameLayout;// 修改昵称布局
	private LinearLayout settingsTeamSpiritLinearlayout;// 社团精神
	private LinearLayout settingsFeedbackLinearlayout;// 意见反馈

	private Button qqBindButton;
	private Button weiboBindButton;
	private Button mobileBindButton;
	private Button weixinBindButton;
	private ImageView qqIconImageView;
	private ImageView weiboIconImageView;
	private ImageView mobileIconImageview;
	private ImageView weixinImageView;
	private Button updateButton;//更新
	private TextView versionTextView;//版本
	private Button logoutButton;

	private List<View> dots;
	private ScheduledExecutorService scheduledExecutorService;

	/**
	 * Resolved once, when the class loads, from the application context. ButtonAction matches a
	 * button's trimmed text against these three values, so the setupButton methods must set
	 * exactly these strings for a tap to do anything.
	 */
	private static final String ButtonTitleLogin = CommicApplication.getContext().getString(R.string.login);
	private static final String ButtonTitleBind = CommicApplication.getContext().getString(R.string.bind);
	private static final String ButtonTitleCancelBind = CommicApplication.getContext().getString(
			R.string.unbind);

	/**
	 * Field initializers run before the constructor body, so these config values are already read
	 * when init parses adverNum.
	 */
	String adverNum = WeFileManager.getInstance().getconfig().getADverNum();
	ArrayList<String> iconUrls = WeFileManager.getInstance().getconfig().getBannerIconUrl();
	ArrayList<String> adUrls = WeFileManager.getInstance().getconfig().getBannerADUrl();
	/**
	 * Stays 0 when the config has no advert count.
	 */
	int adNum = 0;

	/**
	 * Built once by initPopupWindow; mMenuView is its content view and holds the feedback fields
	 * and button.
	 */
	private PopupWindow mPopupWindow;
	private View mMenuView;
	private EditText feedbackContent;
	private EditText feedbackContact;
	private Button feedbackYes;
	private String mfeedbackContent;
	private String mfeedbackContact;

	private BindConcrete bindConcrete;

	/**
	 * Set when a BIND_SUCCESS event arrives while another activity is in front; onResume consumes
	 * it and repaints the account state once.
	 */
	private boolean refreshUI = false;
	/**
	 * True only between a bind tap and the first matching authorize-success event; while it is
	 * false, onEventMainThread ignores authorize events.
	 */
	private boolean authorizeEvent = false;

	/**
	 * The given view must contain every id that init looks up.
	 */
	public SettingsView(View myview) {
		view = myview;
		init();
	}

	/**
	 * Repaints the account state only if a bind finished while another activity was shown, then
	 * refreshes the version label on every resume. In debug builds, an app version of 2.1 and a
	 * config version of 15 display as "2.1(15) test version".
	 */
	public void onResume() {
		if (refreshUI) {
			refreshUI = false;
			setupAccountState();
		}
		String version = WeFileManager.getInstance().getconfig().getappversion();
		if (Config.isDebug()) {
			version = version + "(" + WeFileManager.getInstance().getconfig().getVersion() + ")" + " test version";
		}
		versionTextView.setText(version);
	}

	/**
	 * Balances the EventBus registration made in init; until this runs, the bus keeps a reference
	 * to this object and keeps delivering events to it.
	 */
	public void destory() {
		EventBus.getDefault().unregister(this);
		LogHelper.i("debug", "scheduledExecutorService:" + scheduledExecutorService);
		if (scheduledExecutorService != null) {
			scheduledExecutorService.shutdown();
			scheduledExecutorService = null;
		}

	}

	/**
	 * Order matters: widgets are looked up and bindConcrete is created before setupAccountState
	 * paints them, and the click listeners and EventBus registration come after.
	 */
	private void init() {

		accountNameTextView = (TextView) view.findViewById(R.id.settings_show_account_name);
		changeNameLayout = (LinearLayout) view.findViewById(R.id.settings_change_name_linearlayout);
		settingsTeamSpiritLinearlayout = (LinearLayout) view.findViewById(R.id.settings_team_spirit_linearlayout);
		settingsFeedbackLinearlayout = (LinearLayout) view.findViewById(R.id.settings_feedback_linearlayout);

		qqBindButton = (Button) view.findViewById(R.id.settings_qq_bind_button);
		weiboBindButton = (Button) view.findViewById(R.id.settings_weibo_bind_button);
		mobileBindButton = (Button) view.findViewById(R.id.settings_mobile_bind_button);

		qqIconImageView = (ImageView) view.findViewById(R.id.setting_qq_icon_imageView);
		weiboIconImageView = (ImageView) view.findViewById(R.id.setting_weibo_icon_imageView);
		mobileIconImageview = (ImageView) view.findViewById(R.id.setting_mobile_icon_imageView);
		updateButton = (Button) view.findViewById(R.id.settings_button_update);
		versionTextView = (TextView) view.findViewById(R.id.settings_textview_version);
		logoutButton = (Button) view.findViewById(R.id.setting_logoutButton);

		weixinBindButton = (Button) view.findViewById(R.id.settings_weixin_bind_button);
		weixinImageView = (ImageView) view.findViewById(R.id.setting_weixin_icon_imageView);

		bindConcrete = new BindConcrete();
		setupAccountState();

		changeNameLayout.setOnClickListener(this);
		settingsTeamSpiritLinearlayout.setOnClickListener(this);
		settingsFeedbackLinearlayout.setOnClickListener(this);

		qqBindButton.setOnClickListener(this);
		weiboBindButton.setOnClickListener(this);
		mobileBindButton.setOnClickListener(this);

		weixinBindButton.setOnClickListener(this);

		logoutButton.setOnClickListener(this);

		// Registering makes onEventMainThread receive SnsEventMsg posts; destory undoes it.
		EventBus.getDefault().register(this);

		updateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				 // While CommicApplication reports a running countdown timer, each tap is recorded
				 // through addProcess as the localized click label followed by the control's text;
				 // the same pattern repeats for every control below.
				 if (CommicApplication.isInCountDownTimer()) {
				        CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.click)
				                + updateButton.getText().toString());
				    }
				// With no network, only a toast is shown and no update check starts.
				if (!Util.isNetworkAvailable(CommicApplication.getContext())) {
					 if (CommicApplication.isInCountDownTimer()) {
	                        CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.no_net_return));
	                    }
					ToastUtil.showToast(CommicApplication.getContext(), R.string.no_net_toast);
				} else {

					ToastUtil.showToast(CommicApplication.getContext(), R.string.update_checking);

					// Allows the check over any connection, not only wifi.
					UmengUpdateAgent.setUpdateOnlyWifi(false);
					UmengUpdateAgent.setUpdateUIStyle(0);

					// The listener is installed right after update is called and removes itself on
					// the first result, so the toasts fire at most once per tap.
					UmengUpdateAgent.update(CommicApplication.getContext());
					UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {

						@Override
						public void onUpdateReturned(int arg0, UpdateResponse arg1) {
							UmengUpdateAgent.setUpdateListener(null);
							// Any status other than the three below shows no toast from this view.
							switch (arg0) {
								case 1: // has no update
									ToastUtil.showToast(CommicApplication.getContext(), R.string.no_update);
									break;
								case 2: // none wifi
									ToastUtil.showToast(CommicApplication.getContext(), R.string.none_wifi);
									break;
								case 3: // time out
									ToastUtil.showToast(CommicApplication.getContext(), R.string.timeout);
									break;
								default:
									break;

							}

						}
					});
				}
			}
		});
		// parseInt throws NumberFormatException if the configured count is not a plain integer.
		if (adverNum != null) {
			adNum = Integer.parseInt(adverNum);
		}
		// Builds the feedback popup now, so the feedback tap only has to show it.
		initPopupWindow();
	}

	/**
	 * Rebuilds every platform row from player data. An account id of "-1" is treated as not logged
	 * in: all four rows offer login and logout is hidden. Otherwise later calls override earlier
	 * ones: all rows reset to bind, bound keys switch to unbind, the registration platform gets a
	 * disabled register label, and the login platform a disabled login label. Example: registered
	 * with qq, bound to weibo and logged in with weixin gives qq register, weibo unbind, weixin
	 * login and mobile bind.
	 */
	private void setupAccountState() {
		accountNameTextView.setText(WePlayerMgr.getUserPlayer().getName());
		if (WePlayerMgr.getUserData().getCurrentAccountID().equals("-1")) {
			logoutButton.setVisibility(View.GONE);//退出按钮隐藏
			setupNoLoginState("qq");
			setupNoLoginState("weibo");
			setupNoLoginState("mobile");
			setupNoLoginState("weixin");
		} else {
			logoutButton.setVisibility(View.VISIBLE);

			setupUnbindState("qq");
			setupUnbindState("weibo");
			setupUnbindState("mobile");
			setupUnbindState("weixin");
			Map<String, String> binds = WePlayerMgr.getUserPlayer().getM_bind();
			if (binds != null) {
				Iterator<String> binKeyItr = binds.keySet().iterator();
				while (binKeyItr.hasNext()) {
					String key = binKeyItr.next();
					setupBindState(key);
				}
			}
			// Takes the first key of the sns map as the registration platform. The map must hold
			// at least one entry, and with several entries the pick follows the map's iteration
			// order.
			String registerSNS = (String) WePlayerMgr.getUserPlayer().getM_sns().keySet().iterator().next();
			setupRegisterState(registerSNS);

			// Applied last, so the login label wins even when the login platform is also the
			// registration platform or a bound one.
			String loginSNS = WePlayerMgr.getUserData().getLoginSNSString();
			setupLoginState(loginSNS);
		}
	}

	/**
	 * Each of these five state helpers pairs an icon (bound or unbound drawable) with one button
	 * style for the given platform key.
	 */
	private void setupRegisterState(String type) {
		setupIconImageViewBinded(type);
		setupButtonRegistered(type);
	}

	private void setupLoginState(String type) {
		setupIconImageViewBinded(type);
		setupButtonLogined(type);
	}

	private void setupBindState(String type) {
		setupIconImageViewBinded(type);
		setupButtonBinded(type);
	}

	private void setupUnbindState(String type) {
		setupIconImageViewUnbinded(type);
		setupButtonUnbinded(type);
	}

	private void setupNoLoginState(String type) {
		setupIconImageViewUnbinded(type);
		setupButtonNologin(type);
	}

	/**
	 * Gray, enabled, with the unbind label: a tap in ButtonAction unbinds this platform.
	 */
	private void setupButtonBinded(String type) {
		Button button = getBindButtonByType(type);
		button.setBackgroundResource(R.drawable.bg_common_btn_gray);
		button.setText(ButtonTitleCancelBind);
		button.setTextColor(CommicApplication.getContext().getResources().getColor(R.color.white));
		button.setEnabled(true);
	}

	private void setupButtonUnbinded(String type) {
		Button button = getBindButtonByType(type);
		button.setBackgroundResource(R.drawable.bg_common_btn_red_new);
		button.setText(ButtonTitleBind);
		button.setTextColor(CommicApplication.getContext().getResources().getColor(R.color.white));
		button.setEnabled(true);
	}

	/**
	 * Disabled, with a label that matches none of the three titles, so ButtonAction would do
	 * nothing even for a tap; the registration platform cannot be unbound from here.
	 */
	private void setupButtonRegistered(String type) {
		Button button = getBindButtonByType(type);
		button.setBackgroundResource(R.color.white);
		button.setText(CommicApplication.getContext().getResources().getString(R.string.register_account));
		button.setTextColor(CommicApplication.getContext().getResources().getColor(R.color.gray));
		button.setEnabled(false);
	}

	/**
	 * Red, enabled, with the login label: a tap starts the login flow for this platform.
	 */
	private void setupButtonNologin(String type) {
		Button button = getBindButtonByType(type);
		button.setBackgroundResource(R.drawable.bg_common_btn_red_new);
		button.setText(ButtonTitleLogin);
		button.setTextColor(CommicApplication.getContext().getResources().getColor(R.color.white));
		button.setEnabled(true);
	}

	/**
	 * Same disabled gray look as the register state; it marks the platform used for the current
	 * login.
	 */
	private void setupButtonLogined(String type) {
		Button button = getBindButtonByType(type);
		button.setBackgroundResource(R.color.white);
		button.setText(CommicApplication.getContext().getResources().getString(R.string.login_account));
		button.setTextColor(CommicApplication.getContext().getResources().getColor(R.color.gray));
		button.setEnabled(false);
	}

	/**
	 * Does nothing for a type without an icon view, such as null or an unknown key.
	 */
	private void setupIconImageViewBinded(String type) {
		ImageView imageView = getSNSImageViewByType(type);
		if (imageView != null) {
			imageView.setImageResource(getBindedDrawableBy(type));
		}
	}

	private void setupIconImageViewUnbinded(String type) {
		ImageView imageView = getSNSImageViewByType(type);
		if (imageView != null) {
			imageView.setImageResource(getUnbindedDrawableBy(type));
		}
	}

	/**
	 * Maps a platform key to its bound drawable id, or to 0 for any other key; it is only reached
	 * after an icon view was found, so one of the four keys is expected.
	 */
	private int getBindedDrawableBy(String type) {
		return type.equals("qq") ? R.drawable.qq_binded : type.equals("weibo") ? R.drawable.weibo_binded
				: type.equals("mobile") ? R.drawable.mobile_binded : type
						.equals("weixin") ? R.drawable.weixin_binded : 0;
	}

	private int getUnbindedDrawableBy(String type) {
		return type.equals("qq") ? R.drawable.qq_unbinded : type.equals("weibo") ? R.drawable.weibo_unbinded
				: type.equals("mobile") ? R.drawable.mobile_unbinded : type
						.equals("weixin") ? R.drawable.weixin_unbinded : 0;
	}

	/**
	 * Returns null for a null or unrecognized key. The setupButton methods and ButtonAction use
	 * the result directly, so they expect one of the four keys.
	 */
	private Button getBindButtonByType(String type) {
		Button button = null;
		if (type != null) {
			if (type.equals("qq")) {
				button = qqBindButton;
			} else if (type.equals("weibo")) {
				button = weiboBindButton;
			} else if (type.equals("mobile")) {
				button = mobileBindButton;
			} else if (type.equals("weixin")) {
				button = weixinBindButton;
			}

		}
		return button;
	}

	private ImageView getSNSImageViewByType(String type) {
		ImageView view = null;
		if (type != null) {
			if (type.equals("qq")) {
				view = qqIconImageView;
			} else if (type.equals("weibo")) {
				view = weiboIconImageView;
			} else if (type.equals("mobile")) {
				view = mobileIconImageview;
			} else if (type.equals("weixin")) {
				view = weixinImageView;
			}

		}
		return view;
	}

	/**
	 * Decides by the button's current label, so the label set by setupAccountState is the button's
	 * state. Login starts the login transition, bind starts authorization and waits for an event,
	 * and unbind calls the server at once. A label that matches none of the three does nothing.
	 */
	private void ButtonAction(String type) {
		Button button = getBindButtonByType(type);
		String title = button.getText().toString().trim();
		if (title.equals(ButtonTitleLogin)) {
			// Shows a cancelable busy overlay while login runs; cancelling only hides it.
			BusyDialog.createDialog().show();
			BusyDialog.createDialog().setCancelable(true); //创建一个遮罩窗口，并且允许撤销
			BusyDialog.createDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
					
                    BusyDialog.disappear();
                    
				}
			});
			isSettingLogin = true;
			TransitionHelper.startSplashAuToLogin(type);
		} else if (title.equals(ButtonTitleBind)) {
			// Each bind branch sets authorizeEvent after starting authorization, so
			// onEventMainThread turns the matching success event into a server bind; onClick
			// cleared the flag just before this call.
			if (type.equals("qq")) {
				SnsMgr.inst().SSOWithType(SnsPlatforms.QQ_ZONE);
				authorizeEvent = true;
			} else if (type.equals("weibo")) {
				SnsMgr.inst().SSOWithType(SnsPlatforms.SINA_WEIBO);
				authorizeEvent = true;
			} else if (type.equals("mobile")) {
				
				// Phone binding goes through its own screen rather than SnsMgr, and
				// onEventMainThread waits for AUTHORIZE_MOBILE_SUCCESS to finish it.
				TransitionHelper.startPhoneBind();
				authorizeEvent = true;
			} else if (type.equals("weixin")) {
				SnsMgr.inst().SSOWithType(SnsPlatforms.WEI_XIN);
				authorizeEvent = true;
			}
		} else if (title.equals(ButtonTitleCancelBind)) {

			// The success callback posts through the view, so the repaint and toast run on the UI
			// thread whatever thread calls it. No failure callback is passed, so a failed unbind
			// leaves this screen unchanged.
			SnsMgr.voidBlock success = new SnsMgr.voidBlock() {

				@Override
				public void voidBlockMethod() {
					view.post(new Runnable() {

						@Override
						public void run() {
							setupAccountState();
							ToastHelper.makeText(CommicApplication.getContext(), CommicApplication.getContext()
									.getString(R.string.unbind_success), 1000).show();

						}
					});
				}
			};

			if (type.equals("qq")) {
				bindConcrete.unbindByType(SnsPlatforms.QQ_ZONE, success, null);
			} else if (type.equals("weibo")) {
				bindConcrete.unbindByType(SnsPlatforms.SINA_WEIBO, success, null);
			} else if (type.equals("mobile")) {
				bindConcrete.unbindByType(SnsPlatforms.MOBILE, success, null);
			} else if (type.equals("weixin")) {
				bindConcrete.unbindByType(SnsPlatforms.WEI_XIN, success, null);
			}

		}
	}

	/**
	 * Every platform button and the feedback row check the network first, so ButtonAction only
	 * runs online; the nickname and team spirit rows skip that check.
	 */
	@Override
	public void onClick(View v) {
		// Any new tap abandons a pending bind authorization; the bind branch sets it again.
		authorizeEvent = false;

		switch (v.getId()) {
			case R.id.settings_change_name_linearlayout:
				//修改昵称
				if (CommicApplication.isInCountDownTimer()) {
				    CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.click)
				            + CommicApplication.getContext().getResources().getString(R.string.settings_name));
				}
				// Passes "setting" as the caller label to the edit-name screen; a later
				// CHANGE_NAME_SUCCESS event refreshes the name shown here.
				TransitionHelper.startEditName("setting");
				break;
			case R.id.settings_weixin_bind_button:
				if (CommicApplication.isInCountDownTimer()) {
                    CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.click)
                            + CommicApplication.getContext().getResources().getString(R.string.weixin) + weixinBindButton.getText().toString());
                }
				//微信绑定
				if (!Util.isNetworkAvailable(CommicApplication.getContext())) {
					if (CommicApplication.isInCountDownTimer()) {
                        CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.no_net_return));
                    }
					ToastUtil.showToast(CommicApplication.getContext(), R.string.no_net_toast);
				} else {
					ButtonAction("weixin");
				}
				break;
			case R.id.settings_qq_bind_button:

				if (CommicApplication.isInCountDownTimer()) {
                    CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.click)
                            + CommicApplication.getContext().getResources().getString(R.string.qq) + qqBindButton.getText().toString());
                }
				//qq绑定
				if (!Util.isNetworkAvailable(CommicApplication.getContext())) {
					if (CommicApplication.isInCountDownTimer()) {
                        CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.no_net_return));
                    }
					ToastUtil.showToast(CommicApplication.getContext(), R.string.no_net_toast);
				} else {
					ButtonAction("qq");
				}
				break;

			case R.id.settings_weibo_bind_button:
				if (CommicApplication.isInCountDownTimer()) {
                    CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.click)
                            + CommicApplication.getContext().getResources().getString(R.string.weibo) + weiboBindButton.getText().toString());
                }
				//微博绑定
				if (!Util.isNetworkAvailable(CommicApplication.getContext())) {
					if (CommicApplication.isInCountDownTimer()) {
                        CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.no_net_return));
                    }
					ToastUtil.showToast(CommicApplication.getContext(), R.string.no_net_toast);
				} else {
					ButtonAction("weibo");
				}
				break;
			case R.id.settings_mobile_bind_button:
				//手机绑定
				if (CommicApplication.isInCountDownTimer()) {
                    CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.click)
                            + CommicApplication.getContext().getResources().getString(R.string.mobile) + mobileBindButton.getText().toString());
                }
				if (!Util.isNetworkAvailable(CommicApplication.getContext())) {
					if (CommicApplication.isInCountDownTimer()) {
                        CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.no_net_return));
                    }
					ToastUtil.showToast(CommicApplication.getContext(), R.string.no_net_toast);
				} else {
					ButtonAction("mobile");
				}
				break;
			case R.id.settings_team_spirit_linearlayout:
			    if (CommicApplication.isInCountDownTimer()) {
			        CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.click)
			                + CommicApplication.getContext().getResources().getString(R.string.settings_team_spirit));
			    }
				//弹出一个webViewDialog
				WebViewDialog dialog = new WebViewDialog(CommicApplication.getsCurrentActivity(),
						R.style.WebViewDialog);
				// Built on the current activity, because a dialog needs an activity window rather
				// than the application context.
				dialog.show();

				break;
			case R.id.settings_feedback_linearlayout:
				// 弹出一个窗口用来写意见反馈
				if (CommicApplication.isInCountDownTimer()) {
                    CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.click)
                            + CommicApplication.getContext().getResources().getString(R.string.settings_feedback));
                }
				if (!Util.isNetworkAvailable(CommicApplication.getContext())) {
					if (CommicApplication.isInCountDownTimer()) {
                        CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.no_net_return));
                    }
					ToastUtil.showToast(CommicApplication.getContext(), R.string.no_net_toast);
				} else {
					// showAtLocation needs a view attached to this window; logoutButton serves as
					// that anchor while the popup itself is centered.
					mPopupWindow.showAtLocation(logoutButton, Gravity.CENTER, 0, 0);
				}
				break;
			case R.id.setting_logoutButton:
			    if (CommicApplication.isInCountDownTimer()) {
                    CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.click)
                            + logoutButton.getText().toString());
                }
				// Logout waits for confirmation. Yes posts SIGN_OUT only while LoginStatus reports
				// a login, and no only records the tap; the builder uses the current activity for
				// the same window reason as above.
				new AlertDialog.Builder(CommicApplication.getsCurrentActivity()).setTitle(CommicApplication.getContext().getResources().getString(R.string.quit_login_confirm))
						.setIcon(null).setPositiveButton(CommicApplication.getContext().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							    if (CommicApplication.isInCountDownTimer()) {
                                    CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.click)
                                            + CommicApplication.getContext().getResources().getString(R.string.yes));
                                }
								if (LoginStatus.isLogin()) {
									// 发送注销事件
									EventBus.getDefault().post(new UIEventMsg(EventID.SIGN_OUT, "", 0));
								}
							}
						}).setNegativeButton(CommicApplication.getContext().getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							    if (CommicApplication.isInCountDownTimer()) {
                                    CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.click)
                                            + CommicApplication.getContext().getResources().getString(R.string.no));
                                }
							}
						}).show();

				break;
			default:
				break;
		}
	}

	/**
	 * Runs the server bind for the platform named by the authorize event behind a cancelable busy
	 * overlay. Cancelling hides the overlay but does not stop bindByType. Success hides it, shows
	 * a toast and repaints on the UI thread; failure only hides it.
	 */
	private void bindAction(SnsEventMsg event) {

		SnsMgr.voidBlock success = new SnsMgr.voidBlock() {

			@Override
			public void voidBlockMethod() {
				view.post(new Runnable() {

					@Override
					public void run() {
						BusyDialog.disappear();
						ToastHelper.makeText(CommicApplication.getContext(), CommicApplication.getContext().getResources().getString(R.string.bind_success),
								1000).show();
						setupAccountState();
					}
				});
			}
		};

		SnsMgr.voidBlock failed = new SnsMgr.voidBlock() {

			@Override
			public void voidBlockMethod() {
				BusyDialog.disappear();
			}
		};

		BusyDialog.createDialog().show();
		BusyDialog.createDialog().setCancelable(true); //创建一个遮罩窗口，并且允许撤销
		BusyDialog.createDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				
                BusyDialog.disappear();
                
			}
		});

		if (event.id == EventID.AUTHORIZE_QQ_SUCCESS) {
			bindConcrete.bindByType(SnsPlatforms.QQ_ZONE, success, failed);
		} else if (event.id == EventID.AUTHORIZE_SINA_SUCCESS) {
			bindConcrete.bindByType(SnsPlatforms.SINA_WEIBO, success, failed);
		} else if (event.id == EventID.AUTHORIZE_MOBILE_SUCCESS) {
			bindConcrete.bindByType(SnsPlatforms.MOBILE, success, failed);
		} else if (event.id == EventID.AUTHORIZE_WEIXIN_SUCCESS) {
			bindConcrete.bindByType(SnsPlatforms.WEI_XIN, success, failed);
		}

	}

	/**
	 * greenrobot EventBus delivers this on the main thread because of the method name, so the UI
	 * can be changed directly. A BIND_SUCCESS that arrives while another activity is in front is
	 * deferred to onResume through refreshUI; activities are compared by simple class name.
	 */
	public void onEventMainThread(SnsEventMsg event) {

		if (!CommicApplication.getsCurrentActivity().getClass().getSimpleName()
				.equals(MainActivity.class.getSimpleName())) {
			if (event.id == EventID.BIND_SUCCESS) {
				refreshUI = true;
			}
		}

		// A token login repaints the whole account block, while a name change below only updates
		// the name text.
		if (event.id == EventID.TOKEN_LOGIN_SUCCESS) {
			setupAccountState();
		}

		if (event.id == EventID.CHANGE_NAME_SUCCESS) {
			accountNameTextView.setText(WePlayerMgr.getUserPlayer().getName());
		}

		// The flag is cleared before binding, so a repeated authorize event cannot start a second
		// bind. The first of the four success events after a bind tap is used even if it names a
		// different platform from the one tapped.
		if (authorizeEvent) {
			if (event.id == EventID.AUTHORIZE_MOBILE_SUCCESS || event.id == EventID.AUTHORIZE_QQ_SUCCESS
					|| event.id == EventID.AUTHORIZE_SINA_SUCCESS || event.id == EventID.AUTHORIZE_WEIXIN_SUCCESS) {
				authorizeEvent = false;
				bindAction(event);
			}
		}
	}

	/**
	 * Creates the full-screen feedback popup only once; any later call would reuse it but look up
	 * the widgets and set the listener again. It is focusable so the text fields can take keyboard
	 * input, and outside touches are allowed to close it.
	 */
	private void initPopupWindow() {
		if (mPopupWindow == null) {
			LayoutInflater inflater = (LayoutInflater) CommicApplication.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mMenuView = inflater.inflate(R.layout.feedback, null);
			mPopupWindow = new PopupWindow(mMenuView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		}

		mPopupWindow.setFocusable(true);
		mPopupWindow.setAnimationStyle(R.style.AnimBottom);
		ColorDrawable dw = new ColorDrawable(Color.WHITE);
		mPopupWindow.setBackgroundDrawable(dw);
		mPopupWindow.setOutsideTouchable(true);
		feedbackYes = (Button) mMenuView.findViewById(R.id.bt_feedback_yes);
		feedbackContent = (EditText) mMenuView.findViewById(R.id.tv_feedback_content);
		feedbackContact = (EditText) mMenuView.findViewById(R.id.tv_feedback_contact);
		feedbackContent.setHintTextColor(CommicApplication.getContext().getResources().getColor(R.color.gray));
		feedbackContact.setHintTextColor(CommicApplication.getContext().getResources().getColor(R.color.gray));

		feedbackYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (CommicApplication.isInCountDownTimer()) {
                    CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.click)
                            + feedbackYes.getText().toString());
                }
				//点击确定按钮就行提交
				if (!Util.isNetworkAvailable(CommicApplication.getContext())) {
					if (CommicApplication.isInCountDownTimer()) {
                        CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.no_net_return));
                    }
					ToastUtil.showToast(CommicApplication.getContext(), R.string.no_net_toast);
				} else {
					// Checks run in order and stop at the first failure: empty content, then empty
					// contact, then a contact that Util accepts neither as a QQ number nor as a
					// phone number. Each failure shows its own toast and keeps the popup open with
					// the text intact.
					mfeedbackContent = feedbackContent.getText().toString();
					mfeedbackContact = feedbackContact.getText().toString();
					if (Util.isTextEmpty(mfeedbackContent)) {
						ToastUtil.showToast(CommicApplication.getContext(), R.string.settings_feed_content);
						return;
					}
					if (Util.isTextEmpty(mfeedbackContact)) {
						ToastUtil.showToast(CommicApplication.getContext(), R.string.settings_feed_contact);
						return;
					}
                    if (!Util.isVaildForQQ(mfeedbackContact) && !Util.isValidForPhoneNum(mfeedbackContact)) {
                        ToastUtil.showToast(CommicApplication.getContext(), R.string.settings_feed_contact_c);
                        return;
                    }
					
					// Inputs are cleared and the popup is closed before the request is sent, so
					// any later error only shows through handleErrorCode and the user must retype
					// to send again.
					feedbackContent.setText("");
					feedbackContact.setText("");
					mPopupWindow.dismiss();

					// A result of 0 thanks the user, and any other value goes to handleErrorCode.
					// A reply without an integer result counts as UNKNOWNERROR, and a Volley
					// transport failure counts as NetWorkError.
					WeServerAPI.discuss(mfeedbackContact, mfeedbackContent, new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							try {
								int result = response.getInt("result");
								if (result == 0) {
									ToastUtil.showToast(CommicApplication.getContext(), R.string.feedback_thks);
								}
								else {
									WeServerAPI.handleErrorCode(result);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								WeServerAPI.handleErrorCode(WeServerAPI.UNKNOWNERROR);
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							WeServerAPI.handleErrorCode(WeServerAPI.NetWorkError);
						}
					});
				}
			}
		});
	}
}
