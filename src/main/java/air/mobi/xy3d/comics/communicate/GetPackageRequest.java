/*
 * Runs store thumbnail loads and store item deletion as a request whose action is picked by the
 * inherited request type. preExecute first looks for an already buffered bitmap and puts it on the
 * bound view; only if none is usable does it defer to the base class. execute queues a thumbnail
 * load or deletes the database row, then posts the request id to the main handler. binder supplies
 * the view that preExecute and checkRequest use.
 */
package air.mobi.xy3d.comics.communicate;

import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.store.StoreDBMgr;

import android.graphics.Bitmap;
import android.os.Handler;

public class GetPackageRequest extends BaseNetRequest {
	private SquareViewMgr.IRegister mRegister;
	private int mThumbId;
	private static final String TAG = GetPackageRequest.class.getSimpleName();

	public GetPackageRequest(Handler handler, int thumbId, SquareViewMgr.IRegister register) {
		super(handler);
		mRegister = register;
		mThumbId = thumbId;
	}

	@Override
	public boolean execute() {
		// Request types other than these three cases do nothing here and go straight to the base
		// execute.
		switch (mRequestType) {
		case IRequest.REQUEST_GET_STORE_THUMBNAIL:
			// The thumb id is passed as text, and the buffer id is the same generateBufferId()
			// value that preExecute later looks up.
			mGetDataInterface.addBuffer(String.valueOf(mThumbId),
					mRequestType, mRequestId, generateBufferId());
			mMainHandler.sendMessage(mMainHandler.obtainMessage(mRequestId));
			break;
		case IRequest.REQUEST_GET_STOREITEM_THUMBNAIL:
			LogHelper.d(TAG, "REQUEST_GET_STOREITEM_THUMBNAIL mThumbId: " + mThumbId);
			mGetDataInterface.addBuffer(String.valueOf(mThumbId),
					mRequestType, mRequestId, generateBufferId());
			mMainHandler.sendMessage(mMainHandler.obtainMessage(mRequestId));
			break;
		case IRequest.REQUEST_DELETE_STOREITEM:
			// The row is deleted synchronously on the calling thread, before the handler is told.
			StoreDBMgr.getInstance().deleteItemInItemsTable(mThumbId);
			mMainHandler.sendMessage(mMainHandler.obtainMessage(mRequestId));
			break;
		}
		return super.execute();
	}

	public boolean preExecute() {
		if (mRequestType == IRequest.REQUEST_GET_STORE_THUMBNAIL
				|| mRequestType == IRequest.REQUEST_GET_STOREITEM_THUMBNAIL) {
			Bitmap get = mGetDataInterface.getBuffer(generateBufferId(),
					mRequestType, mRequestId);
			// A recycled bitmap cannot be drawn, so it is treated the same as a miss and the base
			// preExecute runs.
			if (get != null && !get.isRecycled()) {
				mView.setImage(get);
				return true;
			}
		}
		return super.preExecute();
	}

	public <T> void binder(T view) {
		// Unchecked cast: a view that does not implement IViewRequest throws ClassCastException
		// here.
		mView = (IViewRequest) view;
	}

	/**
	 * to check the request is allow to execute
	 */
	public void checkRequest(boolean iscompact) {
		// When iscompact is false, no view is registered for this request id.
		if (iscompact) {
			mRegister.registerView(mRequestId, mView);
		}
	}
}
