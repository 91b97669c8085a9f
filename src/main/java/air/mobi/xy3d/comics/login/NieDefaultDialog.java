/*
 * Shows a dialog in which the user picks male or female, then starts character creation for that
 * choice. The constructor runs init, which loads the select_sex layout and its images and attaches
 * one click listener and one touch listener to both choice layouts. The isupdate flag starts false
 * and can be set with setUpdateTrue, and the click listener reads it to choose what to do. When it
 * is false, the click builds a player for account "-1" and starts creation with a sex code; when
 * it is true, it starts creation with three codes and leaves the account alone. init1 builds a
 * different layout with two text buttons on a resized window.
 */
package air.mobi.xy3d.comics.login;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.model.WeModelAccount;
import air.mobi.xy3d.comics.player.Player;
import air.mobi.xy3d.comics.player.WeAccountMgr;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.render.RenderMgr;
import air.mobi.xy3d.comics.transition.TransitionHelper;
import air.mobi.xy3d.comics.view.custom.BusyDialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class NieDefaultDialog extends Dialog {

	private ImageView mIntroImg;
	private ImageButton mBackButton;
	
	private static final String TAG = NieDefaultDialog.class.getSimpleName();
	private RelativeLayout mMaleLayout,mFemaleLayout,mTitleLayout;
	private TextView mCancleView,mConfirmView,mDialogTitle;
	private ImageButton mMaleButton,mFemaleButton;
	private TextView mMaleMask,mFemaleMask;
	/**
	 * Read only by clickListener, so setUpdateTrue must be called before the user taps a choice;
	 * init sets it to false during construction.
	 */
	private boolean isupdate;
	public NieDefaultDialog(Context context, int theme) {
		super(context, theme);
		init();
	}

	private void init() {
		setContentView(R.layout.select_sex);
		// Neither an outside touch nor back cancels the dialog, so it closes only when a choice
		// calls dismiss.
		setCanceledOnTouchOutside(false);
		setCancelable(false);
		mBackButton = (ImageButton) findViewById(R.id.backButton);
		mMaleLayout = (RelativeLayout) findViewById(R.id.boy_layout);
		mFemaleLayout = (RelativeLayout) findViewById(R.id.girl_layout);
		mTitleLayout = (RelativeLayout) findViewById(R.id.top_section);
		mMaleButton = (ImageButton) findViewById(R.id.sex_boy);
		mFemaleButton = (ImageButton) findViewById(R.id.sex_girl);
		mMaleMask = (TextView) findViewById(R.id.boy_mask);
		mFemaleMask = (TextView) findViewById(R.id.girl_mask);
		mIntroImg = (ImageView) findViewById(R.id.sex_intro_pic);
		
		Bitmap bmpMaleButton = ResourceUtil.getBitmapByDpi("ComicImgs/Login/male.png");
		Bitmap bmpFemaleButton = ResourceUtil.getBitmapByDpi("ComicImgs/Login/femal.png");
		Bitmap bmpIntro = ResourceUtil.getBitmapByDpi("ComicImgs/Login/tip.png");
		mMaleButton.setImageBitmap(bmpMaleButton);
		mFemaleButton.setImageBitmap(bmpFemaleButton);
		mIntroImg.setImageBitmap(bmpIntro);
		
		// Both layouts share one click and one touch listener, and each listener tells the two
		// apart by view id.
		mMaleLayout.setOnClickListener(clickListener);
		mFemaleLayout.setOnClickListener(clickListener);
		mMaleLayout.setOnTouchListener(touchListener);
		mFemaleLayout.setOnTouchListener(touchListener);
		
		isupdate = false;
	}
	
	public void setUpdateTrue() {
		isupdate = true;
	}
	
	private void init1() {
		setContentView(R.layout.dialog_update);
		setCanceledOnTouchOutside(false);
		setCancelable(true);
		// The window is sized from the current activity's display: on a 1080x1920 display the
		// height is (int)(1920*0.3)=576 and the width is (int)(1080*0.84)=907.
		WindowManager.LayoutParams params = this.getWindow().getAttributes();
		// 获得窗口的高度
		params.height = (int) (CommicApplication.getsCurrentActivity().getWindowManager().getDefaultDisplay().getHeight() * 0.3);
		// 获得窗口的宽度
		params.width = (int) (CommicApplication.getsCurrentActivity().getWindowManager().getDefaultDisplay().getWidth() * 0.84);
		this.getWindow().setAttributes(params);

		final int selectColor = getContext().getResources().getColor(R.color.theme_main1);
		
		mDialogTitle = (TextView) findViewById(R.id.update_title);
		mConfirmView = (TextView) findViewById(R.id.update_update);
		mCancleView = (TextView) findViewById(R.id.update_cancle);

		mDialogTitle.setText(CommicApplication.getContext().getResources().getString(R.string.nologin_nie_self));
		mCancleView.setText(CommicApplication.getContext().getResources().getString(R.string.yes) + "  ");
		mConfirmView.setText(CommicApplication.getContext().getResources().getString(R.string.nologin_guang_default_avatar));
		mCancleView.setGravity(Gravity.CENTER_HORIZONTAL);
		mConfirmView.setGravity(Gravity.LEFT);
		LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// One params object is shared by both text views, so they get the same wrap-content size
		// and px(5) right margin.
		mParams.rightMargin = RenderMgr.px(5);
		mConfirmView.setLayoutParams(mParams);
		mCancleView.setLayoutParams(mParams);

		// Text size is picked by an exact float match on CommicApplication.DP, and any other
		// density, such as 1.5, falls to px(12). setTextSize reads the value in sp units.
		if (CommicApplication.DP == 4.0f) {
			mDialogTitle.setTextSize(RenderMgr.px(5));
			mConfirmView.setTextSize(RenderMgr.px(5));
			mCancleView.setTextSize(RenderMgr.px(5));
		} else if (CommicApplication.DP == 3.0f) {
			mDialogTitle.setTextSize(RenderMgr.px(6));
			mConfirmView.setTextSize(RenderMgr.px(6));
			mCancleView.setTextSize(RenderMgr.px(6));
		} else if (CommicApplication.DP == 1.0f) {
			mDialogTitle.setTextSize(RenderMgr.px(15));
			mConfirmView.setTextSize(RenderMgr.px(15));
			mCancleView.setTextSize(RenderMgr.px(15));
		}else if (CommicApplication.DP == 2.0f) {
			mDialogTitle.setTextSize(RenderMgr.px(9));
			mConfirmView.setTextSize(RenderMgr.px(9));
			mCancleView.setTextSize(RenderMgr.px(9));
		}else {
			mDialogTitle.setTextSize(RenderMgr.px(12));
			mConfirmView.setTextSize(RenderMgr.px(12));
			mCancleView.setTextSize(RenderMgr.px(12));
		}
		
		// This step's text is recorded through addProcess only while the countdown timer runs.
		if(CommicApplication.isInCountDownTimer()){
			CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.is_nie_default));
		}

		// Both views are disabled first so that a second tap cannot run the flow again. The view
		// labelled "yes" then closes this dialog and shows the busy dialog before setting up the
		// player.
		mCancleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mConfirmView.setEnabled(false);
				mCancleView.setEnabled(false);
				mCancleView.setTextColor(selectColor);
				if(CommicApplication.isInCountDownTimer()){
					CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.click) + CommicApplication.getContext().getResources().getString(R.string.yes));
				}
				dismiss();
				BusyDialog.createDialog(CommicApplication.ScreenHeight - CommicApplication.LoginLayoutHeight).show();

				// Order matters here: the account id "-1" is stored before checkCreateAccount, and
				// the new player is made the editor player before its main and secondary players
				// are loaded.
				WePlayerMgr.getUserData().setCurrentAccountID("-1");
				WeModelAccount accounter = WeAccountMgr.getInst().checkCreateAccount("-1");
				Player mainPlayer = WePlayerMgr.createPlayer(accounter, true);
				WePlayerMgr.setEditorPlayer(mainPlayer);
				WePlayerMgr.loadMainSecPlayers(mainPlayer);

				// startCreate gets no sex code here, and the activity that is current after it is
				// called is then finished.
				TransitionHelper.startCreate();
				LogHelper.w(TAG, "startCreate() - finish() - 499");
				CommicApplication.getsCurrentActivity().finish();
			}
		});

		// Unlike the cancel view, this path only shows a loading dialog and dismisses; it starts
		// no creation and sets up no player.
		mConfirmView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mConfirmView.setEnabled(false);
				mCancleView.setEnabled(false);
				mConfirmView.setTextColor(selectColor);

				if(CommicApplication.isInCountDownTimer()){
					CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.click) + CommicApplication.getContext().getResources().getString(R.string.nologin_guang_default_avatar));
				}
				BusyDialog.createDialog().setText(R.string.dialog_loading).show();
				dismiss();
			}
		});
	}

	/**
	 * A press on a layout shows its mask on ACTION_DOWN and hides it on ACTION_UP. Other actions
	 * leave the mask as it is.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (v.getId() == R.id.boy_layout) {
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					mMaleMask.setVisibility(View.VISIBLE);
				} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					mMaleMask.setVisibility(View.INVISIBLE);
				}
			} else if (v.getId() == R.id.girl_layout) {
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					mFemaleMask.setVisibility(View.VISIBLE);
				} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					mFemaleMask.setVisibility(View.INVISIBLE);
				}
			}
			// Returning false leaves the event unconsumed, so the layout still gets its click and
			// clickListener runs.
			return false;
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Any view whose id is not backButton goes on to the selection flow.
			if (v.getId() != R.id.backButton) {
				if(CommicApplication.isInCountDownTimer()){
					CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.click) + CommicApplication.getContext().getResources().getString(R.string.yes));
				}
				BusyDialog.createDialog(CommicApplication.ScreenHeight - CommicApplication.LoginLayoutHeight).show();
				
				// With isupdate false, the default account "-1" and its player are set up in the
				// same order as in init1 before creation starts.
				if(!isupdate){
					WePlayerMgr.getUserData().setCurrentAccountID("-1");
					WeModelAccount accounter = WeAccountMgr.getInst().checkCreateAccount("-1");
					Player mainPlayer = WePlayerMgr.createPlayer(accounter, true);
					WePlayerMgr.setEditorPlayer(mainPlayer);
					WePlayerMgr.loadMainSecPlayers(mainPlayer);
					// The boy layout passes 1 and the girl layout passes 2. Any other id starts
					// nothing but still reaches dismiss.
					if(v.getId()==R.id.boy_layout){
						TransitionHelper.startCreate(1);
					}else if(v.getId()==R.id.girl_layout){
						TransitionHelper.startCreate(2);
					}
				}else{
					// In update mode the sex code is the third argument after 7 and 2, and no
					// account or player is created.
					if(v.getId()==R.id.boy_layout){	
						TransitionHelper.startCreate(7, 2, 1);
					}else if(v.getId()==R.id.girl_layout){
						TransitionHelper.startCreate(7, 2, 2);
					}
				}
				
				// The dialog is dismissed after creation has been started.
				dismiss();
			}
		}
	};

	/**
	 * The empty body means back presses do nothing while the dialog is shown.
	 */
	@Override
	public void onBackPressed() {
		
	}
}
