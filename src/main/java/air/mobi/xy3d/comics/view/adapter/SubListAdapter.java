/*
 * Supplies list rows as comic layouts grouped under one position tag. getView asks ComicViewMgr
 * for the layout of a row under mPositionTag and, when the draw manager reports that this adapter
 * needs a refresh, rebuilds the row's holder. getAllComicViews gathers the draw proxies of every
 * layout registered under the same tag. setTag chooses that tag, so it decides which group of
 * layouts both getView and getAllComicViews use.
 */
package air.mobi.xy3d.comics.view.adapter;

import air.mobi.xy3d.comics.comics.WeComicsDrawMgr;
import air.mobi.xy3d.comics.data.IItem;
import air.mobi.xy3d.comics.render.RenderMgr;
import air.mobi.xy3d.comics.view.custom.ComicViewMgr;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import java.util.ArrayList;
import java.util.List;

public class SubListAdapter extends ComicBaseAdapter {

    public SubListAdapter(Context context, List<IItem> List, AbsListView ListView) {
        super(List, ListView);
        mComicList = List;
    }

    @Override
    public void dispose() {
        super.dispose();
    }

    @Override
    public void resetList(List<IItem> li) {
    }

    @Override
    public int getCount() {
        return mComicList.size();
    }

    @Override
    public void onMovedToScrapHeap(View view) {
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // on API 14 and 15 the first items get a fresh layout while measuring
        boolean isMeasure = false;
        // The range is API 14 and 15 only: ICE_CREAM_SANDWICH is included and JELLY_BEAN is
        // excluded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            if (position < 2 && RenderMgr.getInstance().isOnMeasureing()) {
                isMeasure = true;
            }
        }
        View view = ComicViewMgr.getInstance().requireComicLayout(position, mPositionTag,
                convertView, isMeasure);
        ViewHolder holder = (ViewHolder) view.getTag();

        // A row whose view has no holder yet is always considered. A row that already has one is
        // considered only while the render manager is not in its tag-change state.
        if (null == holder || !RenderMgr.getInstance().isChangeTag()) {

            if (WeComicsDrawMgr.getInstance().isNeedRefresh(this)) {
                updateViewHolder(view, position);
            }
        }

        return view;
    }

    @Override
    protected List<DrawComicProxy> getAllComicViews() {
        List<View> views = ComicViewMgr.getInstance().getComicLayout(mPositionTag);
        List<DrawComicProxy> proxys = new ArrayList<DrawComicProxy>();
        // Builds one proxy entry per layout, in the order ComicViewMgr returns them.
        for (View tmp : views) {
            ViewHolder holder = getCreateViewHolder(tmp);
            proxys.add(holder.mDrawComicProxy);
        }
        return proxys;
    }

    public void setTag(int tag) {
        mPositionTag = tag;
    }

    public int getPosition() {
        return mPositionTag;
    }

}
