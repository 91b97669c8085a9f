/*
 * Contract for list item views that requests update, plus display resources shared by all of them.
 * The resources are bitmaps loaded by screen density, localized relative-time labels, and time
 * spans counted in seconds. Requests push images into a view through setIcon and setImage;
 * GetPackageRequest, for instance, calls setImage with a buffered bitmap. checkImageRequest and
 * handlerRequest take request, id and type values from the caller. Every constant here is created
 * when the interface is first initialized.
 */
package air.mobi.xy3d.comics.communicate;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;

import android.graphics.Bitmap;
import android.view.View;

public interface IViewRequest {
	/**
	 * Interface fields are implicitly static final. Despite the m prefix, this is one shared
	 * bitmap loaded once, not per-view state.
	 */
	public Bitmap mCommentsBitmap = ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/icon-cm-s.png");

	public void refresh();

	public <T> void request(T request);

	public <T> T getData();

	public String getLog();

	public int getResourceId(final int typ);

	public void getDate(final long time);

	public void setIcon(Bitmap icon);

	public void setImage(Bitmap image);

	public boolean checkImageRequest(Integer key, Integer urlId, Integer requestid);

	public boolean handlerRequest(Integer request, Integer id, Integer requesttype);

	public String getMedia_link();

	public void updateCommendImage(boolean state);

	public int getUserid();

	public int getIconVersion();

	public View generateView();
	/**
	 * Reading this string, like the SQUARE_ labels below, calls CommicApplication.getContext()
	 * during interface initialization. The application context must therefore exist before
	 * IViewRequest is first touched.
	 */
	public final static String sReply = CommicApplication.getContext().getString(R.string.square_reply);

	/**
	 * The spans are in seconds: ONE_DAY = 3600 * 24 = 86400, and ONE_MONTH = 86400 * 30 = 2592000,
	 * a fixed 30-day month. All of them fit in an int.
	 */
	public static final int ONE_MINITE = 60;
	public static final int ONE_HOUR = 3600;
	public static final int ONE_DAY = 3600 * 24;
	public static final int ONE_MONTH = 3600 * 24 * 30;

	/**
	 * Each bitmap is loaded once and shared by every implementation. Recycling one would make it
	 * unusable for every view that draws it.
	 */
	public static final Bitmap sDefaultBitmap = ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/empty.png");
	public static final Bitmap sDefaultPhotoBitmap = ResourceUtil
			.getBitmapByDpi("ComicImgs/else3.1/empty3.1.png");
	public static final Bitmap sDefaultHeadBitmap = ResourceUtil
			.getBitmapByDpi("ComicImgs/editAvatar/head.png");
	public static final Bitmap mAlbumBitmap = ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/pic-tag.png");
	public static final Bitmap sTriangleBitmap = ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/triangle-g.png");
	public static final Bitmap sTagBitmap = ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/icon-tag-s.png");
	public static final Bitmap sCommentBitmap = ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/icon-comment.png");
	public static final Bitmap sLikeBitmap = ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/icon-like-s.png");
	public static final Bitmap sMoreBitmap = ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/icon-more.png");
	public static final Bitmap publicImg = ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/unpublic-icon.png");
	public static final Bitmap sEmotionOffBitmap = ResourceUtil
			.getBitmapByDpi("ComicImgs/else3.1/icon-face-off.png");
	public static final Bitmap sEmotionOnBitmap = ResourceUtil
			.getBitmapByDpi("ComicImgs/else3.1/icon-face-on.png");
	public static final Bitmap sEmotionWowOffBitmap = ResourceUtil
			.getBitmapByDpi("ComicImgs/else3.1/em-wow-off.png");
	public static final Bitmap sEmotionWowOnBitmap = ResourceUtil
			.getBitmapByDpi("ComicImgs/else3.1/em-wow-on.png");
	public static final Bitmap sEmotionWowSmallBitmap = ResourceUtil
			.getBitmapByDpi("ComicImgs/else3.1/em-wow-s.png");
	public static final Bitmap sEmotionLaughOffBitmap = ResourceUtil
			.getBitmapByDpi("ComicImgs/else3.1/em-laugh-off.png");
	public static final Bitmap sEmotionLaughOnBitmap = ResourceUtil
			.getBitmapByDpi("ComicImgs/else3.1/em-laugh-on.png");
	public static final Bitmap sEmotionLaughSmallBitmap = ResourceUtil
			.getBitmapByDpi("ComicImgs/else3.1/em-laugh-s.png");
	public static final Bitmap sEmotionHeheOffBitmap = ResourceUtil
			.getBitmapByDpi("ComicImgs/else3.1/em-hehe-off.png");
	public static final Bitmap sEmotionHeheOnBitmap = ResourceUtil
			.getBitmapByDpi("ComicImgs/else3.1/em-hehe-on.png");
	public static final Bitmap sEmotionHeheSmallBitmap = ResourceUtil
			.getBitmapByDpi("ComicImgs/else3.1/em-hehe-s.png");
	public static final Bitmap sEmotionShyOffBitmap = ResourceUtil
			.getBitmapByDpi("ComicImgs/else3.1/en-shy-off.png");
	public static final Bitmap sEmotionShyOnBitmap = ResourceUtil
			.getBitmapByDpi("ComicImgs/else3.1/en-shy-on.png");
	public static final Bitmap sEmotionShySmallBitmap = ResourceUtil
			.getBitmapByDpi("ComicImgs/else3.1/en-shy-s.png");
	public static final Bitmap sEmotionBarBitmap = ResourceUtil
			.getBitmapByDpi("ComicImgs/else3.1/emtion-bar.png");
	public static final Bitmap sEmotionCloseBitmap = ResourceUtil
			.getBitmapByDpi("ComicImgs/else3.1/em-close.png");

	/**
	 * These labels are resolved once, when the interface is initialized. A locale change after
	 * that point does not update them.
	 */
	public final static String SQUARE_MOMENT = CommicApplication.getContext().getString(
			R.string.square_moment);
	public final static String SQUARE_MINUTES = CommicApplication.getContext().getString(
			R.string.square_minutes);
	public final static String SQUARE_HOURS = CommicApplication.getContext().getString(
			R.string.square_hours);
	public final static String SQUARE_YESTERDAY = CommicApplication.getContext().getString(
			R.string.square_yesterday);
	public final static String SQUARE_DAYS = CommicApplication.getContext().getString(
			R.string.square_days);
	public final static String SQUARE_MONTHS = CommicApplication.getContext().getString(
			R.string.square_months);

	public static final int DATE_IDLE = 0x00;
	public static final int DATE_FINAL = 0x01;
	public static final int DATE_UPDATE = 0x02;

}
