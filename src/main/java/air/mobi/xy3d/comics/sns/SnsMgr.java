/*
 * Authorizes, restores and clears Sina Weibo, QQ Zone and WeChat accounts through ShareSDK, builds
 * login and unbind parameters, shares images or links to those services or to local storage, and
 * uploads friend lists and hashed phone contacts to the app server. The single instance registers
 * itself as the platform listener, so asynchronous authorize, share and custom API results all
 * return through onComplete, onCancel or onError and are routed by action code. Share flags, a
 * timeout timer, a queue of share targets, a Weibo upload stage counter and a cache over the SNS
 * user table are shared across these paths. Results reach callers through EventBus messages,
 * callbacks and toasts.
 */
package air.mobi.xy3d.comics.sns;

import air.mobi.xy3d.comics.ActivityState;
import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.api.WeServerAPI;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.SnsEventMsg;
import air.mobi.xy3d.comics.file.WeFileManager;
import air.mobi.xy3d.comics.helper.FileHelper;
import air.mobi.xy3d.comics.helper.ToastHelper;
import air.mobi.xy3d.comics.helper.ToastUtil;
import air.mobi.xy3d.comics.helper.Util;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.loginwithphone.WePhoneLRSFragment;
import air.mobi.xy3d.comics.model.WeModelSnsUser;
import air.mobi.xy3d.comics.model.WeModelSnsUserDao;
import air.mobi.xy3d.comics.player.Player;
import air.mobi.xy3d.comics.player.WeAccountMgr;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.render.RenderConst;
import air.mobi.xy3d.comics.view.custom.BusyDialog;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Platform.ShareParams;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.event.EventBus;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both the ShareSDK action listener and the one-key share sheet delegate, so sheet
 * lifecycle events (cancelAction, cancelClick, finishAction) and platform results land on the same
 * object and reset the same sharing flags.
 */
public class SnsMgr implements PlatformActionListener,
        OnekeyShare.OnekeyShareDelegate {

    /**
     * Page size sent as count on every Weibo friendship request; the upload chain walks pages of
     * up to 200 users until the API reports a zero next cursor or a page comes back empty.
     */
    private static final int weiboCountPerPage = 200;
    private static final String TAG = SnsMgr.class.getSimpleName();

    private static SnsMgr m_inst = null;

    /**
     * Creates the instance lazily under the class lock, so two threads racing on the first call
     * still share one object. The constructor needs CommicApplication.getContext() to return a
     * context, so the first call must come after that context exists. Later calls return the same
     * object, whose platform listeners and caches last for the process.
     */
    public static SnsMgr inst() {
        synchronized (SnsMgr.class) {
            if (m_inst == null) {
                m_inst = new SnsMgr();
            }
        }
        return m_inst;
    }

    /**
     * Weibo platform object shared by authorization, login parameters, custom friendship requests
     * and Weibo shares; onCancel, onComplete and onError compare against it by identity to know
     * which platform answered.
     */
    private Platform mWeibo;

    private SnsPlatforms mSnsPlatforms;

    /**
     * Cache keyed by platform + "_" + uid, for example "weibo_12345"; getSnsUser fills it on a
     * database hit and saveSnsUser on each write, and no entry is removed anywhere in this class.
     */
    private HashMap<String, WeModelSnsUser> mSnsCache;

    /**
     * Keys of the stored Weibo authorization string; getWeiboAuthorizeString writes them and
     * recoverSinaWeiboAuthorize reads them back, so both sides must keep the same names.
     */
    private static final String SinaWeiboAccessToken = "access_token";
    private static final String SinaWeiboUID = "uid";
    private static final String SinaWeiboExpires_in = "expires_in";

    /**
     * QQ authorization keys; the pf value is written by getQQAuthorizeString, while
     * recoverQQAuthorize reads back only the token, openid and expiration date.
     */
    private static final String QQpf = "pf";
    private static final String QQAccessToken = "accessToken";
    private static final String QQExpirationDate = "expirationDate";
    private static final String QQopenid = "openid";

    /**
     * WeChat authorization keys, written by getWeixinAuthorizeString and read by
     * recoverWeiXinAuthorize; changing one side without the other makes the restored record lose
     * its values.
     */
    private static final String WeiXinAccessToken = "access_token";
    private static final String WeiXinUID = "uid";
    private static final String WeiXinExpires_in = "expires_in";

    /**
     * Custom action codes passed to customerProtocol come back as the action argument of
     * onComplete and onError, where they pick the parsing branch, so they must stay distinct from
     * the library action codes the same switch handles. The GET_BILATERAL code is shared by two
     * requests: the upload's mutual-follower pages and the followed-account pages fetched by
     * getWeiboNofaceFriend.
     */
    private static final short ACTION_CUSTOM_GET_FRIEND = 99;
    private static final short ACTION_CUSTOM_SINA_WEIBO_GET_FOLLOW = 998;
    private static final short ACTION_CUSTOM_SINA_WEIBO_GET_FRIEND = 999;
    private static final short ACTION_CUSTOM_SINA_WEIBO_GET_BILATERAL = 997;
    /**
     * Login parameters for the phone account, set by setMobileParams and returned as-is for MOBILE
     * by getLoginParamsBySNSPF, which therefore yields null if it was never set.
     */
    private Map<String, String> mobileParams;
    private Platform mQQZone;
    private Platform mWeixin;
    /**
     * A non-zero media_id makes showShareActionSheet give the sheet the user token and the
     * agreement URL; the value itself is always sent to the sheet as a decimal string, for example
     * 0 as "0".
     */
    private int media_id;

    public int getMedia_id() {
        return media_id;
    }

    public void setMedia_id(int media_id) {
        this.media_id = media_id;
    }

    /**
     * Column indices into PHONES_PROJECTION; they must follow the order of that array, display
     * name first and number second.
     */
    private static final int PHONES_DISPLAY_NAME_INDEX = 0;
    private static final int PHONES_NUMBER_INDEX = 1;
    private static final String[] PHONES_PROJECTION = new String[]{
            Phone.DISPLAY_NAME, Phone.NUMBER};
    /**
     * Process-wide flags: has_prompt_mobile_contact keeps the contact-failure toast to a single
     * showing, and getPhoneContactFlag turns true once a usable contact number is read and false
     * when reading throws.
     */
    public static boolean has_prompt_mobile_contact = false;
    public static boolean getPhoneContactFlag = false;

    public static boolean getHas_prompt_mobile_contact() {
        return has_prompt_mobile_contact;
    }

    public static void setHas_prompt_mobile_contact(
            boolean has_prompt_mobile_contact) {
        SnsMgr.has_prompt_mobile_contact = has_prompt_mobile_contact;
    }

    public static boolean getGetPhoneContactFlag() {
        return getPhoneContactFlag;
    }

    public static void setGetPhoneContactFlag(boolean getPhoneContactFlag) {
        SnsMgr.getPhoneContactFlag = getPhoneContactFlag;
    }

    /**
     * Callback for one page of Weibo users requested through getBileralFriends; blockMethod
     * receives maps holding name, id, avatar_large and pf, and failedBlockMethod runs when that
     * request errors.
     */
    public interface getBilateralFriendsBlock{
		  void blockMethod(List<Map<String, String>> users);
		  void failedBlockMethod();
	  }

    /**
     * Pending page callback; it is cleared after it fires once, on success or failure, and by
     * cancelGetBileralFriends, so a reply arriving afterwards is not delivered to it.
     */
    private getBilateralFriendsBlock bilateralBlock;

    /**
     * Registering this instance as listener on all three platforms before any authorize call is
     * what routes the outcomes of SSOWithType back into onComplete, onCancel and onError.
     */
    private SnsMgr() {

        // 微博
        mWeibo = ShareSDK.getPlatform(CommicApplication.getContext(),
                SinaWeibo.NAME);
        mWeibo.setPlatformActionListener(this);

        // QQ空间
        mQQZone = ShareSDK.getPlatform(CommicApplication.getContext(),
                QZone.NAME);
        mQQZone.setPlatformActionListener(this);

        // 微信
        mWeixin = ShareSDK.getPlatform(CommicApplication.getContext(),
                Wechat.NAME);
        mWeixin.setPlatformActionListener(this);
        mSnsCache = new HashMap<String, WeModelSnsUser>();
        mSns_friend_list = new ArrayList<Player>();
    }

    /**
     * Starts the platform's authorization flow; the outcome arrives later in onComplete (stored
     * auth string and success event), onCancel or onError. MOBILE and any other type do nothing
     * here.
     */
    public void SSOWithType(SnsPlatforms type) {
        switch (type) {
            case SINA_WEIBO:
                authorizeSinaWeibo();
                break;
            case QQ_ZONE:
                authorizeQQZone();
                break;
            case WEI_XIN:
                authorizeWeixin();
                break;
            default:
                break;
        }
    }

    /**
     * Removes the platform account held by ShareSDK; the authorization strings saved in the app's
     * user data are left as they are.
     */
    public void clearAuthorizeWithType(SnsPlatforms type) {
        switch (type) {
            case SINA_WEIBO:
                sinaWeiboLogout();
                break;
            case QQ_ZONE:
                qqLogout();
                break;
            case WEI_XIN:
                weixinLogout();
                break;
            default:
                break;
        }
    }

    /**
     * Clears all three platform accounts whichever one was used to sign in.
     */
    public void logout() {
        qqLogout();
        sinaWeiboLogout();
        weixinLogout();
    }

    /**
     * Repeats the parameters for the platform remembered by the last getLoginParamsBySNSPF or
     * getUnbindParamsBySNSPF call, or returns null when neither has run yet.
     */
    public Map<String, String> getLoginParamsBySNSPF() {
        if (mSnsPlatforms != null) {
            return getLoginParamsBySNSPF(mSnsPlatforms);
        }
        return null;
    }

    /**
     * Builds the server login map from the platform's ShareSDK record: type, uid, snsname, and the
     * stored authorization JSON as pwd. For MOBILE the map is replaced by mobileParams. Every call
     * also records the platform, which the no-argument overload then reuses.
     */
    public Map<String, String> getLoginParamsBySNSPF(SnsPlatforms snspf) {

        Map<String, String> params = new HashMap<String, String>();
        switch (snspf) {
            case SINA_WEIBO:
                params.put("type",
                        "weibo");
                // The uid and user name come from the platform's local record, so they only hold
                // real values after authorization completed or a recover method refilled the
                // record.
                params.put("uid", mWeibo.getDb().getUserId());
                params.put("snsname", mWeibo.getDb().getUserName());
                params.put("pwd", WePlayerMgr.getUserData()
                        .getWeiboAuthDicString());
                break;
            case QQ_ZONE:
                params.put("type", "qq");
                params.put("uid", mQQZone.getDb().getUserId());
                params.put("snsname", mQQZone.getDb().getUserName());
                params.put("pwd", WePlayerMgr.getUserData()
                        .getQqAuthDicString());
                break;
            case MOBILE:
                params = mobileParams;
                break;
            case WEI_XIN:
                params.put("type",
                        "weixin");
                params.put("uid", mWeixin.getDb().getUserId());
                params.put("snsname", mWeixin.getDb().getUserName());
                params.put("pwd", WePlayerMgr.getUserData()
                        .getWeixinAuthDicString());
                break;

            default:
                break;
        }

        mSnsPlatforms = snspf;
        return params;
    }

    /**
     * Builds an unbind request holding only type and uid. For MOBILE the uid is the number stored
     * under "mobile" in the current player's bind map rather than a ShareSDK record; the platform
     * also becomes the remembered one.
     */
    public Map<String, String> getUnbindParamsBySNSPF(SnsPlatforms pf) {
        Map<String, String> params = new HashMap<String, String>();
        switch (pf) {
            case SINA_WEIBO:
                params.put("type",
                        "weibo");
                params.put("uid", mWeibo.getDb().getUserId());
                break;
            case MOBILE:
                params.put("type",
                        "mobile");
                params.put("uid", (String) WePlayerMgr
                        .getUserPlayer().getM_bind()
                        .get("mobile"));
                break;
            case QQ_ZONE:
                params.put("type", "qq");
                params.put("uid", mQQZone.getDb().getUserId());
                break;
            case WEI_XIN:
                params.put("type",
                        "weixin");
                params.put("uid", mWeixin.getDb().getUserId());
                break;
            default:
                break;
        }
        mSnsPlatforms = pf;
        return params;
    }

    public void setMobileParams(Map<String, String> map) {
        mobileParams = map;
    }

    /**
     * Requests page 0 of mutual Weibo followers under ACTION_CUSTOM_GET_FRIEND; onComplete then
     * rebuilds mSns_friend_list from the reply and posts LOAD_WEIBO_FRIENDS_SUCCESS.
     */
    public void refreshSinaWeiboFriendList() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(SinaWeiboUID, mWeibo.getDb().getUserId());
        params.put("count", weiboCountPerPage);
        params.put("page", 0);
        mWeibo.customerProtocol(
                "https://api.weibo.com/2/friendships/friends/bilateral.json",
                "GET", ACTION_CUSTOM_GET_FRIEND, params, null);
    }
  
    /**
     * Requests one page of the user's followed Weibo accounts, then stores the callback; the reply
     * comes back under the bilateral action code, where the stored block receives the parsed users
     * and is cleared.
     */
    public void getBileralFriends(int cursor,getBilateralFriendsBlock block) {
        getWeiboNofaceFriend(cursor);
        bilateralBlock = block;
      }

    /**
     * Drops the callback so a reply still in flight is not handed to it; that reply then only
     * passes through the upload-stage check of the bilateral branch.
     */
    public void cancelGetBileralFriends() {
      bilateralBlock = null;
    }
    
    private List<Player> mSns_friend_list ;

    /**
     * Returns the live list itself, which is cleared and refilled each time an
     * ACTION_CUSTOM_GET_FRIEND reply arrives.
     */
    public List<Player> getSnsFriends() {
        return mSns_friend_list;
    }

    /**
     * Looks a user up first in the memory cache, then in the database by uid and platform.
     */
    public WeModelSnsUser getSnsUser(String platform, String uid) {
        String key = platform + "_" + uid;
        WeModelSnsUser u = null;
        if (mSnsCache.containsKey(key)) {
            u = mSnsCache.get(key);
        } else {
            QueryBuilder<WeModelSnsUser> qb = CommicApplication.getDAO().getWeModelSnsUserDao().queryBuilder();
          
            List<WeModelSnsUser> users = qb.where(WeModelSnsUserDao.Properties.Idx.eq(uid),WeModelSnsUserDao.Properties.Platform.eq(platform)).list();
           
            // When several rows match, the loop keeps the highest version, and because of >= a
            // later row wins ties: versions 1, 3, 3 yield the third row. A database miss returns
            // null and caches nothing, so the next call queries again.
            if (users.size() > 0) {
            	u = null;
            	for(int i=0;i<users.size();i++)
            	{
            		if(u==null || users.get(i).getVersion().intValue() >= u.getVersion().intValue())
            		{
            			u = users.get(i);;
            		}
            	}
                mSnsCache.put(key, u);
            }
        }
        return u;
    }

    /**
     * Writes the user with insertOrReplace and caches it under the same platform_uid key
     * getSnsUser reads, so the next lookup returns this object without a query.
     */
    private void saveSnsUser(WeModelSnsUser user) {
        CommicApplication.getDAO().getWeModelSnsUserDao()
                .insertOrReplace(user);
        String key = user.getPlatform() + "_" + user.getIdx();
        mSnsCache.put(key, user);
    }

    /**
     * Handles a cancel from ShareSDK. Action 1 posts the platform's authorization-cancel event; a
     * share ends the share the same way onComplete and onError do: timer stopped, next queued
     * target started, flags reset, busy dialog hidden, share-only accounts removed and the share
     * listener told once.
     */
    @Override
    public void onCancel(Platform platform, int i) {

        LogHelper.d(TAG, "onCancel:" + platform
                + "sd" + i);
        if (i == 1) {
            // addProcess runs only while the application reports an active countdown timer; the
            // same guard wraps every progress note in this class.
            if (CommicApplication.isInCountDownTimer())
                CommicApplication.addProcess(CommicApplication.getContext()
                        .getResources().getString(R.string.cancel_authorize));

            // Identity comparison works because the platform objects are the ones fetched in the
            // constructor and given this listener.
            if (platform == mQQZone) {
                EventBus.getDefault().post(
                        new SnsEventMsg(
                                EventID.AUTHORIZE_QQ_CANCEL,
                                CommicApplication
                                        .getContext()
                                        .getResources()
                                        .getString(
                                                R.string.qq_authorization_cancel)));
            } else if (platform == mWeibo) {
                EventBus.getDefault()
                        .post(new SnsEventMsg(
                                EventID.AUTHORIZE_SINA_CANCEL,
                                CommicApplication
                                        .getContext()
                                        .getResources()
                                        .getString(
                                                R.string.sina_authorization_cancel)));
            } else if (platform == mWeixin) {
                EventBus.getDefault()
                        .post(new SnsEventMsg(
                                EventID.AUTHORIZE_WEIXIN_CANCEL,
                                CommicApplication
                                        .getContext()
                                        .getResources()
                                        .getString(
                                                R.string.weixin_authorization_cancel)));
            }

        } else if (i == Platform.ACTION_SHARE)// 分享
        {
            if (CommicApplication.isInCountDownTimer())    
	        CommicApplication.addProcess(CommicApplication.getContext()
	                .getResources().getString(R.string.cancel_share));   
            
            // Stopping the timer first keeps its 10-second timeout from firing after the share has
            // ended; shareTypeSynchronize then drops this target from typeList and may start the
            // next one.
            cancelShareTimer();
            shareTypeSynchronize();
            issharing = false;
            clickable = true;
            BusyDialog.disappear();
            LogHelper.w(TAG, "onCancel");

            // A platform authorized only for this share is removed: for a non-local player, any
            // platform with no entry in either the bind map or the SNS map is cleared. A player
            // bound only to qq keeps the qq account but loses the weibo and weixin ones.
            Player player = WePlayerMgr.getUserPlayer();
            if (!player
                    .isLocal()
                    && !player.getM_bind().containsKey("weibo")
                    && !player
                            .getM_sns()
                            .containsKey("weibo")) {
                sinaWeiboLogout();
            }
            if (!player
                    .isLocal()
                    && !player.getM_bind().containsKey("qq")
                    && !player.getM_sns().containsKey("qq")) {
                qqLogout();
            }
            if (!player
                    .isLocal()
                    && !player.getM_bind().containsKey("weixin")
                    && !player.getM_sns().containsKey("weixin")) {
                weixinLogout();
            }

            // The listener is called and released once, so a later outcome for the same share
            // reaches no listener.
            if (mShareListener != null) {
				mShareListener.cancle();
				mShareListener = null;
			}
        }
    }

    /**
     * Analytics attributes of the share in flight, handed over by shareWithType and sent as a
     * "share" event only when onComplete reports success, then cleared.
     */
    private Map<String, String> mobMap = null;

    /**
     * Dispatches each successful ShareSDK result. Action 1 stores the platform's authorization
     * string, posts the success event, runs a pending friend upload and persists user data; a
     * share ends the share flow and toasts on the UI thread; the custom codes parse Weibo
     * friendship pages and drive the upload stages or page callbacks.
     */
    @Override
    public void onComplete(Platform platform, int action,
                           HashMap<String, Object> res) {
        // 处理成功的结果
        LogHelper.d(TAG, "onComplete"
                + res);

        // The custom codes are small positive shorts, so masking to the low 16 bits leaves them
        // unchanged when they come back as the action.
        switch (0xffff & action) {
            case 1:
                if (CommicApplication.isInCountDownTimer())
                    CommicApplication.addProcess(CommicApplication.getContext()
                            .getResources()
                            .getString(R.string.authorize_complete));
                if (platform == mWeibo) {
                    WePlayerMgr.getUserData().setWeiboAuthDicString(
                            getWeiboAuthorizeString());
                    EventBus.getDefault()
                            .post(new SnsEventMsg(
                                    EventID.AUTHORIZE_SINA_SUCCESS,
                                    CommicApplication
                                            .getContext()
                                            .getResources()
                                            .getString(
                                                    R.string.sina_authorization_success)));
                    // The pending-upload flag is cleared after use, so a later re-authorization
                    // does not upload again; the Weibo upload starts at stage 0 with cursor 0.
                    if (uploadWeiboFriends) {
                        uploadSinaWeiboFriends(null, 0, 0);
                        uploadWeiboFriends = false;
                    }
                } else if (platform == mQQZone) {
                    LogHelper.d(TAG, "save");
                    WePlayerMgr.getUserData().setQqAuthDicString(
                            getQQAuthorizeString());
                    EventBus.getDefault().post(
                            new SnsEventMsg(
                                    EventID.AUTHORIZE_QQ_SUCCESS,
                                    CommicApplication
                                            .getContext()
                                            .getResources()
                                            .getString(
                                                    R.string.qq_authorization_success)));
                    if (uploadQQFriends) {
                        uploadQQFriends();
                        uploadQQFriends = false;
                    }
                } else if (platform == mWeixin) {
                    LogHelper.d(TAG, "save");
                    WePlayerMgr.getUserData().setWeixinAuthDicString(
                            getWeixinAuthorizeString());
                    EventBus.getDefault().post(
                            new SnsEventMsg(
                                    EventID.AUTHORIZE_WEIXIN_SUCCESS,
                                    CommicApplication
                                            .getContext()
                                            .getResources()
                                            .getString(
                                                    R.string.weixin_authorization_success)));
                    if (uploadWeixinFriends) {
                        uploadWeixinFriends();
                        uploadWeixinFriends = false;
                    }
                }
                // One save after the branches persists whichever authorization string was just
                // set.
                WePlayerMgr.saveUserData();
                break;

            case Platform.ACTION_SHARE:
                if (CommicApplication.isInCountDownTimer())
                CommicApplication.addProcess(CommicApplication.getContext()
                        .getResources().getString(R.string.share_complete));
                cancelShareTimer();
                issharing = false;
                clickable = true;
                if (mobMap != null) {
                    MobclickAgent.onEvent(CommicApplication.getContext(),
                            "share", mobMap);
                    mobMap = null;
                }
                shareTypeSynchronize();
                LogHelper.w(TAG, "onComplete -> "
                        + res.toString());
                // The dialog and toast run on the current activity's UI thread, which stays
                // correct whichever thread delivers this callback.
                CommicApplication.getsCurrentActivity().runOnUiThread(
                        new Runnable() {

                            @Override
                            public void run() {
                                BusyDialog.disappear();
                                ToastHelper.makeText(
                                        CommicApplication.getContext(),
                                        CommicApplication.getContext()
                                                .getResources()
                                                .getString(R.string.share_success),
                                        1000).show();

                            }
                        });
                Player player = WePlayerMgr.getUserPlayer();
                if (!player
                        .isLocal()
                        && !player.getM_bind().containsKey("weibo")
                        && !player
                                .getM_sns()
                                .containsKey("weibo")) {
                    sinaWeiboLogout();
                }
                if (!player
                        .isLocal()
                        && !player.getM_bind().containsKey("qq")
                        && !player.getM_sns().containsKey("qq")) {
                    qqLogout();
                }
                if (!player
                        .isLocal()
                        && !player
                                .getM_bind()
                                .containsKey("weixin")
                        && !player
                                .getM_sns()
                                .containsKey("weixin")) {
                    weixinLogout();
                }
                
                if (mShareListener != null) {
                	mShareListener.complete();
					mShareListener = null;
				}

                break;

            case ACTION_CUSTOM_SINA_WEIBO_GET_FOLLOW:
            case ACTION_CUSTOM_SINA_WEIBO_GET_FRIEND: {
                // Each friends or followers page carries next_cursor, and the stage counter moves
                // from -1 to 0 on the first page. Example: a friends reply with next_cursor 200
                // calls uploadSinaWeiboFriends(page, 0, 200), which fetches the next friends page
                // and uploads this one; a reply with next_cursor 0 advances to stage 1 and fetches
                // followers from cursor 0. When followers run out, stage 2 begins the
                // mutual-follower pages.
                int cursor = Integer.parseInt(res.get("next_cursor").toString());
                String friendsStr = parseUsersForUploadData(res);
                if (uploadWeiboProgress == -1) {
                    uploadWeiboProgress = 0;
                }
                // 当前阶段已取完，进入下一阶段
                if (cursor == 0) {
                    uploadSinaWeiboFriends(friendsStr, ++uploadWeiboProgress, 0);
                } else {
                    uploadSinaWeiboFriends(friendsStr, uploadWeiboProgress, cursor);
                }
            }
            break;
            // Shared by the upload's mutual-follower stage and by getBileralFriends. In stage 2 a
            // non-empty page is uploaded and, when no page callback waits, the next page is
            // requested, giving pages 0, 1, 2 and so on until one parses to null. An empty page,
            // or any reply outside stage 2, resets the stage to -1 and the page to 0.
            case ACTION_CUSTOM_SINA_WEIBO_GET_BILATERAL: {
              String friendsStr = null;
              friendsStr = parseUsersForUploadData(res);
              if (uploadWeiboProgress == UPLOAD_SINA_BILATERAL && friendsStr != null) {
                if (bilateralBlock == null) {
                  uploadSinaWeiboFriends(friendsStr, uploadWeiboProgress, ++weiboBilateralPage);
                }
              } else {
                uploadWeiboProgress = -1;
                weiboBilateralPage = 0;
              }
        
              // A waiting page callback gets the users of this same reply and is cleared, so it
              // fires at most once per request.
              if (bilateralBlock != null) {
                bilateralBlock.blockMethod(parseUsersForFindFriends(res));
                bilateralBlock = null;
              }
          }
              break;  
            // Rebuilds the friend list from a mutual-follower page, wrapping each user in a
            // Player.
            case ACTION_CUSTOM_GET_FRIEND: {
                mSns_friend_list.clear();
                ArrayList<HashMap<String, Object>> users = (ArrayList<HashMap<String, Object>>) res
                        .get("users");
                for (HashMap<String, Object> user : users) {
                    // 返回的数据的格式取决于API
                    String userName = (String) user.get("name");
                    String uid = (String) user.get("idstr");
                    String gender = (String) user.get("gender");
                    String imgUrl = (String) user.get("profile_image_url");

                    WeModelSnsUser u = getSnsUser(
                            "weibo", uid);

                    // Users already known keep their stored record unchanged; new ones are saved
                    // with sex 1 for "male" in any letter case and 2 for every other value, for
                    // example "f".
                    if (u == null) {
                        u = new WeModelSnsUser();
                        u.setIconUrl(imgUrl);
                        u.setIdx(uid);
                        u.setName(userName);
                        u.setPlatform("weibo");
                        u.setSex((gender.equalsIgnoreCase("male") == true ? 1
                                : 2));
                        saveSnsUser(u);
                    }

                    Player p = new Player(u);
                    mSns_friend_list.add(p);
                }
                EventBus.getDefault().post(
                        new SnsEventMsg(
                                EventID.LOAD_WEIBO_FRIENDS_SUCCESS, ""));

            }
            break;

            default: {

            }
            break;
        }

    }

    /**
     * Handles failures. Action 1 posts the platform's authorization-failure event carrying the
     * exception's localized message; a bilateral-code failure calls the waiting page callback's
     * failure method once; a share failure ends the share like onCancel does, then clears the
     * upload flag and shows a failure toast on the UI thread.
     */
    @Override
    public void onError(Platform platform, int action, Throwable t) {
        LogHelper.d(TAG, "onErrorarg2" + t);

        if (action == 1) {
            if (CommicApplication.isInCountDownTimer())
                CommicApplication.addProcess(CommicApplication.getContext()
                        .getResources()
                        .getString(R.string.authorize_failure));

            if (platform == mQQZone) {
                EventBus.getDefault().post(
                        new SnsEventMsg(EventID.AUTHORIZE_QQ_FAILE,
                                t.getLocalizedMessage()));
            } else if (platform == mWeibo) {
                EventBus.getDefault().post(
                        new SnsEventMsg(EventID.AUTHORIZE_SINA_FAILE,
                                t.getLocalizedMessage()));
            } else if (platform == mWeixin) {
                EventBus.getDefault().post(
                        new SnsEventMsg(EventID.AUTHORIZE_WEIXIN_FAILE,
                                t.getLocalizedMessage()));
            }
        }

        // Only the page callback is notified here; the upload stage counter and page number keep
        // their values.
        if (action == ACTION_CUSTOM_SINA_WEIBO_GET_BILATERAL
            && bilateralBlock != null) {
          bilateralBlock.failedBlockMethod();
          bilateralBlock = null;
        }
        
        if (action == Platform.ACTION_SHARE) {
            if (CommicApplication.isInCountDownTimer())   
	        CommicApplication.addProcess(CommicApplication.getContext()
	                .getResources().getString(R.string.share_failure)); 

            cancelShareTimer();
            shareTypeSynchronize();
            issharing = false;
            clickable = true;
            BusyDialog.disappear();
            LogHelper.w(TAG, "onError ->> "
                    + t);
            Player player = WePlayerMgr.getUserPlayer();
            if (!player
                    .isLocal()
                    && !player.getM_bind().containsKey("weibo")
                    && !player
                            .getM_sns()
                            .containsKey("weibo")) {
                sinaWeiboLogout();
            }
            if (!player
                    .isLocal()
                    && !player.getM_bind().containsKey("qq")
                    && !player.getM_sns().containsKey("qq")) {
                qqLogout();
            }
            if (!player
                    .isLocal()
                    && !player.getM_bind().containsKey("weixin")
                    && !player.getM_sns().containsKey("weixin")) {
                weixinLogout();
            }
            CommicApplication.getsCurrentActivity().runOnUiThread(
                    new Runnable() {

                        @Override
                        public void run() {
                            SnsMgr.inst().setUpload(false);
                            ToastHelper.makeText(
                                    CommicApplication.getContext(),
                                    CommicApplication.getContext()
                                            .getResources()
                                            .getString(R.string.share_failed),
                                    1000).show();
                        }
                    });
            if (mShareListener != null) {
				mShareListener.error();
				mShareListener = null;
			}
        }
    }

    /**
     * Builds a device identifier from three system values: the most significant 64 bits are the
     * ANDROID_ID hash, and the least significant combine the device-ID hash shifted into the upper
     * half with the SIM-serial hash.
     */
    private String getUUID() {
        final TelephonyManager tm = (TelephonyManager) CommicApplication
                .getContext().getSystemService(
                        Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial, androidId;
        // Prefixing with "" turns a null value into the text "null" before hashCode, so a missing
        // identifier still yields a UUID instead of throwing.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();

        androidId = ""
                + android.provider.Settings.Secure.getString(CommicApplication
                .getContext().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);

        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice
                .hashCode() << 32) | tmSerial.hashCode());
        String deviceId = deviceUuid.toString();
        return deviceId;
    }

    /**
     * Copies in 1 KB chunks. A missing, non-regular or unreadable source returns without creating
     * anything; the destination's parent folders are created first. Failures are only printed, so
     * callers check the result themselves, as shareWithType does by comparing file lengths.
     */
    public void copyFile(File fromFile, File toFile,
                         Boolean rewrite) {

        if (!fromFile.exists() || !fromFile.isFile() || !fromFile.canRead()) {
            return;
        }

        if (!toFile.getParentFile().exists()) {
            toFile.getParentFile().mkdirs();
        }
        if (toFile.exists() && rewrite) {
            toFile.delete();
        }

        try {
            FileInputStream fosfrom = new FileInputStream(fromFile);
            FileOutputStream fosto = null;
            byte bt[] = new byte[1024];
            int c;
            try {
                fosto = new FileOutputStream(toFile);
                while ((c = fosfrom.read(bt)) > 0) {
                    fosto.write(bt, 0, c);
                }
                fosfrom.close();
                fosto.close();
                return;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                closeQuietly(fosfrom);
                closeQuietly(fosto);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes when non-null and prints any close failure, so the finally block in copyFile cannot
     * throw.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Timeout timer of the share in flight; cancelShareTimer stops and nulls it, and a non-null
     * value tells showShareActionSheet that a share is still waiting.
     */
    private Timer timer = null;

    /**
     * True from opening the share sheet until the sheet or the share ends; while true,
     * showShareActionSheet builds no new sheet.
     */
    private boolean issharing = false;

    /**
     * Set false when a sheet button starts a share, so further taps are ignored; restored by every
     * share outcome, by the timeout and by finishAction.
     */
    private boolean clickable = true;

	/**
	 * Caller's share listener, stored only after pf.share is called and only when non-null, and
	 * released after its first outcome callback.
	 */
	private IShareListener mShareListener;

    /**
     * Shares to one target. "local" saves a copy to external storage right away; every other type
     * fills ShareParams and hands them to the matching platform, whose result comes back to this
     * listener. When comicid is given, analytics attributes travel with the share.
     */
    public void shareWithType(String type, String comicid, String content,
                              String imagePath, String _url, String sharepath,
                              int comicType, boolean isComic, IShareListener iShareListener,
                              boolean redraw) {
        String url = null;
        if (_url != null) {
            String name = null;
            try {
                name = URLEncoder.encode(
                        WePlayerMgr.getUserPlayer().getName(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The player name is URL-encoded and appended as name1; if encoding fails, name stays
            // null and the text "null" is appended instead.
            url = _url + "&name1=" + name;
        }
        Map<String, String> map = null;

        if (comicid != null) {
            String firstInitTimestamp = CommicApplication.getFirstInitTime();
            Timestamp nowTimestamp = new Timestamp(System.currentTimeMillis());
            // initDays is the day count between now and the recorded first init time, sent with
            // the device and user ids as analytics attributes.
            double timeInterval = Util.calculateDays(nowTimestamp.toString(), firstInitTimestamp);
            map = new HashMap<String, String>();
            map.put("shareComicID", comicid);
            map.put("deviceID", getUUID());
            map.put("initDays", timeInterval + "");
            if (WePlayerMgr.getUserPlayer() != null
                    && WePlayerMgr.getUserPlayer().getID() != null) {
                String userID = WePlayerMgr.getUserPlayer().getID();
                map.put("userID", userID);
            } else {
                map.put("userID", "");
            }

        }
        boolean isShareLink = false;
        // Bit value 2 of comicType selects a link share: 3 & 2 = 2 gives a webpage share, 1 & 2 =
        // 0 an image share, and negative types always keep the image share.
        if (comicType >= 0) {
            if ((comicType & 2) > 0) {
                isShareLink = true;
            } else {
                isShareLink = false;
            }
        }

        // The watermarked copy replaces imagePath for everything below, the local save included.
        if (redraw) {// 增加漫画内容上的水印
            imagePath = drawMark(imagePath);
        }

        // The folder under external storage is created when missing; the export name comes from
        // FileHelper, choosing a .jpg name when the source ends in .jpg.
        if (type.equals("local")) {
            String dcim = Environment.getExternalStorageDirectory().getPath()
                    + "/NieNie";
            boolean isJPG = false;
            if (imagePath.endsWith(".jpg")) {
                isJPG = true;
            }

            String newFileName = Environment.getExternalStorageDirectory().getPath()
                    + "/"
                    + FileHelper.getInstance().generateExportPath(isJPG);

            boolean result = true;
            File dcimFile = new File(dcim);
            if (!dcimFile.exists()) {
                result = dcimFile.mkdir();
            }
            if (result) {
                File src = new File(imagePath);
                File dst = new File(newFileName);
                // A comic is copied byte for byte and counts as saved only when the copy is a file
                // of the same length; any other image is rescaled by reSize to the comic size.
                if (isComic) {
                    copyFile(src, dst, true);
                    result = dst.isFile() && dst.length() == src.length();
                } else {
                    result = reSize(newFileName, imagePath);
                }
            }

            if (result) {
                // After a successful save the file goes to Util.scanPhotos, a toast confirms, and
                // a "share" analytics event records the local save when comicid was given.
                Util.scanPhotos(newFileName,
                        CommicApplication.getContext());
                ToastHelper.makeText(
                        CommicApplication.getsCurrentActivity(),
                        R.string.local_save_success, 2000).show();
                if (map != null) {
                    map.put("shareType", CommicApplication
                            .getContext().getResources()
                            .getString(R.string.save_local));
                    MobclickAgent.onEvent(CommicApplication.getContext(),
                            "share", map);
                }
            } else {
                ToastHelper.makeText(
                        CommicApplication.getsCurrentActivity(),
                        R.string.local_save_failed, 1000).show();

            }

            // A local save ends synchronously, so the sharing flags are reset here instead of in a
            // platform callback.
            issharing = false;
            clickable = true;
            LogHelper.w(TAG, "save local");

        } else {
            Platform pf = null;
            ShareParams sp = new ShareParams();
            // Sina Weibo gets no title; its branch below puts the link into the text instead.
            if (!type.equals("sinaweibo")) {
                sp.setTitle(content);
            }

            sp.setText(CommicApplication.getContext().getResources()
                    .getString(R.string.nienie_invite_text));
            if (isShareLink) {
                sp.setTitle(CommicApplication.getContext().getResources()
                        .getString(R.string.nienie_invite_title));
                sp.setTitleUrl(url);
                sp.setShareType(Platform.SHARE_WEBPAGE);
                if (!type.equals("sinaweibo")) {
                    sp.setUrl(url);
                }
            } else {
                sp.setTitleUrl(sharepath);
                sp.setShareType(Platform.SHARE_IMAGE);
            }

            sp.setImagePath(imagePath);
            LogHelper.w("share", 
                    "type: " + type + ", content" + content + ", imagePath: "
                            + imagePath + ", url: " + url);

            // Each target branch overrides the default text and title. For WeChat session and QQ,
            // an empty content falls back to the player's name plus a fixed resource phrase for
            // links, or to the invite text for images; a non-empty content becomes the title.
            String name = WePlayerMgr.getUserPlayer().getName();
            if (type.equals("weixinsession")) {
                if (map != null) {
                    map.put("shareType", "session");
                }
                if (isShareLink) {
                    sp.setText(name
                            + CommicApplication
                            .getContext()
                            .getResources()
                            .getString(R.string.nienie_danmu_content));
                    sp.setTitle(TextUtils.isEmpty(content) ? name
                            + CommicApplication
                            .getContext()
                            .getResources()
                            .getString(R.string.nienie_danmu_content)
                            : content);
                } else {
                    sp.setText(CommicApplication
                            .getContext()
                            .getResources()
                            .getString(R.string.nienie_invite_text));
                    sp.setTitle(TextUtils.isEmpty(content) ? CommicApplication
                            .getContext()
                            .getResources()
                            .getString(R.string.nienie_invite_text) : content);
                }
                pf = ShareSDK.getPlatform(CommicApplication.getContext(),
                        Wechat.NAME);
            } else if (type.equals("weixintimeline")) {
                if (map != null) {
                    map.put("shareType", "timeline");
                }
                // Moments uses content followed by a newline, the player's name and the phrase for
                // links, or content joined directly to the invite text for images, even when
                // content is empty.
                if (isShareLink) {
                    sp.setText(content
                            + "\n"
                            + name
                            + CommicApplication
                            .getContext()
                            .getResources()
                            .getString(R.string.nienie_danmu_content));
                    sp.setTitle(content
                            + "\n"
                            + name
                            + CommicApplication
                            .getContext()
                            .getResources()
                            .getString(R.string.nienie_danmu_content));
                } else {
                    sp.setText(content
                            + CommicApplication
                            .getContext()
                            .getResources()
                            .getString(R.string.nienie_invite_text));
                    sp.setTitle(content
                            + CommicApplication
                            .getContext()
                            .getResources()
                            .getString(R.string.nienie_invite_text));
                }

                pf = ShareSDK.getPlatform(CommicApplication.getContext(),
                        WechatMoments.NAME);

            } else if (type.equals("qq")) {
                if (map != null) {
                    map.put("shareType", "qq");
                }
                // For a QQ link share the link is also set as the image URL.
                if (isShareLink) {
                    sp.setImageUrl(url);
                    sp.setText(name
                            + CommicApplication
                            .getContext()
                            .getResources()
                            .getString(R.string.nienie_danmu_content));
                    sp.setTitle(TextUtils.isEmpty(content) ? name
                            + CommicApplication
                            .getContext()
                            .getResources()
                            .getString(R.string.nienie_danmu_content)
                            : content);
                } else {
                    sp.setText(CommicApplication
                            .getContext()
                            .getResources()
                            .getString(R.string.nienie_invite_text));
                    sp.setTitle(TextUtils.isEmpty(content) ? CommicApplication
                            .getContext()
                            .getResources()
                            .getString(R.string.nienie_invite_text) : content);
                }
                pf = ShareSDK.getPlatform(CommicApplication.getContext(),
                        QQ.NAME);

            } else if (type.equals("qqspace")) {

                if (isShareLink) {
                    sp.setText(name
                            + CommicApplication
                            .getContext()
                            .getResources()
                            .getString(R.string.nienie_danmu_content));
                    sp.setTitle(TextUtils.isEmpty(content) ? name
                            + CommicApplication
                            .getContext()
                            .getResources()
                            .getString(R.string.nienie_danmu_content)
                            : content);
                    sp.setSiteUrl(url);
                } else {
                    sp.setText(CommicApplication
                            .getContext()
                            .getResources()
                            .getString(R.string.nienie_invite_text));
                    sp.setTitle(TextUtils.isEmpty(content) ? CommicApplication
                            .getContext()
                            .getResources()
                            .getString(R.string.nienie_invite_text) : content);
                    sp.setSiteUrl(sharepath);
                }
                if (map != null) {
                    map.put("shareType", "qq space");
                }
                // QZone always takes sharepath as image URL and the app name as site; its site URL
                // is the link for link shares and sharepath otherwise, and the platform object
                // from the constructor is reused.
                sp.setImageUrl(sharepath);
                sp.setSite(CommicApplication.getContext().getResources()
                        .getString(R.string.nienie));
                pf = mQQZone;
            } else if (type.equals("sinaweibo")) {
                if (map != null) {
                    map.put("shareType", "sina");
                }
                // The Weibo text carries the bare _url, without the name1 parameter, followed by a
                // fixed attribution suffix.
                if (isShareLink) {
                    sp.setText(name
                            + CommicApplication
                            .getContext()
                            .getResources()
                            .getString(R.string.nienie_danmu_content)
                            + " "
                            + CommicApplication.getContext().getResources()
                            .getString(R.string.share_danmu)
                            + " "
                            + _url
                            + "（来自@ComicStudio）http://www.comicstudio.example");
                } else {
                    sp.setText(CommicApplication.getContext().getResources()
                            .getString(R.string.nienie_invite_weibo)
                            + "（来自@ComicStudio）http://www.comicstudio.example");
                }
                pf = mWeibo;
            }

            // A type matching no branch leaves pf null, which only closes the busy dialog.
            if (pf != null) {
                LogHelper.d(TAG, "pf != null");
                if (map != null) {
                    // mobMap is replaced only when this share has analytics data, so onComplete
                    // reports the most recent non-null map.
                    mobMap = map;
                }
                // The listener is set again on each share because the QQ and WeChat platforms are
                // fetched per share rather than in the constructor.
                pf.setPlatformActionListener(this);
                pf.share(sp);
                if (iShareListener != null) {
					mShareListener = iShareListener;
				}
            } else {
                LogHelper.d(TAG, "pf == null");
                cancelShareTimerDialog();
            }
        }
    }

    /**
     * Decodes the image into a mutable ARGB_8888 copy and scales it to the comic size: a square
     * image becomes width by width, any other shape width by height, whatever its aspect ratio.
     * Returns false only when saving throws.
     */
    public boolean reSize(String newFileName, String imgPath) {
        boolean ret = true;
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap editorSnap = BitmapFactory.decodeFile(imgPath, options).copy(
                Bitmap.Config.ARGB_8888, true);

        if (editorSnap.getWidth() == editorSnap.getHeight()) {
            editorSnap = Bitmap.createScaledBitmap(editorSnap,
                    RenderConst.getkComicWidth(),
                    RenderConst.getkComicWidth(), true);
        } else {
            editorSnap = Bitmap.createScaledBitmap(editorSnap,
                    RenderConst.getkComicWidth(),
                    RenderConst.getkComicHeight(),
                    true);
        }
        try {
            FileHelper.getInstance().savaShareBitmap(newFileName,
                    editorSnap);
        } catch (IOException e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * Creates once, then reuses, a copy of the image with the share icon drawn in its bottom-left
     * corner. The name gains _shareImg before the extension: "a/b.png" becomes "a/b_shareImg.png".
     * A path with neither extension maps to itself, which exists, so it comes back unchanged. If
     * saving fails, the partial file is deleted and the original path returned.
     */
    public String drawMark(String imgPath) {
        String sharePath = imgPath.replace(".png", "_shareImg.png");
        if (sharePath.equals(imgPath)) {
            sharePath = imgPath.replace(".jpg", "_shareImg.jpg");
        }

        File shareImg = new File(sharePath);
        if (!shareImg.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap mBitmap = BitmapFactory.decodeFile(imgPath, options).copy(
                    Bitmap.Config.ARGB_8888, true);

            TextPaint mTextPaint = new TextPaint();
            mTextPaint
                    .setTextSize(18 * RenderConst.getkExportScale());
            mTextPaint.setFakeBoldText(true);
            mTextPaint.setAntiAlias(true);
            mTextPaint.setFilterBitmap(true);
            mTextPaint.setTypeface(ResourceUtil.getTypeface());
            Canvas canvas = new Canvas(mBitmap);
            Bitmap shareIcon = ResourceUtil
                    .getBitmapByDpi("ComicImgs/cornerMark/shareicon.png");
            // The icon is enlarged by the export scale only when that scale exceeds 1; otherwise
            // it is drawn at its loaded size.
            if(RenderConst.getkExportScale()>1){
                Matrix matrix = new Matrix();  
                matrix.postScale(RenderConst.getkExportScale(),RenderConst.getkExportScale()); 
                shareIcon =Bitmap.createBitmap(shareIcon, 0, 0, shareIcon.getWidth(),shareIcon.getHeight(), matrix, true);  
            }
            // y equals bitmap height minus icon height, putting the icon flush with the bottom
            // edge at x 0.
            canvas.drawBitmap(shareIcon, 0, mBitmap.getHeight()
                    - shareIcon.getHeight(), mTextPaint);

            shareIcon.recycle();
            try {
                FileHelper.getInstance().savaShareBitmap(sharePath,
                        mBitmap);
            } catch (IOException e) {
                e.printStackTrace();
                shareImg.delete();
                return imgPath;
            }
        }
        return sharePath;
    }

    /**
     * Shows a cancelable busy dialog and arms a single 10-second timeout; any earlier timer is
     * cancelled first so only one can fire. On expiry the UI thread shows the given message when
     * the current activity is resumed, then always hides the dialog and resets issharing and
     * clickable. A share outcome that arrives first cancels the timer.
     */
    public void startShareTimerDialog(final int shareStrId) {
        BusyDialog.createDialog().show();
        BusyDialog.createDialog().setCancelable(true);
        cancelShareTimer();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                CommicApplication.getsCurrentActivity().runOnUiThread(
                        new Runnable() {

                            @Override
                            public void run() {
                                // The cast requires the current activity to implement
                                // ActivityState.
                                if (((ActivityState) CommicApplication.getsCurrentActivity())
                                        .isResume()) {
                                    LogHelper.w(TAG,"timer");
                                    if (CommicApplication.isInCountDownTimer())
                                        CommicApplication.addProcess(CommicApplication.getContext()
                                                .getResources().getString(shareStrId));
                                    ToastHelper.makeText(CommicApplication
                                            .getContext(), 
                                            CommicApplication.getContext().getResources()
                                                    .getString(shareStrId),
                                            1000).show();
                                }
                                BusyDialog.disappear();
                                issharing = false;
                                clickable = true;
                                cancelShareTimer();
                            }
                        });
            }
        }, 10000);// 10秒后超时
    }

    /**
     * Only hides the busy dialog; a running timer keeps going until cancelShareTimer or its own
     * expiry.
     */
    public void cancelShareTimerDialog() {
        BusyDialog.disappear();
    }

    public void cancelShareTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private boolean isFailed;

    /**
     * Opens the one-key share sheet with custom buttons for QQ Zone, WeChat moments, Sina Weibo,
     * QQ, WeChat session and, when hasLocal, local save. A call while issharing is true builds
     * nothing and only re-shows the busy dialog when a timeout timer is running.
     */
    public void showShareActionSheet(boolean hasLocal, final int addView,
                                     final shareActionSheetOnClickListener onClickListener) {
        if (issharing) {
            LogHelper.w(TAG, "issharing is true");
            if (timer != null) {
                LogHelper.w(TAG, 
                        "issharing is true dialog.show()");
                BusyDialog.createDialog().show();
            }
        } else {
            issharing = true;
            final OnekeyShare oks = new OnekeyShare();

            oks.setAddView(addView);

            if (media_id != 0) {
                oks.setToken(WePlayerMgr.getUserData().getToken());
                oks.setAgreementUrl(WeFileManager.getInstance()
                        .getconfig().getSocialBaseUrl());
            }
            oks.setMedia_id(media_id + "");

            // Hiding the library's own entries for these platforms leaves only the custom logos
            // below, so every tap passes the checks in their listeners.
            oks.addHiddenPlatform(SinaWeibo.NAME);
            oks.addHiddenPlatform(Wechat.NAME);
            oks.addHiddenPlatform(WechatMoments.NAME);
            oks.addHiddenPlatform(QQ.NAME);
            oks.addHiddenPlatform(QZone.NAME);

            Bitmap bitmap = null;

            // A logo is grayed when its client app is missing, yet stays tappable; a tap on it
            // then shows the missing-client tip.
            bitmap = shareTypeImageWithType("qqspace");
            oks.setCustomerLogo(bitmap, null, CommicApplication.getContext()
                    .getResources().getString(R.string.qq_space),
                    new View.OnClickListener() {
                        public void onClick(View v) {
                        	LogHelper.w(TAG, "qqspace button clicking");
                            // Each button ignores taps while clickable is false, refuses without a
                            // network, closes the sheet, and passes the type on only when
                            // shareTypeIsValid accepts it.
                            if (clickable) {
                                if (CommicApplication.isInCountDownTimer())
                                    CommicApplication.addProcess(CommicApplication.getContext()
                                        .getResources().getString(R.string.click)
                                        + CommicApplication.getContext()
                                        .getResources()
                                        .getString(R.string.qq_space));
                                if (!Util.isNetworkAvailable(CommicApplication
                                        .getContext())) {
                                	if (CommicApplication.isInCountDownTimer())
                                    CommicApplication.addProcess(CommicApplication.getContext()
                                            .getResources().getString(R.string.no_net_return));
                                	 ToastUtil.showToast(CommicApplication
                                             .getContext(),R.string.no_net_toast);
                                } else {
                                	
	                                // The sheet closes before the validity check; when the check
	                                // fails, issharing is reset so a new sheet can be opened.
	                                oks.onFinish();
	
	                                if (!shareTypeIsValid("qqspace")) {
	                                    showTipForShareType("qqspace");
	                                    issharing = false;
	                                } else {
	                                    // clickable stays false from here until a share outcome,
	                                    // the timeout or finishAction restores it.
	                                    clickable = false;
	                                    onClickListener.onClick("qqspace");
	                                }
                                }
                            }
                        }
                    });

            bitmap = shareTypeImageWithType("weixintimeline");
            oks.setCustomerLogo(bitmap, null,
                    CommicApplication.getContext().getResources()
                            .getString(R.string.weixintimeline),
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            if (clickable) {
                                if (CommicApplication.isInCountDownTimer())
                                    CommicApplication.addProcess(CommicApplication.getContext()
                                        .getResources().getString(R.string.click)
                                        + CommicApplication.getContext()
                                        .getResources()
                                        .getString(R.string.weixintimeline));
                                if (!Util.isNetworkAvailable(CommicApplication
                                        .getContext())) {
                                	if (CommicApplication.isInCountDownTimer())
                                    CommicApplication.addProcess(CommicApplication.getContext()
                                            .getResources().getString(R.string.no_net_return));
                                	 ToastUtil.showToast(CommicApplication
                                             .getContext(),R.string.no_net_toast);
                                } else {
                                
	                                oks.onFinish();
	
	                                if (!shareTypeIsValid("weixintimeline")) {
	                                    showTipForShareType("weixintimeline");
	                                    issharing = false;
	                                } else {
	                                    clickable = false;
	                                    onClickListener
	                                            .onClick("weixintimeline");
	                                }
                                }
                            }
                        }
                    });

            bitmap = shareTypeImageWithType("sinaweibo");
            oks.setCustomerLogo(bitmap, null, CommicApplication.getContext()
                    .getResources().getString(R.string.sina_weibo),
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            if (clickable) {
                                if (CommicApplication.isInCountDownTimer())
                                    CommicApplication.addProcess(CommicApplication.getContext()
                                        .getResources().getString(R.string.click)
                                        + CommicApplication.getContext()
                                        .getResources()
                                        .getString(R.string.weibo));
                                if (!Util.isNetworkAvailable(CommicApplication
                                        .getContext())) {
                                	if (CommicApplication.isInCountDownTimer())
                                    CommicApplication.addProcess(CommicApplication.getContext()
                                            .getResources().getString(R.string.no_net_return));
                                	 ToastUtil.showToast(CommicApplication
                                             .getContext(),R.string.no_net_toast);
                                } else {
                                
	                                oks.onFinish();
	
	                                if (!shareTypeIsValid("sinaweibo")) {
	                                    showTipForShareType("sinaweibo");
	                                    issharing = false;
	                                } else {
	                                    clickable = false;
	                                    onClickListener.onClick("sinaweibo");
	                                }
                                }
                            }
                        }
                    });
            bitmap = shareTypeImageWithType("qq");
            oks.setCustomerLogo(bitmap, null, "QQ", new View.OnClickListener() {
                public void onClick(View v) {
                    if (clickable) {
                        if (CommicApplication.isInCountDownTimer())
                            CommicApplication.addProcess(CommicApplication.getContext()
                                .getResources().getString(R.string.click)
                                + CommicApplication.getContext()
                                .getResources()
                                .getString(R.string.qq));
                        if (!Util.isNetworkAvailable(CommicApplication
                                .getContext())) {
                        	if (CommicApplication.isInCountDownTimer())
                            CommicApplication.addProcess(CommicApplication.getContext()
                                    .getResources().getString(R.string.no_net_return));
                        	 ToastUtil.showToast(CommicApplication
                                     .getContext(),R.string.no_net_toast);
                        } else {
                        	
	                        oks.onFinish();
	
	                        if (!shareTypeIsValid("qq")) {
	                            showTipForShareType("qq");
	                            issharing = false;
	                        } else {
	                            clickable = false;
	                            onClickListener.onClick("qq");
	                        }
                        }
                    }
                }
            });

            bitmap = shareTypeImageWithType("weixinsession");
            oks.setCustomerLogo(bitmap, null,
                    CommicApplication.getContext().getResources()
                            .getString(R.string.weixinsession),
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            if (clickable) {
                                if (CommicApplication.isInCountDownTimer())
                                    CommicApplication.addProcess(CommicApplication.getContext()
                                        .getResources().getString(R.string.click)
                                        + CommicApplication.getContext()
                                        .getResources()
                                        .getString(R.string.weixinsession));
                                if (!Util.isNetworkAvailable(CommicApplication
                                        .getContext())) {
                                	if (CommicApplication.isInCountDownTimer())
                                    CommicApplication.addProcess(CommicApplication.getContext()
                                            .getResources().getString(R.string.no_net_return));
                                	 ToastUtil.showToast(CommicApplication
                                             .getContext(),R.string.no_net_toast);
                                } else {
                                
	                                oks.onFinish();
	
	                                if (!shareTypeIsValid("weixinsession")) {
	                                    showTipForShareType("weixinsession");
	                                    issharing = false;
	                                } else {
	                                    clickable = false;
	                                    onClickListener
	                                            .onClick("weixinsession");
	                                }
                                }
                            }
                        }
                    });
            // The local-save button skips the network and validity checks; shareTypeIsValid
            // accepts "local" in every case.
            if (hasLocal) {
                String text1 = CommicApplication.getContext().getResources()
                        .getString(R.string.save_local);
                bitmap = shareTypeImageWithType("local");
                oks.setCustomerLogo(bitmap, null, text1,
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                if (clickable) {
                                    if (CommicApplication.isInCountDownTimer())
                                        CommicApplication
                                                .addProcess(CommicApplication
                                                        .getContext()
                                                        .getResources()
                                                        .getString(
                                                                R.string.click)
                                                        + CommicApplication
                                                        .getContext()
                                                        .getResources()
                                                        .getString(
                                                                R.string.save_local));
                                    oks.onFinish();
                                    clickable = false;
                                    onClickListener
                                            .onClick("local");
                                }
                            }
                        });
            }
            // This instance receives the sheet's cancelAction, cancelClick and finishAction
            // callbacks.
            oks.setDelegate(this);
            oks.show(CommicApplication.getContext());
        }
    }

    /**
     * Maps a type to its missing-client message; types without one, such as local, leave strId at
     * -1 and show nothing.
     */
    private void showTipForShareType(String type) {
        int strId = -1;
        if (type.equals("qq")) {
            strId = R.string.qq_client_inavailable;
        } else if (type.equals("qqspace")) {
            strId = R.string.qq_client_inavailable;
        } else if (type.equals("sinaweibo")) {
            strId = R.string.sinaweibo_client_inavailable;
        } else if (type.equals("weixintimeline")) {
            strId = R.string.wechat_client_inavailable;
        } else if (type.equals("weixinsession")) {
            strId = R.string.wechat_client_inavailable;
        }

        if (strId > 0) {
            ToastHelper.makeText(CommicApplication.getContext(),
                    strId, 2000).show();
        }
    }

    /**
     * Returns the type's logo, grayed when its client check fails, for example "qq" with no QQ
     * client installed.
     */
    private Bitmap shareTypeImageWithType(String type) {
        Bitmap originalBitmap = shareTypeImageOriginalWithType(type);
        Bitmap finalBitmap = null;
        if (!shareTypeIsValid(type)) {
            finalBitmap = gray(originalBitmap);
        } else {
            finalBitmap = originalBitmap;
        }

        return finalBitmap;
    }

    /**
     * Loads the logo for each known type by density; an unknown type gives null.
     */
    private Bitmap shareTypeImageOriginalWithType(String type) {
        Bitmap bitmap = null;
        if (type.equals("sinaweibo")) {
            bitmap = ResourceUtil.getBitmapByDpi("ComicImgs/share3.1/weibo.png");
        } else if (type.equals("qq")) {
            bitmap = ResourceUtil.getBitmapByDpi("ComicImgs/share3.1/qq.png");
        } else if (type.equals("qqspace")) {
            bitmap = ResourceUtil.getBitmapByDpi("ComicImgs/share3.1/QQZone.png");
        } else if (type.equals("weixintimeline")) {
            bitmap = ResourceUtil.getBitmapByDpi("ComicImgs/share3.1/moments.png");
        } else if (type.equals("weixinsession")) {
            bitmap = ResourceUtil.getBitmapByDpi("ComicImgs/share3.1/weixin.png");
        } else if (type.equals("local")) {
            bitmap = ResourceUtil.getBitmapByDpi("ComicImgs/share3.1/mobile.png");
        }

        return bitmap;
    }

    /**
     * Decides whether a target can be used: sinaweibo, qqspace and local always pass, qq needs the
     * QQ client package installed, both WeChat types need the WeChat client package, and any other
     * string fails. A lookup throwing NameNotFoundException marks the type unavailable.
     */
    public boolean shareTypeIsValid(String type) {
        boolean result = true;
        if (type.equals("sinaweibo")) {

        } else if (type.equals("qq")) {
            try {
                CommicApplication.getContext()
                        .getPackageManager()
                        .getPackageInfo("com.tencent.mobileqq", 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                result = false;
            }
        } else if (type.equals("qqspace")) {

        } else if (type.equals("weixintimeline")) {
            try {
                CommicApplication.getContext()
                        .getPackageManager().getPackageInfo("com.tencent.mm", 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                result = false;
            }
        } else if (type.equals("weixinsession")) {
            try {
                CommicApplication.getContext()
                        .getPackageManager().getPackageInfo("com.tencent.mm", 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                result = false;
            }
        } else if (type.equals("local")) {

        } else {
            result = false;
        }

        return result;
    }

    /**
     * Draws the bitmap into a new one of the same size, config and density through a
     * zero-saturation color matrix, giving a grayscale copy and leaving the source bitmap as it
     * was.
     */
    private Bitmap gray(Bitmap bitmap) {

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Bitmap faceIconGreyBitmap = Bitmap.createBitmap(width, height,
                bitmap.getConfig());

        faceIconGreyBitmap.setDensity(bitmap.getDensity());

        Canvas canvas = new Canvas(faceIconGreyBitmap);
        Paint paint = new Paint();
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(
                colorMatrix);
        paint.setColorFilter(colorMatrixFilter);
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, width, height), paint);
        return faceIconGreyBitmap;
    }

    /**
     * Sends the invite web page to QQ or WeChat session after the same client check as sharing.
     * The page URL is the configured server prefix plus the invite path, or empty without a
     * prefix. The 10-second timer starts before the share so a silent failure still ends with the
     * invite-failed message; other valid types close the dialog at once.
     */
    public void inviteByType(String type) {
        if (!shareTypeIsValid(type)) {
            showTipForShareType(type);
        } else {

            ShareParams sp = new ShareParams();
            sp.setTitle(CommicApplication.getContext().getResources()
                    .getString(R.string.nienie_invite_title));
            String url = "";
            if (WeFileManager.getInstance().getconfig()
                    .getServerPrefix() != null) {
                url = WeFileManager.getInstance().getconfig()
                        .getServerPrefix() + "invite/comic/index.html";
            }
            sp.setTitleUrl(url);// 标题的超连接
            sp.setUrl(url);
            sp.setImageUrl("http://static.comicstudio.example/invite/comic/img/icon.png");
            sp.setText(CommicApplication.getContext().getResources()
                    .getString(R.string.nienie_invite_text));
            sp.setShareType(Platform.SHARE_WEBPAGE);

            Platform pf = null;

            if (type.equals("qq")) {
                pf = ShareSDK.getPlatform(CommicApplication.getContext(),
                        QQ.NAME);
            } else if (type.equals("weixinsession")) {
                pf = ShareSDK.getPlatform(CommicApplication.getContext(),
                        Wechat.NAME);
            }
            startShareTimerDialog(R.string.invite_failed);
            if (pf != null) {
                pf.setPlatformActionListener(this);
                pf.share(sp);
            } else {
                cancelShareTimerDialog();
            }
        }
    }

    /**
     * Next Weibo page for getNoFaceFriends, starting at 1; each delivered page advances it and
     * resetNoFacePage returns it to 1.
     */
    int bilateralPage = 1;

    public static interface voidBlock {
        void voidBlockMethod();
    }

    public void resetNoFacePage() {
        bilateralPage = 1;
    }

    public static  interface nofaceFriendsBlock {
        void block(Map<String, List<Map<String, String>>> arr);

        void failedBlock();
    }

    /**
     * After the player's app friends load, returns contacts who are not yet app friends under the
     * key noFaceUsers, or null when none remain. For "weibo" it fetches the next page of followed
     * accounts; for "mobile" it reads and hashes the phone contacts. Any other type never calls
     * the block.
     */
    public void getNoFaceFriends(final String type, final nofaceFriendsBlock block) {

        WePlayerMgr.getUserPlayer().getAllFriends(new voidBlock() {

            @Override
            public void voidBlockMethod() {
                if (type.equals("weibo")) {
                    getBileralFriends(bilateralPage,
                            new getBilateralFriendsBlock() {

                                @Override
                                public void blockMethod(
                                        List<Map<String, String>> arr) {

                                    bilateralPage++;

                                    List<Map<String, String>> noFaceUsers = new ArrayList<Map<String, String>>();
                                    Player player = WePlayerMgr.getUserPlayer();

                                    List<String> friendAccountIds = (List<String>) player
                                            .getM_snsFriends().get(
                                                    "weibo");

                                    // Each friend account id becomes a Player to read its Weibo
                                    // id; with no friends or no Weibo ids the whole page is
                                    // returned. Example: page ids A, B and C with friend Weibo id
                                    // B give A and C.
                                    if (friendAccountIds != null && friendAccountIds.size() > 0) {
                                        List<String> friendIds = new ArrayList<String>();
                                        for (String accountId : friendAccountIds) {
                                            Player onePlayer = WePlayerMgr
                                                    .createPlayer(WeAccountMgr
                                                                    .getInst()
                                                                    .checkCreateAccount(
                                                                            accountId),
                                                            false);
                                            String snsid = onePlayer
                                                    .getSnsIDByType("weibo");

                                            if (snsid != null) {
                                                friendIds.add(snsid);
                                            }
                                        }

                                        if (friendIds.size() > 0) {
                                            for (Map<String, String> user : arr) {
                                                if (!friendIds.contains(user
                                                        .get("id"))) {
                                                    noFaceUsers.add(user);
                                                }
                                            }
                                        } else {
                                            noFaceUsers = arr;
                                        }
                                    } else {
                                        noFaceUsers = arr;
                                    }

                                    // An empty result is passed as null rather than an empty map,
                                    // so the caller sees null when this page holds nobody new.
                                    if (block != null) {
                                        if (noFaceUsers.size() > 0) {
                                            Map<String, List<Map<String, String>>> map = new HashMap<String, List<Map<String, String>>>();
                                            map.put("noFaceUsers", noFaceUsers);
                                            block.block(map);
                                        } else {
                                            block.block(null);
                                        }
                                    }
                                }

                                @Override
                                public void failedBlockMethod() {
                                    // 获得双向好友列表失败
                                    block.failedBlock();
                                }
                            });

                } else if (type.equals("mobile")) {

                    // 眼下是手机好友

                    Map<String, String> mobileDic = getPhoneContactsUseExclusiveOR();

                    // Keys of mobileDic are exclusiveStr(number, true), the same hashed form as
                    // the friends' mobile ids they are compared with.
                    if (mobileDic != null) {
                        List<Map<String, String>> noFaceUsers = new ArrayList<Map<String, String>>();
                        Player player = WePlayerMgr.getUserPlayer();

                        List<String> friendsIds = new ArrayList<String>();
                        if (player.getM_snsFriends().containsKey(
                                "mobile")) {

                            List<String> friendsAccountIds = (List<String>) player
                                    .getM_snsFriends().get(
                                            "mobile");

                            for (String accountId : friendsAccountIds) {
                                Player onePlayer = WePlayerMgr.createPlayer(
                                        WeAccountMgr.getInst().checkCreateAccount(
                                                accountId), false);

                                String snsid = onePlayer
                                        .getSnsIDByType("mobile");
                                if (snsid != null) {
                                    friendsIds.add(snsid);
                                }
                            }
                        }

                            // With no app friends on mobile every contact is listed; each entry
                            // holds name, id (the hashed number) and pf "mobile".
                            if (friendsIds.size() > 0) {
                                for (String phone : mobileDic.keySet()) {

                                    if (!friendsIds.contains(phone)) {
                                        Map<String, String> map = new HashMap<String, String>();
                                        map.put("name", mobileDic.get(phone));
                                        map.put("id", phone);
                                        map.put("pf",
                                                "mobile");

                                        noFaceUsers.add(map);
                                    }
                                }
                            } else {
                                for (String phone : mobileDic.keySet()) {

                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("name", mobileDic.get(phone));
                                    map.put("id", phone);
                                    map.put("pf", "mobile");

                                    noFaceUsers.add(map);
                                }
                            }
                        if (block != null) {
                            if (noFaceUsers.size() > 0) {
                                Map<String, List<Map<String, String>>> map = new HashMap<String, List<Map<String, String>>>();
                                map.put("noFaceUsers", noFaceUsers);
                                block.block(map);
                            } else {
                                block.block(null);
                            }

                        }
                    }
                }
            }
        });
    }

    /**
     * Outcome of the last checkoutSNSAuthorize, read through getCheckAuthorizeOK.
     */
    private boolean checkAuthorizeOK;

    /**
     * Restores each platform's saved authorization when its key is in snskeys and its string is
     * present, and with upload true starts that platform's friend upload if the restored token is
     * valid; an expired token only skips that upload. Mobile needs no token and uploads contacts
     * directly. Each later step runs only while isFailed is false, and isFailed decides which
     * callback runs.
     */
    public void checkoutSNSAuthorize(final boolean upload, ArrayList<String> snskeys,
                                     String sinaWeiboDicStr, String qqAuthDicStr, String weixinAuthDicStr,
                                     final voidBlock success, final voidBlock failed) {
        // 判断三个平台的token都是否有效,并更新好友资料

        isFailed = false;
        // The null and key checks come first because && stops before the restore, which parses the
        // string.
        if (sinaWeiboDicStr != null
                && snskeys.contains("weibo")
                && recoverSinaWeiboAuthorize(sinaWeiboDicStr)) {
            // 新浪微博authorize 仍然有效
            if (upload) {
                uploadSinaWeiboFriends(null, 0, 0);
            }
        }
        if (!isFailed && qqAuthDicStr != null
                && snskeys.contains("qq")
                && recoverQQAuthorize(qqAuthDicStr)) {
            // QQ Authorize仍然有效
            if (upload) {
                uploadQQFriends();
            }

        }

        if (!isFailed && weixinAuthDicStr != null
                && snskeys.contains("weixin")
                && recoverWeiXinAuthorize(weixinAuthDicStr)) {
            // 微信 Authorize仍然有效
            if (upload) {
                uploadWeixinFriends();
            }

        }

        if (!isFailed && snskeys.contains("mobile")) {

            if (upload) {
                uploadMobileFriends();
            }
        }

        if (isFailed) {
            checkAuthorizeOK = false;
            if (failed != null) {
                failed.voidBlockMethod();
            }
        } else {
            checkAuthorizeOK = true;
            if (success != null) {
                success.voidBlockMethod();
            }
        }
    }

    /**
     * Reads the name and number of every phone contact, normalizes numbers and returns number to
     * name, leaving out empty or invalid numbers and the number used to log in. A failure toast
     * shows once per process when the query returns no cursor, no rows, or throws.
     */
    public Map<String, String> getPhoneContacts() {
        boolean need_prompt = true;
        Map<String, String> snsmap = new HashMap<String, String>();
        String loginPhone = WePhoneLRSFragment.loginPhone;
        try {
            ContentResolver resolver = CommicApplication.getContext()
                    .getContentResolver();
            Cursor phoneCursor = resolver.query(Phone.CONTENT_URI,
                    PHONES_PROJECTION, null, null, null);
            if (phoneCursor != null) {
                while (phoneCursor.moveToNext()) {
                    need_prompt = false;
                    String phoneNumber = phoneCursor
                            .getString(PHONES_NUMBER_INDEX);
                    if (TextUtils.isEmpty(phoneNumber))
                        continue;

                    // Strips dashes, spaces, the +86 prefix, underscores and dots: "+86
                    // 138-0013-8000" becomes "13800138000".
                    phoneNumber = phoneNumber.replaceAll("(?:-| |\\+86|_|\\.)",
                            "");
                    if (!Util.isValidForPhoneNum(phoneNumber)) {
                        continue;
                    }
                    String contactName = phoneCursor
                            .getString(PHONES_DISPLAY_NAME_INDEX);
                    // A number listed under two contacts keeps the name of the last one read.
                    if (!phoneNumber.equals(loginPhone)) {
                        snsmap.put(phoneNumber, contactName);
                        setGetPhoneContactFlag(true);
                    }
                }
                phoneCursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            need_prompt = true;
            setGetPhoneContactFlag(false);
        }
        if (need_prompt && !has_prompt_mobile_contact) {
            setHas_prompt_mobile_contact(true);
            ToastHelper.makeText(CommicApplication.getContext(),
                    CommicApplication.getContext().getResources()
                            .getString(R.string.get_phone_contact_failed), 2000)
                    .show();
        }
        return snsmap;
    }

    /**
     * Replaces each number key with exclusiveStr(number, true) and keeps the names; this hashed
     * form is what uploadMobileFriends sends and getNoFaceFriends compares.
     */
    public Map<String, String> getPhoneContactsUseExclusiveOR() {
        Map<String, String> map = getPhoneContacts();
        Map<String, String> reMap = new HashMap<String, String>();
        for (String phone : map.keySet()) {
            reMap.put(exclusiveStr(phone, true), map.get(phone));
        }
        return reMap;
    }

    /**
     * Same conversion with the MD5 part only, so each key is the 32-character hex string without
     * the XOR suffix.
     */
    public Map<String, String> getPhoneContactsNotUseExclusiveOR() {
        Map<String, String> map = getPhoneContacts();
        Map<String, String> reMap = new HashMap<String, String>();
        for (String phone : map.keySet()) {
            reMap.put(exclusiveStr(phone, false), map.get(phone));
        }
        return reMap;
    }

    /**
     * Builds the contact id sent to the server: the MD5 hex of the number with a fixed suffix
     * appended, followed, when exclusiveOR is true, by the number XORed with the key. An 11-digit
     * number gives 32 hex characters plus, in XOR mode, the UTF-8 text of the 11 transformed
     * bytes.
     */
    public String exclusiveStr(String phone, boolean exclusiveOR) {
        String saltString = phone + "YOUR_SALT";
        String md5String = md5(saltString);
        String exclusiveORString = "";
        if (exclusiveOR) {
            exclusiveORString = exclusive_orstr(phone);
        }
        String result = md5String + exclusiveORString;

        return result;
    }

    private String exclusive_orstr(String strOld) {
        String key = "YOUR_SALT";
        String newStr = "";
        byte[] data = strOld.getBytes();
        byte[] keyData = key.getBytes();

        // d walks the key bytes and wraps back to 0 after the last one: with a 3-byte key, data
        // positions 0 to 4 use key bytes 0, 1, 2, 0, 1. The bound is the string length, equal to
        // the byte count for digit strings.
        for (int x = 0, d = 0; x < strOld.length(); x++, d++) {
            data[x] = (byte) (data[x] ^ keyData[d]);
            if (d == keyData.length - 1) {
                d = -1;
            }
        }

        try {
            // 异或运算用byte类型，需要用一个中间转换类型，可以是int，也可以是string.
            // 这里用string
            newStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            newStr = null;
        }

        return newStr;
    }

    /**
     * Returns the lowercase hex MD5 of the string's default-charset bytes, two characters per byte
     * with a leading zero below 0x10, so 0x0a gives "0a" and 0xff gives "ff"; null comes back only
     * if MD5 is unavailable.
     */
    private String md5(String str) {
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update(str.getBytes());
            byte[] hash = digester.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                if ((0xff & hash[i]) < 0x10) {
                    hexString.append("0"
                            + Integer.toHexString((0xFF & hash[i])));
                } else {
                    hexString.append(Integer.toHexString(0xFF & hash[i]));
                }
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e1) {
            try {
                throw e1;
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Parses the JSON saved by getQQAuthorizeString, writes token, openid as user id and expiry
     * into QQ Zone's record, then asks ShareSDK whether the record is valid. The expiry may carry
     * a fraction: "7200.0" is parsed as a double and truncated to 7200, while "7200" is parsed as
     * an int.
     */
    private boolean recoverQQAuthorize(String qqAuthDicStr) {
        Type type = new TypeToken<HashMap<String, String>>() {
        }.getType();
        HashMap<String, String> qqAuthDic = new Gson().fromJson(qqAuthDicStr,
                type);

        mQQZone.getDb().putToken(qqAuthDic.get(QQAccessToken));
        mQQZone.getDb().putUserId(qqAuthDic.get(QQopenid));
        double d;
        long sec;
        if (qqAuthDic.get(QQExpirationDate).contains(".")) {
            d = Double.parseDouble(qqAuthDic.get(QQExpirationDate));
            sec = (long) d;
        } else {
            sec = Integer.parseInt(qqAuthDic.get(QQExpirationDate));
        }
        mQQZone.getDb().putExpiresIn(sec);
        return mQQZone.isValid();
    }

    /**
     * Same restore for Weibo from the string saved by getWeiboAuthorizeString, using the same
     * fraction-aware expiry parsing; the result is Weibo's own validity check.
     */
    private boolean recoverSinaWeiboAuthorize(String sinaWeiboDicStr) {
        Type type = new TypeToken<HashMap<String, String>>() {
        }.getType();
        HashMap<String, String> sinaweiboAuthDic = new Gson().fromJson(
                sinaWeiboDicStr, type);

        double d;
        long sec;
        if (sinaweiboAuthDic.get(SinaWeiboExpires_in).contains(".")) {
            d = Double.parseDouble(sinaweiboAuthDic.get(SinaWeiboExpires_in));
            sec = (long) d;
        } else {
            sec = Integer.parseInt(sinaweiboAuthDic.get(SinaWeiboExpires_in));
        }
        mWeibo.getDb().putExpiresIn(sec);
        mWeibo.getDb().putToken(sinaweiboAuthDic.get(SinaWeiboAccessToken));
        mWeibo.getDb().putUserId(sinaweiboAuthDic.get(SinaWeiboUID));

        return mWeibo.isValid();
    }

    /**
     * Same restore for WeChat from the string saved by getWeixinAuthorizeString, ending with
     * WeChat's validity check.
     */
    private boolean recoverWeiXinAuthorize(String weixinDicStr) {
        Type type = new TypeToken<HashMap<String, String>>() {
        }.getType();
        HashMap<String, String> weixinAuthDic = new Gson().fromJson(
                weixinDicStr, type);

        double d;
        long sec;
        if (weixinAuthDic.get(WeiXinExpires_in).contains(".")) {
            d = Double.parseDouble(weixinAuthDic.get(WeiXinExpires_in));
            sec = (long) d;
        } else {
            sec = Integer.parseInt(weixinAuthDic.get(WeiXinExpires_in));
        }
        mWeixin.getDb().putExpiresIn(sec);
        mWeixin.getDb().putToken(weixinAuthDic.get(WeiXinAccessToken));
        mWeixin.getDb().putUserId(weixinAuthDic.get(WeiXinUID));

        return mWeixin.isValid();
    }

    /**
     * Starts the friend upload for one platform; Weibo begins its staged chain at stage 0, cursor
     * 0, while QQ and WeChat send a single request.
     */
    public void uploadFriendsBySNSType(SnsPlatforms pf) {
        switch (pf) {
            case SINA_WEIBO:
                uploadSinaWeiboFriends(null, 0, 0);
                break;
            case QQ_ZONE:
                uploadQQFriends();
                break;
            case MOBILE:
                uploadMobileFriends();
                break;
            case WEI_XIN:
                uploadWeixinFriends();
                break;
            default:
                break;
        }
    }

    /**
     * Pending-upload flags that onComplete reads once the matching authorization succeeds, running
     * the upload and then clearing the flag.
     */
    private boolean uploadQQFriends;
    private boolean uploadWeiboFriends;
    private boolean uploadWeixinFriends;

    // 授权获得
    private void authorizeSinaWeibo() {
        mWeibo.authorize();
    }

    private void sinaWeiboLogout() {
        mWeibo.removeAccount();
    }

    private void authorizeQQZone() {
        mQQZone.authorize();
    }

    private void qqLogout() {
        mQQZone.removeAccount();
    }

    private void authorizeWeixin() {
        mWeixin.authorize();
    }

    private void weixinLogout() {
        mWeixin.removeAccount();
    }

    // 获得授权,返回dic
    private String getQQAuthorizeString() {
        // Builds the QQ authorization as a JSON object by concatenation, with every value quoted
        // as a string, for example the expiration as "7200"; this text is the pwd sent at login
        // and the input of recoverQQAuthorize.
        String str = "{\"" + QQAccessToken + "\":\"" + mQQZone.getDb().getToken()
                + "\",\"" + QQExpirationDate + "\":\"" + mQQZone.getDb().getExpiresIn()
                + "\",\"" + QQpf + "\":\"" + mQQZone.getDb().getPlatformNname()
                + "\",\"" + QQopenid + "\":\"" + mQQZone.getDb().getUserId() + "\"}";
        return str;
    }

    private String getWeiboAuthorizeString() {
        // Builds the Weibo authorization JSON with token, uid and expiry, all quoted; the space
        // after a comma is still valid JSON for Gson in recoverSinaWeiboAuthorize.
        String str = "{\"" + SinaWeiboAccessToken + "\":\""
                + mWeibo.getDb().getToken() + "\",\"" + SinaWeiboUID + "\":\""
                + mWeibo.getDb().getUserId() + "\", \""
                + SinaWeiboExpires_in + "\":\""
                + mWeibo.getDb().getExpiresIn() + "\"}";
        return str;
    }

    private String getWeixinAuthorizeString() {
        // Builds the WeChat authorization JSON the same way, read back by recoverWeiXinAuthorize.
        String str = "{\"" + WeiXinAccessToken + "\":\""
                + mWeixin.getDb().getToken() + "\",\"" + WeiXinUID + "\":\""
                + mWeixin.getDb().getUserId() + "\", \"" + WeiXinExpires_in
                + "\":\"" + mWeixin.getDb().getExpiresIn() + "\"}";
        return str;
    }

    // 上传通信录
    private void uploadMobileFriends() {
        // Uploads the hashed contact map as JSON with the user token under type "mobile". A result
        // of 0 posts UPLOAD_FRIENDS_SUCCESS and any other result posts nothing; a missing result
        // field or a network error posts UPLOAD_FRIENDS_FAILED.
        WeServerAPI.saveFriends(
                new Gson().toJson(getPhoneContactsUseExclusiveOR()), WePlayerMgr
                        .getUserData().getToken(),
                "mobile", new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int result = response.getInt("result");
                            if (result == 0) {// 已上传
                                EventBus.getDefault().post(
                                        new SnsEventMsg(
                                                EventID.UPLOAD_FRIENDS_SUCCESS,
                                                ""));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            EventBus.getDefault().post(
                                    new SnsEventMsg(
                                            EventID.UPLOAD_FRIENDS_FAILED, ""));
                        }

                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        EventBus.getDefault().post(
                                new SnsEventMsg(EventID.UPLOAD_FRIENDS_FAILED,
                                        ""));

                    }
                });
    }

    // 上传qq列表
    private void uploadQQFriends() {
        // Sends an empty JSON object for QQ; both response handlers are empty, so no event follows
        // either outcome.
        WeServerAPI.saveFriends("{}", WePlayerMgr.getUserData()
                .getToken(), "qq",
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
    }

    /**
     * Same empty-object request for WeChat, again with no event on either outcome.
     */
    private void uploadWeixinFriends() {
        WeServerAPI.saveFriends("{}", WePlayerMgr.getUserData()
                .getToken(), "weixin",
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
    }

    /**
     * Page number of the next mutual-follower upload request, advanced per uploaded page and reset
     * to 0 together with the stage.
     */
    private int weiboBilateralPage = 0;
    /**
     * Share data stored through the setters below; shareTypeSynchronize reuses it for every queued
     * target after the first.
     */
    private String comicid;
    private String content;

    private String imagePath;

    private String _url;

    private String sharePath;

    private int comicType;

    private boolean isComic;

    /**
     * Public flags read and written through the accessors below; this class itself only clears
     * isUpload, in onError.
     */
    public boolean isClick = false;

    public boolean isComment = false;

    /**
     * Queue of share types whose head is the target in progress. Each share outcome removes the
     * head and starts the next: ["qq", "sinaweibo"] shares to QQ, then on QQ's outcome removes
     * "qq" and shares to Sina Weibo.
     */
    private List<String> typeList;

    /**
     * Upload stages in order: followed accounts, followers, then mutual followers;
     * uploadWeiboProgress holds the current stage, or -1 when idle.
     */
    private static final short UPLOAD_SINA_FRIENDS = 0;
    private static final short UPLOAD_SINA_FOLLOW = 1;
    private static final short UPLOAD_SINA_BILATERAL = 2;

    private int uploadWeiboProgress = -1;

    /**
     * Requests the next page for the given stage and cursor, then uploads the page just parsed, if
     * any; the first call (null, 0, 0) only fetches. Only uploads in the mutual-follower stage
     * post UPLOAD_FRIENDS_SUCCESS or, on a network error, UPLOAD_FRIENDS_FAILED; a malformed
     * response posts the failure at any stage.
     */
    private void uploadSinaWeiboFriends(final String friends, final int progress,
                                        final int cursor) {

        // A progress outside 0 to 2 requests no further page.
        switch (progress) {
            case UPLOAD_SINA_FRIENDS:
                getWeiboFriends(cursor);
                break;
            case UPLOAD_SINA_FOLLOW:
                getWeiboFollows(cursor);
                break;
            case UPLOAD_SINA_BILATERAL:
                getWeiboBilateral(cursor);
                break;
        }

        // 先上传已关注的用户，然后上传互相关注用户
        if (friends != null) {

            WeServerAPI.saveFriends(friends, WePlayerMgr.getUserData()
                    .getToken(), "weibo",
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                int result = response.getInt("result");
                                if (result == 0) {
                                    if (progress >= UPLOAD_SINA_BILATERAL) {
                                        EventBus.getDefault()
                                                .post(new SnsEventMsg(
                                                        EventID.UPLOAD_FRIENDS_SUCCESS,
                                                        ""));
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                EventBus.getDefault().post(
                                        new SnsEventMsg(
                                                EventID.UPLOAD_FRIENDS_FAILED,
                                                ""));
                            }

                        }

                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (progress >= UPLOAD_SINA_BILATERAL) {
                                EventBus.getDefault().post(
                                        new SnsEventMsg(
                                                EventID.UPLOAD_FRIENDS_FAILED,
                                                ""));
                            }
                        }
                    });
        }
    }

    /**
     * Friends and followers page by cursor, and each reply's next_cursor feeds back through
     * onComplete into the next call.
     */
    private void getWeiboFriends(int cursor) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(SinaWeiboUID, mWeibo.getDb().getUserId());
        params.put("count", weiboCountPerPage);
        params.put("cursor", cursor);
        mWeibo.customerProtocol(
                "https://api.weibo.com/2/friendships/friends.json", "GET",
                ACTION_CUSTOM_SINA_WEIBO_GET_FRIEND, params, null);
    }

    private void getWeiboFollows(int cursor) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(SinaWeiboUID, mWeibo.getDb().getUserId());
        params.put("count", weiboCountPerPage);
        params.put("cursor", cursor);
        mWeibo.customerProtocol(
                "https://api.weibo.com/2/friendships/followers.json", "GET",
                ACTION_CUSTOM_SINA_WEIBO_GET_FOLLOW, params, null);
    }

    /**
     * Mutual followers page by page number rather than cursor, starting at page 0 from the stage
     * change.
     */
    private void getWeiboBilateral(int cursor) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(SinaWeiboUID, mWeibo.getDb().getUserId());
        params.put("count", weiboCountPerPage);
        params.put("page", cursor);

        mWeibo.customerProtocol(
                "https://api.weibo.com/2/friendships/friends/bilateral.json",
                "GET", ACTION_CUSTOM_SINA_WEIBO_GET_BILATERAL,
                params, null);
    }
    
    /**
     * Fetches followed accounts by page under the bilateral action code, so the reply reaches the
     * branch that serves getBileralFriends.
     */
    private void getWeiboNofaceFriend(int cursor) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(SinaWeiboUID, mWeibo.getDb().getUserId());
        params.put("count", weiboCountPerPage);
        params.put("page", cursor);
        mWeibo.customerProtocol(
                "https://api.weibo.com/2/friendships/friends.json",
                "GET", ACTION_CUSTOM_SINA_WEIBO_GET_BILATERAL, 
                params, null);
      }

    /**
     * Turns a users array into a JSON object of idstr to name; an empty page gives null, which
     * ends the mutual-follower upload chain. A repeated idstr keeps the last name.
     */
    private String parseUsersForUploadData(HashMap<String, Object> res) {
      String friendsStr = null;
      ArrayList<HashMap<String, Object>> users = (ArrayList<HashMap<String, Object>>) res
          .get("users");
      Map<String, String> friends = new HashMap<String, String>();
      for (HashMap<String, Object> user : users) {
        // 返回的数据的格式取决于API
        String userName = (String) user.get("name");
        String uid = (String) user.get("idstr");
        friends.put(uid, userName);
      }
      if (friends.size() > 0) {
        friendsStr = new Gson().toJson(friends);
      }
      return friendsStr;
    }

    /**
     * Builds one map per user with name, id, avatar_large and pf "weibo", in response order.
     */
    private List<Map<String, String>> parseUsersForFindFriends(HashMap<String, Object> res) {

      List<Map<String, String>> friends = new ArrayList<Map<String, String>>();
      ArrayList<HashMap<String, Object>> users = (ArrayList<HashMap<String, Object>>) res
      .get("users");

      for (HashMap<String, Object> user : users) {
          HashMap<String, String> friend = new HashMap<String, String>();
          
          friend.put("name", user.get("name").toString());
          friend.put("id", user.get("idstr").toString());
          friend.put("avatar_large", user.get("avatar_large").toString());
          friend.put("pf", "weibo");
          
          friends.add(friend);
      }

      return friends;
    }
    
    public boolean isSharing() {
        return issharing;
    }

    public boolean getCheckAuthorizeOK() {
        return checkAuthorizeOK;
    }

    public static interface shareActionSheetOnClickListener {
        public void onClick(String type);
    }

    /**
     * Sheet dismissal lets a new sheet open but leaves clickable as it is.
     */
    @Override
    public void cancelAction() {
        LogHelper.w(TAG, "cancelAction");
        issharing = false;

    }

    /**
     * Records the cancel tap as a progress note and lets a new sheet open.
     */
    @Override
    public void cancelClick() {
        LogHelper.w(TAG, "cancelClick");
        if (CommicApplication.isInCountDownTimer())
        CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.click) 
        		+ CommicApplication.getContext().getResources().getString(R.string.cancel_click));
        issharing = false;
    }

    /**
     * Re-enables the buttons and posts SNS_FINISH_ACTION; issharing is left for the share outcome
     * to reset.
     */
    @Override
    public void finishAction() {
        LogHelper.w(TAG, "finishAction");
        clickable = true;
        EventBus.getDefault().post(
                new SnsEventMsg(EventID.SNS_FINISH_ACTION, ""));
    }

    public Platform getmWeibo() {
        return mWeibo;
    }

    /**
     * Called from every share outcome: removes the finished head of typeList and starts the next
     * type with the stored share data, redraw true and no listener. A null list does nothing, and
     * with one element left the list is only emptied.
     */
    public void shareTypeSynchronize() {
        Log.i(TAG, "typeList: "
                + typeList);
        if (typeList != null) {
            if (typeList.size() > 0) {
                typeList.remove(0);
            }
            if (typeList.size() > 0) {
                shareWithType(typeList.get(0), comicid, content, imagePath,
                        _url, sharePath, comicType, isComic, null, true);
            }
        }
    }

    public List<String> getTypeList() {
        return typeList;
    }

    public void setTypeList(List<String> typeList) {
        this.typeList = typeList;
    }

    public String getComicid() {
        return comicid;
    }

    public void setComicid(String comicid) {
        this.comicid = comicid;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String get_url() {
        return _url;
    }

    public void set_url(String _url) {
        this._url = _url;
    }

    public String getSharePath() {
        return sharePath;
    }

    public void setSharePath(String sharePath) {
        this.sharePath = sharePath;
    }

    public int getComicType() {
        return comicType;
    }

    public void setComicType(int comicType) {
        this.comicType = comicType;
    }

    public boolean isComic() {
        return isComic;
    }

    public void setComic(boolean isComic) {
        this.isComic = isComic;
    }

    public boolean isClick() {
        return isClick;
    }

    public void setClick(boolean isClick) {
        this.isClick = isClick;
    }

    public boolean isComment() {
        return isComment;
    }

    public void setComment(boolean isComment) {
        this.isComment = isComment;
    }

    /**
     * Public upload flags exposed through accessors; onError clears isUpload when a share fails.
     */
    public boolean isUpload;
    public boolean isReUpload;

    public boolean isUpload() {
        return isUpload;
    }

    public void setUpload(boolean isUpload) {
        this.isUpload = isUpload;
    }

    public boolean isReUpload() {
        return isReUpload;
    }

    public void setReUpload(boolean isReUpload) {
        this.isReUpload = isReUpload;
    }

    public Bitmap bitmap;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

}
