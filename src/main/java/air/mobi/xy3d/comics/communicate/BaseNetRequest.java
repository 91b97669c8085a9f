/*
 * Holds the shared state of a network or image request and turns its request type and resource id
 * into a packed integer request id, a server URL, a thumbnail query suffix, a local cache file
 * path and a buffer id. mRequestType and mResourceId drive generateId, getRequestUrl, buildUrl and
 * generateBufferId, so both must be set before those calls. bindState hands in a shared list of
 * live ids, and finish removes mRequestId from it, so generateId must run before finish for the
 * removal to match. The remaining lifecycle methods here do nothing or return false.
 */
package air.mobi.xy3d.comics.communicate;

import air.mobi.xy3d.comics.api.WeServerAPI;
import air.mobi.xy3d.comics.helper.FileHelper;
import air.mobi.xy3d.comics.log.LogHelper;

import android.os.Handler;
import android.text.TextUtils;

import java.util.concurrent.CopyOnWriteArrayList;

public class BaseNetRequest implements IRequest {

    protected Handler mMainHandler;

    protected IViewRequest mView;

    /**
     * Shared list of active request ids, set only by bindState; while it is null, finish does
     * nothing.
     */
    private CopyOnWriteArrayList<Integer> mList;

    /**
     * Set by generateId and removed from the shared list by finish.
     */
    protected int mRequestId;

    public int mResourceId;

    public int mCommentId;

    /**
     * Request type code, packed into the low 6 bits of every generated id, so codes above 63 would
     * spill into the resource bits.
     */
    public int mRequestType;

    private static final String TAG = BaseNetRequest.class.getSimpleName();

    protected IGetDataInterface mGetDataInterface;

    public BaseNetRequest(Handler windowHandler) {
        mMainHandler = windowHandler;
    }

    @Override
    public <T> void binder(T object) {

    }

    @Override
    public void onCancle() {

    }

    @Override
    public void onResponse() {

    }

    @Override
    public void setOnCancle(boolean isController) {

    }

    @Override
    public boolean isCancle() {
        return false;
    }

    @Override
    public boolean preExecute() {
        return false;
    }

    @Override
    public boolean execute() {
        return false;
    }

    @Override
    public int generateId() {
        // The listed types get a random prefix from 0 to 99; every other type keeps 0, so its id
        // depends only on resource and type and repeats for the same pair.
        int randomRequestId = 0;
        switch (mRequestType) {
            case 3:
            case 4:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 21:
            case 22:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
                randomRequestId = (int) (Math.random() * 100);
                break;
            default:
                break;
        }
        // Layout is random prefix in bits 22 and up, the low 16 bits of the resource id in bits 6
        // to 21, and the type in bits 0 to 5. Example: resource 70000 gives 70000 & 0xffff = 4464,
        // and type 5 (no random part) gives 4464 << 6 | 5 = 285701. The largest prefix, 99 << 22,
        // still fits in an int.
        int tmpResourceId = mResourceId & 0xffff;
        mRequestId = randomRequestId << 22 | tmpResourceId << 6 | mRequestType;
        LogHelper.d(TAG, "generate request id resourceId: " + mResourceId + "  " + mRequestId + "  " + randomRequestId);
        return mRequestId;
    }

    @Override
    public void finish() {
        if (mList != null) {
            synchronized (mList) {
                LogHelper.w(TAG, "remove current id: " + mRequestId);
                // Boxing to Integer makes this remove by value, not by index, and only the first
                // matching entry goes.
                this.mList.remove(Integer.valueOf(mRequestId));
            }
        }
    }

    @Override
    public boolean postExecute() {
        return false;
    }

    public static void handlerError(int result) {
        switch (result) {
            // Only IllegalRequest (32600) triggers the token-failure handler. All other codes are ignored.
            case WeServerAPI.IllegalRequest:
                SquareViewMgr.tokenFailHandler();
                break;
            default:
                break;
        }
    }

    public static String getRequestImagePath(int type, String url) {
        return getRequestImagePath(type, url, -1, -1);
    }

    public static String getRequestImagePath(int type, int id, int iconVersion) {
        return getRequestImagePath(type, null, id, iconVersion);
    }

    /**
     * Types 8, 10, 12, 22, 24, 6, 14, 26 and 28 name the file by the url's last segment; types 7,
     * 9, 11, 13, 20, 21, 25 and 27 name it by id and icon version; other types return null. The
     * url overload passes -1 for id and version, so an icon type reached through it yields
     * "-1_-1.png". The id overload passes a null url, so a url-based type gets a null id, which
     * concatenates to "null.png". Example: type 8 with "a/b/123.png" resolves
     * "Atlas/Square/Small/123.png".
     */
    private static String getRequestImagePath(int type, String url, int id, int iconVersion) {
        switch (type) {
            case 8:
            case 10:
            case 12:
            case 22:
            case 24:
                return getSquareSmallPath(url);
            case 6:
                return getSquareImagePath(url);
            case 14:
                return getSquarePersonalPath(url);
            case 7:
            case 9:
            case 11:
            case 13:
            case 20:
            case 21:
            case 25:
            case 27:
                return getSquareIconPath(id, iconVersion);
            case 26:
            case 28:
                return getSquareThumbPath(url);
            default:
                return null;
        }
    }

    private static String getSquareImagePath(String url) {
        return FileHelper.getInstance().getRealPath("Atlas/Square/" + getIDFromUrl(url) + ".png");
    }

    private static String getSquareIconPath(int id, int iconVersion) {
        return FileHelper.getInstance().getRealPath("Atlas/Square/Icon/" + id + "_" + iconVersion + ".png");
    }

    private static String getSquarePersonalPath(String url) {
        return FileHelper.getInstance().getRealPath("Atlas/Square/Personal/" + getIDFromUrl(url) + ".png");
    }

    private static String getSquareSmallPath(String url) {
        return FileHelper.getInstance().getRealPath("Atlas/Square/Small/" + getIDFromUrl(url) + ".png");
    }

    // thumbnail
    private static String getSquareThumbPath(String url) {
        return FileHelper.getInstance().getRealPath("Atlas/Square/ThumbSquare/" + getIDFromUrl(url) + ".png");
    }

    /**
     * Returns the last path segment with every ".png" removed, e.g. "a/b/123.png" gives "123". An
     * empty or null url returns null.
     */
    public static String getIDFromUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        String[] infos = url.split("/");
        return infos[infos.length - 1].replace(".png", "");
    }

    public static String getVersionFromUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        
        // Takes the second-to-last segment, e.g. "a/7/123.png" gives "7". A url with no slash has
        // one segment, so the index is -1 and an ArrayIndexOutOfBoundsException is thrown.
        String infos[] = url.split("/");
        return infos[infos.length - 2].replace(".png", "");
    }

    public static int getVersionFromIconUrl(String url) {
        int iValue = 0;
        if (!TextUtils.isEmpty(url)) {
            LogHelper.d(TAG, "url: " + url);
            // "[?]" matches a literal question mark, so the version is the text after the last
            // '?', e.g. "a/b.png?12" gives 12. Without a '?', the whole url is parsed, fails, and
            // the result stays 0, as it does for any non-numeric text.
            String infos[] = url.split("[?]");
            Integer iconversion = 0;
            try {
                iconversion = Integer.valueOf(infos[infos.length - 1]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            LogHelper.d(TAG, "iconversion: " + iconversion);
            iValue = iconversion;
        }
        return iValue;
    }

    @Override
    public void checkRequest(boolean isOk) {

    }

    @Override
    public void bindState(CopyOnWriteArrayList<Integer> list) {
        mList = list;
    }

    @Override
    public String getLog() {
        // Returns only the resource id, as text.
        return new StringBuilder(String.valueOf(mResourceId)).toString();
    }

    @Override
    public void setDataInterface(IGetDataInterface dataInterface) {
        mGetDataInterface = dataInterface;
    }

    /**
     * Returns null for types with no server endpoint, such as the image types handled by buildUrl.
     */
    protected String getRequestUrl() {
        String url = null;
        switch (mRequestType) {
            case 5:
                url = BASE_REQUEST_FEED;
                break;

            case 1:
            case 29:
            case 30:
            case 31:
            case 32:
                url = BASE_REQUEST_COMMEND;
                break;

            case 2:
            case 33:
                url = BASE_REQUEST_COMMEND_CANCLE;
                break;

            case 3:
                url = BASE_REQUEST_COMMENT;
                break;

            case 4:
                url = BASE_REQUEST_COMMENT_DELETE;
                break;

            case 15:
                url = BASE_REQUEST_MEDIA_DETAIL;
                break;

            case 16:
                url = BASE_REQUEST_USER_DETAIL;
                break;

            case 17:
                url = BASE_REQUEST_SUBSCRIBES;
                break;

            case 18:
                url = BASE_REQUEST_SUBSCRIBESBY;
                break;

            case 19:
            case 23:
                url = BASE_REQUEST_RELATIONSHIP;
                break;

            default:
                break;
        }
        return url;
    }
    
    /**
     * Adds a thumbnail size to the url by request type. The icon group appends with '&', so it
     * expects a url that already carries a query, like the "?version" icon urls read by
     * getVersionFromIconUrl. Types 26 and 28 ask for half the square image size. Other types
     * return the url unchanged.
     */
    protected String buildUrl(String url) {
        switch (mRequestType) {
            case 6:
                url += "?imageMogr2/thumbnail/" + BitmapController.SQUARE_IMAGE_WIDTH + "x" + BitmapController.SQUARE_IMAGE_HEIGHT;
                break;
            case 7:
            case 9:
            case 11:
            case 13:
            case 20:
            case 21:
            case 25:
                url += "&imageMogr2/thumbnail/" + BitmapController.SQUARE_ICON_WIDTH + "x" + BitmapController.SQUARE_ICON_HEIGHT;
                break;
            case 8:
            case 10:
            case 12:
            case 22:
            case 24:
                url += "?imageMogr2/thumbnail/" + BitmapController.SMALL_IMAGE_WIDTH + "x" + BitmapController.SMALL_IMAGE_HEIGHT;
                break;
            case 14:
                url += "?imageMogr2/thumbnail/" + BitmapController.PERSONAL_IMAGE_WIDTH + "x" + BitmapController.PERSONAL_IMAGE_HEIGHT;
                break;
            case 26:
            case 28:
                url += "?imageMogr2/thumbnail/" + BitmapController.SQUARE_IMAGE_WIDTH / 2 + "x" + BitmapController.SQUARE_IMAGE_HEIGHT / 2;
                break;
            default:
                break;
        }
        return url;
    }
    
    protected int generateBufferId() {
        return getBufferId(mResourceId, mRequestType);
    }

    @SuppressWarnings("unused")
    public static int getBufferId(int resourceId, int typeId, int currentpage) {
        return getBufferId(resourceId, typeId);
    }

    /**
     * Unlike generateId, this keeps 20 bits of the resource id and adds no random part, so the
     * same resource and type always map to the same buffer. Example: resource 70000 with type 8
     * gives 70000 << 6 | 8 = 4480008.
     */
    public static int getBufferId(int resourceId, int typeId) {
        int tmpResourceId = resourceId & 0xfffff;
        int id = tmpResourceId << 6 | typeId;
        LogHelper.w(TAG, "getBufferId: " + resourceId + " typeId: " + typeId + " id: " + id);
        return id;
    }

}
