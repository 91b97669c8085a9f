/*
 * Shows one media thumbnail of a personal page as a grid cell, with the publicImg badge when
 * media_public is 0. setData binds a MediaItemWrapper and requests the image as type 14 through
 * SquareViewMgr. checkImageRequest lets a file already on disk be loaded into the BitmapController
 * buffer, and handlerRequest then shows that buffer. Both methods check the id against
 * getResourceId, so results for media no longer bound to this cell are ignored. The cell size is
 * computed once from the screen width and shared by all cells.
 */
package air.mobi.xy3d.comics.communicate.view;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.communicate.BaseNetRequest;
import air.mobi.xy3d.comics.communicate.BitmapController;
import air.mobi.xy3d.comics.communicate.IViewRequest;
import air.mobi.xy3d.comics.communicate.MediaItemWrapper;
import air.mobi.xy3d.comics.communicate.SquareViewMgr;
import air.mobi.xy3d.comics.data.square.MediaPopularData;
import air.mobi.xy3d.comics.log.LogHelper;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;

public class PersonalCellView implements IViewRequest {
	private static final String TAG = PersonalCellView.class.getSimpleName();
	/**
	 * Shared thumbnail size in pixels, filled by the first call to setSize.
	 */
	private static int mWidth;
	private static int mHeight;
	
	private LayoutInflater mLayoutInflater;
	private View mView;
	/**
	 * Declared volatile so the values written in setData are visible to other threads that read
	 * them.
	 */
	private volatile MediaPopularData mData;
	private ImageView mImageView;
	private ImageView mPublicImgView;
	private volatile MediaItemWrapper mMediaItemWrapper;
	private int mPosition = -1;
	private int mId;
	
	public PersonalCellView() {
		mLayoutInflater = LayoutInflater.from(CommicApplication.getContext());
		
		mView = mLayoutInflater.inflate(R.layout.cell_view_personal, null);
		
		mImageView = (ImageView) mView.findViewById(R.id.cell_personal_image);
		mPublicImgView = (ImageView) mView.findViewById(R.id.cell_personal_public_img);
		
		setSize();
		
		mView.setTag(this);		
	}
	
	@Override
	public View generateView() {
		LogHelper.w("DownloadWrapper", "generateView");
		return mView;
	}
	
	public void setData(final MediaItemWrapper data, final int position) {
		// The cell is only rebound for a different media id, so a second call with the same item
		// keeps the loaded image and sends no new request; data must not be null.
		if(mMediaItemWrapper == null || mMediaItemWrapper.getmMediaPopularData() == null || mMediaItemWrapper.getmMediaPopularData().getMedia_id() != data.getmMediaPopularData().getMedia_id()) {
			LogHelper.w(TAG, "setData: " + position + data.getmMediaPopularData().getMedia_caption());
			// Shows the placeholder at once so a reused cell does not display the old image while
			// the new one loads.
			mImageView.setImageBitmap(MainCellView.sDefaultBitmap);
			mPosition = position;
			mMediaItemWrapper = data;
			mData = mMediaItemWrapper.getmMediaPopularData();
			
			if(mData.getMedia_public() == 0) {
				mPublicImgView.setImageBitmap(publicImg);
				mPublicImgView.setVisibility(View.VISIBLE);
			}else{
				mPublicImgView.setVisibility(View.GONE);
			}
			
			mId = (mData.getMedia_id() << 4) | 5;
			refreshView();
		}
	}
	
	private void refreshView() {
		sendRequest(14);
	}
	
	private void sendRequest(int requestType) {
		SquareViewMgr.getInstance().requestPersonal(requestType, mId, this);
	}
	
	@SuppressWarnings("deprecation")
	private void setSize() {
		if(mWidth <= 0 || mHeight <= 0) {
			// The width is a third of the screen minus the 5 + 5 px side margins; for example,
			// 1080 px gives a width of 350 and a height of 350 / 1.3658537 ≈ 256 after truncation.
			mWidth = (CommicApplication.ScreenWidth / 3) - 10;
			float ratio = 1.3658537f;
			mHeight = (int) (mWidth / ratio);
		}
		
		RelativeLayout.LayoutParams imgvHedLParams = new RelativeLayout.LayoutParams(mWidth, mHeight);
		imgvHedLParams.setMargins(5, 10, 5, 10);
		mImageView.setLayoutParams(imgvHedLParams);
		mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		mImageView.setImageBitmap(MainCellView.sDefaultBitmap);
	}
	
	public MediaItemWrapper getmMediaItemWrapper() {
		return mMediaItemWrapper;
	}

	/******************************************************IViewRequest*******************************************************/
	
	@Override
	public <T> T getData() {
		return null;
	}
	
	@Override
	public <V> void request(V t) {
	}

	@Override
	public void refresh() {
	}

	@Override
	public void setImage(Bitmap bm) {
		if(bm != null ) {
			mImageView.setImageBitmap(bm);
		}else{
			LogHelper.w(TAG, "set image bitmap is null!" + mPosition);
		}
	}

	@Override
	public void setIcon(Bitmap bm) {
	}

	@Override
	public int getResourceId(int requestType) {
		// Returns -1 until data is bound, so no request id matches an empty cell.
		return mData == null ? -1 : mId;
	}

	@Override
	public String getMedia_link() {
		return mData == null ? null : mData.getMedia_link();
	}

	@Override
	public int getUserid() {
		return mData == null ? -1 :mData.getMedia_author().getUserid();
	}

	@Override
	public String getLog() {
		return mData != null ? mData.getMedia_caption() : null;
	}
	
	@Override
	public int getIconVersion() {
		return BaseNetRequest.getVersionFromIconUrl(mData.getMedia_author().getUseravatar());
	}

	@Override
	public void getDate(long when) {
	}

	@Override
	public void updateCommendImage(boolean liked) {
	}

	@Override
	public boolean handlerRequest(Integer requesetId, Integer requestType, Integer requestStep) {
		// Only type 14 results whose id still matches the bound media are applied.
		if(getResourceId(requestType) == requesetId && requestType == 14) {
			Bitmap bm = BitmapController.getInstance().getBuffer(BaseNetRequest.getBufferId(requesetId, requestType, requestStep), requestType, requestStep);
			mImageView.setImageBitmap(bm);
			return true;
		}else{
			return false;
		}
	}

	@Override
	public boolean checkImageRequest(Integer id, Integer requestType, Integer requestStep) {
		if(id != getResourceId(requestType)) {
			LogHelper.w(TAG, "checkImageRequest resource: " + id + " not match!");
			return false;
		}
		// The image path is built from the media link. If the file exists, it is buffered under
		// the same id that handlerRequest later reads, and true is returned; otherwise the method
		// returns false.
		if(requestType == 14) {
			String p = BaseNetRequest.getRequestImagePath(14, this.getMedia_link());
			File realFile = new File(p);
			if(realFile.exists()) {
				BitmapController.getInstance().addBuffer(p, requestType, requestStep, BaseNetRequest.getBufferId(id, requestType, requestStep));
				return true;
			}else{
				return false;
			}
		}
		return false;
	}

}
