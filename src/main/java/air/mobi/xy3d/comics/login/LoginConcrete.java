/*
 * Carries out login against the server through WeServerAPI: obtainTokenBySNSPF exchanges
 * social-platform login parameters for a token with newRegister, and tokenLogin sends the stored
 * token with newLogin. Neither returns a result; each reports only by posting an SnsEventMsg on
 * the default EventBus, and on success it first replaces and saves the token held in WePlayerMgr's
 * user data. loginSuccess reports a registration or a login to the TalkingData tracker, login
 * always returns true, and subclasses extend these hooks.
 */
package air.mobi.xy3d.comics.login;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.api.WeServerAPI;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.SnsEventMsg;
import air.mobi.xy3d.comics.helper.Util;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.loginwithphone.WeRegisterWithPhoneFragment;
import air.mobi.xy3d.comics.player.Player;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.sns.SnsMgr;
import air.mobi.xy3d.comics.sns.SnsPlatforms;

import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.tendcloud.appcpa.TalkingDataAppCpa;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Map;

public class LoginConcrete implements ILoginListener {
	protected boolean _mainPlayerLoaded = false;
	protected boolean _secPlayerLoaded = false;
	public Player mainPlayer;
	/**
	 * Read by loginSuccess together with the phone-registration flag; only when both are true is
	 * the account reported as newly registered.
	 */
	public boolean isRegisterSuccess = false;

	@Override
	public void loginSuccess() {
		// TalkingData 注册/登录统计
		 String accountId = WePlayerMgr.getUserPlayer().getAccountId();
		 // When either flag is false, for example isRegisterSuccess true but isRegistByPhone
		 // false, the account is reported as a login instead.
		 if (isRegisterSuccess && WeRegisterWithPhoneFragment.isRegistByPhone) {
			 LogHelper.i(logTag, "regist:" + accountId);
			 TalkingDataAppCpa.onRegister(accountId);
         } else {
         	 LogHelper.i(logTag, "login:" + accountId);
         	 TalkingDataAppCpa.onLogin(accountId);
         }
     	
	       LogHelper.d(logTag, "loginSuccess");
	}
	
	@Override
	public void loginFailed() {

		LogHelper.d(logTag, "loginFailed");
	}

	public void updateUI(){

	}

	@Override
	public boolean login() {
		return true;
	}

	@Override
	public void obtainTokenBySNSPF(final SnsPlatforms platform, Map<String, String> loginParamsBySNSPF) {
		
		// Callers may pass null to use the parameters SnsMgr holds for the same platform.
		Map<String, String> clientLoginParams = loginParamsBySNSPF;
		if (clientLoginParams == null) {
			clientLoginParams = SnsMgr.inst().getLoginParamsBySNSPF(platform);
		}
		
		// Without a network no request is sent and the failure event is posted at once; while the
		// countdown timer runs, the connection error text also goes to addProcess.
		if(!Util.isNetworkAvailable(CommicApplication.getContext())){
			if(CommicApplication.isInCountDownTimer()){
				CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.error_info_net_connected_fail));
			}
			EventBus.getDefault().post(new SnsEventMsg(EventID.GET_TOKEN_FAILED, ""));
			return;
		}
		
		WeServerAPI.newRegister(clientLoginParams, new Listener<Map<String, Object>>() {

			@Override
			public void onResponse(Map<String, Object> response) {
				Map<String,Object> map = response;
				// Only a status whose text is "1" counts as success; any other value posts
				// GET_TOKEN_FAILED.
				String resultCode = map.get("status").toString();
				
				if(resultCode.equalsIgnoreCase("1")){
					//从arraylist<string>转成 string[]
					ArrayList<String> temp_token = (ArrayList<String>) map.get("bag");
					String[] array = new String[temp_token.size()];
					int i = 0;
					for(String s : temp_token)
					{
						array[i] = s;
						i++;
					}
					
					//更新 token
					WePlayerMgr.getUserData().updateToken(array);
					WePlayerMgr.getUserData().saveUserDataToLocal();
					
					
					// The success event carries the account_id from the response; every failure
					// event carries an empty string.
					EventBus.getDefault().post(new SnsEventMsg(EventID.GET_TOKEN_SUCCESS, (String)map.get("account_id")));
					LogHelper.d(logTag, "web_dev:new register token_success");
				}					
				else{
					LogHelper.d(logTag, "web_dev:new register token_fail");
					EventBus.getDefault().post(new SnsEventMsg(EventID.GET_TOKEN_FAILED, ""));
				}
					
			}
		}, new Response.ErrorListener(){

			@Override
			public void onErrorResponse(VolleyError error) {
				LogHelper.d(logTag, "Register failed:" + error.getMessage());
				EventBus.getDefault().post(new SnsEventMsg(EventID.GET_TOKEN_FAILED, ""));
				
			}
			
		});
		 
	}

	private static final String logTag = LoginConcrete.class.getSimpleName();
	@Override
	public void tokenLogin(boolean autoLogin) {
		
		// Same offline handling as obtainTokenBySNSPF, but posting TOKEN_LOGIN_FAIL.
		if(!Util.isNetworkAvailable(CommicApplication.getContext())){
			if(CommicApplication.isInCountDownTimer()){
				CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.error_info_net_connected_fail));
			}
			EventBus.getDefault().post(new SnsEventMsg(EventID.TOKEN_LOGIN_FAIL, ""));
			return;
		}
		
		// The token currently held in the user data is sent; a success response replaces it with
		// the returned "bag" and saves it, as in the register path.
		WeServerAPI.newLogin(WePlayerMgr.getUserData().getToken(), new Listener<Map<String, Object>>() {

			@Override
			public void onResponse(Map<String, Object> response) {
				Map<String,Object> map = response;
				String resultCode = map.get("status").toString();
				if(resultCode.equalsIgnoreCase("1")){
					ArrayList<String> temp_token = (ArrayList<String>) map.get("bag");
					String[] array = new String[temp_token.size()];
					int i = 0;
					for(String s : temp_token)
					{
						array[i] = s;
						i++;
					}
					WePlayerMgr.getUserData().updateToken(array);
					WePlayerMgr.getUserData().saveUserDataToLocal();
					EventBus.getDefault().post(new SnsEventMsg(EventID.TOKEN_LOGIN_SUCCESS, ""));
				}					
				else{
					EventBus.getDefault().post(new SnsEventMsg(EventID.TOKEN_LOGIN_FAIL, ""));
				}
					
			}
		}, new Response.ErrorListener(){

			@Override
			public void onErrorResponse(VolleyError error) {
				LogHelper.d(logTag, "tokenLogin failed:" + error.getMessage());
				EventBus.getDefault().post(new SnsEventMsg(EventID.TOKEN_LOGIN_FAIL, ""));
				
			}
			
		});
	}
}
