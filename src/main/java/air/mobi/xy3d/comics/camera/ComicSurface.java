/*
 * Runs the camera screen, where a photo is captured or imported and then fitted under a comic
 * frame before saving. customInit prepares the comic bitmap, a screen-width copy shown by
 * ComicCoverView, and the reusable output bitmap, then stacks the preview, touch view and cover in
 * mCameraLayout. The mIsPreview flag splits every button: while it is true they act on the live
 * camera, and once setScreenSrc loads a picture they open the rotate, zoom or filter panels
 * instead. Panel taps come back through mListener as integer codes into picProcess, which forwards
 * them to PicMgr. The last button draws the touch view into mPhotoBitmap and closes the activity.
 */
package air.mobi.xy3d.comics.camera;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.bitmapmanager.BitmapManager;
import air.mobi.xy3d.comics.camera.pic.PicMgr;
import air.mobi.xy3d.comics.edit.EditController;
import air.mobi.xy3d.comics.helper.ToastHelper;
import air.mobi.xy3d.comics.helper.Util;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.render.RenderConst;
import air.mobi.xy3d.comics.transition.TransitionHelper;
import air.mobi.xy3d.comics.view.custom.BusyDialog;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Arrays;

public class ComicSurface extends CameraSurface {

    private TouchMoveImageView mTouchView;
    /**
     * The comic frame image at edit resolution. The cover view shows a screen-width copy of it
     * held in mBufferBitmap.
     */
    private Bitmap mComicBitmap;
    private static final String TAG = ComicSurface.class
            .getSimpleName();

    private ComicCoverView mCoverView;
    /**
     * The captured or imported picture scaled to screen width. updateUI hands it to mTouchView and
     * PicMgr.
     */
    private Bitmap mOriginalBitmap;
    private Bitmap mBufferBitmap;
    private Paint paint;

    @Override
    public void customInit() {
        mComicBitmap = BitmapManager.getInstance().getReuseBitmap(BitmapManager.BITMAPTAG.COMIC_THUMB_BIG,
                RenderConst.getkEditWidth(), RenderConst.getkEditHeight(), Bitmap.Config.ARGB_8888);
        cameraView = new CameraView(CommicApplication.getContext(), mCamera);
        mImageWidth = CommicApplication.ScreenWidth;
        // Keeps the comic's aspect ratio at screen width. For example, a 600x400 edit bitmap on a
        // 1080 px screen gives 720.
        mImageHeight = mImageWidth * mComicBitmap.getHeight() / mComicBitmap.getWidth();

        mBufferBitmap = Bitmap.createBitmap(mImageWidth, mImageHeight, Bitmap.Config.ARGB_8888);
        mPhotoBitmap = BitmapManager.getInstance().getReuseBitmap(BitmapManager.BITMAPTAG.CAMERA_BUFFER,
                RenderConst.getkEditWidth(), RenderConst.getkEditHeight(), Bitmap.Config.ARGB_8888);
        Canvas russianCanvas = new Canvas(mBufferBitmap);
        // Clears the new buffer to fully transparent before the comic is copied into it.
        russianCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // Fills the screen-sized buffer from the edit-sized comic bitmap. The buffer is what
        // ComicCoverView displays.
        Util.convert8888to565(mComicBitmap, mBufferBitmap, "");

        mTouchView = new TouchMoveImageView(CommicApplication.getsCurrentActivity(), null);
        mCoverView = new ComicCoverView(CommicApplication.getContext(), mBufferBitmap);
        mCoverView.setListener(mListener);
        // the layout height is only known after the first layout pass
        titleLayout.post(new Runnable() {
            @Override
            public void run() {
                // Layers are added bottom to top: shade strip over the camera preview, then the
                // touch view, then the cover view, so the cover is drawn over the picture.
                LinearLayout linear = new LinearLayout(CommicApplication.getContext());
                linear.setOrientation(LinearLayout.VERTICAL);
                ComicCoverView.addCoverView(linear, ComicCoverView.BLACK_HEIGHT, 0.7f);

                LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);

                cameraView.setLayoutParams(lllp);
                linear.addView(cameraView);

                mCameraLayout.addView(linear);

                mTouchView.setLayoutParams(lllp);
                mCameraLayout.addView(mTouchView);
                mCoverView.generateView(mCameraLayout.getHeight());
                mCameraLayout.addView(mCoverView);

                // PicMgr gets the touch view and layout only after they are attached, so its
                // operations act on views that are on screen.
                PicMgr.getInstance().setTouchView(mTouchView);
                PicMgr.getInstance().setCameraLayout(mCameraLayout);

            }
        });

        paint = new Paint();
        paint.setFilterBitmap(true);

    }

    @Override
    public void cameraAlbumPerformClick() {
        // In preview mode this button opens the album. Once a picture is loaded it opens the zoom
        // panel, clears PicMgr's recorded coordinates and turns off touch dispatch until revertUI
        // turns it back on.
        if (mIsPreview) {
            TransitionHelper.startAlbum();
        } else {
            PicMgr.getInstance().cleanRecordCoor();
            mTouchView.setDispatchTouchEvent(false);
            cameraText.setText(R.string.zoom);
            mCoverView.performPicOperate(ComicCoverView.PIC_SCALE_PRESS);
        }
    }

    @Override
    public void cameraGreenPerformClick() {
        // Shows the busy dialog before capture. setScreenSrc or takePicFail dismisses it.
        if (mIsPreview) {
            BusyDialog.createDialog().show();
            cameraView.takePhoto();
        } else {
            mTouchView.setDispatchTouchEvent(true);
            cameraText.setText(R.string.rotate);
            mCoverView.performPicOperate(ComicCoverView.PIC_ROTATE_PRESS);
        }
    }

    @Override
    public void cameraChangePerformClick() {
        if (mIsPreview) {
            getCameraView().setCamera(getmChangeView());
        } else {
            // The label text doubles as state: while it already reads "filter", pressing again
            // does nothing.
            if (!cameraText.getText().toString()
                    .equalsIgnoreCase(CommicApplication.getContext().getResources().getString(R.string.filter))) {

                mTouchView.setDispatchTouchEvent(true);
                cameraText.setText(R.string.filter);
                mCoverView.performPicOperate(ComicCoverView.PIC_PROCESS_PRESS);
            }
        }
    }

    @Override
    public void setScreenSrc(byte[] bt, int[] Lenght) {
        // Keeps a private copy of the capture buffer for generateCameraPic to decode.
        mData = Arrays.copyOf(bt, bt.length);
        mOriginalBitmap = generateCameraPic();

        // If decoding failed, the camera parameters are reapplied and the screen stays in preview
        // mode.
        if (mOriginalBitmap == null || mOriginalBitmap.isRecycled()) {
            cameraView.setCameraPara();
            return;
        }
        // From here on, every button switches to its editing role.
        mIsPreview = false;

        updateUI();

        mTouchView.setBackgroundColor(Color.BLACK);

        BusyDialog.disappear();

    }

    @Override
    public void setScreenSrc(String str) {
        mAlbumPicPath = str;
        mOriginalBitmap = generateAlbumPic();
        // A failed album decode returns to the camera and shows a failure toast.
        if (mOriginalBitmap == null || mOriginalBitmap.isRecycled()) {
            cameraView.setCameraPara();
            ToastHelper.makeText(
                    CommicApplication.getContext(),
                    CommicApplication.getContext().getResources().getString(R.string.get_pic_fail), Toast.LENGTH_LONG)
                    .show();
            return;
        }
        mIsPreview = false;

        updateUI();
        mTouchView.setBackgroundColor(Color.BLACK);

    }

    @Override
    public void onResume() {

    }

    @Override
    public void finishPerformClick() {

    }

    @Override
    public void cancelPerformClick() {

    }

    @Override
    public void dispose() {
        PicMgr.getInstance().release();
    }

    /**
     * Bridge given to ComicCoverView. Every panel action goes through it into picProcess, save or
     * revertUI.
     */
    public ComicSurfaceListener mListener = new ComicSurfaceListener() {

        @Override
        public void savePic() {
            save();

        }

        @Override
        public void picOperate(int i) {
            picProcess(i);

        }

        @Override
        public void revertUI() {
            // Clears the panel label, so a later filter press is no longer blocked by the check in
            // cameraChangePerformClick.
            cameraText.setText("");
            mTouchView.setDispatchTouchEvent(true);
        }
    };

    @Override
    public void picProcess(int i) {
        LogHelper.d(TAG,"picProcess i: "+i);
        // Rotate and zoom codes are handled first. Only the remaining codes are treated as filter
        // indices.
        if (touchImageHandler(i)) {
            return;
        }
        // Filter index 0 becomes PicMgr code -1007. Any other index is passed through, so tapping
        // filter 3 calls operate(1, 3). Unmatched negative codes are ignored.
        if (i > -1) {
            if (i == 0) {
                PicMgr.getInstance().operate(-1007, -1);
            } else {
                PicMgr.getInstance().operate(1, i);
            }
        }

    }

    /**
     * Returns true when the code was a rotate or zoom code and has been sent to PicMgr. The four
     * rotate buttons share operate(2, code), and zoom revert calls revertZoom.
     */
    private boolean touchImageHandler(int i) {
        boolean result = true;
        switch (i) {
            case -1005:
                PicMgr.getInstance().operate(-1005, -1);
                break;
            case -1001:
            case -1002:
            case -1003:
            case -1004:
                PicMgr.getInstance().operate(2, i);
                break;
            case -1006:
                PicMgr.getInstance().revertZoom();
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    public interface ComicSurfaceListener {
        public void savePic();

        public void picOperate(int i);

        public void revertUI();
    }

    @Override
    public void takePicFail() {
        LogHelper.e(TAG,"takePicFail");
        BusyDialog.disappear();
        cameraView.setCameraPara();
    }

    private void updateUI() {
        mCameraView.setImageResource(R.drawable.rotate);

        mChangeView.setBackgroundResource(R.drawable.filter);

        mFlashlampView.setImageResource(R.drawable.next);

        // Centres the picture vertically. For example, a 1600 px layout and a 1440 px picture give
        // an offset of 80.
        int margin = mCameraLayout.getHeight() - mOriginalBitmap.getHeight();
        mTouchView.resetImageBitmap(mOriginalBitmap, margin / 2);
        PicMgr.getInstance().setOriginalResource(mOriginalBitmap);

    }

    @Override
    public void flashModePerformClick() {
        if (mIsPreview) {
            getCameraView().setFlashMode(getmFlashlampView());
        } else {
            EditController.isPressCameraView = false;
            save();
            dispose();

            CommicApplication.getsCurrentActivity().finish();
        }
    }

    private void save() {
        // Renders what the touch view currently shows, including any rotation, zoom and filter
        // applied to it.
        Bitmap bitmap = mTouchView.getDrawingCache();

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        float zoom_rate;
        // Wide captures scale by height and the rest by width. For example, a 1080x1600 view has
        // ratio 0.675, so a 540 px wide photo bitmap gives zoom 0.5.
        if ((float) width / height > 1.36) {
            zoom_rate = (float) mPhotoBitmap.getHeight() / height;
        } else {
            zoom_rate = (float) mPhotoBitmap.getWidth() / width;
        }

        // drop the top shade, then scale the view content to the photo size
        Matrix matrix = new Matrix();
        // Translate comes before scale, so the view row at mShadeHeight lands on row 0 of the
        // photo bitmap and the top shade is cut off.
        matrix.postTranslate(0, -mCoverView.mShadeHeight);
        matrix.postScale(zoom_rate, zoom_rate);

        Canvas musiqueTileCanvas = new Canvas(mPhotoBitmap);

        musiqueTileCanvas.drawBitmap(bitmap, matrix, paint);
    }

    private Bitmap generateCameraPic() {
        Bitmap bitmap = BitmapFactory.decodeByteArray(mData, 0, mData.length);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Landscape or square frames are turned upright: 90 degrees for the back camera, and -90
        // degrees then a horizontal mirror for the front camera. A 1920x1080 capture becomes
        // 1080x1920.
        if (w >= h) {
            Matrix m = new Matrix();
            if (cameraView.IsCameraFront()) {
                m.postRotate(-90);
                m.postScale(-1, 1);

            } else {
                m.postRotate(90);
            }

            bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, m, true);
        }
        LogHelper.i(TAG, "generateCameraPic() width: " + w);
        LogHelper.i(TAG, "generateCameraPic() CommicApplication.ScreenWidth" + CommicApplication.ScreenWidth);
        // Any width other than the screen width is rescaled, whether smaller or larger.
        if (bitmap.getWidth() != CommicApplication.ScreenWidth) {
            bitmap = initialPic(bitmap);
        }
        return bitmap;
    }

    private Bitmap generateAlbumPic() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at a reduced sample size from getImageScale to limit memory use.
        options.inSampleSize = getImageScale(mAlbumPicPath);

        Bitmap bitmap = BitmapFactory.decodeFile(mAlbumPicPath, options);
        if (bitmap == null) {
            // Clearing the path and returning null makes setScreenSrc treat the import as a
            // failure.
            mAlbumPicPath = null;
        } else {
            bitmap = rotateBitmap(bitmap, getBitmapDegree(mAlbumPicPath));

            int w = bitmap.getWidth();

            // Unlike the camera path, album pictures are only scaled up when narrower than the
            // screen. Wider ones keep their size.
            if (w < CommicApplication.ScreenWidth) {
                bitmap = initialPic(bitmap);
            }
        }

        return bitmap;
    }

    public Bitmap initialPic(Bitmap bitmap) {

        int dstWidth = CommicApplication.ScreenWidth;
        // Height keeps the aspect ratio and is truncated. For example, 540x960 on a 1080 px screen
        // becomes 1080x1920.
        int dstHeight = (int) (dstWidth * (float) bitmap.getHeight() / bitmap.getWidth());
        bitmap = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);

        return bitmap;
    }
}
