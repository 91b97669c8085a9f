/*
 * Builds one bubble grid cell in the store and fetches its thumbnail through the shared
 * IViewRequest image flow. setData packs a theme id and a bubble id into one resource id and asks
 * SquareViewMgr for a thumbnail under request tag 36. handlerRequest and checkImageRequest act
 * only when the incoming resource id equals that packed id, so results for earlier data are logged
 * and ignored. getEditId turns the packed id into a string key with the storeItem_ prefix.
 */
package air.mobi.xy3d.comics.communicate.view;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.communicate.BaseNetRequest;
import air.mobi.xy3d.comics.communicate.BitmapController;
import air.mobi.xy3d.comics.communicate.IViewRequest;
import air.mobi.xy3d.comics.communicate.SquareViewMgr;
import air.mobi.xy3d.comics.log.LogHelper;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;

public class StoreItemCellView implements IViewRequest {
	private final static String TAG = StoreItemCellView.class.getSimpleName();

	public static final String EDIT_TAG = "storeItem_";

	/**
	 * Shared by every cell and set once: a 16 dp margin in pixels and a quarter of the screen
	 * width, with -1 meaning not yet computed.
	 */
	private static int mWidth = -1;
	private static int width = -1;

	private int mId;
	private int mItemId;

	private LayoutInflater mLayoutInflater = LayoutInflater.from(CommicApplication.getContext());
	private View mView;

	private ImageView mPackageImg;
	private LinearLayout mLinearLayout;

	/**
	 * Inflates the bubble layout, finds the image and its inner LinearLayout, sizes that layout
	 * and tags the root with this cell.
	 */
	public StoreItemCellView() {
		mView = mLayoutInflater.inflate(R.layout.bubble_grid_item, null);
		mPackageImg = (ImageView) mView.findViewById(R.id.bubbleImg);
		mLinearLayout = (LinearLayout) mView.findViewById(R.id.bubble_grid_linear_layout);
		setSize();
		mView.setTag(this);

	}

	private void setSize() {
		if (mWidth <= 0 || width <= 0) {
			mWidth = (int)(16 * CommicApplication.getContext().getResources()
					.getDisplayMetrics().density);
			width = CommicApplication.ScreenWidth / 4;
		}

		// A 1080 px screen at density 3 gives 270 - 48 = 222 by 270 pixels. These params go on the
		// inner LinearLayout, not the inflated root.
		AbsListView.LayoutParams layout = new AbsListView.LayoutParams(width - mWidth
				, width);

		mLinearLayout.setLayoutParams(layout);
	}

	/**
	 * themeId is kept as mItemId. The resource id holds themeId in the upper bits and bubbleId in
	 * the low 8 bits, so theme 3 and bubble 5 give (3 << 8) | 5 = 773. bubbleId has to stay within
	 * 0 to 255 for different pairs to give different ids.
	 */
	public void setData(int themeId, int bubbleId) {
		LogHelper.d(TAG, "setData itemId: " + themeId + " position: " + bubbleId);
		mItemId = themeId;
		mId = (themeId << 8) | bubbleId;

		SquareViewMgr.getInstance().requestStoreThumbNail(
				36, mId, this, mId);

	}

	@Override
	public void getDate(long time) {

	}

	@Override
	public <T> T getData() {
		return null;
	}

	@Override
	public int getIconVersion() {
		return 0;
	}

	@Override
	public String getMedia_link() {
		return null;
	}

	@Override
	public int getResourceId(int aim) {
		// Returns the packed id unless mItemId is -1. Before setData mItemId is 0, so the packed
		// id, also 0, is returned.
		return -1 != mItemId ? mId : -1;
	}

	@Override
	public int getUserid() {
		return 0;
	}

	@Override
	public boolean handlerRequest(Integer aResourceId, Integer aRequestId,
			Integer aRequestIndex) {
		boolean success = false;

		// A mismatch means the callback is for data set earlier, so it is logged and false is
		// returned without touching the image.
		if (getResourceId(aRequestId) != aResourceId) {
			LogHelper.w(TAG, "handlerRequest " + aResourceId + " not in the map!");
		} else {
			if (aRequestId == 36) {
				Bitmap img = BitmapController.getInstance()
						.getBuffer(BaseNetRequest.getBufferId(aResourceId, aRequestId,
								aRequestIndex), aRequestId, aRequestIndex);
				mPackageImg.setImageBitmap(img);
				success = true;
			}
		}

		return success;
	}

	@Override
	public boolean checkImageRequest(Integer aResourceId, Integer aRequestId,
			Integer aRequestIndex) {
		boolean hasCaught = false;
		if (aResourceId != getResourceId(aRequestId)) {
			LogHelper.w(TAG, "checkImageRequest resource: " + aResourceId + " not match!");
		} else {
			if (aRequestId == 36) {

				// Checks for an image already on disk; if present it is buffered under the id
				// handlerRequest reads, and true is returned.
				String file_path = BaseNetRequest.getRequestImagePath(
						14, getMedia_link());
				File f = new File(file_path);
				if (f.exists()) {
					BitmapController.getInstance().addBuffer(file_path, aRequestId, aRequestIndex,
							BaseNetRequest.getBufferId(aResourceId, aRequestId, aRequestIndex));
					hasCaught = true;
				}
			}
		}
		return hasCaught;
	}

	@Override
	public View generateView() {
		return mView;
	}

	@Override
	public void refresh() {

	}

	@Override
	public void setIcon(Bitmap aIconBitmap) {

	}

	@Override
	public void setImage(Bitmap aImageBitmap) {
		mPackageImg.setImageBitmap(aImageBitmap);
	}

	@Override
	public <V> void request(V params) {

	}

	@Override
	public String getLog() {
		return null;
	}

	@Override
	public void updateCommendImage(boolean resourceId) {

	}

	/**
	 * With theme 3 and bubble 5 this gives storeItem_773.
	 */
	public String getEditId() {
		return EDIT_TAG + mId;
	}
}
