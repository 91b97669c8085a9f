/*
 * Offers four invite channels, "weixin", "qq", "weibo" and "mobile", each a row with its own icon
 * and a shared arrow image. The activity itself listens for clicks on every row and on the cancel
 * button, and it dispatches on the view id. The weixin and qq rows first ask SnsMgr whether that
 * share type is usable and show a toast instead when it is not. The weibo and mobile rows start
 * the invite screen directly, passing their channel name.
 */
package air.mobi.xy3d.comics;

import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.helper.ToastHelper;
import air.mobi.xy3d.comics.sns.SnsMgr;
import air.mobi.xy3d.comics.transition.TransitionHelper;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class FindFriendsActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = FindFriendsActivity.class.getSimpleName();
	private ImageView weixinInviteImageView;
	private ImageView qqInviteImageView;
	private ImageView weiboInviteImageView;
	private ImageView phoneInviteImageView;
	private ImageView weixinInviteNextImageView;
	private ImageView qqInviteNextImageView;
	private ImageView weiboInviteNextImageView;
	private ImageView phoneInviteNextImageView;
	private RelativeLayout weixinInviteLayout;
	private RelativeLayout qqInviteLayout;
	private RelativeLayout weiboInviteLayout;
	private RelativeLayout phoneInviteLayout;
	private ImageButton findFriCancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_friends);
		CommicApplication.setsCurrentActivity(this);
		initUI();
	}

	/**
	 * Looks up every view first, then loads the images, then attaches the listeners, so each field
	 * is set before it is used.
	 */
	private void initUI() {
		findFriCancel = (ImageButton) findViewById(R.id.find_fri_ib_cancel);
		weixinInviteLayout = (RelativeLayout) findViewById(R.id.weixin_invite_layout);
		qqInviteLayout = (RelativeLayout) findViewById(R.id.qq_invite_layout);
		weiboInviteLayout = (RelativeLayout) findViewById(R.id.weibo_invite_layout);
		phoneInviteLayout = (RelativeLayout) findViewById(R.id.phone_invite_layout);
		weixinInviteImageView = (ImageView) findViewById(R.id.weixin_invite_img);
		qqInviteImageView = (ImageView) findViewById(R.id.qq_invite_img);
		weiboInviteImageView = (ImageView) findViewById(R.id.weibo_invite_img);
		phoneInviteImageView = (ImageView) findViewById(R.id.phone_invite_img);
		weixinInviteNextImageView = (ImageView) findViewById(R.id.weixin_invite_next_img);
		qqInviteNextImageView = (ImageView) findViewById(R.id.qq_invite_next_img);
		weiboInviteNextImageView = (ImageView) findViewById(R.id.weibo_invite_next_img);
		phoneInviteNextImageView = (ImageView) findViewById(R.id.phone_invite_next_img);

		findFriCancel.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/back.png"));
		weixinInviteImageView.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/share3.1/weixin.png"));
		qqInviteImageView.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/share3.1/qq.png"));
		weiboInviteImageView.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/share3.1/weibo.png"));
		phoneInviteImageView.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/share3.1/mobile.png"));
		// One bitmap is loaded once and set on all four arrow views.
		Bitmap bitmap = ResourceUtil.getBitmapByDpi("ComicImgs/setting/go.png");
		weixinInviteNextImageView.setImageBitmap(bitmap);
		qqInviteNextImageView.setImageBitmap(bitmap);
		weiboInviteNextImageView.setImageBitmap(bitmap);
		phoneInviteNextImageView.setImageBitmap(bitmap);
		
		// Only the four row layouts and the cancel button get listeners; the icon and arrow views
		// get none.
		findFriCancel.setOnClickListener(this);
		weixinInviteLayout.setOnClickListener(this);
		qqInviteLayout.setOnClickListener(this);
		weiboInviteLayout.setOnClickListener(this);
		phoneInviteLayout.setOnClickListener(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.find_fri_ib_cancel:
			// The on-screen cancel button takes the same path as the hardware back key.
			onBackPressed();
			break;
		case R.id.weixin_invite_layout:
			// The check uses the share type "weixinsession", while the invite screen is started
			// with "weixin".
			if (SnsMgr.inst().shareTypeIsValid("weixinsession")) {
				TransitionHelper.startInviteFriends("weixin");
			} else {
				ToastHelper.makeText(
						CommicApplication.getContext(),
						CommicApplication.getContext().getResources()
								.getString(R.string.unWeChat), 1000).show();
			}
			break;
		case R.id.qq_invite_layout:

			// The qq row checks and launches with the same string, "qq".
			if (SnsMgr.inst().shareTypeIsValid("qq")) {
				TransitionHelper.startInviteFriends("qq");
			} else {
				ToastHelper.makeText(
						CommicApplication.getContext(),
						CommicApplication.getContext().getResources()
								.getString(R.string.unQQ), 1000).show();
			}
			break;
		case R.id.weibo_invite_layout:
			// The weibo and mobile rows are not checked for availability before the invite screen
			// starts.
			TransitionHelper.startInviteFriends("weibo");
			break;
		case R.id.phone_invite_layout:
			TransitionHelper.startInviteFriends("mobile");
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

}
