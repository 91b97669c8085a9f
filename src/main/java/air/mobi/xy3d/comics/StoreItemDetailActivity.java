/*
 * Shows one store inventory entry, chosen by the list position passed in the intent, and lets the
 * user get, download or use it. onCreate reads the extras, takes the entry from StoreDataMgr,
 * registers on the default EventBus, then initUI fills the texts, picks the starting button state
 * and requests the icon and thumbnail images. A click on get sends a purchase request for the
 * entry's item id. Bus messages carrying that same id then start the download, move the progress
 * bar and set the final button state. The bus registration is removed in onDestroy.
 */
package air.mobi.xy3d.comics;

import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.UIEventMsg;
import air.mobi.xy3d.comics.file.WeFileManager;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.store.StoreController;
import air.mobi.xy3d.comics.store.StoreDBMgr;
import air.mobi.xy3d.comics.store.StoreDataMgr;
import air.mobi.xy3d.comics.store.StoreInventoryData;
import air.mobi.xy3d.comics.store.VolleyRequsetMgr;
import air.mobi.xy3d.comics.transition.TransitionHelper;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import de.greenrobot.event.EventBus;

public class StoreItemDetailActivity extends BaseActivity implements View.OnClickListener {

	private final String TAG = StoreItemDetailActivity.class.getSimpleName();
	private FrameLayout iconImageFrame;
	private ProgressBar mProgressBar;
	private Button mGetButton;
	private Button mUseButton;
	private ImageView mUseImageView;
	/**
	 * Built when the activity object is created, from the shared request manager; both images
	 * below load through it.
	 */
	private ImageLoader imageLoader = VolleyRequsetMgr.getInstance().getImageLoader();
	private ImageButton mBackButton;
	/**
	 * When true, an owned item shows the get button disabled with the got text instead of the use
	 * controls, both in initUI and after a finished download.
	 */
	private boolean isFromCamera;

	private TextView titleTextView;
	private TextView subtitleTextView;
	private TextView descriptionTextView;
	private ImageView iconImageView;
	private ImageView thumbNailImageView;
	/**
	 * Taken by index from the manager's inventory list in onCreate; every event below is matched
	 * against this entry's item id.
	 */
	private StoreInventoryData data;
	private int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_item_detail);
		CommicApplication.setsCurrentActivity(this);
		// getExtras() is null for an intent without extras, so callers must always supply extras;
		// a missing "position" reads as 0 and a missing "isFromCamera" as false.
		position = getIntent().getExtras().getInt("position");
		isFromCamera = getIntent().getExtras().getBoolean("isFromCamera");
		data = (StoreInventoryData) StoreDataMgr.getInstance()
				.getInventoryDataList().get(position);
		// The check keeps a second register call off the default bus, which rejects a subscriber
		// already registered.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		// Must run after data is set, since initUI reads the entry's texts, state and image names.
		initUI();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without this the bus would keep a reference to the destroyed activity and go on
		// delivering events to it.
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	private void initUI() {
		mBackButton = (ImageButton) findViewById(R.id.backImageButton);
		mProgressBar = (ProgressBar) findViewById(R.id.store_itemDetail_downloadProgressbar);
		titleTextView = (TextView) findViewById(R.id.store_item_title);
		subtitleTextView = (TextView) findViewById(R.id.store_item_subtitle);
		descriptionTextView = (TextView) findViewById(R.id.store_item_description);
		iconImageView = (ImageView) findViewById(R.id.store_item_img);
		iconImageFrame = (FrameLayout) findViewById(R.id.store_item_image_frame);
		thumbNailImageView = (ImageView) findViewById(R.id.store_item_thumbnail_img);
		mGetButton = (Button) findViewById(R.id.store_item_get_button);
		mUseButton = (Button) findViewById(R.id.store_item_use_button);
		mUseImageView = (ImageView) findViewById(R.id.store_item_use_button_img);

		mBackButton.setOnClickListener(this);
		mGetButton.setOnClickListener(this);
		mUseButton.setOnClickListener(this);

		mBackButton.setImageBitmap(ResourceUtil
				.getBitmapByDpi("ComicImgs/else3.1/back.png"));
		mUseImageView.setImageBitmap(ResourceUtil
				.getBitmapByDpi("ComicImgs/else3.1/store-btn-takephoto.png"));

		titleTextView.setText(data.getTitle());
		subtitleTextView.setText(data.getSubtitle());
		descriptionTextView.setText(data.getDescription());

		// Checks in order: downloading, owned (has a row in the items table), not owned. An entry
		// that is downloading and already has a row still shows the progress bar, because the
		// first branch wins.
		if (data.isDownloading()) {
			mGetButton.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
		} else if (StoreDBMgr.getInstance().getItemInItemsTable(
				data.getItem_id()) != null) {
			if (isFromCamera) {
				mGetButton.setText(R.string.got_store_item);
				mGetButton.setEnabled(false);
			} else {
				mGetButton.setVisibility(View.GONE);
				mUseButton.setVisibility(View.VISIBLE);
				mUseImageView.setVisibility(View.VISIBLE);
			}
		} else {
			mGetButton.setVisibility(View.VISIBLE);
			mUseButton.setVisibility(View.GONE);
			mUseImageView.setVisibility(View.GONE);
			mGetButton.setText(R.string.get_store_item);
		}

		// Plain concatenation adds no separator, so the download path and shop folder values must
		// already join up with the icon name.
		String iconUrl = WeFileManager.getInstance().getconfig().getdownPath()
				+ WeFileManager.getInstance().getconfig().getShopFolder()
				+ data.getIcon();
		// Volley first calls onResponse with isImmediate true, and the bitmap is null on a cache
		// miss; the view is then set again when the loaded image arrives.
		imageLoader.get(iconUrl, new ImageLoader.ImageListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				LogHelper.e(TAG, "Image Load Error: " + error.getMessage());
			}

			@Override
			public void onResponse(ImageLoader.ImageContainer response,
					boolean isImmediate) {
				iconImageView.setImageBitmap(response.getBitmap());
			}
		});
		String thumbNailUrl = WeFileManager.getInstance().getconfig()
				.getdownPath()
				+ WeFileManager.getInstance().getconfig().getShopFolder()
				+ data.getThumbnail();
		imageLoader.get(thumbNailUrl, new ImageLoader.ImageListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				LogHelper.e(TAG, "Image Load Error: " + error.getMessage());
			}

			@Override
			public void onResponse(ImageLoader.ImageContainer response,
					boolean isImmediate) {
				thumbNailImageView.setImageBitmap(response.getBitmap());
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.store_item_detail, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed and does nothing.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backImageButton:
			onBackPressed();
			break;
		case R.id.store_item_get_button:
			// Only sends the request; success or failure comes back later as bus events for this
			// item id, handled in onEventMainThread.
			StoreController.getInstance().requestPurchase(data.getItem_id(),
					"paster");
			break;
		case R.id.store_item_use_button:
			TransitionHelper.startCameraAlbum();
			break;
		}
	}

	/**
	 * Delivered on the main thread, so views are changed directly. Every branch also requires
	 * subSequence to equal this entry's item id, so events for other items are ignored.
	 */
	public void onEventMainThread(UIEventMsg eventMsg) {
		if ((eventMsg.id == EventID.PURCHASE_ITEM_SUCCESS && eventMsg.subSequence == data
				.getItem_id())
				|| (eventMsg.id == EventID.PURCHASE_ITEM_FAIL && eventMsg.subSequence == data
						.getItem_id())) {
			// Purchase results need no UI change here.
		} else if (eventMsg.id == EventID.GET_DOWNLOAD_LINK_SUCCESS
				&& eventMsg.subSequence == data.getItem_id()) {
			// The list may have been loaded again since this screen opened: as the list does, the
			// current copy of the pack is downloaded, not this screen's older one.
			StoreDataMgr.getInstance().findStoreDataById(data.getItem_id()).startDownload();
			mGetButton.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
		} else if (eventMsg.id == EventID.GET_DOWNLOAD_LINK_FAIL
				&& eventMsg.subSequence == data.getItem_id()) {
			// Only the get button is shown again; the progress bar's visibility is left as it was.
			mGetButton.setVisibility(View.VISIBLE);
		} else if (eventMsg.id == EventID.DOWNLOAD_ITEM_PROGRESS_UPDATE
				&& eventMsg.subSequence == data.getItem_id()) {
			// The sender must put an Integer in arg: another type throws ClassCastException and
			// null throws on unboxing.
			int currentProgress = (Integer) eventMsg.arg;
			mProgressBar.setProgress(currentProgress);
		} else if (eventMsg.id == EventID.DOWNLOAD_ITEM_FINISHI
				&& eventMsg.subSequence == data.getItem_id()) {
			// A failed download (no items row) offers get again. Otherwise it ends in the same owned
			// state that initUI shows for items already in the items table.
			if (StoreDBMgr.getInstance().getItemInItemsTable(data.getItem_id()) == null) {
				mProgressBar.setVisibility(View.GONE);
				mGetButton.setVisibility(View.VISIBLE);
			} else if (isFromCamera) {
				// The get button was hidden when the download began, so it is shown again here,
				// but disabled with the got text.
				mProgressBar.setVisibility(View.GONE);
				mGetButton.setVisibility(View.VISIBLE);
				mGetButton.setText(R.string.got_store_item);
				mGetButton.setEnabled(false);
			} else {
				mGetButton.setVisibility(View.GONE);
				mProgressBar.setVisibility(View.GONE);
				mUseButton.setVisibility(View.VISIBLE);
				mUseImageView.setVisibility(View.VISIBLE);
			}
		}
	}
}
