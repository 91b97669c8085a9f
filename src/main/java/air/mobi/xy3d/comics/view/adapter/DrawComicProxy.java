/*
 * Decides what a comic view should show and requests renders to fill RenderMgr's caches. setView,
 * setComic and setBitmapIndex record the target view, comic and page index under UpdateLock, and
 * setView hands the view the ComicDrawConcrete that calls back into onDrawChecker. onDrawChecker
 * checks the full-render cache, then the thumbnail cache, and requests the missing render; the
 * render callback applies the result and calls draw again. onDrawComplete requests further redraws
 * while the spinner or fade is running. One render ticket is tracked at a time, with -1 meaning
 * none.
 */
package air.mobi.xy3d.comics.view.adapter;

import air.mobi.xy3d.comics.comics.ComicsMgr;
import air.mobi.xy3d.comics.comics.DrawComicable;
import air.mobi.xy3d.comics.comics.IDrawHelper;
import air.mobi.xy3d.comics.comics.WeComicsDrawMgr;
import air.mobi.xy3d.comics.data.Comic;
import air.mobi.xy3d.comics.data.Comic.ComicStatus;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.render.ComicRenderHelper;
import air.mobi.xy3d.comics.render.IRenderComicCallBack;
import air.mobi.xy3d.comics.render.RenderMgr;
import air.mobi.xy3d.comics.render.entity.IRenderEntity;
import air.mobi.xy3d.comics.render.entity.RenderComicAlphaEntity;
import air.mobi.xy3d.comics.render.entity.RenderComicEntity;
import air.mobi.xy3d.comics.view.custom.ComicImageView;

import android.graphics.Bitmap;

public class DrawComicProxy implements DrawComicable, IDrawHelper {

	private Object UpdateLock = new Object();

	public static final String tag = "_drawComic";
	private static final String TAG = DrawComicProxy.class.getSimpleName() + tag;
	/**
	 * Draw states read by ComicDrawConcrete's switch.
	 */
	public static final int DRAW_BUSY = 0;
	public static final int DRAW_BACKGROUND = 1;
	public static final int DRAW_ANIMATE = 2;
	public static final int DRAW_COMPLETE = 3;

	private volatile Comic mComic;
	private volatile Comic.ComicStatus mComicStatus;
	private volatile Comic.ComicStatus mRenderComicStatus;
	private volatile int mBitmapIndex;
	private volatile int mLastRenderTicket;
	private volatile ComicDrawItem mComicDrawItem;
	private ComicImageView mImageView;

	private ComicDrawConcrete mComicDrawConcrete;

	public DrawComicProxy() {
		super();
		mComicDrawItem = new ComicDrawItem();
		mComicDrawConcrete = new ComicDrawConcrete();
		mComicDrawConcrete.setDrawChecker(this);
	}

	public void setView(ComicImageView imageView) {
		synchronized (this.UpdateLock) {
			this.mImageView = imageView;
			this.mImageView.setDrawConcrete(this.mComicDrawConcrete);
			this.mComicDrawConcrete.setmImageView(this.mImageView);
		}
	}

	public void setBitmapIndex(int bitmapIndex) {
		synchronized (UpdateLock) {
			mBitmapIndex = bitmapIndex;
		}
	}

	public void setComic(Comic comic, int bitmapIndex, ComicStatus comicStatus) {
		synchronized (UpdateLock) {
			if (comic == null) {
				LogHelper.w(TAG, "setComic null");
				mComic = comic;
				if (mImageView != null) {
					mImageView.setImageBitmap(null);
				}
			} else {
				LogHelper.i(TAG, "setComic: " + comic.getText());

				// A new comic or page makes any pending render stale, so it is aborted and the
				// ticket cleared.
				if (mComic != comic || bitmapIndex != mBitmapIndex) {
					time = System.currentTimeMillis();
					if (mLastRenderTicket != -1) {
						RenderMgr.getInstance().abortRenderComic(mLastRenderTicket);
					}
					mLastRenderTicket = -1;
				}

				mComic = comic;
				// Passing -1 resets the proxy, which sets mComic back to null even though a comic
				// was given, so the camera flag below is skipped.
				if (bitmapIndex == -1) {
					reset();
				}
				mBitmapIndex = bitmapIndex;
				mComicStatus = comicStatus;
				mRenderComicStatus = ComicStatus.INVALID;

				if (mComic != null) {
					mComicDrawConcrete.setCameraComic(mComic.hasCameraComic());
				}
			}
		}
	}

	public Comic getComic() {
		return mComic;
	}

	public void requireRefresh() {
		// Nothing to redraw without a comic and a valid page.
		if (mComic == null || mBitmapIndex == -1) {
			return;
		}
		sendRefreshViewHolder();
	}

	private void sendRefreshViewHolder() {
		draw();
	}


	public void reset() {
		mComic = null;
		mBitmapIndex = -1;
		if (mLastRenderTicket != -1) {
			RenderMgr.getInstance().abortRenderComic(mLastRenderTicket);
		}
		mLastRenderTicket = -1;
		mComicStatus = ComicStatus.INVALID;
		mRenderComicStatus = ComicStatus.INVALID;
	}

	@Override
	public void draw() {
		if (mComic != null) {
			LogHelper.d(TAG, "draw(): " + mComic.getText());
		} else {
			LogHelper.w(TAG, "comic is null draw(): ");
		}
		if (mImageView != null) {
			mImageView.draw();
		}
	}

	private volatile long time;

	/**
	 * Locks on the proxy itself, not on UpdateLock. A full render needs the comic loaded; a
	 * thumbnail does not.
	 */
	private synchronized void requestRender(boolean onlyThumbnail) {
		if (mComic == null) {
			return;
		}
		if (!onlyThumbnail && !mComic.isLoaded()) {
			return;
		}
		ComicStatus last = ComicsMgr.getInstance().getComicStatus(ComicsMgr.getComicModelKey(mComic));
		// Aborts when the status is INVALID, or when neither case is ready: a thumbnail needs its
		// PNG, and a full render needs the comic PNG and JSON and no scrolling. A full render
		// skipped during scrolling is retried on a later draw.
		if (last == Comic.ComicStatus.INVALID || !(onlyThumbnail && mComic.hasThumbPNGExist()) && !(!onlyThumbnail && mComic.hasComicPNGExist() && mComic.hasJsonExist() && !WeComicsDrawMgr.getInstance().isScrolling())) {
			RenderMgr.getInstance().abortRenderComic(mLastRenderTicket);
			mLastRenderTicket = -1;
			return;
		}
		// If a render is already queued, it is promoted instead of being duplicated; if RenderMgr
		// refuses, a new render is started.
		if (mLastRenderTicket != -1) {
			if (RenderMgr.getInstance().setHighPriorityTask(mLastRenderTicket)) {
				return;
			}
			mLastRenderTicket = -1;
		}
		int sampleSize = RenderMgr.getInstance().getPreviewSampleSize();
		// Snapshot of comic and page so the callback can tell whether the proxy has moved on.
		final Comic comicData = mComic;
		final int bitmapIndex = mBitmapIndex;
		RenderMgr.getInstance().addRenderComic(ComicsMgr.getComicModelKey(mComic));
		final IRenderEntity renderComic = onlyThumbnail ? ComicRenderHelper.getInstance().requireRenderThumbnailBuffer() : ComicRenderHelper.getInstance().requireRenderComicBuffer();
		if (renderComic == null) {
			return;
		}
		// Marks the buffer in use; every callback branch releases it and clears the ticket.
		renderComic.setBusy(true);
		mLastRenderTicket = RenderMgr.getInstance().renderComic(comicData, renderComic, sampleSize, new IRenderComicCallBack() {

			@Override
			public void onRenderComicAvatarComplete(boolean success) {
				// The result is applied and redrawn only when the render succeeded and both comic
				// and page still match the snapshot.
				if (!success) {
					if (mComic != null) {
						LogHelper.e(TAG, "comicimageview requestRender fail: " + mComic.getM_name());
					}
					mLastRenderTicket = -1;
					renderComic.setBusy(false);

				} else if (mComic == null) {
					LogHelper.e(TAG, "comicimageview requestRender fail: mComic is null!");
					mLastRenderTicket = -1;
					renderComic.setBusy(false);

				} else if (comicData != mComic) {
					LogHelper.e(TAG, "comicimageview requestRender fail: comicData != mComic!");
					mLastRenderTicket = -1;
					renderComic.setBusy(false);

				} else if (mBitmapIndex != bitmapIndex) {
					LogHelper.e(TAG, "isThumbNail: " + onlyThumbnail + " mComic.isLoaded(): " + mComic.isLoaded());
					mLastRenderTicket = -1;
					renderComic.setBusy(false);
				} else {
					renderComic.operateAfterRender(comicData, bitmapIndex, true);
					draw();
					mLastRenderTicket = -1;
					renderComic.setBusy(false);
				}
			}

			@Override
			public void onExportComicComplete(String basePath) {

			}

			@Override
			public void onRenderComicAvatarBackgroundComplete(Bitmap bmp) {

			}
		});
	}

	@Override
	public ComicDrawItem onDrawChecker() {
		// With no comic or page, the loading spinner is shown.
		if (mComic == null || mBitmapIndex <= -1) {
			mComicDrawItem.setState(DRAW_BUSY);
			return mComicDrawItem;
		}
		IRenderEntity renderComicBase = RenderMgr.getInstance().hasComicCache(mComic);
		// A full-cache hit that RenderMgr accepts is shown at once: an alpha entity fades in, and
		// a plain entity is drawn complete.
		if (renderComicBase != null && RenderMgr.getInstance().checkSetComicRenderCache(mComic, renderComicBase)) {
			mRenderComicStatus = ComicStatus.THUMBNAIL_CACHE;
			if (renderComicBase instanceof RenderComicAlphaEntity) {
				mComicDrawItem.setState(DRAW_ANIMATE);
			} else if (renderComicBase instanceof RenderComicEntity) {
				mComicDrawItem.setState(DRAW_COMPLETE);
			}
			mComicDrawItem.setRenderComicBase(renderComicBase);
			return mComicDrawItem;
		}
		// With only a thumbnail, it is shown while the full render is requested.
		renderComicBase = RenderMgr.getInstance().hasComicThumbCache(mComic);
		if (renderComicBase != null) {
			mRenderComicStatus = ComicStatus.THUMBNAIL_ONLY;
			requestRender(false);
			mComicDrawItem.setState(DRAW_BACKGROUND);
			mComicDrawItem.setRenderComicBase(renderComicBase);
			return mComicDrawItem;
		} else {
			// With nothing cached, a thumbnail render is requested and the spinner is shown.
			mRenderComicStatus = ComicStatus.LOAD_FINISH;
			requestRender(true);
			mComicDrawItem.setState(DRAW_BUSY);
			return mComicDrawItem;
		}
	}

	@Override
	public void onDrawComplete() {
		// Busy and animating states request the next frame so the spinner and fade keep advancing;
		// the other states wait for the render callback to redraw.
		switch (mComicDrawItem.getState()) {
		case DRAW_BUSY:
			draw();
			break;
		case DRAW_BACKGROUND:
			break;
		case DRAW_ANIMATE:
			draw();
			break;
		case DRAW_COMPLETE:
			break;

		default:
			break;
		}
	}
}
