package air.mobi.xy3d.comics.view.adapter;

import air.mobi.xy3d.comics.communicate.MediaItemWrapper;
import air.mobi.xy3d.comics.communicate.SquareViewMgr;
import air.mobi.xy3d.comics.communicate.view.MainCellView;

import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.ArrayList;

/**
 * Pages of a profile's media, one full MainCellView per page in a ScrollView. It keeps its own
 * copy of the list, so the profile can reload its list while the pager is open.
 */
public class PersonalDetailAdapter extends PagerAdapter {

    private ArrayList<MediaItemWrapper> mList;

    public PersonalDetailAdapter(ArrayList<MediaItemWrapper> list) {
        mList = new ArrayList<MediaItemWrapper>(list);
    }

    public ArrayList<MediaItemWrapper> getmList() {
        return mList;
    }

    /**
     * Removes the first item with this media id (a deleted media).
     */
    public void checkSquareList(int mediaId) {
        for (int i = 0; i < mList.size(); i++) {
            if (mList.get(i).getmMediaPopularData().getMedia_id() == mediaId) {
                mList.remove(i);
                break;
            }
        }
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is rebuilt on notifyDataSetChanged, since items can be removed.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ScrollView scrollView = new ScrollView(container.getContext());
        scrollView.setBackgroundColor(Color.WHITE);
        // -1: a cell outside any list, as in the media viewer.
        View cell = SquareViewMgr.getInstance().getMainCellView(-1, null);
        scrollView.addView(cell);
        ((MainCellView) cell.getTag()).setData(mList.get(position), -1);
        container.addView(scrollView);
        return scrollView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
