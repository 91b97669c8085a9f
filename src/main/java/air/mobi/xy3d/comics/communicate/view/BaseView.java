/*
 * Default IViewRequest whose methods do nothing or return null or zero, plus two shared behaviours
 * for subclasses: matching image callbacks to a resource id, and finding an image file already on
 * disk. Subclasses override getResourceId, getUserid, getMedia_link and getIconVersion, which
 * handlerRequest and checkImageRequest call to decide. getDate turns a timestamp in seconds into a
 * relative-time string and stores it in mCurrentDate for display.
 */
package air.mobi.xy3d.comics.communicate.view;

import air.mobi.xy3d.comics.communicate.BaseNetRequest;
import air.mobi.xy3d.comics.communicate.BitmapController;
import air.mobi.xy3d.comics.communicate.IViewRequest;
import air.mobi.xy3d.comics.log.LogHelper;

import android.graphics.Bitmap;
import android.view.View;

import java.io.File;

public class BaseView implements IViewRequest {

	private static final String TAG = BaseView.class.getSimpleName();

	/** 日期格式 */
	protected String mCurrentDate;

	/**
	 * Flag read by getDate: while it equals 1, getDate leaves mCurrentDate untouched; the branches
	 * that compute a date set it to 2.
	 */
	protected int mGetDate;

	public BaseView() {
	}

	@Override
	public <V> void request(V obj) {

	}

	@Override
	public void refresh() {

	}

	@Override
	public <T> T getData() {
		return null;
	}

	@Override
	public int getResourceId(int requestId) {
		return 0;
	}

	@Override
	public String getMedia_link() {
		return null;
	}

	@Override
	public int getUserid() {
		return 0;
	}

	@Override
	public void setImage(Bitmap bitmap) {
	}

	@Override
	public void setIcon(Bitmap bitmap) {
	}

	@Override
	public String getLog() {
		return null;
	}

	@Override
	public int getIconVersion() {
		return 0;
	}

	@Override
	public View generateView() {
		return null;
	}

	@Override
	public boolean handlerRequest(Integer resource, Integer requestType, Integer requestID) {

		boolean bHandler = false;
		// Base check only: it returns true when the resource equals this view's id for the request
		// type, and overriding classes that call super do the image work.
		if (getResourceId(requestType) != resource) {

			LogHelper.e(
					TAG,
					"handlerRequest not in resource: " + resource + " requestType " + requestType
							+ " getResourceId(requestType): " + getResourceId(requestType));
		} else {

			LogHelper.d(TAG, "handlerRequest resource: " + resource + " requestId: " + requestID);
			bHandler = true;
		}

		return bHandler;
	}

	@Override
	public boolean checkImageRequest(Integer resource, Integer requestType, Integer requestID) {

		boolean bCheck = false;

		if (resource != getResourceId(requestType)) {

			LogHelper.w(TAG, "checkImageRequest resource: " + resource + " not match!");
		} else {

			String path = null;
			// Types 7, 9, 11, 13, 20, 21, 25 and 27 build the path from the user id and icon
			// version; the other listed types build it from the media link.
			switch (requestType) {
			case 6:
			case 26:
			case 28:
				path = BaseNetRequest.getRequestImagePath(requestType, getMedia_link());
				break;

			case 7:
			case 9:
			case 11:
			case 13:
			case 20:
			case 21:
			case 25:
			case 27:

				int id = getUserid();
				// A negative user id ends the check with false before any file is looked up.
				if (id >= 0) {
					path = BaseNetRequest.getRequestImagePath(requestType, id, getIconVersion());
				} else {
					return bCheck;
				}
				break;

			case 8:
			case 10:
			case 12:
			case 22:
			case 24:
				path = BaseNetRequest.getRequestImagePath(requestType, getMedia_link());
				break;

			case 14:
				path = BaseNetRequest.getRequestImagePath(14, getMedia_link());
				break;
			}

			File bitmap = new File(path);
			// A file already on disk is registered with BitmapController under the buffer id and
			// true is returned, so the image can be read from the buffer.
			if (bitmap.exists()) {

				BitmapController.getInstance().addBuffer(path, requestType, requestID,
						BaseNetRequest.getBufferId(resource, requestType, requestID));
				bCheck = true;
			}
		}

		return bCheck;
	}

	@Override
	public void getDate(long timeStamp) {
		if (mGetDate != 1) {
			// The difference is in seconds because the millisecond clock is divided by 1000. For
			// example, 600 s gives 10 minutes, 7200 s gives 2 hours, and 100000 s falls in the
			// yesterday band, which runs up to 172800.
			long differTime = (System.currentTimeMillis() / 1000) - timeStamp;
			if (differTime <= 120) {
				mGetDate = 2;
				mCurrentDate = SQUARE_MOMENT;
			} else if (differTime <= (3600)) {
				mGetDate = 2;
				int minitues = (int) (differTime / 60);
				mCurrentDate = minitues + SQUARE_MINUTES;
			} else if (differTime <= (3600 * 24)) {
				mGetDate = 2;
				int hours = (int) (differTime / 3600);
				mCurrentDate = hours + SQUARE_HOURS;
			} else if (differTime <= (3600 * 24 * 2)) {
				mGetDate = 2;
				mCurrentDate = SQUARE_YESTERDAY;
			} else if (differTime <= (3600 * 24) * 30) {
				mGetDate = 2;
				// get days
				int days = (int) (differTime / (3600 * 24));
				// Whole days: 5 days (432000 s) shows 5.
				mCurrentDate = days + SQUARE_DAYS;
			} else {
				// A month counts as 30 days: 60 days (5184000 s) shows 2.
				int months = (int) (differTime / (3600 * 24 * 30));
				mCurrentDate = months + SQUARE_MONTHS;
			}
		}
	}

	@Override
	public void updateCommendImage(boolean needRefresh) {

	}

}
