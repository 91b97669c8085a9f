/*
 * Resets an account password by phone number. onCreate sets the inherited verification-code status
 * before the base class runs, and onCreateView inflates the reset layout and fills the inherited
 * view fields. The overridden doLRSAction sends the phone, new password and verification code to
 * the server. A busy dialog stays up while the request runs. A zero result shows a toast and pops
 * this fragment; any other result code, or a reply without a readable "result", goes to the shared
 * error handler.
 */
package air.mobi.xy3d.comics.loginwithphone;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.api.WeServerAPI;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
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

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class WeResetPwdWithPhoneFragment extends WePhoneLRSFragment {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so the value is already in place for anything the base
		// class reads during its own onCreate.
		statusForVerificationCode = "1";
		super.onCreate(savedInstanceState);
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_reset_pwd_phone, container, false);
		
		// These six fields are inherited, so they must all be assigned before setupUI and bindUI
		// run below, or those methods would see views from no layout at all.
		backBtn = (ImageButton) rootView.findViewById(R.id.fragment_phone_reset_back);
		phoneTxt = (EditText) rootView.findViewById(R.id.fragment_phone_reset_phone);
		pwdTxt = (EditText) rootView.findViewById(R.id.fragment_phone_reset_pwd);
		verificationCodeTxt = (EditText) rootView.findViewById(R.id.fragment_phone_reset_vericode);
		getVerificationCodeBtn = (Button) rootView.findViewById(R.id.fragment_phone_reset_button_vericode);
		todoLoginBtn = (Button) rootView.findViewById(R.id.fragment_phone_reset_button_reset);
		
		// The back-button image is loaded from an asset path at the device's density rather than
		// set in the layout XML.
		Bitmap bactBtnImage = ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/back.png");
		backBtn.setImageBitmap(bactBtnImage);
		
		setupUI();
		bindUI();
		
		return rootView;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	protected void doLRSAction() {
		BusyDialog.createDialog().show();
		// The phone and password each pass through SnsMgr.exclusiveStr, with flag true for the
		// phone and false for the password. The verification code is sent exactly as typed, and
		// "mobile" is passed as a literal argument.
		WeServerAPI.setpwd(
			null,
			"mobile", 
			SnsMgr.inst().exclusiveStr(phoneTxt.getText().toString(), true), 
			SnsMgr.inst().exclusiveStr(pwdTxt.getText().toString(), false),
			verificationCodeTxt.getText().toString(),
			new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					BusyDialog.disappear();
					try {
						// getInt throws JSONException when "result" is missing or not numeric,
						// which lands in the catch below.
						final int result = response.getInt("result");
						if	(result == 0){
							ToastHelper.makeText(CommicApplication.getContext(), 
									CommicApplication.getContext().getResources().getString(R.string.WeResetPwdWithPhoneFragment_reset_success), 1000L).show();
							
							// The fragment is popped only on success, so on any failure the user
							// stays on this screen with the input intact and can try again.
							WeResetPwdWithPhoneFragment.this.pop();
						} else {
							WeServerAPI.handleErrorCode(result);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						BusyDialog.disappear();
						WeServerAPI.handleErrorCode(WeServerAPI.UNKNOWNERROR);
					}
				}
			}, 
			new Response.ErrorListener(){

				@Override
				public void onErrorResponse(VolleyError error) {
					// A network failure dismisses the busy dialog and is reported through the
					// generic code 100000.
					BusyDialog.disappear();
					WeServerAPI.handleErrorCode(WeServerAPI.UNKNOWNERROR);
				}
			}
		);
	}
}
