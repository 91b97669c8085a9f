/*
 * Screen for finding friends: it shows a paged list of recommended users and can swap it for the
 * results of a keyword search. onResume asks SquareDataMgr for the first page and shows a busy
 * dialog. The manager's results come back as UIEventMsg events over EventBus. onEventMainThread
 * records the load outcome in mLoadState and posts mLoadRunnable, which copies the data into
 * mLoadSearchList and refreshes the shared adapter. Typing switches to a tap-to-search row; Enter
 * or a tap calls searchFriends, and SEARCH_SUCCESS points the adapter at the search list until the
 * text is cleared. The activity registers with EventBus in onCreate and unregisters in onDestroy.
 */
package air.mobi.xy3d.comics;

import air.mobi.xy3d.comics.communicate.SquareDataMgr;
import air.mobi.xy3d.comics.communicate.SquareViewMgr;
import air.mobi.xy3d.comics.communicate.view.FriendCellView;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.data.square.UserDetailData;
import air.mobi.xy3d.comics.event.UIEventMsg;
import air.mobi.xy3d.comics.helper.Util;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.view.custom.BusyDialog;
import air.mobi.xy3d.comics.view.custom.SearchListView;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.util.concurrent.CopyOnWriteArrayList;

public class SearchFriendsActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Log tag passed to every LogHelper call in this class.
	 */
	private static final String TAG = SearchFriendsActivity.class.getSimpleName();
	private EditText mEditText;
	private ImageButton mBackImageBtn;
	private ImageView mSearchImageView, mClearImageView, mSearchRedImg;
	private TextView mShowText, mNoText, mRecommendText;
	private ListView mRecommendList;
	private View mView;
	private SearchListView mListLayout;
	private SearchFriendAdapt mSearchFriendAdapt;
	/**
	 * Set true when onResume starts a load and false by each of the three recommend-list events.
	 */
	private boolean mLoading = false;
	private View mHeadView;
	private LinearLayout mSearchLayout;
	/**
	 * Copy of the recommended users; the adapter holds this same object, so loads clear and refill
	 * it in place instead of replacing it.
	 */
	private CopyOnWriteArrayList<UserDetailData> mLoadSearchList;
	/**
	 * Holds the manager's search result list by reference, taken on SEARCH_SUCCESS.
	 */
	private CopyOnWriteArrayList<UserDetailData> mSearchList;
	
	/** 加载成功 */
	private static final int LOAD_SUCCESS = 0;

	/** 没有更多数据 */
	private static final int LOAD_NO_MORE = 1;

	/** 加载失败 */
	private static final int LOAD_FAIL = 2;

	/**
	 * 当前加载状态
	 */
	private int mLoadState = -1;

	/**
	 * 是否有更多数据标志
	 */
	private boolean mHasMore = true;

	/**
	 * 是否正在加载
	 */
	private boolean mIsLoading = false;
	
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check keeps register from being called twice for the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Created before any view or listener exists, so the text watcher and mLoadRunnable never
        // see it null.
        mLoadSearchList = new CopyOnWriteArrayList<UserDetailData>();
        setContentView(R.layout.activity_search_friends);
        mSearchImageView = (ImageView) findViewById(R.id.activity_search_friends_img);
        mSearchRedImg = (ImageView) findViewById(R.id.search_layout_img);
        mClearImageView = (ImageView) findViewById(R.id.activity_search_friends_clear);
        mBackImageBtn = (ImageButton) findViewById(R.id.activity_search_friends_backImageButton);
        mEditText = (EditText) findViewById(R.id.activity_search_friends_editText);
        mShowText = (TextView) findViewById(R.id.search_layout_show_text);
        mNoText = (TextView) findViewById(R.id.activity_search_friends_null);
        mView = findViewById(R.id.activity_search_friends_view);
        mListLayout = (SearchListView) findViewById(R.id.activity_search_friends_list_layout);
        mSearchLayout = (LinearLayout) findViewById(R.id.activity_search_friends_search_layout);
        
        
        mRecommendList = (ListView) findViewById(R.id.activity_search_friends_listView);
        // Inflated against the list for its layout params but not attached, because addHeaderView
        // adds it.
        mHeadView = getLayoutInflater().inflate(R.layout.search_head, mRecommendList, false);
        mRecommendText = (TextView) mHeadView.findViewById(R.id.search_head_friends_recommend);
        // Null data and isSelectable false make the header unclickable; adapter positions start
        // after it.
        mRecommendList.addHeaderView(mHeadView, null, false);
        
		mBackImageBtn.setImageBitmap(ResourceUtil
				.getBitmapByDpi("ComicImgs/else3.1/back.png"));
		mSearchImageView.setImageBitmap(ResourceUtil
				.getBitmapByDpi("ComicImgs/else3.1/icon-search.png"));
		mSearchRedImg.setImageBitmap(ResourceUtil
				.getBitmapByDpi("ComicImgs/else3.1/icon-search3.png"));
		mClearImageView.setImageBitmap(ResourceUtil
				.getBitmapByDpi("ComicImgs/else3.1/icon-clear.png"));

        
        mBackImageBtn.setOnClickListener(this);
        mClearImageView.setOnClickListener(this);
        mSearchLayout.setOnClickListener(this);
		// The adapter starts with no list, so getCount returns 0 until the first load or search
		// event.
		mSearchFriendAdapt = new SearchFriendAdapt();
		mRecommendList.setAdapter(mSearchFriendAdapt);
        searchInputShow();


        // Pull-up fetches further recommended pages; mIsLoading blocks a second request until
        // mLoadRunnable clears it.
        mListLayout.setOnPullUpLoadListener(new SearchListView.OnPullUpLoadListener() {
			@Override
			public void onPullUpLoad() {

				// Once LOAD_NO_MORE has set mHasMore false, pull-up only closes the indicator
				// until a later LOAD_SUCCESS sets it true again.
				if (!mHasMore) {
					mListLayout.setPullUpLoadingFinished();

				} else if (!mIsLoading) {

					if (Util.isNetworkAvailable(CommicApplication.getsCurrentActivity())) {
						mIsLoading = true;
						SquareDataMgr.getInstance().loadRecommendUsersList(false);
					} else {

						// With no network no request is made, so the indicator is closed at once
						// instead of waiting for an event.
						mListLayout.setPullUpLoadingFinished();
					}
				}
			}
		});

    }

	/**
	 * Called once from onCreate, after the adapter exists, so the empty-text branch can refresh
	 * it.
	 */
	public void searchInputShow() {
		mEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Non-empty input is mirrored into mShowText, which is the text both search paths
				// read, and the tap-to-search row replaces the list.
				if (s.length() > 0) {
					mShowText.setText(s);
					mClearImageView.setVisibility(View.VISIBLE);
					mListLayout.setVisibility(View.GONE);
					mSearchLayout.setVisibility(View.VISIBLE);
					mView.setBackgroundColor(getResources().getColor(R.color.custom_red));
					mNoText.setVisibility(View.GONE);
				} else {
					// Empty input, including after the clear button, restores the recommended
					// list, undoes a hide left by SEARCH_FAIL, and points the adapter back at
					// mLoadSearchList with isSearch false.
					mClearImageView.setVisibility(View.GONE);
					mShowText.setText("");
					mListLayout.setVisibility(View.VISIBLE);
					mSearchLayout.setVisibility(View.GONE);
					mView.setBackgroundColor(getResources().getColor(R.color.search_hint));
					mNoText.setVisibility(View.GONE);
					if (mRecommendList.getVisibility() == View.GONE) {
						mRecommendList.setVisibility(View.VISIBLE);
					}

					if (mSearchFriendAdapt != null) {
						mSearchFriendAdapt.setData(mLoadSearchList);
						mSearchFriendAdapt.setSearch(false);
						mSearchFriendAdapt.notifyDataSetChanged();
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		});

		mEditText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Key code 66 starts a search with the mirrored text, then hides the soft keyboard
				// if an EditText holds focus.
				if (keyCode == 66) {

					searchFriends(mShowText.getText().toString());
					View view = getCurrentFocus();
					if (view instanceof EditText) {
						View w = getCurrentFocus();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(w.getWindowToken(), 0);
					}
				}
				// Returning false leaves the key for the EditText's own handling as well.
				return false;
			}
		});
	}

    @Override
    public void onBackPressed() {

    	super.onBackPressed();

    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_search_friends_backImageButton:
                finish();
                break;
            case R.id.activity_search_friends_clear:
                // Emptying the text fires onTextChanged with length 0, and that branch does the
                // rest of the reset.
                mEditText.setText("");
                break;
            case R.id.activity_search_friends_search_layout:
            	// Tapping the red search row searches with the same mirrored text as the Enter
            	// key.
            	searchFriends(mShowText.getText().toString());
            	break;
            default:
                break;
        }
    }
    
    /**
     * Normal dispatch runs first and its result is returned unchanged; the extra step only hides
     * the keyboard.
     */
    @Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		View view = getCurrentFocus();
		boolean ret = super.dispatchTouchEvent(event);

		if (view instanceof EditText) {
			View w = getCurrentFocus();
			int scrcoords[] = new int[2];
			w.getLocationOnScreen(scrcoords);
			// Converts raw screen coordinates into the focused view's parent coordinates. For
			// example, with the view at screen x 100, left 20 and a touch at raw x 90, x = 90 + 20
			// - 100 = 10, which is left of 20, so it counts as outside.
			float x = event.getRawX() + w.getLeft() - scrcoords[0];
			float y = event.getRawY() + w.getTop() - scrcoords[1];

			// Hide the keyboard when touching down outside the focused input
			if (event.getAction() == MotionEvent.ACTION_DOWN
					&& (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom())) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(w.getWindowToken(), 0);
			}
		}
		return ret;
	}


	/**
	 * Shows the list layout again and hides the tap row; the outcome arrives later as
	 * SEARCH_SUCCESS or SEARCH_FAIL.
	 */
	public void searchFriends(String keyword) {
    	
    	LogHelper.i(TAG, "string: " + keyword);
		mListLayout.setVisibility(View.VISIBLE);
		mSearchLayout.setVisibility(View.GONE);
    	SquareDataMgr.getInstance().search(keyword, keyword, true);

    }

	/**
	 * One adapter serves both modes; setData swaps the list reference and setSearch picks how each
	 * cell renders.
	 */
	class SearchFriendAdapt extends BaseAdapter {

		private CopyOnWriteArrayList<UserDetailData> mList;
		private boolean isSearch;
		
		private SearchFriendAdapt() {
		}
		
		public void setData(CopyOnWriteArrayList<UserDetailData> list) {
			
			// Stores the reference, so later changes to the list appear after
			// notifyDataSetChanged.
			mList = list;
		}
		
		public void setSearch(boolean issearch) {
			
			isSearch = issearch;
		}
		
		@Override
		public int getCount() {
			// Without a list, the count is 0 and getView is not called.
			return mList != null ? mList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mList != null ? mList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LogHelper.i(TAG, "getView position: " + position);
			if (convertView == null) {
				// Views from SquareViewMgr carry a FriendCellView as their tag, which the cast
				// below relies on.
				convertView = SquareViewMgr.getInstance().getFriendView();
			}
			FriendCellView friendCellView = (FriendCellView)convertView.getTag();
			// A null entry leaves a recycled cell showing its previous user.
			if (mList.get(position) != null) {
				friendCellView.setData(mList.get(position), isSearch);
			}
			return convertView;
		}

	}
	
	/**
	 * Search events swap the adapter's data directly; recommend-list events only record the
	 * outcome and hand the UI work to mLoadRunnable.
	 */
	public void onEventMainThread(UIEventMsg event) {
        switch (event.id) {
            case SEARCH_SUCCESS:
	            LogHelper.d(TAG, "onEventMainThread SEARCH_SUCCESS");
	            mSearchList = SquareDataMgr.getInstance().getmSearchList();
	            // Re-shows the list in case an earlier SEARCH_FAIL hid it.
	            mRecommendList.setVisibility(View.VISIBLE);
	            if (mSearchFriendAdapt != null) {
	                mSearchFriendAdapt.setData(mSearchList);
	                mSearchFriendAdapt.setSearch(true);
	                mSearchFriendAdapt.notifyDataSetChanged();
	            }
	            break;
            case SEARCH_FAIL:
            	// Hides the list and shows the empty-result text; the adapter's data is left as it
            	// was.
            	mRecommendList.setVisibility(View.GONE);
            	mNoText.setVisibility(View.VISIBLE);
                LogHelper.e(TAG, "onEventMainThread SEARCH_FAIL");
                break;
            case LOAD_RECOMMEND_USERS_LIST_SUCCESS:
    			LogHelper.d(TAG, "onEventMainThread Load sucess" + mLoadSearchList);
    			mRecommendList.setVisibility(View.VISIBLE);
    			mLoading = false;
    			mLoadState = LOAD_SUCCESS;
    			// Posting queues mLoadRunnable on the list view, so it runs after this handler
    			// returns.
    			mListLayout.post(mLoadRunnable);
    			// Each of the three recommend-list events dismisses the dialog that onResume
    			// showed.
    			BusyDialog.disappear();
    			break;
    		case LOAD_RECOMMEND_USERS_LIST_FAIL:
    			LogHelper.d(TAG, "onEventMainThread LOAD_FAIL");
    			mLoading = false;
    			mLoadState = LOAD_FAIL;
    			mListLayout.post(mLoadRunnable);
    			BusyDialog.disappear();
    			break;
    		case LOAD_RECOMMEND_USERS_LIST_NO_MORE:
    			LogHelper.d(TAG, "onEventMainThread LOAD_NO_MORE");
    			mLoading = false;
    			mLoadState = LOAD_NO_MORE;
    			mListLayout.post(mLoadRunnable);
    			BusyDialog.disappear();
    			break;
            default:
                break;
        }
    }

	/**
	 * Applies mLoadState to the list and to the pull-up flags; on LOAD_SUCCESS it also switches
	 * the adapter from search results back to recommendations.
	 */
	private Runnable mLoadRunnable = new Runnable() {
		@Override
		public void run() {
			switch (mLoadState) {
			case LOAD_SUCCESS:
				// Clearing and refilling keeps the object the adapter already holds.
				mLoadSearchList.clear();
				mLoadSearchList.addAll(SquareDataMgr.getInstance().getmRecommendUsersList());
				if (mSearchFriendAdapt != null) {
					mSearchFriendAdapt.setData(mLoadSearchList);
					mSearchFriendAdapt.setSearch(false);
					mSearchFriendAdapt.notifyDataSetChanged();
				}
				mHasMore = true;
				mIsLoading = false;
				mListLayout.setPullUpLoadingFinished();
				break;
			case LOAD_NO_MORE:
				mHasMore = false;
				// The toast appears only when earlier pages exist, so an empty first load stays
				// silent.
				if (mLoadSearchList.size() > 0) {
					Toast.makeText(CommicApplication.getsCurrentActivity(),
							getString(R.string.square_list_no_more), Toast.LENGTH_SHORT).show();
				}
				mIsLoading = false;
				mListLayout.setPullUpLoadingFinished();
				break;
			case LOAD_FAIL:
				// Every branch clears mIsLoading and closes the indicator, so pull-up can try
				// again.
				mIsLoading = false;
				mListLayout.setPullUpLoadingFinished();
				Toast.makeText(CommicApplication.getsCurrentActivity(),
						getString(R.string.square_list_fail), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onResume() {

		LogHelper.d(TAG, "onResume()");
		super.onResume();

        // The list is hidden and a fresh first page is requested on every resume, including a
        // return from another screen.
        mRecommendList.setVisibility(View.GONE);
		SquareDataMgr.getInstance().loadRecommendUsersList(true);
		mLoading = true;
		if(mLoading) {
			// The dialog stays up until one of the three recommend-list events arrives.
			BusyDialog.createDialog().show();
		}

	};


    @Override
    protected void onDestroy() {

        // Unregisters before super.onDestroy so no events reach the activity after it is
        // destroyed.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }
    
}
