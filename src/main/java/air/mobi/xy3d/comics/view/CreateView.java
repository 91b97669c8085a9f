/*
 * Binds the widgets of the avatar-creation screen from a supplied root view, routes their clicks,
 * redraws the user's avatar and runs the share flow for the user's portrait. The constructor calls
 * init once to look up the widgets, load the button bitmaps, register this object as their click
 * listener and show the rounded user icon. Each click first records itself in CommicApplication's
 * process list while a countdown timer runs, then starts a transition, posts an event or shares
 * the portrait. Sharing either uploads the stored icon file and shares the returned link, or first
 * has RenderMgr export the icon and then passes that file to ShareWrapper. onResume binds the
 * image view to the shared AvatarMgr and draws, and updateImageView later redraws into that same
 * view.
 */
package air.mobi.xy3d.comics.view;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.api.WeServerAPI;
import air.mobi.xy3d.comics.bitmapmanager.BitmapManager;
import air.mobi.xy3d.comics.create.view.CreateImageView;
import air.mobi.xy3d.comics.create.view.controller.AvatarDataMgr;
import air.mobi.xy3d.comics.create.view.controller.AvatarMgr;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.SnsEventMsg;
import air.mobi.xy3d.comics.helper.FileHelper;
import air.mobi.xy3d.comics.helper.ToastUtil;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.render.IRenderComicCallBack;
import air.mobi.xy3d.comics.render.RenderMgr;
import air.mobi.xy3d.comics.sns.ShareWrapper;
import air.mobi.xy3d.comics.sns.SnsMgr;
import air.mobi.xy3d.comics.transition.TransitionHelper;
import air.mobi.xy3d.comics.util.LoadingDialog;
import air.mobi.xy3d.comics.view.custom.ColorFilterButton;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("NewApi")
public class CreateView implements View.OnClickListener {
	private static final String TAG = CreateView.class.getSimpleName();

	private View view;

	private TextView createName;
	private ImageView iconImageView;
	private ImageView iconView;
	private ColorFilterButton mChangeFace;
	private ColorFilterButton mChangeCloth;
	private ColorFilterButton mEditFriendsButton;

	private CreateImageView imageView;
	private Button changeIconButton;
	private Button shareIconButton;
	private ProgressBar progressBar;

	private LinearLayout mChangeIconLayout;

	/**
	 * Ticket returned by LoadingDialog.show, kept on the instance so the asynchronous upload
	 * callbacks can dismiss the same dialog; starting a second share before the first ends
	 * replaces it with the newer ticket.
	 */
	private int mLoadingDialogTicket;

	public CreateView(View view) {
		this.view = view;
		init();
	}

	private void init() {

		mChangeIconLayout = (LinearLayout) view
				.findViewById(R.id.changePortraitLayout);
		mChangeFace = (ColorFilterButton) view
				.findViewById(R.id.create_btn_change_face);
		mChangeCloth = (ColorFilterButton) view
				.findViewById(R.id.create_btn_change_cloth);
		mEditFriendsButton = (ColorFilterButton) view
				.findViewById(R.id.create_btn_editfriends);

		mChangeFace.setImageBitmap(ResourceUtil
				.getBitmapByDpi("ComicImgs/editAvatar/editface3.1.png"));
		mChangeCloth
				.setImageBitmap(ResourceUtil
						.getBitmapByDpi("ComicImgs/editAvatar/icon_editcloth3.1.png"));
		mEditFriendsButton
				.setImageBitmap(ResourceUtil
						.getBitmapByDpi("ComicImgs/editAvatar/editfriends.png"));

		mChangeFace.setOnClickListener(this);
		mChangeCloth.setOnClickListener(this);
		mEditFriendsButton.setOnClickListener(this);

		createName = (TextView) view.findViewById(R.id.create_tv_name);
		imageView = (CreateImageView) view.findViewById(R.id.create_iamge);
		progressBar = (ProgressBar) view.findViewById(R.id.create_progressBar);
		// AvatarMgr is a singleton, so the progress bar it drives belongs to whichever CreateView
		// was built last.
		AvatarMgr.getInstance().setProgressBar(progressBar);

		iconView = (ImageView) view.findViewById(R.id.create_iconImage);
		iconImageView = (ImageView) view.findViewById(R.id.create_icon);
		// The icon is displayed and clicked through iconImageView, while iconView starts out
		// invisible.
		iconView.setVisibility(View.INVISIBLE);
		iconImageView.setOnClickListener(this);

		shareIconButton = (Button) view.findViewById(R.id.create_btn_portrait_share);
		shareIconButton.setOnClickListener(this);
		changeIconButton = (Button) view
				.findViewById(R.id.create_btn_portrait_confirm);
		changeIconButton.setTypeface(ResourceUtil.getTypeface());
		changeIconButton.setOnClickListener(this);

		// Both the player and its icon path must be present before the rounded bitmap is built; if
		// either is missing, or the bitmap comes back null, the image from the layout stays.
		if (WePlayerMgr.getUserPlayer() != null
				&& WePlayerMgr.getUserPlayer().getUserIconPath() != null) {
			Bitmap userIcon = FileHelper.getInstance().getRoundCornerUserIconBitmap(WePlayerMgr.getUserPlayer());
			if (userIcon != null) {
				iconImageView.setImageBitmap(userIcon);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.create_btn_change_face:
			if (CommicApplication.isInCountDownTimer()) {
				CommicApplication.addProcess(CommicApplication.getContext()
						.getResources().getString(R.string.click)
						+ CommicApplication.getContext().getResources()
								.getString(R.string.change_face));
			}
			// The user's player becomes the editor player before the create screen opens, so that
			// screen works on the user's own avatar; the change-cloth branch does the same.
			WePlayerMgr.setEditorPlayer(WePlayerMgr.getUserPlayer());
			TransitionHelper.startCreate(4, 2);
			break;
		case R.id.create_btn_change_cloth:
			if (CommicApplication.isInCountDownTimer()) {
				CommicApplication.addProcess(CommicApplication.getContext()
						.getResources().getString(R.string.click)
						+ CommicApplication.getContext().getResources()
								.getString(R.string.change_cloth));
			}
			WePlayerMgr.setEditorPlayer(WePlayerMgr.getUserPlayer());
            TransitionHelper.startCreate(4, 3);
			break;
		case R.id.create_btn_editfriends:
			if (CommicApplication.isInCountDownTimer()) {
				CommicApplication.addProcess(CommicApplication.getContext()
						.getResources().getString(R.string.click)
						+ CommicApplication.getContext().getResources()
								.getString(R.string.create_friends));
			}
			// This branch navigates nowhere itself: it posts an EDIT_FRIENDS event with an empty
			// message, and whatever is subscribed on the default EventBus reacts to it.
			EventBus.getDefault().post(
					new SnsEventMsg(EventID.EDIT_FRIENDS, ""));
			break;
		// Tapping the icon and pressing the confirm button both open the change-portrait screen.
		case R.id.create_icon:
		case R.id.create_btn_portrait_confirm:
			if (CommicApplication.isInCountDownTimer()) {
				CommicApplication.addProcess(CommicApplication.getContext()
						.getResources().getString(R.string.click)
						+ CommicApplication.getContext().getResources()
								.getString(R.string.change_portrait));
			}
			TransitionHelper.startChangePortrait();
			break;
		case R.id.create_btn_portrait_share:
			if (CommicApplication.isInCountDownTimer()) {
				CommicApplication.addProcess(CommicApplication.getContext()
						.getResources().getString(R.string.click)
						+ shareIconButton.getText().toString());
			}
			// Sharing needs a user player with an icon path; without one the click is recorded but
			// nothing else happens.
			if (WePlayerMgr.getUserPlayer() != null
					&& WePlayerMgr.getUserPlayer().getUserIconPath() != null) {
				// 准备图片渲染
				Bitmap buffer = BitmapManager.getInstance().getReuseBitmap(
						BitmapManager.BITMAPTAG.ICON_BUFFER, 400, 400,
						Bitmap.Config.ARGB_8888);

				// The icon id picks the path: -1 shares the stored icon file as it is, and any
				// other value renders the icon through RenderMgr first.
				final int index = WePlayerMgr.getUserData().getIconId();
                final String comicID = WePlayerMgr.getUserPlayer().getAccountId();

				// 判断分享的头像是否需要执行渲染流程
				if (index == -1) {
					// 不需要渲染,显示分享菜单，分享操作结束
                    final String exdPath = FileHelper
                            .getInstance()
                            .getRealPath(WePlayerMgr.getUserPlayer().getUserIconPath());

					// isSharing keeps a second action sheet from opening while a share is already
					// running.
					if (!SnsMgr.inst().isSharing()) {
						SnsMgr.inst().showShareActionSheet(
								true,
								3,
                                new SnsMgr.shareActionSheetOnClickListener() {
									@Override
									public void onClick(final String type) {
                                        // Once a platform is chosen, a loading dialog is shown and
                                        // the stored icon file is uploaded with the account id as
                                        // comicid; the platform share starts only after the upload
                                        // responds.
                                        mLoadingDialogTicket = LoadingDialog.show(CommicApplication.getsCurrentActivity(),
                                                CommicApplication.getContext().getString(
                                                        R.string.sharing));
                                        HashMap<String, String> params = new HashMap<>();
                                        params.put("scenetype", "2");
                                        params.put("sharetype", "android");
                                        params.put("comicid", comicID);
                                        params.put("exttype", "png");
                                        params.put("from_popular", "1");
                                        WeServerAPI.uploadSharedComic(params, WePlayerMgr.getUserData().getToken(),
                                                        exdPath,
                                                        new Response.Listener<String[]>() {
                                                            @Override
                                                            public void onResponse(String[] result) {
																LoadingDialog.dismiss(mLoadingDialogTicket);
																// The second entry of the upload result is used as
																// the shared link, so the response must hold at
																// least two elements.
																String sharepath = result[1];
								                                SnsMgr.inst().shareWithType(
								                                    type,
								                                    null,
								                                    CommicApplication.getContext()
								                                            .getString(R.string.newmineportrait),
								                                    exdPath,
								                                    null,
								                                    sharepath,
								                                    -2,
								                                    true,
								                                    null,
                                                                    false
								                                    );
                                                            }
                                                        }, new Response.ErrorListener() {
                                                            @Override
                                                            public void onErrorResponse(VolleyError error) {
                                                                // On an upload error the dialog is dismissed and a
                                                                // toast is shown, and no platform share is
                                                                // attempted.
                                                                LoadingDialog.dismiss(mLoadingDialogTicket);
                                                                ToastUtil.showToast(CommicApplication.getsCurrentActivity(), R.string.share_failed);
	                                                        }
	                                                    }
                                                    ,mLoadingDialogTicket
                                                );

									}
								});
					}
				} else {
					// 需要渲染图片
					RenderMgr.getInstance().exportIcon(
							WePlayerMgr.getUserPlayer(), index,
							1, buffer,
							new IRenderComicCallBack() {
								// Of the three render callbacks only onExportComicComplete does
								// anything; the avatar and background callbacks are left empty.
								@Override
								public void onRenderComicAvatarComplete(
										boolean success) {
								}

								@Override
								public void onRenderComicAvatarBackgroundComplete(
										Bitmap bitmap) {
								}

								// The path of the exported image is what ShareWrapper uploads and
								// shares.
								@Override
								public void onExportComicComplete(
										final String path) {
									// 渲染完成,显示分享菜单,分享操作结束。

									if (!SnsMgr.inst().isSharing()) {
										SnsMgr.inst().showShareActionSheet(
												true,
												3,
												new SnsMgr.shareActionSheetOnClickListener() {
                                            @Override
                                            public void onClick(final String type) {
												mLoadingDialogTicket = LoadingDialog.show(CommicApplication.getsCurrentActivity(),
														CommicApplication.getContext().getString(R.string.sharing));
                                                HashMap<String, String> params = new HashMap<>();
                                                params.put("scenetype", "2");
                                                params.put("sharetype", "android");
                                                // In this path comicid is the icon id plus one, so
                                                // icon id 0 is sent as "1"; the request also carries
                                                // media_public.
                                                params.put("comicid", String.valueOf(index + 1));
                                                params.put("exttype", "png");
                                                params.put("from_popular", "1");
                                                params.put("media_public", "1");
                                                // ShareWrapper takes the upload parameters, the
                                                // exported file, a list holding just the chosen
                                                // platform and the dialog ticket, so it manages both
                                                // the upload and the share.
                                                ShareWrapper shareWrapper = new ShareWrapper();
                                                List<String> typeList = new ArrayList<>();
                                                typeList.add(type);
                                                shareWrapper.share
                                                        (
                                                                params,
                                                                path,
                                                                typeList,
                                                                null,
                                                                CommicApplication.getContext()
                                                                        .getString(R.string.newmineportrait),
                                                                -2,
                                                                true,
                                                                false,
                                                                mLoadingDialogTicket, false, false
                                                        );
                                            }
										});

									}

								}
							});
				}
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Reads the user player without a null check, so one must exist; this also binds imageView to
	 * AvatarMgr, which updateImageView depends on.
	 */
	public void onResume() {
		createName.setText(WePlayerMgr.getUserPlayer().getName());

		// Draw view
		AvatarMgr.getInstance().setView(imageView);
		AvatarDataMgr.getInstance().setAvatarData(
				FileHelper.getInstance().getUserAvarar(WePlayerMgr.getUserPlayer().getAccountId(), null));

		AvatarMgr.getInstance().draw(false, 19);
	}

	/**
	 * Refreshes the icon after it changes. The share button is made visible only when the icon id
	 * is 0 or more, and this method never hides it again.
	 */
	public void updateIcon() {

		if (WePlayerMgr.getUserPlayer() != null
				&& WePlayerMgr.getUserPlayer().getUserIconPath() != null) {
			Bitmap userIcon = FileHelper.getInstance().getRoundCornerUserIconBitmap(
					WePlayerMgr.getUserPlayer());
			if (userIcon != null) {
				iconImageView.setImageBitmap(userIcon);
			}
			if (WePlayerMgr.getUserData().getIconId() >= 0) {
				shareIconButton.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Reloads the user's avatar data and redraws into the view bound by onResume, without
	 * rebinding it.
	 */
	public void updateImageView() {
		AvatarDataMgr.getInstance().setAvatarData(
				FileHelper.getInstance().getUserAvarar(WePlayerMgr.getUserPlayer().getAccountId(), null));
		AvatarMgr.getInstance().draw(false, 19);
	}
}
