/*
 * Holds the form logic shared by the phone bind, login and register fragments. A subclass assigns
 * the protected view fields and calls setupUI and bindUI; after that, every edit passes through
 * textFieldDidChange, which recomputes the submit button and, outside a count-down, the get-code
 * button. A submit click checks the network, then runs preDoLRSAction to validate the phone,
 * password length and code length, and finally calls the subclass's doLRSAction. A get-code click
 * sends yp_tplsend; on success a Timer ticks timeRemaining down once per second through
 * refreshTime on the UI thread. Failures reset the button through that same refreshTime path.
 */
package air.mobi.xy3d.comics.loginwithphone;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.api.WeServerAPI;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.SnsEventMsg;
import air.mobi.xy3d.comics.helper.ToastHelper;
import air.mobi.xy3d.comics.helper.ToastUtil;
import air.mobi.xy3d.comics.helper.Util;
import air.mobi.xy3d.comics.sns.SnsMgr;
import air.mobi.xy3d.comics.view.custom.BusyDialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机登陆,重置密码,注册的基类
 */
public class WePhoneLRSFragment extends Fragment implements View.OnClickListener {
	protected EditText phoneTxt;
	protected EditText verificationCodeTxt;
	protected Button getVerificationCodeBtn;
	protected ImageButton cancelBtn;
	protected ImageButton backBtn;
	protected Button todoLoginBtn;
	/* 验证码倒计时剩余秒数 */
	private int timeRemaining;
	/**
	 * The timer exists only after a successful code request. It is cancelled and nulled when the
	 * count reaches zero or the fragment is destroyed.
	 */
	private Timer timer;

	/**
	 * Being static, the value is shared by every instance. preDoLRSAction writes it once the phone
	 * number passes validation.
	 */
	public static String loginPhone;
	public static String getLoginPhone() {
		return loginPhone;
	}

	/**
	 * This instance method writes the static field, so every instance sees the new value.
	 */
	public void setLoginPhone(String mloginPhone) {
		loginPhone = mloginPhone;
	}
	
	protected EditText pwdTxt;
	/**
	 * Sent as the status argument of yp_tplsend. The bind and register fragments set it to "0";
	 * the login fragment leaves it null but has no get-code button.
	 */
	protected String statusForVerificationCode;
	
	/* 标识是否是通过手机号注册的 */
	public static boolean isRegistByPhone = false;
	
	
	public WePhoneLRSFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Without this cancel, the timer thread would keep posting refreshTime to the current
		// activity after the fragment is gone.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onDestroy();
	}

	protected void bindUI() {
		if (null != todoLoginBtn) {
			todoLoginBtn.setOnClickListener(this);
		}
		if (null != getVerificationCodeBtn) {
			getVerificationCodeBtn.setOnClickListener(this);

		}
		if (null != cancelBtn) {
			cancelBtn.setOnClickListener(this);
		}
		if (null != backBtn) {
			backBtn.setOnClickListener(this);
		}
		// One watcher is shared by the phone, password and code fields, so an edit to any of them
		// re-evaluates both buttons.
		TextWatcher textWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				textFieldDidChange();
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		};

		phoneTxt.addTextChangedListener(textWatcher);
		pwdTxt.addTextChangedListener(textWatcher);
		if (null != verificationCodeTxt) {
			verificationCodeTxt.addTextChangedListener(textWatcher);
		}
		
	}

	protected void setupUI() {
		// init todoBtn as disable;
		todoLoginBtn.setEnabled(false);
		if (null != getVerificationCodeBtn) {
			getVerificationCodeBtn.setEnabled(false);
		}
	}

	private void refreshRegisterBtn() {
		// This checks only for non-empty fields, and the stricter rules are left to
		// preDoLRSAction. For example, phone "1", password "a" and no code field enable submit,
		// but submitting then shows the phone error toast.
		boolean canRegister = true;
		// check phone;
		canRegister &= (phoneTxt.getText().length() > 0);

		// check pwd;
		canRegister &= (pwdTxt.getText().length() > 0);

		// check verificationCode;
		if (null != verificationCodeTxt) {
			canRegister &= (verificationCodeTxt.getText().length() > 0);
		}

		if (canRegister) {
			todoLoginBtn.setEnabled(true);
		} else {
			todoLoginBtn.setEnabled(false);
		}
	}

	private void refreshGetVerificationCodeButton() {
		// check phone numer
		if (!Util.isValidForPhoneNum(phoneTxt.getText().toString())
				|| Util.isTextEmpty(pwdTxt.getText().toString())) {
			getVerificationCodeBtn.setEnabled(false);
		} else {
			getVerificationCodeBtn.setEnabled(true);
		}
	}

	// 在子类中实现 登录 或者 注册 动作
	protected void doLRSAction() {
	}

	// 在该方法中根据手机号的规则做最終的check
	private void preDoLRSAction() {
		// The keyboard is hidden before any check, so it closes even when validation fails.
		hidenKeyboard();

		// check phone number
		if (!Util.isValidForPhoneNum(phoneTxt.getText().toString())
				|| Util.isTextEmpty(pwdTxt.getText().toString())) {
			ToastHelper.makeText(
							CommicApplication.getContext(),
							CommicApplication
									.getContext()
									.getResources()
									.getString(
											R.string.WePhoneLRSFragment_error_phone),
							1000L).show();
			return;
		}
		// The phone is recorded before the password check, so it stays set even if the password is
		// then rejected.
		loginPhone = phoneTxt.getText().toString();
		setLoginPhone(loginPhone);
		// check pwd
		if (pwdTxt.getText().length() <= 5 || pwdTxt.getText().length() >= 15) {
			ToastHelper.makeText(
							CommicApplication.getContext(),
							CommicApplication
									.getContext()
									.getResources()
									.getString(
											R.string.WePhoneLRSFragment_error_pwd),
							1000L).show();
			return;
		}

		// check verificationCode
		if (null == verificationCodeTxt) {
			// A null code field means the login flow, which goes straight to the subclass action.
			doLRSAction();
		} else {
			// The code must be exactly 6 characters; any other length only shows a toast.
			if (verificationCodeTxt.getText().length() != 6) {
				ToastHelper.makeText(
						CommicApplication.getContext(),
						CommicApplication
								.getContext()
								.getResources()
								.getString(
										R.string.WePhoneLRSFragment_error_code),
						1000L).show();
			} else {
				doLRSAction();
			}
		}
	}

	private void hidenKeyboard() {
		// getCurrentFocus can return null when nothing has focus, which makes getWindowToken
		// throw; the catch keeps submit from crashing in that case.
		try {
			InputMethodManager inputManager = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(getActivity()
					.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// text did change
	private void textFieldDidChange() {
		refreshRegisterBtn();

		// During a count-down timeRemaining is non-zero, so edits cannot re-enable the get-code
		// button before it ends.
		if (0 == timeRemaining && null != verificationCodeTxt)
			refreshGetVerificationCodeButton();
	}

	private void enablePhoneTextField() {
		phoneTxt.setEnabled(true);
		phoneTxt.setTextColor(CommicApplication.getContext().getResources()
				.getColor(R.color.black));
	}

	private void disablePhoneTextField() {
		phoneTxt.setTextColor(CommicApplication.getContext().getResources()
				.getColor(R.color.gray));
		phoneTxt.setEnabled(false);
	}

	private void getVerificationCodeSuccess() {
		ToastHelper.makeText(
						CommicApplication
								.getContext(),
						CommicApplication
								.getContext()
								.getResources()
								.getString(
										R.string.WePhoneLRSFragment_request_code_success),
						2000L).show();
	}

	private void getVerificationCode(final Button sender) {
		// timeRemaining is set before the request, so text edits made while waiting do not
		// re-enable the button.
		timeRemaining = 60;
		// init sender
		sender.setEnabled(false);
		getVerificationCodeBtn.setBackgroundColor(CommicApplication.getContext()
				.getResources().getColor(R.color.gray));
		getVerificationCodeBtn.setText(CommicApplication.getContext()
				.getResources()
				.getString(R.string.WePhoneLRSFragment_requesting));
		// disable Phone text;
		disablePhoneTextField();

		BusyDialog.createDialog().show();

		// The phone goes through exclusiveStr with the same flag used for the uid in doLRSAction.
		WeServerAPI.yp_tplsend("mobile", SnsMgr.inst().exclusiveStr(
				phoneTxt.getText().toString(), true), statusForVerificationCode,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						BusyDialog.disappear();
						try {
							final int result = response.getInt("result");
							// get Verification Code success;
							if (result == 0) {
								getVerificationCodeSuccess();

								// start CountDown Timer
								timer = new Timer();
								// The initial delay is 0 and the period is 1000 ms, so the first
								// tick runs at once and takes 60 to 59. Each tick hops onto the
								// current activity's UI thread, and the null check skips ticks
								// queued after the timer was cancelled.
								timer.schedule(new TimerTask() {
									@Override
									public void run() {
										CommicApplication.getsCurrentActivity()
												.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														if (timer != null)
															refreshTime();
													}
												});
									}
								}, 0L, 1000L);

								CommicApplication.getsCurrentActivity()
										.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												getVerificationCodeBtn
														.setText(timeRemaining
																+ " "
																+ CommicApplication
																		.getContext()
																		.getResources()
																		.getString(
																				R.string.WePhoneLRSFragment_seconds));
											}
										});
							} else {
								// server response error;
								CommicApplication.getsCurrentActivity()
										.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												WeServerAPI.handleErrorCode(result);
												// 恢复验证码可输状态
												enablePhoneTextField();
												// Setting the count to 1 makes refreshTime drop it
												// to 0 and take its reset branch: the re-request
												// label, an enabled button, the cancelled timer and
												// an unlocked phone field.
												timeRemaining = 1;
												refreshTime();
											}
										});
							}
						} catch (JSONException e) {
							// A response without an integer "result" takes the same reset path as
							// a server error.
							e.printStackTrace();
							WeServerAPI.handleErrorCode(WeServerAPI.UNKNOWNERROR);
							BusyDialog.disappear();
							enablePhoneTextField();
							timeRemaining = 1;
							refreshTime();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// request failed.
						BusyDialog.disappear();
						// A failed request also resets through refreshTime, so the user can ask
						// for a code again right away.
						WeServerAPI.handleErrorCode(WeServerAPI.UNKNOWNERROR);
						enablePhoneTextField();
						timeRemaining = 1;
						refreshTime();
					}
				});
	}

	/**
	 * Starting from 60, the immediate first tick shows 59, and the tick at about 59 seconds
	 * reaches 0 and resets the button. The reset branch depends on an exact match with 0, so
	 * callers only ever enter with a count of 1 or more.
	 */
	private void refreshTime() {
		timeRemaining--;
		if (0 != timeRemaining) {
			getVerificationCodeBtn.setText(timeRemaining + " "
					+ CommicApplication.getContext().getResources()
							.getString(R.string.WePhoneLRSFragment_seconds));
		} else {
			getVerificationCodeBtn
					.setText(CommicApplication
							.getContext()
							.getResources()
							.getString(
									R.string.WePhoneLRSFragment_request_code_re));
			getVerificationCodeBtn.setEnabled(true);
			// The button is enabled first, then re-checked, so an invalid phone or an empty
			// password disables it again.
			refreshGetVerificationCodeButton();
			getVerificationCodeBtn.setBackgroundColor(CommicApplication.getContext()
					.getResources().getColor(R.color.theme_main1));
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			enablePhoneTextField();
		}
	}

	/**
	 * The current screen is replaced inside activity_phone_login_container and the change is added
	 * to the back stack, so pop or the back key returns to it.
	 */
	protected void push(WePhoneLRSFragment fragment) {
		FragmentTransaction fragmentTransaction = getFragmentManager()
				.beginTransaction();
		fragmentTransaction.replace(R.id.activity_phone_login_container,
				fragment);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	protected void pop() {
		// Goes back as the back key does.
		getActivity().onBackPressed();
	}

	@Override
	public void onClick(View arg0) {
		if (arg0.equals(todoLoginBtn)) {
			if(CommicApplication.isInCountDownTimer()){
				CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.click)+todoLoginBtn.getText().toString());
			}
			// Both the submit and get-code buttons check the network first; when it is down they
			// only show a toast and record the return.
			if (!Util.isNetworkAvailable(CommicApplication.getContext())) {
				if(CommicApplication.isInCountDownTimer()){
					CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.no_net_return));
				}
				ToastUtil.showToast(CommicApplication.getContext(), R.string.no_net_toast);
			} else {
				preDoLRSAction();
			}
		} else if (arg0.equals(getVerificationCodeBtn)) {
			if(CommicApplication.isInCountDownTimer()){
				CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.click)+getVerificationCodeBtn.getText().toString());
			}
			if (!Util.isNetworkAvailable(CommicApplication.getContext())) {
				if(CommicApplication.isInCountDownTimer()){
					CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.no_net_return));
				}
				ToastUtil.showToast(CommicApplication.getContext(), R.string.no_net_toast);
			} else {
				getVerificationCode(getVerificationCodeBtn);
			}
		} else if (arg0 == backBtn) {
			if(CommicApplication.isInCountDownTimer()){
				CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.back_press));
			}
			// Back only pops the fragment. Cancel instead posts AUTHORIZE_MOBILE_CANCEL and closes
			// the whole activity.
			pop();
		} else if (arg0 == cancelBtn) {
			if(CommicApplication.isInCountDownTimer()){
				CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.back_press));
			}
			EventBus.getDefault().post(new SnsEventMsg(EventID.AUTHORIZE_MOBILE_CANCEL, ""));
			getActivity().finish();
		}
	}
}
