/*
 * Runs the camera screen with a square preview: it shows a focus marker where the user taps, and
 * on a capture click closes two gate panels over the preview before asking the camera view for a
 * photo. The byte overload of setScreenSrc turns, crops and saves the shot as camera2.jpg, reopens
 * the gates and passes the file path to the photo screen. The path overload loads an album picture
 * and leaves preview mode, so the next capture click opens face selection instead. mTempBitmap
 * carries the current picture between these steps.
 */
package air.mobi.xy3d.comics.camera;

import air.mobi.xy3d.comics.CameraActivity;
import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.facepp.FaceDetect;
import air.mobi.xy3d.comics.facepp.FaceSelectFragment;
import air.mobi.xy3d.comics.helper.FileHelper;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.transition.TransitionHelper;
import air.mobi.xy3d.comics.view.custom.BusyDialog;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;

@SuppressLint("NewApi")
public class FullScreenSurface extends CameraSurface implements ICameraListener {

    private static final String TAG = FullScreenSurface.class.getSimpleName();
    private View mTopGateView;
    private View mBottomGateView;
    private ImageView mTopGateImageView;
    private ImageView mBottomGateImageView;
    private ValueAnimator mStartGateAnimator, mCancelGateAnimator;
    /**
     * Overlap between each gate image and the edge of its gate panel. It is given in dp and turned
     * into pixels in customInit, so 8 dp becomes 24 px at density 3.
     */
    private int mGateMix = 8;
    private ImageView mCoverView;
    /**
     * Cleared by the first capture click; only takePicFail and the non-preview branch of
     * cancelPerformClick set it back to true.
     */
    private boolean isClickAble = true;

    @Override
    public void customInit() {
        // The preview gets this surface as its listener, so taps and focus results come back
        // through onTouch and onFocusComplete.
        cameraView = new CameraView(CommicApplication.getContext(), mCamera);

        cameraView.setCameraListener(this);
        mCoverView = new ImageView(CommicApplication.getContext());
        mTopGateView = mCameraLayoutWrapper.findViewById(R.id.topGateView);
        mBottomGateView = mCameraLayoutWrapper.findViewById(R.id.bottomGateView);
        mTopGateImageView = (ImageView) mCameraLayoutWrapper.findViewById(R.id.topGateImage);
        mBottomGateImageView = (ImageView) mCameraLayoutWrapper.findViewById(R.id.bottomGateImage);
        mTopGateImageView.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/camera/cat.png"));
        mBottomGateImageView.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/camera/LOGO.png"));
        mGateMix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mGateMix, CommicApplication.getContext().getResources().getDisplayMetrics());

        // Deferred with post, the wrapper is added after the current UI work; the preview is as
        // tall as the screen is wide, which makes it square.
        mCameraView.post(new Runnable() {

            @Override
            public void run() {
                LinearLayout cameraLayoutWrapper = new LinearLayout(CommicApplication.getContext());
                cameraLayoutWrapper.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, CommicApplication.ScreenWidth);
                cameraView.setLayoutParams(layoutParams);
                cameraLayoutWrapper.addView(cameraView);
                mCameraLayout.addView(cameraLayoutWrapper);
            }
        });
    }

    private FrameLayout.LayoutParams mLayoutParams;
    /**
     * Static, so the marker size is worked out once for the process and shared by every instance.
     */
    private static int mFocusWidth = 0;
    private static int mFocusHeight = 0;

    private FocusView mFocusView;
    /**
     * True from the moment a marker is added until its fade ends; taps in between are only logged.
     */
    private volatile boolean isShowFocus = false;

    @Override
    public void onTouch(MotionEvent event) {
        LogHelper.d(TAG, "onTouch event: " + event.getX() + "  " + event.getY());
        if ((mFocusWidth <= 0) || (mFocusHeight <= 0)) {
            // Example: with ScreenWidth 1080 the marker is a 360 px square.
            mFocusWidth = mFocusHeight = CommicApplication.ScreenWidth / 3;
        }

        // The marker and its listener are built on the first tap and reused afterwards; the
        // listener takes the marker off the layout and allows a new one once FocusView ends its
        // fade.
        if (mFocusView == null) {
            mFocusView = new FocusView(CommicApplication.getContext());
            mFocusView.setAnimationListener(new FocusView.IAnimationListener() {

                @Override
                public void onAnimationStart() {

                }

                @Override
                public void onAnimationEnd() {
                    LogHelper.d(TAG, "onAnimationEnd");
                    mCameraLayout.removeView(mFocusView);
                    isShowFocus = false;
                }
            });
            // Layout size and drawing size are the same square, so FocusView draws within its own
            // bounds.
            mLayoutParams = new FrameLayout.LayoutParams(mFocusWidth, mFocusHeight);
            mFocusView.setLayoutParams(mLayoutParams);
            mFocusView.setSize(mFocusWidth, mFocusHeight);
        }

        if (isShowFocus) {
            LogHelper.i(TAG, "focus view is showing");
        } else {
            // 把要绘制的View放在当前点击的位置上。
            mFocusView.setX(event.getX() - mFocusWidth / 2);
            mFocusView.setY(event.getY() - mFocusHeight / 2);

            // A marker is removed only after a fade, and the fade starts only in onFocusComplete;
            // until then isShowFocus stays true.
            mCameraLayout.addView(mFocusView);
            mFocusView.startScaleAnimation();
            isShowFocus = true;
        }
    }

    @Override
    public void onFocusComplete() {
        LogHelper.d(TAG, "onFocusComplete");
        if (mFocusView != null) {
            // Starts the fade that ends with the listener removing the marker; before the first
            // tap there is no marker and nothing happens.
            mFocusView.startAlphaAnimation();
        }
    }

    /**
     * Passing true shows and enables the flash and camera-switch buttons, and false hides and
     * disables them; the cancel button is shown and enabled either way.
     */
    private void changeStatus(boolean b) {
        if (b) {
            mFlashlampView.setVisibility(View.VISIBLE);
            mFlashlampView.setEnabled(true);

            mChangeView.setVisibility(View.VISIBLE);
            mChangeView.setEnabled(true);

            mCancelButton.setEnabled(true);
            mCancelButton.setVisibility(View.VISIBLE);
        } else {

            mFlashlampView.setVisibility(View.INVISIBLE);
            mFlashlampView.setEnabled(false);

            mChangeView.setVisibility(View.INVISIBLE);
            mChangeView.setEnabled(false);

            mCancelButton.setEnabled(true);
            mCancelButton.setVisibility(View.VISIBLE);

        }
    }

    private void startGate() {
        // Closes the gates over 300 ms: the value runs from 0 to 1 and each panel grows until it
        // covers half the wrapper height.
        mStartGateAnimator = ValueAnimator.ofFloat(0, 1);
        mStartGateAnimator.setDuration(300);
        mStartGateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                int finalHeight = (int) (mCameraLayoutWrapper.getHeight() * value * 0.5);

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mTopGateView.getLayoutParams();
                // With an odd height the top panel takes the extra pixel. For a height of 1001 at
                // value 1, the panels are 501 and 500, covering the whole wrapper.
                if (mCameraLayoutWrapper.getHeight() % 2 == 1) {
                    params.height = finalHeight + 1;
                } else {
                    params.height = finalHeight;
                }
                mTopGateView.setLayoutParams(params);

                params = (FrameLayout.LayoutParams) mBottomGateView.getLayoutParams();
                params.height = finalHeight;
                mBottomGateView.setLayoutParams(params);

                // Each gate image moves with the edge of its panel. The bottom of the top image
                // sits mGateMix past the top panel's edge, and the top of the bottom image sits
                // mGateMix above the bottom panel's edge.
                int finalMargin = (int) (value * (0 + mCameraLayoutWrapper.getHeight() * 0.5));
                params = (FrameLayout.LayoutParams) mTopGateImageView.getLayoutParams();
                params.topMargin = -1 * mTopGateImageView.getHeight() + finalMargin + mGateMix;
                mTopGateImageView.setLayoutParams(params);

                params = (FrameLayout.LayoutParams) mBottomGateImageView.getLayoutParams();
                params.topMargin = (mCameraLayoutWrapper.getHeight() - finalMargin)
                        - mGateMix;
                mBottomGateImageView.setLayoutParams(params);
            }
        });

        mStartGateAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {
                // Before the first frame both images are put at their starting offsets and made
                // visible.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mTopGateImageView
                        .getLayoutParams();
                params.topMargin = -1 * mTopGateImageView.getHeight() + mGateMix;
                mTopGateImageView.setLayoutParams(params);
                mTopGateImageView.setVisibility(View.VISIBLE);

                params = (FrameLayout.LayoutParams) mBottomGateImageView
                        .getLayoutParams();
                params.topMargin = mCameraLayoutWrapper.getHeight() + mBottomGateImageView.getHeight() - mGateMix;
                mBottomGateImageView.setLayoutParams(params);
                mBottomGateImageView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {

            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                // The photo is requested only after the gates have fully closed.
                cameraView.takePhoto();
            }

            @Override
            public void onAnimationCancel(Animator arg0) {

            }
        });

        mStartGateAnimator.start();

        // 设置当前正在takePhoto
        CameraController.getInstance().setIsTakingPhoto(true);

        // These stay disabled until takePicFail or changeStatus(true) enables them again.
        mFlashlampView.setEnabled(false);
        mChangeView.setEnabled(false);
    }

    private void cancelGate() {
        // A running close is stopped first, so from here on only the reopening animator sets the
        // gate layout.
        if (mStartGateAnimator != null && mStartGateAnimator.isRunning()) {
            mStartGateAnimator.cancel();
            mStartGateAnimator = null;
        }

        // Reopens with the same geometry, running the value from 1 back down to 0.
        mCancelGateAnimator = ValueAnimator.ofFloat(1, 0);
        mCancelGateAnimator.setDuration(300);
        mCancelGateAnimator
                .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float value = (Float) animation.getAnimatedValue();
                        int finalHeight = (int) (mCameraLayoutWrapper
                                .getHeight() * value * 0.5);
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mTopGateView
                                .getLayoutParams();
                        params.height = finalHeight;
                        mTopGateView.setLayoutParams(params);

                        params = (FrameLayout.LayoutParams) mBottomGateView
                                .getLayoutParams();
                        params.height = finalHeight;
                        mBottomGateView.setLayoutParams(params);

                        int finalMargin = (int) (value * (0 + mCameraLayoutWrapper
                                .getHeight() * 0.5));
                        params = (FrameLayout.LayoutParams) mTopGateImageView
                                .getLayoutParams();
                        params.topMargin = -1 * mTopGateImageView.getHeight()
                                + finalMargin + mGateMix;
                        mTopGateImageView.setLayoutParams(params);

                        params = (FrameLayout.LayoutParams) mBottomGateImageView
                                .getLayoutParams();
                        params.topMargin = (mCameraLayoutWrapper.getHeight() - finalMargin)
                                - mGateMix;
                        mBottomGateImageView.setLayoutParams(params);

                    }
                });

        mCancelGateAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {

            }

            @Override
            public void onAnimationRepeat(Animator arg0) {

            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                mTopGateImageView.setVisibility(View.INVISIBLE);
                mBottomGateImageView.setVisibility(View.INVISIBLE);

                // The flag set in startGate is cleared only once the gates are fully open.
                CameraController.getInstance().setIsTakingPhoto(false);
            }

            @Override
            public void onAnimationCancel(Animator arg0) {

            }
        });

        mCancelGateAnimator.start();
    }

    @Override
    public void cameraAlbumPerformClick() {
        TransitionHelper.startAlbum();
    }

    @Override
    public void cameraGreenPerformClick() {
        if (isClickAble) {
            isClickAble = false;
            // In preview the click captures a photo. Otherwise an album picture is loaded, and a
            // face selection fragment replaces the camera container of the current activity, which
            // is cast to CameraActivity.
            if (mIsPreview) {
                startGate();
            } else {
                CameraActivity currentActivity = (CameraActivity) CommicApplication.getsCurrentActivity();
                FragmentManager manager = currentActivity.getSupportFragmentManager();
                FragmentTransaction beginTransaction = manager.beginTransaction();
                FaceSelectFragment faceSelectFragment = new FaceSelectFragment();
                beginTransaction.replace(R.id.camera_container, faceSelectFragment);
                beginTransaction.commit();
            }
        }
    }

    @Override
    public void setScreenSrc(byte[] data, int[] size) {
        LogHelper.i(TAG, "setScreenSrc(byte[] data, int[] size)");

        this.mData = data;

        // 释放内存
        if (mTempBitmap != null) {
            mTempBitmap.recycle();
            mTempBitmap = null;
        }
        // A decoded frame that is wider than tall is turned upright. A front camera frame is
        // turned -90 degrees and mirrored left to right; a back camera frame is turned 90 degrees.
        mTempBitmap = BitmapFactory.decodeByteArray(mData, 0, mData.length);
        int width = mTempBitmap.getWidth();
        int height = mTempBitmap.getHeight();
        if (width >= height) {
            Matrix m = new Matrix();
            if (cameraView.IsCameraFront()) {
                m.postRotate(-90);
                m.postScale(-1, 1);
            } else {
                m.postRotate(90);
            }
            mTempBitmap = Bitmap.createBitmap(mTempBitmap, 0, 0, width, height, m, true);
        }
        // Screen height left for the picture once the three other layouts are taken away.
        int picHeight = CommicApplication.ScreenHeight - mPicLayout.getHeight()
                - mControlLayout.getHeight() - titleLayout.getHeight();
        LogHelper.d(TAG, "picHeight: " + picHeight + " mCameraLayout.getHeight(): " + mCameraLayout.getHeight() + " mPicLayout.getHeight(): " + mPicLayout.getHeight() + " mControlLayout.getHeight(): " + mControlLayout.getHeight() + " titleLayout.getHeight(): " + titleLayout.getHeight());
        LogHelper.i(TAG, "bitmap width: " + width + " height: " + height + " mTempBitmap.getWidth(): " + mTempBitmap.getWidth() + " mTempBitmap.getHeight(): " + mTempBitmap.getHeight());
        // Cuts from the top left to the shape of the on-screen picture area. Example: 1920x1080
        // bytes are turned into 1080x1920; with ScreenWidth 1080 and picHeight 1300, the cut is
        // 1080 wide and 1080*1300/1080 = 1300 tall.
        Bitmap bitmap = Bitmap.createBitmap(mTempBitmap, 0, 0, height, height * picHeight / CommicApplication.ScreenWidth);
        try {
            FileHelper.getInstance().savaBitmap("camera2.jpg", bitmap);
        } catch (IOException e) {
            // An IOException is printed and handled as a failed shot; the steps below are skipped.
            e.printStackTrace();
            takePicFail();
            return;
        }
        // On success the gates reopen, the saved file's path goes to the photo screen and this
        // activity closes.
        cancelGate();
        TransitionHelper.startPhoto(FileHelper.getStorageDirectory() + File.separator + "camera2.jpg");
        CommicApplication.getsCurrentActivity().finish();
    }

    @Override
    public void setScreenSrc(String path) {
        LogHelper.d(TAG, "setScreenSrc path: " + path);

        this.mAlbumPicPath = path;
        // 释放内存
        if (mTempBitmap != null) {
            mTempBitmap.recycle();
            mTempBitmap = null;
        }
        BitmapFactory.Options option = new BitmapFactory.Options();
        // The file is decoded with a sample size from getImageScale and then turned by the degree
        // read from the same path.
        option.inSampleSize = getImageScale(path);
        mTempBitmap = BitmapFactory.decodeFile(path, option);

        mTempBitmap = rotateBitmap(mTempBitmap, getBitmapDegree(path));
        // measures the face now, so that its map is there when FaceSelectFragment draws
        new FaceDetect(mTempBitmap, null).startTask();

        // Leaving preview mode sends the next capture click to face selection and makes cancel
        // return to the live preview.
        mIsPreview = false;
    }

    @Override
    public void onResume() {

    }

    @Override
    public void dispose() {
        // Stops whichever gate animators are still running.
        if (mStartGateAnimator != null && mStartGateAnimator.isRunning()) {
            mStartGateAnimator.cancel();
        }
        if (mCancelGateAnimator != null && mCancelGateAnimator.isRunning()) {
            mCancelGateAnimator.cancel();
        }
    }

    @Override
    public void picProcess(int filterIndex) {
        mCoverView.setBackgroundColor(CommicApplication.getsCurrentActivity().getResources().getColor(R.color.base_bg));

        if (mBufferBitmap != null) {
            mBufferBitmap.recycle();
            mBufferBitmap = null;
        }

        // Any index above -2 shows a copy scaled to cover mCoverView and cut from its top left; -2
        // or lower shows mTempBitmap itself, and the old buffer is recycled in both cases.
        if (filterIndex > -2) {

            Bitmap scale;
            if (mTempBitmap.getWidth() < mCoverView.getWidth()
                    || mTempBitmap.getHeight() < mCoverView.getHeight()) {
                float fx = (float) mCoverView.getWidth() / mTempBitmap.getWidth();
                float fy = (float) mCoverView.getHeight() / mTempBitmap.getHeight();

                // The larger ratio is kept so both sides reach the cover size. Example: 720x1280
                // on a 1080x1400 cover gives fx 1.5 and fy about 1.09. Using 1.5, the copy is
                // 1080x1920 and the cut keeps 1080x1400.
                if (fx > fy) {
                    fy = fx;
                }
                int nWidth = (int) (mTempBitmap.getWidth() * fy);
                int nHeight = (int) (mTempBitmap.getHeight() * fy);

                scale = Bitmap.createScaledBitmap(mTempBitmap, nWidth, nHeight, true);
            } else {
                scale = mTempBitmap;
            }

            mBufferBitmap = Bitmap.createBitmap(scale, 0, 0, mCoverView.getWidth(), mCoverView.getHeight(), null, false);
            if (mCoverView != null) {
                mCoverView.setImageBitmap(mBufferBitmap);
            }
        } else {
            if (mCoverView != null) {
                mCoverView.setImageBitmap(mTempBitmap);
            }
        }
    }

    @Override
    public void takePicFail() {
        // Closes and releases the busy dialog before the preview is set up again.
        BusyDialog.createDialog().dismiss();
        BusyDialog.release();

        // Lets the capture button work again after a failed shot, on a restarted preview.
        isClickAble = true;
        cameraView.setCameraPara();
        cancelGate();
        mFlashlampView.setEnabled(true);
        mChangeView.setEnabled(true);
    }

    @Override
    public void cameraChangePerformClick() {
        getCameraView().setCamera(getmChangeView());
    }

    @Override
    public void flashModePerformClick() {
        getCameraView().setFlashMode(getmFlashlampView());
    }

    @Override
    public void finishPerformClick() {
        // Passes mTempBitmap to the result with status 1 and clears the field, so this surface can
        // no longer recycle a bitmap the result now holds.
        CameraResult result = CameraResult.CreateResult();
        result.resultStatus = 1;
        result.resultBitmap = mTempBitmap;
        mTempBitmap = null;

        CameraController.getInstance().dispose();
        CameraController.getInstance().clearPhotoBuffer();
        CommicApplication.getsCurrentActivity().finish();
    }

    @Override
    public void cancelPerformClick() {
        // In preview, cancel ends the screen with status 2. Otherwise it drops the loaded picture
        // and returns to the live preview with the buttons restored and capture clicks allowed
        // again.
        if (mIsPreview) {
            CameraResult.CreateResult().resultStatus = 2;
            CameraController.getInstance().dispose();
            CameraController.getInstance().clearPhotoBuffer();
            CommicApplication.getsCurrentActivity().finish();
        } else {
            BusyDialog.createDialog().dismiss();
            BusyDialog.release();
            getCameraView().resetCamera();
            changeStatus(true);
            this.mIsPreview = true;

            isClickAble = true;
            if (mTempBitmap != null) {
                mTempBitmap.recycle();
                mTempBitmap = null;
            }
        }
    }

}
