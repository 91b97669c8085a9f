/*
 * Builds the tab strip from the TabItem list that ResourceUtil.getSteps fills once at
 * construction, filtered by step and by the current avatar body's sex. setState clears and
 * rebuilds the strip, then clicks the first tab. The shared click listener keeps one selected
 * TabItemView, ignores clicks on the already selected name, has CreateUIController fill the select
 * container, and redraws the avatar when the tab's step differs from ViewController.mStep. Both
 * containers are looked up in the activity current at construction.
 */
package air.mobi.xy3d.comics.create.view;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.create.view.controller.AvatarDataMgr;
import air.mobi.xy3d.comics.create.view.controller.AvatarMgr;
import air.mobi.xy3d.comics.create.view.controller.CreateState;
import air.mobi.xy3d.comics.create.view.controller.CreateUIController;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.create.view.controller.ViewController;
import air.mobi.xy3d.comics.create.view.data.TabItem;
import air.mobi.xy3d.comics.data.AvatarData;

import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class TabMgr implements CreaeteConstants {

	private static final String TAG = TabMgr.class.getSimpleName();

	private TabItemView mSelectView;

	private List<TabItem> mCurrentList = new ArrayList<TabItem>();

	private List<TabItem> list = new ArrayList<TabItem>();

	private TabItemView.TabItemClickListener tabItemClickListener = new TabItemView.TabItemClickListener() {

		@Override
		public void onClick(TabItemView view) {
			// While CreateState denies tab clicks, a click changes nothing at all, not even the
			// highlight.
			if (CreateState.getInstance().isTabClickPermission()) {
				if (mSelectView != null) {
					// Tabs are compared by name, ignoring case, so clicking the selected tab
					// returns early.
					if (view.getResource().getName().equalsIgnoreCase(mSelectView.getResource().getName())) {
						return;
					} else {
						mSelectView.setState(false);
					}
				}
				CreateState.getInstance().startGenerateItem();
				mSelectView = view;
				mSelectView.setState(true);

				CreateUIController.getInstance().performTabClick(mSelectContainer, view.getResource());

				// Only steps 2 and 3 change ViewController.mStep; any other differing step still
				// triggers the redraw but leaves mStep as it was.
				if (view.getResource().getStep() != ViewController.mStep.getIndex()) {

					if (view.getResource().getStep() == 2) {
						ViewController.mStep = ViewController.Step.Step2;
					} else if (view.getResource().getStep() == 3) {
						ViewController.mStep = ViewController.Step.Step3;
					}
					AvatarMgr.getInstance().draw(false, 19);

				}
			}
		}
	};

	private final LinearLayout mTabItemContainer;
	private final LinearLayout mSelectContainer;

	public TabMgr() {
		mTabItemContainer = (LinearLayout) CommicApplication.getsCurrentActivity().findViewById(R.id.tabItemLayout);
		mSelectContainer = (LinearLayout) CommicApplication.getsCurrentActivity().findViewById(R.id.selectItemLayout);
		initial();
	}

	private void initial() {
		ResourceUtil.getSteps(list);
	}

	public void setState(ViewController.Step mstep) {
		if (mstep != null) {
			mTabItemContainer.removeAllViews();
			mCurrentList.clear();
			// Reset so the first auto-click below is never taken as a re-click of a view from the
			// old strip.
			mSelectView = null;
			// Stays -1 when no body is loaded, so then only sex-0 tabs pass the filter.
			int sex = -1;
			AvatarData data = AvatarDataMgr.getInstance().getAvatarDataBuffer();
			if (data != null && data.getBody() != null) {
				sex = data.getBody().getSex();
			}
			// tabs with sex 0 apply to both sexes
			for (TabItem item : list) {
				// Step 1 items never appear here. Example: a tab with sex 2 shows only when the
				// body's sex is 2, while a sex-0 tab shows for any body.
				if (item.getStep() > 1 && ((item.getSex() == 0 || item.getSex() == sex))) {
					mCurrentList.add(item);
				}
			}

			// One params object is shared by every tab view in the strip.
			LinearLayout.LayoutParams tabitemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			for (int i = 0; i < mCurrentList.size(); i++) {
				TabItemView tabItemView = new TabItemView(CommicApplication.getContext());
				tabItemView.setOnClickListener(tabItemClickListener);
				tabItemView.setLayoutParams(tabitemParams);
				tabItemView.setResource(mCurrentList.get(i));
				mTabItemContainer.addView(tabItemView);

				if (i == 0) {
					// Selecting the first tab goes through the normal click path, so it obeys the
					// same permission check and may redraw the avatar.
					tabItemView.performClick();
				}
			}
		}
	}
}
