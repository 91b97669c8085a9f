/*
 * Shows a two-column staggered feed of square items with pull-down refresh, pull-up paging and an
 * optional auto-advancing banner as a header row. The constructor copies the current list from
 * SquareDataMgr, requests a load if it is empty, wires the two pull listeners and registers on the
 * EventBus. Load results come back as UIEventMsg events in onEventMainThread, which recopies the
 * list, notifies SquareAdapter and clears the loading flags. The two loading flags keep a
 * pull-down and a pull-up load from running at the same time. The banner is inserted once all
 * banner icons are loaded, either at construction or on LOAD_BANNER_ICON_SUCCESS, and
 * BannerController starts and cancels its animator as the header attaches and detaches.
 */
package air.mobi.xy3d.comics.view;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.communicate.MediaItemWrapper;
import air.mobi.xy3d.comics.communicate.SquareDataMgr;
import air.mobi.xy3d.comics.communicate.SquareViewMgr;
import air.mobi.xy3d.comics.communicate.view.SquareCellView;
import air.mobi.xy3d.comics.data.BannerData;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.UIEventMsg;
import air.mobi.xy3d.comics.file.WeFileManager;
import air.mobi.xy3d.comics.view.custom.InternalWebViewDialog;
import air.mobi.xy3d.comics.view.custom.SquareRecyclerView;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class PlazaView {
	private ViewGroup mView;
	/**
	 * The same list object is handed to SquareAdapter, so clearing and refilling it here changes
	 * what the adapter shows.
	 */
	private List<MediaItemWrapper> mList;
	private SquareRecyclerView mSquareRecyclerView;
	private RecyclerView mRecyclerView;
	private StaggeredGridLayoutManager mLayoutManager;
	private SquareAdapter mSquareAdapter;
	/**
	 * Makes sure the banner header is inserted at most once, even though checkBanner runs again on
	 * every icon-load success.
	 */
	private boolean isBannerShowed = false;

	/**
	 * At most one of these two flags is set through the pull listeners, and every success, fail or
	 * no-more event clears both.
	 */
	private boolean mIsPullDownLoading = false;
	private boolean mIsPullUpLoading = false;
	/**
	 * Cleared by LOAD_SQUARE_MORE_NO_MORE and set again by a successful load; while false, a
	 * pull-up only shows a toast and requests nothing.
	 */
	private boolean mHasContent = true;

	public PlazaView(ViewGroup view) {
		mView = view;

		mSquareRecyclerView = (SquareRecyclerView) mView.findViewById(R.id.squareRecyclerView);
		mRecyclerView = (RecyclerView) mView.findViewById(R.id.recyclerView);
		mList = new ArrayList<MediaItemWrapper>();

		mList.addAll(SquareDataMgr.getInstance().getSquareList());
		// With an empty cache the first load counts as a pull-down, so the result event can close
		// the pull-down indicator and reset the flag.
		if (mList.size() <= 0) {
			mIsPullDownLoading = true;
			SquareDataMgr.getInstance().loadSquareList(true);
		}

		// Two spans, scrolling vertically; the banner header spans both through setFullSpan in
		// onCreateViewHolder.
		mLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
		mRecyclerView.setLayoutManager(mLayoutManager);

		mSquareAdapter = new SquareAdapter(mList);
		mRecyclerView.setAdapter(mSquareAdapter);
		mRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);

		mSquareRecyclerView.setOnPullDownLoadListener(new SquareRecyclerView.OnPullDownLoadListener() {
			@Override
			public void onPullDownLoad() {
				// A pull-down during a pull-up load is refused and its indicator closed at once,
				// so only one request is in flight.
				if (mIsPullUpLoading) {
					mSquareRecyclerView.setPullDownLoadingFinished();
				} else {
					mIsPullDownLoading = true;
					SquareDataMgr.getInstance().loadSquareList(true);
				}
			}
		});

		mSquareRecyclerView.setOnPullUpLoadListener(new SquareRecyclerView.OnPullUpLoadListener() {
			@Override
			public void onPullUpLoad() {
				// The same rule the other way round: a pull-up during a refresh is closed without
				// loading.
				if (mIsPullDownLoading) {
					mSquareRecyclerView.setPullUpLoadingFinished();
				} else if (!mHasContent) {
					Toast.makeText(mView.getContext(), R.string.square_list_no_more, Toast.LENGTH_SHORT).show();
					mSquareRecyclerView.setPullUpLoadingFinished();
				} else {
					mIsPullUpLoading = true;
					SquareDataMgr.getInstance().loadSquareList(false);
				}
			}
		});

		// The check keeps this instance from being registered on the EventBus twice.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		// If the icons are not ready yet, nothing is shown here and LOAD_BANNER_ICON_SUCCESS calls
		// checkBanner again later.
		checkBanner();
	}

	private void showBanner(BannerData[] datas) {
		if (!isBannerShowed) {
			isBannerShowed = true;
			// While the banner pager is dragged, the outer SquareRecyclerView is disabled, and it
			// is enabled again when the pager returns to idle.
			mSquareAdapter.addBanner(datas, mView, new BannerController.OnDragingListener() {
				@Override
				public void onDraging(boolean isDraging) {
					mSquareRecyclerView.setDisable(isDraging);
				}
			});
		}
	}

	private void checkBanner() {
		BannerData[] datas = WeFileManager.getInstance().getconfig().getmBannerDatas();

		// A null array means no banner is configured; a single null entry or missing icon returns
		// early, leaving the banner hidden until the next check.
		if (datas != null) {
			// Show the banner only once every icon has been loaded
			for (BannerData data : datas) {
				if (data == null || data.getBannerIcon() == null) {
					return;
				}
			}

			showBanner(datas);
		}
	}

	/**
	 * greenrobot EventBus delivers UIEventMsg events to this method on the main thread, so the
	 * adapter and Toast calls are made on the UI thread.
	 */
	public void onEventMainThread(UIEventMsg event) {
		if (EventID.LOAD_SQUARE_MORE_SUCCESS == event.id) {
			int insert_start = 0;
			int insert_count = 0;
			// Example: mList holds 20 items and the manager 30, so insert_start is 20 and
			// insert_count 10. With a banner the range starts at adapter position 21. If the
			// manager's list is not longer, for example after a refresh, the count stays 0 and the
			// whole set is redrawn.
			if (mList.size() < SquareDataMgr.getInstance().getSquareList().size()) {
				insert_start = mList.size();
				insert_count = SquareDataMgr.getInstance().getSquareList().size() - mList.size();
			}

			// The range is worked out before this replacement, because afterwards mList and the
			// manager's list are the same size.
			mList.clear();
			mList.addAll(SquareDataMgr.getInstance().getSquareList());
			if (insert_count > 0) {
				mSquareAdapter.notifyItemRangeInserted(insert_start + mSquareAdapter.mHeaderCount, insert_count);
			} else {
				mSquareAdapter.notifyDataSetChanged();
			}

			if (mIsPullDownLoading) {
				mIsPullDownLoading = false;
				mSquareRecyclerView.setPullDownLoadingFinished();
			}
			if (mIsPullUpLoading) {
				mIsPullUpLoading = false;
				mSquareRecyclerView.setPullUpLoadingFinished();
			}

			// A successful load allows paging again after an earlier no-more event.
			mHasContent = true;
		} else if (EventID.LOAD_SQUARE_MORE_FAIL == event.id) {
			Toast.makeText(mView.getContext(), R.string.square_list_fail, Toast.LENGTH_SHORT).show();
			if (mIsPullDownLoading) {
				mIsPullDownLoading = false;
				mSquareRecyclerView.setPullDownLoadingFinished();
			}
			if (mIsPullUpLoading) {
				mIsPullUpLoading = false;
				mSquareRecyclerView.setPullUpLoadingFinished();
			}
		} else if (EventID.LOAD_SQUARE_MORE_NO_MORE == event.id) {
			// Pull-up is blocked from now on, but a pull-down refresh is still allowed, and a
			// successful refresh sets the flag back to true.
			mHasContent = false;
			Toast.makeText(mView.getContext(), R.string.square_list_no_more, Toast.LENGTH_SHORT).show();

			if (mIsPullDownLoading) {
				mIsPullDownLoading = false;
				mSquareRecyclerView.setPullDownLoadingFinished();
			}
			if (mIsPullUpLoading) {
				mIsPullUpLoading = false;
				mSquareRecyclerView.setPullUpLoadingFinished();
			}
		} else if (EventID.LOAD_BANNER_ICON_SUCCESS == event.id) {
			checkBanner();
		} else if (EventID.LOAD_BANNER_ICON_FAIL == event.id) {
		} else if (EventID.COMMEND_UI_CHANGE == event.id) {
			// Redraws every bound cell so changes reported by COMMEND_UI_CHANGE show in the
			// visible items.
			mSquareAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Adapter positions below mHeaderCount are the banner header; every later position p shows
	 * mDatas at p minus mHeaderCount.
	 */
	static class SquareAdapter extends RecyclerView.Adapter<SquareAdapter.ViewHolder> {
		private static final int TYPE_NORMAL = 0;
		private static final int TYPE_HEADER = 1;
		private static final int TYPE_ALBUM = 2;
		private static final int TYPE_IMAGE = 3;
		private List<MediaItemWrapper> mDatas;
		/**
		 * Goes from 0 to 1 in addBanner, which the isBannerShowed guard lets run only once.
		 */
		private int mHeaderCount = 0;
		private BannerController mBannerController;

		public SquareAdapter(List<MediaItemWrapper> datas) {
			mDatas = datas;
		}

		public static class ViewHolder extends RecyclerView.ViewHolder {
			public View mView;
			public SquareCellView mSquareCellView;

			public ViewHolder(View itemView, int viewType) {
				super(itemView);
				mView = itemView;
				if (viewType == TYPE_ALBUM || viewType == TYPE_IMAGE) {
					// Only album and image cells have a SquareCellView, which is taken from the
					// inflated view's tag; header holders leave it null.
					mSquareCellView = (SquareCellView) mView.getTag();
				}
			}
		}

		@Override
		public int getItemCount() {
			return mDatas.size() + mHeaderCount;
		}

		@Override
		public long getItemId(int position) {
			// The id is simply the position, so it moves with the item whenever the header is
			// inserted.
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			int viewType = TYPE_NORMAL;
			if (position < mHeaderCount) {
				viewType = TYPE_HEADER;
			} else {
				// Example: with a banner, position 3 reads mDatas[2]. A data type of "album" maps
				// to TYPE_ALBUM, "image" to TYPE_IMAGE, and anything else to TYPE_NORMAL.
				viewType = mDatas.get(position - mHeaderCount).getDataType().equals("album") ? TYPE_ALBUM : mDatas.get(
						position - mHeaderCount).getDataType().equals("image") ? TYPE_IMAGE : TYPE_NORMAL;
			}
			return viewType;
		}

		public void addBanner(BannerData[] datas, ViewGroup view, BannerController.OnDragingListener listener) {
			mBannerController = new BannerController(datas, view, listener);

			// The count is raised before notifying so that getItemCount already includes the
			// header when the RecyclerView asks for it.
			mHeaderCount++;
			notifyItemInserted(0);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			// The header is not bound here, because the banner view comes ready-made from
			// BannerController.
			if (position >= mHeaderCount) {
				holder.mSquareCellView.setData(mDatas.get(position - mHeaderCount));
			}
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = null;
			ViewHolder vh = null;

			switch (viewType) {
			case TYPE_HEADER:
				// getView builds the banner lazily on first use, and the full-span layout params
				// stretch it across both columns.
				v = mBannerController.getView();
				StaggeredGridLayoutManager.LayoutParams params = new StaggeredGridLayoutManager.LayoutParams(
						v.getLayoutParams());
				params.setFullSpan(true);
				v.setLayoutParams(params);
				break;
			case TYPE_ALBUM:
				// SquareViewMgr is asked for cell kind 0 for albums and kind 1 for images.
				v = SquareViewMgr.getInstance().getSquareCellView(0);
				break;
			case TYPE_IMAGE:
				v = SquareViewMgr.getInstance().getSquareCellView(1);
				break;
			}

			if (v != null) {
				vh = new ViewHolder(v, viewType);
			}
			return vh;
		}

		@Override
		public void onViewAttachedToWindow(ViewHolder holder) {
			// The banner animator runs only while the header row is attached to the window.
			if (holder.getItemViewType() == TYPE_HEADER) {
				mBannerController.onAttach();
			}
		}

		@Override
		public void onViewDetachedFromWindow(ViewHolder holder) {
			if (holder.getItemViewType() == TYPE_HEADER) {
				mBannerController.onDetach();
			}
		}
	}

	/**
	 * Builds the banner view once and owns its ViewPager of icon pages, its row of radio-button
	 * indicators and the ValueAnimator that advances pages.
	 */
	static class BannerController {
		private View mBannerView;
		ViewPager mBannerViewPager;
		private BannerData[] mBannerDatas;
		private ViewGroup mView;
		OnDragingListener mListener;
		ValueAnimator mAnimator;
		RadioGroup mIndicatorsGroup;
		/**
		 * Tells the idle scroll state whether the animator may be started again after a drag.
		 */
		boolean mIsAttached = false;

		interface OnDragingListener {
			void onDraging(boolean isDraging);
		}

		class BannerPagerAdapter extends PagerAdapter implements View.OnClickListener {
			private BannerData[] mBannerDatas;
			/**
			 * One ImageView is cached per page, created on first instantiateItem and reused after
			 * the page is destroyed.
			 */
			private View[] mViews;

			public BannerPagerAdapter(BannerData[] datas) {
				mBannerDatas = datas;
				mViews = new View[mBannerDatas.length];
			}

			@Override
			public int getCount() {
				return mBannerDatas.length;
			}

			@Override
			public void onClick(View v) {
				// The view id was set to the page index in instantiateItem, so it picks the
				// matching BannerData.
				int index = v.getId();
				String adUrl = mBannerDatas[index].getBannerAdUrl();
				// An empty URL does nothing. Type 1 opens the URL in an InternalWebViewDialog,
				// type 2 sends an ACTION_VIEW intent to the system, and type 0 does nothing.
				if (!adUrl.equals("")) {
					switch (mBannerDatas[index].getBannerType()) {
					case 0:
						break;
					case 1:
						InternalWebViewDialog webview = new InternalWebViewDialog(v.getContext());
						webview.setUrl(adUrl);
						webview.show();
						break;
					case 2:
						Intent intent = new Intent();
						intent.setAction("android.intent.action.VIEW");
						Uri u = Uri.parse(adUrl);
						intent.setData(u);
						v.getContext().startActivity(intent);
						break;
					}
				}
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				if (mViews[position] == null) {
					ImageView imageview = new ImageView(container.getContext());
					ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					imageview.setLayoutParams(params);
					imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
					imageview.setImageBitmap(mBannerDatas[position].getBannerIcon());
					imageview.setId(position);
					imageview.setOnClickListener(this);

					mViews[position] = imageview;
				}

				// destroyItem removes the view from the container but keeps it in mViews, so the
				// same view can be added again here.
				container.addView(mViews[position]);
				return mViews[position];
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView(mViews[position]);
			}

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				// instantiateItem returns the page view itself as its key, so identity comparison
				// is enough.
				return arg0 == arg1;
			}
		}

		public BannerController(BannerData[] datas, ViewGroup view, OnDragingListener listener) {
			mBannerDatas = datas;
			mView = view;
			mListener = listener;
		}

		public View getView() {
			// setBanner returns without building anything if any icon is missing, and mBannerView
			// then stays null.
			if (null == mBannerView) {
				setBanner();
			}
			return mBannerView;
		}

		public void setOnDragingListener(OnDragingListener listener) {
			mListener = listener;
		}

		public void onAttach() {
			mIsAttached = true;
			if (mAnimator != null) {
				mAnimator.start();
			}
		}

		public void onDetach() {
			mIsAttached = false;
			if (mAnimator != null) {
				mAnimator.cancel();
			}
		}

		private void setBanner() {
			for (BannerData data : mBannerDatas) {
				if (data.getBannerIcon() == null) {
					return;
				}
			}

			// Banner is screen-wide with a 720:320 aspect ratio
			mBannerView = LayoutInflater.from(mView.getContext()).inflate(R.layout.square_banner, mView, false);
			ViewGroup.LayoutParams params = mBannerView.getLayoutParams();
			params.width = CommicApplication.ScreenWidth;
			// Example: a ScreenWidth of 1080 gives 1080*320/720 = 480. Multiplying first keeps the
			// integer division from dropping precision.
			params.height = (CommicApplication.ScreenWidth) * 320 / 720;
			mBannerView.setLayoutParams(params);

			mBannerViewPager = (ViewPager) mBannerView.findViewById(R.id.viewPager);
			params = mBannerViewPager.getLayoutParams();
			params.width = CommicApplication.ScreenWidth;
			params.height = (CommicApplication.ScreenWidth * 320 / 720);
			mBannerViewPager.setLayoutParams(params);
			BannerPagerAdapter adapter = new BannerPagerAdapter(mBannerDatas);
			mBannerViewPager.setAdapter(adapter);

			mIndicatorsGroup = (RadioGroup) mBannerView.findViewById(R.id.indicatorRadioGroup);

			// 8 dp converted to pixels; at a density of 2.0 each indicator dot is 16 px square.
			int side = (int) (8 * mView.getContext().getResources().getDisplayMetrics().density);
			ShapeDrawable transparentBack = new ShapeDrawable();
			ShapeDrawable circle_selected = new ShapeDrawable();
			circle_selected.setShape(new OvalShape());
			circle_selected.getPaint().setColor(Color.parseColor("#fb6f5d"));

			ShapeDrawable circle_normal = new ShapeDrawable();
			circle_normal.setShape(new OvalShape());
			circle_normal.getPaint().setColor(Color.parseColor("#DCDCDC"));

			// These params, with a 12 dp left margin, are shared by every dot except the first, so
			// the gaps fall only between dots.
			RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(side, side);
			lp.leftMargin = (int) (12 * mView.getContext().getResources().getDisplayMetrics().density);
			for (int i = 0; i < mBannerDatas.length; i++) {
				RadioButton rb = new RadioButton(mIndicatorsGroup.getContext());
				StateListDrawable drawable = new StateListDrawable();
				drawable.addState(new int[] { android.R.attr.state_checked }, circle_selected);
				drawable.addState(new int[] {}, circle_normal);
				rb.setButtonDrawable(transparentBack);
				rb.setBackgroundDrawable(drawable);
				// The button id equals the page index, so check(i) in onPageSelected selects the
				// matching dot.
				rb.setId(i);
				if (i == 0) {
					mIndicatorsGroup.addView(rb, new ViewGroup.LayoutParams(side, side));
				} else {
					mIndicatorsGroup.addView(rb, lp);
				}
			}
			mIndicatorsGroup.check(0);

			mBannerViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int arg0) {
					mIndicatorsGroup.check(arg0);
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}

				@Override
				public void onPageScrollStateChanged(int arg0) {
					switch (arg0) {
					case ViewPager.SCROLL_STATE_IDLE:
						// After a drag ends the animator is restarted, but only if the header is
						// still attached and the animator is not already running.
						if (mIsAttached && mAnimator != null && !mAnimator.isRunning()) {
							mAnimator.start();
						}
						mListener.onDraging(false);
						break;
					case ViewPager.SCROLL_STATE_DRAGGING:
						// Cancelling during a drag stops an automatic page change under the
						// finger, and the restart at idle waits a full interval before the next
						// advance.
						if ((mAnimator != null) && (mAnimator.isRunning()))
							mAnimator.cancel();
						mListener.onDraging(true);
						break;
					case ViewPager.SCROLL_STATE_SETTLING:
					default:
						break;
					}
				}
			});

			// Each animator repeat advances the banner by one page, wrapping to the first
			mAnimator = ValueAnimator.ofInt(0, 1);
			// Each repeat, every 3000 ms, fires onAnimationRepeat. It repeats until a detach or a
			// drag cancels it, and the animated value itself is never read.
			mAnimator.setDuration(3000);
			mAnimator.setRepeatCount(ValueAnimator.INFINITE);
			mAnimator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
					int count = mBannerViewPager.getAdapter().getCount();
					int currItem = mBannerViewPager.getCurrentItem();
					int pos = 0;
					// Example: with 3 pages, going from page 0 to 1 or 1 to 2 scrolls smoothly,
					// and from page 2 it jumps to 0 with no animation.
					if (currItem < count - 1) {
						pos = currItem + 1;
					} else {
						pos = 0;
					}
					if (pos == 0) {
						mBannerViewPager.setCurrentItem(pos, false);
					} else {
						mBannerViewPager.setCurrentItem(pos, true);
					}
				}

				@Override
				public void onAnimationEnd(Animator animation) {
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}
			});
		}
	}
}
