/*
 * Shows the friends of the current user for one social type ("mobile", "qq", "weibo" or "weixin")
 * and lets them log in, bind that account, or send invitations. onCreate wires the views and
 * registers on EventBus. setupUI then picks a type from the login state, and setupUIByType picks
 * one from the "type" extra; both go through setupSelectButtonAction, which switches panels
 * depending on whether the player is local or holds the type in its sns or bind maps.
 * reloadDataByType fills the adapter from friendsCache or from SnsMgr.getNoFaceFriends. The bind
 * button sets authorizeEvent before authorizing, and the matching authorize event then binds
 * through BindConcrete, after which BIND_SUCCESS forces the panels to be redrawn.
 */
package air.mobi.xy3d.comics;

import air.mobi.xy3d.comics.bind.BindConcrete;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.EventMsg;
import air.mobi.xy3d.comics.event.PlayerEventMsg;
import air.mobi.xy3d.comics.event.SnsEventMsg;
import air.mobi.xy3d.comics.helper.ToastHelper;
import air.mobi.xy3d.comics.helper.ToastUtil;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.player.Player;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.sns.SnsMgr;
import air.mobi.xy3d.comics.sns.SnsPlatforms;
import air.mobi.xy3d.comics.transition.TransitionHelper;
import air.mobi.xy3d.comics.view.adapter.FindFriendsListViewAdapter;
import air.mobi.xy3d.comics.view.custom.BusyDialog;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.greenrobot.event.EventBus;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InviteFriendsActivity extends BaseActivity implements
		View.OnClickListener {

	private static final String TAG = FindFriendsActivity.class.getSimpleName();

	private int currentIndicatorLeft = 0;

	private TextView inviteFriendsTextView;

	private PullToRefreshListView listView;
	private Button loginorbindBtn;
	private TextView tipTextView;
	private TextView findNophoneFriendsTextView;
	private LinearLayout linearLayout;
	private ImageButton inviteqqBtn;
	private LinearLayout inviteqqLinearLayout;
	//微信邀请
	private ImageButton inviteweixinBtn;
	private LinearLayout inviteWeixinLinearLayout;
	private FindFriendsListViewAdapter adapter;
	/**
	 * The social type being shown, or null before the first selection; setupSelectButtonAction
	 * compares against it to skip redrawing a type that is already on screen.
	 */
	private String currentType = null;

	/**
	 * Friend lists keyed by social type, created on the first reloadDataByType call. An entry is
	 * written only when a fetch returns at least one user, so an empty result is fetched again
	 * next time.
	 */
	private Map<String, List<Map<String, String>>> friendsCache;
	private BindConcrete bindConcrete;
	private ImageButton inviteFriCancel;
	// 快速回到好友界面
	private boolean quittofriendsview = false;
	/**
	 * Set just before an authorization starts from the bind button. It gates
	 * onEventMainThread(SnsEventMsg) so that only authorizations this screen asked for lead to a
	 * bind. It is cleared before binding, so a repeated success event binds only once.
	 */
	private boolean authorizeEvent = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_friends);
		// Later callbacks reach the UI thread through getsCurrentActivity().runOnUiThread, so this
		// activity registers itself here.
		CommicApplication.setsCurrentActivity(this);
		inviteFriendsTextView = (TextView) findViewById(R.id.invite_friends_text);
		listView = (PullToRefreshListView) findViewById(R.id.view_find_friends_listview);
		loginorbindBtn = (Button) findViewById(R.id.view_find_friends_imagebutton_login_or_bind);
		tipTextView = (TextView) findViewById(R.id.view_find_friends_textview_tip);
		findNophoneFriendsTextView = (TextView) findViewById(R.id.view_find_nophone_friends);

		linearLayout = (LinearLayout) findViewById(R.id.view_find_friends_linearlayout_button);
		inviteqqBtn = (ImageButton) findViewById(R.id.view_find_friends_button_inviteqq);
		inviteqqLinearLayout = (LinearLayout) findViewById(R.id.view_find_friends_linearlayout_inviteqq_button);
		inviteFriCancel = (ImageButton) findViewById(R.id.invite_fri_ib_cancel);
		inviteweixinBtn = (ImageButton) findViewById(R.id.view_find_friends_button_invite_weixin);
		inviteWeixinLinearLayout = (LinearLayout) findViewById(R.id.view_find_friends_linearlayout_invite_Wexin_button);

		Bitmap invitImage = ResourceUtil
				.getBitmapByDpi("ComicImgs/editAvatar/empty-friends.png");
		inviteqqBtn.setImageBitmap(invitImage);
		inviteweixinBtn.setImageBitmap(invitImage);
		Bitmap cancelImage = ResourceUtil
				.getBitmapByDpi("ComicImgs/else3.1/back.png");
		inviteFriCancel.setImageBitmap(cancelImage);
		bindConcrete = new BindConcrete();
		inviteFriCancel.setOnClickListener(this);
		// Pull-to-refresh always refetches "weibo" with force=true. setupListview enables pulling
		// only for weibo, so other types never reach this listener.
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				reloadDataByType("weibo", true, null, null);
			}
		});
		listView.getLoadingLayoutProxy().setPullLabel(
				CommicApplication.getContext().getResources()
						.getString(R.string.pull_from_end_refresh));
		// Makes the onEventMainThread methods below receive bus events; onDestroy unregisters.
		EventBus.getDefault().register(this);
		inviteqqBtn.setOnClickListener(this);
		// 微信邀请
		inviteweixinBtn.setOnClickListener(this);

		// setupUI selects a type from the login state first. setupUIByType then selects the
		// requested type, and because selection is skipped when the type is unchanged, it only
		// redraws when the two differ. Example: logged in through "weibo" with extra "qq" gives a
		// weibo selection followed by a qq redraw. The intent must carry a "type" extra, since
		// setupUIByType calls equals on it.
		setupUI();
		Bundle bundle = getIntent().getExtras();
		String type = bundle.getString("type");
		setupUIByType(type);
	}

	/**
	 * For each known type, this records a click entry while the countdown timer runs, sets the
	 * hint for friends without phones, and selects the type without force. An unrecognised type
	 * changes nothing.
	 */
	private void setupUIByType(String type) {
		if (type.equals("mobile")) {
			if (CommicApplication.isInCountDownTimer()) {
				CommicApplication.addProcess(CommicApplication.getContext()
						.getResources().getString(R.string.click)
						+ CommicApplication.getContext().getResources()
								.getString(R.string.mobile));
			}
			if (SnsMgr.inst().getHas_prompt_mobile_contact()) {

				findNophoneFriendsTextView.setText(CommicApplication
						.getContext().getResources()
						.getString(R.string.get_phone_contact_failed));
				findNophoneFriendsTextView.setText(CommicApplication
						.getContext().getResources()
						.getString(R.string.get_phone_contact_list));

			} else {
				// Without a previous contact prompt, the hint shows only while the phone-contact
				// flag is false.
				if (SnsMgr.inst().getGetPhoneContactFlag()) {

					findNophoneFriendsTextView.setVisibility(View.INVISIBLE);

				} else {
					findNophoneFriendsTextView.setVisibility(View.VISIBLE);
				}

			}

			setupSelectButtonAction("mobile", false);
		} else if (type.equals("qq")) {
			findNophoneFriendsTextView.setVisibility(View.INVISIBLE);
			if (CommicApplication.isInCountDownTimer()) {
				CommicApplication.addProcess(CommicApplication.getContext()
						.getResources().getString(R.string.click)
						+ CommicApplication.getContext().getResources()
								.getString(R.string.qq));
			}
			setupSelectButtonAction("qq", false);
		} else if (type.equals("weibo")) {
			findNophoneFriendsTextView.setVisibility(View.INVISIBLE);
			if (CommicApplication.isInCountDownTimer()) {
				CommicApplication.addProcess(CommicApplication.getContext()
						.getResources().getString(R.string.click)
						+ CommicApplication.getContext().getResources()
								.getString(R.string.weibo));
			}
			setupSelectButtonAction("weibo", false);
		} else if (type.equals("weixin")) {
			findNophoneFriendsTextView.setVisibility(View.INVISIBLE);
			if (CommicApplication.isInCountDownTimer()) {
				CommicApplication.addProcess(CommicApplication.getContext()
						.getResources().getString(R.string.click)
						+ CommicApplication.getContext().getResources()
								.getString(R.string.weixin));
			}
			setupSelectButtonAction("weixin", false);
		}
	}

	/**
	 * A logged-in player whose sns or bind map holds the current type gets that type reloaded
	 * without force, so an existing cache entry is shown again instead of being fetched. If no
	 * type was ever selected, the whole UI is rebuilt.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (quittofriendsview) {
			quittofriendsview = false;
			finish();
		} else if (null != currentType) {
			Player player = WePlayerMgr.getUserPlayer();
			if (!player.isLocal()) {
				if (player.getM_sns().containsKey(currentType)
						|| player.getM_bind().containsKey(currentType)) {
					reloadDataByType(currentType, false, null, null);
				}
			}
		} else {
			setupUI();
		}

	}

	/**
	 * Unregistering here pairs with the registration in onCreate, so no bus events reach a
	 * destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		LogHelper.w(TAG, "onDestroy");
		SnsMgr.inst().resetNoFacePage();
		EventBus.getDefault().unregister(this);
		TransitionHelper.pop();
		super.onDestroy();
	}

	private void setupUI() {
		setupLoginStateUI();
		loginorbindBtn.setOnClickListener(this);
	}

	/**
	 * A local player always gets the login panel with "mobile" selected. Otherwise a new empty
	 * adapter is created and the login SNS type is selected and attached to the list.
	 */
	private void setupLoginStateUI() {
		if (WePlayerMgr.getUserPlayer().isLocal()) {
			linearLayout.setVisibility(View.VISIBLE);
			inviteqqLinearLayout.setVisibility(View.GONE);
			inviteWeixinLinearLayout.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			this.setupSelectButtonAction("mobile", false);
		} else {
			// This must come before setupSelectButtonAction, because that call can reach
			// reloadDataByType, which uses the adapter without a null check.
			adapter = new FindFriendsListViewAdapter();
			this.setupSelectButtonAction(
					WePlayerMgr.getUserData().getLoginSNSString(), false);
			currentType = WePlayerMgr.getUserData().getLoginSNSString();

			if (currentType.equalsIgnoreCase("mobile")) {
				findNophoneFriendsTextView.setText(CommicApplication
						.getContext().getResources()
						.getString(R.string.get_phone_contact_list));
			} else {
				findNophoneFriendsTextView.setVisibility(View.INVISIBLE);
			}

			// This check runs after the type-specific setup above, so a previous contact prompt
			// overrides the hint text for every login type.
			if (SnsMgr.inst().getHas_prompt_mobile_contact()) {
				findNophoneFriendsTextView.setText(CommicApplication
						.getContext().getResources()
						.getString(R.string.get_phone_contact_list));
			} else {
				if (SnsMgr.inst().getGetPhoneContactFlag()) {
					findNophoneFriendsTextView.setVisibility(View.INVISIBLE);
				}

			}

			// Sets the pull mode for currentType before the adapter is attached.
			this.setupListview();

			listView.setAdapter(adapter);
		}
	}

	/**
	 * Builds the tip from the platform's bind label followed by invite_more_friends with "%s"
	 * replaced by the platform name, then shows the button panel in place of the list. If state
	 * equals the login string, it is put in front of the tip and on the button. Example: state
	 * login with "qq" gives "<login>. <bind_qq><invite text>". loginorbindButtonAction later reads
	 * that prefix from the tip to choose the login path.
	 */
	private void setupStateForSnstype(String state, String snstype) {
		inviteFriendsTextView.setText(R.string.settings_login_request);
		if (snstype.equals("qq")) {
			tipTextView
					.setText(CommicApplication.getContext().getString(
							R.string.bind_qq)
							+ CommicApplication
									.getContext()
									.getString(R.string.invite_more_friends)
									.replace(
											"%s",
											CommicApplication.getContext()
													.getString(R.string.qq)));
			loginorbindBtn.setText(R.string.bind_qq);
			linearLayout.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else if (snstype.equals("weibo")) {
			tipTextView
					.setText(CommicApplication.getContext().getString(
							R.string.bind_weibo)
							+ CommicApplication
									.getContext()
									.getString(R.string.invite_more_friends)
									.replace(
											"%s",
											CommicApplication.getContext()
													.getString(R.string.weibo)));
			loginorbindBtn.setText(R.string.bind_weibo);
			linearLayout.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else if (snstype.equals("mobile")) {
			tipTextView
					.setText(CommicApplication.getContext().getString(
							R.string.bind_mobile)
							+ CommicApplication
									.getContext()
									.getString(R.string.invite_more_friends)
									.replace(
											"%s",
											CommicApplication.getContext()
													.getString(R.string.mobile)));
			loginorbindBtn.setText(R.string.bind_mobile);
			linearLayout.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			findNophoneFriendsTextView.setVisibility(View.INVISIBLE);
		} else if (snstype.equals("weixin")) {
			tipTextView
			.setText(CommicApplication.getContext().getString(
					R.string.bind_weixin)
					+ CommicApplication
							.getContext()
							.getString(R.string.invite_more_friends)
							.replace(
									"%s",
									CommicApplication.getContext()
											.getString(R.string.weixin)));
	        loginorbindBtn.setText(R.string.bind_weixin);
	        linearLayout.setVisibility(View.VISIBLE);
	        listView.setVisibility(View.GONE);		}
		if (state.equals(CommicApplication.getContext().getString(R.string.login))) {
			tipTextView.setText(state + ". " + tipTextView.getText());
			loginorbindBtn.setText(state);
		}
	}

	/**
	 * Only weibo lists can be pulled from the end to refresh; every other type turns pulling off.
	 */
	private void setupListview() {
		if (currentType.equals("weibo")) {
			listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		} else {
			listView.setMode(PullToRefreshBase.Mode.DISABLED);
		}
	}

	/**
	 * Does nothing unless the type changes or force is true. Otherwise it first empties the
	 * adapter so the old list does not stay on screen, then stores the type. It shows one of three
	 * layouts: the login prompt for a local player, the list or invite panel when the type is
	 * logged in or bound, and the bind prompt otherwise.
	 */
	@SuppressLint("NewApi")
	private void setupSelectButtonAction(String snstype, boolean force) {
		if (this.currentType == null || !currentType.equals(snstype) || force) {
			if (adapter != null) {
				adapter.reloadData(null);
			}
			currentType = snstype;
			// 本地模式
			if (WePlayerMgr.getUserPlayer().isLocal()) {

				this.setupStateForSnstype(CommicApplication.getContext()
						.getString(R.string.login), snstype);

				// 登录状态
			} else {
				// 登录了需要绑定的类型（有可能未登录）
				if (WePlayerMgr.getUserPlayer().getM_sns().containsKey(snstype)
						|| WePlayerMgr.getUserPlayer().getM_bind()
								.containsKey(snstype)) {

					// QQ and Weixin show an invite button instead of fetching a list;
					// reloadDataByType also skips the fetch for these two types.
					if (snstype.equals("qq")) {
						linearLayout.setVisibility(View.GONE);
						inviteqqLinearLayout.setVisibility(View.VISIBLE);
						listView.setVisibility(View.VISIBLE);
						inviteWeixinLinearLayout.setVisibility(View.GONE);
					} else if (snstype.equals("weixin")) {
						linearLayout.setVisibility(View.GONE);
						inviteqqLinearLayout.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
						inviteWeixinLinearLayout.setVisibility(View.VISIBLE);
					} else {
						linearLayout.setVisibility(View.GONE);
						inviteqqLinearLayout.setVisibility(View.GONE);
						inviteWeixinLinearLayout.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);

						// Only types other than qq and weixin fetch friends at this point, using
						// the cache when it has an entry.
						reloadDataByType(snstype, false, null, null);
					}
					this.setupListview();
					// 未登录也未绑定状态
				} else {
					// Passing the bind string instead of the login string means no login prefix is
					// added, so the button takes the bind path.
					this.setupStateForSnstype(CommicApplication.getContext()
							.getResources().getString(R.string.settings_bind),
							snstype);
					inviteqqLinearLayout.setVisibility(View.GONE);
					inviteWeixinLinearLayout.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.find_friends, menu);
		return true;
	}

	@Override
	public void onClick(View p_v) {
		switch (p_v.getId()) {
		case R.id.invite_fri_ib_cancel:
			finish();
			break;
		case R.id.view_find_friends_imagebutton_login_or_bind:
			// While the countdown timer runs, the click is recorded using the tip text currently
			// shown.
			if (CommicApplication.isInCountDownTimer()) {
				CommicApplication.addProcess(CommicApplication.getContext()
						.getResources().getString(R.string.click)
						+ tipTextView.getText().toString());
			}
			loginorbindButtonAction();
			break;
		// 邀请QQ好友点击 事件
		case R.id.view_find_friends_button_inviteqq:

			if (CommicApplication.isInCountDownTimer()) {
				CommicApplication.addProcess(CommicApplication.getContext()
						.getResources().getString(R.string.click)
						+ CommicApplication.getContext().getResources()
								.getString(R.string.view_find_friends_button_inviteqq));
			}
			SnsMgr.inst().inviteByType("qq");
			break;

		// 邀请微信好友点击 事件
		case R.id.view_find_friends_button_invite_weixin:
			if (CommicApplication.isInCountDownTimer()) {
				CommicApplication.addProcess(CommicApplication.getContext()
						.getResources().getString(R.string.click)
						+ CommicApplication.getContext().getResources()
								.getString(R.string.view_find_friends_button_inviteWeixin));
			}
			// The Weixin invite is sent with type "weixinsession", not "weixin".
			SnsMgr.inst().inviteByType("weixinsession");
			break;

		default:
			break;
		}
	}

	/**
	 * Chooses the action from the visible tip text. The login string is checked first, so a tip
	 * containing both login and bind restarts into login with the current type after clearing the
	 * activity stack. For the bind path, authorizeEvent is set before starting QQ, Weibo or Weixin
	 * SSO or the phone bind screen, so the success event is accepted. Text matching neither string
	 * does nothing.
	 */
	private void loginorbindButtonAction() {
		if (tipTextView
				.getText()
				.toString()
				.trim()
				.contains(
						CommicApplication.getContext()
								.getString(R.string.login))) {
			TransitionHelper.cleanActivityStack();
			TransitionHelper.startSplashAuToLogin(currentType);
		} else if (tipTextView
				.getText()
				.toString()
				.trim()
				.contains(
						CommicApplication.getContext()
								.getString(R.string.bind))) {
			authorizeEvent = true;
			if (currentType.equals("qq")) {
				SnsMgr.inst().SSOWithType(SnsPlatforms.QQ_ZONE);
			} else if (currentType.equals("weibo")) {
				SnsMgr.inst().SSOWithType(SnsPlatforms.SINA_WEIBO);
			} else if (currentType.equals("mobile")) {
				TransitionHelper.startPhoneBind();
			} else if (currentType.equals("weixin")) {
				SnsMgr.inst().SSOWithType(SnsPlatforms.WEI_XIN);
			}
		}
	}

	/**
	 * With a cache hit and no force, the cached list is shown and success runs synchronously.
	 * Otherwise non-weibo types start from an empty list, while weibo appends to any cached weibo
	 * list. Example: 20 cached weibo friends plus a fetch returning 10 gives 30 shown and cached.
	 * For qq and weixin nothing is fetched, and neither callback runs.
	 */
	private void reloadDataByType(final String type, boolean force,
			final SnsMgr.voidBlock success, final SnsMgr.voidBlock failed) {
		if (friendsCache == null) {
			friendsCache = new HashMap<String, List<Map<String, String>>>();
		}
		// The adapter must already exist here, because setType is called before any null check.
		adapter.setType(type);
		if (friendsCache.containsKey(type) && !force) {
			List<Map<String, String>> friendsArrayTemp = friendsCache.get(type);
			adapter.reloadData(friendsArrayTemp);
			if (success != null) {
				success.voidBlockMethod();
			}
		} else {
			final List<Map<String, String>> friendsArrayTemp;
			if (adapter != null && !type.equals("weibo")) {
				adapter.reloadData(null);
				friendsArrayTemp = new ArrayList<Map<String, String>>();
			} else {
				if (friendsCache.containsKey("weibo")) {
					friendsArrayTemp = friendsCache.get("weibo");
				} else {
					friendsArrayTemp = new ArrayList<Map<String, String>>();
				}
			}
			// 邀请qq 微信
			if (type.equals("qq") || type.equals("weixin")) {

			} else {

				// The busy dialog is cancelable, but cancelling only hides it; the request keeps
				// running.
				BusyDialog.createDialog().show();
				BusyDialog.createDialog().setCancelable(true);
				BusyDialog.createDialog().setOnCancelListener(
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								BusyDialog.disappear();
							}
						});
				// The last-updated timestamp is set only when the list is in pull mode, which
				// happens only for weibo.
				if (listView.getMode() == PullToRefreshBase.Mode.PULL_FROM_END) {

					String label = DateUtils.formatDateTime(
							getApplicationContext(),
							System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME
									| DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL);

					// Update the LastUpdatedLabel
					listView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				}
				SnsMgr.inst().getNoFaceFriends(type,
						new SnsMgr.nofaceFriendsBlock() {

							@Override
							public void failedBlock() {
								BusyDialog.disappear();
								if (failed != null) {
									failed.voidBlockMethod();
								}
							}

							@Override
							public void block(
									final Map<String, List<Map<String, String>>> returnData) {
								// The callback may arrive off the UI thread, so every view change
								// is posted through the current activity.
								CommicApplication.getsCurrentActivity()
										.runOnUiThread(new Runnable() {
											public void run() {
												listView.onRefreshComplete();
											}
										});

								// A non-empty result must hold a "noFaceUsers" list. A null or
								// empty map counts as failure, and for weibo that shows the
								// no-bilateral-friend toast.
								if (returnData != null && returnData.size() > 0) {

									List<Map<String, String>> users = returnData
											.get("noFaceUsers");
									if (type.equals("mobile")) {
										users = orderPhoneFriends(users);
									}
									// An empty user list is not cached, so the next call fetches
									// again.
									if (users.size() > 0) {
										friendsArrayTemp.addAll(users);
										friendsCache.put(type, friendsArrayTemp);
									}
									CommicApplication.getsCurrentActivity()
											.runOnUiThread(new Runnable() {

												public void run() {
													adapter.reloadData(friendsArrayTemp);
												}
											});
									if (success != null) {
										success.voidBlockMethod();
									}
								} else {
									if (type.equals("weibo")) {
										CommicApplication.getsCurrentActivity()
												.runOnUiThread(new Runnable() {

													@Override
													public void run() {
														ToastUtil
																.showToast(
																		CommicApplication
																				.getContext(),
																		R.string.FindFriendsActivity_no_bilateral_friend);

													}
												});

									}
									if (failed != null) {
										failed.voidBlockMethod();

									}
								}
								// The dialog is dismissed after both the success and failure
								// branches.
								BusyDialog.disappear();
							}
						});
			}
		}
	}

	/**
	 * Groups users by "name", keeping same-named users in their original order, then sorts the
	 * names with a Chinese-locale Collator. It rebuilds the list by taking one user per sorted
	 * name with remove(0). Example: [Wang a, Li b, Wang c] sorts as Li, Wang, Wang, giving b, a,
	 * c. Duplicate names are kept, and the output has the same size as the input.
	 */
	private List<Map<String, String>> orderPhoneFriends(
			List<Map<String, String>> sourceArray) {

		List<String> namesArray = new ArrayList<String>();
		Map<String, List<Map<String, String>>> nameAsKeyDic = new HashMap<String, List<Map<String, String>>>();
		for (Map<String, String> userDic : sourceArray) {
			namesArray.add(userDic.get("name"));
			if (!nameAsKeyDic.containsKey(userDic.get("name"))) {
				nameAsKeyDic.put(userDic.get("name"), new ArrayList<Map<String, String>>());
			}
			nameAsKeyDic.get(userDic.get("name")).add(userDic);
		}
		Comparator<Object> com = Collator.getInstance(Locale.CHINA);
		String[] orderedNamesArray = namesArray.toArray(new String[namesArray
				.size()]);
		Arrays.sort(orderedNamesArray, com);
		List<Map<String, String>> orderedUsersArray = new ArrayList<Map<String, String>>();
		for (String nameKey : orderedNamesArray) {
			orderedUsersArray.add(nameAsKeyDic.get(nameKey).remove(0));
		}
		return orderedUsersArray;
	}

	/**
	 * Mobile, QQ, Sina and Weixin authorize successes lead to a bind only while authorizeEvent is
	 * set.
	 */
	public void onEventMainThread(SnsEventMsg event) {
		if (authorizeEvent
				&& (event.id == EventID.AUTHORIZE_MOBILE_SUCCESS
						|| event.id == EventID.AUTHORIZE_QQ_SUCCESS
						|| event.id == EventID.AUTHORIZE_SINA_SUCCESS || event.id == EventID.AUTHORIZE_WEIXIN_SUCCESS)) {
			authorizeEvent = false;
			bindAction(event);
		}
	}

	/**
	 * A failed friends load only closes the busy dialog.
	 */
	public void onEventMainThread(PlayerEventMsg event) {
		if (event.id == EventID.LOAD_FRIENDS_FAIL) {
			BusyDialog.disappear();
		}
	}

	/**
	 * Shows a cancelable busy dialog, then binds the platform matching the authorize event. On
	 * success the callback toasts and reloads currentType without force, so an existing cache
	 * entry for that type is reused. On failure it closes the dialog and shows bind_failed for
	 * 1000 ms. Both callbacks post their work to the UI thread.
	 */
	private void bindAction(SnsEventMsg event) {
		final SnsMgr.voidBlock success = new SnsMgr.voidBlock() {

			@Override
			public void voidBlockMethod() {
				CommicApplication.getsCurrentActivity().runOnUiThread(
						new Runnable() {

							@Override
							public void run() {
								BusyDialog.disappear();
								ToastUtil.showToast(
										CommicApplication.getContext(),
										R.string.bind_success);
								reloadDataByType(currentType, false, null, null);
							}
						});

			}
		};
		final SnsMgr.voidBlock failed = new SnsMgr.voidBlock() {

			@Override
			public void voidBlockMethod() {
				CommicApplication.getsCurrentActivity().runOnUiThread(
						new Runnable() {

							@Override
							public void run() {
								BusyDialog.disappear();
								ToastHelper.makeText(
										CommicApplication.getContext(),
										CommicApplication.getContext()
												.getResources()
												.getString(R.string.bind_failed),
										1000L).show();
							}
						});

			}
		};

		BusyDialog.createDialog().show();
		BusyDialog.createDialog().setCancelable(true);
		BusyDialog.createDialog().setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						BusyDialog.disappear();
					}
				});

		if (event.id == EventID.AUTHORIZE_QQ_SUCCESS) {
			bindConcrete.bindByType(SnsPlatforms.QQ_ZONE, success, failed);
		} else if (event.id == EventID.AUTHORIZE_SINA_SUCCESS) {
			bindConcrete.bindByType(SnsPlatforms.SINA_WEIBO, success, failed);
		}else if (event.id == EventID.AUTHORIZE_WEIXIN_SUCCESS) {// 微信授权回调
			bindConcrete.bindByType(SnsPlatforms.WEI_XIN, success, failed);
		} else if (event.id == EventID.AUTHORIZE_MOBILE_SUCCESS) {
			bindConcrete.bindByType(SnsPlatforms.MOBILE, success, failed);
		}
	}

	/**
	 * Forcing the selection redraws the current type even though it has not changed, so the bind
	 * prompt is replaced by the list or invite panel.
	 */
	public void onEventMainThread(EventMsg event) {
		if (event.id == EventID.BIND_SUCCESS) {
			this.setupSelectButtonAction(currentType, true);
		}
	}

	@Override
	public void onBackPressed() {
	
		super.onBackPressed();
		
	}

}
