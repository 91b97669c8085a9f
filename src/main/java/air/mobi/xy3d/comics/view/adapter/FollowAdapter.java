package air.mobi.xy3d.comics.view.adapter;

import air.mobi.xy3d.comics.communicate.MediaItemWrapper;
import air.mobi.xy3d.comics.communicate.SquareViewMgr;
import air.mobi.xy3d.comics.communicate.view.MainCellView;
import air.mobi.xy3d.comics.view.custom.FollowListView;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Follow feed rows: one MainCellView per media item. The cells get the list so that replying
 * to a comment can scroll their row into view.
 */
public class FollowAdapter extends BaseAdapter {

    private ArrayList<MediaItemWrapper> mList;
    private FollowListView mListView;

    public FollowAdapter(ArrayList<MediaItemWrapper> list, FollowListView listView) {
        mList = list;
        mListView = listView;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = SquareViewMgr.getInstance().getMainCellView(position, mListView);
        }
        // The cell view carries its MainCellView as tag; a recycled cell is set to its new row.
        MainCellView cellView = (MainCellView) convertView.getTag();
        cellView.setData(mList.get(position), position);
        return convertView;
    }
}
