/*
 * Shows a full-screen picker whose pages are grids of selectable items: a bubble page, a paster
 * page, then one page for each inventory record read from StoreDBMgr, with a horizontal tab bar
 * above the ViewPager. onCreate inflates the layout, and initUI posts the page and tab setup to
 * the ViewPager, so both run after the dialog's views exist. Pages are built before tabs because
 * one tab is made for each page. Tab clicks and page swipes both go through setTab, which keeps
 * the highlighted tab and mPosition in step. Picking a grid cell stores its id in editModelId and
 * dismisses the dialog, and callers read the choice back through getEditModelId.
 */
package air.mobi.xy3d.comics.view.custom;

import air.mobi.xy3d.comics.CameraAlbumActivity;
import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.communicate.view.StoreItemCellView;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.store.StoreDBMgr;
import air.mobi.xy3d.comics.store.StoreInventoryData;
import air.mobi.xy3d.comics.view.adapter.BubbleGridAdapter;
import air.mobi.xy3d.comics.view.adapter.EditGridAdapter;
import air.mobi.xy3d.comics.view.adapter.StoreItemAdapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PackageDialog extends Dialog implements View.OnClickListener {
    private static final String TAG = CameraAlbumActivity.class.getSimpleName();
    private ViewPager mViewPager;
    /**
     * Page views in pager order; both the tab loop and the pager adapter read from this list.
     */
    private List<View> mViews;
    /**
     * Index of the selected page and highlighted tab, and also the page the pager opens on.
     */
    private int mPosition = 0;
    private LinearLayout mLayout;
    private BubbleGridAdapter mBubbleGridAdapter;
    private EditGridAdapter mEditGridAdapter;
    /**
     * Tab labels: the resource array without its last entry, followed by the inventory titles.
     */
    private String[] nameArray;
    private HorizontalScrollView mTabScrollBar;
    /**
     * Tapping this view closes the dialog without changing editModelId.
     */
    private View cancelView;
    /**
     * Id of the picked cell; it is left unchanged when the dialog closes without a pick.
     */
    private String editModelId;

    public PackageDialog(Context context) {
        super(context);
    }

    public PackageDialog(Context context, int theme) {
        super(context, theme);

    }

    public PackageDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window is full-screen and transparent, so only the inflated layout is visible.
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        setContentView(R.layout.dialog_package);

        // The list must exist before the posted setup adds pages to it.
        mViews = new ArrayList<View>();
        initUI();
    }

    /***
     * 初始化UI
     */
    private void initUI() {
        mViewPager = (ViewPager) findViewById(R.id.dialog_package_viewpager);
        mTabScrollBar = (HorizontalScrollView) findViewById(R.id.dialog_package_tabScrollBar);
        cancelView = findViewById(R.id.dialog_package__view);
        mLayout = (LinearLayout) findViewById(R.id.dialog_package_tabLayout);
        cancelView.setOnClickListener(this);
        // Posting defers the setup until the ViewPager's message queue runs it, after onCreate
        // returns.
        mViewPager.post(new Runnable() {
            @Override
            public void run() {
                initPagers();
                initTab();
            }
        });

    }

    /***
     * 初始化分页
     */
    private void initPagers() {
        mViews.add(initBubbleView());
        mViews.add(initPasterView());
        initGridItems();
        mViewPager.setAdapter(new MyPagerAdapter(mViews));
        // The page listener is added after this call, so the opening page is highlighted by
        // initTab's final setTab rather than by onPageSelected.
        mViewPager.setCurrentItem(mPosition);
        // pager 滑动监听
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                // Swipes move the tab highlight as well.
                setTab(arg0);
            }
        });
    }

    /***
     * 初始化标签
     */
    private void initTab() {
        String[] array1 = CommicApplication.getContext().getResources().getStringArray(R.array.packageArray);
        ArrayList<StoreInventoryData> list = StoreDBMgr.getInstance().getAllItemsInItemsTable();
        String[] array2 = null;
        // The count drops the last resource entry and adds one slot per inventory title. For
        // example, a four-entry array and two titles give 3 + 2 = 5 names.
        int length = array1.length - 1;
        if (list != null && list.size() != 0) {
            array2 = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                String str = list.get(i).getTitle();
                array2[i] = str;
            }
            length += array2.length;
        }
        nameArray = new String[length];
        System.arraycopy(array1, 0, nameArray, 0, array1.length - 1);
        if (array2 != null) {
            System.arraycopy(array2, 0, nameArray, array1.length - 1, array2.length);
        }
        // One tab is made per page, labelled from nameArray starting at index 1, so page i shows
        // nameArray[i + 1]. With the five names above, page 0 shows the second resource entry.
        for (int i = 0; i < mViews.size(); i++) {
            // The index is copied into a final local so each click listener keeps its own value.
            final int position = i;
            View view = initTabBtn(nameArray[i + 1], null);
            mLayout.addView(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Highlights the tab first, then moves the pager; when the page changes,
                    // onPageSelected repeats setTab with the same index, which leaves the same
                    // state.
                    setTab(position);
                    mViewPager.setCurrentItem(position);
                }
            });
        }
        // Highlights the opening tab now that the tab views exist.
        setTab(mPosition);
    }

    private GridView initBubbleView() {
        GridView gridview = new GridView(CommicApplication.getsCurrentActivity());
        // 16 dp is converted to pixels and truncated (at density 2.0 this is 32 px) and used as
        // the left and top padding.
        final int mWidth = (int) (16.0f * CommicApplication.getContext().getResources().getDisplayMetrics().density);
        gridview.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        gridview.setPadding(mWidth, mWidth, 0, 0);
        gridview.setNumColumns(4);
        gridview.setBackgroundColor(CommicApplication.getContext().getResources().getColor(R.color.all_page_bgcolor));
        // A transparent selector hides the default pressed highlight.
        gridview.setSelector(new ColorDrawable(0));
        mBubbleGridAdapter = new BubbleGridAdapter();
        gridview.setAdapter(mBubbleGridAdapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cell's tag is read as the adapter's holder, and its id becomes the result
                // before the dialog closes.
                editModelId = (((BubbleGridAdapter.CellViewHolder) view.getTag()).id);
                dismiss();
            }
        });
        return gridview;
    }

    private GridView initPasterView() {
        GridView gridview = new GridView(CommicApplication.getsCurrentActivity());
        final int mWidth = (int) (16.0f * CommicApplication.getContext().getResources().getDisplayMetrics().density);
        gridview.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        gridview.setPadding(mWidth, mWidth, 0, 0);
        gridview.setNumColumns(4);
        gridview.setBackgroundColor(CommicApplication.getContext().getResources().getColor(R.color.all_page_bgcolor));
        gridview.setSelector(new ColorDrawable(0));
        mEditGridAdapter = new EditGridAdapter();
        gridview.setAdapter(mEditGridAdapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same pick-and-close flow as the bubble page, using the paster adapter's holder.
                editModelId = (((EditGridAdapter.CellViewHolder) view.getTag()).id);
                dismiss();
            }
        });
        return gridview;
    }

    /**
     * Builds a drawable that shows bg_package_tab when selected and white otherwise. onPostExecute
     * sets it as the background of the layout given to the constructor, unless that layout is
     * null.
     */
    private class LoadTabDrawableTask extends AsyncTask<String, Void, Drawable> {
        private LinearLayout mLayout;

        public LoadTabDrawableTask(LinearLayout layout) {
            mLayout = layout;
        }

        @Override
        protected Drawable doInBackground(String... params) {
            Drawable selectedDrawable;
            StateListDrawable stateListDrawable = new StateListDrawable();
            selectedDrawable = CommicApplication.getContext().getResources().getDrawable(R.drawable.bg_package_tab);
            // The selected state is added before the empty state set, which matches every state,
            // so white applies only when the view is not selected.
            stateListDrawable.addState(new int[] { android.R.attr.state_selected }, selectedDrawable);
            stateListDrawable.addState(new int[] {}, new ColorDrawable(Color.WHITE));
            return stateListDrawable;
        }

        @Override
        protected void onPostExecute(Drawable result) {
            if (mLayout != null) {
                mLayout.setBackgroundDrawable(result);
            }
        }
    }

    private void initGridItems() {
        // Adds one grid page after the bubble and paster pages for each inventory record, in list
        // order; a null or empty list adds none.
        ArrayList<StoreInventoryData> list = StoreDBMgr.getInstance().getAllItemsInItemsTable();
        if (list != null && list.size() > 0) {
            for (StoreInventoryData storeInventoryData : list) {
                GridView gridview = new GridView(CommicApplication.getsCurrentActivity());
                final int mWidth = (int) (16.0f * CommicApplication.getContext().getResources().getDisplayMetrics().density);
                gridview.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                gridview.setPadding(mWidth, mWidth, 0, 0);
                gridview.setNumColumns(4);
                gridview.setBackgroundColor(CommicApplication.getContext().getResources().getColor(R.color.all_page_bgcolor));
                gridview.setSelector(new ColorDrawable(0));
                // Each page's adapter is built from the record's count and item id.
                StoreItemAdapter storeItemAdapter = new StoreItemAdapter(storeInventoryData.getCount(), storeInventoryData.getItem_id());
                gridview.setAdapter(storeItemAdapter);
                gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Here the tag is a StoreItemCellView, and its edit id becomes the result.
                        editModelId = (((StoreItemCellView) view.getTag()).getEditId());
                        dismiss();
                    }
                });
                mViews.add(gridview);
            }
        }
    }

    /**
     * Inflates one tab view and sets its label. The tab wraps its text width and fills the bar's
     * height.
     */
    private View initTabBtn(String tabName, String path) {
        LinearLayout view = (LinearLayout) LayoutInflater.from(CommicApplication.getContext()).inflate(R.layout.package_selection_view, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        TextView mTabName = (TextView) view.findViewById(R.id.package_Tabstr);
        ImageView view1 = (ImageView) view.findViewById(R.id.package_TabImg);
        mTabName.setText(tabName);
        mTabName.setGravity(Gravity.CENTER);
        mTabName.setLayoutParams(params);
        view.setLayoutParams(params);
        return view;
    }

    /**
     * highlight the tab at position and scroll the tab bar to it
     * 
     * @param position
     */
    @SuppressLint("NewApi")
    public void setTab(int position) {
        // Works only when a tab exists at the current mPosition; otherwise it logs a warning and
        // mPosition stays as it was. The old tab's background is cleared, the new tab gets
        // bg_package_tab, and the bar scrolls to the new tab's x offset within the tab layout.
        if (mLayout != null && mLayout.getChildAt(mPosition) != null) {
            mLayout.getChildAt(mPosition).setBackground(null);
            mPosition = position;
            mLayout.getChildAt(mPosition).setBackground(CommicApplication.getContext().getResources().getDrawable(R.drawable.bg_package_tab));
            mTabScrollBar.scrollTo((int) mLayout.getChildAt(mPosition).getX(), 0);

        } else
            LogHelper.w("", "setTab fail!");
    }

    public String getEditModelId() {
        return editModelId;
    }

    public class MyPagerAdapter extends PagerAdapter {

        /**
         * This is the same list as the dialog's mViews, so page views are created once and only
         * attached and detached as pages come and go.
         */
        List<View> mViews;

        public MyPagerAdapter(List<View> views) {
            mViews = views;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LogHelper.d("scrolTab debug", "instantiateItem");
            container.addView(mViews.get(position));
            return mViews.get(position);
        }

        @Override
        public int getCount() {
            return mViews.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            LogHelper.d("scrolTab debug", "destory Item");
            // Only detaches the view; it stays in the list for reuse.
            container.removeView(mViews.get(position));
        }
    }

    public void setEditModelId(String editModelId) {
        this.editModelId = editModelId;
    }

    public int getmPosition() {
        return mPosition;
    }

    public void setmPosition(int mPosition) {
        // Stores one less than the argument, so callers pass a 1-based page: setmPosition(1) opens
        // page 0. It has to be called before the posted setup runs to change the opening page.
        this.mPosition = mPosition - 1;
    }

    @Override
    public void onClick(View v) {
        // In this file only cancelView registers this listener, so a tap there closes the dialog
        // without a pick.
        dismiss();
    }

}
