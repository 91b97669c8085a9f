/*
 * Paints one comic cell onto a canvas for a ComicImageView, in a draw state chosen by an
 * IDrawHelper. draw asks the helper for a ComicDrawItem, drawConcrete branches on its state
 * (loading animation, thumbnail, fading-in layers, or finished image), then reports completion to
 * the helper and clears the item. View size and margins are read on first use and cached while
 * they stay positive. drawPic fits each bitmap by the smaller axis scale and centres it on the
 * other axis, and bitmaps drawn with the alpha paint also get a camera corner mark when the comic
 * is flagged for it. setmImageView must be called before anything is drawn.
 */
package air.mobi.xy3d.comics.view.adapter;

import air.mobi.xy3d.comics.animate.LoadingAnimate;
import air.mobi.xy3d.comics.comics.IDrawHelper;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.render.RenderConst;
import air.mobi.xy3d.comics.render.RenderMgr;
import air.mobi.xy3d.comics.render.entity.IRenderEntity;
import air.mobi.xy3d.comics.render.entity.RenderComicAlphaEntity;
import air.mobi.xy3d.comics.render.entity.RenderComicEntity;
import air.mobi.xy3d.comics.render.entity.RenderThumbnailEntity;
import air.mobi.xy3d.comics.view.custom.ComicImageView;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.RelativeLayout;

public class ComicDrawConcrete {

	private static final String TAG = ComicDrawConcrete.class.getSimpleName() + "_drawComic";
	private ComicImageView mImageView;

	private float mViewWidth;
	private float mViewHeight;
	private int mViewLeftMargin;
	private int mViewTopMargin;

	private Paint mAlphaPaint;
	/**
	 * Static, so shared by every instance: the colour set in setCameraComic applies to all of
	 * them.
	 */
	private static Paint mPaint;
	/**
	 * Fade alpha from 0 to 255, raised by 25 on each DRAW_ANIMATE frame.
	 */
	private int mAlphaAnimation;
	private boolean isAlphaAnimating;

	private LoadingAnimate mAnimate;

	/**
	 * Loaded once and shared by all instances.
	 */
	private static Bitmap bitmap_camera = null;
	private Bitmap mCameraBitmap;
	/**
	 * Zero means the fitting scale has not been computed yet.
	 */
	private float mCameraBitmapScale;
	private boolean isCameraComic;

	private IDrawHelper mDrawChecker;

	public ComicDrawConcrete() {
		super();
		if (bitmap_camera == null) {
			bitmap_camera = ResourceUtil.getBitmapByDpi("ComicImgs/cornerMark/camera_mark.png");
		}
		if (mPaint == null) {
			mPaint = new Paint();
			mPaint.setColor(Color.WHITE);
			mPaint.setFilterBitmap(true);
		}
		if (mAlphaPaint == null) {
			mAlphaPaint = new Paint();
			mAlphaPaint.setColor(Color.WHITE);
			mAlphaPaint.setFilterBitmap(true);
		}
		mAnimate = new LoadingAnimate();
	}

	public void setDrawChecker(IDrawHelper checker) {
		mDrawChecker = checker;
	}

	/**
	 * The helper picks the state and render entity; onDrawComplete runs after painting so the
	 * helper can schedule the next frame, and clear then drops the entity reference.
	 */
	public void draw(Canvas canvas) {
		if (mDrawChecker != null) {
			ComicDrawItem comicDrawItem = mDrawChecker.onDrawChecker();
			drawConcrete(canvas, comicDrawItem);
			mDrawChecker.onDrawComplete();
			comicDrawItem.clear();
		}
	}

	private void drawConcrete(Canvas canvas, ComicDrawItem comicDrawItem) {
		if (mImageView == null) {
			return;
		}
		int state = comicDrawItem.getState();
		// A value of 0 or less means the view is not laid out yet, so these are re-read on every
		// draw until they become positive. Width comes from the parent, height from the view
		// itself.
		if (mViewWidth <= 0) {
			mViewWidth = ((View) mImageView.getParent()).getWidth();
		}
		if (mViewHeight <= 0) {
			mViewHeight = mImageView.getHeight();
		}
		if (mViewLeftMargin <= 0) {
			// Assumes the view sits in a RelativeLayout; margins are converted through
			// RenderMgr.px.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mImageView.getLayoutParams();
			mViewLeftMargin = RenderMgr.px(params.leftMargin);
		}
		if (mViewTopMargin <= 0) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mImageView.getLayoutParams();
			mViewTopMargin = RenderMgr.px(params.topMargin);
		}
		switch (state) {
		case DrawComicProxy.DRAW_BUSY:
			mAnimate.draw(canvas, mViewWidth, mViewHeight);
			comicDrawItem.setState(DrawComicProxy.DRAW_BUSY);
			break;
		case DrawComicProxy.DRAW_BACKGROUND:
			this.isAlphaAnimating = false;
			RenderThumbnailEntity renderThumbnailItem = (RenderThumbnailEntity) comicDrawItem.getRenderComicBase();
			// The thumbnail is fitted against a fixed 273 by 200 box rather than the comic
			// dimensions.
			drawPic(canvas, renderThumbnailItem.getBitmap(), 273, 200, false);
			// Only a finished fade is reset to 0, so the next fade starts from transparent.
			if (this.mAlphaAnimation == 255) {
				this.mAlphaAnimation = 0;
			}
			comicDrawItem.setState(DrawComicProxy.DRAW_BACKGROUND);
			break;
		case DrawComicProxy.DRAW_ANIMATE:
			// Starting from 0, alpha runs 25, 50, … 250, then 275 is clamped to 255 on the 11th
			// frame, which also moves the item to DRAW_COMPLETE.
			this.mAlphaAnimation += 25;
			if (this.mAlphaAnimation >= 255) {
				this.mAlphaAnimation = 255;
				comicDrawItem.setState(DrawComicProxy.DRAW_COMPLETE);
			}
			this.mAlphaPaint.setAlpha(this.mAlphaAnimation);
			RenderComicAlphaEntity renderComicAlphaItem = (RenderComicAlphaEntity) comicDrawItem.getRenderComicBase();
			// Backgrounds use the opaque paint; avatar layers on top use the fading alpha paint.
			// Null or empty layer arrays are skipped.
			for (int i = 0; i < renderComicAlphaItem.getmBGCount(); i++) {
				drawPic(canvas, renderComicAlphaItem.getBG(i), RenderConst.getkComicWidth(), RenderConst.getkComicHeight(), false);
				Integer[] layers = renderComicAlphaItem.getAvatarLayer(i);
				if (layers == null || layers.length == 0) {
					continue;
				}
				for (Integer layer : layers) {
					drawPic(canvas, renderComicAlphaItem.getAvatar(layer), RenderConst.getkComicWidth(), RenderConst.getkComicHeight(), true);
				}
			}
			break;
		case DrawComicProxy.DRAW_COMPLETE:
			// Alpha-entity layers are drawn here with the plain paint, so no fade and no camera
			// mark; a plain RenderComicEntity goes through the alpha paint and so also gets the
			// mark.
			IRenderEntity renderComicBase = comicDrawItem.getRenderComicBase();
			if (renderComicBase instanceof RenderComicAlphaEntity) {
				RenderComicAlphaEntity item = (RenderComicAlphaEntity) renderComicBase;
				for (int i = 0; i < item.getmBGCount(); i++) {
					drawPic(canvas, item.getBG(i), RenderConst.getkComicWidth(), RenderConst.getkComicHeight(), false);
					Integer[] layers = item.getAvatarLayer(i);
					if (layers == null) {
						continue;
					}
					for (Integer layer : layers) {
						drawPic(canvas, item.getAvatar(layer), RenderConst.getkComicWidth(), RenderConst.getkComicHeight(), false);
					}
				}
			} else if (renderComicBase instanceof RenderComicEntity) {
				RenderComicEntity item = (RenderComicEntity) renderComicBase;
				drawPic(canvas, item.getBitmap(), RenderConst.getkComicWidth(), RenderConst.getkComicHeight(), true);
			}
			comicDrawItem.setState(DrawComicProxy.DRAW_COMPLETE);
			break;
		default:
			break;
		}
	}

	private void drawAnimate(Canvas canvas, Bitmap bmp) {
	}

	/**
	 * Example: view 600x400 with w,h 300x300 gives scale_x 2 and scale_y 1.333, so scale is 1.333.
	 * A 300-wide bitmap becomes 400 wide, and it is shifted (600-400)/2 = 100 plus the left
	 * margin. The scale comes from w,h, while the centring uses the bitmap's own size.
	 */
	private void drawPic(Canvas canvas, Bitmap bmp, int w, int h, boolean isPaintAlpha) {
		if (mImageView == null || bmp == null) {
			if (bmp == null) {
				LogHelper.e(TAG, "bitmap is null!");
			}
			return;
		}
		// The count is restored at the end so the translate and scale do not leak into later draws
		// on the same canvas.
		int saveCount = canvas.getSaveCount();
		canvas.save();

		float scale_x = mViewWidth / w;
		float scale_y = mViewHeight / h;
		float scale;
		if (scale_x > scale_y) {
			scale = scale_y;
			float scale_bmp_x = bmp.getWidth() * scale;
			canvas.translate((mViewWidth - scale_bmp_x) / 2 + mViewLeftMargin, mViewTopMargin);
		} else {
			scale = scale_x;
			float scale_bmp_y = bmp.getHeight() * scale;
			canvas.translate(mViewLeftMargin, (mViewHeight - scale_bmp_y) / 2 + mViewTopMargin);
		}
		canvas.scale(scale, scale);
		Paint paint = isPaintAlpha ? mAlphaPaint : mPaint;
		canvas.drawBitmap(bmp, 0, 0, paint);
		if (isPaintAlpha) {
			drawCameraPic(canvas, bmp);
		}
		canvas.restoreToCount(saveCount);
	}

	private void drawCameraPic(Canvas canvas, Bitmap bitmap) {
		if (!isCameraComic || bitmap_camera == null) {
			return;
		}
		// Uses the same smaller-axis fit as drawPic, but against the comic dimensions. It is
		// computed once, so later view size changes do not update it.
		if (mCameraBitmapScale == 0) {
			float scale_x = mViewWidth / (float) RenderConst.getkComicWidth();
			float scale_y = mViewHeight / (float) RenderConst.getkComicHeight();
			if (scale_x > scale_y) {
				mCameraBitmapScale = scale_y;
			} else {
				mCameraBitmapScale = scale_x;
			}
		}
		// The canvas is already scaled, so the mark is pre-scaled inversely to keep its native size
		if (mCameraBitmap == null && mCameraBitmapScale != 0) {
			mCameraBitmap = Bitmap.createScaledBitmap(bitmap_camera, (int) (bitmap_camera.getWidth() / mCameraBitmapScale), (int) (bitmap_camera.getHeight() / mCameraBitmapScale), true);
		}
		if (mCameraBitmap != null && bitmap != null){
			// Placed at the bitmap's bottom-right corner in bitmap coordinates, since the canvas
			// is already translated and scaled.
			canvas.drawBitmap(mCameraBitmap, bitmap.getWidth() - mCameraBitmap.getWidth(), bitmap.getHeight() - mCameraBitmap.getHeight(), mPaint);
		}
	}

	public boolean isCameraComic() {
		return isCameraComic;
	}

	/**
	 * Changes the shared static paint: grey for camera comics, white otherwise.
	 */
	public void setCameraComic(boolean isCameraComic) {
		this.isCameraComic = isCameraComic;
		if (isCameraComic) {
			mPaint.setColor(0xffdcdcdc);
		} else {
			mPaint.setColor(0xffffffff);
		}
	}

	public ComicImageView getmImageView() {
		return mImageView;
	}

	public void setmImageView(ComicImageView mImageView) {
		this.mImageView = mImageView;
	}

}
