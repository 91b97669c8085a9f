/*
 * Lists feed comments in cells built by SquareViewMgr. On construction it marks every comment not
 * yet ignored as ignored, both locally and on the server in one batched call.
 */
package air.mobi.xy3d.comics.view.adapter;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.api.WeServerAPI;
import air.mobi.xy3d.comics.communicate.SquareViewMgr;
import air.mobi.xy3d.comics.communicate.view.CommentCellView;
import air.mobi.xy3d.comics.data.square.FeedCommentData;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.concurrent.CopyOnWriteArrayList;

public class FeedCommentAdapter extends BaseAdapter {
	CopyOnWriteArrayList<FeedCommentData> mFeedCommentDatas;
	LayoutInflater mInflater;

	public FeedCommentAdapter(CopyOnWriteArrayList<FeedCommentData> comments) {
		mInflater = LayoutInflater.from(CommicApplication.getsCurrentActivity());
		mFeedCommentDatas = comments;

		// Ids are joined with '#': comments 5 and 9 give "5#9" after the trailing separator is
		// removed. If every comment already has ignore set to 1, no request is sent.
		StringBuffer sb = new StringBuffer();
		for (FeedCommentData fd : comments) {
			int ignore = fd.getIgnore();
			if (ignore == 0) {
				long id = fd.getComment().getId();
				sb.append(id + "#");
				fd.setIgnore(1);
			}
		}
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
			WeServerAPI.ignoreComment(1, sb.toString());
		}

	}

	@Override
	public int getCount() {
		return mFeedCommentDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return mFeedCommentDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = null;
		if (convertView == null) {
			view = SquareViewMgr.getInstance().getCommentView(position);
		} else {
			view = convertView;
		}

		// The CommentCellView tag set by SquareViewMgr survives reuse, so a reused view only needs
		// new data.
		CommentCellView vh = (CommentCellView) view.getTag();
		vh.setData(mFeedCommentDatas.get(position));

		return view;
	}

}
