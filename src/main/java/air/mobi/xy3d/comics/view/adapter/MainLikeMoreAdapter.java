/*
 * Adapter for a list of like entries held in a MediaDetailCommentsData, with the current user's
 * own entry moved to the top when present. Row views come from SquareViewMgr and are filled
 * through the SubscribeCellView stored as their tag, while the count and items read the data
 * object's array and count directly.
 */
package air.mobi.xy3d.comics.view.adapter;

import air.mobi.xy3d.comics.communicate.SquareViewMgr;
import air.mobi.xy3d.comics.communicate.view.SubscribeCellView;
import air.mobi.xy3d.comics.data.square.CommentsData;
import air.mobi.xy3d.comics.data.square.MediaDetailCommentsData;
import air.mobi.xy3d.comics.player.WePlayerMgr;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.LinkedList;

public class MainLikeMoreAdapter extends BaseAdapter
{
    
    private MediaDetailCommentsData mLikeList;
    
    public MainLikeMoreAdapter(MediaDetailCommentsData list)
    {
        this.mLikeList = list;
        sortDatas();
    }
    
    public int getCount()
    {
        return mLikeList != null ? mLikeList.getCount() : 0;
    }
    
    public Object getItem(int position)
    {
        // Returns the raw array entry; position has to lie within the array.
        return mLikeList != null ? mLikeList.getData()[position] : null;
    }
    
    public long getItemId(int arg0)
    {
        return 0;
    }
    
    public View getView(int position, View convertView, ViewGroup arg2)
    {
        if (convertView == null)
        {
            convertView = SquareViewMgr.getInstance().getSubscribeCellView();
        }
        // Expects views from getSubscribeCellView to carry a SubscribeCellView tag; a null entry
        // leaves the recycled cell showing its previous content.
        SubscribeCellView cell = (SubscribeCellView) convertView.getTag();
        if (mLikeList != null && mLikeList.getData()[position] != null)
        {
            cell.setData(mLikeList.getData()[position]);
        }
        return convertView;
    }
    
    /**
     * Compares the user's account id with each sender id as a string; the match goes first and the
     * others keep their order, e.g. [B, U, C] becomes [U, B, C]. With no match the data and count
     * stay as they were.
     */
    public void sortDatas()
    {
        CommentsData[] mCommentsDatas = mLikeList.getData();
        CommentsData mUserCommentsData = null;
        LinkedList<CommentsData> mList = new LinkedList<CommentsData>();
        for (int i = 0; i < mCommentsDatas.length; i++)
        {
            if (WePlayerMgr.getUserPlayer().getAccountId()
                    .equals(mCommentsDatas[i].getFrom().getUserid() + ""))
            {
                mUserCommentsData = mCommentsDatas[i];
            }
            else
            {
                mList.add(mCommentsDatas[i]);
            }
        }
        if (mUserCommentsData != null)
        {
            mList.add(0, mUserCommentsData);
            CommentsData[] commentsDatas = mList.toArray(new CommentsData[mList.size()]);
            mLikeList.setData(commentsDatas);
            mLikeList.setCount(mList.size());
        }
    }
}
