/*
 * List adapter for the comments in a MediaDetailCommentsData, showing only those whose block value
 * is 0. The constructor builds the filtered list with filterData, and that list backs the count,
 * the items and the bound rows. Row views come from SquareViewMgr and are filled through the
 * CommentBaseView stored in their tag.
 */
package air.mobi.xy3d.comics.view.adapter;

import air.mobi.xy3d.comics.communicate.SquareViewMgr;
import air.mobi.xy3d.comics.communicate.view.CommentBaseView;
import air.mobi.xy3d.comics.data.square.CommentsData;
import air.mobi.xy3d.comics.data.square.MediaDetailCommentsData;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.LinkedList;

public class CommentsAdapt extends BaseAdapter {
	private LinkedList<CommentsData> reCommentsDatas;
	private  MediaDetailCommentsData commentsData;
	private int mResourceId;

	public CommentsAdapt(MediaDetailCommentsData commentsData, int resource) {
		this.commentsData = commentsData;
		filterData(commentsData);
		this.mResourceId = resource;
	}

	@Override
	public int getCount() {
		return reCommentsDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return reCommentsDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows skip creation; every row, new or reused, must carry a CommentBaseView tag.
		if (convertView == null) {
			convertView = SquareViewMgr.getInstance().getCommentView(position, mResourceId);
		}
		CommentBaseView view = (CommentBaseView) convertView.getTag();
		view.setData(reCommentsDatas.get(position), position);		
		return convertView;
	}
	
	/**
	 * Rebuilds the list from scratch on each call, keeping the source order.
	 */
	public void filterData(MediaDetailCommentsData commentsData){		
		reCommentsDatas = new LinkedList<CommentsData>();
		for (int i = 0; i < commentsData.getData().length; i++) {
			if (commentsData.getData()[i].getBlock() == 0) {
				reCommentsDatas.add(commentsData.getData()[i]);
			}
		}
	}

}
