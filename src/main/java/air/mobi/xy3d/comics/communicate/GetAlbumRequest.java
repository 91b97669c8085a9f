/*
 * Loads album thumbnails for request type 34. binder must be called first, because preExecute
 * draws into mView. preExecute shows a buffered bitmap directly and returns true. Otherwise
 * execute queues the thumb id in the data buffer and posts mRequestId to the main handler.
 * checkRequest registers the view under mRequestId when the request succeeds.
 */
package air.mobi.xy3d.comics.communicate;

import android.graphics.Bitmap;
import android.os.Handler;

public class GetAlbumRequest extends BaseNetRequest{
	private static final String TAG = GetAlbumRequest.class.getSimpleName();
	private SquareViewMgr.IRegister mRegister;
	private int mThumbId;

	public GetAlbumRequest(Handler handler, int thumbId, SquareViewMgr.IRegister register) {
		super(handler);
		mRegister = register;
		mThumbId = thumbId;
	}

	@Override
	public boolean execute() {
		// Only type 34 is handled here; every type ends in super.execute().
		switch (mRequestType) {
		// album thumbnail request
		case 34:
			mGetDataInterface.addBuffer(String.valueOf(mThumbId), mRequestType, mRequestId, generateBufferId());
			mMainHandler.sendMessage(mMainHandler.obtainMessage(mRequestId));
			break;
		}
		return super.execute();
	}

	@Override
	public boolean preExecute() {
		if (mRequestType == 34) {
			Bitmap bitmap = mGetDataInterface.getBuffer(generateBufferId(), mRequestType, mRequestId);
			// A missing or recycled bitmap cannot be drawn, so the choice falls back to the base
			// preExecute.
			if (null == bitmap || bitmap.isRecycled()) {
				return super.preExecute();

			} else {
				mView.setImage(bitmap);
				return true;
			}
		}
		return super.preExecute();
	}

	@Override
	public <T> void binder(T t) {
		mView = (IViewRequest) t;
	}

	@Override
	public void checkRequest(boolean success) {
		if (success) {
			mRegister.registerView(mRequestId, mView);
		}
	}
}
