/*
 * Shows a three-column grid of avatar icons for choosing a new portrait. The host activity must
 * implement ActivityCallBack, and the fragment reports its tag on create. When the change button
 * is pressed after an icon is picked, it stores that position as the icon id in the user data and
 * calls exitAndSave before finishing.
 */
package air.mobi.xy3d.comics.portrait;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.bitmapmanager.BitmapManager;
import air.mobi.xy3d.comics.comics.ComicsMgr;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.view.adapter.CharacterGridAdapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;

public class GridFragment extends Fragment {

	public static final String TAG = GridFragment.class.getSimpleName();
	public static final String ICON_POSITION = "position";
	private ActivityCallBack	callBack;
	private GridView			gridView;
	private CharacterGridAdapter	adapter;

	@Override
	public void onAttach(Activity activity) {
		try {
			// A failed cast fails the attach with a message naming the activity, so a host that
			// lacks the callbacks is caught at once.
			callBack = (ActivityCallBack) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement ActivityCallBack");
		}
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogHelper.i(TAG, "onCreate");
		callBack.setFragmentTAG(TAG);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	    if (adapter != null) {
	        // Pending adapter work is cancelled and the grid detached, so neither outlives the
	        // destroyed view.
	        adapter.cancelOperations();
	        adapter = null;
	    }
        gridView.setAdapter(null);
        gridView = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_grid_change_avatar, container, false);
		gridView = (GridView) rootView.findViewById(R.id.grid_detail);
		Button changeAvatar = (Button) rootView.findViewById(R.id.btn_avatar_change);
		ImageButton changePorCancle = (ImageButton) rootView.findViewById(R.id.change_por_ib_cancel);
		Bitmap bmpClose = ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/back.png");
		changePorCancle.setImageBitmap(bmpClose);
		BitmapManager.getInstance().setBitmapTag(BitmapManager.BITMAPTAG.ICON_BUFFER);
		changeAvatar.setVisibility(View.VISIBLE);
		gridView.setNumColumns(3);
        int totalIconCount = ComicsMgr.getInstance().getTotalIconCount();
		// The adapter is sized by the total icon count and also serves as the item click listener,
		// so it tracks which position is selected.
		adapter = new CharacterGridAdapter(totalIconCount);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(adapter);
		adapter.notifyDataSetChanged();
		changePorCancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel closes the current activity without touching the user data.
				CommicApplication.getsCurrentActivity().finish();
			}
		});
		changeAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a selection the press is ignored. setIconId changes only the in-memory
				// user data, which reaches storage when saveUserData runs.
				if (adapter.isClicked()) {
					int clickedId = adapter.getSelectPosition();
					WePlayerMgr.getUserData().setIconId(clickedId);
					LogHelper.d(TAG, "changeAvatar click " + clickedId);
					callBack.exitAndSave();
					getActivity().finish();
				}
			}
		});

		// Turning off the drawing, scrolling and animation caches keeps the grid from holding
		// extra bitmap copies of its rows.
		gridView.setDrawingCacheEnabled(false);
		gridView.setScrollingCacheEnabled(false);
		gridView.setAnimationCacheEnabled(false);
		gridView.setAlwaysDrawnWithCacheEnabled(false);
		return rootView;
	}

	@Override
	public void onResume() {
		LogHelper.i(TAG, "onResume");
		super.onResume();
	}

}
