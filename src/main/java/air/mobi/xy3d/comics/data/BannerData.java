/*
 * Describes one banner (its type, ad link, icon link and loaded icon) and can fetch the icon in
 * the background. startLoadingIcon hands bannerIconUrl to an AsyncTask that downloads and decodes
 * the image on a worker thread. onPostExecute then stores the result in bannerIcon and posts an
 * EventBus success event. Download or decode failures post a failure event from the worker
 * instead.
 */
package air.mobi.xy3d.comics.data;

import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.UIEventMsg;
import air.mobi.xy3d.comics.log.LogHelper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.maa.android.agent.instrumentation.Instrumented;
import com.mato.sdk.instrumentation.HttpInstrumentation;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class BannerData {

	public static final int TYPE_APP = 1;
	public static final int TYPE_WEB = 2;

	private int bannerType = 0;// 0 is none banner , TYPE_APP = 1; TYPE_WEB = 2;
	private Bitmap bannerIcon;
	private String bannerAdUrl;
	private String bannerIconUrl;

	public BannerData(int type) {
		this.bannerType = type;
		// Both URLs start empty rather than null, so setBannerIconUrl has to run before
		// startLoadingIcon for a load to find an image.
		this.bannerIconUrl = "";
		this.bannerAdUrl = "";
	}

	public int getBannerType() {
		return bannerType;
	}

	public void setBannerType(int PBannerType) {
		this.bannerType = PBannerType;
	}

	public Bitmap getBannerIcon() {
		return bannerIcon;
	}

	public void setBannerIcon(Bitmap pBannerIcon) {
		this.bannerIcon = pBannerIcon;
	}

	public String getBannerAdUrl() {
		return bannerAdUrl;
	}

	public void setBannerAdUrl(String pBannerAdUrl) {
		this.bannerAdUrl = pBannerAdUrl;
	}

	public String getBannerIconUrl() {
		return bannerIconUrl;
	}

	public void setBannerIconUrl(String bannerIconUrl) {
		this.bannerIconUrl = bannerIconUrl;
	}

	public void startLoadingIcon() {
		// Runs on the shared thread pool, so several banners can load in parallel instead of
		// queueing on AsyncTask's serial default executor.
		new LoadBannerIconAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.bannerIconUrl);
	}

	@Instrumented
	class LoadBannerIconAsyncTask extends AsyncTask<String, Void, Bitmap> {

		public Bitmap loadIconBitmap(String imgUrl) {
			URL fileUrl;
			Bitmap btBitmap = null;
			try {
				fileUrl = new URL(imgUrl);
				URLConnection conn = null;
				if (fileUrl instanceof URL) {
					// The connection is opened through HttpInstrumentation in place of a plain
					// URL.openConnection call.
					conn = HttpInstrumentation.openConnection((URL) fileUrl);
				} else {
					conn = fileUrl.openConnection();
				}
				conn.connect();
				InputStream is = conn.getInputStream();
				btBitmap = BitmapFactory.decodeStream(is);
				is.close();
				// decodeStream returns null for data it cannot decode as an image, so this counts
				// as a failure even though the download worked.
				if (btBitmap == null) {
					LogHelper.d("BannerImage", "load fail");
					EventBus.getDefault().post(new UIEventMsg(EventID.LOAD_BANNER_ICON_FAIL, "load fail", 0));
					return null;
				}
			} catch (IOException e) {
				LogHelper.d("BannerImage", "load fail");
				EventBus.getDefault().post(new UIEventMsg(EventID.LOAD_BANNER_ICON_FAIL, "load fail", 0));
				e.printStackTrace();
				return null;
			}
			// The success event is posted from onPostExecute once the bitmap is stored.
			return btBitmap;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			return loadIconBitmap(params[0]);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Assigned even when null, so a failed reload clears an earlier icon. Listeners hear
			// about it only on success.
			bannerIcon = result;
			if (result != null) {
				LogHelper.d("BannerImage", "load success");
				EventBus.getDefault().post(new UIEventMsg(EventID.LOAD_BANNER_ICON_SUCCESS, "load success", 0));
			}
		}

	}
}
