/*
 * Builds the camera screen and drives it through a CameraSurface. onCreateView asks the
 * CameraController singleton for a surface matching the activity's filter extra, then calls init
 * on it, which binds the views and opens the camera. It wires the five buttons and registers the
 * album-pick receiver. onDestroyView reverses this: it unregisters the receiver and releases the
 * camera. All button work is left to the surface.
 */
package air.mobi.xy3d.comics.camera;

import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.transition.TransitionHelper;
import air.mobi.xy3d.comics.view.custom.BusyDialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Camera screen (layout fragment_camera) in CameraActivity. The activity's "filter" extra picks
 * the surface through CameraController; the buttons go to it, and so does the picture chosen in
 * the album (broadcast "lNc_imageSelectedAction" with the paths in "list").
 */
public class CameraFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = CameraFragment.class.getSimpleName();
    /**
     * This must match the action used by the album's sender, since the receiver listens for this
     * action only.
     */
    private static final String IMAGE_SELECTED_ACTION = "lNc_imageSelectedAction";

    private CameraSurface mSurface;

    private BroadcastReceiver mImageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the first path is used; a missing or empty list is ignored.
            ArrayList<String> paths = intent.getStringArrayListExtra("list");
            if (paths != null && !paths.isEmpty()) {
                LogHelper.d(TAG, "album picture: " + paths.get(0));
                // mSurface is set in onCreateView before the receiver is registered, so it is not
                // null here.
                mSurface.setScreenSrc(paths.get(0));
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_camera, container, false);

        // The default is FULL_SCREEN when the extra is absent; createSurface also turns any index
        // other than INCLUDE_COMIC into the full screen surface.
        int filter = getActivity().getIntent().getIntExtra(TransitionHelper.INTENT_FILTER,
                CameraController.Surface.FULL_SCREEN.getIndex());
        // createSurface replaces the controller's surface and clears its taking-photo flag. init
        // must follow because it opens the camera and calls customInit.
        mSurface = CameraController.getInstance().createSurface(filter);
        mSurface.init(root);

        root.findViewById(R.id.camera_greenView).setOnClickListener(this);
        root.findViewById(R.id.camera_albumButton).setOnClickListener(this);
        root.findViewById(R.id.camera_changeView).setOnClickListener(this);
        root.findViewById(R.id.camera_flashlamp_autoView).setOnClickListener(this);
        root.findViewById(R.id.camera_cancelButton).setOnClickListener(this);

        IntentFilter intentFilter = new IntentFilter(IMAGE_SELECTED_ACTION);
        // From API 33, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this
        // receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(mImageReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(mImageReceiver, intentFilter);
        }

        // The busy dialog shown by TransitionHelper.startCamera ends once the camera screen is up.
        BusyDialog.disappear();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        mSurface.onResume();
    }

    @Override
    public void onDestroyView() {
        // This pairs with the registration in onCreateView, which runs again each time the view is
        // rebuilt.
        getActivity().unregisterReceiver(mImageReceiver);
        // CameraView also releases on surfaceDestroyed; releaseCamera skips a camera that is
        // already null, so releasing twice does no harm.
        mSurface.getCameraView().releaseCamera();
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.camera_greenView:
                mSurface.cameraGreenPerformClick();
                break;
            case R.id.camera_albumButton:
                mSurface.cameraAlbumPerformClick();
                break;
            case R.id.camera_changeView:
                mSurface.cameraChangePerformClick();
                break;
            case R.id.camera_flashlamp_autoView:
                mSurface.flashModePerformClick();
                break;
            case R.id.camera_cancelButton:
                mSurface.cancelPerformClick();
                break;
            default:
                break;
        }
    }
}
