/*
 * Lets the user pick a photo from the device's albums and shows it in a square preview above a
 * grid of thumbnails. A background task builds a folder map, then getFloder turns it into a list
 * that the folder dialog and the grid share. Each pick starts a LoadDefaultBackgroundTask, which
 * decodes the chosen file for the preview. Grid position 0 opens the camera, so photo i sits at
 * grid position i+1. The scroll view and the grid's height are changed together to switch between
 * a layout with the preview visible and one where the grid fills the screen. The continue button
 * copies the preview's drawing cache into BitmapManager before opening the photo screen.
 */
package air.mobi.xy3d.comics;

import air.mobi.xy3d.comics.bitmapmanager.BitmapManager;
import air.mobi.xy3d.comics.camera.CameraController;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.data.Photo;
import air.mobi.xy3d.comics.data.PhotoFloder;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.photo.PhotoFloderMgr;
import air.mobi.xy3d.comics.photo.PhotoImageView;
import air.mobi.xy3d.comics.sns.SnsMgr;
import air.mobi.xy3d.comics.transition.TransitionHelper;
import air.mobi.xy3d.comics.view.adapter.AlbumGridAdapter;
import air.mobi.xy3d.comics.view.custom.AlbumScrollView;
import air.mobi.xy3d.comics.view.custom.BusyDialog;
import air.mobi.xy3d.comics.view.custom.FileListDialog;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CameraAlbumActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = CameraAlbumActivity.class.getSimpleName();
	private ImageButton mBackBtn;
	private TextView mTitle;
	private TextView mNext;
	private GridView mGridView;
	private PhotoImageView mPhotoView;// 照片
	private String mSelectTitle;
	private ImageView mTriangle;// 标题旁边的按钮，点击出图片集合列表
	private FileListDialog mFlieDialog;
	private AlbumGridAdapter mGridAdapter;
	private AlbumScrollView mScrollView;
	private ImageView mScrBtn;
	private List<Photo> mGridDatas;
	/**
	 * Full grid height, read from the first measured layout and -1 until then. scrollToTop
	 * restores it, and scrollToBottom subtracts the preview and title heights from it.
	 */
	private int mGridHeight = -1;
	private String mFirstPhoto;// 记录照片集合第1张
	private Map<String, PhotoFloder> mFloderMap;
	private List<PhotoFloder> floders;
	/**
	 * Grid position of the last picked cell, or -1 when none is picked. It lets a repeated tap
	 * skip reloading, and it is reset when the folder changes.
	 */
	private int mPosition = -1;
	private String mEditPhotoPath;

	// 异步获取图片集合
	private AsyncTask getPhotosTask = new AsyncTask() {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Object doInBackground(Object... arg0) {
			mFloderMap = PhotoFloderMgr.getPhotos(getApplicationContext());
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			getFloder();
			BusyDialog.disappear();
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_album);

		mTitle = (TextView) findViewById(R.id.camera_album_titleTextView);
		mNext = (TextView) findViewById(R.id.camera_album_continue);
		mTriangle = (ImageView) findViewById(R.id.camera_album_triangle_down);
		mPhotoView = (PhotoImageView) findViewById(R.id.camera_album_photoImageView);
		mScrBtn = (ImageView) findViewById(R.id.camera_album_scr_btn);
		mBackBtn = (ImageButton) findViewById(R.id.camera_album_cancelButton);
		mScrollView = (AlbumScrollView) findViewById(R.id.camera_album_scrollview);
		mGridView = (GridView) findViewById(R.id.camera_album_gridview);

		// While a finger is down on the preview, the parent scroll view is told not to intercept,
		// so the preview gets the whole gesture. ACTION_UP allows interception again. Returning
		// false keeps the view's own touch handling running.
		mPhotoView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					mScrollView.requestDisallowInterceptTouchEvent(false);
				} else {
					mScrollView.requestDisallowInterceptTouchEvent(true);
				}
				return false;
			}
		});

		Bitmap cancelBitmap = ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/icon-x.png");
		mBackBtn.setImageBitmap(cancelBitmap);
		mTriangle.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/camera/pho-nav-arrow.png"));
		mScrBtn.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/camera/pho-bar-handle.png"));

		mTitle.setOnClickListener(this);
		mNext.setOnClickListener(this);
		mBackBtn.setOnClickListener(this);
		mTriangle.setOnClickListener(this);
		mScrBtn.setOnClickListener(this);

		mFlieDialog = new FileListDialog(this, R.style.PhotoStyle);
		setSize();
		// The busy dialog shown next is dismissed in the task's onPostExecute once the folders are
		// loaded.
		getPhotosTask.execute();// 获取图片列表
		BusyDialog.createDialog().show();
		mFlieDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// A position of -1 means no folder was chosen. Otherwise the grid switches to that
				// folder, the selection is cleared, and the folder's first photo (list index 0,
				// grid position 1) becomes the preview.
				int position = mFlieDialog.getmPosition();
				if (position != -1) {
					mSelectTitle = floders.get(position).getName();
					mTitle.setText(mSelectTitle);
					mGridDatas = floders.get(position).getPhotoList();
					mGridAdapter.setDatas(mGridDatas);
					mGridAdapter.setSelectId(-1);
					mPosition = -1;
					mGridAdapter.notifyDataSetChanged();
					//更新首图
					mEditPhotoPath = mGridDatas.get(0).getFilePath();
					new LoadDefaultBackgroundTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mEditPhotoPath);
				}
			}
		});

		mScrollView.setListener(new ScrollViewListener() {

			@Override
			public void onScrollChanged(int x, int y, int oldx, int oldy) {
			}

			@Override
			public void onGestureEnd(boolean isScrollUp) {
				// Scrolling up slides the preview out of view (scrollToTop), and anything else
				// brings it back (scrollToBottom). Both are posted so they run after the current
				// touch event has finished on the UI thread.
				if (isScrollUp) {
					LogHelper.i("AlbumThumbnailCellView", "mScrollView.smoothScrollTo");
					mScrollView.post(new Runnable() {
						@Override
						public void run() {
							scrollToTop();
						}
					});
				} else {
					LogHelper.i("AlbumThumbnailCellView", "mScrollView.smoothScrollTo 0");
					mScrollView.post(new Runnable() {
						@Override
						public void run() {
							scrollToBottom();
						}
					});
				}
			}

			@Override
			public void onGestureStart() {
				// If scrollToBottom shrank the grid and the scroll view is back at 0, the grid
				// gets its full recorded height back when a gesture starts.
				if (mGridHeight <= 0) {
					mGridHeight = mGridView.getHeight();
				}

				if (mGridView.getHeight() != mGridHeight && mScrollView.getScrollY() == 0) {

					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(mGridView.getWidth(),
							mGridHeight);
					mGridView.setLayoutParams(layoutParams);

				}
			}

		});

	}

	/**
	 * Fills the adapter from the first folder, or with null data when there are no folders. It
	 * also gives the grid the same disallow-intercept touch rule that the preview uses.
	 */
	private void initGridView() {
		mGridAdapter = new AlbumGridAdapter();
		if (floders.size() > 0) {
			mGridDatas = floders.get(0).getPhotoList();
			mGridAdapter.setDatas(mGridDatas);
		} else {
			mGridAdapter.setDatas(null);
		}

		mGridView.setAdapter(mGridAdapter);

		mGridView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {

					mScrollView.requestDisallowInterceptTouchEvent(false);
				} else {
					mScrollView.requestDisallowInterceptTouchEvent(true);
				}
				return false;

			}
		});

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the camera cell, so grid position p maps to mGridDatas index p-1.
				// For example, tapping position 3 loads the photo at index 2.
				if (position == 0) {
					// 跳转到相机
					TransitionHelper.startCamera(CameraController.Surface.FULL_SCREEN.getIndex(), false);
				} else {
					if (mPosition != position) {
						mPosition = position;
						mGridAdapter.setSelectId(position);
						mGridAdapter.notifyDataSetChanged();
						mEditPhotoPath = mGridDatas.get(position - 1).getFilePath();
						LogHelper.i(TAG, "=============: " + mEditPhotoPath);
						// Runs on the thread pool instead of the default serial executor, so a new
						// load does not wait for earlier ones.
						new LoadDefaultBackgroundTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mEditPhotoPath);
					}
				}
			}

		});
	}

	/**
	 * The grid is made as tall as the screen minus 32dp: a 1920px screen at density 3 gives 1920 -
	 * 96 = 1824px. The preview is square, with its height set to the screen width.
	 */
	private void setSize() {
		LinearLayout.LayoutParams mParam = new LinearLayout.LayoutParams(CommicApplication.ScreenWidth,
				(int) (CommicApplication.ScreenHeight - 32 * CommicApplication.getContext().getResources().getDisplayMetrics().density));
		mGridView.setLayoutParams(mParam);

		LinearLayout.LayoutParams layoutImg = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				CommicApplication.ScreenWidth);
		mPhotoView.setLayoutParams(layoutImg);

		mPhotoView.setBackgroundColor(Color.DKGRAY);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.camera_album_cancelButton:
			finish();
			break;
		case R.id.camera_album_titleTextView:
			mFlieDialog.show(mSelectTitle);
			break;
		case R.id.camera_album_triangle_down:
			mFlieDialog.show(mSelectTitle);
			break;
		case R.id.camera_album_continue:
			// Captures what the preview shows, frees the previously cached photo image and stores
			// the new capture before moving to the photo screen.
			mPhotoView.setDrawingCache();
			BitmapManager.getInstance().releasePhotoImage();
			BitmapManager.getInstance().setmPhotoImageCache(mPhotoView.getDrawingCache());
			TransitionHelper.startPhoto("");
			break;
		case R.id.camera_album_scr_btn:
			// The handle toggles the layout by comparing the scroll offset with the preview plus
			// title height. With a 1080px preview and a 120px title, scrollY 0 is below 1200, so
			// the view scrolls to 1200.
			int y = mScrollView.getScrollY();

			if (y < mPhotoView.getHeight() + mTitle.getHeight()) {
				scrollToTop();
			} else {
				scrollToBottom();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Copies the map values in key-set order, so folder order follows the map's iteration order.
	 * Index 0 becomes the default folder, title and grid content.
	 */
	private void getFloder() {
		floders = new ArrayList<PhotoFloder>();
		Set<String> keys = mFloderMap.keySet();
		for (String key : keys) {
			floders.add(mFloderMap.get(key));
		}
		mFlieDialog.setFloderDatas(floders);
		// 初始化GridView
		initGridView();

		if (floders.size() > 0) {
			mTriangle.setVisibility(View.VISIBLE);
			mSelectTitle = floders.get(0).getName();
			mTitle.setText(mSelectTitle);
		} else {
			mTriangle.setVisibility(View.INVISIBLE);
			mTitle.setText("");
		}

		// The first preview is the first photo of the first folder. With no folders it is a
		// bundled asset path, whose "ComicImgs" prefix sends it down the asset branch in
		// doInBackground.
		LoadDefaultBackgroundTask mTask = new LoadDefaultBackgroundTask();
		String url = null;
		if (floders.size() > 0) {
			LogHelper.i(TAG, "aaa: " + floders.get(0).getPhotoList().get(0).getFilePath());
			mFirstPhoto = floders.get(0).getPhotoList().get(0).getFilePath();
			mEditPhotoPath = floders.get(0).getPhotoList().get(0).getFilePath();
			url = mFirstPhoto;
		} else {
			url = "ComicImgs/paster/bg_img_android3.1.png";
		}
		mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
	}

	/**
	 * Scrolls back to 0 so the preview shows, and shrinks the grid by the preview and title
	 * heights. For example, 1824 - 1080 - 120 = 624px.
	 */
	private void scrollToBottom() {
		if (mGridHeight <= 0) {
			mGridHeight = mGridView.getHeight();
		}

		mScrollView.smoothScrollTo(0, 0);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(mGridView.getWidth(), mGridHeight
				- mPhotoView.getHeight() - mTitle.getHeight());
		mGridView.setLayoutParams(layoutParams);
	}

	/**
	 * Scrolls past the preview and title, and gives the grid back its full recorded height so it
	 * fills the screen.
	 */
	private void scrollToTop() {
		if (mGridHeight <= 0) {
			mGridHeight = mGridView.getHeight();
		}

		mScrollView.smoothScrollTo(0, mPhotoView.getHeight() + mTitle.getHeight());
		LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(mGridView.getWidth(), mGridHeight);
		mGridView.setLayoutParams(layoutParams2);
	}

	/**
	 * The constructor runs on the thread that creates the task, here always the main thread, and
	 * shows the busy dialog; onPostExecute hides it. The result is null when decoding fails.
	 */
	private class LoadDefaultBackgroundTask extends AsyncTask<String, Void, Bitmap> {

		private LoadDefaultBackgroundTask() {
			BusyDialog.createDialog().show();
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap startBitmap = null;
			Bitmap backgroundBitmap = null;

			// Asset paths are scaled to a square of screen width. Any other path is decoded from
			// the file system.
			if (params[0].startsWith("ComicImgs")) {
				startBitmap = ResourceUtil.getBitmapByDpi(params[0]);
				if (startBitmap == null) {
					return backgroundBitmap;
				}

				backgroundBitmap = Bitmap.createScaledBitmap(
					startBitmap, CommicApplication.ScreenWidth, CommicApplication.ScreenWidth, true);
			} else {
				startBitmap = BitmapFactory.decodeFile(params[0]);
				if (startBitmap == null) {
					return backgroundBitmap;
				}

				int newWidth;
				int newHeight;
				// Wide photos are capped at twice the preview (screen) width, keeping the aspect. With
				// 4000x3000 and a 1080px view: 2160x1620.
				if (startBitmap.getWidth() > CommicApplication.ScreenWidth * 2) {
					newWidth = CommicApplication.ScreenWidth * 2;
					newHeight = startBitmap.getHeight() * newWidth / startBitmap.getWidth();
					backgroundBitmap = Bitmap.createScaledBitmap(startBitmap, newWidth, newHeight, true);
				} else {
					backgroundBitmap = startBitmap;
				}

				// Builds a thumbnail 40dp wide with the source's aspect ratio and hands it to
				// SnsMgr. At density 3 a 4000x3000 photo gives 120x90. It is built from
				// startBitmap before that bitmap may be recycled.
				newWidth = (int) (40 * CommicApplication.getContext().getResources().getDisplayMetrics().density);
				newHeight = startBitmap.getHeight() * newWidth / startBitmap.getWidth();
				Bitmap temp = Bitmap.createScaledBitmap(startBitmap, newWidth, newHeight, true);
				SnsMgr.inst().setBitmap(temp);
			}

			// startBitmap is recycled only when a scaled copy replaced it. When no scaling
			// happened both references point to the same bitmap, which the preview still needs.
			if (backgroundBitmap != startBitmap) {
				startBitmap.recycle();
			}

			return backgroundBitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			mPhotoView.setOriginalBitmap(result);
			BusyDialog.disappear();
		}

	}

	/**
	 * Callbacks that AlbumScrollView delivers. This activity acts only on gesture start and
	 * gesture end.
	 */
	public interface ScrollViewListener {

		void onScrollChanged(int x, int y, int oldX, int oldY);

		void onGestureEnd(boolean isScrollUp);

		void onGestureStart();
	}

}
