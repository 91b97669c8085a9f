/*
 * Hosts the photo editing screen: it loads one photo, lets the user decorate it, and then shares a
 * snapshot of it. The photo comes from the intent's "path" extra (decoded on a background thread),
 * from BitmapManager's cached photo, or from a picked image returned to onActivityResult, and each
 * route ends in setGivenBitmap. A three-page ViewPager (actions, bubble packages, filters) is kept
 * in step with a RadioGroup of tabs; action and package picks add edit models to PhotoImageView,
 * and filter picks run PhotoFilterMgr on the original bitmap. The share button opens
 * ShareImageDialog with a small preview, while exportComic renders a large snapshot through
 * RenderMgr, and onExportComicComplete then hands it to ShareWrapper. Setup depends on queue
 * order: init posts the tab and pager build, and setGivenBitmap posts its own work behind it so
 * mFilterAdapter exists when used.
 */
package air.mobi.xy3d.comics;

import air.mobi.xy3d.comics.bitmapmanager.BitmapManager;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.data.Comic;
import air.mobi.xy3d.comics.edit.ShareImageDialog;
import air.mobi.xy3d.comics.helper.ToastHelper;
import air.mobi.xy3d.comics.photo.ActionAdapter;
import air.mobi.xy3d.comics.photo.Actions;
import air.mobi.xy3d.comics.photo.PhotoFilterMgr;
import air.mobi.xy3d.comics.photo.PhotoFilterTask.OnFilterFinishListener;
import air.mobi.xy3d.comics.photo.PhotoImageView;
import air.mobi.xy3d.comics.render.IRenderComicCallBack;
import air.mobi.xy3d.comics.render.RenderConst;
import air.mobi.xy3d.comics.render.RenderMgr;
import air.mobi.xy3d.comics.render.entity.RenderExportEntity;
import air.mobi.xy3d.comics.sns.ShareWrapper;
import air.mobi.xy3d.comics.sns.SnsMgr;
import air.mobi.xy3d.comics.store.StoreDBMgr;
import air.mobi.xy3d.comics.transition.TransitionHelper;
import air.mobi.xy3d.comics.view.adapter.ChooseFriendAdapter;
import air.mobi.xy3d.comics.view.adapter.ChooseFriendAdapter.ChooseFriendAdapterResult;
import air.mobi.xy3d.comics.view.adapter.FilterGridAdapter;
import air.mobi.xy3d.comics.view.adapter.FilterGridAdapter.CellViewHolder;
import air.mobi.xy3d.comics.view.adapter.PackageAdapter;
import air.mobi.xy3d.comics.view.custom.BusyDialog;
import air.mobi.xy3d.comics.view.custom.ColorFilterButton;
import air.mobi.xy3d.comics.view.custom.CommonDialog;
import air.mobi.xy3d.comics.view.custom.PackageDialog;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens for clicks on its own cancel and share buttons, and receives RenderMgr export results
 * through IRenderComicCallBack.
 */
public class PhotoActivity extends BaseActivity implements OnClickListener, IRenderComicCallBack {

    private PhotoImageView mPhotoImageView;
    private RadioGroup mTabRadioGroup;
    private ActionAdapter mActionAdapter;
    private ViewPager mViewPager;
    private PackageAdapter mPackAdapter;
    private FilterGridAdapter mFilterAdapter;
    private ColorFilterButton mCancelButton;
    private Button mShareButton;
    private List<View> mViews;

    /**
     * Becomes true in setGivenBitmap and is never reset here; it enables sharing and makes cancel
     * ask before discarding.
     */
    private boolean isSetPicture = false;
    /**
     * Kept only until the pager is built; the dismissing runnable nulls it so it is dismissed at
     * most once.
     */
    private BusyDialog mBusyDialog = null;

    /**
     * Copied from exportComic's argument and passed on to ShareWrapper.share once the export
     * completes.
     */
    private boolean isShareLink = false;
    /**
     * At most one pending failure check exists, because dismissDialogTimer cancels the previous
     * timer before scheduling a new one.
     */
    private Timer timer;
    /**
     * Cleared when an export starts and set in onExportComicComplete; the timer task reads it 10
     * seconds later to decide whether to report failure.
     */
    private boolean exportFlag = false;

    /**
     * mTitle, mTag and mPublic are set from outside through the setters at the end of the class
     * and read when the share parameters are built.
     */
    private String mTitle;
    private String mTag;
    private boolean mPublic;
    /**
     * Filled from the photo view when the share button is tapped, and sent as interact_ids only
     * for non-public shares.
     */
    private String mInteractionUserIds;

    /**
     * Side in pixels of the square bitmap exportComic draws; with ScreenWidth 1080 the canvas
     * scale is 1242 / 1080 = 1.15.
     */
    private int mShareWidth = 1242;

    /**
     * Passed unchanged to ShareWrapper.share together with shareType.
     */
    private String shareComicID;
    private List<String> shareType;
    /**
     * Created by the share button handler; onExportComicComplete reads its type, so an export must
     * follow a share tap.
     */
    private Comic mComicData;
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_photo);
        // Registered as the current activity because the filter, timer and package dialog
        // callbacks reach the activity through CommicApplication.getsCurrentActivity rather than
        // through this.
        CommicApplication.setsCurrentActivity(this);
        // Must exist before init, because the pager setup posted by init adds the three page views
        // to it.
        mViews = new ArrayList<View>();
        init();
    }

    private void init() {
        mCancelButton = (ColorFilterButton) findViewById(R.id.cancelButton);
        mShareButton = (Button) findViewById(R.id.shareButton);
        mPhotoImageView = (PhotoImageView) findViewById(R.id.photoImageView);
        mTabRadioGroup = (RadioGroup) findViewById(R.id.tabRadioGroup);
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        // The launching intent must carry extras; the "path" extra selects how the first photo is
        // loaded.
        Bundle mBundle = getIntent().getExtras();
        final String path = mBundle.getString("path");
        if (!TextUtils.isEmpty(path)) {
            // Decodes and crops the file on the thread pool; the result returns through
            // onPostExecute to setGivenBitmap on the UI thread.
            new LoadDefaultBackgroundTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new String[] {
                        mBundle.getString("path")
                    });
        }

        // Height equals the screen width so the view is square, matching the ScreenWidth by
        // ScreenWidth bitmap the background task produces.
        mPhotoImageView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, CommicApplication.ScreenWidth));

        Bitmap cancelBitmap = ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/back.png");
        mCancelButton.setImageBitmap(cancelBitmap);
        mCancelButton.setOnClickListener(this);
        mShareButton.setOnClickListener(this);
        // Stays visible until the second runnable posted in initPagers dismisses it.
        mBusyDialog = BusyDialog.createDialog();
        mBusyDialog.show();
        // Posting to the pager queues tab and page creation behind the current pass;
        // setGivenBitmap posts again afterwards, so mFilterAdapter exists by the time its runnable
        // runs.
        mViewPager.post(new Runnable() {
            @Override
            public void run() {
                initTabs();
                initPagers();
                // a non-empty path is loaded by LoadDefaultBackgroundTask, otherwise use the cached photo
                if (TextUtils.isEmpty(path)) {
                    // isInit true keeps the pager on the first page instead of jumping to the
                    // bubble page.
                    setGivenBitmap(BitmapManager.getInstance().getmPhotoImageCache(), true);
                }
            }
        });

    }

    private void initPagers() {
        // Insertion order fixes the page indices (0 actions, 1 bubbles, 2 filters) that
        // onPageSelected, the tab listener, setGivenBitmap and trimMemory all assume.
        mViews.add(initActionView());
        mViews.add(initBubbleView());
        mViews.add(initFilterView());
        mViewPager.setAdapter(new MyViewPagerAdapter());
        mViewPager.addOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Checking the tab fires onCheckedChanged, which finds the pager already on this
                // page and skips setCurrentItem, so page and tab do not call each other in a loop.
                switch (position) {
                    case 0:
                        // Each adapter is marked showable when its page is first selected; the
                        // filter adapter starts as not showable.
                        mActionAdapter.setShowable(true);
                        mTabRadioGroup.check(R.id.actionTab);
                        break;
                    case 1:
                        mPackAdapter.setShowable(true);
                        mTabRadioGroup.check(R.id.bubbleTab);
                        break;
                    case 2:
                        mFilterAdapter.setShowable(true);
                        mTabRadioGroup.check(R.id.filterTab);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Queued after the adapter is set, so the busy dialog closes only once the pages have been
        // attached.
        mViewPager.post(new Runnable() {

            @Override
            public void run() {
                // release dialog;
                if (mBusyDialog != null) {
                    mBusyDialog.dismiss();
                    mBusyDialog = null;
                    BusyDialog.release();
                }
            }
        });
    }

    private View initBubbleView() {
        GridView bubbleView = new GridView(this);
        // Converts dp to pixels; at density 3.0 the padding is 84 px on the left and 8 * 3 = 24 px
        // on top.
        int mLeft = (int) (28 * (CommicApplication.getContext().getResources().getDisplayMetrics().density));
        int mTop = (int) (8 * (CommicApplication.getContext().getResources().getDisplayMetrics().density));
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        bubbleView.setLayoutParams(params);
        bubbleView.setPadding(mLeft, mTop, 0, 0);
        bubbleView.setNumColumns(4);
        bubbleView.setBackgroundColor(CommicApplication.getContext().getResources()
                .getColor(R.color.all_page_bgcolor));
        // A transparent selector hides the grid's default press highlight.
        bubbleView.setSelector(new ColorDrawable(0));
        mPackAdapter = new PackageAdapter();
        mPackAdapter.setDatas(StoreDBMgr.getInstance().getAllItemsInItemsTable());
        bubbleView.setAdapter(mPackAdapter);
        bubbleView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 opens the store and the last position opens the store editor; every
                // position between them is a package opened in PackageDialog.
                if (position == 0) {
                    TransitionHelper.startStore(true);
                }
                else if (position == mPackAdapter.getCount() - 1) {
                    TransitionHelper.editStore();
                }
                else {
                    final PackageDialog packdialog = new PackageDialog(CommicApplication.getsCurrentActivity(), R.style.PackageStyle);
                    packdialog.setmPosition(position);
                    packdialog.show();
                    // The listener is attached after show but before any user dismissal can
                    // happen, since dismissal comes later on the UI thread.
                    packdialog.setOnDismissListener(new OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // A null id means the dialog closed without a pick, so nothing is
                            // added to the photo.
                            if (packdialog.getEditModelId() != null) {
                                mPhotoImageView.addEditModel(packdialog.getEditModelId());
                            }
                        }
                    });
                }
            }

        });
        return bubbleView;
    }

    /**
     * Builds the three-column grid of filter previews; the adapter receives its preview source
     * bitmap later, in setGivenBitmap.
     */
    private View initFilterView() {
        GridView filterView = new GridView(this);
        filterView.setNumColumns(3);
        filterView.setBackgroundColor(Color.parseColor("#EFEFF4"));
        filterView.setSelector(new ColorDrawable(0));
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        filterView.setLayoutParams(params);
        filterView.setBackgroundColor(CommicApplication.getContext().getResources().getColor(R.color.all_page_bgcolor));
        mFilterAdapter = new FilterGridAdapter();
        mFilterAdapter.setShowable(false);
        filterView.setAdapter(mFilterAdapter);
        filterView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the filter that is already selected returns early, so the same filter is
                // never run twice in a row.
                if (mFilterAdapter.getSelectID() == position) {
                    return;
                }
                else {
                    ((CellViewHolder) view.getTag()).choseImg.setVisibility(View.VISIBLE);
                }

                mFilterAdapter.setSelectId(position);
                mFilterAdapter.notifyDataSetChanged();
                // Filters always start from the original bitmap rather than the shown background,
                // so choosing a second filter replaces the first instead of stacking on it.
                Bitmap tmp = mPhotoImageView.getOriginalBitmap();
                // Closes and releases whatever busy dialog createDialog returns before showing a
                // new one, so a dialog left over from an earlier filter run is not kept.
                BusyDialog.createDialog().dismiss();
                BusyDialog.release();
                BusyDialog.createDialog().show();
                PhotoFilterMgr.getInstance().filterPhoto(tmp, ((CellViewHolder) view.getTag()).id,
                        new OnFilterFinishListener() {

                            @Override
                            public void onFilterSuccess(final Bitmap result) {
                                // Both outcomes switch to the UI thread before touching views or
                                // dialogs, whatever thread reports the result.
                                CommicApplication.getsCurrentActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mPhotoImageView.setBackgroundBitmap(result);
                                        BusyDialog.createDialog().dismiss();
                                        BusyDialog.release();
                                    }
                                });
                            }

                            @Override
                            public void onFilterFail() {
                                CommicApplication.getsCurrentActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Duration 0 is Toast.LENGTH_SHORT.
                                        Toast.makeText(
                                                CommicApplication.getsCurrentActivity(),
                                                CommicApplication.getsCurrentActivity().getResources()
                                                        .getString(R.string.filter_photo_fail), 0).show();
                                        BusyDialog.createDialog().dismiss();
                                        BusyDialog.release();
                                    }
                                });
                            }
                        });
            }
        });
        return filterView;
    }

    /**
     * Action grid of four columns with 16 dp padding on the left and top; its adapter is showable
     * from the start because page 0 is the first page shown.
     */
    private View initActionView() {
        GridView actionView = new GridView(this);
        int mWidth = (int) (16 * (CommicApplication.getContext().getResources().getDisplayMetrics().density));
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        actionView.setLayoutParams(params);
        actionView.setPadding(mWidth, mWidth, 0, 0);
        actionView.setNumColumns(4);
        Drawable dummyDrawable = new ShapeDrawable();
        actionView.setSelector(dummyDrawable);
        actionView.setBackgroundColor(CommicApplication.getContext().getResources().getColor(R.color.all_page_bgcolor));
        mActionAdapter = new ActionAdapter();
        mActionAdapter.setShowable(true);
        actionView.setAdapter(mActionAdapter);
        actionView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The edit model id is "action_" followed by the entry at the tapped position; an
                // entry of 7 gives "action_7".
                String actionId = "action_" + Actions.getInstance().mActions.get(position);
                mPhotoImageView.addEditModel(actionId);
            }
        });
        return actionView;
    }

    /**
     * Each tab gets its normal and highlighted images from a LoadTabDrawableTask on the thread
     * pool, and the drawable is applied once the task finishes.
     */
    private void initTabs() {
        RadioButton actionTab = (RadioButton) findViewById(R.id.actionTab);
        LoadTabDrawableTask actionTabTask = new LoadTabDrawableTask(actionTab);
        actionTabTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {
                "ComicImgs/camera/pho-bar-action-n.png", "ComicImgs/camera/pho-bar-action-h.png"
        });

        RadioButton bubbleTab = (RadioButton) findViewById(R.id.bubbleTab);
        LoadTabDrawableTask bubbleTabTask = new LoadTabDrawableTask(bubbleTab);
        bubbleTabTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {
                "ComicImgs/camera/pho-bar-bubble-n.png", "ComicImgs/camera/pho-bar-bubble-h.png"
        });

        RadioButton filterTab = (RadioButton) findViewById(R.id.filterTab);
        LoadTabDrawableTask filterTabTask = new LoadTabDrawableTask(filterTab);
        filterTabTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {
                "ComicImgs/camera/pho-bar-filter-n.png", "ComicImgs/camera/pho-bar-filter-h.png"
        });

        // The action tab is checked before the listener is installed, so this first check does not
        // move the pager.
        mTabRadioGroup.check(R.id.actionTab);
        mTabRadioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @SuppressLint("NewApi")
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton tmpButton = (RadioButton) group.findViewById(checkedId);

                // The guard acts only on the button that became checked, and setCurrentItem is
                // skipped when the pager already shows that page.
                if (tmpButton.isChecked()) {
                    switch (checkedId) {
                        case R.id.actionTab:
                            if (mViewPager.getCurrentItem() != 0) {
                                mViewPager.setCurrentItem(0, true);
                            }
                            break;
                        case R.id.bubbleTab:
                            if (mViewPager.getCurrentItem() != 1) {
                                mViewPager.setCurrentItem(1, true);
                            }
                            break;
                        case R.id.filterTab:
                            if (mViewPager.getCurrentItem() != 2) {
                                mViewPager.setCurrentItem(2, true);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    /**
     * Entry point for every newly loaded photo; the share button turns red once a picture exists.
     */
    private void setGivenBitmap(final Bitmap bitmap, final boolean isInit) {
        isSetPicture = true;
        mShareButton.setTextColor(getResources().getColor(R.color.custom_red));
        // The posted runnable uses mFilterAdapter, which exists only after initPagers has run, so
        // it is queued on the pager, behind the pager setup.
        mViewPager.post(new Runnable() {
            @Override
            public void run() {
                // Releases the filter manager before the new original is installed, then gives the
                // filter adapter the same bitmap for its previews.
                PhotoFilterMgr.getInstance().release();
                mPhotoImageView.setOriginalBitmap(bitmap);
                mFilterAdapter.setBitmap(bitmap);
                // A photo picked later (isInit false) jumps straight to the bubble page without
                // animation.
                if (!isInit) {
                    mViewPager.setCurrentItem(1, false);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A friend choice returned from another screen replaces the player shown in the photo
        // view.
        ChooseFriendAdapterResult result = ChooseFriendAdapter.ChooseFriendAdapterResult.getResult();
        if (result != null) {
            mPhotoImageView.changePlayer(result.player);
        }
        // mPackAdapter is created inside a posted runnable, so it can still be null here; when it
        // exists it is refreshed, for example after a return from the store.
        if (mPackAdapter != null) {
            mPackAdapter.update();
        }
        SnsMgr.inst().cancelAction();
        SnsMgr.inst().finishAction();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the listed levels trigger trimming; other levels, such as TRIM_MEMORY_UI_HIDDEN,
        // are ignored.
        switch (level) {
            case TRIM_MEMORY_RUNNING_LOW:
            case TRIM_MEMORY_RUNNING_CRITICAL:
            case TRIM_MEMORY_BACKGROUND:
            case TRIM_MEMORY_MODERATE:
            case TRIM_MEMORY_COMPLETE:
                trimMemory();
                break;
            default:
                break;
        }
    }

    private void trimMemory() {
        // Releases the adapter of a page that is not on screen: the filter grid while actions
        // show, the action grid while filters show, and nothing on the bubble page.
        switch (mViewPager.getCurrentItem()) {
            case 0:
                mFilterAdapter.recycle();
                break;
            case 2:
                mActionAdapter.recycle();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 22 with RESULT_OK carries a picked image URI; any other result is ignored
        // and leaves the current photo in place.
        if (requestCode == 22 && resultCode == RESULT_OK) {
            mPhotoImageView.clearBackground();
            Uri uri = data.getData();
            Bitmap tmp = null;
            try {
                // Read errors are only logged, which leaves tmp null and leads to the load-failure
                // toast below.
                tmp = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (tmp == null) {
                Toast.makeText(this, getResources().getString(R.string.load_photo_fail), 0).show();
            }
            else {
                // The picked image is downscaled if very wide, then installed with isInit false,
                // which moves the pager to the bubble page.
                setGivenBitmap(resizeImage(tmp), false);
            }
        }
    }

    private void getInteractionUserIds() {
        mInteractionUserIds = mPhotoImageView.getInteractionUserIds();
    }

    /**
     * The pages are the prebuilt views in mViews; each view serves as its own key, so
     * isViewFromObject is an identity check, and destroyItem only detaches a view that stays in
     * mViews for reuse.
     */
    public class MyViewPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(mViews.get(position));
            return mViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(mViews.get(position));
        }

        @Override
        public int getCount() {
            return mViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    /**
     * Decodes the file, center-crops it to a square and scales it to ScreenWidth; for example,
     * 4000x3000 is cropped from x = (4000 - 3000) / 2 = 500 to 3000x3000 and then scaled to
     * 1080x1080.
     */
    private class LoadDefaultBackgroundTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap startBitmap = BitmapFactory.decodeFile(params[0]);
            // An unreadable file yields null, which onPostExecute reports with the load-failure
            // toast.
            if (startBitmap == null) {
                return null;
            }
            int widthBitmap = startBitmap.getWidth();
            int heightBitmap = startBitmap.getHeight();
            if (widthBitmap > heightBitmap) {
                startBitmap = Bitmap.createBitmap(startBitmap, (widthBitmap - heightBitmap) / 2, 0, heightBitmap, heightBitmap);
            }
            else if (widthBitmap < heightBitmap) {
                startBitmap = Bitmap.createBitmap(startBitmap, 0, (heightBitmap - widthBitmap) / 2, widthBitmap, widthBitmap);
            }
            Bitmap backgroundBitmap = Bitmap.createScaledBitmap(startBitmap, CommicApplication.ScreenWidth, CommicApplication.ScreenWidth, true);
            // createScaledBitmap can return its input when the size already matches, so the source
            // is recycled only when a new bitmap was made.
            if (backgroundBitmap != startBitmap) {
                startBitmap.recycle();
            }
            return backgroundBitmap;
        }

        @Override
        protected void onPostExecute(final Bitmap result) {
            if (result == null) {
                Toast.makeText(PhotoActivity.this, getResources().getString(R.string.load_photo_fail), 0).show();
                return;
            }
            // Passing isInit true keeps the pager on the actions page for the initial photo.
            setGivenBitmap(result, true);
        }

    }

    /**
     * Downscales only when the image is wider than twice the view, keeping the aspect ratio; with
     * a 1080 px view, 4000x3000 becomes 2160 wide and 3000 * 2160 / 4000 = 1620 high. Smaller
     * images come back as the same object.
     */
    @SuppressLint("NewApi")
    private Bitmap resizeImage(Bitmap original) {
        Bitmap result;
        if (original.getWidth() > mPhotoImageView.getWidth() * 2) {
            int newWidth = mPhotoImageView.getWidth() * 2;
            int newHeight = original.getHeight() * newWidth / original.getWidth();
            result = Bitmap.createScaledBitmap(original, newWidth, newHeight, true);
            // The full-size original is recycled once the scaled copy exists, so callers must use
            // only the returned bitmap.
            original.recycle();
        }
        else {
            result = original;
        }

        return result;
    }

    /**
     * Builds a tab background from two asset paths, params[0] for the normal image and params[1]
     * for the highlighted one.
     */
    private class LoadTabDrawableTask extends AsyncTask<String, Void, Drawable> {

        private RadioButton mButton;

        public LoadTabDrawableTask(RadioButton button) {
            mButton = button;
        }

        @Override
        protected Drawable doInBackground(String... params) {
            BitmapDrawable imageDrawable = new BitmapDrawable(getResources(), ResourceUtil.getBitmapByDpi(params[0]));
            BitmapDrawable imageSelected = new BitmapDrawable(getResources(), ResourceUtil.getBitmapByDpi(params[1]));
            LayerDrawable layerDrawable = (LayerDrawable) getResources().getDrawable(R.drawable.bg_tab_selected);
            imageDrawable.setGravity(Gravity.CENTER);
            imageSelected.setGravity(Gravity.CENTER);
            // The checked state shows the bg_tab_selected layer drawable with its image layer
            // replaced by the highlighted image.
            layerDrawable.setDrawableByLayerId(R.id.image_layer, imageSelected);
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[] {
                android.R.attr.state_checked
            }, layerDrawable);
            // The empty state set matches every state, so it is added after the checked entry;
            // StateListDrawable uses the first match.
            stateListDrawable.addState(new int[] {}, imageDrawable);
            return stateListDrawable;
        }

        @Override
        protected void onPostExecute(Drawable result) {
            if (mButton != null) {
                mButton.setBackgroundDrawable(result);
            }
        }

    }

    /**
     * Starts a share export: it renders the photo view into a mShareWidth square bitmap, starts
     * the 10-second failure check, and passes the snapshot to RenderMgr with this activity as
     * callback.
     */
    public void exportComic(Comic comic, boolean isInEditor, String title, final boolean isShareLink) {
        this.isShareLink = isShareLink;
        exportFlag = false;
        Bitmap editorSnap = Bitmap.createBitmap(mShareWidth, mShareWidth, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(editorSnap);
        float x = (float) mShareWidth / CommicApplication.ScreenWidth;
        canvas.scale(x, x);
        mPhotoImageView.draw(canvas);

        // The timer starts before the export is handed off, so a completion that never arrives
        // still produces the failure toast.
        dismissDialogTimer();

        RenderExportEntity renderExportResult = new RenderExportEntity();
        renderExportResult.setBitmap(editorSnap);
        RenderMgr.getInstance().exportComic(comic, renderExportResult, true, "", this);
        RenderMgr.getInstance().resume();
    }

    /**
     * Renders the photo view at the RenderConst export width and then shrinks it for the share
     * dialog preview; with ScreenWidth 1080 the result is 360x360.
     */
    public Bitmap drawBitmap() {
        Bitmap editorSnap = Bitmap.createBitmap(RenderConst.getkExportWidth(), RenderConst.getkExportWidth(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(editorSnap);
        float x = (float) RenderConst.getkExportWidth() / CommicApplication.ScreenWidth;
        canvas.scale(x, x);
        mPhotoImageView.draw(canvas);

        int width = CommicApplication.ScreenWidth / 3;
        return Bitmap.createScaledBitmap(editorSnap, width, width, true);
    }

    /**
     * Schedules one check 10000 ms ahead on a Timer thread; if exportFlag is still false by then,
     * it marks the upload as stopped and shows the share-failed toast on the UI thread. After a
     * successful export the task runs but does nothing.
     */
    public void dismissDialogTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!exportFlag) {
                    CommicApplication.getsCurrentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SnsMgr.inst().setUpload(false);
                            ToastHelper.makeText(CommicApplication.getsCurrentActivity(), R.string.share_failed, 1000).show();
                        }
                    });
                }
            }
        }, 10000);
    }

    @Override
    public void onExportComicComplete(String exportedPath) {
        HashMap<String, String> params = new HashMap<String, String>();
        // Set first, so a timer check that runs later stays silent.
        exportFlag = true;

        // mComicData comes from the share button handler; its type goes into the "type" parameter.
        type = mComicData.getType();
        params.put("type", "" + type);
        params.put("fulltitle", mTitle);
        params.put("title", mTitle);
        params.put("comicid", "-5");
        params.put("sharetype", "android");
        params.put("scenetype", "1");
        params.put("exttype", "png");
        params.put("comictype", "");
        params.put("from_popular", "0");
        params.put("tags", mTag);

        // media_public is "1" when mPublic is false and "0" otherwise, and interaction ids are
        // added only in the first case and only when non-empty.
        if (!mPublic) {
            params.put("media_public", "1");
            if (mInteractionUserIds != null && mInteractionUserIds.length() > 0) {
                params.put("interact_ids", mInteractionUserIds);
            }
        }
        else {
            params.put("media_public", "0");
        }

        final int finalType = type;
        ShareWrapper shareWrapper = new ShareWrapper();
        shareWrapper.share(params, exportedPath, shareType, shareComicID, mTitle, finalType, false, isShareLink, 0, true, true);

    }

    /**
     * Required by IRenderComicCallBack; avatar rendering results need no handling here.
     */
    @Override
    public void onRenderComicAvatarComplete(boolean isSuccess) {

    }

    @Override
    public void onRenderComicAvatarBackgroundComplete(Bitmap background) {

    }

    /**
     * The most recent dialog opened by the share button.
     */
    private ShareImageDialog shareDialog;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancelButton:
                // With a picture set, cancel asks for confirmation, and only the discard option
                // finishes the activity; without a picture it finishes at once. Both exits use the
                // same slide-out animation.
                if (isSetPicture) {
                    CommonDialog dialog = new CommonDialog(this, R.style.UpdateDialog);
                    dialog.setTitle(CommicApplication.getContext().getResources().getString(R.string.discard_edit));
                    dialog.setContent(CommicApplication.getContext().getResources().getString(R.string.discard_message));
                    dialog.setOption(
                            CommicApplication.getContext().getResources().getString(R.string.discard),
                            CommicApplication.getContext().getResources().getString(R.string.stay));
                    dialog.setLeftClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            finish();
                            overridePendingTransition(R.anim.base_stay_orig, R.anim.base_slide_right_out);
                        }
                    });
                    dialog.show();
                }
                else {
                    finish();
                    overridePendingTransition(R.anim.base_stay_orig, R.anim.base_slide_right_out);
                }
                break;
            case R.id.shareButton:
                if (isSetPicture) {
                    // Clears the selection before drawBitmap renders the view, so the preview
                    // reflects the photo's state after the selection is cleared.
                    mPhotoImageView.cancelSelect();
                    mComicData = new Comic();
                    // The id -5 matches the "comicid" value sent in onExportComicComplete, and the
                    // type set here is read back there.
                    mComicData.setM_id(-5);
                    mComicData.setType(4);
                    getInteractionUserIds();
                    Bitmap sendBitmap = drawBitmap();

                    shareDialog = new ShareImageDialog(CommicApplication.getsCurrentActivity(), R.style.BusyDialog);
                    shareDialog.setShareBitmap(sendBitmap);
                    shareDialog.setmShareComic(mComicData);
                    // Tags the dialog with this screen's name so the share flow knows where it was
                    // started.
                    shareDialog.setShareActivity("PhotoActivity");
                    shareDialog.show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The adapters are null-checked because they are built in a posted runnable and may not
        // exist if the activity closes early.
        super.onDestroy();
        mPhotoImageView.destory();
        if (mActionAdapter != null) {
            mActionAdapter.recycle();
        }
        if (mPackAdapter != null) {
            mPackAdapter.recycle();
        }
        if (mFilterAdapter != null) {
            mFilterAdapter.recycle();
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the cancel handler, so it gets the same discard confirmation.
        onClick(mCancelButton);
    }

    /**
     * The values behind these accessors are read by onExportComicComplete when it builds the share
     * parameters.
     */
    public String getmTag() {
        return mTag;
    }

    public void setmTag(String mTag) {
        this.mTag = mTag;
    }

    public List<String> getShareType() {
        return shareType;
    }

    public void setShareType(List<String> shareType) {
        this.shareType = shareType;
    }

    public String getmTitle() {
        return mTitle;
    }

    public void setmTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public boolean ismPublic() {
        return mPublic;
    }

    public void setmPublic(boolean mPublic) {
        this.mPublic = mPublic;
    }
}
