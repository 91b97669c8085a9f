/*
 * Binds or unbinds a social platform on the server for the current user and, on success, rebuilds
 * the local account, player and user data from the JSON reply. Each method takes request
 * parameters from SnsMgr for the platform and sends them through WeServerAPI with the user's
 * token. The reply is handled asynchronously in Volley listeners. On result 0 the reply fills an
 * account model, a Player is created, reloaded and saved, the per-platform auth strings are copied
 * into the user data, an event is posted on the default EventBus and the user data is saved. Any
 * other result, a parse failure or a network error goes to WeServerAPI.handleErrorCode and the
 * optional failed callback.
 */
package air.mobi.xy3d.comics.bind;

import air.mobi.xy3d.comics.api.WeServerAPI;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.SnsEventMsg;
import air.mobi.xy3d.comics.model.WeModelAccount;
import air.mobi.xy3d.comics.model.WeUserData;
import air.mobi.xy3d.comics.player.Player;
import air.mobi.xy3d.comics.player.WeAccountMgr;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.sns.SnsMgr;
import air.mobi.xy3d.comics.sns.SnsPlatforms;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BindConcrete {
    private static final String TAG = BindConcrete.class.getSimpleName();

    /**
     * Adds the user's token under "token" to the map returned by SnsMgr for the platform, then
     * sends it as the bind request. Both callbacks may be null; at most one of them runs for each
     * reply.
     */
    public void bindByType(final SnsPlatforms pf, final SnsMgr.voidBlock success, final SnsMgr.voidBlock failed) {

        Map<String, String> params = SnsMgr.inst().getLoginParamsBySNSPF(pf);
        params.put("token", WePlayerMgr.getUserData().getToken());
        WeServerAPI.bind(params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A missing or non-integer "result" throws JSONException, which is reported
                    // below as UNKNOWNERROR.
                    int result = response.getInt("result");
                    if (result == 0) {
                        // The friend upload starts before any account field is read, so it has
                        // already run even if parsing fails further down.
                        SnsMgr.inst().uploadFriendsBySNSType(pf);

                        // Unlike unbindByType, the model comes from WeAccountMgr, which reuses or
                        // creates the account for this id.
                        WeModelAccount accountModel = WeAccountMgr.getInst().checkCreateAccount(response.getString("account"));
                        accountModel.setName(response.getString("name"));
                        // The avatar version arrives as a string and is parsed, so "3" gives 3. A
                        // non-numeric value throws NumberFormatException, which is handled by its
                        // own catch.
                        accountModel.setVersion(Integer.parseInt(response.getString("avatar_ver")));

                        // "sns" and "snsname" are left untouched when absent, while "snspwd",
                        // "bind" and "avatars" fall back to "{}", an empty JSON object.
                        if (response.has("sns")) {
                            accountModel.setSnsString(response.getString("sns"));
                        }
                        if (response.has("snsname")) {
                            accountModel.setSnsNameString(response.getString("snsname"));
                        }
                        if (response.has("snspwd")) {
                            accountModel.setSnspwdString(response.getString("snspwd"));
                        } else {
                            accountModel.setSnspwdString("{}");
                        }
                        if (response.has("bind")) {
                            accountModel.setBindString(response.getString("bind"));
                        } else {
                            accountModel.setBindString("{}");
                        }
                        if (response.has("avatars")) {
                            accountModel.setAvatarsString(response.getString("avatars"));
                        } else {
                            accountModel.setAvatarsString("{}");
                        }
                        // The player is created and then reloaded from the same model before being
                        // saved. Both steps must finish before the user data below is updated.
                        Player player = WePlayerMgr.createPlayer(accountModel, true);
                        player.reloadPlayer(accountModel, true);
                        player.save(false);
                        WeUserData user = WePlayerMgr.getUserData();
                        // "snspwd" is read again here as a JSON object. Each platform key missing
                        // from it is reset to "{}", and all three are reset when the field is
                        // absent. If "snspwd" is not an object, JSONException is thrown after the
                        // player has already been saved.
                        if (response.has("snspwd")) {
                            if (response.getJSONObject("snspwd").has("qq")) {
                                user.setQqAuthDicString(response.getJSONObject("snspwd").getString("qq"));
                            } else {
                                user.setQqAuthDicString("{}");
                            }
                            if (response.getJSONObject("snspwd").has("weibo")) {
                                user.setWeiboAuthDicString(response.getJSONObject("snspwd").getString("weibo"));
                            } else {
                                user.setWeiboAuthDicString("{}");
                            }
                            if (response.getJSONObject("snspwd").has("weixin")) {
                                user.setWeixinAuthDicString(response.getJSONObject("snspwd").getString("weixin"));
                            } else {
                                user.setWeixinAuthDicString("{}");
                            }
                        } else {
                            user.setQqAuthDicString("{}");
                            user.setWeiboAuthDicString("{}");
                            user.setWeixinAuthDicString("{}");
                        }
                        // BIND_SUCCESS is posted before the user data is saved. unbindByType does
                        // these two steps in the opposite order.
                        EventBus.getDefault()
                                .post(new SnsEventMsg(EventID.BIND_SUCCESS, ""));
                        WePlayerMgr.saveUserData();

                        if (success != null) {
                            success.voidBlockMethod();
                        }
                    } else {
                        // The server's non-zero result is passed on as the error code to display.
                        WeServerAPI.handleErrorCode(result);
                        if (failed != null) {
                            failed.voidBlockMethod();
                        }
                    }

                } catch (NumberFormatException e) {
                    // Any writes made before the failure stay in place. The failure is reported as
                    // UNKNOWNERROR.
                    e.printStackTrace();
                    WeServerAPI.handleErrorCode(WeServerAPI.UNKNOWNERROR);
                    if (failed != null) {
                        failed.voidBlockMethod();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    WeServerAPI.handleErrorCode(WeServerAPI.UNKNOWNERROR);
                    if (failed != null) {
                        failed.voidBlockMethod();
                    }

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Transport failures, as opposed to error results from the server, are reported as
                // NetWorkError.
                WeServerAPI.handleErrorCode(WeServerAPI.NetWorkError);
                if (failed != null) {
                    failed.voidBlockMethod();
                }
            }
        });
    }

    /**
     * Only "type" and "uid" are read from the unbind parameters, and they are sent with the user's
     * token. The reply is handled like bindByType's, except that no friends are uploaded.
     */
    public void unbindByType(final SnsPlatforms pf, final SnsMgr.voidBlock success, final SnsMgr.voidBlock failed) {

        Map<String, String> params = SnsMgr.inst().getUnbindParamsBySNSPF(pf);
        WeServerAPI.unbind(WePlayerMgr.getUserData().getToken(), params.get("type"), params.get("uid"),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int result = response.getInt("result");
                            if (result == 0) {
                                // A fresh model is built here and its id is set directly, rather
                                // than going through WeAccountMgr.
                                WeModelAccount accountModel = new WeModelAccount();
                                accountModel.setIdx(response.getString("account"));
                                accountModel.setName(response.getString("name"));
                                accountModel.setVersion(Integer.parseInt(response.getString("avatar_ver")));

                                if (response.has("sns")) {
                                    accountModel.setSnsString(response.getString("sns"));
                                }
                                if (response.has("snsname")) {
                                    accountModel.setSnsNameString(response.getString("snsname"));
                                }
                                if (response.has("snspwd")) {
                                    accountModel.setSnspwdString(response.getString("snspwd"));
                                } else {
                                    accountModel.setSnspwdString("{}");
                                }
                                if (response.has("bind")) {
                                    accountModel.setBindString(response.getString("bind"));
                                } else {
                                    accountModel.setBindString("{}");
                                }
                                // Here "avatars" is set only when present. There is no "{}"
                                // fallback as in bindByType.
                                if (response.has("avatars")) {
                                    accountModel.setAvatarsString(response.getString("avatars"));
                                }
                                Player player = WePlayerMgr.createPlayer(accountModel, true);
                                player.reloadPlayer(accountModel, true);
                                player.save(false);

                                WeUserData user = WePlayerMgr.getUserData();
                                if (response.has("snspwd")) {
                                    if (response.getJSONObject("snspwd").has("qq")) {
                                        user.setQqAuthDicString(response.getJSONObject("snspwd").getString("qq"));
                                    } else {
                                        user.setQqAuthDicString("{}");
                                    }
                                    if (response.getJSONObject("snspwd").has("weibo")) {
                                        user.setWeiboAuthDicString(response.getJSONObject("snspwd").getString("weibo"));
                                    } else {
                                        user.setWeiboAuthDicString("{}");
                                    }
                                    if (response.getJSONObject("snspwd").has("weixin")) {
                                        user.setWeixinAuthDicString(response.getJSONObject("snspwd").getString("weixin"));
                                    } else {
                                        user.setWeixinAuthDicString("{}");
                                    }
                                } else {
                                    user.setQqAuthDicString("{}");
                                    user.setWeiboAuthDicString("{}");
                                    user.setWeixinAuthDicString("{}");
                                }
                                // User data is saved before UNBIND_SUCCESS is posted, so event
                                // handlers see the stored state.
                                WePlayerMgr.saveUserData();

                                EventBus.getDefault()
                                        .post(new SnsEventMsg(EventID.UNBIND_SUCCESS, ""));
                                if (success != null) {
                                    success.voidBlockMethod();
                                }
                            } else {
                                WeServerAPI.handleErrorCode(result);
                                if (failed != null) {
                                    failed.voidBlockMethod();
                                }
                            }

                        } catch (Exception e) {
                            WeServerAPI.handleErrorCode(WeServerAPI.UNKNOWNERROR);
                            if (failed != null) {
                                failed.voidBlockMethod();
                            }

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                WeServerAPI.handleErrorCode(WeServerAPI.NetWorkError);
                if (failed != null) {
                    failed.voidBlockMethod();
                }
            }
        });
    }
}
