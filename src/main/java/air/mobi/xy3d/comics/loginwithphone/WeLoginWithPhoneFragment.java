/*
 * Logs in with a phone number and password only, so verificationCodeTxt stays null. That makes the
 * base validation skip the code-length check, and the get-code button is never refreshed.
 * doLRSAction posts LOGIN_WITH_PHONE with the parameters, shows a busy dialog and finishes the
 * activity. The fragment subscribes to EventBus only between onResume and onPause, and then
 * onEventMainThread dismisses the dialog on any SnsEventMsg. The extra button pushes the
 * reset-password fragment onto the back stack.
 */
package air.mobi.xy3d.comics.loginwithphone;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.SnsEventMsg;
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

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录界面
 */
public class WeLoginWithPhoneFragment extends WePhoneLRSFragment {
	/**
	 * bindUI does not know about this button, so onCreateView attaches the click listener itself,
	 * and the onClick override handles it.
	 */
	private Button wangjimimaBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView;
        rootView = inflater.inflate(R.layout.fragment_login_with_phone, container, false);

        phoneTxt = (EditText) rootView
                .findViewById(R.id.fragment_phone_login_mobile);
        pwdTxt = (EditText) rootView
                .findViewById(R.id.fragment_phone_login_pwd);
        // This layout has a back button instead of a cancel button, so the base onClick pops the
        // back stack here rather than posting AUTHORIZE_MOBILE_CANCEL.
        backBtn = (ImageButton) rootView.findViewById(R.id.fragment_phone_login_back);
        wangjimimaBtn = (Button) rootView.findViewById(R.id.fragment_phone_login_wangjimima);
        todoLoginBtn = (Button) rootView.findViewById(R.id.fragment_phone_login_button_todo);
        
        Bitmap backImage = ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/back.png");
        backBtn.setImageBitmap(backImage);

        wangjimimaBtn.setOnClickListener(this);
        
        setupUI();

        bindUI();

        return rootView;
    }

    @Override
    public void onPause() {
        // Unregistering here pairs with the register in onResume. Events posted while the fragment
        // is paused are not delivered to it.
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
    	Map<String, String> params = new HashMap<String, String>();
        params.put("type", "mobile");
        params.put("uid", SnsMgr.inst().exclusiveStr(phoneTxt.getText().toString(), true));
        params.put("pwd", SnsMgr.inst().exclusiveStr(pwdTxt.getText().toString(), false));
        // Unlike the bind fragment, the parameter map travels as the event's third argument.
        EventBus.getDefault().post(new SnsEventMsg(
        		EventID.LOGIN_WITH_PHONE, "", params));
        BusyDialog.createDialog().show();
        // The activity is finished right after the dialog is shown, so the token result may arrive
        // after this fragment is gone.
        getActivity().finish();
    }
    
    @Override
    public void onClick(View arg0) {
    	// The base class handles the submit and back buttons first; this override then checks for
    	// the button it owns.
    	super.onClick(arg0);
    	if (arg0 == wangjimimaBtn) {
    		if(CommicApplication.isInCountDownTimer()){
    			// While CommicApplication reports a count-down timer, the click is recorded
    			// through addProcess with the button label appended to the click string.
    			CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.click)+wangjimimaBtn.getText().toString());
    		}
			WeResetPwdWithPhoneFragment fragment = new WeResetPwdWithPhoneFragment();
			push(fragment);
		}
    }
    
    /**
     * EventBus calls this on the main thread for each posted SnsEventMsg while the fragment is
     * registered. Only GET_TOKEN_SUCCESS does more than dismiss the busy dialog.
     */
    public void onEventMainThread(SnsEventMsg event) {
    	BusyDialog.disappear();
        if (event.id == EventID.GET_TOKEN_SUCCESS) {
        	getActivity().finish();
        }else if (event.id == EventID.GET_TOKEN_FAILED){
        }else if(event.id == EventID.ERROR_OTHER){
        }
    }
}
