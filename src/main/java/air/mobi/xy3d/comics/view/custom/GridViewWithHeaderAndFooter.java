package air.mobi.xy3d.comics.view.custom;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * GridView with full-width header and footer rows. Each header or footer takes a whole row: the
 * view sits in the first column, stretched across the grid, and the other columns of that row
 * hold invisible fillers of the same height. Item click positions are given without the header
 * cells, so they index the caller's own adapter.
 */
public class GridViewWithHeaderAndFooter extends GridView {

    /** AdapterView's hidden ITEM_VIEW_TYPE_HEADER_OR_FOOTER: never recycled, as in ListView. */
    private static final int ITEM_VIEW_TYPE_HEADER_OR_FOOTER = -2;

    private static class FixedViewInfo {
        View view;
        FullWidthLayout container;
        Object data;
        boolean isSelectable;
    }

    private ArrayList<FixedViewInfo> mHeaderViewInfos = new ArrayList<FixedViewInfo>();
    private ArrayList<FixedViewInfo> mFooterViewInfos = new ArrayList<FixedViewInfo>();
    private HeaderFooterAdapter mWrapAdapter;
    private OnItemClickListener mOnItemClickListener;
    // No initializer: GridView's constructor sets it through setNumColumns before field init runs.
    private int mRequestedNumColumns;

    public GridViewWithHeaderAndFooter(Context context) {
        super(context);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addHeaderView(View v, Object data, boolean isSelectable) {
        mHeaderViewInfos.add(createInfo(v, data, isSelectable));
        notifyWrapAdapter();
    }

    public void addFooterView(View v, Object data, boolean isSelectable) {
        mFooterViewInfos.add(createInfo(v, data, isSelectable));
        notifyWrapAdapter();
    }

    public boolean removeFooterView(View v) {
        for (int i = 0; i < mFooterViewInfos.size(); i++) {
            FixedViewInfo info = mFooterViewInfos.get(i);
            if (info.view == v) {
                mFooterViewInfos.remove(i);
                info.container.removeView(v);
                notifyWrapAdapter();
                return true;
            }
        }
        return false;
    }

    public int getFooterViewsCount() {
        return mFooterViewInfos.size();
    }

    /**
     * Sets the height of a header view added earlier; the fillers of its row follow it.
     */
    protected void setHeaderHeight(View header, int height) {
        ViewGroup.LayoutParams params = header.getLayoutParams();
        params.height = height;
        header.setLayoutParams(params);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mWrapAdapter != null) {
            mWrapAdapter.release();
            mWrapAdapter = null;
        }
        if (adapter != null) {
            mWrapAdapter = new HeaderFooterAdapter(adapter);
        }
        super.setAdapter(mWrapAdapter);
    }

    @Override
    public void setNumColumns(int numColumns) {
        mRequestedNumColumns = numColumns;
        super.setNumColumns(numColumns);
        notifyWrapAdapter();
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
        super.setOnItemClickListener(listener == null ? null : new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int dataPosition = position - mHeaderViewInfos.size() * getColumns();
                if (mWrapAdapter != null && dataPosition >= 0
                        && dataPosition < mWrapAdapter.mAdapter.getCount()) {
                    mOnItemClickListener.onItemClick(parent, view, dataPosition, id);
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With auto_fit the column count is known only after measuring.
        if (mWrapAdapter != null && mWrapAdapter.mNumColumns != getColumns()) {
            mWrapAdapter.notifyDataSetChanged();
        }
    }

    private int getColumns() {
        if (mRequestedNumColumns > 0) {
            return mRequestedNumColumns;
        }
        return Math.max(getNumColumns(), 1);
    }

    private FixedViewInfo createInfo(View v, Object data, boolean isSelectable) {
        FixedViewInfo info = new FixedViewInfo();
        info.container = new FullWidthLayout(getContext());
        info.container.addView(v);
        info.view = v;
        info.data = data;
        info.isSelectable = isSelectable;
        return info;
    }

    private void notifyWrapAdapter() {
        if (mWrapAdapter != null) {
            mWrapAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Holds a header or footer and measures itself as wide as the grid's content area.
     */
    private class FullWidthLayout extends FrameLayout {
        private ArrayList<RowFiller> mFillers = new ArrayList<RowFiller>();

        public FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int oldHeight = getMeasuredHeight();
            int width = GridViewWithHeaderAndFooter.this.getMeasuredWidth()
                    - GridViewWithHeaderAndFooter.this.getPaddingLeft()
                    - GridViewWithHeaderAndFooter.this.getPaddingRight();
            if (width <= 0) {
                width = MeasureSpec.getSize(widthMeasureSpec);
            }
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
            // The fillers of this row come after it in the same layout pass: have them measured again.
            if (getMeasuredHeight() != oldHeight) {
                for (RowFiller filler : mFillers) {
                    filler.forceLayout();
                }
            }
        }
    }

    /**
     * An empty cell as tall as the first view of its row. GridView starts the next row under the
     * last cell of a row, so the fillers must not be shorter than the row.
     */
    private class RowFiller extends View {
        private View mRowView;

        public RowFiller(Context context) {
            super(context);
            setVisibility(View.INVISIBLE);
        }

        void setRowView(View rowView) {
            if (mRowView != rowView) {
                if (mRowView instanceof FullWidthLayout) {
                    ((FullWidthLayout) mRowView).mFillers.remove(this);
                }
                if (rowView instanceof FullWidthLayout) {
                    ((FullWidthLayout) rowView).mFillers.add(this);
                }
                mRowView = rowView;
                requestLayout();
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                    mRowView == null ? 0 : mRowView.getMeasuredHeight());
        }
    }

    /**
     * Positions: header rows, then the items, then empty cells up to the end of the last item
     * row (only when there are footers), then footer rows.
     */
    private class HeaderFooterAdapter extends BaseAdapter {
        private ListAdapter mAdapter;
        private int mNumColumns;
        private View mRowStartView;
        private DataSetObserver mObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };

        HeaderFooterAdapter(ListAdapter adapter) {
            mAdapter = adapter;
            mNumColumns = getColumns();
            mAdapter.registerDataSetObserver(mObserver);
        }

        void release() {
            mAdapter.unregisterDataSetObserver(mObserver);
        }

        @Override
        public void notifyDataSetChanged() {
            mNumColumns = getColumns();
            super.notifyDataSetChanged();
        }

        private int getHeadersCount() {
            return mHeaderViewInfos.size() * mNumColumns;
        }

        private int getPaddedItemsCount() {
            int count = mAdapter.getCount();
            if (mFooterViewInfos.size() > 0 && count % mNumColumns != 0) {
                count += mNumColumns - count % mNumColumns;
            }
            return count;
        }

        @Override
        public int getCount() {
            return getHeadersCount() + getPaddedItemsCount() + mFooterViewInfos.size() * mNumColumns;
        }

        /** The header or footer whose row holds this position, or null for an item cell. */
        private FixedViewInfo getFixedInfo(int position) {
            int headers = getHeadersCount();
            if (position < headers) {
                return mHeaderViewInfos.get(position / mNumColumns);
            }
            int footerStart = headers + getPaddedItemsCount();
            if (position >= footerStart) {
                return mFooterViewInfos.get((position - footerStart) / mNumColumns);
            }
            return null;
        }

        /** Index in the wrapped adapter, or -1 for a header, footer or padding cell. */
        private int getDataPosition(int position) {
            int dataPosition = position - getHeadersCount();
            if (dataPosition < 0 || dataPosition >= mAdapter.getCount()) {
                return -1;
            }
            return dataPosition;
        }

        @Override
        public Object getItem(int position) {
            FixedViewInfo info = getFixedInfo(position);
            if (info != null) {
                return position % mNumColumns == 0 ? info.data : null;
            }
            int dataPosition = getDataPosition(position);
            return dataPosition < 0 ? null : mAdapter.getItem(dataPosition);
        }

        @Override
        public long getItemId(int position) {
            int dataPosition = getDataPosition(position);
            return dataPosition < 0 ? -1 : mAdapter.getItemId(dataPosition);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            FixedViewInfo info = getFixedInfo(position);
            if (info != null) {
                return position % mNumColumns == 0 && info.isSelectable;
            }
            int dataPosition = getDataPosition(position);
            return dataPosition >= 0 && mAdapter.isEnabled(dataPosition);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (getFixedInfo(position) != null && position % mNumColumns == 0) {
                return ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
            }
            int dataPosition = getDataPosition(position);
            if (dataPosition < 0) {
                return mAdapter.getViewTypeCount();
            }
            return mAdapter.getItemViewType(dataPosition);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FixedViewInfo info = getFixedInfo(position);
            if (info != null && position % mNumColumns == 0) {
                return info.container;
            }
            int dataPosition = getDataPosition(position);
            if (dataPosition >= 0) {
                View view = mAdapter.getView(dataPosition, convertView, parent);
                if (dataPosition % mNumColumns == 0) {
                    mRowStartView = view;
                }
                return view;
            }
            RowFiller filler = convertView instanceof RowFiller ? (RowFiller) convertView
                    : new RowFiller(parent.getContext());
            // GridView builds each row from its first column on, so the row's first view is known.
            filler.setRowView(info != null ? info.container : mRowStartView);
            return filler;
        }
    }
}
