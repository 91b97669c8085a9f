/*
 * Runs the settings screen: the account name and version, update check, push toggle, feedback
 * popup, logout, and one login/bind/unbind button per sign-in type ("qq", "weibo", "mobile",
 * "weixin"). setupAccountState derives each button's label and icon from the player data, and
 * ButtonAction later reads that label back to decide what a tap does, so the label text is the
 * state. Bind and unbind run through BindConcrete with success and failure callbacks that refresh
 * the rows. Social authorization results come back as EventBus events, which onEventMainThread
 * only turns into a bind when this screen started the authorization.
 */
package air.mobi.xy3d.comics;

import air.mobi.xy3d.comics.api.WeServerAPI;
import air.mobi.xy3d.comics.bind.BindConcrete;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.SnsEventMsg;
import air.mobi.xy3d.comics.event.UIEventMsg;
import air.mobi.xy3d.comics.file.Config;
import air.mobi.xy3d.comics.file.WeFileManager;
import air.mobi.xy3d.comics.helper.SharedSettingUtil;
import air.mobi.xy3d.comics.helper.ToastHelper;
import air.mobi.xy3d.comics.helper.ToastUtil;
import air.mobi.xy3d.comics.helper.Util;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.login.LoginStatus;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.sns.SnsMgr;
import air.mobi.xy3d.comics.sns.SnsPlatforms;
import air.mobi.xy3d.comics.transition.TransitionHelper;
import air.mobi.xy3d.comics.view.custom.AgreementWebViewDialog;
import air.mobi.xy3d.comics.view.custom.BusyDialog;
import air.mobi.xy3d.comics.view.custom.CommonDialog;
import air.mobi.xy3d.comics.view.custom.WebViewDialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.igexin.sdk.PushManager;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with EventBus in init and unregistered in onDestroy, so SnsEventMsg events reach
 * onEventMainThread only while the activity exists.
 */
public class SettingActivity extends BaseActivity implements OnClickListener {
    // UI 界面
    private ImageButton cancelButton;
    /**
     * The success callbacks post their UI work through this view so it runs on the UI thread.
     */
    private TextView versionTextView;
    private Button updateButton;
    private ImageButton mPushSwitchButton;

    private EditText feedbackContent;
    private EditText feedbackContact;
    private Button feedbackYes;
    private Button feedbackNo;

    private Button logoutButton;
    private Button mobileBindButton;
    private Button qqBindButton;
    private Button weiboBindButton;
    private Button weixinBindButton;

    private TextView accountNameTextView;
    private LinearLayout changeNameLayout;
    private LinearLayout settingsTeamSpiritLinearlayout;
    private LinearLayout settingsAgreementLinearLayout;
    private LinearLayout settingsFeedbackLinearlayout;
    private ImageView qqIconImageView;
    private ImageView weiboIconImageView;
    private ImageView mobileIconImageview;
    private ImageView weixinImageView;

    /**
     * Only shut down in onDestroy when it is non-null; nothing in this class assigns it.
     */
    private ScheduledExecutorService scheduledExecutorService;

    private View mMenuView;
    private PopupWindow mPopupWindow;
    private String mfeedbackContent;
    private String mfeedbackContact;
    /**
     * Whatever CommicApplication reports as the current activity while onCreate runs; the logout
     * confirmation finishes it, and onDestroy drops the reference.
     */
    private Activity mPreActivity;

    /**
     * These three fields are read from the shared config once, when the activity instance is
     * constructed.
     */
    String adverNum = WeFileManager.getInstance().getconfig().getADverNum();
    ArrayList<String> iconUrls = WeFileManager.getInstance().getconfig().getBannerIconUrl();
    ArrayList<String> adUrls = WeFileManager.getInstance().getconfig().getBannerADUrl();
    /**
     * Stays 0 when the config has no advert count; init parses adverNum into it otherwise.
     */
    int adNum = 0;

    /**
     * Set by a BIND_SUCCESS event that arrives while another activity is current, and consumed
     * once in onResume, so the rows are rebuilt when the user comes back.
     */
    private boolean refreshUI = false;
    private BindConcrete bindConcrete;
    /**
     * True only between starting a bind authorization in ButtonAction and the first matching
     * AUTHORIZE_*_SUCCESS event, or until the next tap on this screen clears it.
     */
    private boolean authorizeEvent = false;
    /**
     * Set to true just before the login flow starts from this screen; this class never resets it.
     */
    public static boolean isSettingLogin = false;
    /**
     * ButtonAction compares a button's current text against these four strings, so the setup
     * methods must set exactly these strings for the taps to work. The "registered" and "logged
     * in" labels are not among them and lead to no action.
     */
    private static final String ButtonTitleNotInstalled = CommicApplication.getContext().getString(R.string.not_installed);
    private static final String ButtonTitleLogin = CommicApplication.getContext().getString(R.string.login);
    private static final String ButtonTitleBind = CommicApplication.getContext().getString(R.string.bind);
    private static final String ButtonTitleCancelBind = CommicApplication.getContext().getString(R.string.unbind);
    /**
     * Mirrors the stored IS_PUSH_SERVICE_ON preference; init reads it, and the switch handler
     * flips the push SDK, the preference, the icon and this flag together.
     */
    private boolean mPushServiceOn = true;
    /**
     * Blocks a second unbind while one is running; set on confirm and cleared by either callback.
     */
    private boolean mIsUnbinding = false;

    /**
     * Key of the stored push preference, shared through SharedSettingUtil.
     */
    public static final String IS_PUSH_SERVICE_ON = "IsPushServiceOn";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_option);
        // Read before init, which may show dialogs, so it records the activity that was current
        // when settings opened.
        mPreActivity = CommicApplication.getsCurrentActivity();
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset first so a second resume without a new bind event doesn't rebuild the rows again.
        if (refreshUI) {
            refreshUI = false;
            setupAccountState();
        }
        String version = WeFileManager.getInstance().getconfig().getappversion();
        // Debug builds append the config's build version and a test marker to the shown app
        // version.
        if (Config.isDebug()) {
			version = version + "(" + WeFileManager.getInstance().getconfig().getVersion() + ")" +" test version";
		}
        versionTextView.setText(version);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here matches the register call in init; otherwise the bus would keep
        // delivering events to a destroyed activity.
        EventBus.getDefault().unregister(this);
        LogHelper.i("debug", "scheduledExecutorService:" + this.scheduledExecutorService);
        if (this.scheduledExecutorService != null) {
            this.scheduledExecutorService.shutdown();
            this.scheduledExecutorService = null;
        }
        if (this.mPreActivity != null) {
            this.mPreActivity = null;
        }
    }

    /**
     * Looks up every view, builds the account rows, wires the listeners, sets the push icon from
     * the stored preference, registers with EventBus and prepares the feedback popup; onCreate
     * calls it once after setContentView.
     */
    private void init() {
        cancelButton = (ImageButton) findViewById(R.id.cancelButton);
        accountNameTextView = (TextView) findViewById(R.id.settings_show_account_name);
        changeNameLayout = (LinearLayout) findViewById(R.id.settings_change_name_linearlayout);
        settingsTeamSpiritLinearlayout = (LinearLayout) findViewById(R.id.settings_team_spirit_linearlayout);
        settingsAgreementLinearLayout = (LinearLayout) findViewById(R.id.settings_agreement_linearlayout);
        settingsFeedbackLinearlayout = (LinearLayout) findViewById(R.id.settings_feedback_linearlayout);
        qqBindButton = (Button) findViewById(R.id.settings_qq_bind_button);
        weiboBindButton = (Button) findViewById(R.id.settings_weibo_bind_button);
        mobileBindButton = (Button) findViewById(R.id.settings_mobile_bind_button);
        qqIconImageView = (ImageView) findViewById(R.id.setting_qq_icon_imageView);
        weiboIconImageView = (ImageView) findViewById(R.id.setting_weibo_icon_imageView);
        mobileIconImageview = (ImageView) findViewById(R.id.setting_mobile_icon_imageView);
        updateButton = (Button) findViewById(R.id.settings_button_update);

        versionTextView = (TextView) findViewById(R.id.settings_textview_version);

        logoutButton = (Button) findViewById(R.id.setting_logoutButton);
        mPushSwitchButton = (ImageButton) findViewById(R.id.settings_switch_button);
        weixinBindButton = (Button) findViewById(R.id.settings_weixin_bind_button);
        weixinImageView = (ImageView) findViewById(R.id.setting_weixin_icon_imageView);

        // Created before setupAccountState and before any bind tap, because bindAction and the
        // unbind confirm both call it.
        bindConcrete = new BindConcrete();
        setupAccountState();
        cancelButton.setOnClickListener(this);
        changeNameLayout.setOnClickListener(this);
        settingsTeamSpiritLinearlayout.setOnClickListener(this);
        settingsFeedbackLinearlayout.setOnClickListener(this);
        settingsAgreementLinearLayout.setOnClickListener(this);
        qqBindButton.setOnClickListener(this);
        weiboBindButton.setOnClickListener(this);
        mobileBindButton.setOnClickListener(this);
        weixinBindButton.setOnClickListener(this);
        mPushSwitchButton.setOnClickListener(this);

        cancelButton.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/back.png"));
        // The switch icon and mPushServiceOn come from the stored preference, not from the push
        // SDK.
        if (SharedSettingUtil.getBoolean(IS_PUSH_SERVICE_ON)) {
            mPushServiceOn = true;
            mPushSwitchButton.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/setting/switch-on.png"));
        } else {
            mPushServiceOn = false;
            mPushSwitchButton.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/setting/switch-off.png"));
        }
        logoutButton.setOnClickListener(this);
        EventBus.getDefault().register(this);
        // Update check: it needs a network connection, shows a checking toast, then asks the
        // update SDK and reports the result through a one-shot listener.
        updateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // While isInCountDownTimer is true, each tap also appends a text record of what
                // was pressed via addProcess; the same pattern repeats in the other handlers.
                if (CommicApplication.isInCountDownTimer()) {
                    CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.click) + updateButton.getText().toString());
                }
                if (!Util.isNetworkAvailable(CommicApplication.getContext())) {
                    if (CommicApplication.isInCountDownTimer()) {
                        CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.no_net_return));
                    }
                    ToastUtil.showToast(CommicApplication.getContext(), R.string.no_net_toast);
                } else {
                    ToastUtil.showToast(CommicApplication.getContext(), R.string.update_checking);
                    // Allows the check over any network type, not only Wi-Fi.
                    UmengUpdateAgent.setUpdateOnlyWifi(false);
                    UmengUpdateAgent.setUpdateUIStyle(0);
                    UmengUpdateAgent.update(CommicApplication.getContext());
                    UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
                        @Override
                        public void onUpdateReturned(int arg0, UpdateResponse arg1) {
                            // The listener removes itself on its first result, so each tap's
                            // listener fires at most once.
                            UmengUpdateAgent.setUpdateListener(null);
                            // Status codes other than 1, 2 and 3 produce no toast here.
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
        // A present but non-numeric adverNum makes parseInt throw NumberFormatException out of
        // init.
        if (adverNum != null)
            adNum = Integer.parseInt(adverNum);
        // Built last because it needs the inflated feedback layout and reads nothing set above
        // except the popup field.
        initPopupWindow();
    }

    @Override
    public void onClick(View v) {
        // Any new tap abandons a pending bind authorization; the bind branch of ButtonAction sets
        // it again.
        authorizeEvent = false;
        // Each of the four bind buttons first logs the tap, then stops with a no-network toast
        // when offline; only with a network does ButtonAction run, and it decides what to do from
        // the button's label.
        switch (v.getId()) {
        case R.id.cancelButton:
            finish();
            break;
        case R.id.settings_change_name_linearlayout: {
            if (CommicApplication.isInCountDownTimer()) {
                CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.click) + CommicApplication.getContext().getResources().getString(R.string.settings_name));
            }
            TransitionHelper.startEditName("setting");
            break;
        }
        case R.id.settings_weixin_bind_button: {
            if (CommicApplication.isInCountDownTimer()) {
                CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.click) + CommicApplication.getContext().getResources().getString(R.string.weixin) + weixinBindButton.getText().toString());
            }
            if (!Util.isNetworkAvailable(CommicApplication.getContext())) {
                if (CommicApplication.isInCountDownTimer()) {
                    CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.no_net_return));
                }
                ToastUtil.showToast(CommicApplication.getContext(), R.string.no_net_toast);
                return;
            }

            ButtonAction("weixin");
            break;
        }
        case R.id.settings_qq_bind_button: {
            if (CommicApplication.isInCountDownTimer()) {
                CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.click) + CommicApplication.getContext().getResources().getString(R.string.qq) + qqBindButton.getText().toString());
            }
            if (!Util.isNetworkAvailable(CommicApplication.getContext())) {
                if (CommicApplication.isInCountDownTimer()) {
                    CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.no_net_return));
                }
                ToastUtil.showToast(CommicApplication.getContext(), R.string.no_net_toast);
                return;
            }
            ButtonAction("qq");
            break;
        }

        case R.id.settings_weibo_bind_button: {
            if (CommicApplication.isInCountDownTimer()) {
                CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.click) + CommicApplication.getContext().getResources().getString(R.string.weibo) + weiboBindButton.getText().toString());
            }
            if (!Util.isNetworkAvailable(CommicApplication.getContext())) {
                if (CommicApplication.isInCountDownTimer()) {
                    CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.no_net_return));
                }
                ToastUtil.showToast(CommicApplication.getContext(), R.string.no_net_toast);
                return;
            }
            ButtonAction("weibo");
            break;
        }

        case R.id.settings_mobile_bind_button: {
            if (CommicApplication.isInCountDownTimer()) {
                CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.click) + CommicApplication.getContext().getResources().getString(R.string.mobile) + mobileBindButton.getText().toString());
            }
            if (!Util.isNetworkAvailable(CommicApplication.getContext())) {
                if (CommicApplication.isInCountDownTimer()) {
                    CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.no_net_return));
                }
                ToastUtil.showToast(CommicApplication.getContext(), R.string.no_net_toast);
                return;
            }
            ButtonAction("mobile");
            break;
        }
        // Flips the push state in four places at once: the push SDK, the stored preference, the
        // icon and mPushServiceOn; they stay in step only if all four change together.
        case R.id.settings_switch_button: {
            if (mPushServiceOn) {
                PushManager.getInstance().turnOffPush(this);
                SharedSettingUtil.setBoolean(IS_PUSH_SERVICE_ON, false);
                mPushSwitchButton.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/setting/switch-off.png"));
                mPushServiceOn = false;
            } else {
                PushManager.getInstance().turnOnPush(this);
                SharedSettingUtil.setBoolean(IS_PUSH_SERVICE_ON, true);
                mPushSwitchButton.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/setting/switch-on.png"));
                mPushServiceOn = true;
            }
            break;
        }
        case R.id.settings_team_spirit_linearlayout: {
            if (CommicApplication.isInCountDownTimer()) {
                CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.click) + CommicApplication.getContext().getResources().getString(R.string.settings_team_spirit));
            }
            // Both web dialogs are attached to the activity CommicApplication reports as current,
            // which is expected to be this one after a tap here.
            WebViewDialog teamSpiritDialog = new WebViewDialog(CommicApplication.getsCurrentActivity(), R.style.WebViewDialog);
            teamSpiritDialog.show();
            break;
        }
        case R.id.settings_agreement_linearlayout: {
            if (CommicApplication.isInCountDownTimer()) {
                CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.click) + CommicApplication.getContext().getResources().getString(R.string.settings_agreement));
            }
            AgreementWebViewDialog agreementDialog = new AgreementWebViewDialog(CommicApplication.getsCurrentActivity(), R.style.WebViewDialog);
            agreementDialog.show();
            break;
        }
        case R.id.settings_feedback_linearlayout: {
            if (CommicApplication.isInCountDownTimer()) {
                CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.click) + CommicApplication.getContext().getResources().getString(R.string.settings_feedback));
            }
            if (!Util.isNetworkAvailable(CommicApplication.getContext())) {
                if (CommicApplication.isInCountDownTimer()) {
                    CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.no_net_return));
                }
                ToastUtil.showToast(CommicApplication.getContext(), R.string.no_net_toast);
                return;
            }
            // logoutButton only supplies the window to attach to; the popup fills the parent and
            // is centered.
            mPopupWindow.showAtLocation(logoutButton, Gravity.CENTER, 0, 0);
            break;
        }
        case R.id.setting_logoutButton: {
            if (CommicApplication.isInCountDownTimer()) {
                CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.click) + logoutButton.getText().toString());
            }
            // The confirmation dialog does the signing out; the left option only logs the tap.
            CommonDialog quitDialog = new CommonDialog(this, R.style.UpdateDialog);
            quitDialog.setContent(CommicApplication.getContext().getResources().getString(R.string.quit_login_confirm));
            quitDialog.setOption(CommicApplication.getContext().getResources().getString(R.string.no), CommicApplication.getContext().getResources().getString(R.string.confirm));
            quitDialog.setTitleViewInvisible();
            quitDialog.setLeftClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (CommicApplication.isInCountDownTimer()) {
                        CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.click) + CommicApplication.getContext().getResources().getString(R.string.no));
                    }
                }
            });
            quitDialog.setRightClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (CommicApplication.isInCountDownTimer()) {
                        CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.click) + CommicApplication.getContext().getResources().getString(R.string.yes));
                    }
                    // SIGN_OUT is posted only for a logged-in user, and the activity that opened
                    // settings is finished so it doesn't show stale account data.
                    if (LoginStatus.isLogin()) {
                        EventBus.getDefault().post(new UIEventMsg(EventID.SIGN_OUT, "", 0));
                        if (mPreActivity != null) {
                            mPreActivity.finish();
                            mPreActivity = null;
                        }
                    }
                }
            });
            quitDialog.show();
            break;
        }
        default:
            break;
        }
    }

    /**
     * Binds the platform named by an AUTHORIZE_*_SUCCESS event: it shows a cancelable busy dialog,
     * then calls bindByType with callbacks. Success hides the dialog, toasts and rebuilds the
     * rows; failure only hides the dialog. Any other event id shows the busy dialog but starts no
     * bind.
     */
    private void bindAction(SnsEventMsg event) {
        SnsMgr.voidBlock success = new SnsMgr.voidBlock() {

            @Override
            public void voidBlockMethod() {
                // View.post runs the UI work on the UI thread, whichever thread BindConcrete calls
                // success on.
                versionTextView.post(new Runnable() {
                    @Override
                    public void run() {
                        BusyDialog.disappear();
                        ToastHelper.makeText(CommicApplication.getContext(), CommicApplication.getContext().getResources().getString(R.string.bind_success), 1000L).show();
                        setupAccountState();
                    }
                });

            }
        };
        // Failure shows no message here; it only hides the busy dialog.
        SnsMgr.voidBlock failed = new SnsMgr.voidBlock() {
            @Override
            public void voidBlockMethod() {
                BusyDialog.disappear();

            }
        };

        // Canceling the busy dialog only hides it; the bind request already started is not
        // stopped.
        BusyDialog.createDialog().show();
        BusyDialog.createDialog().setCancelable(true);
        BusyDialog.createDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                BusyDialog.disappear();
            }
        });
        // Maps each authorization event to its platform, for example AUTHORIZE_SINA_SUCCESS to
        // SINA_WEIBO, which the "weibo" button starts.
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

    @SuppressLint("InflateParams")
    private void initPopupWindow() {
        // The popup and its view are built only once; later calls would reuse them but reattach
        // the listeners.
        if (mPopupWindow == null) {
            mMenuView = ((LayoutInflater) CommicApplication.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.feedback, null);
            mPopupWindow = new PopupWindow(mMenuView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
        // 设置SelectPicPopupWindow弹出窗体可获得焦点
        mPopupWindow.setFocusable(true);
        // 设置SelectPicPopupWindow弹出窗体动画效果
        mPopupWindow.setAnimationStyle(R.style.AnimBottom);
        // 实例化一个白色的ColorDrawable
        ColorDrawable dw = new ColorDrawable(-1);
        // 设置SelectPicPopupWindow弹出窗体的背景
        mPopupWindow.setBackgroundDrawable(dw);
        // Together with the non-null background set above, this lets a touch outside the popup
        // dismiss it.
        mPopupWindow.setOutsideTouchable(true);

        feedbackYes = (Button) mMenuView.findViewById(R.id.bt_feedback_yes);
        feedbackNo = (Button) mMenuView.findViewById(R.id.bt_feedback_no);
        feedbackContent = (EditText) mMenuView.findViewById(R.id.tv_feedback_content);
        feedbackContact = (EditText) mMenuView.findViewById(R.id.tv_feedback_contact);
        feedbackContent.setHintTextColor(CommicApplication.getContext().getResources().getColor(R.color.gray));
        feedbackContact.setHintTextColor(CommicApplication.getContext().getResources().getColor(R.color.gray));
        // 提交反馈信息
        feedbackYes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommicApplication.isInCountDownTimer()) {
                    CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.click) + feedbackYes.getText().toString());
                }
                // Submit checks in order: network, non-empty content, non-empty contact, then a
                // contact that passes the QQ or phone-number check. The first failure shows its
                // toast and keeps the popup open with the text kept.
                if (!Util.isNetworkAvailable(CommicApplication.getContext())) {
                    if (CommicApplication.isInCountDownTimer()) {
                        CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.no_net_return));
                    }
                    ToastUtil.showToast(CommicApplication.getContext(), R.string.no_net_toast);
                } else {
                    mfeedbackContent = feedbackContent.getText().toString();
                    mfeedbackContact = feedbackContact.getText().toString();
                    if (Util.isTextEmpty(mfeedbackContent)) {
                        ToastUtil.showToast(CommicApplication.getContext(), R.string.settings_feed_content);
                    } else {
                        if (Util.isTextEmpty(mfeedbackContact)) {
                            ToastUtil.showToast(CommicApplication.getContext(), R.string.settings_feed_contact);
                        } else {
                            if (Util.isVaildForQQ(mfeedbackContact) || Util.isValidForPhoneNum(mfeedbackContact)) {
                                // The fields are cleared and the popup is dismissed before the
                                // server replies, so a failed send leaves nothing to retry from.
                                feedbackContent.setText("");
                                feedbackContact.setText("");
                                mPopupWindow.dismiss();

                                WeServerAPI.discuss(mfeedbackContact, mfeedbackContent, new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        try {
                                            // A result of 0 means success and shows thanks; any
                                            // other value goes to handleErrorCode, and a reply
                                            // without an int "result" is reported as UNKNOWNERROR.
                                            int result = response.getInt("result");
                                            if (result == 0) {
                                                ToastUtil.showToast(CommicApplication.getContext(), R.string.feedback_thks);
                                            } else {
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
                            } else {
                                ToastUtil.showToast(CommicApplication.getContext(), R.string.settings_feed_contact_c);
                            }
                        }
                    }
                }
            }
        });
        // Cancel only dismisses; anything typed stays in the fields for the next time the popup
        // opens.
        feedbackNo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });
    }

    /**
     * 各种状态
     */
    private void setupAccountState() {
        // Rebuilds every row from the player data; it runs from init, onResume after a bind
        // elsewhere, token login, and bind or unbind success.
        accountNameTextView.setText(WePlayerMgr.getUserPlayer().getName());
        // An account id of "-1" is treated as no login: the logout button is hidden and all four
        // rows show the login label, except "weixin", which shows not-installed when its share
        // type is invalid.
        if (WePlayerMgr.getUserData().getCurrentAccountID().equals("-1")) {
            logoutButton.setVisibility(View.GONE);
            setupNoLoginState("qq");
            setupNoLoginState("weibo");
            setupNoLoginState("mobile");
            setupNoLoginState("weixin");
        } else {
            // For a logged-in user the order matters, because each later step overwrites the
            // earlier one: all rows are reset to bind, then bound types get unbind, then the
            // register type, and last the login type. For example, with bind keys {qq, mobile},
            // register "qq" and login "weibo", qq shows the registered label, weibo the logged-in
            // label, mobile unbind, and weixin bind.
            logoutButton.setVisibility(View.VISIBLE);
            setupUnbindState("qq");
            setupUnbindState("weibo");
            setupUnbindState("mobile");
            setupUnbindState("weixin");

            // Each key must be one of the four type strings; any other key makes
            // getBindButtonByType return null, and setting up that button throws.
            Map<String, String> bind = WePlayerMgr.getUserPlayer().getM_bind();
            if (bind != null) {
                for (Iterator<String> it = bind.keySet().iterator(); it.hasNext();) {
                    final String key = it.next();
                    setupBindState(key);
                }
            }
            // The first key of the player's sns map is taken as the registration type, so a
            // logged-in player must have at least one entry; an empty map makes next() throw
            // NoSuchElementException.
            String registerSNS = WePlayerMgr.getUserPlayer().getM_sns().keySet().iterator().next();
            setupRegisterState(registerSNS);
            // Applied last, so when the login type equals the register type, the logged-in label
            // wins.
            String loginSNS = WePlayerMgr.getUserData().getLoginSNSString();
            setupLoginState(loginSNS);
        }
    }

    /**
     * The registered and logged-in states both show the bound icon and a disabled gray button, so
     * those rows can't be unbound from here.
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
     * An enabled gray button labeled with the unbind string, which ButtonAction turns into an
     * unbind confirmation.
     */
    private void setupButtonBinded(String type) {
        Button button = getBindButtonByType(type);
        button.setBackgroundResource(R.drawable.bg_common_btn_gray);
        button.setText(ButtonTitleCancelBind);
        button.setTextColor(CommicApplication.getContext().getResources().getColor(R.color.white));
        button.setEnabled(true);
    }

    /**
     * For "weixin", the row becomes a disabled not-installed label when SnsMgr reports the
     * "weixinsession" share type as invalid; otherwise, like every other type, it becomes an
     * enabled red bind button.
     */
    private void setupButtonUnbinded(String type) {
        Button button = getBindButtonByType(type);
        if (type.equals("weixin") && !SnsMgr.inst().shareTypeIsValid("weixinsession")) {
            button.setBackgroundResource(R.color.white);
            button.setText(ButtonTitleNotInstalled);
            button.setTextColor(CommicApplication.getContext().getResources().getColor(R.color.gray));
            button.setEnabled(false);
        } else {
            button.setBackgroundResource(R.drawable.bg_common_btn_red_new);
            button.setText(ButtonTitleBind);
            button.setTextColor(CommicApplication.getContext().getResources().getColor(R.color.white));
            button.setEnabled(true);
        }
    }

    /**
     * Disabled, so a tap never reaches ButtonAction, and its label matches none of the titles
     * ButtonAction checks.
     */
    private void setupButtonRegistered(String type) {
        Button button = getBindButtonByType(type);
        button.setBackgroundResource(R.color.white);
        button.setText(CommicApplication.getContext().getResources().getString(R.string.register_account));
        button.setTextColor(CommicApplication.getContext().getResources().getColor(R.color.gray));
        button.setEnabled(false);
    }

    /**
     * Same weixin check as the unbound state, but the enabled label is the login string, so
     * ButtonAction starts a login instead of a bind.
     */
    private void setupButtonNologin(String type) {
        Button button = getBindButtonByType(type);
        if (type.equals("weixin") && !SnsMgr.inst().shareTypeIsValid("weixinsession")) {
            button.setBackgroundResource(R.color.white);
            button.setText(ButtonTitleNotInstalled);
            button.setTextColor(CommicApplication.getContext().getResources().getColor(R.color.gray));
            button.setEnabled(false);
        } else {
            button.setBackgroundResource(R.drawable.bg_common_btn_red_new);
            button.setText(ButtonTitleLogin);
            button.setTextColor(CommicApplication.getContext().getResources().getColor(R.color.white));
            button.setEnabled(true);
        }
    }

    private void setupButtonLogined(String type) {
        Button button = getBindButtonByType(type);
        button.setBackgroundResource(R.color.white);
        button.setText(CommicApplication.getContext().getResources().getString(R.string.login_account));
        button.setTextColor(CommicApplication.getContext().getResources().getColor(R.color.gray));
        button.setEnabled(false);
    }

    /**
     * Does nothing for an unknown type, because getSNSImageViewByType returns null.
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
     * Returns 0 for any type other than the four known strings.
     */
    private int getBindedDrawableBy(String type) {
        return type.equals("qq") ? R.drawable.qq_binded : type.equals("weibo") ? R.drawable.weibo_binded : type.equals("mobile") ? R.drawable.mobile_binded : type.equals("weixin") ? R.drawable.weixin_binded : 0;
    }

    private int getUnbindedDrawableBy(String type) {
        return type.equals("qq") ? R.drawable.qq_unbinded : type.equals("weibo") ? R.drawable.weibo_unbinded : type.equals("mobile") ? R.drawable.mobile_unbinded : type.equals("weixin") ? R.drawable.weixin_unbinded : 0;
    }

    /**
     * Returns null for null or unknown types; callers dereference the result without a check, so
     * they must pass one of the four type strings.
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
        ImageView option = null;
        if (type != null) {
            if (type.equals("qq")) {
                option = qqIconImageView;
            } else if (type.equals("weibo")) {
                option = weiboIconImageView;
            } else if (type.equals("mobile")) {
                option = mobileIconImageview;
            } else if (type.equals("weixin")) {
                option = weixinImageView;
            }
        }
        return option;
    }

    /**
     * Called by EventBus on the main thread for every SnsEventMsg while registered; several of the
     * checks below can apply to the same event.
     */
    public void onEventMainThread(SnsEventMsg event) {
        // A bind that finishes while another activity is in front only marks the rows for a
        // rebuild in onResume instead of touching the views now.
        if (!CommicApplication.getsCurrentActivity().getClass().getSimpleName().equals(MainActivity.class.getSimpleName())) {
            if (event.id == EventID.BIND_SUCCESS) {
                refreshUI = true;
            }
        }
        // After a token login the whole account state may have changed, so all rows are rebuilt.
        if (event.id == EventID.TOKEN_LOGIN_SUCCESS) {
            setupAccountState();
        }
        if (event.id == EventID.CHANGE_NAME_SUCCESS) {
            accountNameTextView.setText(WePlayerMgr.getUserPlayer().getName());
        }
        // Authorization success is used only when this screen started it. The flag is cleared
        // before bindAction, so a repeated event doesn't start a second bind.
        if (authorizeEvent && (event.id == EventID.AUTHORIZE_MOBILE_SUCCESS || event.id == EventID.AUTHORIZE_QQ_SUCCESS || event.id == EventID.AUTHORIZE_SINA_SUCCESS || event.id == EventID.AUTHORIZE_WEIXIN_SUCCESS)) {
            if (authorizeEvent) {
                authorizeEvent = false;
                bindAction(event);
            }
        }
    }

    /**
     * Chooses the action from the trimmed text now on the type's button: login starts the login
     * flow, bind starts authorization, unbind asks for confirmation. Any other label, such as
     * not-installed, does nothing. The type must be one of the four known strings.
     */
    private void ButtonAction(String type) {
        Button button = getBindButtonByType(type);
        String title = button.getText().toString().trim();
        if (title.equals(ButtonTitleLogin)) {
            BusyDialog.createDialog().show();
            BusyDialog.createDialog().setCancelable(true);
            BusyDialog.createDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    BusyDialog.disappear();
                }
            });
            // The busy dialog is left showing while the login flow runs; canceling it only hides
            // it.
            isSettingLogin = true;
            TransitionHelper.startSplashAuToLogin(type);
        } else if (title.equals(ButtonTitleBind)) {
            // QQ, Weibo and WeChat start a platform sign-on whose success comes back as an
            // AUTHORIZE_*_SUCCESS event; mobile opens the phone-bind screen. Every branch sets
            // authorizeEvent so onEventMainThread will bind on that event.
            if (type.equals("qq")) {
                SnsMgr.inst().SSOWithType(SnsPlatforms.QQ_ZONE);
                authorizeEvent = true;
            } else if (type.equals("weibo")) {
                SnsMgr.inst().SSOWithType(SnsPlatforms.SINA_WEIBO);
                authorizeEvent = true;
            } else if (type.equals("mobile")) {
                TransitionHelper.startPhoneBind();
                authorizeEvent = true;
            } else if (type.equals("weixin")) {
                SnsMgr.inst().SSOWithType(SnsPlatforms.WEI_XIN);
                authorizeEvent = true;
            }
        } else if (title.equals(ButtonTitleCancelBind)) {
            // A tap while an unbind is running is ignored silently, and no second dialog opens.
            if (mIsUnbinding) {
                return;
            }
            CommonDialog dialog = new CommonDialog(this, R.style.UpdateDialog);
            dialog.setTitleViewInvisible();
            dialog.setContent(getResources().getString(R.string.unbind_question));
            dialog.setOption(getResources().getString(R.string.go_back), getResources().getString(R.string.unbind));
            dialog.setLeftClickListener(null);
            // Only the right option does anything; the left option has no listener.
            dialog.setRightClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set before the request starts so further unbind taps return early until a
                    // callback clears it.
                    mIsUnbinding = true;
                    SnsMgr.voidBlock success = new SnsMgr.voidBlock() {
                        @Override
                        public void voidBlockMethod() {
                            // The flag is cleared inside the posted runnable, after the rows are
                            // rebuilt, so it stays set until the UI shows the new state.
                            versionTextView.post(new Runnable() {
                                @Override
                                public void run() {
                                    setupAccountState();
                                    ToastHelper.makeText(CommicApplication.getContext(), CommicApplication.getContext().getString(R.string.unbind_success), 1000L).show();
                                    mIsUnbinding = false;
                                }
                            });
                        }
                    };
                    // Failure only clears the flag; the rows and button labels stay as they were,
                    // with no message.
                    SnsMgr.voidBlock failed = new SnsMgr.voidBlock() {
                        @Override
                        public void voidBlockMethod() {
                            mIsUnbinding = false;
                        }
                    };
                    // Maps the type string to its platform, as in the bind path; an unknown type
                    // starts no request and leaves mIsUnbinding set.
                    if (type.equals("qq")) {
                        bindConcrete.unbindByType(SnsPlatforms.QQ_ZONE, success, failed);
                    } else if (type.equals("weibo")) {
                        bindConcrete.unbindByType(SnsPlatforms.SINA_WEIBO, success, failed);
                    } else if (type.equals("mobile")) {
                        bindConcrete.unbindByType(SnsPlatforms.MOBILE, success, failed);
                    } else if (type.equals("weixin")) {
                        bindConcrete.unbindByType(SnsPlatforms.WEI_XIN, success, failed);
                    }
                }
            });
            dialog.show();
        }
    }
}
