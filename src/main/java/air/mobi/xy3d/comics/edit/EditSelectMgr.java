/*
 * Singleton that drives the comic editor around one Comic. setComic builds one EditPlayerContext
 * per avatar. The grids built by setView and the select items added through the handler send taps
 * into those contexts, into WePlayerMgr and into the EditImageView. exportComic renders the comic
 * through RenderMgr, and the IRenderComicCallBack methods then build the upload parameters and
 * hand them to ShareWrapper. A ten-second timer started with each export shows a share-failed
 * toast unless a render callback sets exportFlag first. The views must be injected with the
 * setters before setView, addView or an in-editor export touch them, and release clears the
 * contexts and drops the singleton.
 */
package air.mobi.xy3d.comics.edit;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.comics.ComicsMgr;
import air.mobi.xy3d.comics.create.view.SelectItemView;
import air.mobi.xy3d.comics.create.view.data.ISelectItem;
import air.mobi.xy3d.comics.data.Comic;
import air.mobi.xy3d.comics.helper.MultyScreenAdapter;
import air.mobi.xy3d.comics.helper.ToastHelper;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.player.Player;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.render.IRenderComicCallBack;
import air.mobi.xy3d.comics.render.RenderComicTask;
import air.mobi.xy3d.comics.render.RenderConst;
import air.mobi.xy3d.comics.render.RenderMgr;
import air.mobi.xy3d.comics.render.entity.RenderExportEntity;
import air.mobi.xy3d.comics.sns.ShareWrapper;
import air.mobi.xy3d.comics.sns.SnsMgr;
import air.mobi.xy3d.comics.view.adapter.EditGridAdapter;
import air.mobi.xy3d.comics.view.adapter.EmotionGridAdapter;
import air.mobi.xy3d.comics.view.custom.BusyDialog;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements IRenderComicCallBack so that RenderMgr.exportComic can report its results back to
 * this instance.
 */
public class EditSelectMgr implements EditConstants, IRenderComicCallBack {

	private static final String TAG = EditSelectMgr.class.getSimpleName();
	/**
	 * Indexed by avatar position. initEditorContext only ever appends to it and release is what
	 * clears it, so it can hold more entries than the current comic uses.
	 */
	public ArrayList<EditPlayerContext> playerContext;
	/**
	 * 获取到的漫画文件
	 */
	private Comic mComicData;
	/**
	 * 当前选中的角色
	 */
	public int mCurrentSelectedIndex;

	public String mComicTitle;
	/**
	 * Set by each exportComic call and read by onExportComicComplete, where it decides share-type
	 * bit 2.
	 */
	private boolean isShareLink = false;// 是否是外链
	public boolean isChangeTitle = true;
	public boolean isChangeBubble = false;

	/**
	 * 微信、微博、QQ空间等分享类型
	 */
	private List<String> shareTypeList;
	private String shareComicID;

	public void setContainer(LinearLayout container) {
		this.container = container;
	}

	public void setEditLayout(FrameLayout RightLayout) {
		this.selectLayout = RightLayout;
	}

	public void setEditView(EditImageView editImageView) {
		this.imageView = editImageView;
	}

	public void setCameraView(ImageView cameraView) {
		this.mCameraView = cameraView;
	}

	public String getmComicTitle() {
		return mComicTitle;
	}

	public void setmComicTitle(String mComicTitle) {
		this.mComicTitle = mComicTitle;
	}

	public List<String> getShareType() {
		return shareTypeList;
	}

	public void setShareType(List<String> shareType) {
		this.shareTypeList = shareType;
	}

	public String getShareComicID() {
		return shareComicID;
	}

	public void setShareComicID(String shareComicID) {
		this.shareComicID = shareComicID;
	}

	// 影响分享的参数
	private String mTag;
	/**
	 * The mapping is inverted when the upload is built: false sends media_public=1 plus any
	 * interaction ids, and true sends media_public=0.
	 */
	private boolean mPublic;

	public String getmTag() {
		return mTag;
	}

	public void setmTag(String mTag) {
		this.mTag = mTag;
	}

	public boolean ismPublic() {
		return mPublic;
	}

	public void setmPublic(boolean mPublic) {
		this.mPublic = mPublic;
	}

	private LinearLayout container;
	private FrameLayout selectLayout;
	/**
	 * Holds the timeout from the latest dismissDialogTimer call; each new call cancels it first,
	 * so only one timeout is pending at a time.
	 */
	private Timer timer;

	private static EditSelectMgr instance;

	private EditSelectMgr() {
	}

	/**
	 * Lazily created under the class lock. Because release nulls the instance, the next call
	 * builds a manager with no views, comic or settings.
	 */
	public static synchronized EditSelectMgr getInstance() {
		if (instance == null) {
			instance = new EditSelectMgr();
		}
		return instance;
	}

	private GridView grid;

	/**
	 * Builds a new five-column grid on every call. Only the emotion and dialog button ids replace
	 * the container's contents; any other id leaves the container as it was and never attaches the
	 * grid. isClicked is stored whatever the id is.
	 */
	public void setView(int id, boolean isClicked) {
		this.isClicked = isClicked;
		this.grid = new GridView(container.getContext());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		grid.setLayoutParams(params);
		grid.setNumColumns(5);
		grid.setBackgroundColor(0xffffffff);
		grid.setSelector(new ColorDrawable(0x00000000));
		switch (id) {
		case R.id.edit_btn_emotion:
			container.removeAllViews();
			container.addView(grid);
			final EmotionGridAdapter emotionAdapter = new EmotionGridAdapter();
			grid.setAdapter(emotionAdapter);
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Tapping the cell that is already selected does nothing. Holder ids are
					// one-based, so cell id 1 gives emotion 0, while id 0 gives -1 and leaves the
					// avatar's emotion unchanged.
					if (emotionAdapter.getSelectID() != position) {
						((EmotionGridAdapter.CellViewHolder) view.getTag()).choseImg
								.setVisibility(View.VISIBLE);
						emotionAdapter.setSelectId(position);
						emotionAdapter.notifyDataSetChanged();
						int emotionId = ((EmotionGridAdapter.CellViewHolder) view
								.getTag()).id - 1;
						if (emotionId > -1) {
							// Marks only the currently selected avatar's context as needing a
							// redraw before refreshComic runs.
							playerContext.get(mCurrentSelectedIndex).playerEmotionId = emotionId;
							playerContext.get(mCurrentSelectedIndex).needRefresh = true;
							imageView.refreshComic();
						}
					}
				}
			});
			break;
		case R.id.edit_btn_dialog:
			container.removeAllViews();
			container.addView(grid);
			EditGridAdapter bubbleAdapter = new EditGridAdapter();
			grid.setAdapter(bubbleAdapter);
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Cell ids carry a prefix that picks the action: "bubble_3" adds bubble "3"
					// and "paster_5" adds paster "5". Ids with neither prefix are ignored.
					String editModelId = ((EditGridAdapter.CellViewHolder) view
							.getTag()).id;
					LogHelper.d("bubbleDraw", "id: " + editModelId);
					if (editModelId.startsWith("bubble_"))
						imageView.addBubble(editModelId.replace("bubble_", ""));
					else if (editModelId.startsWith("paster_"))
						imageView.addPaster(editModelId.replace("paster_", ""));
				}
			});
			break;
		}
	}

	/**
	 * 添加选择项
	 * 
	 * @param editSelectItem
	 */
	private void addView(EditSelectItem editSelectItem) {

		int paddingHeight = CommicApplication.getContext().getResources()
				.getDimensionPixelSize(
						R.dimen.activity_create_selectitem_margin_top)
				+ CommicApplication
						.getContext()
						.getResources()
						.getDimensionPixelSize(
								R.dimen.activity_create_selectitem_margin_bottom);
		// Item size is selectLayout's height minus a fixed margin. It is computed once and cached
		// in mSelectHeight, and items are square.
		while (mSelectHeight <= 0) {
			this.mSelectHeight = selectLayout.getHeight()
					- MultyScreenAdapter.CREATE_SELECTION_MARGIN_TYPE1;
		}

		mSelectWidth = mSelectHeight;
		SelectItemView selectItemView = new SelectItemView(
				CommicApplication.getContext());
		selectItemView.setListener(itemSelectListener);
		selectItemView.setResource(editSelectItem.getBitmap(), editSelectItem); // 设置图片资源

		selectItemView.setParams(mSelectWidth, mSelectHeight,
				SelectItemView.SelectPosition.RIGHT_BOTTOM);
		// Only the "changepeople" item is switched to multi-select.
		if (editSelectItem.getProperty().equalsIgnoreCase(
				"changepeople")) {
			selectItemView.setMultySelect(true);
		}
		if (!TextUtils.isEmpty(editSelectItem.getTitle())) {
			selectItemView
					.setText(editSelectItem.getTitle(), Color.BLACK, -1); // 设置字体属性
		}
		selectItemView.addTo(container, 0);
	}

	/**
	 * 处理选择
	 * 
	 * @param selectItem
	 */
	private void performItemSelect(ISelectItem selectItem) {
		// Only EditSelectItem values act. Edit type 3 changes who plays: "changepeople" swaps the
		// main and secondary players through a temporary; any other property is looked up as a
		// player id and placed in the slot of the current selection, and an unknown id changes
		// nothing. Type 2 adds bubble "7"; every other type is ignored.
		if (selectItem instanceof EditSelectItem) {
			EditSelectItem editSelectItem = (EditSelectItem) selectItem;
			String property = editSelectItem.getProperty();
			switch (editSelectItem.getEditType()) {
			case 3:
				if (property.equalsIgnoreCase("changepeople")) {
					Player temp = WePlayerMgr.getMainPlayer();
					WePlayerMgr.setMainPlayer(WePlayerMgr.getSecPlayer());
					WePlayerMgr.setSecPlayer(temp);
					
					imageView.refreshPlayer(false);
					imageView.refreshComic();
				} else {
					Player player = WePlayerMgr.findById(property);
					if (player != null) {
						if (mCurrentSelectedIndex == 0) {
							WePlayerMgr.setMainPlayer(player);
						} else {
							WePlayerMgr.setSecPlayer(player);
						}
						imageView.refreshPlayer(false);
						imageView.refreshComic();
					}
				}
				break;
			case 2:
				imageView.addBubble("7");
				break;
			default:
				break;
			}
		}
	}

	private int mSelectHeight = 0;
	private int mSelectWidth = 0;

	/**
	 * item选择的监听
	 */
	private SelectItemView.ItemSelectListener itemSelectListener = new SelectItemView.ItemSelectListener() {
		@Override
		public void onClick(int resid, final SelectItemView item) {
			// Shows the busy dialog and moves the selected state from the previous item to the
			// tapped one. It then posts the real work to the item view's queue, so
			// performItemSelect runs after this handler returns, and the dialog is dismissed when
			// that work ends.
			BusyDialog.createDialog().show();
			if (mSelectItemView != null) {
				mSelectItemView.setState(false);
			}
			mSelectItemView = item;
			mSelectItemView.setState(true);

			mSelectItemView.post(new Runnable() {

				@Override
				public void run() {
					performItemSelect(item.getSelectItem());
					BusyDialog.disappear();

				}
			});
		}

	};

	/**
	 * 设置Editor和右边选择栏图片的相关资源
	 * 
	 * @param comicData
	 *            漫画数据
	 * @param exportOnly
	 *            是否只是用来导出
	 */
	public void setComic(Comic comicData, boolean exportOnly) {
		// Must run before setCurrentPlayer, the emotion grid or an export, because they read
		// mComicData and playerContext.
		mComicData = comicData;
		initEditorContext(exportOnly);
	}

	/**
	 * 设置编辑数据
	 */
	private void initEditorContext(boolean exportOnly) {
		// Grows playerContext up to the avatar count; for example, one existing entry and two
		// avatars appends a context with index 1. Unless exportOnly is set, the first avatarNum
		// contexts are reset to no emotion, unselected and needing a refresh, and avatar 0 becomes
		// current. An export-only call keeps the existing emotion ids, so they still reach the
		// share parameters.
		if (playerContext == null || mComicData.getAvatarNum() > playerContext.size()) {
			if (playerContext == null) {
				playerContext = new ArrayList<EditPlayerContext>();
			}
			for (int i = playerContext.size(); i < mComicData.getAvatarNum(); ++i) {
				EditPlayerContext context = new EditPlayerContext();
				context.index = i;
				playerContext.add(context);
			}
		}
		if (!exportOnly) {
			for (int i = 0; i < mComicData.getAvatarNum(); ++i) {
				EditPlayerContext context = playerContext.get(i);
				context.index = i;
				context.dist = -1.f;
				context.isSelected = false;
				context.needRefresh = true;
				context.playerEmotionId = -1;

				if (mComicData.getMulti() != null && mComicData.getMulti().getSingleArr()[i].getBubblePosiTion() != null
						&& mComicData.getMulti().getSingleArr()[i].getBubblePosiTion().getTxt() != null) {
					mComicData.getMulti().getSingleArr()[i].getBubblePosiTion().getTxt();
				}
			}
			setCurrentPlayer(0);
		}
	}

	/**
	 * 设置当前可动态设置表情的人物
	 * 
	 * @param index
	 *            人物的索引
	 */
	public void setCurrentPlayer(int index) {
		// Out-of-range indexes are ignored. The old selection is cleared before the new one is
		// set, so passing the current index leaves it selected.
		if (index < playerContext.size()) {
			playerContext.get(mCurrentSelectedIndex).isSelected = false;
			playerContext.get(index).isSelected = true;
			mCurrentSelectedIndex = index;
		}

	}

	/**
	 * 将编辑器中的场景绘制为Bitmap
	 * 
	 * @return
	 */
	public Bitmap drawBitmap() {
		// Clears the view's selection, draws the editor at the export size, then scales the result
		// to a third of the screen width, keeping the aspect ratio. For example, a 1080-wide
		// screen and a 600x800 export give a 360x480 bitmap.
		Bitmap editorSnapForSlide = Bitmap.createBitmap(
				RenderConst.getkExportWidth(), RenderConst.getkExportHeight(),
				Bitmap.Config.ARGB_8888);
		imageView.cancelSelect();

		Canvas canvas = new Canvas(editorSnapForSlide);
		imageView.exportImage(canvas);

		int tmpSlideWidth = CommicApplication.ScreenWidth / 3;
		int tmpSlideHeight = (int) (tmpSlideWidth * ((float) editorSnapForSlide
				.getHeight() / editorSnapForSlide.getWidth()));
		return Bitmap.createScaledBitmap(editorSnapForSlide, tmpSlideWidth,
				tmpSlideHeight, true);
	}

	/**
	 * Runs on the main looper. Message 18 adds its obj as a select item, 17 shows the busy dialog
	 * and sets isBusy, and 19 hides the dialog and clears isBusy.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 18:
				addView((EditSelectItem) msg.obj);
				break;
			case 17:
				BusyDialog.createDialog().show();
				isBusy = true;
				break;
			case 19:
				BusyDialog.disappear();
				isBusy = false;
				break;
			}
		}
	};
	private ImageView mCameraView;
	private EditImageView imageView;
	/**
	 * Set when an in-editor export pauses RenderMgr. The export callback resumes RenderMgr once
	 * and clears this flag.
	 */
	private boolean renderMgrPaused;
	/**
	 * Cleared when an export starts and set by either render callback. The dismissDialogTimer
	 * timeout reports failure only while it is still false.
	 */
	private boolean exportFlag = false;
	public SelectItemView mSelectItemView;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * air.mobi.xy3d.comics.render.IRenderComicCallBack#onExportComicComplete
	 * (java.lang.String)
	 */
	@Override
	public void onExportComicComplete(String filepath) {
		// A non-negative comic type keeps its other bits, but bit 2 follows isShareLink: for
		// example, type 7 without a link becomes 5, and with a link stays 7. A negative type is
		// rebuilt from getCameraComic, with bit 2 added for a link and bit 4 added when
		// getSharetype is 1.
		exportFlag = true;
		if (renderMgrPaused) {
			renderMgrPaused = false;
			RenderMgr.getInstance().resume();
		}
		HashMap<String, String> shareParam = new HashMap<String, String>();
		int shareType = mComicData.getType();

		if (shareType >= 0) {
			shareType = shareType & (~2); // 默认不分享外链
			if (isShareLink) {
				shareType |= 2;
			}

		} else {

			shareType = 0;

			shareType |= mComicData.getCameraComic(); // 照相功能
			if (isShareLink) {
				shareType |= 2;
			}

			int shareToBlog = mComicData.getSharetype();
			if (shareToBlog == 1) {
				shareType |= 4;
			}
		}
		shareParam.put("type", shareType + "");

		// Actor 1 is always the main player and every later actor is the secondary player. A
		// missing context is appended so that get(i) finds an entry, and an emotion id is sent
		// only when one was chosen.
		for (int i = 0; i < mComicData.getAvatarNum(); ++i) {
			String actorIdKey = "actorid" + (i + 1);
			if (i == 0) {
				shareParam.put(actorIdKey, WePlayerMgr.getMainPlayer()
						.getAccountId());
			} else {
				shareParam.put(actorIdKey, WePlayerMgr.getSecPlayer()
						.getAccountId());
			}
			if (playerContext.size() == i) {
				EditPlayerContext context = new EditPlayerContext();
				context.index = i;
				playerContext.add(context);
			}
			EditPlayerContext playerRenderContext = playerContext.get(i);
			// 人物表情
			if (playerRenderContext.playerEmotionId > -1) {
				shareParam.put("emotionid" + (i + 1),
						playerRenderContext.playerEmotionId + "");
			}

		}
		if (mPublic == false) {
			shareParam.put("media_public", "1");
			// Holds a friend's account id only for a multi-avatar comic that pairs the user with a
			// friend; otherwise it is empty and interact_ids is left out.
			String interaction_ids = getInteractionUserId();
			if (interaction_ids != null && interaction_ids.length() > 0)
				shareParam.put("interact_ids", interaction_ids);
		} else
			shareParam.put("media_public", "0");
		// 设置标题和分享描述
		shareParam.put("fulltitle", mComicTitle == null ? "" : mComicTitle);
		shareParam.put("title",
				mComicData.getText() == null ? "" : mComicData.getText());

		shareParam.put("comicid", mComicData.getM_id() + "");
		shareParam.put("sharetype", "android");
		shareParam.put("scenetype", "1");
		shareParam.put("tags", mTag);
		shareParam.put("exttype", "png");
		shareParam.put("from_popular", "0");

		// Sends the first type entry, or the text "null" when the list or its first entry is
		// missing.
		shareParam
				.put("comictype",
						mComicData.getTypeList() == null ? "null"
								: (mComicData.getTypeList()[0] == null ? "null"
										: mComicData.getTypeList()[0]));
		final int finalType = shareType;
		ShareWrapper shareWrapper = new ShareWrapper();
		shareWrapper.share(shareParam, filepath,
				EditSelectMgr.this.getShareType(), shareComicID,
				mComicTitle == null ? "" : mComicTitle, finalType,
				false, isShareLink, 0, true, true);

	}

	@Override
	public void onRenderComicAvatarComplete(boolean finished) {
		// Sets exportFlag even on failure, so the pending timeout does not show a second toast. On
		// failure it also clears the upload state and shows share failed.
		exportFlag = true;
		if (!finished) {
			SnsMgr.inst().setUpload(false);
			ToastHelper
					.makeText(CommicApplication.getsCurrentActivity(),
							R.string.share_failed, 1000).show();
		}
	}

	@Override
	public void onRenderComicAvatarBackgroundComplete(Bitmap backgroudBitmap) {

	}

	/**
	 * 取得与当前用户有交互的好友id
	 * 
	 * @return
	 */
	private String getInteractionUserId() {
		// Returns the friend's account id only when the comic has more than one avatar and exactly
		// one of the main and secondary players is the user. Two users, two friends or a missing
		// player give an empty string.
		String interactionUserId = "";

		if (mComicData.getAvatarNum() > 1)// 多人
		{
			Player player1 = WePlayerMgr.getMainPlayer();
			Player player2 = WePlayerMgr.getSecPlayer();
			Player userOne = null;
			if (player1 != null & player2 != null) {
				boolean hasUser = false;
				boolean hasFr = false;
				if (player1.isUserPlayer()) {
					hasUser = true;
				} else {
					hasFr = true;
					userOne = player1;
				}
				if (player2.isUserPlayer()) {
					hasUser = true;
				} else {
					hasFr = true;
					userOne = player2;
				}
				if (hasFr && hasUser == true) {
					interactionUserId = userOne.getAccountId();
				}

			}
		}
		return interactionUserId;
	}

	/**
	 * Cancels any pending timeout and schedules a new one 10000 ms later. If no render callback
	 * has set exportFlag by then, it clears the upload state and shows a failure toast on the UI
	 * thread. The timer cancels itself after it fires.
	 */
	public void dismissDialogTimer() {

		if (timer != null) {

			timer.cancel();
			timer = null;

		}
		final Timer taskTimer = new Timer();
		timer = taskTimer;
		timer.schedule(new TimerTask() {

			@Override
			public void run() {

				if (!EditSelectMgr.this.exportFlag) {
					CommicApplication.getsCurrentActivity().runOnUiThread(
							new Runnable() {
								@Override
								public void run() {
									SnsMgr.inst().setUpload(false);
									ToastHelper
											.makeText(
													CommicApplication
															.getsCurrentActivity(),
													R.string.share_failed, 1000)
											.show();
								}
							});

				}
				taskTimer.cancel();
			}
		}, 10000);
	}

	/**
	 * 导出漫画
	 * 
	 * @param comic
	 * @param isInEditor
	 * @param title
	 * @param isShareLink
	 */
	public void exportComic(Comic comic, boolean isInEditor, String title,
			boolean isShareLink) {
		// exportFlag is reset first, so a flag left over from an earlier export cannot suppress
		// this export's timeout. In both paths the comic argument only sets the static comic key,
		// and mComicData is what gets exported.
		exportFlag = false;

		this.isShareLink = isShareLink;
		ComicsMgr.setStaticComic(ComicsMgr.getComicModelKey(comic));
		if (isInEditor) {
			// The bitmap is taller than the export size by RenderComicTask's extra height. The
			// editor draws into its top before the bitmap is handed to RenderMgr, and RenderMgr is
			// paused only after the export is queued.
			int exportheight = RenderComicTask.getExportHeight(null);
			Bitmap editorSnapForSlide = Bitmap.createBitmap(
					RenderConst.getkExportWidth(), RenderConst
							.getkExportHeight()
							+ exportheight, Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(editorSnapForSlide);
			imageView.exportImage(canvas);

			// 超过一定时间没有回调，则弹提示，失败
			dismissDialogTimer();
			RenderExportEntity renderExportResult = new RenderExportEntity();
			renderExportResult.setBitmap(editorSnapForSlide);
			RenderMgr.getInstance().exportComic(mComicData,
					renderExportResult, true, mComicTitle, this);
			renderMgrPaused = true;
			RenderMgr.getInstance().pause(false);
		} else {
			// Outside the editor, an undrawn bitmap of the same size is passed on and RenderMgr is
			// not paused, so the callback has nothing to resume.
			dismissDialogTimer();
			int exportheight = RenderComicTask.getExportHeight(null);
			Bitmap editorSnapForSlide = Bitmap.createBitmap(
					RenderConst.getkExportWidth(), RenderConst
							.getkExportHeight()
							+ exportheight, Bitmap.Config.ARGB_8888);

			RenderExportEntity renderExportResult = new RenderExportEntity();
			renderExportResult.setBitmap(editorSnapForSlide);
			RenderMgr.getInstance().exportComic(mComicData,
					renderExportResult, false, mComicTitle, this);
		}
	}

	/**
	 * Written by the main-thread handler and by setBusy; volatile makes each write visible to
	 * readers on other threads.
	 */
	private volatile boolean isBusy = false;

	public boolean isBusy() {
		return isBusy;
	}

	public void setBusy(boolean isBusy) {
		this.isBusy = isBusy;
	}

	/**
	 * Strips only the last extension: "a.b.png" gives "a.b". A name with no dot, an empty name or
	 * null is returned unchanged.
	 */
	private String getFileNameNoEx(String filename) {
		if ((filename != null) && (filename.length() > 0)) {
			int dot = filename.lastIndexOf('.');
			if ((dot > -1) && (dot < (filename.length()))) {
				return filename.substring(0, dot);
			}
		}
		return filename;
	}

	public boolean isClicked = true;

	public Comic getmComicData() {
		return mComicData;
	}

	public void setmComicData(Comic mComicData) {
		this.mComicData = mComicData;
	}

	/**
	 * 启动拍照界面的动画
	 */
	public void startCameraViewAnimation() {
		// Shows the camera view and fades it between full and 0.2 alpha in 500 ms steps, reversing
		// direction with no repeat limit.
		if (mCameraView != null) {
			mCameraView.setVisibility(View.VISIBLE);
			AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0.2f);
			alphaAnimation.setRepeatCount(Animation.INFINITE);
			alphaAnimation.setDuration(500);
			alphaAnimation.setRepeatMode(Animation.REVERSE);
			mCameraView.startAnimation(alphaAnimation);
		}
	}

	private String shareType;

	/**
	 * Clears the contexts and drops the singleton, so the next getInstance starts with no views,
	 * comic or settings.
	 */
	public void release() {
		if (playerContext!=null) {
			for (EditPlayerContext context:playerContext) {
			}
			playerContext.clear();
		}
		if (instance != null) {
			instance = null;
		}
	}
}
