/*
 * Loads the media image for a personal-page cell. binder takes the MediaItemWrapper from a
 * PersonalCellView, and execute reads the media link from it. A file already cached at the type-14
 * path is buffered and announced to the main handler; otherwise DownloadWrapper downloads it.
 * preExecute serves a live buffered bitmap for type 14 straight to the view.
 */
package air.mobi.xy3d.comics.communicate;

import air.mobi.xy3d.comics.communicate.view.PersonalCellView;
import air.mobi.xy3d.comics.data.square.MediaPopularData;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.volley.model.DownloadWrapper;

import android.graphics.Bitmap;
import android.os.Handler;

import java.io.File;

public class PersonalViewRequest extends BaseNetRequest {
    private final static String TAG = PersonalViewRequest.class.getSimpleName();
    private SquareViewMgr.IRegister mRegister;
    /**
     * Set only when the bound view is a PersonalCellView, and execute reads it without a check, so
     * binder must receive such a view first.
     */
    private MediaItemWrapper mItemWrapper;

    public PersonalViewRequest(Handler mainHandler, SquareViewMgr.IRegister register) {
        super(mainHandler);
        this.mRegister = register;
    }

    @Override
    public void checkRequest(boolean isExecute) {
        if (isExecute) {
            mRegister.registerView(mRequestId, mView);
        }
    }

    @Override
    public boolean execute() {
            // 请求数据
            MediaPopularData mediaPopularData = mItemWrapper.getmMediaPopularData();
            String url = mediaPopularData.getMedia_link();
            // The path is always built with type 14, whatever mRequestType holds.
            String path = getRequestImagePath(14, url);
            File localFile = new File(path);
            if (localFile.exists()) {
                mGetDataInterface.addBuffer(path, mRequestType,
                        mRequestId, generateBufferId());
                // 更新列表
                mMainHandler.sendMessage(mMainHandler.obtainMessage(mRequestId));
                finish();
                // A cache hit ends the request and returns false; the download path instead
                // returns the base class result.
                return false;
            }
            // 网络请求
            int version = 0;
            try {
                // If the version part of the URL is not numeric, the version stays 0.
                version = Integer.valueOf(getVersionFromUrl(url));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            LogHelper.w("DownloadWrapper", "REQUEST_GETIMAGE");
            DownloadWrapper.getInstance().requestSquarePersonalImage(
                    mRequestId, version, false, buildUrl(url), getIDFromUrl(url));
            finish();
            return super.execute();
    }
    
    
    @Override
    public String getLog() {
        return super.getLog();
    }


    @SuppressWarnings("unchecked")
    @Override
    public <T> void binder(T holder) {
        mView = (IViewRequest) holder;
        if (mView instanceof PersonalCellView) {
            mItemWrapper = ((PersonalCellView) mView).getmMediaItemWrapper();
        }
    }

    @Override
    public boolean preExecute() {
        switch (mRequestType) {
            // Only type 14 is served from the buffer; other types go straight to the base
            // preExecute.
            case 14:
                Bitmap bitmap = mGetDataInterface.getBuffer(generateBufferId(),
                        mRequestType, mRequestId);
                if(bitmap != null && !bitmap.isRecycled()) {
                    mView.setImage(bitmap);
                    return true;
                }
                break;
        }
        return super.preExecute();
    }

}
