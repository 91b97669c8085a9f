/*
 * Singleton that has RenderMgr render the avatar into a reused bitmap and shows the result in an
 * ImageView when a handler message arrives. draw picks the data and target: outside EditorActivity
 * it renders the user player's avatar into the 400x640 bitmap. Inside the editor,
 * EditorActivity.renderType picks the 650x640 or the 400x640 bitmap. The handler copies the
 * rendered pixels into a separate display bitmap, hides the progress bar and reports completion to
 * CreateState when the editor is current. Without setView and setProgressBar, rendering still runs
 * but nothing is shown.
 */
package air.mobi.xy3d.comics.create.view.controller;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.bitmapmanager.BitmapManager;
import air.mobi.xy3d.comics.create.view.CreaeteConstants;
import air.mobi.xy3d.comics.create2.EditorActivity;
import air.mobi.xy3d.comics.data.AvatarData;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.render.RenderMgr;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AvatarMgr implements CreaeteConstants {
	
	private static final String TAG = AvatarMgr.class.getSimpleName();
	
	private static AvatarMgr instance;
	private ImageView mImageView;
	private ProgressBar progressBar;

	private ByteBuffer mLargeBuffer;
	private ByteBuffer mNormalBuffer;
	private Bitmap mImageNormalBitmap;
	private Bitmap mImageLargeBitmap;

	/**
	 * Marked volatile because these render targets are read from the handler's thread.
	 */
	private volatile Bitmap mLargeBitmap;
	private volatile Bitmap mNormalBitmap;

	/**
	 * The no-argument Handler binds to the looper of the thread that first calls getInstance, so
	 * handleMessage runs on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case 4661:
				if (mImageView != null) {
					if (mNormalBitmap != null && !mNormalBitmap.isRecycled()) {
						// the render target is reused, so its pixels are copied into a separate display bitmap
						if (mImageNormalBitmap == null) {
							// Example: a 400x640 ARGB_8888 bitmap normally has 1600 row bytes, so
							// this buffer holds 1,024,000 bytes. On the first frame, copy already
							// carries the pixels.
							mNormalBuffer = ByteBuffer.allocate(mNormalBitmap.getRowBytes() * mNormalBitmap.getHeight());
							mImageNormalBitmap = mNormalBitmap.copy(mNormalBitmap.getConfig(), false);
						} else {
							((Buffer) mNormalBuffer).position(0);
							mNormalBitmap.copyPixelsToBuffer(mNormalBuffer);
							((Buffer) mNormalBuffer).position(0);
							mImageNormalBitmap.copyPixelsFromBuffer(mNormalBuffer);
						}
						mImageView.setImageBitmap(mImageNormalBitmap);
					} else {
						LogHelper.e("DEBUG", "MSG_RENDER_AVATAR_COMPLETE bitmap null or recycle");
					}
				}
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
				if (CommicApplication.getsCurrentActivity() instanceof EditorActivity) {
					CreateState.getInstance().completeAvatar();
				}
				break;

			// This case only reports completion; the image view and progress bar are left
			// untouched.
			case 4664:
				if (CommicApplication.getsCurrentActivity() instanceof EditorActivity) {
					CreateState.getInstance().completeAvatar();

				}
				break;

			case 4662:
				if (mImageView != null) {
					// Same copy scheme as the other display case, using the large bitmap and its
					// own buffer.
					if (mLargeBitmap != null && !mLargeBitmap.isRecycled()) {
						mImageView.setImageBitmap(mLargeBitmap);
						if (mImageLargeBitmap == null) {
							mLargeBuffer = ByteBuffer.allocate(mLargeBitmap.getRowBytes() * mLargeBitmap.getHeight());
							mImageLargeBitmap = mLargeBitmap.copy(mLargeBitmap.getConfig(), false);
						} else {
							((Buffer) mLargeBuffer).position(0);
							mLargeBitmap.copyPixelsToBuffer(mLargeBuffer);
							((Buffer) mLargeBuffer).position(0);
							mImageLargeBitmap.copyPixelsFromBuffer(mLargeBuffer);
						}
						mImageView.setImageBitmap(mImageLargeBitmap);
					} else {
						LogHelper.e("DEBUG", "MSG_RENDER_AVATAR_COMPLETE bitmap null or recycle");
					}
				}
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
				if (CommicApplication.getsCurrentActivity() instanceof EditorActivity) {

					CreateState.getInstance().completeAvatar();
				}
				break;
			}
		}
	};

	private AvatarMgr() {
	}

	public synchronized static AvatarMgr getInstance() {
		if (instance == null) {
			instance = new AvatarMgr();
		}
		return instance;
	}

	public void setView(ImageView imageView) {
		this.mImageView = imageView;
	}
	
	public void setProgressBar(ProgressBar progressBar){
		this.progressBar = progressBar;
	}

	public void draw(boolean need, int renderType) {
		AvatarData data;
		// The editor renders its edit buffer; any other activity renders the user player's stored
		// avatar data.
		boolean editor = CommicApplication.getsCurrentActivity() instanceof EditorActivity;
		if (editor) {
			data = AvatarDataMgr.getInstance().getAvatarDataBuffer();
		} else {
			data = WePlayerMgr.getUserPlayer().getAvatarData();
		}
		if(!editor){
			// Render targets are fetched from BitmapManager once and kept for every later draw.
			if (mNormalBitmap == null) {
				mNormalBitmap = BitmapManager.getInstance().getReuseBitmap(BitmapManager.BITMAPTAG.AVATAR_MGR, 400, 640, Bitmap.Config.ARGB_8888);
			}
			RenderMgr.getInstance().renderaAvatar(need, renderType, 20, mNormalBitmap, handler, data);
			return;
		}
		// The target follows EditorActivity.renderType, not the renderType argument, which is only
		// passed through; any other value draws nothing.
		switch (EditorActivity.renderType) {
		case 19:
			if (mLargeBitmap == null) {
				mLargeBitmap = BitmapManager.getInstance().getReuseBitmap(BitmapManager.BITMAPTAG.AVATAR_MGR, 650, 640, Bitmap.Config.ARGB_8888);
			}
			RenderMgr.getInstance().renderaAvatar(need, renderType, 19, mLargeBitmap, handler, data);
			break;
		case 20:
			if (mNormalBitmap == null) {
				mNormalBitmap = BitmapManager.getInstance().getReuseBitmap(BitmapManager.BITMAPTAG.AVATAR_MGR, 400, 640, Bitmap.Config.ARGB_8888);
			}
			RenderMgr.getInstance().renderaAvatar(need, renderType, 20, mNormalBitmap, handler, data);
			break;
		default:
			break;
		}
	}

}
