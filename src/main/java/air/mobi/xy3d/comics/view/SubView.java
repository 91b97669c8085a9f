/*
 * Drives one page of a comics list: the ListView inside the given view, bound to a SubListAdapter
 * over Item wrappers for the comics of the category at this page's index. The constructor
 * registers on the EventBus and sets up the list, but comics are only loaded by the first
 * triggleInit or by refreshComics(false). When a DETAIL_LIST_UPDATED event names this page's
 * category, the list is reloaded, caches in RenderMgr cleared and the adapter reset. start and
 * setEnabled(true) make this adapter the one WeComicsDrawMgr draws into, while pause resets its
 * comic view proxies. After destory the listener is gone and the list and adapter are null, so no
 * other method may be called.
 */
package air.mobi.xy3d.comics.view;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.comics.ComicsMgr;
import air.mobi.xy3d.comics.comics.WeComicsDrawMgr;
import air.mobi.xy3d.comics.data.Comic;
import air.mobi.xy3d.comics.data.IItem;
import air.mobi.xy3d.comics.data.Item;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.UIEventMsg;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.render.RenderMgr;
import air.mobi.xy3d.comics.view.adapter.DrawComicProxy;
import air.mobi.xy3d.comics.view.adapter.SubListAdapter;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class SubView {
    private static final String TAG = SubView.class.getSimpleName();
    private ListView                 listView;
    /**
     * Comics last returned by ComicsMgr; detailList holds one Item per entry and is the list the
     * adapter was built with.
     */
    private List<Comic>              list          = new ArrayList<Comic>();
    private List<IItem>              detailList    = new ArrayList<IItem>();
    private int                      index;
    private View                     view;
    private SubListAdapter           subListAdapter;
    private List<String>             categoryList;
    /**
     * Guards triggleInit so the first load happens once; volatile so a set from one thread is seen
     * by others.
     */
    private volatile boolean         isInit        = false;
    private Context                  context;

    List<IItem>                      mainList      = new ArrayList<IItem>();

    public SubView(View view, int index) {
        this.view = view;
        this.context = CommicApplication.getContext();
        this.index = index;
        init();
    }

    public void destory() {
        // Unregistering first stops events from reaching a page whose views are about to be
        // nulled.
        EventBus.getDefault().unregister(this);
        categoryList.clear();
        subListAdapter.dispose();
        subListAdapter = null;
        view = null;
        listView.setAdapter(null);
        listView.setRecyclerListener(null);
        listView.setOnScrollListener(null);
        listView.setOnItemClickListener(null);
        listView = null;

        detailList.clear();
    }

    private void init() {
		EventBus.getDefault().register(this);
        setListView();

        categoryList = new ArrayList<String>();
        List<String> list = ComicsMgr.getInstance().getComicCategories();

        // Skips the first category and keeps the rest in order.
        for (int i = 0; i < list.size(); i++) {
            if (i != 0) {
                categoryList.add(list.get(i));
            }
        }
    }

    private void setListView() {
        listView = (ListView) view.findViewById(R.id.sub_homeList);
        subListAdapter = new SubListAdapter(context, detailList, listView);
        subListAdapter.setTag(index);
        listView.setDividerHeight(RenderMgr.px(30));
        listView.setAdapter(subListAdapter);
        listView.setRecyclerListener(subListAdapter);
        listView.setOnScrollListener(subListAdapter);
    }

    private void setList(int index, String category) {
        list.clear();
        // A null category means look it up from the index; the event path passes -1 and its own
        // category instead.
        if (category == null) {
            category = ComicsMgr.getInstance().getComicCategory(index);
        }
        LogHelper.i("DEBUG2", "subview " + category);
        // The second argument is false only on the event path, where index is -1.
        list = ComicsMgr.getInstance().getList(category, (index == -1 ? false : true), true);

        detailList.clear();
        for (Comic c : list) {
            // The null second argument means each Item carries only its comic.
            detailList.add(new Item(c, null));
        }
    }

    public void reset() {
    	subListAdapter.reset();
    }

    public void triggleInit() {
        if (isInit == false) {
            refreshComics(false);
            isInit = true;
        }
    }

    public void refreshComics(boolean UIOnly) {
        if (UIOnly) {
            // A UI only refresh leaves the data untouched and just asks RenderMgr to refresh its
            // comic views.
            RenderMgr.getInstance().refreshComicView(-1);
        } else {
            setList(index, null);
            subListAdapter.resetList(detailList);
            subListAdapter.reset();
        }
    }

    public void setEnabled(boolean enabled) {
        LogHelper.e(TAG, index + ". setEnabled: " + enabled);
        if (enabled) {
            WeComicsDrawMgr.getInstance().setCurrentAdapter(subListAdapter);
        }
    }

    public void refreshComics() {
        subListAdapter.refreshComics(false);
    }

    /**
     * The scrolling flag is cleared first so the forced refresh is not held back as if the list
     * were still moving.
     */
    public void forceRefresh() {
        LogHelper.w("ComicsView", "forceRefresh...");
        WeComicsDrawMgr.getInstance().setIsScrolling(false);
        subListAdapter.refreshComics(true);
    }

    public void setPause() {

    }

    public void pause() {
        LogHelper.i(TAG, index + ". pause()");
        List<DrawComicProxy> comicViews = subListAdapter.getComicViews();
        for (DrawComicProxy proxy : comicViews) {
            proxy.reset();
        }
    }

    public void start() {
        LogHelper.i(TAG, index + ". start()");
        WeComicsDrawMgr.getInstance().setCurrentAdapter(subListAdapter);
    }

    /**
     * Called by EventBus on the main thread for each posted UIEventMsg; only events whose message
     * equals this page's category are acted on, so other pages' updates are ignored.
     */
    public void onEventMainThread(UIEventMsg event) {
        if (event.id == EventID.DETAIL_LIST_UPDATED) {
            String currentCategory = ComicsMgr.getInstance().getComicCategory(index);
            if (currentCategory.equals(event.msg)) {
                setList(-1, event.msg);
                subListAdapter.resetList(detailList);
                // Invalidating rather than only notifying makes the list rebuild its rows, and the
                // cleared caches keep stale comic images from being reused.
                subListAdapter.notifyDataSetInvalidated();

                RenderMgr.getInstance().clearAllComicCaches();
                reset();
            }
        }
    }

    public void setShown(boolean shown) {
        LogHelper.d(TAG, index + ". set shown: " + shown);
        subListAdapter.setShown(shown);
    }

    public SubListAdapter getAdapter() {
        return subListAdapter;
    }
}
