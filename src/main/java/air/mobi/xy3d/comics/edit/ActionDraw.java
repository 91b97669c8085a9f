/*
 * Shows a rendered pose of a player as an editable sticker on the comic edit surface. Each time
 * the player or emotion changes, renderIcon asks RenderMgr to draw the action into a pooled
 * 571×571 buffer. The callback then builds a separate bitmap, swaps it in on the UI thread and
 * asks the container to redraw. drawContent stretches that bitmap over the content rectangle,
 * mirrored while the flip toggle is on. The corner buttons open the friend chooser, flip the image
 * or open an emotion picker, and checkDraw returns false while that picker is open.
 */
package air.mobi.xy3d.comics.edit;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.bitmapmanager.BitmapManager;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.UIEventMsg;
import air.mobi.xy3d.comics.helper.Util;
import air.mobi.xy3d.comics.player.Player;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.render.IRenderComicCallBack;
import air.mobi.xy3d.comics.render.RenderMgr;
import air.mobi.xy3d.comics.transition.TransitionHelper;
import air.mobi.xy3d.comics.view.custom.EmotionDialog;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import de.greenrobot.event.EventBus;

public class ActionDraw extends EditModel implements EditModel.OnClickListener {

	private Bitmap mActionBitmap = null;

	private int mWidth;
	private int mHeight;

	private Paint mBitmapPaint = null;

	private boolean mFlipHorizontal = false;

	private Player mPlayer = null;
	/**
	 * Emotion ids are kept as strings but must parse as integers, because onCenterBottomClick
	 * passes them through Integer.parseInt; "-1" is the starting value.
	 */
	private String mEmotionId = "-1";
	private String mActionId = "";

	private boolean isDialogShow = false;

	public ActionDraw(final String action) {
		mEditWidth = 200;
		mEditHeight = 200;
		mBitmapPaint = new Paint();
		mBitmapPaint.setAntiAlias(true);
		mBitmapPaint.setFilterBitmap(true);

		mPlayer = WePlayerMgr.getUserPlayer();
		setRightTopBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/paster/fh.png"));
		setLeftBottomBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/paster/edit.png"));
		this.setCenterBottomBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/camera/pho-emotions.png"));
		this.setOnClickListener(this);
		this.mActionId = action;

		// Size of the render buffer, separate from the 200×200 edit size set above.
		mWidth = 571;
		mHeight = 571;

		renderIcon();
	}

	private void renderIcon() {

		// The buffer comes from BitmapManager's reuse pool under the ACTION_BUFFER tag, so the
		// result is copied out of it in the callback rather than kept.
		Bitmap buffer = BitmapManager.getInstance().getReuseBitmap(BitmapManager.BITMAPTAG.ACTION_BUFFER, mWidth * 1, mHeight * 1, Bitmap.Config.ARGB_8888);

		int ticket = RenderMgr.getInstance().renderAction(mPlayer, mActionId, mEmotionId, 1, buffer, new IRenderComicCallBack() {

			@Override
			public void onRenderComicAvatarComplete(boolean isSuccess) {
				if (isSuccess) {
					Bitmap buffer2 = Bitmap.createBitmap(buffer.getWidth(), buffer.getHeight(), Bitmap.Config.ARGB_8888);

					if (buffer2 != null) {
						// A fresh bitmap of the same size is passed to Util.convert8888to565 with
						// a key built from the action id; its return value, not the pooled buffer,
						// becomes mActionBitmap.
						final Bitmap newImage = Util.convert8888to565(buffer, buffer2, "ICON_CACHE" + mActionId);
						CommicApplication.getsCurrentActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// The old bitmap is recycled only when it is a different object
								// from the new one; recycling the same object would leave
								// mActionBitmap unusable.
								if (mActionBitmap != null && !mActionBitmap.isRecycled() && mActionBitmap != newImage) {
									mActionBitmap.recycle();
								}
								mActionBitmap = newImage;
								getContainer().redraw();
							}
						});
					}
				}
			}

			@Override
			public void onExportComicComplete(String path) {

			}

			@Override
			public void onRenderComicAvatarBackgroundComplete(Bitmap bitmap) {
			}

		}, false);

		// Marks the ticket returned above as high priority in RenderMgr.
		RenderMgr.getInstance().setHighPriorityTask(ticket);
	}

	public void changeEmotion(String emotion) {
		this.mEmotionId = emotion;
		renderIcon();
	}

	public void changePlayer(Player p) {
		this.mPlayer = p;
		renderIcon();
	}

	public Player getPlayer() {
		return this.mPlayer;
	}

	@Override
	public void onRightTopButtonClick() {
		TransitionHelper.startChooseFriendForAction();
		getContainer().redraw();
	}

	@Override
	public void onDoubleTapClick() {
	}

	@Override
	protected void drawContent(Canvas canvas) {
		super.drawContent(canvas);

		// This check and the one after drawing read the same flag, so save and restore stay
		// paired; scaling x by -1 about the content centre mirrors the image in place.
		if (mFlipHorizontal) {
			canvas.save();
			canvas.scale(-1, 1, mContentX + mContentWidth / 2.0f, mContentY + mContentHeight / 2.0f);
		}

		if (mActionBitmap != null) {
			canvas.drawBitmap(mActionBitmap, null, new RectF(mContentX, mContentY, mContentX + mContentWidth, mContentY + mContentHeight),
					mBitmapPaint);
		}

		if (mFlipHorizontal) {
			canvas.restore();
		}

	}

	@Override
	public void onLeftBottomButtonClick() {
		mFlipHorizontal = !mFlipHorizontal;
		getContainer().redraw();
	}

	@Override
	protected void thumbUp() {
		super.thumbUp();
	}

	@Override
	public void onCenterBottomClick() {
		EmotionDialog dialog = new EmotionDialog(CommicApplication.getsCurrentActivity(), R.style.Dialog_Fullscreen);
		// Integer.parseInt throws NumberFormatException if the emotion id is not an integer
		// string.
		dialog.setEmotionId(Integer.parseInt(mEmotionId));
		dialog.setActionDraw(this);
		dialog.show();

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				isDialogShow = false;
				EventBus.getDefault().post(new UIEventMsg(EventID.PHOTOIMAGEVIEW_REDRAW, "redaw", 0));
			}
		});
		// A redraw event is posted both on opening and on dismiss so listeners query checkDraw
		// again, which reports false only while the dialog is open.
		isDialogShow = true;
		EventBus.getDefault().post(new UIEventMsg(EventID.PHOTOIMAGEVIEW_REDRAW, "redaw", 0));

	}

	@Override
	public boolean checkDraw() {
		return !isDialogShow;
	}

}
