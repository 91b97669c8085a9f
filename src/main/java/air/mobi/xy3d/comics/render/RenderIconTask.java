/*
 * Draws one avatar icon into the caller-supplied bitmap mOutDst. It takes the icon's background
 * from ComicsMgr and draws the player's avatar, posed by the icon's AvatarIcon entry, on top.
 * runTask fetches the background, optionally poses a cloned copy of the player's AvatarData, calls
 * renderIcon, and then either writes mOutDst to a PNG or reports through IRenderComicCallBack. The
 * temporary background bitmap is handed back to BitmapManager on both success paths.
 */
package air.mobi.xy3d.comics.render;

import air.mobi.xy3d.comics.bitmapmanager.BitmapManager;
import air.mobi.xy3d.comics.comics.ComicsMgr;
import air.mobi.xy3d.comics.create.task.BaseTask;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.data.AvatarData;
import air.mobi.xy3d.comics.data.AvatarIcon;
import air.mobi.xy3d.comics.helper.FileHelper;
import air.mobi.xy3d.comics.player.Player;
import air.mobi.xy3d.comics.player.WePlayerMgr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.FileOutputStream;
import java.io.OutputStream;

import mobi.privevik.Avatar_con;
import mobi.privevik.LibAvatar;

/**
 * Renders an avatar icon (background plus the player's avatar) into a bitmap,
 * optionally exporting it as a PNG file.
 */
public class RenderIconTask extends BaseTask {
	// for avatar render
	private AvatarIcon mComicData;
	/**
	 * Divisor for the 400-pixel tile size, the icon position and the icon scale, so it must be
	 * positive.
	 */
	private int mSampleSize;
	private int mIconID;

	private boolean mIsExport;
	// for async loading
	private Bitmap mOutDst;
	private Player mPlayer;
	private IRenderComicCallBack mCallBack;

	private boolean onlyBackground;

	/**
	 * Priority starts at 1 and becomes 2 for full-size (sample size 1) or export renders.
	 */
	public RenderIconTask(final Player plater, int iconID, int samplesize,
			Bitmap outdst, boolean isExport, IRenderComicCallBack callBack,
			boolean onlyBackground) {
		mOutDst = outdst;
		mCallBack = callBack;
		mSampleSize = samplesize;
		mPlayer = plater;
		mIconID = iconID;
		mPriority = 1;
		mIsExport = isExport;
		this.onlyBackground = onlyBackground;
		if (mSampleSize == 1 || isExport) {
			mPriority = 2;
		}
	}

	public boolean runTask() {
		boolean result = true;
		// An aborted task or an icon id past the total count ends quietly with true and makes no
		// callback.
		if (mIsAbort) {
			return true;
		}

		ComicsMgr comicsMgr = ComicsMgr.getInstance();

		if (mIconID >= ComicsMgr.getTotalIconCount()) {
			return true;
		}

		Bitmap comicBitmap = comicsMgr.getAvatarIconBG(mIconID, mSampleSize);

		// Background-only mode draws just the slices, and only when a callback exists to receive
		// the result.
		if (onlyBackground) {
			if (mCallBack != null) {
				renderIcon(true, comicBitmap, null);
				mCallBack.onRenderComicAvatarBackgroundComplete(mOutDst);
			}
			BitmapManager.getInstance().recycleBitmap(BitmapManager.BITMAPTAG.BUFFER,
					comicBitmap);
			return true;
		}

		mComicData = comicsMgr.getAvatarIcon(mIconID);
		if (mComicData == null) {
			if (mCallBack != null) {
				mCallBack.onRenderComicAvatarComplete(false);
			}
			return false;
		}
		// The avatar data is cloned so the pose overrides below do not change the player's own
		// avatar.
		AvatarData renderData = WePlayerMgr.cloneAvatarData(mPlayer.getAvatarData());
		if (renderData != null) {
			// If posing throws, the avatar is still rendered with whatever fields were overwritten
			// before the failure.
			try {
				coverIconAvatarData(renderData, mComicData);
			} catch (Exception e) {
				e.printStackTrace();
			}

			renderIcon(false, comicBitmap, renderData);
		}

		// The export path is passed to the callback even when opening or writing the file failed.
		if (mIsExport) {
			String path = null;
			path = FileHelper.getInstance().getRealPath(
					FileHelper.getInstance().generateExportPath(false));
			OutputStream outStream = null;
			try {
				outStream = new FileOutputStream(path);
				// PNG is lossless, so Android ignores the quality value 80.
				mOutDst.compress(Bitmap.CompressFormat.PNG, 80, outStream);
				outStream.flush();
				outStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (outStream != null) {
					try {
						outStream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (mCallBack != null) {
				mCallBack.onExportComicComplete(path);
			}
		} else {
			if (mCallBack != null) {
				mCallBack.onRenderComicAvatarComplete(true);
			}
		}
		BitmapManager.getInstance().recycleBitmap(BitmapManager.BITMAPTAG.BUFFER,
				comicBitmap);

		return result;
	}

	/**
	 * Copies action, gesture, mode, stance, head emotion and rotation, head angle and body
	 * rotation from the icon body onto the avatar. The embedded pose is replaced only when the
	 * icon supplies one.
	 */
	private void coverIconAvatarData(AvatarData avatarData,
			AvatarIcon comicData) {

		avatarData.getPose().setAction(comicData.getBody().getAction());
		avatarData.getPose().setGesture(comicData.getBody().getGesture());
		avatarData.getPose().setMode(comicData.getBody().getMode());
		if (comicData.getBody().getPose() != null) {
			avatarData.getPose().setEmbedPose(comicData.getBody().getPose());
		}

		avatarData.getPose().setStance(comicData.getBody().getStance());
		avatarData.getHead().setEmotion(comicData.getBody().getHead());
		avatarData.getHead().setRotation(comicData.getBody().getHead().getH_rot());
		avatarData.getBody().setHeadAngle(comicData.getBody().getHead_angle());
		avatarData.getBody().setRotation(comicData.getBody().getMaster_rotation());
	}

	private void renderIcon(boolean justBitmap, Bitmap comicBitmap,
			AvatarData iconAvatarData) {
		if (comicBitmap != null) {
			// The background is a vertical strip of square tiles, each 400 / mSampleSize pixels
			// high. For example, sample size 2 gives 200-pixel tiles, so a 600-pixel strip yields
			// 3 slices.
			int maxCount = comicBitmap.getHeight() / (400 / mSampleSize);
			Canvas canvas = new Canvas(mOutDst);
			Paint mDefaultPaint = new Paint();
			mDefaultPaint.setAntiAlias(false);
			mDefaultPaint.setDither(false);
			mDefaultPaint.setXfermode(null);
			mDefaultPaint.setColor(Color.BLACK);

			// Every slice lands on the same top-left square of mOutDst. Slices after the first are
			// painted over the avatar drawn after slice 0.
			Rect dstRect = new Rect(0, 0, 400 / mSampleSize, 400 / mSampleSize);
			// draw each background slice; the avatar is drawn over the first one
			for (int idx = 0; idx < maxCount && !mIsAbort; ++idx) {
				int y = idx * 400 / mSampleSize;
				Rect rect = new Rect(0, y, 400 / mSampleSize, 400 / mSampleSize
						+ y);

				try {
					canvas.drawBitmap(comicBitmap, rect, dstRect, mDefaultPaint);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (!justBitmap) {
					if (idx == 0) {
						String jsonString = ResourceUtil.avatarToJson(iconAvatarData);
						Avatar_con avatar_con = LibAvatar.avatar_con_create(
								jsonString, false);

						// The icon's position and scale are given at full size and are divided by
						// the sample size to match the output bitmap.
						float x_pos = (Float) mComicData.getPosition().get("x");
						float y_pos = (Float) mComicData.getPosition().get("y");
						LibAvatar.avatar_set_draw_buffer(mOutDst, 2, 3);
						LibAvatar.avatar_con_render(avatar_con,false, x_pos /mSampleSize,
								y_pos /mSampleSize,
								mComicData.getScale() / mSampleSize,
								mComicData.getScale() / mSampleSize, 
								Math.round(mComicData.getTurn()),
								false, false, true);
						LibAvatar.avatar_con_release(avatar_con);
					}
				}
			}
		}

	}

	/**
	 * Drops the output bitmap, icon data and callback, so no callback can fire after disposal.
	 */
	public void dispose() {
		mComicData = null;
		mOutDst = null;
		mCallBack = null;
		super.dispose();
	}

	public boolean doAbort() {
		return super.doAbort();
	}
}
