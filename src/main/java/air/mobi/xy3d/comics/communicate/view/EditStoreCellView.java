/*
 * Builds one row of an editable store list: the constructor inflates the row layout, caches shared
 * icon bitmaps in static fields, and wires the delete button to a confirmation dialog. setData
 * records the store item and asks SquareViewMgr for its thumbnail with request type 35, passing
 * this object as the IViewRequest callback; a confirmed delete sends type 37 the same way.
 * Responses come back through checkImageRequest and handlerRequest, which ignore any resource id
 * other than this row's item id, then either show the buffered thumbnail or tell the owning
 * adapter to update.
 */
package air.mobi.xy3d.comics.communicate.view;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.communicate.BaseNetRequest;
import air.mobi.xy3d.comics.communicate.BitmapController;
import air.mobi.xy3d.comics.communicate.IViewRequest;
import air.mobi.xy3d.comics.communicate.SquareViewMgr;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.store.StoreInventoryData;
import air.mobi.xy3d.comics.view.adapter.EditStoreAdapter;
import air.mobi.xy3d.comics.view.custom.CommonDialog;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class EditStoreCellView implements IViewRequest{
	
	private static final String TAG = EditStoreCellView.class.getSimpleName();
	/**
	 * Shared by every row and loaded only while still null, so the first row built pays the asset
	 * load and later rows reuse the same bitmap objects.
	 */
	private static Bitmap sDeleteBitmap;
	private static Bitmap sMoveBitmap;
	private static Bitmap sTipBitmap;
	
	private int mId;
	private EditStoreAdapter mEditStoreAdapter;
	
	public TextView packageTitle;
	public ImageView packageImageView;
	public ImageButton listImageButton;
	public ImageButton deleteImageButton;
	private boolean isSetPicture = false;
	
	private View mView;

	private LayoutInflater mLayoutInflater;
	/**
	 * Null until setData; getResourceId reports -1 while it is null, so a response arriving before
	 * data is set fails the id check.
	 */
	private StoreInventoryData mData;

	public EditStoreCellView( EditStoreAdapter mEditStoreAdapter) {
		
		this.mEditStoreAdapter = mEditStoreAdapter;
		mLayoutInflater = LayoutInflater.from(CommicApplication.getContext());
		mView = mLayoutInflater.inflate(R.layout.cell_tag_package_edit, null);
		if(sMoveBitmap == null)
		{
			sMoveBitmap = ResourceUtil.getBitmapByDpi("ComicImgs/camera/pho-list-move.png");
		}
		if(sTipBitmap == null)
		{
			sTipBitmap = ResourceUtil.getBitmapByDpi("ComicImgs/camera/pho-list-tip.png");
		}
		if(sDeleteBitmap == null)
		{
			sDeleteBitmap = ResourceUtil.getBitmapByDpi("ComicImgs/camera/pho-list-delete.png");
		}

		packageTitle = (TextView) mView.findViewById(R.id.PackageTitle);
		deleteImageButton = (ImageButton) mView.findViewById(R.id.DeleteImageButton);
		packageImageView = (ImageView) mView.findViewById(R.id.PackageImageView);
		deleteImageButton.setImageBitmap(sDeleteBitmap);
		isSetPicture = true;
		
		deleteImageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (isSetPicture){
					CommonDialog deleteDialog = new CommonDialog(CommicApplication.getsCurrentActivity(), R.style.UpdateDialog);
					deleteDialog.setTitle(CommicApplication.getContext().getResources().getString(R.string.delete_or_not));
					deleteDialog.setContent(CommicApplication.getContext().getResources().getString(R.string.delete_message));
					deleteDialog.setOption(CommicApplication.getContext().getResources().getString(R.string.delete_cancel), 
							CommicApplication.getContext().getResources().getString(R.string.delete_ensure));
					// mId is read when the confirm option is clicked, so a row rebound by setData
					// in the meantime deletes its newest item.
					deleteDialog.setRightClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// 37: delete request for this store item
							SquareViewMgr.getInstance().requestStoreThumbNail(37, 
									mId, EditStoreCellView.this, mId);
						}
					});
					deleteDialog.show();
				}
			}
		});
		setSize();
		// Storing the cell as the view's tag lets code that holds only the inflated view get this
		// object back through getTag().
		mView.setTag(this);
	}
	
	private void setSize() {	
	}

	/**
	 * Must run before any response is handled, because it fixes mId, which getResourceId uses to
	 * accept or reject callbacks; the item id is passed both as resource and as request id.
	 */
	public void setData(StoreInventoryData data) {		
		
		mData = data;
		mId = mData.getItem_id();
		
		packageTitle.setText(mData.getTitle());
		// 35: thumbnail request for this store item
		SquareViewMgr.getInstance().requestStoreThumbNail(35, 
				mId, this, mId);
	}
	
	@Override
	public <V> void request(V o) {

	}

	@Override
	public void refresh() {
		
	}

	@Override
	public <T> T getData() {
		
		return null;
	}

	@Override
	public int getResourceId(int requestType) {
		
		return mData == null ? -1:mId;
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
		
		packageImageView.setImageBitmap(bitmap);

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
	public void getDate(long date) {
		
		
	}
	
	@Override
	public void updateCommendImage(boolean commend) {
		
		
	}
	
	@Override
	public boolean handlerRequest(Integer resource, Integer requestType, Integer requestId) {
		
		boolean ret = false;
		// The Integer argument is unboxed for the comparison, so a null resource throws
		// NullPointerException; a response for another item, such as one meant for a row since
		// rebound, stops here.
		if(getResourceId(requestType) != resource)
		{
			LogHelper.w(TAG, "handlerRequest " + resource + " not in the map!");
			return ret;
		}
		
		if(requestType == 35)
		{
			// Reads the bitmap that checkImageRequest stored under the same getBufferId key; only
			// this branch returns true, so a delete response reports false even after it triggers
			// the adapter update.
			Bitmap bitmap = BitmapController.getInstance()
					.getBuffer(BaseNetRequest.getBufferId(resource, requestType, requestId), requestType, requestId);
			packageImageView.setImageBitmap(bitmap);
			ret = true;
		}
		else if(requestType == 37)
		{
			if(mEditStoreAdapter != null){
				// Refreshing the adapter passed to the constructor is how the row reacts to a
				// delete; a null adapter skips it.
				mEditStoreAdapter.update();
			}
		}
		
		return ret;
	}
	
	@Override
	public boolean checkImageRequest(Integer resource, Integer requestType, Integer requestId) {
		
		if(resource != getResourceId(requestType))
		{
			LogHelper.w(TAG, "checkImageRequest resource: " + resource + " not match!");
			return false;
		}
		
		boolean ret = false;
		if(requestType == 35)
		{
			// The path is built from getMedia_link(), which this class returns as null; the buffer
			// is filled only when a file already exists there, and the result tells the caller
			// whether it was.
			String path = BaseNetRequest.getRequestImagePath(14, getMedia_link());
			File file = new File(path);
			if(file.exists())
			{
				BitmapController.getInstance().addBuffer(path, requestType, requestId, 
						BaseNetRequest.getBufferId(resource, requestType, requestId));
				ret = true;
			}
		}
		
		return ret;
	}
}
