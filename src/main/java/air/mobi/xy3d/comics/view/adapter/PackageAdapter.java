/*
 * Backs a grid of purchasable packages: a fixed list of package names and icons read from
 * resources, with store inventory items from StoreDBMgr placed before the last package. The
 * constructor calls initDatas, so the names and icons are ready at once. The store list stays null
 * until setDatas or update supplies it, and getCount and getView handle both states. getView
 * builds one of two cell kinds per position, a StoreCellView for inventory entries or an inflated
 * page_grid_item for packages, and checks a recycled view's tag before reusing it.
 */
package air.mobi.xy3d.comics.view.adapter;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.communicate.SquareViewMgr;
import air.mobi.xy3d.comics.communicate.view.StoreCellView;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.store.StoreDBMgr;
import air.mobi.xy3d.comics.store.StoreInventoryData;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * 购买 --包装 adapter
 */
public class PackageAdapter extends BaseAdapter implements ShowableAdapter,RecyclableAdapter{	
	private int mWidth;
	private LayoutInflater layoutInflater;
	private String[] nameArray;
	private String[] bitmapArray;
	private ArrayList<StoreInventoryData> mDatas;
	private HashMap<String, Bitmap> mIcons;
	private LinkedList<String> mNames;
	
	public PackageAdapter(){
		layoutInflater=LayoutInflater.from(CommicApplication.getContext());
		// 24dp converted to pixels, which is later taken off each package cell's width; for
		// example, density 3 gives 72px.
		mWidth = (int) (24 * CommicApplication.getContext().getResources().getDisplayMetrics().density);
		initDatas();
	}
	
	/**
	 * Pairs nameArray[i] with bitmapArray[i], so BitmapPath needs at least as many entries as
	 * packageArray. Icons are keyed by name, so a repeated name keeps only its last icon but still
	 * appears twice in mNames.
	 */
	public void initDatas(){
		mIcons = new HashMap<String, Bitmap>();
		mNames = new LinkedList<String>();
		nameArray = CommicApplication.getContext().getResources().getStringArray(R.array.packageArray);
		bitmapArray = CommicApplication.getContext().getResources().getStringArray(R.array.BitmapPath);
		for (int i = 0; i < nameArray.length; i++) {			
			mNames.add(nameArray[i]);
			Bitmap bitmap=ResourceUtil.getBitmapByDpi(bitmapArray[i]);
			mIcons.put(nameArray[i], bitmap);
		}
	}
	
	public void setDatas(ArrayList<StoreInventoryData> datas){
		mDatas = datas;
	}

	@Override
	public int getCount() {
		// N package names plus M store items, or just N before any store data is set.
		return  mDatas!=null?mDatas.size()+mNames.size():mNames.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 商店物品排在固定包装之间，最后一格显示最后一个包装
		if (position >= mNames.size()-1 && position != getCount()-1) {
			// The grid mixes two cell kinds, so a recycled view is reused only when its tag
			// matches the kind needed here.
			if (convertView == null || !(convertView.getTag() instanceof StoreCellView)) {
                convertView = SquareViewMgr.getInstance().getStoreCellView();
            }         
            StoreCellView storeCellView=(StoreCellView)convertView.getTag();
            storeCellView.setData(mDatas.get(position-mNames.size()+1));          
		}else {
			CellViewHolder cellviewHolder = null;
			if (convertView != null &&  (convertView.getTag() instanceof CellViewHolder)) {
				cellviewHolder = (CellViewHolder) convertView.getTag();
			}else{
				cellviewHolder=new CellViewHolder();
				convertView=layoutInflater.inflate(R.layout.page_grid_item, null);
				cellviewHolder.packageImg=(ImageView)convertView.findViewById(R.id.packageImg);
				cellviewHolder.packname=(TextView)convertView.findViewById(R.id.packageText);
				// A cell is a quarter of the screen tall and that minus mWidth wide; for example,
				// a 1080px screen at density 3 gives 198x270.
				int width = CommicApplication.ScreenWidth / 4;
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(width - mWidth, width);
				convertView.setLayoutParams(params);
				convertView.setTag(cellviewHolder);
			}		
			String name=null;
			Bitmap bitmap=null;
			// The final position maps to the last name rather than to index position, because the
			// store items push it past the names.
			if (position == getCount()-1) {
				name = mNames.getLast();
				bitmap = mIcons.get(name);
			}else {
				name = mNames.get(position);
				bitmap = mIcons.get(name);
			}
			cellviewHolder.packname.setText(name);
			cellviewHolder.packageImg.setImageBitmap(bitmap);	
			
		}		
        return convertView;
	}

	public HashMap<String, Bitmap> getmIcons() {
		return mIcons;
	}

	public void setmIcons(HashMap<String, Bitmap> mIcons) {
		this.mIcons = mIcons;
	}

	public LinkedList<String> getmNames() {
		return mNames;
	}

	public void setmNames(LinkedList<String> mNames) {
		this.mNames = mNames;
	}
	
	public class CellViewHolder{
		public ImageView packageImg;
		public TextView packname;
	}
    
	public void setShowable(boolean isSeen) {
        
    }
	
	public void recycle(){
		
	}
	
	public void update(){	
		 // Replaces the store list with every item from the database and redraws the grid.
		 setDatas(StoreDBMgr.getInstance().getAllItemsInItemsTable());
	     notifyDataSetChanged();
	}
}
