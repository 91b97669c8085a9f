/*
 * Measures the current activity's display and derives the app's screen-dependent sizes from its
 * width. getScreenSize fills the shared CommicApplication screen fields and then the
 * BitmapController image sizes. adapterScreen reads ScreenWidth, so getScreenSize must run first.
 * It picks a preview sample size, an image cache size and selection margins from three width
 * bands: under 480, under 640, and 640 or more. All results go into static fields that other
 * classes read.
 */
package air.mobi.xy3d.comics.helper;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.communicate.BitmapController;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.render.RenderMgr;
import air.mobi.xy3d.comics.volley.model.images.ImageCacheManager;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import java.lang.reflect.Field;

public class MultyScreenAdapter {
	private static final String TAG = MultyScreenAdapter.class.getSimpleName();

	/**
	 * Selection margins in pixels stay 0 until setAppDimen runs; a 720 px wide screen gives 8 and
	 * 15.
	 */
	public static int CREATE_SELECTION_MARGIN_TYPE1 = 0;
	public static int CREATE_SELECTION_MARGIN_TYPE2 = 0;

	/**
	 * Base cache size of 4 MiB, which detectSetPreviewSize scales by 1, 2 or 4 according to the
	 * screen width band.
	 */
	private static int DISK_IMAGECACHE_SIZE = 1024 * 1024 * 4;
	private static Bitmap.CompressFormat DISK_IMAGECACHE_COMPRESS_FORMAT = Bitmap.CompressFormat.PNG;
	private static int DISK_IMAGECACHE_QUALITY = 100;

	public static void getScreenSize() {
		DisplayMetrics dm = new DisplayMetrics();
		CommicApplication.getsCurrentActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

		CommicApplication.ScreenWidth = dm.widthPixels;
		// This height leaves out the status bar height taken from resources, while StatusBarHeight
		// below comes from the top of the visible window frame.
		CommicApplication.ScreenHeight = dm.heightPixels - MultyScreenAdapter.getStatusBarHeight();
		CommicApplication.ScreenDensity = dm.density;

		Rect frame = new Rect();
		CommicApplication.getsCurrentActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		CommicApplication.StatusBarHeight = frame.top;

		MultyScreenAdapter.setSquareSize();

		LogHelper.d(TAG, "screenWidthDip=" + CommicApplication.ScreenWidth + "; screenHeightDip="
				+ CommicApplication.ScreenHeight + "; statusHeight=" + CommicApplication.StatusBarHeight
				+ "; ScreenDensity=" + CommicApplication.ScreenDensity);
	}

	public static void setSquareSize() {
		// Every size follows the screen width: at 720 px the square image is 720, the personal
		// image 720/3 = 240, and the icon and small image both 720/7 = 102 after integer division.
		BitmapController.SQUARE_IMAGE_HEIGHT = CommicApplication.ScreenWidth / 1;
		BitmapController.SQUARE_IMAGE_WIDTH = BitmapController.SQUARE_IMAGE_HEIGHT;

		BitmapController.PERSONAL_IMAGE_HEIGHT = BitmapController.SQUARE_IMAGE_HEIGHT / 3;
		BitmapController.PERSONAL_IMAGE_WIDTH = BitmapController.PERSONAL_IMAGE_HEIGHT;

		BitmapController.SQUARE_ICON_HEIGHT = BitmapController.SQUARE_IMAGE_HEIGHT / 7;
		BitmapController.SQUARE_ICON_WIDTH = BitmapController.SQUARE_ICON_HEIGHT;

		BitmapController.SMALL_IMAGE_HEIGHT = BitmapController.SQUARE_ICON_HEIGHT;
		BitmapController.SMALL_IMAGE_WIDTH = BitmapController.SMALL_IMAGE_HEIGHT;
	}

	public static int getStatusBarHeight() {
		int statusBarHeight = 0;
		try {
			// The status bar dimension id is read by reflection from the platform's internal
			// resource class. If any step throws, 0 is returned, so ScreenHeight then equals the
			// full display height.
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = Integer.parseInt(field.get(obj).toString());
			statusBarHeight = CommicApplication.getContext().getResources().getDimensionPixelSize(x);
		} catch (Exception e) {
			e.printStackTrace();
		}
		LogHelper.d(TAG, "statusBarHeight: " + statusBarHeight);

		return statusBarHeight;
	}

	public static void adapterScreen() {
		detectSetPreviewSize();
		setAppDimen();
		setFontSize();
	}

	private static void detectSetPreviewSize() {
		// A 320 px screen takes sample size 3 and a 4 MiB memory cache; 480 to 639 px take 2 and 8
		// MiB; wider screens take 1 and 16 MiB.
		if (CommicApplication.ScreenWidth < 480) {
			RenderMgr.getInstance().setPreviewSampleSize(3);
			ImageCacheManager.getInstance().init(CommicApplication.getContext(),
					CommicApplication.getContext().getPackageCodePath(), DISK_IMAGECACHE_SIZE,
					DISK_IMAGECACHE_COMPRESS_FORMAT, DISK_IMAGECACHE_QUALITY, ImageCacheManager.CacheType.MEMORY);
		} else if (CommicApplication.ScreenWidth < 640) {
			RenderMgr.getInstance().setPreviewSampleSize(2);
			ImageCacheManager.getInstance().init(CommicApplication.getContext(),
					CommicApplication.getContext().getPackageCodePath(), DISK_IMAGECACHE_SIZE * 2,
					DISK_IMAGECACHE_COMPRESS_FORMAT, DISK_IMAGECACHE_QUALITY, ImageCacheManager.CacheType.MEMORY);
		} else {
			RenderMgr.getInstance().setPreviewSampleSize(1);
			ImageCacheManager.getInstance().init(CommicApplication.getContext(),
					CommicApplication.getContext().getPackageCodePath(), DISK_IMAGECACHE_SIZE * 4,
					DISK_IMAGECACHE_COMPRESS_FORMAT, DISK_IMAGECACHE_QUALITY, ImageCacheManager.CacheType.MEMORY);
		}
	}

	private static void setAppDimen() {
		if (CommicApplication.ScreenWidth < 480) {
			CREATE_SELECTION_MARGIN_TYPE1 = 2;
			CREATE_SELECTION_MARGIN_TYPE2 = 5;
		} else if (CommicApplication.ScreenWidth < 640) {
			CREATE_SELECTION_MARGIN_TYPE1 = 4;
			CREATE_SELECTION_MARGIN_TYPE2 = 10;
		} else {
			CREATE_SELECTION_MARGIN_TYPE1 = 8;
			CREATE_SELECTION_MARGIN_TYPE2 = 15;
		}
	}

	private static void setFontSize() {

	}
}
