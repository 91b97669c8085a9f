/*
 * Turns SNS authorization results posted on the EventBus into a server token request and updates
 * to the splash screen. The constructor registers the instance with the default EventBus, so
 * onEventMainThread receives SnsEventMsg posts until dispose unregisters it. Success events for
 * QQ, Sina, WeChat and phone call obtainTokenBySNSPF, which sends the login parameters through
 * WeServerAPI.newRegister. On a zero result it stores the token and a platform tag in
 * WePlayerMgr's user data and saves it. Each path posts GET_TOKEN_SUCCESS or GET_TOKEN_FAILED, and
 * a failure event comes back into onEventMainThread to restore the login view.
 */
package air.mobi.xy3d.comics.login;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.api.WeServerAPI;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.SnsEventMsg;
import air.mobi.xy3d.comics.helper.Util;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.sns.SnsMgr;
import air.mobi.xy3d.comics.sns.SnsPlatforms;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SnsLogin {
    private static final String TAG = SnsLogin.class.getSimpleName();
    
    /**
     * Registration happens here, so an instance receives events as soon as it is built. Each
     * registered instance handles every posted event on its own.
     */
    public SnsLogin() { 
        EventBus.getDefault().register(this);
    }
    
    /**
     * unregister runs only while the instance is still registered, so calling dispose again does
     * nothing. After this call no SnsEventMsg reaches the instance.
     */
    public void dispose() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
            
        }
    }
    
    /**
     * Authorization success cases show the logging-in text and pass null params, so
     * obtainTokenBySNSPF looks up the platform's stored login parameters. Cancel and failure cases
     * mark the login as failed and show the login view again.
     */
    public void onEventMainThread(SnsEventMsg event) {
        switch (event.id) {
            case AUTHORIZE_QQ_SUCCESS:
                // 获取token
                LogHelper.d(TAG, "AUTHORIZE_QQ_SUCCESS");
                SplashUIController.getInstance().logining(R.string.logining_text);
                obtainTokenBySNSPF(SnsPlatforms.QQ_ZONE, null);
                break;
            case AUTHORIZE_QQ_CANCEL:
                LogHelper.w(TAG, "AUTHORIZE_QQ_CANCEL");
                SplashUIController.getInstance().loginNotSuc();
                SplashUIController.getInstance().showLoginView();
                break;
            case AUTHORIZE_QQ_FAILE:
                LogHelper.w(TAG, "AUTHORIZE_QQ_FAILE");
                SplashUIController.getInstance().loginNotSuc();
                SplashUIController.getInstance().showLoginView();
                break;                
            case AUTHORIZE_SINA_SUCCESS:
                // 获取token          
                LogHelper.d(TAG, "AUTHORIZE_SINA_SUCCESS");
                SplashUIController.getInstance().logining(R.string.logining_text);
                obtainTokenBySNSPF(SnsPlatforms.SINA_WEIBO, null);
                break;
            case AUTHORIZE_SINA_CANCEL:
                LogHelper.w(TAG, "AUTHORIZE_SINA_CANCEL");
                SplashUIController.getInstance().loginNotSuc();
                SplashUIController.getInstance().showLoginView();
                break;
            case AUTHORIZE_SINA_FAILE:
                LogHelper.w(TAG, "AUTHORIZE_SINA_FAILE");
                SplashUIController.getInstance().loginNotSuc();
                SplashUIController.getInstance().showLoginView();
                break; 
            case AUTHORIZE_MOBILE_CANCEL:
                LogHelper.w(TAG, "AUTHORIZE_MOBILE_CANCEL");
                SplashUIController.getInstance().loginNotSuc();
                SplashUIController.getInstance().showLoginView();
                break;
            case AUTHORIZE_WEIXIN_SUCCESS:
                // 获取token
                LogHelper.d(TAG, "AUTHORIZE_WEIXIN_SUCCESS");
                SplashUIController.getInstance().logining(R.string.logining_text);
                obtainTokenBySNSPF(SnsPlatforms.WEI_XIN, null);
                break;
            case AUTHORIZE_WEIXIN_CANCEL:
                LogHelper.w(TAG, "AUTHORIZE_WEIXIN_CANCEL");
                SplashUIController.getInstance().loginNotSuc();
                SplashUIController.getInstance().showLoginView();
                break;
            case AUTHORIZE_WEIXIN_FAILE:
                LogHelper.w(TAG, "AUTHORIZE_WEIXIN_FAILE");
                SplashUIController.getInstance().loginNotSuc();
                SplashUIController.getInstance().showLoginView();
                break; 
            case GET_TOKEN_FAILED:  
                LogHelper.w(TAG, "GET_TOKEN_FAILED");
                SplashUIController.getInstance().loginNotSuc();
                SplashUIController.getInstance().showLoginView();
                break;
            // Besides restoring the login view, this case also logs out through SnsMgr, which
            // GET_TOKEN_FAILED does not.
            case LOGIN_FAIL:        
                LogHelper.w(TAG, "LOGIN_FAIL");
                SplashUIController.getInstance().loginNotSuc();
                SplashUIController.getInstance().showLoginView();
                SnsMgr.inst().logout();
                break;
            // Phone login and phone registration both pass the event's own params map, so
            // obtainTokenBySNSPF skips the SnsMgr lookup and sends exactly what the event carried.
            case LOGIN_WITH_PHONE:
                LogHelper.d(TAG, "LOGIN_WITH_PHONE");
                SplashUIController.getInstance().logining(R.string.logining_text);
                SplashUIController.getInstance().autoLoginShow();
                obtainTokenBySNSPF(SnsPlatforms.MOBILE, event.params);                           
                break; 
            case REGISTER_WITH_PHONE:
                LogHelper.d(TAG, "REGISTER_WITH_PHONE");
                SplashUIController.getInstance().logining(R.string.logining_text);
                SplashUIController.getInstance().autoLoginShow();
                obtainTokenBySNSPF(SnsPlatforms.MOBILE, event.params);
                break; 
            // A network error marks the login as failed and logs out, but unlike the other failure
            // cases it does not call showLoginView.
            case NETWORK_ERROR: 
                LogHelper.w(TAG, "NETWORK_ERROR");
                SplashUIController.getInstance().loginNotSuc();
                SnsMgr.inst().logout();
                break;      
            case SNS_FINISH_ACTION:
                LogHelper.i(TAG, "SNS_FINISH_ACTION");
                break;
            default:
                
                break;
        }
        
    }
    
    /**
     * A null params map is replaced by the parameters SnsMgr keeps for snsPF. A non-null map, as
     * in the phone cases, is sent as given.
     */
    public void obtainTokenBySNSPF(final SnsPlatforms snsPF, Map<String, String> params) {
        if (params == null) {
            params = SnsMgr.inst().getLoginParamsBySNSPF(snsPF);
        }
        
        
        // Without a network no request is sent. If the application's countdown timer is running, a
        // no-network message is added to it first. The GET_TOKEN_FAILED post then reaches
        // onEventMainThread, which shows the login view.
        if (!Util.isNetworkAvailable(CommicApplication.getContext())) {           
            // 没有网络
            if (CommicApplication.isInCountDownTimer()) {
                // 在计时中
                CommicApplication.addProcess(CommicApplication
                    .getContext().getResources().getString(R.string.no_net_return));
                
            }
            EventBus.getDefault().post(new SnsEventMsg(EventID.GET_TOKEN_FAILED, ""));
        } else {
            LogHelper.i(TAG, "obtainTokenBySNSPF");
            WeServerAPI.newRegister(params, new Response.Listener<JSONObject>() {
                
                @Override
                public void onResponse(JSONObject response) {                    
                    try {
                        // A missing or non-integer "result" throws JSONException and goes to the
                        // catch branch. Only a value of 0 counts as success.
                        int result = response.getInt("result");
                        if (result == 0) {
                            WePlayerMgr.getUserData().setToken(response.getString("token"));
                            LogHelper.w(TAG, "token received");
                            // snsPF is final so this callback can read it. Platforms not listed
                            // here keep whatever login tag the user data already had.
                            switch (snsPF) {
                                case SINA_WEIBO:
                                    WePlayerMgr.getUserData().setLoginSNSString("weibo");
                                    break;
                                case QQ_ZONE:
                                    WePlayerMgr.getUserData().setLoginSNSString("qq");
                                    break;
                                case MOBILE:
                                    WePlayerMgr.getUserData().setLoginSNSString("mobile");
                                    break;
                                case WEI_XIN:
                                    WePlayerMgr.getUserData().setLoginSNSString("weixin");
                                    break;
                                default:
                                    break;
                            }
                            // The data is saved only after both the token and the platform tag are
                            // set, so the saved copy holds both.
                            WePlayerMgr.saveUserData();
                            EventBus.getDefault().post(
                                new SnsEventMsg(EventID.GET_TOKEN_SUCCESS, ""));
                            
                        } else {
                            // A nonzero result is passed to handleErrorCode before the failure is
                            // logged and the failure event is posted.
                            WeServerAPI.handleErrorCode(result);
                            loginFailed();
                            EventBus.getDefault().post(
                                new SnsEventMsg(EventID.GET_TOKEN_FAILED, ""));
                            
                        }
                    } catch (JSONException e) {
                        // A malformed response is reported as UNKNOWNERROR. Unlike the other
                        // failure paths, this one does not call loginFailed.
                        e.printStackTrace();
                        WeServerAPI.handleErrorCode(WeServerAPI.UNKNOWNERROR);
                        EventBus.getDefault().post(new SnsEventMsg(EventID.GET_TOKEN_FAILED, ""));
                    }
                }
            }, new Response.ErrorListener() {
                
                @Override
                public void onErrorResponse(VolleyError error) {
                    
                    // Any Volley transport error is mapped to NetWorkError. It posts the same
                    // failure event as a rejected result, so the UI recovers the same way.
                    WeServerAPI.handleErrorCode(WeServerAPI.NetWorkError);
                    EventBus.getDefault().post(new SnsEventMsg(EventID.GET_TOKEN_FAILED, ""));
                    loginFailed();
                }
            });
        }
    }
    
    public void loginSuccess() {
        LogHelper.d(TAG, "loginSuccess");
    }
    
    /**
     * Only writes a debug log. It is called from the nonzero-result path and from the Volley error
     * path.
     */
    public void loginFailed() {
        LogHelper.d(TAG, "loginFailed");
    }

}
