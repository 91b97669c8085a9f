/*
 * Runs an avatar editor screen: a scrollable tab row kept in step with a ViewPager holding one
 * grid page per tab, where tapping a grid item writes it into the avatar buffer and redraws the
 * avatar. Startup is a fixed chain: onCreate defers parseTabs and loadTabs, then loadPagers and
 * parseData. Each tab's ParseDataTask builds a GridViewAdapter that lands in mAdapters and its
 * page's grid. Cells load icons lazily through ImageLoaderTask into the adapter's bitmap array,
 * and ColorLoadTask fills ColorMgr for the selected tab. A gender change tears everything down
 * with resetAll and re-runs the chain; finishing saves the avatar and waits for an EventBus upload
 * result.
 */
package air.mobi.xy3d.comics.create2;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.create.view.CreateImageView;
import air.mobi.xy3d.comics.create.view.SelectItemView;
import air.mobi.xy3d.comics.create.view.controller.AvatarDataMgr;
import air.mobi.xy3d.comics.create.view.controller.AvatarMgr;
import air.mobi.xy3d.comics.create.view.controller.ColorMgr;
import air.mobi.xy3d.comics.create.view.controller.CreateState;
import air.mobi.xy3d.comics.create.view.controller.ResourceBitmapMgr;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.create.view.data.ISelectItem;
import air.mobi.xy3d.comics.create.view.data.SelectItem;
import air.mobi.xy3d.comics.create.view.data.TabItem;
import air.mobi.xy3d.comics.data.cloth.Cloth;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.UploadEventMsg;
import air.mobi.xy3d.comics.helper.ToastHelper;
import air.mobi.xy3d.comics.login.LoginStatus;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.render.RenderAvatarTask;
import air.mobi.xy3d.comics.render.RenderMgr;
import air.mobi.xy3d.comics.transition.ExitCreate;
import air.mobi.xy3d.comics.transition.TransitionHelper;
import air.mobi.xy3d.comics.view.adapter.RecyclableAdapter;
import air.mobi.xy3d.comics.view.adapter.ShowableAdapter;
import air.mobi.xy3d.comics.view.custom.BusyDialog;
import air.mobi.xy3d.comics.view.custom.ColorFilterButton;
import air.mobi.xy3d.comics.view.custom.EditorSwitch;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditorActivity extends Activity {
	/**
	 * Current sex value used to filter tabs, table rows, cloths and icon paths; overwritten in
	 * onCreate by the avatar buffer's body sex and changed only through changeGender.
	 */
	int mSex = 1;
	/**
	 * Icon loads in flight from every adapter. Access goes through synchronized(mTasks) in
	 * loadView and ImageLoaderTask. loadView stops queueing new loads while 100 are pending.
	 */
	private ArrayList<ImageLoaderTask> mTasks;
	private EditorSwitch genderSwitch;
	/**
	 * Static so it outlives this instance; set from the step extra in initUI, forced to 19 on a
	 * gender change, and switched between 19 and 20 by checkRenderType.
	 */
	public static int renderType = 0;
	private boolean firstLoad;
	private TabHost mTabHost;
	private ViewPager mViewPager;
	private List<View> mViews;
	/**
	 * One grid per tab name, filled by loadPagers before any ParseDataTask finishes, because
	 * ParseDataTask.onPostExecute looks its grid up here.
	 */
	private HashMap<String, GridView> mGridViews;
	/**
	 * Adapter per tab name, written when a parse task finishes; for clothCoat it holds whichever
	 * sort adapter is shown, which handleSortClick replaces.
	 */
	private HashMap<String, GridViewAdapter> mAdapters;
	/**
	 * Parsed items keyed by tab name, or by sort key for clothCoat groups; written from pool
	 * threads, hence the concurrent map created in initData.
	 */
	private Map<String, List<SelectItem>> mResource;
	private HorizontalScrollView mTabScrollBar;
	private List<TabItem> mTabs;
	/**
	 * Sort key to adapter for the clothCoat groups. Insertion order matters: ParseDataTask shows
	 * the first key, and handleSortClick indexes groups through mClothsSort in that same order.
	 */
	private LinkedHashMap<String, GridViewAdapter> mSortAdapters;
	/**
	 * Sort keys in the order the cloth wrapper returned them; the three sort buttons map to
	 * indexes 0, 1 and 2.
	 */
	private List<String> mClothsSort;
	private String mSelectClothSort = null;
	/**
	 * tabChanged and pageChanged break the loop between the tab listener and the pager listener.
	 * Each side sets its flag before moving the other, and the receiving side clears the flag
	 * instead of echoing the change back.
	 */
	private boolean tabChanged = false;
	private boolean pageChanged = false;
	/**
	 * Height for the grid area, computed once in initUI; grid cells take 2.5 rows of it.
	 */
	private int viewPaperHeight = 0;
	/**
	 * Rows of type 12 from any parsed table; the eye tab's sort buttons apply entries 0, 1 and 2
	 * directly to the avatar.
	 */
	private List<SelectItem> mEyeSizeItems;
	private CreateImageView mCreateView;
	private ImageButton mRandomButton;
	private ColorFilterButton mOKButton;
	private ColorFilterButton mCancelButton;
	private TabItem mSelectTabItem = null;
	private GridView mClothGridView;

	/**
	 * Index of the selected tab, which is also the pager page and the tab tag, since all three
	 * come from mTabs order.
	 */
	private int mTabIndex = 0;
	private ArrayList<ParseDataTask> mParseDataTasks;
	private ArrayList<TabImageLoadTask> mTabImageLoadTasks;
	private ColorLoadTask colorLoadTask;
	// render
	private boolean mIsRenderPaused;
	/**
	 * Loading placeholder shared by every page, decoded once in loadPagers and reused while not
	 * recycled.
	 */
	private Bitmap mPagerBackgroundBitmap;

	/**
	 * Set in onDestroy so the delayed setup runnable in loadPagers does nothing after the activity
	 * is gone.
	 */
	private boolean isDestroyed;

	/**
	 * Purpose and step come from the intent extras; mPurpose picks the exit path on cancel, on
	 * finish and after the upload result.
	 */
	private int mPurpose;
	private int mStep;
	private ExitCreate mExit;

	/**
	 * Loads the colour choices for one tab off the main thread and hands them to ColorMgr, unless
	 * the user has moved to another tab meanwhile.
	 */
	public class ColorLoadTask extends AsyncTask<TabItem, Void, List<SelectItem>> {
		TabItem mItem;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected List<SelectItem> doInBackground(TabItem... params) {
			// The tab is kept so onPostExecute can check whether it is still the selected one.
			mItem = params[0];
			String tag = params[0].getName();
			try {
				// Waits 500 ms before parsing. A quick run of tab switches therefore cancels this
				// task before it does any work, because loadColor cancels the previous task on
				// each switch.
				Thread.sleep(500);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
			List<SelectItem> items = new ArrayList<SelectItem>();
			List<String[]> list = null;

			// "blank" tabs have no colour table; a null result makes onPostExecute do nothing.
			if (params[0].getColor().equalsIgnoreCase("blank")) {
				items = null;
			} else {
				list = ResourceUtil.parseCSV("builder/table/" + params[0].getColor() + ".csv");
				if (list == null || list.size() == 0) {
					items = null;
				} else {

					// Table layout: rows 0–2 are headers and row 2 holds property names; every
					// later row becomes one item. The column count is taken from row 0.
					for (int i = 3; i < list.size(); i++) {
						SelectItem selectItem = new SelectItem();
						for (int j = 0; j < list.get(0).length; j++) {
							selectItem.setProperty(list.get(2)[j], list.get(i)[j]);
						}
						// Items with texture name "forbid" get the shared forbid bitmap instead of
						// a loaded icon.
						if (selectItem.getTexName().equalsIgnoreCase("forbid")) {
							Bitmap bitmap = ResourceBitmapMgr.getInstance().getForbid1();
							selectItem.setBitmap(bitmap);
						}
						selectItem.setValues(tag);

						items.add(selectItem);
					}
				}

			}
			return items;
		}

		@Override
		protected void onPostExecute(List<SelectItem> result) {
			// The tab is compared by name against the tab selected now, so results for a tab the
			// user has left are dropped.
			if (result == null || !mItem.getName().equals(mSelectTabItem.getName())) {
				return;
			}
			for (SelectItem selectItem : result) {
				ColorMgr.getInstance().addView(selectItem);
			}
			ColorMgr.getInstance().showBar();
		}

	}

	/**
	 * Parses one tab's items on a pool thread and builds its adapter; on the main thread it
	 * installs that adapter in the tab's grid and enables the grid.
	 */
	public class ParseDataTask extends AsyncTask<TabItem, Void, GridViewAdapter> {
		private TabItem mItem;

		@Override
		protected GridViewAdapter doInBackground(TabItem... params) {

			mItem = params[0];
			List<SelectItem> data = null;
			// Tabs of type "cloth" come from the cloth wrapper and all others from their CSV
			// table. For clothCoat, parseClothItemData returns null and instead fills mResource
			// per sort key.
			if (mItem.getType().equalsIgnoreCase("cloth")) {
				data = parseClothItemData(mItem);
			} else {
				data = parseItemData(mItem);
			}

			if (data != null) {
				mResource.put(mItem.getName(), data);
			}
			String tabName = mItem.getName();

			GridViewAdapter adapter = null;

			// clothCoat gets one adapter per sort group, filled in over the null placeholders
			// parseClothItemData put in mSortAdapters. Only existing entries change, so the map's
			// structure stays the same. The first group's adapter is returned and becomes
			// mSelectClothSort.
			if (tabName.equalsIgnoreCase("clothCoat")) {
				Iterator<Map.Entry<String, GridViewAdapter>> iterator = mSortAdapters.entrySet().iterator();
				boolean firstOne = true;
				while (iterator.hasNext()) {
					Map.Entry<String, GridViewAdapter> entry = iterator.next();
					GridViewAdapter tmpAdapter = new GridViewAdapter(mResource.get(entry.getKey()), tabName);
					entry.setValue(tmpAdapter);
					if (firstOne) {
						firstOne = false;
						adapter = tmpAdapter;
						mSelectClothSort = entry.getKey();
					}
				}
			} else {
				// A tab whose table failed to parse gets no adapter.
				if (mResource == null || mResource.get(tabName) == null) {
					adapter = null;
				} else {
					adapter = new GridViewAdapter(mResource.get(tabName), tabName);
				}
			}
			return adapter;
		}

		@Override
		protected void onPostExecute(GridViewAdapter result) {
			String tabName = mItem.getName();

			GridView grid = mGridViews.get(tabName);

			// For clothCoat this records the first sort group's adapter under the tab name, which
			// is what handleSortClick checks before it allows a sort switch.
			mAdapters.put(tabName, result);

			// Adapters for tabs other than the selected one start hidden: their cells stay blank
			// and trigger no icon loads until updateAdapter calls setShowable(true).
			if (mItem != mSelectTabItem) {
				result.setShowable(false);
			}
			grid.setAdapter(result);

			// The grid stays disabled from loadPagers until this point, so taps cannot reach a
			// grid without data.
			grid.setBackgroundColor(0xFFFFFFFF);
			grid.setEnabled(true);

		}
	}

	/**
	 * Grid adapter over one list of items. Icons are cached in mBitmaps, an array parallel to the
	 * items that ImageLoaderTask fills. selection marks the highlighted cell and is reset to -1
	 * whenever the tab or sort group changes.
	 */
	public class GridViewAdapter extends BaseAdapter implements ShowableAdapter, RecyclableAdapter {

		public int selection = -1;
		private List<SelectItem> mPath;

		private Bitmap[] mBitmaps;
		private boolean mIsShow = true;
		private boolean mIsInit = false;
		private SelectItemView mFirstItemView;

		public GridViewAdapter(List<SelectItem> path, String tabName) {

			mPath = path;

			// One bitmap slot per item; a null or recycled slot makes loadView queue a fresh load.
			mBitmaps = new Bitmap[mPath.size()];

		}

		public int getCount() {
			return mPath.size();
		}

		public Object getItem(int position) {
			return mPath.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		// create a new SelectItemView for each item referenced by the Adapter
		public View getView(int position, View convertView, ViewGroup parent) {
			// Position 0 is not loaded when asked for; its view is kept and loaded only when
			// position 1 is requested, through the same loadView path. While hidden, every cell is
			// cleared instead, so hidden pages start no loads.
			SelectItemView selectItemView;
			if (convertView == null) { // if it's not recycled, initialize some
										// attributes
				selectItemView = new SelectItemView(parent.getContext());
				// Four columns across and 2.5 rows down the pager area, each 1 px smaller for the
				// grid line. Example: width 1080 and viewPaperHeight 768 give cells of 269 × 306.
				android.widget.FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((CommicApplication.ScreenWidth / 4) - 1, (int) (viewPaperHeight / 2.5) - 1);
				selectItemView.setContainerBackgroundColor(0xffffffff);
				selectItemView.setParams(params, SelectItemView.SelectPosition.RIGHT_BOTTOM);
				selectItemView.setImagePadding(15, 15, 15, 15);
				selectItemView.setPadding(0, 0, 1, 1);
				selectItemView.setClickable(false);// the GridView Item can be
													// clicked
				selectItemView.setBackgroundColor(Color.parseColor("#ffc8d6c5"));
			} else {
				selectItemView = (SelectItemView) convertView;
			}

			if (!mIsShow) {
				selectItemView.setResource((Bitmap) null, (ISelectItem) null);
			} else {

				if (position == 0) {

					mFirstItemView = selectItemView;
				} else {

					if (position == 1) {
						loadView(0, mFirstItemView);
					}

					loadView(position, selectItemView);
				}
			}
			return selectItemView;
		}

		private void loadView(int position, SelectItemView selectItemView) {
			// The view's id is set before a load is queued; ImageLoaderTask reads it as the target
			// slot and later compares it to detect a recycled view.
			selectItemView.setmId(position);
			if (position == selection) {
				selectItemView.setState(true);
			} else {
				selectItemView.setState(false);
			}
			SelectItem item = mPath.get(position);
			selectItemView.setTag(item);
			Bitmap tmpBitmap = mBitmaps[position];
			if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
				selectItemView.setResource(tmpBitmap, null);
			} else {
				selectItemView.setResource((Bitmap) null, (ISelectItem) null);
				String path;
				// Icon paths for cloth items add the sex folder. Example: pngName "clothCoat",
				// mSex 1, texture "a" gives "builder/icons/clothCoat/1/a.png"; pngName "eye" with
				// texture "e01" gives "builder/icons/eye/e01.png".
				if (item.getPngName().toLowerCase(Locale.getDefault()).contains("cloth")) {
					path = "builder/icons/" + item.getPngName() + "/" + mSex + "/" + item.getTexName() + ".png";
				} else {
					path = "builder/icons/" + item.getPngName() + "/" + item.getTexName() + ".png";
				}
				synchronized (mTasks) {
					// When 100 loads are already pending, the cell stays blank with no load
					// queued, and it is retried the next time this cell is bound.
					if (mTasks.size() < 100) {
						ImageLoaderTask task = new ImageLoaderTask(selectItemView, mBitmaps);
						mTasks.add(task);
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
					}
				}
			}
		}

		public void setShowable(boolean isShow) {
			// Only the first switch from hidden to shown forces a rebind; later switches just flip
			// the flag.
			if (mIsShow != isShow && isShow && !mIsInit) {
				mIsInit = true;
				notifyDataSetChanged();
			}
			mIsShow = isShow;
		}

		/**
		 * Frees every cached icon and rebinds, so visible cells reload through loadView. Called
		 * again on an already recycled adapter, it skips the slots that are already null.
		 */
		public void recycle() {
			for (int i = 0; i < mBitmaps.length; i++) {
				Bitmap bitmap = mBitmaps[i];
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
				mBitmaps[i] = null;

			}
			notifyDataSetChanged();

		}
	}

	/**
	 * Decodes one icon on a pool thread and stores it in the adapter's bitmap array.
	 */
	public class ImageLoaderTask extends AsyncTask<String, Void, Bitmap> {
		private SelectItemView mView;

		private int mPosition;

		private Bitmap[] mBitmaps;

		public ImageLoaderTask(SelectItemView view, Bitmap[] array) {
			mView = view;
			// Captures the target slot from the view's id, which loadView set just before creating
			// this task.
			mPosition = mView.getmId();
			mBitmaps = array;
		}

		@Override
		protected Bitmap doInBackground(String... params) {

			BitmapFactory.Options options = new BitmapFactory.Options();
			// RGB_565 halves memory against ARGB_8888 at full resolution; transparency in the icon
			// is lost.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inSampleSize = 1;

			Bitmap bitmap = ResourceUtil.getBitmapByOption(params[0], options);

			return bitmap;
		}

		protected void onPostExecute(Bitmap result) {

			if (result != null && !result.isRecycled()) {
				// The bitmap is cached even if the view was rebound meanwhile; the view is updated
				// only if it still shows the same position.
				mBitmaps[mPosition] = result;

				if (mPosition == mView.getmId()) {
					mView.setResource(result, null);
				}
			}
			// A finished task removes itself here; cancelled tasks skip onPostExecute, so
			// clearTask empties the list itself.
			synchronized (mTasks) {
				mTasks.remove(this);
			}
		}
	}

	/**
	 * Serves the pre-built page views one per tab; pages are added and removed as the same
	 * objects, never re-created.
	 */
	public class MyPagerAdapter extends PagerAdapter {
		List<View> mViews;

		public MyPagerAdapter(List<View> views) {
			mViews = views;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(mViews.get(position));
			return mViews.get(position);
		}

		@Override
		public int getCount() {
			return mViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mViews.get(position));
		}
	}

	/**
	 * Builds a tab indicator off the main thread. The background is a selector of the selected-tab
	 * drawable and a plain colour; the image is the tab's bar bitmap.
	 */
	public class TabImageLoadTask extends AsyncTask<TabItem, Void, Bitmap> {

		ImageView mImageView;
		StateListDrawable drawable;

		public TabImageLoadTask(ImageView view) {
			mImageView = view;
		}

		@Override
		protected Bitmap doInBackground(TabItem... params) {

			drawable = new StateListDrawable();
			Drawable selectedDrawable = getResources().getDrawable(R.drawable.bg_tab_selected);
			drawable.addState(new int[] { android.R.attr.state_selected }, selectedDrawable);
			drawable.addState(new int[] {}, new ColorDrawable(Color.parseColor("#6C797D")));
			return ResourceUtil.getBarItemBitmap(params[0].getName());
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Both the drawable and the bitmap are applied on the main thread, since only
			// doInBackground ran on the pool.
			mImageView.setBackgroundDrawable(drawable);
			mImageView.setImageBitmap(result);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create2);
		CommicApplication.setsCurrentActivity(this);
		this.firstLoad = true;
		this.isDestroyed = false;
		// Defaults when extras are missing: purpose 4, step 2 and sex -1. Sex is then replaced by
		// the buffer's body sex.
		mPurpose = getIntent().getIntExtra("purpose", 4);
		mStep = getIntent().getIntExtra("step", 2);
		mSex = getIntent().getIntExtra("sex", -1);
		if (LoginStatus.getbFirstLogin()) {
			TransitionHelper.addList(this);
		}
		ResourceUtil.clear();
		RenderAvatarTask.rotation = 0;

		AvatarDataMgr.getInstance().createAvatarDataBuffer(mSex);
		mSex = AvatarDataMgr.getInstance().getAvatarDataBuffer().getBody().getSex();
		initData();
		initUI();
		// Buttons and the gender switch stay disabled until loadPagers' delayed runnable finishes
		// setup.
		setUIEnable(false);

		// Deferred so the avatar view's size is read after the layout pass has had a chance to
		// run. parseTabs must come before loadTabs because it fills mTabs. loadPagers must come
		// before parseData because parse results look up grids in mGridViews.
		mViewPager.postDelayed(new Runnable() {

			@Override
			public void run() {
				// flush first frame avatar view
				CommicApplication.AvatarHeight = mCreateView.getHeight();
				CommicApplication.AvatarWidth = mCreateView.getWidth();
				AvatarMgr.getInstance().draw(false, 19);
				parseTabs();
				loadTabs();

				mViewPager.post(new Runnable() {

					@Override
					public void run() {
						loadPagers();
						parseData();
					}
				});

			}
		}, 10);

	}

	private void initUI() {
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mTabScrollBar = (HorizontalScrollView) findViewById(R.id.tabScrollBar);
		mCreateView = (CreateImageView) findViewById(R.id.createImage);
		mRandomButton = (ImageButton) findViewById(R.id.randomButton);
		genderSwitch = (EditorSwitch) findViewById(R.id.genderSwitch);
		mCancelButton = ((ColorFilterButton) findViewById(R.id.cancelButton));
		mOKButton = ((ColorFilterButton) findViewById(R.id.finishButton));
		if (mSex == 1) {
			genderSwitch.setStartState(EditorSwitch.STATE_LEFT);
		} else if (mSex == 2) {
			genderSwitch.setStartState(EditorSwitch.STATE_RIGHT);
		}
		// Step 2 selects render type 19 and step 3 selects 20; any other step leaves the static
		// value as it was.
		if (mStep == 2) {
			renderType = 19;
		} else if (mStep == 3) {
			renderType = 20;
		}
		AvatarMgr.getInstance().setView(mCreateView);
		// button height 48dp, control view height 40dp
		viewPaperHeight = (((CommicApplication.ScreenHeight - ((int) getResources().getDisplayMetrics().density * 48)) / 2) - ((int) getResources().getDisplayMetrics().density * 40));
		this.tabChanged = false;
		this.pageChanged = false;

		mViews = new ArrayList<View>();
		mGridViews = new HashMap<String, GridView>();
		mAdapters = new HashMap<String, EditorActivity.GridViewAdapter>();
		// Tab contents are DummyActivity intents, which TabHost can only host after setup with a
		// LocalActivityManager that has been dispatched create.
		LocalActivityManager manager = new LocalActivityManager(this, true);
		manager.dispatchCreate(null);
		mTabHost.setup();
		mTabHost.setup(manager);

		mCreateView.setBackgroundResource(R.drawable.bg_big);
		mRandomButton.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/random-icon.png"));
		mCancelButton.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/back.png"));
		mOKButton.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/OK.png"));

		mRandomButton.setOnClickListener(mOnClickListener);
		mCancelButton.setOnClickListener(mOnClickListener);
		mOKButton.setOnClickListener(mOnClickListener);

	}

	/**
	 * Adds one tab per entry of mTabs, tagged with its index, and wires tab changes to the pager,
	 * the grid adapter, the render type and the colour bar. The selected tab is reset to the first
	 * one.
	 */
	private void loadTabs() {

		for (int i = 0; i < mTabs.size(); i++) {
			TabItem item = mTabs.get(i);
			ImageView view = new ImageView(this);
			// Each indicator is a fifth of the screen wide, so five tabs are visible and the rest
			// scroll.
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(CommicApplication.ScreenWidth / 5, ViewGroup.LayoutParams.FILL_PARENT);
			view.setLayoutParams(params);
			TabImageLoadTask task = new TabImageLoadTask(view);
			mTabImageLoadTasks.add(task);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item);

			// The tag is the decimal index, which onTabChanged parses back into mTabIndex.
			mTabHost.addTab(mTabHost.newTabSpec(String.valueOf(i)).setIndicator(view).setContent(new Intent(this, DummyActivity.class)));
		}
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabTag) {

				int tabIndex = Integer.valueOf(tabTag);

				View tTab = mTabHost.getCurrentTabView();

				int i = tTab.getLeft();
				int j = tTab.getWidth();

				// Scrolls so the selected tab sits one tab width in from the left. Example: left
				// 400 and width 216 scroll to 184.
				mTabScrollBar.smoothScrollTo(i - j, 0);

				mSelectTabItem = mTabs.get(tabIndex);
				mTabIndex = tabIndex;
				// Posted so the render check and adapter update run after the tab change has been
				// applied.
				mViewPager.post(new Runnable() {

					@Override
					public void run() {
						checkRenderType();
						updateAdapter();
					}
				});
				ColorMgr.getInstance().clear();

				loadColor();

				// A change that came from a page swipe just clears the flag. A change started on
				// the tab row marks tabChanged and moves the pager, whose listener then clears
				// tabChanged instead of setting the tab again.
				if (pageChanged) {
					pageChanged = false;
				} else {
					tabChanged = true;
					mViewPager.setCurrentItem(mTabIndex, true);
				}
			}

		});

		// Both branches select the first tab; firstLoad only records that the first pass has run.
		if (firstLoad) {
			mSelectTabItem = mTabs.get(0);
			mTabIndex = 0;
			firstLoad = false;
		} else {
			mSelectTabItem = mTabs.get(0);
			mTabIndex = 0;
		}
	}

	/**
	 * Inflates one page per tab, each holding a disabled, empty grid and a loading placeholder.
	 * Pages for eye and clothCoat also get a row of three sort buttons. It then installs the pager
	 * adapter, schedules selection of the current tab and wires the page and gender listeners.
	 */
	private void loadPagers() {
		for (int i = 0; i < mTabs.size(); i++) {
			View selectView = LayoutInflater.from(this).inflate(R.layout.create_selection_view, mViewPager, false);

			String tabName = mTabs.get(i).getName();

			if (tabName.equalsIgnoreCase("eye") || tabName.equalsIgnoreCase("clothCoat")) {
				RadioGroup radioGroup = (RadioGroup) selectView.findViewById(R.id.radioGroup);
				radioGroup.setVisibility(View.VISIBLE);
				RadioButton sort1Button = (RadioButton) selectView.findViewById(R.id.sort1Button);
				RadioButton sort2Button = (RadioButton) selectView.findViewById(R.id.sort2Button);
				RadioButton sort3Button = (RadioButton) selectView.findViewById(R.id.sort3Button);

				// Sort buttons are a sixth of the screen width tall.
				int tHeight = CommicApplication.ScreenWidth / 6;

				RadioGroup.LayoutParams params = (RadioGroup.LayoutParams) sort1Button.getLayoutParams();
				params.height = tHeight;
				sort1Button.setLayoutParams(params);

				params = (RadioGroup.LayoutParams) sort2Button.getLayoutParams();
				params.height = tHeight;
				sort2Button.setLayoutParams(params);

				params = (RadioGroup.LayoutParams) sort3Button.getLayoutParams();
				params.height = tHeight;
				sort3Button.setLayoutParams(params);

				StateListDrawable sort1Drawable = new StateListDrawable();
				StateListDrawable sort2Drawable = new StateListDrawable();
				StateListDrawable sort3Drawable = new StateListDrawable();
				StateListDrawable dummyDrawable = new StateListDrawable();
				if (tabName.equalsIgnoreCase("eye")) {
					sort1Drawable.addState(new int[] { android.R.attr.state_checked }, new BitmapDrawable(CommicApplication.getContext().getResources(), ResourceUtil.getBitmapByDpi("ComicImgs/builder-2/FaceEye/1_n.png")));
					sort1Drawable.addState(new int[] {}, new BitmapDrawable(CommicApplication.getContext().getResources(), ResourceUtil.getBitmapByDpi("ComicImgs/builder-2/FaceEye/1.png")));

					sort2Drawable.addState(new int[] { android.R.attr.state_checked }, new BitmapDrawable(CommicApplication.getContext().getResources(), ResourceUtil.getBitmapByDpi("ComicImgs/builder-2/FaceEye/2_n.png")));
					sort2Drawable.addState(new int[] {}, new BitmapDrawable(CommicApplication.getContext().getResources(), ResourceUtil.getBitmapByDpi("ComicImgs/builder-2/FaceEye/2.png")));

					sort3Drawable.addState(new int[] { android.R.attr.state_checked }, new BitmapDrawable(CommicApplication.getContext().getResources(), ResourceUtil.getBitmapByDpi("ComicImgs/builder-2/FaceEye/3_n.png")));
					sort3Drawable.addState(new int[] {}, new BitmapDrawable(CommicApplication.getContext().getResources(), ResourceUtil.getBitmapByDpi("ComicImgs/builder-2/FaceEye/3.png")));
					// The default check is set before the listener is attached below, so it does
					// not call handleSortClick.
					sort2Button.setChecked(true);
				} else if (tabName.equalsIgnoreCase("clothCoat")) {
					sort1Drawable.addState(new int[] { android.R.attr.state_checked }, new BitmapDrawable(CommicApplication.getContext().getResources(), ResourceUtil.getBitmapByDpi("ComicImgs/builder-2/clothCoat/shirt_n.png")));
					sort1Drawable.addState(new int[] {}, new BitmapDrawable(CommicApplication.getContext().getResources(), ResourceUtil.getBitmapByDpi("ComicImgs/builder-2/clothCoat/shirt.png")));

					sort2Drawable.addState(new int[] { android.R.attr.state_checked }, new BitmapDrawable(CommicApplication.getContext().getResources(), ResourceUtil.getBitmapByDpi("ComicImgs/builder-2/clothCoat/sweater_n.png")));
					sort2Drawable.addState(new int[] {}, new BitmapDrawable(CommicApplication.getContext().getResources(), ResourceUtil.getBitmapByDpi("ComicImgs/builder-2/clothCoat/sweater.png")));

					sort3Drawable.addState(new int[] { android.R.attr.state_checked }, new BitmapDrawable(CommicApplication.getContext().getResources(), ResourceUtil.getBitmapByDpi("ComicImgs/builder-2/clothCoat/jacket_n.png")));
					sort3Drawable.addState(new int[] {}, new BitmapDrawable(CommicApplication.getContext().getResources(), ResourceUtil.getBitmapByDpi("ComicImgs/builder-2/clothCoat/jacket.png")));

					sort1Button.setChecked(true);
				}

				// An empty selector replaces the radio circle, so only the state-dependent
				// background shows.
				sort1Button.setButtonDrawable(dummyDrawable);
				sort1Button.setBackgroundDrawable(sort1Drawable);

				sort2Button.setButtonDrawable(dummyDrawable);
				sort2Button.setBackgroundDrawable(sort2Drawable);

				sort3Button.setButtonDrawable(dummyDrawable);
				sort3Button.setBackgroundDrawable(sort3Drawable);

				radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						handleSortClick(checkedId);
					}
				});
			}

			if (mPagerBackgroundBitmap == null || mPagerBackgroundBitmap.isRecycled()) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inPreferredConfig = Bitmap.Config.RGB_565;
				mPagerBackgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_loading, opts);
			}
			ImageView backgroundImageView = (ImageView) selectView.findViewById(R.id.backgroundImageView);
			backgroundImageView.setImageBitmap(mPagerBackgroundBitmap);

			GridView grid = (GridView) selectView.findViewById(R.id.selectGridView);
			grid.setOverScrollMode(View.OVER_SCROLL_NEVER);
			if (tabName.equalsIgnoreCase("clothCoat")) {
				mClothGridView = grid;
			}
			// The tag false and the null adapter mark the grid as not yet loaded; ParseDataTask
			// installs its adapter and enables it.
			grid.setAdapter(null);
			grid.setTag(false);
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Taps are ignored while CreateState is busy, for example after the finish
					// button, and when the tapped cell is already selected.
					if (!CreateState.getInstance().getBusyLever()) {
						GridViewAdapter tAdapter = (GridViewAdapter) parent.getAdapter();
						if (tAdapter.selection != position) {
							tAdapter.selection = position;
							((GridViewAdapter) parent.getAdapter()).notifyDataSetChanged();
							// The item comes from the view's tag, which loadView set; views not
							// yet bound carry no item and are skipped.
							SelectItem selectItem = (SelectItem) view.getTag();
							if (selectItem != null) {
								AvatarDataMgr.getInstance().setAvatarData((SelectItem) view.getTag());
								AvatarMgr.getInstance().draw(false, 19);
							}
						}
					}
				}
			});
			grid.setEnabled(false);
			mViews.add(selectView);
			mGridViews.put(tabName, grid);
		}
		mViewPager.setAdapter(new MyPagerAdapter(mViews));
		// Deferred so the pager adapter is attached before the tab is selected; the tab listener
		// then moves the pager. This is also where the UI is re-enabled after startup or a gender
		// change.
		mViewPager.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (!isDestroyed) {
					mTabHost.setCurrentTab(mTabIndex);
					ColorMgr.getInstance().clear();
					loadColor();
					setUIEnable(true);
				}
			}
		}, 10);

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {

				// Mirror of the tab listener's flags: a page change caused by a tab tap is
				// absorbed, and a swipe marks pageChanged and selects the matching tab.
				if (tabChanged) {
					tabChanged = false;

				} else {
					pageChanged = true;
					mTabHost.setCurrentTab(position);

				}
			}
		});

		genderSwitch.setOnStateChangedListener(new EditorSwitch.OnStateChangedListener() {

			@Override
			public void onStateChangedListener(int state) {
				// The left switch state maps to sex 1 and the right state to sex 2.
				if (state == EditorSwitch.STATE_LEFT) {
					changeGender(1);
				} else {
					changeGender(2);
				}

			}
		});
		// Purpose 2 finishes through exit(); every other purpose needs mExit, both on finish and
		// after a successful upload.
		if (mPurpose != 2) {
			mExit = new ExitCreate();
		}

	}

	private void initData() {
		mTabs = new ArrayList<TabItem>();
		// the tabs' tables are parsed on the pool's threads at once
		mResource = new ConcurrentHashMap<String, List<SelectItem>>();
		mSortAdapters = new LinkedHashMap<String, GridViewAdapter>();
		mClothsSort = new ArrayList<String>();
		mEyeSizeItems = new ArrayList<SelectItem>();
		mParseDataTasks = new ArrayList<ParseDataTask>();
		mTabImageLoadTasks = new ArrayList<EditorActivity.TabImageLoadTask>();
		this.mTasks = new ArrayList<EditorActivity.ImageLoaderTask>();

	}

	private void parseData() {
		for (TabItem item : mTabs) {
			startParseDataTask(item);
		}

	}

	/**
	 * Tasks are kept so clearTask can cancel them; they run on the thread pool, so tabs are parsed
	 * in parallel.
	 */
	private void startParseDataTask(TabItem item) {
		ParseDataTask task = new ParseDataTask();
		mParseDataTasks.add(task);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item);

	}

	/**
	 * Builds the items for a non-cloth tab from its CSV table, using the same header layout as
	 * ColorLoadTask. A missing or empty table logs an error and returns null.
	 */
	private List<SelectItem> parseItemData(TabItem item) {
		String path = "builder/table/" + item.getName() + ".csv";
		List<String[]> list = ResourceUtil.parseCSV(path);

		List<SelectItem> resource = null;
		if (list == null || list.size() == 0) {
			Log.e("ED", "parse csv wrong:" + path);
		} else {
			resource = new ArrayList<SelectItem>();
			for (int i = 3; i < list.size(); i++) {
				SelectItem selectItem = new SelectItem();
				for (int j = 0; j < list.get(0).length; j++) {
					selectItem.setProperty(list.get(2)[j], list.get(i)[j]);
				}

				// Rows with isuse 0 are skipped. Type 12 rows go to mEyeSizeItems. Type 0 rows are
				// kept when their sex is 0 or equals mSex. Any other type is dropped.
				if (selectItem.getIsuse() != 0) {
					if (selectItem.getType() == 12) {
						mEyeSizeItems.add(selectItem);
					} else if (selectItem.getType() == 0) {
						if (selectItem.getSex() == 0 || selectItem.getSex() == mSex)
							resource.add(selectItem);
					}
				}

			}

		}
		return resource;
	}

	/**
	 * Builds cloth items from the cloth wrapper. clothCoat takes every sort group into mResource,
	 * mClothsSort and mSortAdapters and returns null; other cloth tabs return the cloths of the
	 * wrapper's first group only.
	 */
	private List<SelectItem> parseClothItemData(TabItem item) {
		LinkedHashMap<String, List<String>> map = ResourceUtil.getClothWrapper(mSex, item.getName());

		List<SelectItem> resource = null;

		Iterator<Map.Entry<String, List<String>>> iterator = map.entrySet().iterator();
		if (item.getName().equalsIgnoreCase("clothCoat")) {

			while (iterator.hasNext()) {
				List<SelectItem> tmpList = new ArrayList<SelectItem>();
				Map.Entry<String, List<String>> sort = iterator.next();
				List<Cloth> val = ResourceUtil.getCloths(sort.getValue());
				for (Cloth cloth : val) {
					// Cloths of sex 0 are kept for every sex; each kept item is stamped with the
					// current sex.
					if (cloth.getSex() == mSex || cloth.getSex() == 0) {
						SelectItem selectItem = new SelectItem();
						selectItem.setPngName(sort.getKey());
						selectItem.setProperty("", cloth);
						selectItem.setSex(mSex);
						// The second setPngName replaces the sort key with the tab name, which
						// loadView uses to build the icon path.
						selectItem.setPngName(item.getName());
						selectItem.setTexName(cloth.getName());
						tmpList.add(selectItem);
					}
				}
				mResource.put(sort.getKey(), tmpList);
				mClothsSort.add(sort.getKey());
				// A null placeholder per sort key; ParseDataTask later sets each value to a real
				// adapter.
				mSortAdapters.put(sort.getKey(), null);
			}

		} else {
			resource = new ArrayList<SelectItem>();
			// Takes the wrapper's first entry without checking hasNext; an empty wrapper throws
			// here.
			Map.Entry<String, List<String>> sort = iterator.next();

			List<Cloth> val = ResourceUtil.getCloths(sort.getValue());
			for (Cloth cloth : val) {
				if (cloth.getSex() == mSex || cloth.getSex() == 0) {
					SelectItem selectItem = new SelectItem();
					selectItem.setPngName(sort.getKey());
					selectItem.setProperty("", cloth);
					selectItem.setSex(mSex);
					selectItem.setPngName(item.getName());
					selectItem.setTexName(cloth.getName());
					resource.add(selectItem);
				}
			}

		}
		return resource;
	}

	/**
	 * Reads tab definitions from stepsnew.json. "steps" is an array of groups, each an array of
	 * tab objects. Entries named male or female are skipped, and others are kept when their sex is
	 * 0 or equals mSex.
	 */
	private void parseTabs() {

		String steps = ResourceUtil.getAssertString("stepsnew.json");
		try {
			JSONObject jsonObject = new JSONObject(steps);
			JSONArray jsonArray = jsonObject.getJSONArray("steps");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONArray jsonArray2 = jsonArray.getJSONArray(i);
				for (int j = 0; j < jsonArray2.length(); j++) {
					JSONObject jsonObject2 = (JSONObject) jsonArray2.opt(j);
					String name = jsonObject2.getString("name");
					if (name.equalsIgnoreCase("male") || name.equalsIgnoreCase("female")) {
						continue;
					}
					int sex = jsonObject2.getInt("sex");
					if (sex == mSex || sex == 0) {
						// The last two arguments are the group number i + 1 and i * 10 + j.
						// Example: group 1, entry 2 gives 2 and 12.
						mTabs.add(new TabItem(jsonObject2.getString("name"), jsonObject2.getInt("sex"), jsonObject2.getString("type"), jsonObject2.getString("color"), jsonObject2.getInt("ver1"), jsonObject2
								.getInt("ver2"), i + 1, (i * 10) + j));
					}

				}
			}
		} catch (JSONException e) {
			Log.e("ED", "parse tabs data wrong");
			e.printStackTrace();
		}

	}

	/**
	 * Cancels every task that is running or pending and empties the lists. Cancelled tasks skip
	 * onPostExecute, so ImageLoaderTask never removes itself from mTasks and the list has to be
	 * cleared here.
	 */
	private void clearTask() {
		for (ParseDataTask parseDataTask : mParseDataTasks) {
			if (parseDataTask != null) {
				if (parseDataTask.getStatus().compareTo(AsyncTask.Status.RUNNING) == 0) {
					parseDataTask.cancel(true);
				} else if (parseDataTask.getStatus().compareTo(AsyncTask.Status.PENDING) == 0) {
					parseDataTask.cancel(true);
				}

			}
		}

		mParseDataTasks.clear();

		for (TabImageLoadTask task : mTabImageLoadTasks) {
			if (task != null) {
				if (task.getStatus().compareTo(AsyncTask.Status.RUNNING) == 0) {
					task.cancel(true);
				} else if (task.getStatus().compareTo(AsyncTask.Status.PENDING) == 0) {
					task.cancel(true);
				}

			}
		}

		mTabImageLoadTasks.clear();

		if (colorLoadTask != null) {
			if (colorLoadTask.getStatus().compareTo(AsyncTask.Status.RUNNING) == 0) {
				colorLoadTask.cancel(true);
			} else if (colorLoadTask.getStatus().compareTo(AsyncTask.Status.PENDING) == 0) {
				colorLoadTask.cancel(true);
			}
			colorLoadTask = null;
		}

		for (ImageLoaderTask task : mTasks) {
			if (task != null) {
				if (task.getStatus().compareTo(AsyncTask.Status.RUNNING) == 0) {
					task.cancel(true);
				} else if (task.getStatus().compareTo(AsyncTask.Status.PENDING) == 0) {
					task.cancel(true);
				}

			}
		}
		mTasks.clear();
	}

	/**
	 * Recycles both maps. The clothCoat adapter shown on screen can appear in both, and recycling
	 * it twice only skips slots that are already null.
	 */
	private void recycleAdapter() {

		Iterator<Map.Entry<String, GridViewAdapter>> iterator = mSortAdapters.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, GridViewAdapter> entry = iterator.next();
			GridViewAdapter adapter = entry.getValue();
			if (adapter != null) {
				adapter.recycle();
			}

		}

		iterator = mAdapters.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, GridViewAdapter> entry = iterator.next();
			GridViewAdapter adapter = entry.getValue();
			if (adapter != null) {
				adapter.recycle();
			}

		}
	}

	/**
	 * Tasks are cancelled before the adapters are recycled, and the tabs, pager and every parse
	 * map are cleared, so loadTabs, loadPagers and parseData can rebuild from empty.
	 */
	private void resetAll() {
		clearTask();
		recycleAdapter();
		mTabHost.clearAllTabs();
		mTabHost.setOnTabChangedListener(null);
		mViewPager.setAdapter(null);
		mViews.clear();
		mGridViews.clear();
		mAdapters.clear();
		mTabs.clear();
		mResource.clear();

		mSortAdapters.clear();
		mClothsSort.clear();
		mEyeSizeItems.clear();

	}

	private void setUIEnable(boolean isEnable) {
		mRandomButton.setEnabled(isEnable);
		mCancelButton.setEnabled(isEnable);
		mOKButton.setEnabled(isEnable);
		genderSwitch.setEnabled(isEnable);
	}

	/**
	 * Does nothing when the sex is unchanged. Otherwise it switches the buffer, redraws and
	 * rebuilds the whole editor after 200 ms. The UI stays disabled until loadPagers' delayed
	 * runnable enables it.
	 */
	private void changeGender(int sex) {
		if (sex != mSex) {
			setUIEnable(false);
			mSex = sex;
			RenderAvatarTask.rotation = 0;
			AvatarDataMgr.getInstance().changeBufferGender(sex);
			renderType = 19;
			AvatarMgr.getInstance().draw(false, 19);
			resetAll();
			mViewPager.postDelayed(new Runnable() {

				@Override
				public void run() {
					parseTabs();

					loadTabs();
					loadPagers();
					parseData();
				}
			}, 200);
		}

	}

	/**
	 * Redraws only when the data manager reports that a random avatar was applied.
	 */
	private void randomAvatar() {
		if (AvatarDataMgr.getInstance().randomAvatar()) {
			RenderAvatarTask.rotation = 0;
			AvatarMgr.getInstance().draw(false, 19);
		}
	}

	private android.view.View.OnClickListener mOnClickListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Every button disables the UI first. Random re-enables it at once; cancel leaves the
			// screen; finish keeps it disabled until the upload fails.
			EditorActivity.this.setUIEnable(false);
			switch (v.getId()) {
			case R.id.randomButton:
				randomAvatar();
				setUIEnable(true);
				break;
			case R.id.cancelButton:
				// The buffer is discarded on every cancel path. Purposes 3 and 5 open avatar
				// selection before finishing, and every purpose except 7 also resets the editor
				// player to the user player.
				AvatarDataMgr.getInstance().cleanBuffer();
				if (mPurpose == 2) {
					finish();
				} else if (mPurpose == 5 || mPurpose == 3) {

					TransitionHelper.startSelectAvatar();
					finish();
				} else if (mPurpose == 4) {
					finish();
				} else if (mPurpose == 7) {
					finish();
				} else {
				  finish();
				}
				if (mPurpose != 7) {
					WePlayerMgr.setEditorPlayer(WePlayerMgr.getUserPlayer());
				}
				break;
			case R.id.finishButton:
				// The busy flag blocks grid taps while saving. Registering here lets
				// onEventMainThread receive the upload result; onDestroy unregisters.
				CreateState.getInstance().setBusyLever(true);
				if (!EventBus.getDefault().isRegistered(EditorActivity.this)) {
					EventBus.getDefault().register(EditorActivity.this);
				}
				if (mPurpose == 2) {
					exit(true);
				} else {
					mExit.exit(true);
				}

				WePlayerMgr.setEditorPlayer(WePlayerMgr.getUserPlayer());
				break;
			}
		}
	};

	/**
	 * Reveals and rebinds the selected tab's adapter with no cell highlighted. For clothCoat it
	 * uses the adapter of the current sort group.
	 */
	private void updateAdapter() {
		GridViewAdapter tAdapter = mAdapters.get(mSelectTabItem.getName());
		if (mSelectTabItem.getName().equals("clothCoat")) {
			tAdapter = mSortAdapters.get(mSelectClothSort);
		}
		if (tAdapter != null) {
			tAdapter.setShowable(true);

			tAdapter.selection = -1;

			tAdapter.notifyDataSetChanged();

		}
	}

	/**
	 * Tabs below index 9 for sex 1, or below 8 for sex 2, use render type 19 and the rest use 20.
	 * With any other sex every tab gets 20. Example: sex 2, tab 7 gives 19 and tab 8 gives 20. The
	 * avatar is redrawn only when the type changes.
	 */
	private void checkRenderType() {
		int tmp = 0;
		if (mSex == 1) {
			tmp = 9;
		} else if (mSex == 2) {
			tmp = 8;
		}

		if (mTabIndex < tmp) {
			if (renderType != 19) {
				renderType = 19;
				AvatarMgr.getInstance().draw(false, 19);
			}
		} else {
			if (renderType != 20) {
				renderType = 20;
				AvatarMgr.getInstance().draw(false, 19);
			}
		}

	}

	/**
	 * Keeps at most one colour task: a previous one is cancelled, and a new one starts unless the
	 * tab's colour is "blank".
	 */
	private void loadColor() {

		if (colorLoadTask != null) {
			if (colorLoadTask.getStatus().compareTo(AsyncTask.Status.RUNNING) == 0) {
				colorLoadTask.cancel(true);
			} else if (colorLoadTask.getStatus().compareTo(AsyncTask.Status.PENDING) == 0) {
				colorLoadTask.cancel(true);
			}
			colorLoadTask = null;
		}
		// load color data
		if (!mSelectTabItem.getColor().equalsIgnoreCase("blank")) {

			colorLoadTask = new ColorLoadTask();
			colorLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mSelectTabItem);
		}
	}

	private void handleSortClick(int buttonID) {

		// The sort lists are filled by the page's parse task; until its adapter has arrived a tap
		// does nothing.
		if (mAdapters.get(mSelectTabItem.getName()) == null) {
			return;
		}
		// Buttons map to index 0, 1 or 2. clothCoat swaps the cloth grid to that group's adapter
		// and records it under the tab name. The eye tab applies that mEyeSizeItems entry and
		// redraws.
		switch (buttonID) {
		case R.id.sort1Button:
			if (mSelectTabItem.getName().equalsIgnoreCase("clothCoat")) {
				GridViewAdapter tAdapter = mSortAdapters.get(mClothsSort.get(0));
				tAdapter.selection = -1;
				mClothGridView.setAdapter(tAdapter);
				tAdapter.notifyDataSetChanged();
				mSelectClothSort = mClothsSort.get(0);
				mAdapters.put(mSelectTabItem.getName(), tAdapter);
			} else {
				AvatarDataMgr.getInstance().setAvatarData(mEyeSizeItems.get(0));
				AvatarMgr.getInstance().draw(false, 19);

			}

			break;

		case R.id.sort2Button:
			if (mSelectTabItem.getName().equalsIgnoreCase("clothCoat")) {
				GridViewAdapter tAdapter = mSortAdapters.get(mClothsSort.get(1));
				tAdapter.selection = -1;
				mClothGridView.setAdapter(tAdapter);
				tAdapter.notifyDataSetChanged();
				mSelectClothSort = mClothsSort.get(1);
				mAdapters.put(mSelectTabItem.getName(), tAdapter);
			} else {
				AvatarDataMgr.getInstance().setAvatarData(mEyeSizeItems.get(1));
				AvatarMgr.getInstance().draw(false, 19);

			}
			break;

		case R.id.sort3Button:
			if (mSelectTabItem.getName().equalsIgnoreCase("clothCoat")) {
				GridViewAdapter tAdapter = mSortAdapters.get(mClothsSort.get(2));
				tAdapter.selection = -1;
				mClothGridView.setAdapter(tAdapter);
				tAdapter.notifyDataSetChanged();
				mSelectClothSort = mClothsSort.get(2);
				mAdapters.put(mSelectTabItem.getName(), tAdapter);
			} else {
				AvatarDataMgr.getInstance().setAvatarData(mEyeSizeItems.get(2));
				AvatarMgr.getInstance().draw(false, 19);

			}
			break;
		default:
			break;
		}
	}

	/**
	 * Saves the buffer, copies it into the editor player, saves that player and shows the busy
	 * dialog. The dialog is dismissed in onEventMainThread once the upload result arrives.
	 */
	private void exit(boolean isNext) {

		if (isNext) {
			AvatarDataMgr.getInstance().saveAvatarDataBuffer();
			WePlayerMgr.getEditorPlayer().setAvatarData(AvatarDataMgr.getInstance().getAvatarData());
			WePlayerMgr.getEditorPlayer().save(true);
			BusyDialog.createDialog().show();
		} else {
			finish();
		}

	}

	/**
	 * Handles the upload result posted after a finish. On success, first-login users with a fresh
	 * or default-named avatar on purpose 4, and every purpose 7, go on to name editing. Purpose 4
	 * copies the data to the user player, purpose 2 finishes, and other purposes hand off to
	 * mExit. On failure the UI is re-enabled after a toast.
	 */
	public void onEventMainThread(UploadEventMsg msg) {
		if (msg.id == EventID.UPLOAD_AVATAR_SUCCESS) {
			BusyDialog.disappear();
			if (LoginStatus.getbFirstLogin() && WePlayerMgr.getEditorPlayer() == WePlayerMgr.getUserPlayer() && WePlayerMgr.getUserPlayer() != null && (WePlayerMgr.getUserPlayer().getVersion() == 1 || WePlayerMgr.getUserPlayer().getName().equals(CommicApplication.getContext().getString(R.string.default_name))) && mPurpose == 4) {
				TransitionHelper.startEditName("create");
				finish();
			} else if (mPurpose == 7) {
				TransitionHelper.startEditName("create");
				finish();
			} else if (mPurpose == 4) {
				WePlayerMgr.getUserPlayer().setAvatarData(AvatarDataMgr.getInstance().getAvatarData());
				finish();
			} else if (mPurpose == 2) {
				finish();
			} else {
				mExit.initMainEntry();
				mExit.getMainEntryConcrete().checkGotoNextActivity();
			}
		} else if (msg.id == EventID.UPLOAD_AVATAR_FAIL) {
			BusyDialog.disappear();
			ToastHelper.makeText(CommicApplication.getContext(), CommicApplication.getContext().getResources().getString(R.string.upload_friend_avatar_failed), 1000L).show();
			setUIEnable(true);
		}
	}

	@Override
	public void onBackPressed() {
		// Back behaves exactly like the cancel button.
		mCancelButton.performClick();
	}

	@Override
	protected void onResume() {
		super.onResume();
		TransitionHelper.isTransitioning = false;
		// Remembers whether rendering was paused on entry, so onPause can restore that state after
		// this screen forces it to resume.
		mIsRenderPaused = RenderMgr.getInstance().isPaused();
		RenderMgr.getInstance().resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mIsRenderPaused) {
			RenderMgr.getInstance().pause(false);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set first so the delayed setup runnable in loadPagers does nothing; then tasks are
		// cancelled and icons recycled.
		isDestroyed = true;
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		ColorMgr.getInstance().release();
		clearTask();
		recycleAdapter();

	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// Only the listed running and background levels free memory; other levels, such as UI
		// hidden, are ignored.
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

	/**
	 * Recycles icons for tabs more than one step from the selected tab; recycled adapters reload
	 * their icons when shown again.
	 */
	private void trimMemory() {
		int coat = -1;
		if (mSex == 1) {
			coat = 9;
		} else if (mSex == 2) {
			coat = 8;
		}
		// cloth

		if (Math.abs(coat - mTabIndex) > 1) {

			Iterator<Map.Entry<String, GridViewAdapter>> iterator = mSortAdapters.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, GridViewAdapter> entry = iterator.next();
				GridViewAdapter adapter = entry.getValue();
				if (adapter != null) {
					adapter.recycle();
				}
			}

		}

		for (int i = 0; i < mTabs.size(); i++) {
			// Example: selected tab 4 keeps tabs 3, 4 and 5 and recycles all others.
			if (Math.abs(i - mTabIndex) > 1) {
				GridViewAdapter adapter = mAdapters.get(mTabs.get(i).getName());
				if (adapter != null) {
					adapter.recycle();
				}
			}
		}

	}
}
