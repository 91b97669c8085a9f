/*
 * Lists FeedInteractionData items in cells built by SquareViewMgr, binding each row by position
 * directly from the shared list.
 */
package air.mobi.xy3d.comics.view.adapter;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.communicate.SquareViewMgr;
import air.mobi.xy3d.comics.communicate.view.InteractionCellView;
import air.mobi.xy3d.comics.data.square.FeedInteractionData;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.concurrent.CopyOnWriteArrayList;

public class FeedInteractionAdapter extends BaseAdapter {

    CopyOnWriteArrayList<FeedInteractionData> mFeedInteractionData;
    LayoutInflater mInflater;

    public FeedInteractionAdapter(CopyOnWriteArrayList<FeedInteractionData> datas) {
        mInflater = LayoutInflater.from(CommicApplication.getsCurrentActivity());
        mFeedInteractionData = datas;
    }

    @Override
    public int getCount() {
        return mFeedInteractionData.size();
    }

    @Override
    public Object getItem(int position) {
        return mFeedInteractionData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = null;
        if (convertView == null) {
            // New cells come from SquareViewMgr with an InteractionCellView tag; reused views keep
            // that tag and are only rebound.
            view = SquareViewMgr.getInstance().getInteractionView(position);
        }
        else {
            view = convertView;
        }

        InteractionCellView vh = (InteractionCellView) view.getTag();
        vh.setData(mFeedInteractionData.get(position));

        return view;
    }
}
