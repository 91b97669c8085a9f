/*
 * Shows a list of subscription records, with the current user's own records moved to the top.
 * setData stores the shared copy-on-write list and reorders it in place. getView reuses the
 * recycled row or gets a new cell from SquareViewMgr. The row's tag holds the SubscribeCellView
 * that renders the record.
 */
package air.mobi.xy3d.comics.view.adapter;

import air.mobi.xy3d.comics.communicate.SquareViewMgr;
import air.mobi.xy3d.comics.communicate.view.SubscribeCellView;
import air.mobi.xy3d.comics.data.square.SubscribeData;
import air.mobi.xy3d.comics.player.WePlayerMgr;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.concurrent.CopyOnWriteArrayList;

public class SubscribeAdapter extends BaseAdapter{

    private CopyOnWriteArrayList<SubscribeData> mList;
    
    public void setData(CopyOnWriteArrayList<SubscribeData> data) {
        mList = data;
        sortDatas();
    }

    @Override
    public int getCount() {
        return mList != null ? mList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mList != null ?  mList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        if(convertView == null){
            convertView = SquareViewMgr.getInstance().getSubscribeCellView();
        }
        
        // Rows from SquareViewMgr carry their SubscribeCellView as the tag, so the cast relies on
        // that.
        SubscribeCellView cellView = (SubscribeCellView)convertView.getTag();
        
        if(mList != null && mList.get(position) != null){
            cellView.setData(mList.get(position));
        }
        
        return convertView;
    }
    
    public void sortDatas(){
        for(int i = 0; i < mList.size(); i++){
            // The user id is turned into text by appending "" before it is compared with the
            // account id. For example, user id 42 matches account id "42".
            if(WePlayerMgr.getUserPlayer().getAccountId().equals(mList.get(i).getUserid()+"")){
                SubscribeData mSubscribeData = mList.get(i);
                // Removing and reinserting at index 0 moves a match to the front. [a, b, me]
                // becomes [me, a, b]. With two matches, [me1, x, me2] becomes [me2, me1, x], so a
                // later match ends up ahead of an earlier one.
                mList.remove(i);
                mList.add(0, mSubscribeData);
            }
        }
    }

}
