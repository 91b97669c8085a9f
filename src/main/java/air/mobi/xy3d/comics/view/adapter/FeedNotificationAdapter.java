/*
 * Lists feed notifications in cells built by SquareViewMgr. On construction it marks every
 * notification not yet ignored as ignored, both locally and on the server in one batched call.
 */
package air.mobi.xy3d.comics.view.adapter;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.api.WeServerAPI;
import air.mobi.xy3d.comics.communicate.SquareViewMgr;
import air.mobi.xy3d.comics.communicate.view.NotificationCellView;
import air.mobi.xy3d.comics.data.square.FeedNotificationData;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.concurrent.CopyOnWriteArrayList;

public class FeedNotificationAdapter extends BaseAdapter {

    CopyOnWriteArrayList<FeedNotificationData> mFeedNotificationDatas;
    LayoutInflater mInflater;

    public FeedNotificationAdapter(CopyOnWriteArrayList<FeedNotificationData> datas) {
        mInflater = LayoutInflater.from(CommicApplication.getsCurrentActivity());
        mFeedNotificationDatas = datas;

        // Notification ids are joined with '#': ids 12 and 30 give "12#30" once the trailing
        // separator is dropped. If all items already have ignore set to 1, no request is sent.
        StringBuffer sb = new StringBuffer();
        for (FeedNotificationData fd : datas) {
            int ignore = fd.getIgnore();
            if (ignore == 0) {
                long id = fd.getNotification_id();
                sb.append(id + "#");
                fd.setIgnore(1);
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
            WeServerAPI.ignoreNotification(1, sb.toString());
        }
    }

    @Override
    public int getCount() {
        return mFeedNotificationDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mFeedNotificationDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        if (convertView == null) {
            // Only new cells come from SquareViewMgr; reused views keep their NotificationCellView
            // tag and just get the item for the new position.
            view = SquareViewMgr.getInstance().getNotificationView(position);
        }
        else {
            view = convertView;
        }

        NotificationCellView vh = (NotificationCellView) view.getTag();
        vh.setData(mFeedNotificationDatas.get(position));

        return view;
    }

}
