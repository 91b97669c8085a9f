/*
 * Lists store inventory items from StoreDBMgr in cells that SquareViewMgr builds. update reloads
 * the list, refreshes the view and reports the new item count to an optional listener.
 */
package air.mobi.xy3d.comics.view.adapter;

import air.mobi.xy3d.comics.EditStoreActivity;
import air.mobi.xy3d.comics.communicate.SquareViewMgr;
import air.mobi.xy3d.comics.communicate.view.EditStoreCellView;
import air.mobi.xy3d.comics.store.StoreDBMgr;
import air.mobi.xy3d.comics.store.StoreInventoryData;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class EditStoreAdapter extends BaseAdapter {
    private ArrayList<StoreInventoryData> mDatas;
    private static final String TAG = EditStoreAdapter.class.getSimpleName();

    private EditStoreActivity.StoreListListener mListener;

    public EditStoreAdapter(ArrayList<StoreInventoryData> datas) {
        this.mDatas = datas;
    }

    public void setListener(EditStoreActivity.StoreListListener _listener) {
        mListener = _listener;
    }

    /**
     * The listener gets 0 when the database returns null or an empty list, and the list size
     * otherwise.
     */
    public void update() {
        mDatas = StoreDBMgr.getInstance().getAllItemsInItemsTable();
        this.notifyDataSetChanged();
        if (mListener != null) {
            if (mDatas == null || mDatas.size() == 0) {
                mListener.listNotify(0);
            }
            else {
                mListener.listNotify(mDatas.size());
            }
        }
    }

    @Override
    public int getCount() {
        return mDatas != null ? mDatas.size() : 0;
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = SquareViewMgr.getInstance().getEditStoreCellView(this);
        }

        // Cells from SquareViewMgr carry their EditStoreCellView as the tag, and reused views keep
        // that tag; rows hold no item objects, so getItem returns null and getItemId returns 0.
        EditStoreCellView cellView = (EditStoreCellView) convertView.getTag();
        cellView.setData(mDatas.get(position));

        return convertView;
    }
}
