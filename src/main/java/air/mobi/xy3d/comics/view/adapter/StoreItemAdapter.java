package air.mobi.xy3d.comics.view.adapter;

import air.mobi.xy3d.comics.communicate.SquareViewMgr;
import air.mobi.xy3d.comics.communicate.view.StoreItemCellView;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Grid of the pictures of one owned store item: cell i shows picture i of item itemId.
 */
public class StoreItemAdapter extends BaseAdapter {

    private int mCount;
    private int mItemId;

    public StoreItemAdapter(int count, int itemId) {
        mCount = count;
        mItemId = itemId;
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = SquareViewMgr.getInstance().getStoreCellItemView();
        }
        // The tag is the StoreItemCellView; PackageDialog reads it back on a tap.
        StoreItemCellView cellView = (StoreItemCellView) convertView.getTag();
        cellView.setData(mItemId, position);
        return convertView;
    }
}
