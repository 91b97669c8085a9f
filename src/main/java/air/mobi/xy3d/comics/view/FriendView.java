/*
 * Controls the friends tab built on a supplied root view: a friend list, a search field, a
 * find-friends button and a progress bar. The calls must come in order: the constructor binds the
 * widgets, prepareData creates the adapter, attaches the click listeners and registers this object
 * and the adapter on the default EventBus, and onResume then decides whether to load friends.
 * Loading is done through the user player, and the outcome comes back as PlayerEventMsg events
 * that hide the progress bar and reload the adapter. The flags istorefresh, firstin and
 * editfriends carry state between events and later resumes.
 */
package air.mobi.xy3d.comics.view;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.PlayerEventMsg;
import air.mobi.xy3d.comics.event.SnsEventMsg;
import air.mobi.xy3d.comics.event.UploadEventMsg;
import air.mobi.xy3d.comics.helper.SharedSettingUtil;
import air.mobi.xy3d.comics.helper.ToastHelper;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.sns.SnsMgr;
import air.mobi.xy3d.comics.transition.TransitionHelper;
import air.mobi.xy3d.comics.view.adapter.FriendsViewListViewAdapter;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

public class FriendView {
	private static final String TAG = FriendView.class.getSimpleName();
	private View view;
	private ListView listView;
	private FriendsViewListViewAdapter adapter;
	private ImageButton findFriendsImageButton;
	private TextView searchtextview;
	/**
	 * Set by bind or unbind events and consumed on the next onResume, which then reloads the list
	 * in the foreground.
	 */
	private boolean istorefresh = false;
	/**
	 * True until the first onResume, which alone decides between a foreground and a background
	 * load based on cached friends.
	 */
	private boolean firstin = true;
	private ProgressBar progressBar;
	/**
	 * Set through setEditfriendsTrue; the next onResume opens find-friends and skips loading that
	 * time.
	 */
	private boolean editfriends = false;

	public FriendView(View view) {
		this.view = view;
		init();
	}

	private void init() {
		progressBar = (ProgressBar) view
				.findViewById(R.id.view_friends_progressBar);
		listView = (ListView) view.findViewById(R.id.friends_listview);
		searchtextview = (TextView) view
				.findViewById(R.id.friends_textview_search);
		findFriendsImageButton = (ImageButton) view
				.findViewById(R.id.view_friends_imagebutton_find_friends);
	}

	public void onResume() {
		LogHelper.i(TAG, "FriendView,onResume" + FriendView.class.getName()
				+ String.valueOf(FriendView.class.getClass()));
		Bitmap findfriendsimage = ResourceUtil
				.getBitmapByDpi("ComicImgs/editAvatar/friends3.1.png");
		findFriendsImageButton.setImageBitmap(findfriendsimage);
		if (editfriends) {
			editfriends = false;
			// performClick runs the listener attached in prepareData, so prepareData must already
			// have run.
			findFriendsImageButton.performClick();
		} else {
			// getfriend asks for a foreground load with the progress bar. On the first visit it is
			// set only when the cached friend list is null or empty; otherwise the cached list
			// stays and is refreshed in the background. On later visits it follows istorefresh.
			boolean getfriend = false;
			if (!WePlayerMgr.getUserPlayer().isLocal()) {
				if (firstin) {
					if (WePlayerMgr.getUserPlayer().getM_snsFriends() == null
							|| WePlayerMgr.getUserPlayer().getM_snsFriends()
									.size() <= 0) {
						getfriend = true;
					}
					if (!getfriend) {
						getFriendsInBackground();
					}
					firstin = false;
					istorefresh = false;
				} else {
					if (istorefresh) {
						getfriend = true;
						istorefresh = false;
					}
				}
			} else {
				if (firstin) {
					if (WePlayerMgr.getUserPlayer().getM_snsFriends() == null
							|| WePlayerMgr.getUserPlayer().getM_snsFriends()
									.size() <= 0) {
						getfriend = true;
					}
					if (!getfriend) {
						getFriendsInBackground();
					}
					firstin = false;
					istorefresh = false;
				} else {
					if (istorefresh) {
						getfriend = true;
						istorefresh = false;
					}
				}
			}

			if (getfriend) {
				getFriends(false);
			}
		}

	}

	public void prepareData() {
		adapter = new FriendsViewListViewAdapter();
		listView.setAdapter(adapter);

		findFriendsImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (CommicApplication.isInCountDownTimer()) {
					CommicApplication.addProcess(CommicApplication.getContext()
							.getResources().getString(R.string.click)
							+ CommicApplication.getContext().getResources()
									.getString(R.string.invite_friends));
				}

				// Clears the stored findFriendsRed flag before leaving for the find-friends
				// screen.
				SharedSettingUtil.setBoolean("findFriendsRed", false);
				TransitionHelper.addList(CommicApplication
						.getsCurrentActivity());
				TransitionHelper.startFindFriends();
			}
		});

		searchtextview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (CommicApplication.isInCountDownTimer()) {
					CommicApplication.addProcess(CommicApplication.getContext()
							.getResources().getString(R.string.click)
							+ CommicApplication.getContext().getResources()
									.getString(R.string.search));
				}

				TransitionHelper.startSearch();
			}

		});

		// The onEventMainThread methods here, and the adapter's own handlers, receive events only
		// after this registration.
		EventBus.getDefault().register(this);
		EventBus.getDefault().register(adapter);
	}

	/**
	 * Shows the progress bar before asking the user player for all friends; only a
	 * LOAD_FRIENDS_SUCCESS or LOAD_FRIENDS_FAIL event hides it again.
	 */
	private void getFriends(final boolean showTip) {
		progressBar.setVisibility(View.VISIBLE);
		WePlayerMgr.getUserPlayer().getAllFriends(new SnsMgr.voidBlock() {
			@Override
			public void voidBlockMethod() {
				if (showTip) {
					// The yourfriendisinlist setting makes the tip appear at most once while that
					// stored flag stays set.
					if (!SharedSettingUtil.getBoolean("yourfriendisinlist")) {
						SharedSettingUtil.setBoolean("yourfriendisinlist", true);
						ToastHelper
								.makeText(
										CommicApplication.getContext(),
										CommicApplication
												.getContext()
												.getResources()
												.getString(
														R.string.yourfriendisinlist),
										2000L).show();
					}
				}
			}
		});

	}

	private void getFriendsInBackground() {
		WePlayerMgr.getUserPlayer().getAllFriendsInBackground();
	}

	public void onEventMainThread(PlayerEventMsg event) {
		// A success counts only when it is for the current user player, whereas a failure hides
		// the progress bar for any player.
		if (event.id == EventID.LOAD_FRIENDS_SUCCESS
				&& event.player == WePlayerMgr.getUserPlayer()) {
			LogHelper.i(TAG, "LOAD_FRIENDS_SUCCESS");
			progressBar.setVisibility(View.GONE);
			adapter.reloadData();
		} else if (event.id == EventID.LOAD_FRIENDS_FAIL) {
			LogHelper.i(TAG, "LOAD_FRIENDS_FAIL");
			progressBar.setVisibility(View.GONE);
		}
	}

	public void onEventMainThread(SnsEventMsg event) {
		if (event.id == EventID.BIND_SUCCESS
				|| event.id == EventID.UNBIND_SUCCESS) {
			// Only marks a pending refresh; the list is reloaded on the next onResume.
			istorefresh = true;
		}
	}

	public void onEventMainThread(UploadEventMsg event) {
		// Both forfriend checks call equals on event.msg, so these events must carry a non-null
		// message. An UPLOAD_AVATAR_SUCCESS tagged forfriend is only logged and does not reach the
		// last branch.
		if (event.id == EventID.UPLOAD_AVATAR_SUCCESS
				&& event.msg.equals("forfriend")) {
			LogHelper.w(TAG, "UPLOAD_AVATAR_SUCCESS");
		} else if (event.id == EventID.UPLOAD_AVATAR_FOR_FRIENDS_SUCCESS_ALL
				&& event.msg.equals("forfriend")) {
			LogHelper.w(TAG, "UPLOAD_AVATAR_FOR_FRIENDS_SUCCESS_ALL");
			// A visible progress bar means a load is already running, and a pending refresh will
			// reload on resume, so either case skips the extra load.
			if (!istorefresh && progressBar.getVisibility()!= View.VISIBLE) {
				getFriends(true);
			}
		} else if (event.id == EventID.UPLOAD_AVATAR_SUCCESS) {
			adapter.notifyDataSetChanged();
		}
	}

	public void setEditfriendsTrue() {
		editfriends = true;
	}

	/**
	 * Returns null until prepareData has created the adapter.
	 */
	public FriendsViewListViewAdapter getAdapter() {
		return adapter;
	}

}
