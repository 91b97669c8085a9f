/*
 * Lists likes and subscribe comments from one FeedInformData as a single merged list. Each item's
 * getOrder value gives its row, and getItem and getView search both lists for the item whose order
 * equals the row.
 */
package air.mobi.xy3d.comics.view.adapter;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.communicate.SquareViewMgr;
import air.mobi.xy3d.comics.communicate.view.InformCellView;
import air.mobi.xy3d.comics.data.square.CommentsData;
import air.mobi.xy3d.comics.data.square.FeedInformData;
import air.mobi.xy3d.comics.data.square.FeedLikeData;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class FeedInformAdapter extends BaseAdapter {

    FeedInformData mFeedInformData;
    LayoutInflater mInflater;

    public FeedInformAdapter(FeedInformData datas) {
        mInflater = LayoutInflater.from(CommicApplication.getsCurrentActivity());
        mFeedInformData = datas;
    }

    @Override
    public int getCount() {
        // The row count is the sum of both lists, so each order value from 0 to count-1 is
        // expected to belong to exactly one item.
        return mFeedInformData.getFeedLikeDatas().size() + mFeedInformData.getFeedSubscribeDatas().size();
    }

    @Override
    public Object getItem(int position) {
        Object ob = null;

        // Checks index i in the likes list first, then in the subscribe list, for i from 0 to
        // position, so an item is found only if it sits at an index no greater than its order.
        // With like orders [0,2] and subscribe order [1], row 2 matches likes[1] at i=1. If no
        // item matches, the result is null.
        for (int i = 0; i <= position; i++) {
            if (i < mFeedInformData.getFeedLikeDatas().size() && ((FeedLikeData) mFeedInformData.getFeedLikeDatas().get(i)).getOrder() == position) {
                ob = mFeedInformData.getFeedLikeDatas().get(i);
                break;
            }
            else if (i < mFeedInformData.getFeedSubscribeDatas().size()
                    && ((CommentsData) mFeedInformData.getFeedSubscribeDatas().get(i)).getOrder() == position) {
                ob = mFeedInformData.getFeedSubscribeDatas().get(i);
                break;
            }
        }


        return ob;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = null;
        if (convertView == null) {
            view = SquareViewMgr.getInstance().getInformView(position);
        }
        else {
            view = convertView;
        }

        InformCellView vh = (InformCellView) view.getTag();

        // There is no break here: every match calls setData, so a later match overwrites an
        // earlier one. If nothing matches, the reused view keeps its old data.
        for (int i = 0; i <= position; i++) {
            if (i < mFeedInformData.getFeedLikeDatas().size() && ((FeedLikeData) mFeedInformData.getFeedLikeDatas().get(i)).getOrder() == position) {
                vh.setData((FeedLikeData) mFeedInformData.getFeedLikeDatas().get(i));
            }

            if (i < mFeedInformData.getFeedSubscribeDatas().size() && ((CommentsData) mFeedInformData.getFeedSubscribeDatas().get(i)).getOrder() == position) {
                vh.setData((CommentsData) mFeedInformData.getFeedSubscribeDatas().get(i));
            }

        }



        return view;
    }
}
