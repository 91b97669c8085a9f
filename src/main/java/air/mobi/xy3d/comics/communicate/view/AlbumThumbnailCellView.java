/*
 * Square photo-grid cell that shows an album photo thumbnail, with an optional corner mark when
 * the photo is chosen, and loads the thumbnail through SquareViewMgr under request type 34.
 * setData must run before any image callback can match, because getResourceId returns -1 until a
 * Photo is set. When the manager calls back, handlerRequest and checkImageRequest first compare
 * the resource with the photo id. They then read the bitmap from, or register a file in,
 * BitmapController's buffer under the id from BaseNetRequest.getBufferId. The mark bitmap, the
 * placeholder bitmap and the cell size are static, so every instance shares them.
 */
package air.mobi.xy3d.comics.communicate.view;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.communicate.BaseNetRequest;
import air.mobi.xy3d.comics.communicate.BitmapController;
import air.mobi.xy3d.comics.communicate.IViewRequest;
import air.mobi.xy3d.comics.communicate.SquareViewMgr;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.data.Photo;
import air.mobi.xy3d.comics.log.LogHelper;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;

public class AlbumThumbnailCellView implements IViewRequest {

	private static final String TAG = AlbumThumbnailCellView.class.getSimpleName();
	private LayoutInflater mLayoutInflater;
	private View mView;
	private Photo mData;
	private ImageView mPhotoImg;
	private ImageView mChoseImg;
	private int mId;
	private volatile boolean mIsSelected;

	/**
	 * Cell width and height shared by all cells; setSize computes them only while either one is
	 * zero or below.
	 */
	private static int mLayoutWidth;
	private static int mLayoutHeight;

	/**
	 * The first cell constructed loads this, and later cells reuse it because the null check skips
	 * reloading.
	 */
	public static Bitmap mChoosenBitmap;
	public static Bitmap mDefaulltBitmap;

	@SuppressWarnings("static-access")
	public AlbumThumbnailCellView() {
		mLayoutInflater = LayoutInflater.from(CommicApplication.getContext());
		mView = mLayoutInflater.inflate(R.layout.cell_grid_photo, null);
		mPhotoImg = (ImageView) mView.findViewById(R.id.photo_grid_photoImg);
		mChoseImg = (ImageView) mView.findViewById(R.id.photo_grid_choseImg);

		if (mChoosenBitmap == null) {
			mChoosenBitmap = ResourceUtil.getBitmapByDpi("ComicImgs/cornerMark/chosen.png");
		}
		if (mDefaulltBitmap == null) {
			mDefaulltBitmap = ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/empty.png");
		}

		setSize();

		// Tagging the root view with this object lets code that holds only the View get the cell
		// back through getTag().
		mView.setTag(this);
	}

	private void setSize() {

		// The cell is square and a quarter of the screen wide: with ScreenWidth 1080, both sides
		// become 270.
		if (mLayoutHeight <= 0 || mLayoutWidth <= 0) {
			mLayoutWidth = CommicApplication.ScreenWidth / 4;
			mLayoutHeight = mLayoutWidth;
		}

		AbsListView.LayoutParams param = new AbsListView.LayoutParams(mLayoutWidth, mLayoutHeight);
		LinearLayout layout = (LinearLayout) mView.findViewById(R.id.photo_grid_linear_layout);
		layout.setLayoutParams(param);
	}

	public void setData(Photo photo, boolean isSelected) {

		mData = photo;

		mId = mData.getId();
		mIsSelected = isSelected;

		// The placeholder goes in first so a reused cell does not keep showing the previous photo
		// until the new thumbnail arrives.
		mPhotoImg.setImageBitmap(mDefaulltBitmap);

		mChoseImg.setImageBitmap(mChoosenBitmap);

		if (mIsSelected) {
			mChoseImg.setVisibility(View.VISIBLE);
		} else {
			mChoseImg.setVisibility(View.GONE);
		}

		// The photo id serves as both the resource id and the request id, so replies are matched
		// back through getResourceId.
		SquareViewMgr.getInstance().requestAlbumThumbNail(34, mId, this, mId);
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
		// The request type is ignored: any type maps to the photo id, or to -1 before setData.
		return mData == null ? -1 : mId;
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
		mPhotoImg.setImageBitmap(bitmap);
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
		return mView;
	}

	@Override
	public boolean handlerRequest(Integer resource, Integer requestType, Integer requestID) {

		boolean bHandler = false;
		// A callback for a photo this cell no longer holds is logged and left unhandled, so false
		// is returned.
		if (getResourceId(requestType) != resource) {
			LogHelper.w(TAG, "handlerRequest " + resource + " not in the map!");
		} else {

			if (requestType == 34) {

				// The lookup uses the same buffer id that checkImageRequest registers, built from
				// resource, type and request id.
				Bitmap bitmap = BitmapController.getInstance().getBuffer(
						BaseNetRequest.getBufferId(resource, requestType, requestID), requestType, requestID);
				mPhotoImg.setImageBitmap(bitmap);
				bHandler = true;
			}
		}

		return bHandler;
	}

	@Override
	public boolean checkImageRequest(Integer resource, Integer requestType, Integer requestID) {

		boolean bCheck = false;

		if (resource != getResourceId(requestType)) {
			LogHelper.w(TAG, "checkImageRequest resource: " + resource + " not match!");
		} else {
			String imagePath;
			if (requestType == 34) {

				// The path is built from type 14 and getMedia_link; only when that file exists is
				// it added to the buffer and true returned.
				imagePath = BaseNetRequest.getRequestImagePath(14, getMedia_link());
				File bitmap = new File(imagePath);
				if (bitmap.exists()) {

					BitmapController.getInstance().addBuffer(imagePath, requestType, requestID,
							BaseNetRequest.getBufferId(resource, requestType, requestID));
					bCheck = true;
				}
			}
		}
		return bCheck;
	}

	@Override
	public void getDate(long time) {
	}

	@Override
	public void updateCommendImage(boolean needRefresh) {
	}
}
