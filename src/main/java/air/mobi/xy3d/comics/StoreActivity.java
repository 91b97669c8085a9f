/*
 * Shows the sticker ("paster") store as a list with pull-down refresh and pull-up paging. The
 * adapter shows the list that StoreDataMgr returns at creation. StoreController loads the
 * inventory (true reloads, false fetches more), and results arrive as UIEventMsg events on the
 * main thread through EventBus. The two loading flags keep a refresh and a page load from
 * overlapping and block touches on the list while either is pending. mHasContent ends further
 * paging after a no-more reply until a load succeeds.
 */
package air.mobi.xy3d.comics;

import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.UIEventMsg;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.store.StoreController;
import air.mobi.xy3d.comics.store.StoreDataMgr;
import air.mobi.xy3d.comics.store.StoreInventoryData;
import air.mobi.xy3d.comics.store.StoreListAdapter;
import air.mobi.xy3d.comics.store.StoreRecyclerView;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * 应用商店页面
 */
public class StoreActivity extends BaseActivity implements View.OnClickListener{

	private TextView mTitleTextView;
	private ImageButton mCancelButton;
	private StoreRecyclerView mStoreRecyclerView;
	private RecyclerView mRecyclerView;
	private LinearLayoutManager mLayoutManager;
	private StoreListAdapter mStoreListAdapter;
	private List<StoreInventoryData> mList;
	private View mCoverView;
	/**
	 * Read from the "isFromCamera" intent extra and passed to the adapter; the starting intent
	 * must carry extras or getExtras() returns null here.
	 */
	private boolean mIsFromCamera = false;
	private boolean mIsPullDownLoading = false;
	private boolean mIsPullUpLoading = false;
	//是否有更多内容，没有内容去执行刷新后，直接显示没有更多内容
	private boolean mHasContent = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store);
		CommicApplication.setsCurrentActivity(this);

		// Inventory is loaded only when the data manager holds none, so reopening the store reuses
		// the list already fetched.
		mIsFromCamera = getIntent().getExtras().getBoolean("isFromCamera");

		initUI();
		initRecyclerViewData();

		if (StoreDataMgr.getInstance().getInventoryDataList().isEmpty()) {
			StoreController.getInstance().loadInventory(true, "paster");
		}
		// Registers only when not already registered, so this activity is subscribed at most once.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	private void initUI() {
		mCancelButton = (ImageButton) findViewById(R.id.cancelImageButton);
		mTitleTextView = (TextView) findViewById(R.id.titleTextView);
		mStoreRecyclerView = (StoreRecyclerView) findViewById(R.id.storeRecyclerView);
		mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);

		mCancelButton.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/icon-x.png"));

		mCancelButton.setOnClickListener(this);
		mLayoutManager = new LinearLayoutManager(getApplicationContext());
		mRecyclerView.setLayoutManager(mLayoutManager);
		mRecyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);

		mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every touch, so the list cannot be scrolled or tapped
				// while either load is pending.
				return mIsPullDownLoading || mIsPullUpLoading;
			}
		});

		mStoreRecyclerView.setOnPullDownLoadListener(new StoreRecyclerView.OnPullDownLoadListener() {
			@Override
			public void onPullDownLoad() {
				// A refresh asked for during a page load is dropped, and its indicator is closed
				// at once.
				if (mIsPullUpLoading) {
					mStoreRecyclerView.setPullDownLoadingFinished();
				} else {
					mIsPullDownLoading = true;
					LogHelper.d("refresh debug", "onPullDownload");
					StoreController.getInstance().loadInventory(true, "paster");
				}
			}
		});

		mStoreRecyclerView.setOnPullUpLoadListener(new StoreRecyclerView.OnPullUpLoadListener() {
			@Override
			public void onPullUpLoad() {
				LogHelper.d("refresh debug", "onPullUpload");
				// Paging is refused during a refresh, and it ends with a toast when the last reply
				// said there is no more; otherwise it fetches the next page with reload set to
				// false.
				if (mIsPullDownLoading) {
					mStoreRecyclerView.setPullUpLoadingFinished();
				} else if(!mHasContent){
					Toast.makeText(StoreActivity.this, R.string.square_list_no_more, Toast.LENGTH_SHORT).show();
					mStoreRecyclerView.setPullUpLoadingFinished();
				}else{
					LogHelper.d("refresh debug", "onPullDownload");
					mIsPullUpLoading = true;
					StoreController.getInstance().loadInventory(false, "paster");
				}
			}
		});
	}

	private void initRecyclerViewData() {
		mList = StoreDataMgr.getInstance().getInventoryDataList();
		mStoreListAdapter = new StoreListAdapter(mList, mIsFromCamera);
		mRecyclerView.setAdapter(mStoreListAdapter);
	}

	/**
	 * On success, rows added past mList's size are inserted as a range. Example: mList holds 20
	 * and the manager holds 30, so 10 rows are inserted from position 20; when the sizes match,
	 * the whole list is redrawn. Each outcome clears whichever loading flag is set and closes its
	 * indicator. mHasContent turns true only on success and false only on no-more, and a failure
	 * leaves it unchanged.
	 */
	public void onEventMainThread(UIEventMsg uiEventMsg) {
		if (uiEventMsg.id == EventID.LOAD_STORE_INVENTORY_SUCCESS) {
			int startPosition = 0;
			int itemCount = 0;
			if (mList.size() < StoreDataMgr.getInstance().getInventoryDataList().size()) {
				startPosition = mList.size();
				itemCount = StoreDataMgr.getInstance().getInventoryDataList().size() - mList.size();
			}

			if (itemCount > 0) {
				mStoreListAdapter.notifyItemRangeInserted(startPosition, itemCount);
			} else {
				mStoreListAdapter.notifyDataSetChanged();
			}

			if (mIsPullDownLoading) {
				mIsPullDownLoading = false;
				mStoreRecyclerView.setPullDownLoadingFinished();
			}
			if (mIsPullUpLoading) {
				mIsPullUpLoading = false;
				mStoreRecyclerView.setPullUpLoadingFinished();
			}
			mHasContent = true;
		} else if (uiEventMsg.id == EventID.LOAD_STORE_INVENTORY_NO_MORE) {
			mHasContent = false;
			Toast.makeText(getApplicationContext(), R.string.square_list_no_more, Toast.LENGTH_SHORT).show();
			if (mIsPullDownLoading) {
				mIsPullDownLoading = false;
				mStoreRecyclerView.setPullDownLoadingFinished();
			}
			if (mIsPullUpLoading) {
				mIsPullUpLoading = false;
				mStoreRecyclerView.setPullUpLoadingFinished();
			}
		} else if (uiEventMsg.id == EventID.LOAD_STORE_INVENTORY_FAIL) {
			Toast.makeText(getApplicationContext(), R.string.square_list_fail, Toast.LENGTH_SHORT).show();
			if (mIsPullDownLoading) {
				mIsPullDownLoading = false;
				mStoreRecyclerView.setPullDownLoadingFinished();
			}
			if (mIsPullUpLoading) {
				mIsPullUpLoading = false;
				mStoreRecyclerView.setPullUpLoadingFinished();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Unsubscribes both this activity and the list adapter from the default EventBus.
		super.onDestroy();
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		EventBus.getDefault().unregister(mStoreListAdapter);
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.store, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The cancel button closes the store.
		case R.id.cancelImageButton:
			finish();
			break;
		default:break;
		}
	}
}
