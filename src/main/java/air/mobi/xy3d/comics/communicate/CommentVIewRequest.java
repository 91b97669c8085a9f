/*
 * Loads the avatar of a comment's author for a comment cell. The caller sets data, then execute
 * builds a cache path from the author's user id and icon version. It buffers and reports an
 * existing file at once, or asks DownloadWrapper for it. preExecute reuses an already decoded
 * bitmap from the buffer for types 8 and 9 and defers to the base check otherwise.
 */
package air.mobi.xy3d.comics.communicate;

import air.mobi.xy3d.comics.data.square.CommentsData;
import air.mobi.xy3d.comics.volley.model.DownloadWrapper;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import java.io.File;

public class CommentVIewRequest extends BaseNetRequest {
	/**
	 * Must be set before execute. getFrom supplies the avatar URL and user id.
	 */
	public CommentsData data;
	private SquareViewMgr.IRegister mRegister;

	public CommentVIewRequest(Handler mainHandler, SquareViewMgr.IRegister register) {
		super(mainHandler);
		mRegister = register;
	}

	@Override
	public void checkRequest(boolean netExsit) {
		if (netExsit) {
			mRegister.registerView(mRequestId, mView);
		}
	}

	@Override
	public boolean execute() {

		String url = null;

		url = data.getFrom().getUseravatar();
		int userId = data.getFrom().getUserid();
		if (userId < 0) {
			finish();
			return true;
		}

		int iconVersion = getVersionFromIconUrl(url);

		// The path is always built with type 9, whatever mRequestType is, while the buffer entry
		// below is stored under mRequestType.
		String imagePath4 = getRequestImagePath(9, userId, iconVersion);

		File imgFile4 = new File(imagePath4);
		if (imgFile4.exists()) {

			mGetDataInterface.addBuffer(imagePath4, mRequestType, mRequestId, generateBufferId());

			// set to main.
			Message msg = mMainHandler.obtainMessage(mRequestId);
			mMainHandler.sendMessage(msg);
			postExecute();
			finish();
			return true;
		}

		DownloadWrapper.getInstance().requestSquareIconImage(mRequestId, iconVersion, false, buildUrl(url), userId + "");

		return super.execute();
	}



	@Override
	public String getLog() {
		return super.getLog();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> void binder(T cellObj) {
		mView = (IViewRequest) cellObj;
	}

    @Override
    public boolean preExecute() {
        boolean ret = true;
        if(mRequestType == 8){
            Bitmap bitmap = mGetDataInterface.getBuffer(generateBufferId(), mRequestType, mRequestId);
            if(null != bitmap && !bitmap.isRecycled()){
                mView.setImage(bitmap);
            
            }else{
                ret = super.preExecute();
            }
        }else if(mRequestType == 9){
            Bitmap bitmap = mGetDataInterface.getBuffer(generateBufferId(), mRequestType, mRequestId);
            if(null != bitmap && !bitmap.isRecycled()){
                mView.setIcon(bitmap);
              
            }else{
                ret = super.preExecute();
            }
        }else{
            ret = super.preExecute();
        }
        
        return ret;
        
    }
}
