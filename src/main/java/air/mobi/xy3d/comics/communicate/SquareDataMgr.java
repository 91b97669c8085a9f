/*
 * Keeps the client-side state of the social square screens in one lazily created instance: the
 * square feed, followed authors' media, per-album pages, media and user details, user search,
 * recommended users and both subscription lists. Each load method builds a POST to the social base
 * URL with the user's token and paging or id parameters. It tags the request so that a newer one
 * of the same kind cancels a pending one, and queues it with a 10-second timeout and no retries. A
 * matching parse method appends to the shared list, moves the cursor, and reports FAIL, NO_MORE or
 * SUCCESS, or a boolean after posting its own failure events. The listener turns that result into
 * an EventBus UIEventMsg, and screens then read the results through the getters.
 */
package air.mobi.xy3d.comics.communicate;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.MainActivity;
import air.mobi.xy3d.comics.data.square.AlbumData;
import air.mobi.xy3d.comics.data.square.MediaPopularData;
import air.mobi.xy3d.comics.data.square.SubscribeData;
import air.mobi.xy3d.comics.data.square.UserDetailData;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.UIEventMsg;
import air.mobi.xy3d.comics.file.WeFileManager;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.player.WePlayerMgr;

import android.util.SparseArray;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectPostRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state lives in this single instance. The lists are CopyOnWriteArrayLists, so a screen can
 * iterate a list returned by a getter while a later reply appends to it. A reload clears that same
 * list object rather than replacing it, so a list a screen already holds stays current.
 */
public class SquareDataMgr {

    private final static String TAG = SquareDataMgr.class.getSimpleName();
    private static SquareDataMgr instance;

    /**
     * These are the result codes of parseMediaPopular, parseUserDetail and parseSubscribeData,
     * which the listeners switch on. The value 0 of NO_MORE is also the payload of many events,
     * and the subscribe and user-list parsers compare the server's result field against it, where
     * 0 means no error.
     */
    private final static int FAIL = -1;

    private final static int NO_MORE = 0;

    private final static int SUCCESS = 1;

    /**
     * Becomes true after the first square reply whose data is an array has been parsed, and
     * nothing here sets it back; it is read through isGetSquareList().
     */
    private volatile boolean isGetSquareList = false;

    // 搜索到的用户列表
    private CopyOnWriteArrayList<UserDetailData> mSearchList = new CopyOnWriteArrayList<UserDetailData>();

    // 推荐用户列表
    private CopyOnWriteArrayList<UserDetailData> mRecommendUsersList = new CopyOnWriteArrayList<UserDetailData>();

    // 广场list
    private CopyOnWriteArrayList<MediaItemWrapper> mSquareList = new CopyOnWriteArrayList<MediaItemWrapper>();;

    // 已关注作者的资源列表
    private CopyOnWriteArrayList<MediaItemWrapper> mFollowList = new CopyOnWriteArrayList<MediaItemWrapper>();;

    // 漫画详情，key是漫画id
    private SparseArray<CopyOnWriteArrayList<MediaItemWrapper>> mAlbumDetailListMap = new SparseArray<CopyOnWriteArrayList<MediaItemWrapper>>();

    /**
     * Holds the page counter for each album id. It is created on the first loadAlbumDetailList for
     * that album and kept beside the album's list in mAlbumDetailListMap.
     */
    private SparseArray<Page> mAlbumPageMap = new SparseArray<Page>();

    // 已经关注的User列表
    private CopyOnWriteArrayList<SubscribeData> mSubscribeList = new CopyOnWriteArrayList<SubscribeData>();
    // Whose subscriptions mSubscribeList holds: -1 for the current user's own.
    private volatile int mSubscribeListTargetId = -1;

    // 关注了该用户的User列表
    private CopyOnWriteArrayList<SubscribeData> mSubscribedByList = new CopyOnWriteArrayList<SubscribeData>();

    /**
     * Holds the last media detail parsed by parseMediaDetail, overwritten by each successful reply
     * whatever its media id. Screens read it after LOAD_MEDIA_DETAIL_SUCCESS, whose payload gives
     * the id.
     */
    private MediaPopularData mMediaDetail = null;

    // Media id of the latest detail request, carried by the failure events of its reply.
    private int mLoadingMediaId;

    /**
     * Holds the last user detail parsed, shared by the user's own profile and other users'
     * profiles. Whichever reply arrives last replaces it, including replies with no media data.
     */
    private UserDetailData mUserDetail = null;

    // 当前广场列表页数
    private Page mCurrentSquarePage = new Page(0);

    // 当前已关注的作者的资源列表页数
    private Page mCurrentFollowMediaPage = new Page(0);

    // 当前漫画详情页数
    private Page mCurrentAlbumDetailPage = new Page(0);

    // 当前用户搜索索引
    private Page mCurrentSearchPage = new Page(0);

    // 当前的推荐用户列表索引
    private Page mCurrentRecommendUsersPage = new Page(0);

    /**
     * Paging cursor for the current user's own media. Its number holds the smallest media id
     * received so far, or -1 before the first page, and the next request sends one less than it as
     * id.
     */
    private Page mCurrentUserDetailMediaId = new Page(-1);

    /**
     * The same kind of cursor for another user's media. Its userId records whose media the number
     * belongs to, so switching to another target restarts paging from -1.
     */
    private Page mCurrentOtherDetailMediaId = new Page(-1);

    /**
     * Media id of the last image in the square list, sent as id with the next page; -1 asks for
     * the first page.
     */
    private int mCurrentSquareId = -1;

    /**
     * Media id of the last parsed item in the follow list, sent with the next follow page; -1 asks
     * for the first page.
     */
    private int mCurrentFollowMediaId = -1;

    /**
     * True while a square request is in flight. loadSquareList returns at once while it is set,
     * and both of its listeners clear it.
     */
    private volatile boolean isSquareLoading = false;

    /**
     * Busy flag for the follow media list, set by loadFollowMediaList and cleared by both of its
     * listeners.
     */
    private volatile boolean isLoadFollowList = false;

    private SquareDataMgr() {
    }

    /**
     * Creates the instance on first use; synchronized, so concurrent first calls cannot create
     * two.
     */
    public static synchronized SquareDataMgr getInstance() {
        if (instance == null) {
            instance = new SquareDataMgr();
        }
        return instance;
    }

    /**
     * 加载资源列表网络请求
     * 
     * 
     * id 上一次的最后一个资源的id ，首页就是-1
     */
    public void loadSquareList(boolean reload) {
        // A call made while a load is pending is dropped, not queued, so a reload asked for
        // meanwhile does not happen. The caller hears only the events of the first request.
        if (isSquareLoading) {
            LogHelper.w(TAG, "loadSquareList is busy!");
            return;
        } else {
            isSquareLoading = true;
        }

        // Reload resets the page, the cursor and the list before the params are read below, so
        // this request asks for page 0 with id -1.
        if (reload) {
            mCurrentSquareId = -1;
            mCurrentSquarePage.setNumber(0);
            mSquareList.clear();
        }
        LogHelper.d(TAG, "get square list!!");

        String tag = "get square list";
        // Cancels any queued request with this tag. Volley then delivers no reply for it, so only
        // the newest square request reaches the listeners.
        CommicApplication.getHttpQueue().cancelAll(tag);

        final String squareUrl = new StringBuilder().append(
                WeFileManager.getInstance().getconfig().getSocialBaseUrl())
                .append(WeFileManager.getInstance().getconfig().getPopularInterface())
                .toString();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", WePlayerMgr.getUserData().getToken());
        // Both the page number and the last media id go to the server. parseMediaPopular advances
        // the page and moves the id cursor when a reply parses.
        params.put("page", String.valueOf(mCurrentSquarePage.getNumber()));
        params.put("id", String.valueOf(mCurrentSquareId));
        JsonObjectPostRequest requestSquare = new JsonObjectPostRequest(squareUrl,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        LogHelper.w(TAG, "loadSquareList onResponse: " + response.toString());
                        // parseMediaPopular appends to mSquareList and updates mCurrentSquarePage
                        // and mCurrentSquareId before the switch runs.
                        int flag = parseMediaPopular(response, mSquareList, mCurrentSquarePage);
                        switch (flag) {
                            case FAIL:
                                EventBus.getDefault().post(
                                        new UIEventMsg(EventID.LOAD_SQUARE_MORE_FAIL, "load fail",
                                                NO_MORE));
                                break;
                            case NO_MORE:
                                EventBus.getDefault().post(
                                        new UIEventMsg(EventID.LOAD_SQUARE_MORE_NO_MORE,
                                                "no more list", NO_MORE));
                                break;
                            case SUCCESS:
                                // Hands the whole square list to MediaDataManager after each page,
                                // not just the newly added items.
                                MediaDataManager.getInstance().addList(mSquareList);
                                EventBus.getDefault().post(
                                        new UIEventMsg(EventID.LOAD_SQUARE_MORE_SUCCESS,
                                                "load success", NO_MORE));
                                // Outside MainActivity the square load counts as a step of app
                                // start-up, so a progress event is posted as well.
                                if (!(CommicApplication.getsCurrentActivity() instanceof MainActivity)) {
                                    EventBus.getDefault().post(
                                            new UIEventMsg(EventID.APP_INIT_PROGRESS,
                                                    "comic square list loaded", 5));
                                }
                                break;
                        }

                        // Cleared after every outcome of a delivered reply, so the next call may
                        // send a new request.
                        isSquareLoading = false;

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogHelper.e(TAG, "loadSquareList onResponse error: " + error.toString()
                                + squareUrl);
                        loadLocalMediaPopular();
                        EventBus.getDefault().post(
                                new UIEventMsg(EventID.LOAD_SQUARE_MORE_FAIL, "load fail", NO_MORE));
                isSquareLoading = false;
                    }
                }, params);
        requestSquare.setTag(tag);
        // Uses a 10-second timeout with no retries, so a timeout goes straight to the error
        // listener.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(10 * 1000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        requestSquare.setRetryPolicy(retryPolicy);
        CommicApplication.getHttpQueue().add(requestSquare);
        CommicApplication.getHttpQueue().start();
    }

    /**
     * Synchronized, so the busy check and the flag set run under the manager's lock. The listeners
     * that clear the flag run later, outside that lock.
     */
    public synchronized void loadFollowMediaList(boolean reload) {
        LogHelper.e(TAG, "loadFollowMediaList");

        if (isLoadFollowList) {
            return;
        } else {
            isLoadFollowList = true;
        }

        // Reload restarts at page 0 with cursor -1 and empties mFollowList before the params are
        // built from them.
        if (reload) {
            mCurrentFollowMediaPage.setNumber(0);
            mFollowList.clear();
            mCurrentFollowMediaId = -1;
        }
        LogHelper.d(TAG, "get follow media list");

        String tag = "get follow list";
        CommicApplication.getHttpQueue().cancelAll(tag);

        final String followMediaUrl = new StringBuilder().append(
                WeFileManager.getInstance().getconfig().getSocialBaseUrl())
                .append("follow_media_v1.json").toString();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", WePlayerMgr.getUserData().getToken());
        // The page and the cursor come from the fields that parseFollowMedia advances after each
        // array reply.
        params.put("page", String.valueOf(mCurrentFollowMediaPage.getNumber()));
        params.put("id", String.valueOf(mCurrentFollowMediaId));
        LogHelper.d(TAG, "loadFollowMediaList page" + mCurrentFollowMediaPage.getNumber());
        JsonObjectPostRequest requestFollowMedia = new JsonObjectPostRequest(followMediaUrl,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        LogHelper.d(TAG, "loadFollowMediaList on Response: " + response.toString());
                        // On false, parseFollowMedia has already posted its FAIL or NO_MORE event,
                        // so only success is posted here.
                        if (parseFollowMedia(response)) {
                            // As with the square, the whole follow list is passed to
                            // MediaDataManager after each page.
                            MediaDataManager.getInstance().addList(mFollowList);
                            EventBus.getDefault().post(
                                    new UIEventMsg(EventID.LOAD_FOLLOW_MORE_SUCCESS,
                                            "load success", NO_MORE));
                        }
                        // Cleared whatever parseFollowMedia returned, so a failed page does not
                        // block later loads.
                        isLoadFollowList = false;
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogHelper.e(TAG,
                                "loadFollowMediaList on Response error: " + error.toString()
                                        + followMediaUrl);
                        EventBus.getDefault().post(
                                new UIEventMsg(EventID.LOAD_FOLLOW_MORE_FAIL, "load fail", NO_MORE));
                        isLoadFollowList = false;
                    }
                }, params);
        requestFollowMedia.setTag(tag);
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(10 * 1000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        requestFollowMedia.setRetryPolicy(retryPolicy);
        CommicApplication.getHttpQueue().add(requestFollowMedia);
        CommicApplication.getHttpQueue().start();
    }

    /**
     * Loads one media's detail. There is no busy flag: a new call cancels the pending one through
     * the tag, so only the reply to the latest request is handled.
     */
    public void loadMediaDetail(final int mediaId) {
        LogHelper.e(TAG, "loadMediaDetail");

        String tag = "get media detail";
        // Stored for parseMediaDetail, which posts failure events itself and takes the id from
        // here because it has no mediaId argument. Each call overwrites it.
        mLoadingMediaId = mediaId;
        CommicApplication.getHttpQueue().cancelAll(tag);

        final String mediaDetailUrl = new StringBuilder().append(
                WeFileManager.getInstance().getconfig().getSocialBaseUrl())
                .append("media_detail.json").toString();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", WePlayerMgr.getUserData().getToken());
        params.put("media_id", String.valueOf(mediaId));
        JsonObjectPostRequest requestMediaDetail = new JsonObjectPostRequest(mediaDetailUrl,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        LogHelper
                                .d(TAG, "loadMediaDetail on Response: " + response.toString());
                        // Failure events come from parseMediaDetail, so only success is posted
                        // here, carrying the mediaId this request captured.
                        if (parseMediaDetail(response)) {
                            EventBus.getDefault().post(
                                    new UIEventMsg(EventID.LOAD_MEDIA_DETAIL_SUCCESS,
                                            "load success", mediaId));
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogHelper.e(TAG,
                                "loadAlbumDetailList on Response error: " + error.toString()
                                        + mediaDetailUrl);
                        // A network error posts the fail event with the mediaId captured by this
                        // request.
                        EventBus.getDefault().post(
                                new UIEventMsg(EventID.LOAD_MEDIA_DETAIL_FAIL, "load fail",
                                        mediaId));
                    }
                }, params);
        requestMediaDetail.setTag(tag);
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(10 * 1000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        requestMediaDetail.setRetryPolicy(retryPolicy);
        CommicApplication.getHttpQueue().add(requestMediaDetail);
        CommicApplication.getHttpQueue().start();
    }

    /**
     * A targetId of 0 or more loads another user's profile and media; a negative id loads the
     * current user's own, without sending target_id. All profile loads share one tag, so a new one
     * cancels any pending one, own or other.
     */
    public synchronized void loadUserDetail(final int targetId, final boolean reload) {

        // Reload resets only the cursor of the side being loaded, so the request below starts from
        // the beginning with id -1.
        if (reload) {
            if (targetId >= 0) {
                mCurrentOtherDetailMediaId.setNumber(-1);
            } else {
                mCurrentUserDetailMediaId.setNumber(-1);
            }
        }

        LogHelper.e(TAG, "loadUserDetail");

        String tag = "get user detail";
        CommicApplication.getHttpQueue().cancelAll(tag);

        final String userDetailUrl = new StringBuilder().append(
                WeFileManager.getInstance().getconfig().getSocialBaseUrl())
                .append("user_detail.json").toString();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", WePlayerMgr.getUserData().getToken());

        // 如果是查看自己的资源列表,不需要传userid

        // 查看别人的资源列表
        if (targetId >= 0) {
            // Only loads for other users send target_id.
            params.put("target_id", String.valueOf(targetId));

            // 如果换了新的targetid，则需要从头开始,id= -1
            if (targetId != mCurrentOtherDetailMediaId.getUserId()) {
                mCurrentOtherDetailMediaId.setUserId(targetId);
                mCurrentOtherDetailMediaId.setNumber(-1);
            }

            // The id param is -1 for the first page, otherwise one less than the smallest id seen.
            // For example, after ids 30, 25 and 27 the cursor is 25, so the next request sends 24.
            if (mCurrentOtherDetailMediaId.getNumber() == -1) {
                params.put("id", String.valueOf(mCurrentOtherDetailMediaId.getNumber()));
            } else {
                params.put("id", String.valueOf(mCurrentOtherDetailMediaId.getNumber() - 1));
            }
        } else {
            // 查看自己的资源列表 从头开始,id= -1
            if (mCurrentUserDetailMediaId.getNumber() == -1) {
                params.put("id", String.valueOf(mCurrentUserDetailMediaId.getNumber()));
            } else {
                params.put("id", String.valueOf(mCurrentUserDetailMediaId.getNumber() - 1));
            }
        }

        JsonObjectPostRequest requestUserDetail = new JsonObjectPostRequest(userDetailUrl,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        LogHelper.d(TAG, "loadUserDetail on Response: " + response.toString());
                        int flag;
                        // The cursor to update is picked from targetId again, so it matches the
                        // cursor that built the request.
                        if (targetId >= 0) {
                            flag = parseUserDetail(response, mCurrentOtherDetailMediaId);
                        } else {
                            flag = parseUserDetail(response, mCurrentUserDetailMediaId);
                        }

                        switch (flag) {
                            case FAIL:
                                EventBus.getDefault().post(
                                        new UIEventMsg(EventID.LOAD_USER_DETAIL_FAIL,
                                                "load fail", targetId));
                                break;
                            case NO_MORE:
                                // On a reload, an empty media list still means the profile itself
                                // loaded, because mUserDetail was already set, so the screen gets
                                // SUCCESS. Only on later pages does NO_MORE end the paging.
                                if (reload) {
                                    EventBus.getDefault().post(
                                            new UIEventMsg(EventID.LOAD_USER_DETAIL_SUCCESS,
                                                    "load success", targetId));
                                } else {
                                    EventBus.getDefault().post(
                                            new UIEventMsg(EventID.LOAD_USER_DETAIL_NO_MORE,
                                                    "no more list", targetId));
                                }

                                break;
                            case SUCCESS:
                                EventBus.getDefault().post(
                                        new UIEventMsg(EventID.LOAD_USER_DETAIL_SUCCESS,
                                                "load success", targetId));
                                break;
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogHelper.e(TAG,
                                "loadUserDetail on Response error: " + error.toString()
                                        + userDetailUrl);
                        // Carries targetId like the parse-failure path above, so the waiting
                        // profile ends its loading.
                        EventBus.getDefault().post(
                                new UIEventMsg(EventID.LOAD_USER_DETAIL_FAIL, "load fail", targetId));
                    }
                }, params);
        requestUserDetail.setTag(tag);
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(10 * 1000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        requestUserDetail.setRetryPolicy(retryPolicy);
        CommicApplication.getHttpQueue().add(requestUserDetail);
        CommicApplication.getHttpQueue().start();
    }

    /**
     * Pages through one album's items. Each album id keeps its own list and page counter, so
     * progress in one album is kept while another is viewed. All albums share one tag, though, so
     * loading one cancels another's pending request.
     */
    public void loadAlbumDetailList(boolean reload, final int mAlbumId) {
        LogHelper.e(TAG, "loadAlbumDetailList");

        // Creates the album's page counter and list on first use; the listener later reads both
        // back from the maps by the same id.
        if (mAlbumPageMap.get(mAlbumId) == null) {
            mAlbumPageMap.put(mAlbumId, new Page(0));
        }

        if (mAlbumDetailListMap.get(mAlbumId) == null) {
            mAlbumDetailListMap.put(mAlbumId, new CopyOnWriteArrayList<MediaItemWrapper>());
        }

        // Reload resets only this album's page and list.
        if (reload) {
            mAlbumPageMap.get(mAlbumId).setNumber(0);
            mAlbumDetailListMap.get(mAlbumId).clear();
        }
        LogHelper.d(TAG, "get follow media list");

        String tag = "get album detail list";
        CommicApplication.getHttpQueue().cancelAll(tag);

        final String albumDetailUrl = new StringBuilder().append(
                WeFileManager.getInstance().getconfig().getSocialBaseUrl())
                .append("album_detail.json").toString();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", WePlayerMgr.getUserData().getToken());
        params.put("album_id", String.valueOf(mAlbumId));
        // The page comes from this album's own counter.
        params.put("page", String.valueOf(mAlbumPageMap.get(mAlbumId).getNumber()));
        JsonObjectPostRequest requestAlbumDetail = new JsonObjectPostRequest(albumDetailUrl,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        LogHelper
                                .d(TAG,
                                        "loadAlbumDetailList on Response: " + response.toString());
                        // Album pages go through the same parser as the square. Because the list
                        // passed is not mSquareList, no id cursor is kept and only the page number
                        // advances.
                        int flag = parseMediaPopular(response,
                                mAlbumDetailListMap.get(mAlbumId), mAlbumPageMap.get(mAlbumId));

                        switch (flag) {
                            case FAIL:
                                EventBus.getDefault().post(
                                        new UIEventMsg(EventID.LOAD_ALBUM_DETAIL_MORE_FAIL,
                                                "load fail", NO_MORE));
                                break;
                            case NO_MORE:
                                EventBus.getDefault().post(
                                        new UIEventMsg(EventID.LOAD_ALBUM_DETAIL_MORE_NO_MORE,
                                                "no more list", NO_MORE));
                                break;
                            case SUCCESS:
                                // As with the square, the album's whole list is passed on after
                                // each page.
                                MediaDataManager.getInstance()
                                        .addList(mAlbumDetailListMap.get(mAlbumId));
                                EventBus.getDefault().post(
                                        new UIEventMsg(EventID.LOAD_ALBUM_DETAIL_MORE_SUCCESS,
                                                "load success", NO_MORE));
                                break;
                        }
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogHelper.e(TAG,
                                "loadAlbumDetailList on Response error: " + error.toString()
                                        + albumDetailUrl);
                        EventBus.getDefault().post(
                                new UIEventMsg(EventID.LOAD_ALBUM_DETAIL_MORE_FAIL, "load fail",
                                        NO_MORE));
                    }
                }, params);
        requestAlbumDetail.setTag(tag);
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(10 * 1000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        requestAlbumDetail.setRetryPolicy(retryPolicy);
        CommicApplication.getHttpQueue().add(requestAlbumDetail);
        CommicApplication.getHttpQueue().start();
    }

    // 解析用户信息
    /**
     * 出现3种情况 1.网络获取失败 2.解析完成，已经没有更多数据 3.解析成功，可能有更多可能没有更多，没有更多，data字段只要没有一个数据比如 {}
     */
    private synchronized int parseUserDetail(JSONObject jsonObject, Page currentMediaId) {
        try {
            // 判断服务器返回的result字段是否正确，服务器会根据是否有错而返回了不同的result
            // 是错误的话就会有result的值
            int result = jsonObject.optInt("result", -1);
            // Here a reply without result is the normal case. Any result other than -1 goes to
            // BaseNetRequest.handlerError and counts as FAIL.
            if (result != -1) {
                BaseNetRequest.handlerError(result);
                return FAIL;
            }
            Gson gson = new Gson();
            Type type = new TypeToken<UserDetailData>() {
            }.getType();

            // Any exception in this block, including a failed Gson parse, is caught here. The
            // method then returns FAIL, as errors before this block do.
            try {
                // 如果查询的id找不到，那服务器端会返回 {"data":"0"}，这个时候要手动去除
                if (jsonObject.getString("data").equals("0")) {
                    jsonObject.remove("data");
                }
                // The whole reply object is mapped onto UserDetailData, not just its data field. A
                // reply with no data field makes the getString above throw, and the inner catch
                // returns FAIL.
                UserDetailData dataItem = gson.fromJson(jsonObject.toString(), type);
                LogHelper.d("dataitem", new StringBuilder().append(dataItem.getUserid())
                        .append(dataItem.getUsername()).toString());
                // Stored before the data check, so a profile with no media still updates
                // mUserDetail and the listener can report it.
                mUserDetail = dataItem;
                // When the data array is null, the cursor is left untouched and NO_MORE is
                // returned.
                if (dataItem.getData() == null) {
                    return NO_MORE;
                }
                // Moves the cursor to the smallest media id across this page and earlier pages.
                // Starting at -1 with ids 30, 25 and 27, the first id sets it to 30, min then
                // gives 25, and it stays 25.
                for (int i = 0; i < dataItem.getData().length; i++) {
                    if (currentMediaId.getNumber() == -1) {
                        currentMediaId.setNumber(dataItem.getData()[i].getMedia_id());
                    } else {
                        currentMediaId.setNumber(Math.min(currentMediaId.getNumber(), dataItem
                                .getData()[i].getMedia_id()));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return FAIL;
            }

            // Returns SUCCESS whenever data parsed, even for an empty array, which leaves the
            // cursor unchanged.
            return SUCCESS;

        } catch (Exception e) {
            e.printStackTrace();

            return FAIL;
        }

    }

    // 解析media详情
    private boolean parseMediaDetail(JSONObject jsonObject) {
        try {
            // A result other than -1 counts as a server error. The failure event carries
            // mLoadingMediaId, the id of the latest detail request.
            int result = jsonObject.optInt("result", -1);
            if (result != -1) {
                BaseNetRequest.handlerError(result);
                EventBus.getDefault().post(
                        new UIEventMsg(EventID.LOAD_MEDIA_DETAIL_FAIL, "load fail",
                                mLoadingMediaId));
                return false;
            }
            Gson gson = new Gson();
            Type type = new TypeToken<MediaPopularData>() {
            }.getType();

            // The reply object itself is the media detail and is mapped whole onto
            // MediaPopularData.
            MediaPopularData dataItem = gson.fromJson(jsonObject.toString(), type);
            LogHelper.d("dataitem", new StringBuilder().append(dataItem.getMedia_caption())
                    .append(dataItem.getMedia_id()).toString());

            mMediaDetail = dataItem;

            return true;

        } catch (Exception e) {
            // Any exception during parsing posts the same failure event as a server error, so the
            // caller only has to handle success.
            EventBus.getDefault().post(
                    new UIEventMsg(EventID.LOAD_MEDIA_DETAIL_FAIL, "load fail", mLoadingMediaId));
            e.printStackTrace();

            return false;
        }

    }

    // 解析关注列表
    private boolean parseFollowMedia(JSONObject jsonObject) {
        try {
            // A result field marks a server error. handlerError gets its code, and the FAIL event
            // is posted here rather than by the caller.
            int result = jsonObject.optInt("result", -1);
            if (result != -1) {
                BaseNetRequest.handlerError(result);
                EventBus.getDefault().post(
                        new UIEventMsg(EventID.LOAD_FOLLOW_MORE_FAIL, "load fail", NO_MORE));
                return false;
            }
            // A reply without data is a failure, while data that is present but not an array is
            // treated below as the end of the list.
            if (!jsonObject.has("data")) {
                EventBus.getDefault().post(
                        new UIEventMsg(EventID.LOAD_FOLLOW_MORE_FAIL, "load fail", NO_MORE));
                return false;
            }

            // optJSONArray gives null when data is not an array, and that case posts NO_MORE.
            JSONArray jsonArray = jsonObject.optJSONArray("data");

            if (jsonArray != null) {
                Gson gson = new Gson();
                Type type = new TypeToken<MediaPopularData>() {
                }.getType();

                for (int i = 0; i < jsonArray.length(); i++) {

                    MediaPopularData dataItem = null;
                    MediaItemWrapper mediaItemWrapper = new MediaItemWrapper();
                    try {
                        // A malformed item is skipped with continue, so it neither joins the list
                        // nor moves the cursor.
                        dataItem = gson.fromJson(jsonArray.get(i).toString(), type);
                        LogHelper.d("dataitem", new StringBuilder()
                                .append(dataItem.getMedia_caption()).append(dataItem.getMedia_id())
                                .toString());
                    } catch (Exception e) {
                        e.printStackTrace();

                        continue;
                    }

                    // Only the last array element sets the cursor. If that element failed to
                    // parse, the continue above skips this step and the previous cursor stays.
                    if (i == jsonArray.length() - 1) {
                        if (dataItem != null) {
                            mCurrentFollowMediaId = dataItem.getMedia_id();
                        }
                    }
                    mediaItemWrapper.setmMediaPopularData(dataItem);
                    mFollowList.add(mediaItemWrapper);
                }
                // The page advances once per array reply, even an empty one, which then returns
                // true and gets the success event.
                mCurrentFollowMediaPage.setNumber(mCurrentFollowMediaPage.getNumber() + 1);

                return true;
            } else {
                EventBus.getDefault().post(
                        new UIEventMsg(EventID.LOAD_FOLLOW_MORE_NO_MORE, "no more list", NO_MORE));
                return false;
            }

        } catch (Exception e) {

            EventBus.getDefault().post(
                    new UIEventMsg(EventID.LOAD_FOLLOW_MORE_FAIL, "load fail", NO_MORE));
            e.printStackTrace();

            return false;
        }

    }

    // 解析广场List
    private int parseMediaPopular(JSONObject jsonObject,
                                  CopyOnWriteArrayList<MediaItemWrapper> mList, Page mPage) {
        // Shared by the square and album loaders. Only a JSONException aborts with FAIL, and items
        // appended before it stay in the list.
        try {
            // As in parseUserDetail, a result other than -1 is a server error.
            int result = jsonObject.optInt("result", -1);
            if (result != -1) {
                BaseNetRequest.handlerError(result);
                return FAIL;
            }
            // A reply without data is FAIL; data that is not an array gives NO_MORE, the end of
            // the list.
            if (!jsonObject.has("data")) {
                return FAIL;
            }

            JSONArray jsonArray = jsonObject.optJSONArray("data");
            boolean isPop = true;

            if (jsonArray != null) {
                Gson gson = new Gson();
                Type imageType = new TypeToken<MediaPopularData>() {
                }.getType();
                Type albumType = new TypeToken<AlbumData>() {
                }.getType();

                // Each element must be a JSON object with a type field. If getJSONObject or get
                // throws JSONException, the inner catch does not take it, and the whole parse ends
                // with FAIL.
                for (int i = 0; i < jsonArray.length(); i++) {

                    if (jsonArray.getJSONObject(i).has("page")) {
                        isPop = true;
                    }

                    MediaItemWrapper mediaItemWrapper = new MediaItemWrapper();
                    try {
                        // type字段决定了是解析成mediapopulardata还是albumdata
                        String mediaType = jsonArray.getJSONObject(i).get("type").toString();
                        // Only the image and album types are kept; elements of other types are
                        // skipped without error.
                        if (mediaType.equals("image")) {
                            // 解析mediadata
                            MediaPopularData dataitem = gson.fromJson(jsonArray.get(i)
                                            .toString(),
                                    imageType);

                            mediaItemWrapper.setmMediaPopularData(dataitem);
                            if (dataitem.getMedia_author().getUserid() == 519924) {
                                LogHelper.i(TAG + i,
                                        new StringBuilder()
                                                .append(dataitem.getComments().getCount())
                                                .append(dataitem.getComments().getData()[0]
                                                        .getText()).toString());
                            }
                            mList.add(mediaItemWrapper);
                            // When filling the square list, the square cursor becomes the media id
                            // of the last item only when that item is an image. A trailing album
                            // leaves the previous cursor.
                            if (mList == mSquareList && i == jsonArray.length() - 1) {
                                if (dataitem != null) {
                                    mCurrentSquareId = dataitem.getMedia_id();
                                }
                            }
                        } else if (mediaType.equals("album")) {
                            // 解析albumdata
                            AlbumData dataitem = gson.fromJson(jsonArray.get(i).toString(),
                                    albumType);

                            mediaItemWrapper.setmAlbumData(dataitem);
                            mList.add(mediaItemWrapper);
                        }
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();

                    }
                }

                // Records that a square reply has been parsed, whatever its size.
                if (mList == mSquareList) {
                    isGetSquareList = true;
                }

                // The page number advances once per array reply, including an empty one.
                if (isPop) {
                    mPage.setNumber(mPage.getNumber() + 1);
                }

            } else {
                return NO_MORE;
            }
        } catch (JSONException e) {
            e.printStackTrace();

            return FAIL;
        }
        // SUCCESS is returned for any array, even one with no usable items, so a SUCCESS event
        // does not by itself mean that new items arrived.
        return SUCCESS;

    }

    /**
     * Loads the current user's subscriptions, with target -1 and always a reload, so the list is
     * cleared and recorded as the user's own.
     */
    public void loadUserSubscribeList(int page, int page_cursor) {
        loadSubscribeList(-1, page, page_cursor, true);
    }

    /**
     * Unlike the square loader, paging here is driven by the page and page_cursor the caller
     * passes, and nothing here keeps track of them. A negative targetId means the current user.
     */
    public void loadSubscribeList(final int targetId, final int page, final int page_cursor,
                                  boolean reload) {

        // Only a reload records targetId, so pages appended later keep the target of the last
        // reload. addSubscribe and cancleSubcribe check this id.
        if (reload) {
            mSubscribeList.clear();
            mSubscribeListTargetId = targetId;
        }
        LogHelper.d(TAG, "get subscribe list targetId: " + targetId + " page: " + page
                + " page_cursor: " + page_cursor + " reload: " + reload);

        String tag = "get subscribe list";
        CommicApplication.getHttpQueue().cancelAll(tag);

        final String subscribeUrl = new StringBuilder().append(
                        WeFileManager.getInstance().getconfig().getSocialBaseUrl())
                .append("relationship/subscribes_v1.json").toString();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", WePlayerMgr.getUserData().getToken());
        // Only ids of 0 or more are sent as target_id; without it the server gets the current
        // user's list.
        if (targetId >= 0) {
            params.put("target_id", String.valueOf(targetId));
        }
        params.put("page", String.valueOf(page));
        params.put("page_cursor", String.valueOf(page_cursor));
        JsonObjectPostRequest requestSubscribe = new JsonObjectPostRequest(subscribeUrl,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        LogHelper.d(TAG, "loadSubscribeList on Response: " + response.toString());
                        // For every outcome, loads of the user's own list post the LOAD_USER_*
                        // events with -1, and loads for other users post the plain events with
                        // targetId.
                        int flag = parseSubscribeData(response, mSubscribeList);
                        switch (flag) {
                            case FAIL:
                                if (targetId < 0) {
                                    EventBus.getDefault().post(
                                            new UIEventMsg(
                                                    EventID.LOAD_USER_SUBSCRIBE_LIST_FAIL,
                                                    "load fail", -1));
                                } else {
                                    EventBus.getDefault().post(
                                            new UIEventMsg(
                                                    EventID.LOAD_SUBSCRIBE_LIST_FAIL,
                                                    "load fail", targetId));
                                }

                                break;
                            case NO_MORE:
                                if (targetId < 0) {
                                    EventBus.getDefault().post(
                                            new UIEventMsg(
                                                    EventID.LOAD_USER_SUBSCRIBE_LIST_NO_MORE,
                                                    "no more list", -1));
                                } else {
                                    EventBus.getDefault().post(
                                            new UIEventMsg(
                                                    EventID.LOAD_SUBSCRIBE_LIST_NO_MORE,
                                                    "no more list", targetId));
                                }

                                break;
                            case SUCCESS:
                                if (targetId < 0) {
                                    LogHelper.d(TAG, "hello2 ");
                                    EventBus.getDefault().post(
                                            new UIEventMsg(
                                                    EventID.LOAD_USER_SUBSCRIBE_LIST_SUCCESS,
                                                    "load success", -1));
                                } else {
                                    LogHelper.d(TAG, "hello3 ");
                                    EventBus.getDefault().post(
                                            new UIEventMsg(
                                                    EventID.LOAD_SUBSCRIBE_LIST_SUCCESS,
                                                    "load success", targetId));
                                }
                                break;
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogHelper.e(TAG,
                                "loadSubscribeList on Response error: " + error.toString()
                                        + subscribeUrl);
                        // Network errors for the own list post the user event with -1; for other
                        // users they post the non-user event with targetId.
                        if (targetId < 0) {
                            EventBus.getDefault().post(
                                    new UIEventMsg(EventID.LOAD_USER_SUBSCRIBE_LIST_FAIL,
                                            "load fail", -1));
                        } else {
                            EventBus.getDefault().post(
                                    new UIEventMsg(EventID.LOAD_SUBSCRIBE_LIST_FAIL, "load fail",
                                            targetId));
                        }
                    }
                }, params);
        requestSubscribe.setTag(tag);
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(10 * 1000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        requestSubscribe.setRetryPolicy(retryPolicy);
        CommicApplication.getHttpQueue().add(requestSubscribe);
        CommicApplication.getHttpQueue().start();

    }

    /**
     * 解析关注关系列表
     * 
     */
    private int parseSubscribeData(JSONObject jsonObject,
                                   CopyOnWriteArrayList<SubscribeData> mRelationshipData) {
        try {
            // Here 0 means no error. The default of 0 lets a reply without result through, and any
            // non-zero result goes to handlerError and returns FAIL.
            int result = jsonObject.optInt("result", NO_MORE);
            if (result != NO_MORE) {
                BaseNetRequest.handlerError(result);
                return FAIL;
            }
            if (!jsonObject.has("data")) {
                return FAIL;
            }

            // Data that is not an array gives NO_MORE; an array gives SUCCESS, even when it is
            // empty.
            JSONArray jsonArray = jsonObject.optJSONArray("data");

            if (jsonArray != null) {
                Gson gson = new Gson();
                Type type = new TypeToken<SubscribeData>() {
                }.getType();

                for (int i = 0; i < jsonArray.length(); i++) {

                    SubscribeData dataItem = null;
                    try {
                        // A malformed entry is skipped, and the rest are appended in the order of
                        // the reply.
                        dataItem = gson.fromJson(jsonArray.get(i).toString(), type);
                        LogHelper.d("dataitem", new StringBuilder().append(dataItem.getUserid())
                                .append(dataItem.getUsername()).toString());
                    } catch (Exception e) {
                        e.printStackTrace();

                        continue;
                    }

                    mRelationshipData.add(dataItem);
                }

                return SUCCESS;
            } else {
                return NO_MORE;
            }
        } catch (Exception e) {

            e.printStackTrace();

            return FAIL;
        }

    }

    /**
     * Loads the current user's followers, with target -1 and always a reload.
     */
    public void loadUserSubscribedByList(int page, int page_cursor) {
        loadSubscribedByList(-1, page, page_cursor, true);
    }

    /**
     * Follows the same flow as loadSubscribeList, but fills mSubscribedByList from the
     * subscribed_by endpoint with its own tag and events.
     */
    public void loadSubscribedByList(final int targetId, final int page, final int page_cursor,
                                     boolean reload) {

        // Reload clears the list but, unlike the subscription list, keeps no record of whose
        // followers it holds.
        if (reload) {
            mSubscribedByList.clear();
        }
        LogHelper.d(TAG, "get subscribedBy list");

        String tag = "get subscribedBy list";
        CommicApplication.getHttpQueue().cancelAll(tag);

        final String subscribedByUrl = new StringBuilder().append(
                        WeFileManager.getInstance().getconfig().getSocialBaseUrl())
                .append("relationship/subscribed_by_v1.json").toString();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", WePlayerMgr.getUserData().getToken());
        if (targetId >= 0) {
            params.put("target_id", String.valueOf(targetId));
        }
        params.put("page", String.valueOf(page));
        params.put("page_cursor", String.valueOf(page_cursor));
        JsonObjectPostRequest requestSubscribedBy = new JsonObjectPostRequest(subscribedByUrl,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        LogHelper.d(TAG, "loadSubscribedByList on Response: "
                                + response.toString());
                        // parseSubscribeData is shared with the subscription list; only the target
                        // list differs.
                        int flag = parseSubscribeData(response, mSubscribedByList);
                        switch (flag) {
                            case FAIL:
                                if (targetId < 0) {
                                    EventBus.getDefault().post(
                                            new UIEventMsg(
                                                    EventID.LOAD_USER_SUBSCRIBED_BY_LIST_FAIL,
                                                    "load fail", -1));
                                } else {
                                    EventBus.getDefault().post(
                                            new UIEventMsg(
                                                    EventID.LOAD_SUBSCRIBED_BY_LIST_FAIL,
                                                    "load fail", targetId));
                                }

                                break;
                            case NO_MORE:
                                if (targetId < 0) {
                                    EventBus.getDefault().post(
                                            new UIEventMsg(
                                                    EventID.LOAD_USER_SUBSCRIBED_BY_LIST_NO_MORE,
                                                    "no more list", -1));
                                } else {
                                    EventBus.getDefault().post(
                                            new UIEventMsg(
                                                    EventID.LOAD_SUBSCRIBED_BY_LIST_NO_MORE,
                                                    "no more list", targetId));
                                }

                                break;
                            case SUCCESS:
                                if (targetId < 0) {
                                    EventBus.getDefault().post(
                                            new UIEventMsg(
                                                    EventID.LOAD_USER_SUBSCRIBED_BY_LIST_SUCCESS,
                                                    "load success", -1));
                                } else {
                                    EventBus.getDefault().post(
                                            new UIEventMsg(
                                                    EventID.LOAD_SUBSCRIBED_BY_LIST_SUCCESS,
                                                    "load success", targetId));
                                }
                                break;
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogHelper.e(TAG, "loadSubscribeedByList on Response error: "
                                + error.toString() + subscribedByUrl);
                        // As in loadSubscribeList, network errors for the own list post the user
                        // event with -1; for other users the non-user event with targetId.
                        if (targetId < 0) {
                            EventBus.getDefault().post(
                                    new UIEventMsg(EventID.LOAD_USER_SUBSCRIBED_BY_LIST_FAIL,
                                            "load fail", -1));
                        } else {
                            EventBus.getDefault().post(
                                    new UIEventMsg(EventID.LOAD_SUBSCRIBED_BY_LIST_FAIL,
                                            "load fail", targetId));
                        }
                    }
                }, params);
        requestSubscribedBy.setTag(tag);
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(10 * 1000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        requestSubscribedBy.setRetryPolicy(retryPolicy);
        CommicApplication.getHttpQueue().add(requestSubscribedBy);
        CommicApplication.getHttpQueue().start();

    }

    /**
     * Searches users by the key passed as userId. Reload clears the results and restarts at page
     * 0.
     */
    public void search(final String userId, String type, boolean reload) {

        if (reload) {
            mSearchList.clear();
            mCurrentSearchPage.setNumber(0);
        }
        LogHelper.d(TAG, "search!!!");

        String tag = "search";
        CommicApplication.getHttpQueue().cancelAll(tag);

        final String searchUrl = new StringBuilder().append(
                WeFileManager.getInstance().getconfig().getSocialBaseUrl())
                .append("search.json").toString();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", WePlayerMgr.getUserData().getToken());
        // The page comes from mCurrentSearchPage, which parseUsersData advances after each array
        // reply.
        params.put("page", String.valueOf(mCurrentSearchPage.getNumber()));
        params.put("key", userId);
        params.put("typ", "id");

        JsonObjectPostRequest requestSearch = new JsonObjectPostRequest(searchUrl,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        LogHelper.d(
                                TAG,
                                new StringBuilder().append(searchUrl)
                                        .append(" search on Response: ")
                                        .append(response.toString()).toString());
                        // parseUsersData posts its own fail and no-more events, so only success is
                        // posted here.
                        if (parseUsersData(response, mSearchList)) {
                            EventBus.getDefault().post(
                                    new UIEventMsg(EventID.SEARCH_SUCCESS, "load success", NO_MORE));
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelper.e(TAG,
                        "search on Response error: " + error.toString() + searchUrl);
                EventBus.getDefault().post(
                        new UIEventMsg(EventID.SEARCH_FAIL, "load fail", NO_MORE));
            }
        }, params);
        requestSearch.setTag(tag);
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(10 * 1000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        requestSearch.setRetryPolicy(retryPolicy);
        CommicApplication.getHttpQueue().add(requestSearch);
        CommicApplication.getHttpQueue().start();

    }

    private boolean parseUsersData(JSONObject jsonObject,
                                   CopyOnWriteArrayList<UserDetailData> list) {

        try {
            // Unlike parseSubscribeData, the default here is FAIL. A reply without result
            // therefore also goes to handlerError, with -1, and posts SEARCH_FAIL; only result 0
            // passes.
            int result = jsonObject.optInt("result", FAIL);
            if (result != NO_MORE) {
                BaseNetRequest.handlerError(result);
                EventBus.getDefault().post(
                        new UIEventMsg(EventID.SEARCH_FAIL, "load fail", NO_MORE));
                return false;
            }
            if (!jsonObject.has("data")) {
                EventBus.getDefault().post(
                        new UIEventMsg(EventID.SEARCH_FAIL, "load fail", NO_MORE));
                return false;
            }

            JSONArray jsonArray = jsonObject.optJSONArray("data");

            if (jsonArray != null) {
                Gson gson = new Gson();
                Type type = new TypeToken<UserDetailData>() {
                }.getType();

                // The search list is cleared before each array reply is added, so after any page
                // it holds only that page's results, while the page counter still advances.
                mSearchList.clear();

                for (int i = 0; i < jsonArray.length(); i++) {

                    // Each element must have a data field. getString throws when it is missing,
                    // and the outer catch turns that into SEARCH_FAIL for the whole reply.
                    String dataStr = jsonArray.getJSONObject(i).getString("data");
                    if (dataStr.equals("0") || dataStr.equals("{}")) {
                        jsonArray.getJSONObject(i).remove("data");
                    }
                    UserDetailData dataItem = null;
                    try {
                        dataItem = gson.fromJson(jsonArray.get(i).toString(), type);
                        LogHelper.d("dataitem", new StringBuilder().append(dataItem.getUserid())
                                .append(dataItem.getUsername()).toString());
                    } catch (Exception e) {
                        e.printStackTrace();

                        continue;
                    }

                    list.add(dataItem);
                }

                // Advances once per array reply, even an empty one.
                mCurrentSearchPage.setNumber(mCurrentSearchPage.getNumber() + 1);

                return true;
            } else {
                EventBus.getDefault().post(
                        new UIEventMsg(EventID.SEARCH_NO_MORE, "no more list", NO_MORE));
                return false;
            }
        } catch (Exception e) {
            EventBus.getDefault().post(
                    new UIEventMsg(EventID.SEARCH_FAIL, "load fail",
                            NO_MORE));
            e.printStackTrace();

            return false;
        }
    }

    /**
     * Loads recommended users page by page. Reload clears the list and restarts at page 0, and
     * every event from this loader carries 1 as its payload.
     */
    public void loadRecommendUsersList(boolean reload) {
        if (reload) {
            mRecommendUsersList.clear();
            mCurrentRecommendUsersPage.setNumber(0);
        }
        LogHelper.d(TAG, "recommendUserslist!!!");

        String tag = "recommendUserslist";
        CommicApplication.getHttpQueue().cancelAll(tag);

        final String recommendUserslistUrl = new StringBuilder().append(
                WeFileManager.getInstance().getconfig().getSocialBaseUrl())
                .append("get_recommend_users.json").toString();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", WePlayerMgr.getUserData().getToken());
        params.put("page", String.valueOf(mCurrentRecommendUsersPage.getNumber()));
        params.put("from_recommend", String.valueOf(1));

        JsonObjectPostRequest requestrecommendUserslist = new JsonObjectPostRequest(
                recommendUserslistUrl, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                LogHelper.d(TAG, "recommendUserlist on Response: " + response.toString());
                // Fail and no-more events come from parseRecommendUsersData, so only success is
                // posted here.
                if (parseRecommendUsersData(response, mRecommendUsersList)) {
                    EventBus.getDefault().post(
                            new UIEventMsg(EventID.LOAD_RECOMMEND_USERS_LIST_SUCCESS,
                                    "load success", 1));
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelper.e(TAG,
                        "recommendUserlist on Response error: " + error.toString()
                                + recommendUserslistUrl);
                EventBus.getDefault().post(
                        new UIEventMsg(EventID.LOAD_RECOMMEND_USERS_LIST_FAIL, "load fail",
                                1));
            }
        }, params);
        requestrecommendUserslist.setTag(tag);
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(10 * 1000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        requestrecommendUserslist.setRetryPolicy(retryPolicy);
        CommicApplication.getHttpQueue().add(requestrecommendUserslist);
        CommicApplication.getHttpQueue().start();

    }

    private boolean parseRecommendUsersData(JSONObject jsonObject,
                                            CopyOnWriteArrayList<UserDetailData> list) {

        try {
            // Same rule as parseUsersData: a missing result defaults to -1, so only an explicit
            // result of 0 is accepted.
            int result = jsonObject.optInt("result", -1);
            if (result != NO_MORE) {
                BaseNetRequest.handlerError(result);
                EventBus.getDefault().post(
                        new UIEventMsg(EventID.LOAD_RECOMMEND_USERS_LIST_FAIL, "load fail", 1));
                return false;
            }
            if (!jsonObject.has("data")) {
                EventBus.getDefault().post(
                        new UIEventMsg(EventID.LOAD_RECOMMEND_USERS_LIST_FAIL, "load fail", 1));
                return false;
            }

            JSONArray jsonArray = jsonObject.optJSONArray("data");

            if (jsonArray != null) {
                Gson gson = new Gson();
                Type type = new TypeToken<UserDetailData>() {
                }.getType();

                // Unlike search, results are appended rather than cleared first, so pages
                // accumulate until a reload.
                for (int i = 0; i < jsonArray.length(); i++) {

                    // Uses the same data fix-up as parseUsersData; a missing data field throws,
                    // and the outer catch posts the fail event.
                    String dataStr = jsonArray.getJSONObject(i).getString("data");
                    if (dataStr.equals("0") || dataStr.equals("{}")) {
                        jsonArray.getJSONObject(i).remove("data");
                    }
                    UserDetailData dataItem = null;
                    try {
                        dataItem = gson.fromJson(jsonArray.get(i).toString(), type);
                        LogHelper.d("dataitem", new StringBuilder().append(dataItem.getUserid())
                                .append(dataItem.getUsername()).toString());
                    } catch (Exception e) {
                        e.printStackTrace();

                        continue;
                    }

                    list.add(dataItem);
                }

                mCurrentRecommendUsersPage.setNumber(mCurrentRecommendUsersPage.getNumber() + 1);

                return true;
            } else {
                EventBus.getDefault().post(
                        new UIEventMsg(EventID.LOAD_RECOMMEND_USERS_LIST_NO_MORE, "no more list",
                                1));
                return false;
            }
        } catch (Exception e) {
            EventBus.getDefault().post(
                    new UIEventMsg(EventID.LOAD_RECOMMEND_USERS_LIST_FAIL, "load fail", 1));
            e.printStackTrace();

            return false;
        }
    }

    private void loadLocalMediaPopular() {

    }

    /**
     * Returns the live list, not a copy. It grows as pages arrive and is emptied on reload.
     */
    public List<MediaItemWrapper> getSquareList() {
        return mSquareList;
    }

    public CopyOnWriteArrayList<UserDetailData> getmSearchList() {
        return mSearchList;
    }

    public CopyOnWriteArrayList<UserDetailData> getmRecommendUsersList() {
        return mRecommendUsersList;
    }

    public CopyOnWriteArrayList<MediaItemWrapper> getmFollowList() {
        return mFollowList;
    }

    /**
     * Returns null until loadAlbumDetailList has run for this album id.
     */
    public CopyOnWriteArrayList<MediaItemWrapper> getmAlbumDetailList(int albumId) {
        return mAlbumDetailListMap.get(albumId);
    }

    public CopyOnWriteArrayList<SubscribeData> getmSubscribeList() {
        return mSubscribeList;
    }

    public CopyOnWriteArrayList<SubscribeData> getmSubscribedByList() {
        return mSubscribedByList;
    }

    public MediaPopularData getmMediaDetail() {
        return mMediaDetail;
    }

    public UserDetailData getmUserDetail() {
        return mUserDetail;
    }

    public Page getmCurrentSquarePage() {
        return mCurrentSquarePage;
    }

    public Page getmCurrentAlbumDetailPage() {
        return mCurrentAlbumDetailPage;
    }

    public Page getmCurrentFollowMediaPage() {
        return mCurrentFollowMediaPage;
    }

    public boolean isGetSquareList() {
        return isGetSquareList;
    }

    /**
     * Finds an image item in the square list by media id, passing over albums. Other lists are not
     * searched, and null means no match.
     */
    public MediaItemWrapper getMediaItemWrapper(int resouceId) {

        for (MediaItemWrapper item : mSquareList) {
            // album项没有MediaPopularData
            if (item.getmMediaPopularData() != null
                    && item.getmMediaPopularData().getMedia_id() == resouceId) {
                return item;

            }
        }
        return null;
    }

    /**
     * Returns true only when mSubscribeList holds the current user's own subscriptions (target -1)
     * and has an entry with the same user id. The status then changes on the subscribeData passed
     * in, not on that list entry.
     */
    public synchronized boolean addSubscribe(SubscribeData subscribeData) {
        boolean causedByCurrentUser = false;
        // A list loaded for another user holds that user's subscriptions, so it is never matched
        // here.
        if (mSubscribeList == null || mSubscribeListTargetId >= 0) {
            return causedByCurrentUser;
        }

        for (SubscribeData item : mSubscribeList) {
            if (item.getUserid() == subscribeData.getUserid()) {
                causedByCurrentUser = true;
                operateSubscribe(true, subscribeData);
                break;
            }
        }

        return causedByCurrentUser;
    }

    /**
     * Mirrors addSubscribe: on a match in the user's own list, the status of the object passed in
     * moves to the unsubscribed side.
     */
    public synchronized boolean cancleSubcribe(SubscribeData subscribeData) {
        boolean causedByCurrentUser = false;
        if (mSubscribeList == null || mSubscribeListTargetId >= 0) {
            return causedByCurrentUser;
        }

        for (SubscribeData item : mSubscribeList) {
            if (item.getUserid() == subscribeData.getUserid()) {
                causedByCurrentUser = true;
                operateSubscribe(false, subscribeData);

                break;
            }
        }

        return causedByCurrentUser;
    }

    /**
     * no 代表互相没有关注 subscribed 代表关注了别人，但是别人没有关注你 co_subscribed 代表关注了对方，而且对方也是关注你的
     * 
     * 
     * subscribed_by 代表对方关注了你，但是你没有关注对方
     * 
     * @param subscribeData
     */
    public void operateSubscribe(boolean subscribed, SubscribeData subscribeData) {

        // state must be non-null because equalsIgnoreCase is called on it, so the status names
        // match regardless of case.
        String state = subscribeData.getSubscribe_status();

        // Subscribing turns no into subscribed and subscribed_by into co_subscribed. subscribed
        // and co_subscribed already include the subscription and stay as they are.
        if (subscribed) {
            if (state.equalsIgnoreCase("subscribed") || state.equalsIgnoreCase("co_subscribed")) {

            } else if (state.equalsIgnoreCase("no")) {
                subscribeData.setSubscribe_status("subscribed");
            } else if (state.equalsIgnoreCase("subscribed_by")) {
                subscribeData.setSubscribe_status("co_subscribed");
            }
        } else {
            // Unsubscribing turns subscribed into no and co_subscribed into subscribed_by, while
            // no and subscribed_by stay. In both branches, any other status is left as it is.
            if (state.equalsIgnoreCase("subscribed")) {
                subscribeData.setSubscribe_status("no");
            } else if (state.equalsIgnoreCase("co_subscribed")) {
                subscribeData.setSubscribe_status("subscribed_by");
            } else if (state.equalsIgnoreCase("no")) {

            } else if (state.equalsIgnoreCase("subscribed_by")) {

            }
        }

    }

}
