/*
 * Loads the picture for one notification row: either the media thumbnail or the avatar of the user
 * involved, picked by request type. preExecute first serves a live bitmap from the shared buffer
 * straight to the bound view. On a miss, execute runs netRequest, which reads the item's link or
 * avatar from mData. A file already on disk is added to the buffer and announced to the main
 * handler by request id; a missing one is handed to DownloadWrapper. binder must set mView before
 * preExecute, and checkRequest registers that view under the request id.
 */
package air.mobi.xy3d.comics.communicate;

import air.mobi.xy3d.comics.data.square.CommentsData;
import air.mobi.xy3d.comics.data.square.FeedCommentData;
import air.mobi.xy3d.comics.data.square.FeedInteractionData;
import air.mobi.xy3d.comics.data.square.FeedLikeData;
import air.mobi.xy3d.comics.data.square.FeedNotificationData;
import air.mobi.xy3d.comics.volley.model.DownloadWrapper;

import android.graphics.Bitmap;
import android.os.Handler;

import java.io.File;

public class NotificationRequest<T> extends BaseNetRequest {
    private final static String TAG = NotificationRequest.class.getSimpleName();
    private SquareViewMgr.IRegister mRegister;
    /**
     * Its concrete class must match the request type, because netRequest casts it per case; a
     * mismatch throws ClassCastException.
     */
    private T mData;

    public NotificationRequest(Handler handler, SquareViewMgr.IRegister register, T t) {
        super(handler);
        this.mRegister = register;
        this.mData = t;
    }

    @Override
    public void onResponse() {
        super.onResponse();
    }

    @Override
    public void setOnCancle(boolean isCancle) {
        super.setOnCancle(isCancle);
    }

    @Override
    public boolean isCancle() {
        return super.isCancle();
    }

    @Override
    public boolean execute() {
        netRequest();
        return super.execute();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> void binder(T holder) {
        mView = (IViewRequest) holder;
    }

    @Override
    public boolean postExecute() {
        return super.postExecute();
    }

    @Override
    public void checkRequest(boolean isExecute) {
        // The view is registered only when the request will actually run, so only the registered
        // view is tied to this request id.
        if (isExecute) {
            mRegister.registerView(mRequestId, mView);
        }
    }

    private void netRequest() {
        String link = null;
        String avatar = null;
        int userId = -1;
        // Even request types load media images, odd ones load user avatars
        switch (mRequestType) {
            case 8:
                FeedCommentData feedCommentData = (FeedCommentData) mData;
                link = feedCommentData.getMedia_link();
                break;
            case 9:
                FeedCommentData commentData = (FeedCommentData) mData;
                avatar = commentData.getComment().getFrom().getUseravatar();
                userId = commentData.getComment().getFrom().getUserid();
                break;
            case 10:
                FeedLikeData likeData = (FeedLikeData) mData;
                link = likeData.getMedia_link();
                break;
            case 11:
                // Type 11 accepts either a like notification or a bare comment. Any other data
                // leaves avatar null and userId -1.
                if (mData instanceof FeedLikeData) {
                    FeedLikeData feedLikeData = (FeedLikeData) mData;
                    avatar = feedLikeData.getLike().getFrom().getUseravatar();
                    userId = feedLikeData.getLike().getFrom().getUserid();
                } else if(mData instanceof CommentsData) {
                    avatar = ((CommentsData)mData).getFrom().getUseravatar();
                    userId = ((CommentsData)mData).getFrom().getUserid();
                }
                break;
            case 12:
                FeedNotificationData notificationData = (FeedNotificationData) mData;
                link = notificationData.getMedia_link();
                break;
            case 13:
                FeedNotificationData feedNotificationData = (FeedNotificationData) mData;
                avatar = feedNotificationData.getMedia_author().getUseravatar();
                userId = feedNotificationData.getMedia_author().getUserid();
                break;
            case 24:
                FeedInteractionData interactionData = (FeedInteractionData) mData;
                link = interactionData.getMedia_link();
                break;
            case 25:
                FeedInteractionData interactionAvatarData = (FeedInteractionData) mData;
                avatar = interactionAvatarData.getInteraction().getFrom().getUseravatar();
                userId = interactionAvatarData.getInteraction().getFrom().getUserid();
                break;
        }

        File localFile;
        String url = null;
        int version = 0;
        
        switch (mRequestType) {
            case 8:
            case 10:
            case 12:
            case 24:
                // The cache path depends on both type and link, and the cached-file branch and the
                // download branch each end the request with finish().
                url = getRequestImagePath(mRequestType, link);
                localFile = new File(url);
                if (localFile.exists()) {
                    // 加入blockingqueue
                    mGetDataInterface.addBuffer(url, mRequestType,
                            mRequestId, generateBufferId());
                    // 更新列表
                    mMainHandler.sendMessage(mMainHandler.obtainMessage(mRequestId));
                    finish();
                } else {
                    // 网络请求
                    DownloadWrapper
                            .getInstance()
                            .requestSquareSmallImage(mRequestId, 0, false,
                                    buildUrl(link), getIDFromUrl(link));
                    finish();
                }
                break;
            case 9:
            case 11:
            case 13:
            case 25:
                url = avatar;
                // A userId still at -1 means no avatar source was found, and nothing is loaded.
                if(userId >= 0) {
                    // The avatar version from the icon URL is part of the cache path, so a new
                    // avatar version misses the old file and triggers a download.
                    version = getVersionFromIconUrl(url);
                    url = getRequestImagePath(mRequestType, userId, version);
                    localFile = new File(url);
                    if (localFile.exists()) {
                        // 加入blockingqueue
                        mGetDataInterface.addBuffer(url, mRequestType,
                                mRequestId, generateBufferId());
                        // 更新列表
                        mMainHandler.sendMessage(mMainHandler.obtainMessage(mRequestId));
                        // Unlike the media branch, a cached avatar also runs postExecute before
                        // finish.
                        postExecute();
                        finish();
                    } else {
                        // 网络请求
                        DownloadWrapper
                                .getInstance()
                                .requestSquareIconImage(mRequestId, version, false,
                                        buildUrl(avatar), String.valueOf(userId));
                        finish();
                    }
                }
                break;
        }
    }

    @Override
    public boolean preExecute() {
        // A recycled bitmap cannot be drawn, so only a live one is handed to the view; any other
        // case falls back to the base preExecute.
        switch (mRequestType) {
            case 8:
            case 10:
            case 12:
            case 24:
                Bitmap bitmap = mGetDataInterface.getBuffer(generateBufferId(), mRequestType, mRequestId);
                if(bitmap != null && !bitmap.isRecycled()) {
                    mView.setImage(bitmap);
                    return true;
                }
                break;
            case 9:
            case 11:
            case 13:
            case 25:
                Bitmap iconBitmap = mGetDataInterface.getBuffer(generateBufferId(),
                        mRequestType, mRequestId);
                if(iconBitmap != null && !iconBitmap.isRecycled()) {
                    mView.setIcon(iconBitmap);
                    return true;
                }
                break;
        }
        return super.preExecute();
    }
}
