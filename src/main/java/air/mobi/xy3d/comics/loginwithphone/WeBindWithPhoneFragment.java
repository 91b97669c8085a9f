/*
 * Collects a phone number, password and verification code for binding a phone, on top of the
 * shared validation and count-down logic of the base fragment. The subclass inflates its layout,
 * assigns the base fields, then calls setupUI and bindUI. Once the base checks pass, doLRSAction
 * stores the parameters in SnsMgr, posts AUTHORIZE_MOBILE_SUCCESS and finishes the activity,
 * without waiting for any server reply.
 */
package air.mobi.xy3d.comics.loginwithphone;

import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.SnsEventMsg;
import air.mobi.xy3d.comics.sns.SnsMgr;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

/**
 * 绑定手机号码界面
 */
public class WeBindWithPhoneFragment extends WePhoneLRSFragment {

    public WeBindWithPhoneFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sends this status with the code request in getVerificationCode. The base
        // onCreate does not read it, so setting it before the super call works the same as setting
        // it after.
        statusForVerificationCode = "0";
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView;
        rootView = inflater.inflate(R.layout.fragment_bind_phone, container, false);

        cancelBtn = (ImageButton) rootView.findViewById(R.id.fragment_phone_bind_cancel);
        phoneTxt = (EditText) rootView.findViewById(R.id.fragment_phone_bind_phone);
        pwdTxt = (EditText) rootView
                .findViewById(R.id.fragment_phone_bind_pwd);
        verificationCodeTxt = (EditText) rootView
                .findViewById(R.id.fragment_phone_bind_verificationcode);
        getVerificationCodeBtn = (Button) rootView.findViewById(R.id.fragment_phone_bind_button_verificationcode);
        todoLoginBtn = (Button) rootView.findViewById(R.id.fragment_phone_bind_button_todo);
        // The close icon is loaded from a bundled asset path rather than from a drawable resource.
        Bitmap cancleImage = ResourceUtil.getBitmapByDpi("ComicImgs/editAvatar/close_blue.png");
        cancelBtn.setImageBitmap(cancleImage);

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

        Map<String, String> params = new HashMap<String, String>();
        params.put("type", "mobile");
        // The phone and password both go through exclusiveStr, with a different flag for each,
        // while the code is sent as typed.
        params.put("uid", SnsMgr.inst().exclusiveStr(phoneTxt.getText().toString(), true));
        params.put("pwd", SnsMgr.inst().exclusiveStr(pwdTxt.getText().toString(), false));
        params.put("code", verificationCodeTxt.getText().toString());

        // The parameters travel through SnsMgr here, not inside the posted event as in the login
        // and register fragments.
        SnsMgr.inst().setMobileParams(params);
        EventBus.getDefault().post(new SnsEventMsg(EventID.AUTHORIZE_MOBILE_SUCCESS, ""));
        getActivity().finish();
    }
}
