/*
 * Runs a comic share in two network steps. share posts the caller's parameters plus the user token
 * to the comic_share endpoint, and the JSON reply supplies an upload path, a comic id, an upload
 * token and a share path. getTokenSuc then uploads the exported image through WeUploadMgr. After
 * the upload it either shares to the first requested channel (uploadFirst) or does no channel
 * share when the type list is null or empty (shareToSquare). Every step reads the fields set in
 * share, so share must run before any callback, and the success and error paths shown here dismiss
 * the loading dialog named by the ticket.
 */
package air.mobi.xy3d.comics.sns;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.api.WeUploadMgr;
import air.mobi.xy3d.comics.communicate.SquareViewMgr;
import air.mobi.xy3d.comics.edit.ShareMgr;
import air.mobi.xy3d.comics.file.WeFileManager;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.util.LoadingDialog;
import air.mobi.xy3d.comics.view.MainViewHolder;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectPostRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareWrapper {
    public static final int TYPE_SINA = 0;

    public static final String SHARE_TYPE_QQ = "qq";
    public static final String SHARE_TYPE_QQ_SPACE = "qqspace";
    public static final String SHARE_TYPE_SINA = "sinaweibo";
    public static final String SHARE_TYPE_WEIXIN_SESSION = "weixinsession";
    public static final String SHARE_TYPE_WEIXIN_TIMELINE = "weixintimeline";

    private static final String TAG = ShareWrapper.class.getSimpleName();

    /**
     * When true, a failed token request also marks the upload as failed on MainViewHolder and
     * SnsMgr; it is also forwarded to every upload call.
     */
    private boolean mHasFinished;
    private boolean mIsComic;
    private boolean mIsShareLink;
    private boolean mRedraw;
    private int mComicType;
    /**
     * Ticket of the loading dialog that the success and error callbacks dismiss.
     */
    private int mLoadingDialogTicket;
    private String mComicId;
    private String mComicTitle;
    private String mExportedPath;
    /**
     * This and the next three fields are filled from the comic_share reply in getTokenSuc and stay
     * null until it arrives, so the upload methods may only run after that reply.
     */
    private String mPngToken;
    private String mTokenComicId;
    private String mTokenPath;
    private String mTokenSharePath;
    private HashMap<String, String> mParams;
    /**
     * Requested channels; only index 0 is shared directly, and the whole list is stored on SnsMgr
     * after upload.
     */
    private List<String> mShareType;
    private Timer timer;

    /**
     * Stores every argument in fields and mirrors them to ShareMgr, then queues the token request
     * asynchronously; the result arrives later in getTokenSuc or in the error listener.
     */
    public void share(HashMap<String, String> params, String exportedPath, List<String> type,
            String comicid, String content, int comicType, boolean isComic, boolean isShareLink,
            int loadingTicket, boolean reDraw, boolean hasFinished) {
        LogHelper.d(TAG, "share: " + content + " comicType: " + comicType + " isShareLink: "
                + isShareLink);
        mParams = params;
        mExportedPath = exportedPath;
        mShareType = type;
        mComicId = comicid;
        mComicTitle = content;
        mComicType = comicType;
        mIsComic = isComic;
        mIsShareLink = isShareLink;
        mLoadingDialogTicket = loadingTicket;
        mRedraw = reDraw;
        mHasFinished = hasFinished;

        ShareMgr.getInstance().setData(params, exportedPath, type, comicid, content, comicType,
                isComic, isShareLink, loadingTicket, reDraw, hasFinished);

        String token = WePlayerMgr.getUserData().getToken();
        // The tag includes the token, so cancelAll drops a pending share request for the same
        // token before this one is queued.
        String tag = "comic_share" + "|" + token;
        String url = WeFileManager.getInstance().getconfig().apiBaseUrl() + "/comic_share.json";
        CommicApplication.getHttpQueue().cancelAll(tag);
        // Writes the token into the map the caller passed in, so the caller's map gains the key
        // too.
        params.put("token", token);

        JsonObjectPostRequest request = new JsonObjectPostRequest(url,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        getTokenSuc(response);
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        errorHandler();
                        // The upload status is reset on failure only when the caller passed
                        // hasFinished; otherwise only the dialog closes.
                        if (mHasFinished == true) {
                            // 上传失败
                            MainViewHolder.getInstance().updateUploadStatus(false);
                            SnsMgr.inst().setUpload(false);
                        }
                    }
                }, params);

        request.setTag(tag);
        // 10 second timeout with zero retries, so a single failed attempt goes straight to the
        // error listener.
        request.setRetryPolicy(new DefaultRetryPolicy(
                10000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        CommicApplication.getHttpQueue().add(request);
        CommicApplication.getHttpQueue().start();
    }

    public void shareLocal() {
    }

    // 请求成功处理
    private void getTokenSuc(JSONObject json) {
        // A reply counts only when result is present and 0; any other reply closes the dialog and
        // calls the square token-failure handler. getString throws JSONException when any of the
        // four keys is missing, which lands in the catch and only dismisses the dialog.
        try {
            if (json.has("result") && json.getInt("result") == 0) {
                mTokenPath = json.getString("path");
                mTokenComicId = json.getString("comicid");
                mPngToken = json.getString("qntoken");
                mTokenSharePath = json.getString("sharepath");
                // A null or empty type list means upload only, with no channel share.
                if (mShareType != null && mShareType.size() > 0) {
                    uploadFirst();
                } else {
                    shareToSquare();
                }
            } else {
                errorHandler();
                SquareViewMgr.tokenFailHandler();
            }
        } catch (JSONException e) {
            errorHandler();
        }
    }

    // 分享给第一个渠道
    private void shareFirst() {
        SnsMgr.inst().shareWithType(mShareType.get(0),
                mComicId,
                mComicTitle == null ? "" : mComicTitle,
                mExportedPath, null, mTokenSharePath, mComicType, false, new IShareListener() {
                    @Override
                    public void error() {
                        LogHelper.w(TAG, "error mComicTitle: " + mComicTitle);
                        LoadingDialog.dismiss(mLoadingDialogTicket);
                    }

                    @Override
                    public void complete() {
                        LoadingDialog.dismiss(mLoadingDialogTicket);
                    }

                    @Override
                    public void cancle() {
                        LogHelper.w(TAG, "cancle mComicTitle: " + mComicTitle);
                        LoadingDialog.dismiss(mLoadingDialogTicket);
                    }
                }, mRedraw);

        // 上传文件
        if (!mShareType.equals("local")) {
            WeUploadMgr.getInst().uploadComicToQiNiu(mTokenPath, mPngToken,
                    mExportedPath,
                    new Response.Listener<String[]>() {
                        @Override
                        public void onResponse(String[] response) {
                            LoadingDialog.dismiss(mLoadingDialogTicket);
                        }
                    }, mLoadingDialogTicket, mTokenSharePath, mHasFinished);
        }
    }

    // 先上传，再分享给第一个渠道
    private void uploadFirst() {
        // Shares to the first channel only inside the upload success callback. response[0] is read
        // as the uploaded file name, and response[1] as the share path, which replaces
        // mTokenSharePath for the share.
        WeUploadMgr.getInst().uploadComicToQiNiu(mTokenPath, mPngToken,
                mExportedPath,
                new Response.Listener<String[]>() {
                    @Override
                    public void onResponse(String[] response) {

                        String url = null;
                        // Example: with base URL B, response[0] = "c/abc.png" and comic type 2,
                        // url becomes B/c/abc?type=2; without a share link, url stays null.
                        if (mIsShareLink) {
                            url = WeFileManager.getInstance().getconfig().shareComicBaseUrl() + "/"
                                    + getFileNameNoEx(response[0]) + "?type=" + mComicType;
                        }

                        // 上传成功
                        MainViewHolder.getInstance().updateUploadStatus(true);
                        SnsMgr.inst().setUpload(false);
                        SnsMgr.inst().setReUpload(false);

                        String sharepath = response[1];
                        LogHelper.i(TAG, "url:" + url + "   sharepath:" + sharepath);

                        // Shares only the first type and passes no listener, so the channel
                        // share's outcome does not touch the dialog; the dialog is dismissed below
                        // once this call returns.
                        SnsMgr.inst().shareWithType(mShareType.get(0),
                                mComicId,
                                mComicTitle == null ? "" : mComicTitle,
                                mExportedPath, url, sharepath, mComicType, false, null, mRedraw);

                        // Records the full type list and the share data used above on SnsMgr;
                        // setComic(false) is set whatever mIsComic holds.
                        SnsMgr.inst().setTypeList(mShareType);
                        SnsMgr.inst().setComicid(mComicId);
                        SnsMgr.inst().setContent(mComicTitle == null ? "" : mComicTitle);
                        SnsMgr.inst().setImagePath(mExportedPath);
                        SnsMgr.inst().set_url(url);
                        SnsMgr.inst().setSharePath(sharepath);
                        SnsMgr.inst().setComicType(mComicType);
                        SnsMgr.inst().setComic(false);

                        LoadingDialog.dismiss(mLoadingDialogTicket);

                    }
                }, mLoadingDialogTicket, mTokenSharePath, mHasFinished);
    }

    /**
     * Upload-only path: marks the upload done and closes the dialog without sharing to any
     * channel.
     */
    private void shareToSquare() {
        WeUploadMgr.getInst().uploadComicToQiNiu(mTokenPath, mPngToken,
                mExportedPath,
                new Response.Listener<String[]>() {
                    @Override
                    public void onResponse(String[] response) {
                        // 上传成功
                        MainViewHolder.getInstance().updateUploadStatus(true);
                        SnsMgr.inst().setUpload(false);
                        SnsMgr.inst().setReUpload(false);
                        LoadingDialog.dismiss(mLoadingDialogTicket);
                    }
                }, mLoadingDialogTicket, mTokenSharePath, mHasFinished);
    }

    /**
     * The failure paths in share and getTokenSuc come here so the dialog tied to the ticket
     * closes.
     */
    private void errorHandler() {
        LoadingDialog.dismiss(mLoadingDialogTicket);
    }

    /**
     * Strips the text from the last dot onward, so "a/b.c.png" gives "a/b.c"; null, empty or
     * dot-less input comes back unchanged.
     */
    private String getFileNameNoEx(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            if ((dot > -1) && (dot < (filename.length()))) {
                return filename.substring(0, dot);
            }
        }
        return filename;
    }
}
