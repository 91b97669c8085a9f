/*
 * Binds a list of comic items to rows of an AbsListView and keeps each row's title, share count,
 * image, share-button state and busy state in step with the comic loading status reported by
 * ComicsMgr. Rows carry a ViewHolder in their tag, and each bound row is recorded weakly in a
 * per-page table in ComicViewMgr keyed by comic id. checkUpdateViewHolder uses that table to find
 * the row for a comic whose state changed. Scroll-state changes switch WeComicsDrawMgr between
 * scrolling and idle, and returning to idle triggers refreshComics for the visible range.
 * Subclasses supply the draw proxies that reset walks through, and they set mPositionTag to name
 * the page whose tables are used.
 */
package air.mobi.xy3d.comics.view.adapter;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.comics.ComicsMgr;
import air.mobi.xy3d.comics.comics.WeComicsDrawMgr;
import air.mobi.xy3d.comics.data.Comic;
import air.mobi.xy3d.comics.data.IItem;
import air.mobi.xy3d.comics.edit.EditSelectMgr;
import air.mobi.xy3d.comics.edit.ShareImageDialog;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.log.MainComicLog;
import air.mobi.xy3d.comics.render.IRenderComicCallBack;
import air.mobi.xy3d.comics.render.RenderConst;
import air.mobi.xy3d.comics.render.RenderMgr;
import air.mobi.xy3d.comics.render.entity.RenderExportEntity;
import air.mobi.xy3d.comics.transition.TransitionHelper;
import air.mobi.xy3d.comics.view.MainViewHolder;
import air.mobi.xy3d.comics.view.custom.ComicImageView;
import air.mobi.xy3d.comics.view.custom.ComicViewMgr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves as the list's adapter, its recycler listener, its scroll listener and the click listener
 * for each row's edit button. Every row's click handlers share the buttonClickable flag, so only
 * one edit or share action runs at a time.
 */
public abstract class ComicBaseAdapter extends BaseAdapter implements AbsListView.RecyclerListener, AbsListView
        .OnScrollListener, View.OnClickListener {
    /**
     * Set by refreshComics once the visible range has been handed to ComicViewMgr, and cleared by
     * reset; getComicBitmapIndex passes it on to ComicViewMgr.
     */
    protected boolean mComicBitmapInited;
    /**
     * Holds the most recent share dialog; a new one is created for each share-button click once
     * the export completes.
     */
    private ShareImageDialog shareDialog;
    //是否可以点击操作按钮
    private boolean buttonClickable = true;

    /**
     * The list view is held only weakly, so refreshComics returns without work once the view has
     * been collected.
     */
    public ComicBaseAdapter(List<IItem> list, AbsListView view) {
        mComicList = list;
        mView = new WeakReference<AbsListView>(view);
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public synchronized boolean isShown() {
        return mShown;
    }

    public synchronized void setShown(boolean mShown) {
        this.mShown = mShown;
    }

    /**
     * Clears the list and view references; adapter methods that read mComicList or mView must not
     * be called afterwards.
     */
    public void dispose() {
        mComicList = null;
        mView = null;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    //-->list操作时调用此方法，需要简单快速返回
    @Override
    public int getCount() {
        return mComicList.size();
    }

    @Override
    public Object getItem(int position) {
        return position >= 0 && position < mComicList.size() ? mComicList.get(position) : null;
    }

    //enable stable id in adapter class instead of using by using getItem(position).getId()
    @Override
    public long getItemId(int position) {
        // Out-of-range positions give -1 rather than throwing, matching getItem returning null.
        return position >= 0 && position < mComicList.size() ? mComicList.get(position).getId() : -1;
    }

    @Override
    public synchronized void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int
            totalItemCount) {
    }

    /**
     * Estimates the vertical scroll offset by assuming every row has the height of the first
     * visible one. For example, first visible position 3, row height 200 and a child top of -50
     * give 50 + 3 * 200 = 650. An empty list has no child and gives 0.
     */
    public int getScrollY(final AbsListView listview) {
        View c = listview.getChildAt(0); //this is the first visible row
        if (c == null) {
            return 0;
        }
        int scrollY = -c.getTop();
        return scrollY + listview.getFirstVisiblePosition() * c.getHeight();
    }

    @Override
    public synchronized void onScrollStateChanged(AbsListView view, int scrollState) {
        // Touch scrolling and flinging both mark the draw manager as scrolling and clear its
        // render views. Idle clears the flag and rebuilds the visible rows with render views
        // added, so rendering happens only once motion stops.
        switch (scrollState) {
            case OnScrollListener.SCROLL_STATE_IDLE:
                WeComicsDrawMgr.getInstance().setIsScrolling(false);
                refreshComics(true);
                break;
            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                WeComicsDrawMgr.getInstance().setIsScrolling(true);
                WeComicsDrawMgr.getInstance().clearRenderView();
                break;
            case OnScrollListener.SCROLL_STATE_FLING:
                WeComicsDrawMgr.getInstance().setIsScrolling(true);
                WeComicsDrawMgr.getInstance().clearRenderView();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // buttonClickable and the TransitionHelper screen lock both gate the click; the lock is
        // set here before startEdit and is not cleared in this method.
        if (!buttonClickable) {
            return;
        }

        if (TransitionHelper.isLockScreen()) {
            return;
        }
        TransitionHelper.setLockScreen(true);
        buttonClickable = false;

        // The button sits three parent levels below the row that carries the ViewHolder tag, so
        // the layout nesting must stay at that depth for the cast and lookup to work.
        View vv = (View) v.getParent().getParent().getParent();
        ViewHolder tempViewHolder = (ViewHolder) vv.getTag();

        // While the application's countdown timer is active, the click is logged as a process
        // entry made of the click label, the comic key label, the key and the comic name.
        if (CommicApplication.isInCountDownTimer()) {
            CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.click) +
                    CommicApplication.getContext().getResources().getString(R.string.comic_key) + tempViewHolder
                    .comicKey + " " +
                    ComicsMgr.getInstance().getComic(tempViewHolder.comicKey, true).getM_name());
        }

        TransitionHelper.startEdit(tempViewHolder.comicKey, 1);

        buttonClickable = true;
    }

    @Override
    public synchronized View getView(int position, View convertView, ViewGroup parent) {
        // Returns the supplied row unchanged; refreshComics calls this for each visible position,
        // and subclasses that create or bind rows do so by overriding it.
        View row = convertView;
        return row;
    }

    //刷新所有关联数据
    public synchronized void updateViewHolder(View row, int position) {
        if (row != null) {
            ViewHolder viewHolder = getCreateViewHolder(row);
            IItem item = (IItem) getItem(position);
            if (item != null) {
                updateComicView(viewHolder, item);
                ConcurrentHashMap<Integer, WeakReference<View>> mComicViewTable = ComicViewMgr.getInstance()
                        .getmComicViewTable(mPositionTag);
                mComicViewTable.put(item.getId(), new WeakReference<View>(row));
            }

        }
    }

    /**
     * Takes a comic layout for pos from ComicViewMgr, scoped to this page by mPositionTag.
     */
    protected synchronized View createComicView(int pos) {
        return ComicViewMgr.getInstance().requireComicLayout(pos, mPositionTag, null, false);
    }

    //-->分配comic到已有view中
    protected synchronized void updateComicView(ViewHolder viewHolder, IItem item) {
        // NOT_LOADED, LOAD_FINISH and THUMBNAIL_ONLY always force a refresh. Any other status
        // refreshes only when the holder's key or status changed, or, if both are unchanged, only
        // while the list is scrolling.
        Comic.ComicStatus status;
        boolean bForceRefresh = true;
        if (viewHolder != null && item != null) {
            status = ComicsMgr.getInstance().getComicStatus(item.getId());
            if (status == Comic.ComicStatus.NOT_LOADED ||
                    status == Comic.ComicStatus.LOAD_FINISH ||
                    status == Comic.ComicStatus.THUMBNAIL_ONLY) {
                bForceRefresh = true;
            } else {
                bForceRefresh = false;
            }

            if (viewHolder.comicKey == item.getId() &&
                    viewHolder.comicStatus == status &&
                    !bForceRefresh) {
                // The holder is already showing this comic in this status, so it is redrawn only
                // if the list is scrolling.
                if (WeComicsDrawMgr.getInstance().isScrolling()) {
                    viewHolder.needRefresh = true;
                }
            } else {
                // A new key means the row was recycled for another comic; its status is read fresh
                // from ComicsMgr and a redraw is required.
                if (viewHolder.comicKey != item.getId()) {
                    viewHolder.comicKey = item.getId();
                    viewHolder.comicStatus = ComicsMgr.getInstance().getComicStatus(item.getId());
                    viewHolder.needRefresh = true;
                } else if (viewHolder.comicStatus != status) {
                    viewHolder.comicStatus = status;
                    viewHolder.needRefresh = true;
                } else if (bForceRefresh) {
                    viewHolder.needRefresh = true;
                }

                //优化优先级
                ComicsMgr.getInstance().setComicHighPriority(item.getId(), viewHolder.comicStatus);
            }

            // 刷新
            refreshComic(viewHolder);
        }
    }

    /**
     * Builds and attaches a ViewHolder only the first time a row is seen; later calls return the
     * holder already stored in the row's tag.
     */
    protected ViewHolder getCreateViewHolder(View row) {
        ViewHolder viewHolder = getViewHolder(row);
        if (viewHolder == null) {
            //disable drawing cache
            row.setDrawingCacheEnabled(false);
            viewHolder = new ViewHolder();
            viewHolder.root = new WeakReference<View>(row);
            viewHolder.image = (ComicImageView) row.findViewById(R.id.grid_image);
            viewHolder.mDrawComicProxy.setView(viewHolder.image);
            viewHolder.title = (TextView) row.findViewById(R.id.grid_text);
            viewHolder.shareText = (TextView) row.findViewById(R.id.share_count);
            viewHolder.editBtn = (Button) row.findViewById(R.id.item_btn_edit);
            viewHolder.sharePicBtn = (Button) row.findViewById(R.id.item_btn_share_pic);
            viewHolder.newShowTitle = (TextView) row.findViewById(R.id.new_tv_title);
            // The image width is the screen width less the px(50) margin, and the height keeps the
            // comic's height-to-width ratio. For instance a width of 900 with a ratio of 1.5 gives
            // a height of 1350.
            int width = CommicApplication.ScreenWidth - RenderMgr.px(50);
            int height = (int) (width * (((float) RenderConst.getkComicHeight()) / (float) RenderConst.getkComicWidth
                    ()));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            viewHolder.image.setLayoutParams(params);
            viewHolder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);

            row.setTag(viewHolder);

            // Tapping the image opens the editor like the edit button does, but it is refused
            // while scrolling and does not check or set the screen lock.
            viewHolder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //滚动列表的时候拒绝操作
                    if (WeComicsDrawMgr.getInstance().isScrolling()) {
                        return;
                    }

                    if (!buttonClickable) {
                        return;
                    }

                    buttonClickable = false;
                    View vv = (View) v.getParent().getParent().getParent();
                    ViewHolder tempViewHolder = (ViewHolder) vv.getTag();

                    if (CommicApplication.isInCountDownTimer()) {
                        CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string
                                .click) +
                                CommicApplication.getContext().getResources().getString(R.string.comic_key) +
                                tempViewHolder
                                        .comicKey
                                + " " +
                                ComicsMgr.getInstance().getComic(tempViewHolder.comicKey, true).getM_name());
                    }

                    TransitionHelper.startEdit(tempViewHolder.comicKey, 1);

                    buttonClickable = true;
                }
            });

            viewHolder.editBtn.setOnClickListener(this);
            // The share button exports the comic to an image, scales it down and shows it in a
            // share dialog. buttonClickable stays false from the click until the dialog is shown
            // on the UI thread.
            viewHolder.sharePicBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!buttonClickable) {
                        return;
                    }

                    if (TransitionHelper.isLockScreen()) {
                        return;
                    }
                    TransitionHelper.setLockScreen(true);
                    buttonClickable = false;

                    View vv = (View) view.getParent().getParent().getParent();
                    ViewHolder tempViewHolder = (ViewHolder) vv.getTag();

                    final Comic comic = ComicsMgr.getInstance().getComic(tempViewHolder.comicKey, true);
                    if (CommicApplication.isInCountDownTimer()) {
                        CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string
                                .share_image) +
                                CommicApplication.getContext().getResources().getString(R.string.comic_key) +
                                tempViewHolder
                                        .comicKey
                                + " " +
                                ComicsMgr.getInstance().getComic(tempViewHolder.comicKey, true).getM_name());
                    }
                    // The comic is made the static and selected comic, and its text is generated,
                    // before the export starts.
                    ComicsMgr.setStaticComic(tempViewHolder.comicKey);
                    EditSelectMgr.getInstance().setComic(comic, true);
                    ComicsMgr.getInstance().generateComicText(comic);
                    final ViewHolder holder = tempViewHolder;

                    // The export target bitmap uses the render export size in ARGB_8888.
                    Bitmap top = Bitmap.createBitmap(RenderConst.getkExportWidth(), RenderConst.getkExportHeight(),
                            Bitmap.Config.ARGB_8888);
                    final RenderExportEntity export = new RenderExportEntity();
                    export.setBitmap(top);


                    RenderMgr.getInstance().exportComic(comic, export, false, "", new IRenderComicCallBack() {
                        @Override
                        public void onRenderComicAvatarComplete(boolean isSuccess) {
                        }

                        @Override
                        public void onRenderComicAvatarBackgroundComplete(Bitmap bitmap) {
                        }

                        @Override
                        public void onExportComicComplete(String filePath) {

                            // The exported file is decoded at full size and then scaled to a third
                            // of the screen width, keeping its aspect ratio. For example, a
                            // 1080-pixel screen gives 360, and a 720 by 960 export gives a scale
                            // of 1.333 and a height of 480.
                            final BitmapFactory.Options op = new BitmapFactory.Options();
                            op.inJustDecodeBounds = false;

                            Bitmap bitmap = BitmapFactory.decodeFile(filePath, op);
                            int send_pic_size = CommicApplication.ScreenWidth / 3;
                            float scale = bitmap.getHeight() / (float) bitmap.getWidth();
                            int h = (int) (send_pic_size * scale);
                            final Bitmap sendbitmap = Bitmap.createScaledBitmap(bitmap, send_pic_size, h, true);

                            // The dialog is built and shown through a post on the share button, so
                            // it runs on the UI thread rather than on the thread that delivered
                            // the export callback.
                            holder.sharePicBtn.post(new Runnable() {
                                public void run() {
                                    shareDialog = new ShareImageDialog(CommicApplication.getsCurrentActivity(), R
                                            .style.BusyDialog);

                                    shareDialog.setmShareComic(comic);
                                    shareDialog.setShareActivity("ComicBaseAdapt");

                                    shareDialog.setShareBitmap(sendbitmap);
                                    shareDialog.setmTitle(ComicsMgr.getInstance().generateComicText(comic));
                                    shareDialog.show();

                                    buttonClickable = true;
                                }
                            });
                        }
                    });
                }


            });
        }
        return viewHolder;
    }

    /**
     * Returns null when the row has no tag or a tag of another type, letting getCreateViewHolder
     * tell a fresh row from a bound one.
     */
    public synchronized ViewHolder getViewHolder(View row) {
        ViewHolder viewHolder;
        Object tag = row.getTag();
        if (tag != null && tag instanceof ViewHolder) {
            viewHolder = (ViewHolder) row.getTag();
        } else {
            viewHolder = null;
        }
        return viewHolder;
    }

    /**
     * Pending renders are cancelled before the caches are cleared. The visible rows are then
     * rebuilt without adding render views. The tables and caches are shared by all pages, so a
     * refresh of the page in view is requested too (this page returns early when it is hidden).
     */
    public synchronized void reset() {
        MainComicLog.d(mPositionTag + "", "reset called: ");
        // Marks the bitmaps as not prepared, so getComicBitmapIndex passes false to ComicViewMgr
        // until refreshComics runs again.
        mComicBitmapInited = false;
        ComicViewMgr.getInstance().reset(mPositionTag);
        RenderMgr.getInstance().cancelAllRenderComic();
        RenderMgr.getInstance().clearAllComicCaches();
        ComicsMgr.getInstance().clearComicCache();
        List<DrawComicProxy> drawViews = getAllComicViews();
        for (DrawComicProxy drawComicProxy : drawViews) {
            drawComicProxy.reset();
        }

        // Passing false rebuilds the visible rows without handing their views to the draw manager.
        refreshComics(false);
        RenderMgr.getInstance().refreshComicView(-1);
    }

    public List<DrawComicProxy> getComicViews() {
        return getAllComicViews();
    }

    /**
     * 刷新comic列表，清除comic bitmap cache，image mView，并且入缓存渲染列表
     */
    public synchronized void refreshComics(boolean addRenderView) {
        // The && binds before the ||, so the refresh is skipped when the view is gone, the adapter
        // is disabled, or this page is neither the selected main page nor shown.
        final AbsListView view = mView.get();
        if (view == null || !isEnabled() || mPositionTag != MainViewHolder.getInstance()
                .getMainSelectPosition() && !isShown
                ()) {
            return;
        }
        RenderMgr.getInstance().setRefreshing(true);
        ComicViewMgr.getInstance().refreshComics(mPositionTag);

        int start = view.getFirstVisiblePosition();
        int end = view.getLastVisiblePosition();

        mComicFirstVisibleRow = start;
        mComicLastVisibleRow = end;

        // A last position before the first, or both at -1 as before layout, means no usable
        // visible range, so a refresh of all comics is requested for later and this pass stops.
        if ((end < start || start == end && start == -1) && isEnabled()) {
            LogHelper.w("DEBUG", "detect invalid refresh, require refresh later");
            RenderMgr.getInstance().refreshComicView(-1);
            return;
        }

        ComicViewMgr.getInstance().addComicBitmap(start, end, mPositionTag, mComicList, mShown);

        List<String> keyList = new ArrayList<String>();
        // getChildAt takes an index among the attached children, so absolute position i maps to
        // child i - start.
        for (int i = start; i <= end; i++) {
            View row = view.getChildAt(i - start);
            View renderView = getView(i, row, view);
            if (addRenderView) {
                WeComicsDrawMgr.getInstance().addRenderView(renderView);
            }
            // Render keys join the page tag and the position, so page 2 with rows 5 to 7 yields
            // 2_5, 2_6 and 2_7.
            String key = mPositionTag + "_" + i;
            keyList.add(key);
        }
        ComicViewMgr.getInstance().addRenderList(keyList);
        mComicBitmapInited = true;
        // The refreshing flag is cleared only on this full path; the early return above leaves it
        // set.
        RenderMgr.getInstance().setRefreshing(false);
    }


    /**
     * 获取得得当前要显示的bitmap
     */
    public synchronized int getComicBitmapIndex(int pos) {
        // The same value is passed to ComicViewMgr as the position, the first and last row, and
        // the fourth argument, together with this adapter's init, enabled and shown state.
        return ComicViewMgr.getInstance().getComicBitmapIndex(pos, pos, mComicBitmapInited, pos, mEnabled, mShown);
    }

    /**
     * Does nothing unless the holder's needRefresh is set. Otherwise it reloads the comic by key,
     * updates the texts, the draw proxy, the share button and the busy state, and then calls the
     * holder's refresh.
     */
    public synchronized void refreshComic(final ViewHolder viewHolder) {
        if (viewHolder.needRefresh) {
            Comic comic = ComicsMgr.getInstance().getComic(viewHolder.comicKey, true);
            if (comic != null) {
                if (viewHolder.title.getText() != ComicsMgr.getInstance().getComicTitle(comic)) {
                    viewHolder.title.setText(ComicsMgr.getInstance().getComicTitle(comic));
                }
                if (viewHolder.newShowTitle.getText() != ComicsMgr.getInstance().generateComicText(comic)) {
                    viewHolder.newShowTitle.setText(ComicsMgr.getInstance().generateComicText(comic));
                    // The line count is only known after layout, so the gravity choice is posted.
                    // One line is centred and longer text is left-aligned.
                    viewHolder.newShowTitle.post(new Runnable() {
                        @Override
                        public void run() {
                            if (viewHolder.newShowTitle.getLineCount() <= 1) {
                                viewHolder.newShowTitle.setGravity(Gravity.CENTER);
                            } else {
                                viewHolder.newShowTitle.setGravity(Gravity.LEFT);
                            }
                        }
                    });
                }
                // The comic id is the key shifted right by eight bits, so key 4611, which is 18 *
                // 256 + 3, gives comic id 18.
                int comicid = viewHolder.comicKey >> 8;
                if (!viewHolder.shareText.getText().equals(ComicsMgr.getInstance().getShareCountByComicID(comicid +
                        ""))) {
                    viewHolder.shareText.setText(ComicsMgr.getInstance().getShareCountByComicID(comicid + ""));
                }
                // A new comic, or any refresh while idle, rebinds the proxy fully. A refresh
                // during scrolling of the same comic only swaps the bitmap index.
                if (viewHolder.mDrawComicProxy.getComic() != comic || !WeComicsDrawMgr.getInstance().isScrolling()) {
                    viewHolder.mDrawComicProxy.setComic(comic, getComicBitmapIndex(viewHolder.comicKey),
                            viewHolder.comicStatus);

                } else {
                    if (WeComicsDrawMgr.getInstance().isScrolling()) {
                        viewHolder.mDrawComicProxy.setBitmapIndex(getComicBitmapIndex(viewHolder.comicKey));
                    }
                }

                //设置分享按钮状态
                if (viewHolder.comicStatus == Comic.ComicStatus.THUMBNAIL_CACHE) {
                    viewHolder.sharePicBtn.setEnabled(true);
                } else {
                    viewHolder.sharePicBtn.setEnabled(false);
                }

                //刷盘不忙时才显示busy
                if (!WeComicsDrawMgr.getInstance().isScrolling() && viewHolder.comicStatus != Comic.ComicStatus
                        .THUMBNAIL_ONLY
                        && viewHolder.comicStatus != Comic.ComicStatus.THUMBNAIL_CACHE) {
                    viewHolder.setBusy(true);
                } else {
                    viewHolder.setBusy(false);
                }
            }

            viewHolder.refresh();
        }

    }

    /**
     * Finds the row last bound to comicKey, first in this page's view table and then in its
     * preview table, since either weak reference may already be cleared. The row is marked for a
     * redraw only if its holder still shows that key, because a recycled row may now hold another
     * comic.
     */
    public synchronized void checkUpdateViewHolder(int comicKey) {
        ConcurrentHashMap<Integer, WeakReference<View>> mComicViewTable = ComicViewMgr.getInstance()
                .getmComicViewTable(mPositionTag);
        ConcurrentHashMap<Integer, WeakReference<View>> mComicPreViewTable = ComicViewMgr.getInstance()
                .getmComicPreViewTable(mPositionTag);

        if (mComicViewTable.containsKey(comicKey) || mComicPreViewTable.containsKey(comicKey)) {
            View row = null;

            WeakReference<View> v = mComicViewTable.get(comicKey);
            if (v != null) {
                row = v.get();
            }
            if (row == null) {
                v = mComicPreViewTable.get(comicKey);
                if (v != null) {
                    row = v.get();
                }
            }
            if (row != null) {
                ViewHolder viewHolder = getViewHolder(row);
                if (viewHolder == null) {
                    return;
                }
                if (viewHolder.comicKey == comicKey) {
                    viewHolder.needRefresh = true;
                    RenderMgr.getInstance().refreshComicView(comicKey);
                }
            }
        }
    }

    //刷新列表元素
    public synchronized void resetList(List<IItem> list) {
        // Replaces the list reference and notifies the list view; the new list is used as given.
        mComicList = list;
        notifyDataSetChanged();
    }

    /**
     * Subclasses return the draw proxies of their rows; reset resets each one.
     */
    protected abstract List<DrawComicProxy> getAllComicViews();

    /**
     * Updated on every full refreshComics pass with the first and last visible positions; -1 until
     * then.
     */
    protected int mComicFirstVisibleRow = -1;
    protected int mComicLastVisibleRow = -1;

    /**
     * Selects this page's tables in ComicViewMgr and is compared with the main selected position;
     * it stays -1 until a subclass sets it.
     */
    protected int mPositionTag = -1;
    protected List<IItem> mComicList;
    protected WeakReference<AbsListView> mView;
    protected boolean mEnabled = true;
    /**
     * Read without locks by refreshComics and getComicBitmapIndex, and written through the
     * synchronized setShown, so it is volatile.
     */
    volatile protected boolean mShown = false;


}
