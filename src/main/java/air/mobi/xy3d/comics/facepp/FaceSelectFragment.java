/*
 * Shows four generated avatar candidates, lets the user mark one, and confirms the choice.
 * onCreateView sizes four SelectItemViews from the screen size and tags them with indexes 0 to 3.
 * It then creates four 400x640 bitmaps and asks FaceViewController to render an avatar into each.
 * Each finished render arrives on mHandler carrying the slot's view id, and the matching bitmap is
 * then shown. Tapping the green layout stores the AvatarData for the marked slot and finishes the
 * current activity, while the album area swaps this fragment for CameraFragment.
 */
package air.mobi.xy3d.comics.facepp;

import air.mobi.xy3d.comics.CameraActivity;
import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.camera.CameraFragment;
import air.mobi.xy3d.comics.create.view.SelectItemView;
import air.mobi.xy3d.comics.create.view.controller.AvatarDataMgr;
import air.mobi.xy3d.comics.data.AvatarData;
import air.mobi.xy3d.comics.log.LogHelper;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class FaceSelectFragment extends Fragment {

	private static final String TAG = FaceSelectFragment.class.getSimpleName();

	private LinearLayout selectLayout;
	private RelativeLayout picLayout;
	private SelectItemView mSelectView1;
	private SelectItemView mSelectView2;
	private SelectItemView mSelectView3;
	private SelectItemView mSelectView4;
	/**
	 * The currently marked item; it stays null until the first tap, and while null the confirm tap
	 * does nothing.
	 */
	private SelectItemView mSelectItemView;
	/**
	 * Render targets handed to the renderer; the handler later passes the same objects to the
	 * views once drawing into them is reported done.
	 */
	private Bitmap mBitmap1;
	private Bitmap mBitmap2;
	private Bitmap mBitmap3;
	private Bitmap mBitmap4;

	private SelectItemView.ItemSelectListener itemSelectListener = new SelectItemView.ItemSelectListener() {

		@SuppressLint("NewApi")
		@Override
		public void onClick(int resid, SelectItemView item) {

			// The confirm area switches to the circle background once any item has been picked.
			selectLayout.setBackgroundResource(R.drawable.circle);
			// Unmarking the previous item first keeps at most one item marked at a time.
			if (null != mSelectItemView) {
				mSelectItemView.setState(false);
			}
			mSelectItemView = item;
			mSelectItemView.setState(true);

		}
	};

	/**
	 * A Handler built without a Looper binds to the thread that constructs the fragment, so render
	 * results are applied on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// render-complete message for one avatar slot
			if (msg.what == 4661) {
				// msg.obj carries the view id that was passed into generateAvatar, which is how
				// each message finds its slot; unknown ids fall through to default and are
				// ignored.
				Integer i = (Integer) msg.obj;
				LogHelper.d(TAG, "MSG_RENDER_AVATAR_NORMAL_COMPLETE i : " + i);
				switch (i) {
				case R.id.face_selectView1:
					mSelectView1.setResource(mBitmap1, null);
					break;
				case R.id.face_selectView2:
					mSelectView2.setResource(mBitmap2, null);
					break;
				case R.id.face_selectView3:
					mSelectView3.setResource(mBitmap3, null);
					break;
				case R.id.face_selectView4:
					mSelectView4.setResource(mBitmap4, null);
					break;

				default:
					break;
				}
			}
		};
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogHelper.d(TAG, "onCreateView");
		View rootView = inflater.inflate(R.layout.fragment_faceselect, container, false);

		selectLayout = (LinearLayout) rootView.findViewById(R.id.face_greenLayout);

		picLayout = (RelativeLayout) rootView.findViewById(R.id.face_album_layout);

		selectLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (null != mSelectItemView) {
					// getmId returns the 0 to 3 index set below, which matches the order in which
					// generateAvatar filled the data array.
					AvatarData mData = FaceViewController.getInstance().getDatas()[mSelectItemView.getmId()];
					AvatarDataMgr.getInstance().setAvatarData(mData);
					// This finishes whichever activity CommicApplication reports as current, not
					// necessarily this fragment's host.
					CommicApplication.getsCurrentActivity().finish();
				}

			}
		});

		picLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tap only acts when the current activity is a CameraActivity; otherwise it is
				// ignored.
				if (CommicApplication.getsCurrentActivity() instanceof CameraActivity) {
					CameraActivity context = (CameraActivity) CommicApplication.getsCurrentActivity();
					FragmentTransaction fragmentTransaction = context.getSupportFragmentManager().beginTransaction();
					CameraFragment mFragment = new CameraFragment();
					fragmentTransaction.replace(R.id.camera_container, mFragment);
					fragmentTransaction.commit();
				}
			}
		});

		mSelectView1 = (SelectItemView) rootView.findViewById(R.id.face_selectView1);
		mSelectView2 = (SelectItemView) rootView.findViewById(R.id.face_selectView2);
		mSelectView3 = (SelectItemView) rootView.findViewById(R.id.face_selectView3);
		mSelectView4 = (SelectItemView) rootView.findViewById(R.id.face_selectView4);

		// set params
		int padding = CommicApplication.ScreenWidth / 40;
		// Example with ScreenWidth 1080, ScreenHeight 1920: padding is 27, the top row gets a top
		// margin of 81 at DP 1.0 (108 otherwise), and each item is sized 486 by 613.
		LinearLayout.LayoutParams params1_2 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams params3_4 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// DP is compared for exact equality with 1.0, so any other density takes the larger top
		// margin.
		if (CommicApplication.DP == 1.0) {
			// set margin:
			params1_2.setMargins(padding, padding * 3, padding, padding);
		} else {
			// set margin:
			params1_2.setMargins(padding, padding * 4, padding, padding);
		}
		// The bottom row shares one params object and has no bottom margin.
		params3_4.setMargins(padding, padding, padding, 0);

		mSelectView1.setLayoutParams(params1_2);
		mSelectView2.setLayoutParams(params1_2);
		mSelectView3.setLayoutParams(params3_4);
		mSelectView4.setLayoutParams(params3_4);
		mSelectView1.setParams(CommicApplication.ScreenWidth / 2 - padding * 2,
				CommicApplication.ScreenHeight / 3 - padding, SelectItemView.SelectPosition.RIGHT_BOTTOM);
		mSelectView2.setParams(CommicApplication.ScreenWidth / 2 - padding * 2,
				CommicApplication.ScreenHeight / 3 - padding, SelectItemView.SelectPosition.RIGHT_BOTTOM);
		mSelectView3.setParams(CommicApplication.ScreenWidth / 2 - padding * 2,
				CommicApplication.ScreenHeight / 3 - padding, SelectItemView.SelectPosition.RIGHT_BOTTOM);
		mSelectView4.setParams(CommicApplication.ScreenWidth / 2 - padding * 2,
				CommicApplication.ScreenHeight / 3 - padding, SelectItemView.SelectPosition.RIGHT_BOTTOM);

		mSelectView1.setListener(itemSelectListener);
		mSelectView2.setListener(itemSelectListener);
		mSelectView3.setListener(itemSelectListener);
		mSelectView4.setListener(itemSelectListener);
		mSelectView1.setSelectResource(R.drawable.select_green);
		mSelectView2.setSelectResource(R.drawable.select_green);
		mSelectView3.setSelectResource(R.drawable.select_green);
		mSelectView4.setSelectResource(R.drawable.select_green);

		// These indexes double as positions in FaceViewController's data array and must stay 0 to
		// 3 in this order.
		mSelectView1.setmId(0);
		mSelectView2.setmId(1);
		mSelectView3.setmId(2);
		mSelectView4.setmId(3);

		// Each 400x640 ARGB_8888 bitmap takes 400 * 640 * 4 = 1,024,000 bytes.
		mBitmap1 = Bitmap.createBitmap(400, 640, Bitmap.Config.ARGB_8888);
		mBitmap2 = Bitmap.createBitmap(400, 640, Bitmap.Config.ARGB_8888);
		mBitmap3 = Bitmap.createBitmap(400, 640, Bitmap.Config.ARGB_8888);
		mBitmap4 = Bitmap.createBitmap(400, 640, Bitmap.Config.ARGB_8888);

		Bitmap[] mm = new Bitmap[] { mBitmap1, mBitmap2, mBitmap3, mBitmap4 };

		// mm[i] and ids[i] must line up, since slot i renders into mm[i] and reports ids[i]; if
		// the controller holds no feature map, it returns at once and the slots keep their initial
		// content.
		FaceViewController.getInstance().generateAvatar(mHandler, mm,
				new int[] { R.id.face_selectView1, R.id.face_selectView2, R.id.face_selectView3, R.id.face_selectView4, });

		return rootView;
	}

	/**
	 * These lifecycle overrides only call the superclass.
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();

	}
}
