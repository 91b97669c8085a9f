/*
 * Registers a new account with a phone number, password and verification code, using the base
 * fragment for validation and the code count-down. doLRSAction sets the static isRegistByPhone
 * flag, posts REGISTER_WITH_PHONE with the parameters and shows a busy dialog. Unlike login, it
 * does not finish the activity. It stays subscribed to EventBus while resumed, and
 * onEventMainThread finishes the activity on GET_TOKEN_SUCCESS or shows a toast on
 * GET_TOKEN_FAILED. The link text pushes the login fragment onto the back stack.
 */
package air.mobi.xy3d.comics.loginwithphone;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.SnsEventMsg;
import air.mobi.xy3d.comics.helper.ToastHelper;
import air.mobi.xy3d.comics.sns.SnsMgr;
import air.mobi.xy3d.comics.view.custom.BusyDialog;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

/**
 * 注册界面
 */
public class WeRegisterWithPhoneFragment extends WePhoneLRSFragment {
	/**
	 * This is a TextView used as a link to the login screen, and its click is handled in the
	 * onClick override.
	 */
	private TextView toLoginBtn;

	public WeRegisterWithPhoneFragment() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The base class sends this status with the code request. The base onCreate does not read
		// it, so the order relative to the super call does not matter.
		statusForVerificationCode = "0";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView;
		rootView = inflater.inflate(R.layout.fragment_register_with_phone,
				container, false);

		cancelBtn = (ImageButton) rootView
				.findViewById(R.id.fragment_phone_register_cancel);
		phoneTxt = (EditText) rootView
				.findViewById(R.id.fragment_phone_register_phone);
		pwdTxt = (EditText) rootView
				.findViewById(R.id.fragment_phone_register_pwd);
		verificationCodeTxt = (EditText) rootView
				.findViewById(R.id.fragment_phone_register_verificationcode);
		getVerificationCodeBtn = (Button) rootView.findViewById(R.id.fragment_phone_register_button_verificationcode);
		todoLoginBtn = (Button) rootView.findViewById(R.id.fragment_phone_register_button_todo);
		toLoginBtn = (TextView) rootView.findViewById(R.id.fragment_phone_register_tologin);
		Bitmap cancleImage = ResourceUtil.getBitmapByDpi("ComicImgs/editAvatar/close_blue.png");
        cancelBtn.setImageBitmap(cancleImage);
		
		// setupUI and bindUI dereference the fields assigned above, so all of them must be set
		// before these calls.
		setupUI();
		
		toLoginBtn.setOnClickListener(this);
		bindUI();
		return rootView;
	}

	@Override
	public void onPause() {
		// Unregistering here pairs with the register in onResume, so token events are received
		// only while this screen is resumed.
		EventBus.getDefault().unregister(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		EventBus.getDefault().register(this);
		super.onResume();
	}

	@Override
	protected void doLRSAction() {
		// The static flag is set before the event is posted, so any subscriber that reads it while
		// handling REGISTER_WITH_PHONE sees true.
		isRegistByPhone = true;
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", "mobile");
		params.put("uid", SnsMgr.inst().exclusiveStr(phoneTxt.getText().toString(),true));
		params.put("pwd", SnsMgr.inst().exclusiveStr(pwdTxt.getText().toString(),false));
		params.put("code", verificationCodeTxt.getText().toString());
		EventBus.getDefault().post(new SnsEventMsg(
				EventID.REGISTER_WITH_PHONE, "", params));
		// The activity stays open, and the dialog is dismissed only when onEventMainThread
		// receives an event.
		BusyDialog.createDialog().show();
	}

	@Override
	public void onClick(View arg0) {
		// The base class handles the submit, get-code and cancel buttons before this override
		// checks for the login link.
		super.onClick(arg0);
		if (arg0 == toLoginBtn) {
			if(CommicApplication.isInCountDownTimer()){
				CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.click)+toLoginBtn.getText().toString());
			}
			WeLoginWithPhoneFragment fragment = new WeLoginWithPhoneFragment();
			push(fragment);
		}
	}
	
	/**
	 * Any SnsEventMsg dismisses the busy dialog. Success closes the activity, failure keeps the
	 * form open with a toast, and other ids only dismiss the dialog.
	 */
	public void onEventMainThread(SnsEventMsg event) {
    	BusyDialog.disappear();
        if (event.id == EventID.GET_TOKEN_SUCCESS) {
        	getActivity().finish();
        }else if (event.id == EventID.GET_TOKEN_FAILED){
    		ToastHelper.makeText(
					CommicApplication.getContext(),
					CommicApplication.getContext().getResources()
							.getString(R.string.get_token_faile), 1000L).show();
        }
    }
}
