/*
 * Builds one store grid cell that shows a package title and thumbnail, and joins the shared image
 * request flow through IViewRequest. setData stores the inventory item, shows its title and asks
 * SquareViewMgr for a thumbnail under request tag 35, keyed by the item id. handlerRequest and
 * checkImageRequest act only on callbacks whose resource id still equals the current item id, so
 * results for an item the cell no longer shows are ignored. Most other interface methods are empty
 * or return fixed values.
 */
package air.mobi.xy3d.comics.communicate.view;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.communicate.BaseNetRequest;
import air.mobi.xy3d.comics.communicate.BitmapController;
import air.mobi.xy3d.comics.communicate.IViewRequest;
import air.mobi.xy3d.comics.communicate.SquareViewMgr;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.store.StoreInventoryData;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class StoreCellView implements IViewRequest {
	private final static String TAG = StoreCellView.class.getSimpleName();

	public static Bitmap mChoosenBitmap = null;

	public static Bitmap mDefaulltBitmap = null;
	
	/**
	 * Shared by every cell and computed once, on the first construction: mWidth is a 24 dp margin
	 * in pixels and width is a quarter of the screen width. -1 marks a value not yet computed.
	 */
	private static int mWidth = -1;
	private static int width = -1;



	private int mId;

	private LayoutInflater mLayoutInflater = LayoutInflater.from(CommicApplication.getContext());
	private View mView;
	private ImageView mPackageImg;
	private TextView mPackageName;
	
	private StoreInventoryData mData;


	/**
	 * Inflates the grid item layout, finds the image and title views, sizes the root and tags it
	 * with this object so the view can be mapped back to its cell.
	 */
	public StoreCellView() {
		mView = mLayoutInflater.inflate(R.layout.page_grid_item, null);
		mPackageImg = (ImageView) mView.findViewById(R.id.packageImg);
		mPackageName = (TextView) mView.findViewById(R.id.packageText);
		setSize();
		mView.setTag(this);

	}

	private void setSize(){
		if (mWidth <= 0 || width <= 0) {
	        mWidth = (int)(24 *CommicApplication.getContext().getResources().getDisplayMetrics().density);
			width = CommicApplication.ScreenWidth / 4;
		}
		
		// The cell is width minus the margin wide and width tall; a 1080 px screen at density 3
		// gives 270 - 72 = 198 by 270 pixels.
		AbsListView.LayoutParams layout = new AbsListView.LayoutParams(width - mWidth
				, width);

		mView.setLayoutParams(layout);
	}
	
	
	
	/**
	 * Until this runs mData is null and getResourceId returns -1, so no callback matches. The item
	 * id is passed as both the resource id and the request index.
	 */
	public void setData(StoreInventoryData data) {
		mData = data;
		mId = mData.getItem_id();
		mPackageName.setText(mData.getTitle());
		
		SquareViewMgr.getInstance().requestStoreThumbNail(35, mId, this, mId);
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
        // The aim argument is ignored; the result is -1 before setData and the current item id
        // after it.
        return mData == null ? -1 : mId;
	}

	@Override
	public int getUserid() {
		return 0;
	}

	@Override
	public boolean handlerRequest(Integer aResourceId, Integer aRequestId,
			Integer aRequestIndex) {
		boolean success = false;

        // A mismatch means the result belongs to an item shown earlier, before setData was called
        // again, so it is logged and dropped and false is returned.
        if(getResourceId(aRequestId) != aResourceId){
        	LogHelper.w(TAG, "handlerRequest "+aResourceId+" not in the map!");
        }else{
			if (aRequestId == 35) {
				// The bitmap is read under the buffer id derived from the same resource, tag and
				// index triple that checkImageRequest uses to store it.
				Bitmap img = BitmapController.getInstance()
							.getBuffer(BaseNetRequest.getBufferId(aResourceId, aRequestId, aRequestIndex), aRequestId, aRequestIndex);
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
        if(aResourceId != getResourceId(aRequestId)){
            LogHelper.w(TAG, "checkImageRequest resource: " + aResourceId + " not match!");
        } else{
			if (aRequestId == 35) {
	
				// Looks for an image already on disk. When the file exists it is registered in
				// BitmapController under the buffer id that handlerRequest later reads, and true
				// is returned.
				String file_path = BaseNetRequest.getRequestImagePath(
						14, getMedia_link());
				File f = new File(file_path);
				if (f.exists()) {
					BitmapController.getInstance().addBuffer(file_path, aRequestId, aRequestIndex, BaseNetRequest.getBufferId(aResourceId, aRequestId, aRequestIndex));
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
}
