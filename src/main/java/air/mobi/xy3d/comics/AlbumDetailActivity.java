/*
 * Shows one album's media items in a two-column staggered grid, with pull-down to refresh and
 * pull-up to load more. The album id and name come from the launching intent. Items are copied
 * from SquareDataMgr's per-album cache, and when that cache is empty a load is requested behind a
 * busy dialog. Each load reports back asynchronously as a UIEventMsg on the main thread, where the
 * local list is refilled from the cache and the matching loading indicator is stopped. The two
 * pull flags keep a pull-down and a pull-up from running at once, and mHasContent blocks pull-up
 * after a no-more result.
 */
package air.mobi.xy3d.comics;

import air.mobi.xy3d.comics.communicate.MediaItemWrapper;
import air.mobi.xy3d.comics.communicate.SquareDataMgr;
import air.mobi.xy3d.comics.communicate.SquareViewMgr;
import air.mobi.xy3d.comics.communicate.view.SquareCellView;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.UIEventMsg;
import air.mobi.xy3d.comics.view.custom.BusyDialog;
import air.mobi.xy3d.comics.view.custom.SquareRecyclerView;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AlbumDetailActivity extends BaseActivity implements View.OnClickListener {
	private ImageButton mBackButton;
	private TextView mTitleTextView;
	private SquareRecyclerView mSquareRecyclerView;
	private RecyclerView mRecyclerView;
	private AlbumAdapter mAlbumAdapter;
	/**
	 * Separate list that the adapter reads. It is refilled from the data manager's cache rather
	 * than shared with it, so cache changes reach the grid only after the event handler copies
	 * them over.
	 */
	private List<MediaItemWrapper> mList;

	private StaggeredGridLayoutManager mLayoutManager;

	private int mAlbumId;
	private String mAlbumName;
	/**
	 * Each pull flag is set when its request is sent and cleared by whichever of the three result
	 * events arrives. Each listener refuses to start while the other flag is set.
	 */
	private boolean mIsPullDownLoading = false;
	private boolean mIsPullUpLoading = false;
	/**
	 * Cleared by a no-more event and set again by a successful load. While it is false, pull-up
	 * shows a toast instead of sending a request.
	 */
	private boolean mHasContent = true;

	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album_detail);
		CommicApplication.setsCurrentActivity(this);
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		// initUI must run before the extras are read, because the title view and the recycler view
		// it looks up are used just below and in initData.
		initUI();
		

		// The launching intent must supply extras holding album_id and album_name.
		Bundle bundle = getIntent().getExtras();
		mAlbumId = bundle.getInt("album_id");
		mAlbumName = bundle.getString("album_name");

		mTitleTextView.setText(mAlbumName);
		initData();
	}

	private void initData() {
		mList = new ArrayList<MediaItemWrapper>();
		CopyOnWriteArrayList<MediaItemWrapper> list = SquareDataMgr.getInstance().getmAlbumDetailList(mAlbumId);
		// A missing or empty cache triggers the same request pull-down sends (first argument
		// true). The adapter is still attached to the empty list and gets filled when the success
		// event arrives.
		if (list == null || list.size() == 0) {
			BusyDialog.createDialog().show();
			SquareDataMgr.getInstance().loadAlbumDetailList(true, mAlbumId);
		} else {
			mList.addAll(list);
		}
		mAlbumAdapter = new AlbumAdapter(mList, mAlbumName);
		mRecyclerView.setAdapter(mAlbumAdapter);
	}

	private void initUI() {
		mBackButton = (ImageButton) findViewById(R.id.backImageButton);
		mTitleTextView = (TextView) findViewById(R.id.titleTextView);
		mSquareRecyclerView = (SquareRecyclerView) findViewById(R.id.albumRecyclerView);
		mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);

		mBackButton.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/back.png"));

		mBackButton.setOnClickListener(this);

		mLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
		mRecyclerView.setLayoutManager(mLayoutManager);
		mRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);

		mSquareRecyclerView.setOnPullDownLoadListener(new SquareRecyclerView.OnPullDownLoadListener() {
			public void onPullDownLoad() {
				// A pull-down that arrives during a pull-up load is ended at once without sending
				// a request.
				if (mIsPullUpLoading) {
					mSquareRecyclerView.setPullDownLoadingFinished();
					return;
				}
				mIsPullDownLoading = true;

				SquareDataMgr.getInstance().loadAlbumDetailList(true, mAlbumId);
			}
		});

		mSquareRecyclerView.setOnPullUpLoadListener(new SquareRecyclerView.OnPullUpLoadListener() {
			public void onPullUpLoad() {
				if (mIsPullDownLoading) {
					mSquareRecyclerView.setPullUpLoadingFinished();
					return;
				}

				if (!mHasContent) {
					Toast.makeText(AlbumDetailActivity.this, R.string.square_list_no_more, Toast.LENGTH_SHORT).show();
					mSquareRecyclerView.setPullUpLoadingFinished();
					return;
				}

				mIsPullUpLoading = true;

				// Pull-up passes false where pull-down passes true. The result comes back through
				// onEventMainThread.
				SquareDataMgr.getInstance().loadAlbumDetailList(false, mAlbumId);
			}
		});
	}

	/**
	 * Runs on the main thread for every UIEventMsg posted while this activity is registered. It
	 * hides the busy dialog whatever the event id, then acts only on the three album-detail
	 * results.
	 */
	public void onEventMainThread(UIEventMsg event) {
		BusyDialog.disappear();
		if (EventID.LOAD_ALBUM_DETAIL_MORE_SUCCESS == event.id) {
			int start = 0;
			int num = 0;
			// When the cache has grown, only the new tail is announced as inserted: 20 local items
			// and 30 cached give start 20 and num 10. If the cache is the same size or smaller,
			// num stays 0 and the whole grid is redrawn.
			if (mList.size() < SquareDataMgr.getInstance().getmAlbumDetailList(mAlbumId).size()) {
				start = mList.size();
				num = SquareDataMgr.getInstance().getmAlbumDetailList(mAlbumId).size() - mList.size();
			}
			// The list is replaced wholesale before notifying, so the adapter already sees the new
			// size when it handles the notification.
			mList.clear();
			mList.addAll(SquareDataMgr.getInstance().getmAlbumDetailList(mAlbumId));
			if (num > 0) {
				mAlbumAdapter.notifyItemRangeInserted(start, num);
			} else {
				mAlbumAdapter.notifyDataSetChanged();
			}

			if (mIsPullDownLoading) {
				mIsPullDownLoading = false;
				mSquareRecyclerView.setPullDownLoadingFinished();
			}

			if (mIsPullUpLoading) {
				mIsPullUpLoading = false;
				mSquareRecyclerView.setPullUpLoadingFinished();
			}

			// A success re-enables pull-up after an earlier no-more event.
			mHasContent = true;

		} else if (EventID.LOAD_ALBUM_DETAIL_MORE_FAIL == event.id) {
			Toast.makeText(this, R.string.square_list_fail, Toast.LENGTH_SHORT).show();
			if (mIsPullDownLoading) {
				mIsPullDownLoading = false;
				mSquareRecyclerView.setPullDownLoadingFinished();
			}

			if (mIsPullUpLoading) {
				mIsPullUpLoading = false;
				mSquareRecyclerView.setPullUpLoadingFinished();
			}
		} else if (EventID.LOAD_ALBUM_DETAIL_MORE_NO_MORE == event.id) {
			mHasContent = false;
			Toast.makeText(this, R.string.square_list_no_more, Toast.LENGTH_SHORT).show();
			if (mIsPullDownLoading) {
				mIsPullDownLoading = false;
				mSquareRecyclerView.setPullDownLoadingFinished();
			}

			if (mIsPullUpLoading) {
				mIsPullUpLoading = false;
				mSquareRecyclerView.setPullUpLoadingFinished();
			}
		}
	}

	/**
	 * Unregistering stops the bus from delivering load results to a destroyed activity.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backImageButton:
			finish();
			break;
		}
	}

	/**
	 * Holds the same list object the activity passes in, so the activity's clear-and-refill shows
	 * up as soon as a notify call is made.
	 */
	static class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.ViewHolder> {
		private List<MediaItemWrapper> mDatas;
		private String mAlbumName;

		public AlbumAdapter(List<MediaItemWrapper> datas, String albumName) {
			mDatas = datas;
			mAlbumName = albumName;
		}

		@Override
		public int getItemCount() {
			return mDatas.size();
		}

		@Override
		public long getItemId(int position) {
			// Ids are simply positions, so an item's id changes whenever items shift.
			return position;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			holder.mSquareCellView.setData(mDatas.get(position));
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Every cell is requested with the same arguments: 1, true and the album name. The
			// returned view carries its SquareCellView in its tag, which the ViewHolder reads.
			View view = SquareViewMgr.getInstance().getSquareCellView(1, true, mAlbumName);
			ViewHolder viewHolder = null;
			if (view != null) {
				viewHolder = new ViewHolder(view);
			}
			return viewHolder;
		}

		public static class ViewHolder extends RecyclerView.ViewHolder {
			public View mView;
			public SquareCellView mSquareCellView;

			public ViewHolder(View itemView) {
				super(itemView);
				mView = itemView;
				// Relies on the cell view's tag holding its SquareCellView; any other tag would
				// fail this cast.
				mSquareCellView = (SquareCellView) mView.getTag();
			}
		}
	}
}
