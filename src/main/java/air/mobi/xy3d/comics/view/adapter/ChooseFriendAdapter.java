/*
 * Lists the signed-in user's own player followed by friend players of the "nienie" and "system"
 * groups as grid cells, each with a name, a group label and a rounded avatar. Avatars are decoded
 * one at a time on a serial background executor and cached per player. Tapping a shown avatar
 * either leaves a one-shot result for the caller or sets the main or secondary player, then
 * finishes the current activity. EventBus player events redraw cells or rebuild the list. Search
 * swaps in a filtered list, and onDestroy must be called to unregister and release tasks and
 * bitmaps.
 */
package air.mobi.xy3d.comics.view.adapter;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.PlayerEventMsg;
import air.mobi.xy3d.comics.helper.FileHelper;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.model.WeModelAccount;
import air.mobi.xy3d.comics.player.Player;
import air.mobi.xy3d.comics.player.WeAccountMgr;
import air.mobi.xy3d.comics.player.WePlayerMgr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChooseFriendAdapter extends BaseAdapter implements View.OnClickListener {
	private static final String TAG = ChooseFriendAdapter.class.getSimpleName();
	private List<Player> mFriendsPlayer;
	private List<Player> mSearchFriendsPlayer;
	private String mSearchString;
	private Context context;
	private LayoutInflater layoutInflater;
	/**
	 * Maps an sns type to account id strings; taken from the user player, and resetFriends puts
	 * the merged "system" list back into it.
	 */
	private Map<String, CopyOnWriteArrayList<String>> friendsWithSnstype;
	/**
	 * Both flags start true and are set true again on each rebuild; the list is rebuilt only after
	 * events have cleared both.
	 */
	private boolean isLoadingNienieFriends = true;
	private boolean isLoadingSnsFriends = true;
	private boolean mIsSearching = false;
	private int width;
	private CellViewHolder mFirstCellViewHolder;
	/**
	 * Decoded avatars keyed by player; a value may be null when decoding returned null.
	 */
	private HashMap<Player, Bitmap> mIcons;
	private ImageView iBackground;
	private Bitmap mDefaultBitmap;
	/**
	 * Holds at most one pending load per player; onPostExecute removes the entry.
	 */
	private HashMap<Player, LoadImageTask> mTasks;

	private LinkedHashMap<Integer, String> snsTypeCache;

	private boolean isChangeMainPlayer;
	private boolean isForAction;
	private int mCount;

	public ChooseFriendAdapter(boolean isChangeMainPlayer, boolean isForAction) {
		this.isChangeMainPlayer = isChangeMainPlayer;
		this.isForAction = isForAction;
		context = CommicApplication.getContext();
		resetFriends();
		layoutInflater = LayoutInflater.from(context);
		BitmapDrawable d = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.defaultfriendsimage));
		mDefaultBitmap = d.getBitmap();
		// Cell side for three square cells per row after 56dp of margins, e.g. 1080px wide at
		// density 3 gives (1080 - 168) / 3 = 304px.
		width = (int) ((CommicApplication.ScreenWidth - 56 * context.getResources().getDisplayMetrics().density) / 3.0);
		mIcons = new HashMap<Player, Bitmap>();
		mTasks = new HashMap<Player, LoadImageTask>();
		// The check stops a second registration of the same adapter.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		LogHelper.i(TAG, "EventBus.getDefault().register(this): " + this);
	}

	/**
	 * Null or empty text returns to the full list; otherwise names are matched by case-sensitive
	 * substring, keeping list order, so "an" matches "Dan" but not "Anna".
	 */
	public void search(String str) {
		if (null == str || 0 == str.length()) {
			mIsSearching = false;
			notifyDataSetChanged();
		} else {
			mIsSearching = true;
			// Kept so resetFriends can re-run the same filter after a rebuild.
			mSearchString = str;
			if (null == mSearchFriendsPlayer) {
				mSearchFriendsPlayer = new ArrayList<Player>();
			}
			mSearchFriendsPlayer.clear();
			for (int i = 0; i < mFriendsPlayer.size(); i++) {
				Player player = mFriendsPlayer.get(i);
				if (player != null && player.getName().indexOf(str) != -1) {
					mSearchFriendsPlayer.add(player);
				}
			}
			this.notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		// mCount is the size recorded at the last rebuild, not the live list size.
		return mIsSearching ? mSearchFriendsPlayer.size() : mCount;
	}

	@Override
	public Object getItem(int position) {
		// Players are read through getPlayerAtPosition instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final CellViewHolder cellviewHolder;
		// A new cell gets a square frame, a hidden selection background and its holder stored as
		// the view tag, which onClick reads back.
		if (convertView == null) {
			cellviewHolder = new CellViewHolder();
			convertView = layoutInflater.inflate(R.layout.select_icon_item, parent, false);
			cellviewHolder.select_layout = (LinearLayout) convertView.findViewById(R.id.select_linear_layout);
			cellviewHolder.select_frame_layout = (FrameLayout) convertView.findViewById(R.id.select_frame_layout);
			android.widget.LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, width);
			cellviewHolder.select_frame_layout.setLayoutParams(layoutParams);
			cellviewHolder.imageview = (ImageView) convertView.findViewById(R.id.iv_select_icon);
			cellviewHolder.iconBackground = (ImageView) convertView.findViewById(R.id.select_icon_background);
			cellviewHolder.iconBackground.setVisibility(View.GONE);
			cellviewHolder.nameTextView = (TextView) convertView.findViewById(R.id.select_tv_id);
			cellviewHolder.groupTextView = (TextView) convertView.findViewById(R.id.select_tv_group);
			// Set only when the view is created, so it is not updated when the view is reused for
			// another position.
			cellviewHolder.index = position;
			convertView.setTag(cellviewHolder);
		} else {
			cellviewHolder = (CellViewHolder) convertView.getTag();
		}
		Player player = getPlayerAtPosition(position);
		String name = player.getName();
		cellviewHolder.nameTextView.setText(name);
		if (player.isUserPlayer()) {
			cellviewHolder.groupTextView.setText(R.string.me);
		} else if (player.getM_snsType().equalsIgnoreCase("nienie")) {
			cellviewHolder.groupTextView.setText(R.string.co_subuscribed_friends);
		} else if (player.getM_snsType().equalsIgnoreCase("system")) {
			cellviewHolder.groupTextView.setText(R.string.default_sns);
		}
		cellviewHolder.player = player;
		// the first cell is loaded again once the second one is bound
		if (position == 0) {
			mFirstCellViewHolder = cellviewHolder;
			loadView(position, cellviewHolder);
		} else if (position == 1) {
			loadView(0, mFirstCellViewHolder);
			mFirstCellViewHolder = null;
			loadView(position, cellviewHolder);
		} else {
			loadView(position, cellviewHolder);
		}
		return convertView;
	}

	/**
	 * Shows the default image with no click listener while the player is loading or has no avatar
	 * data; shows the cached bitmap and enables clicks when it exists and is not recycled;
	 * otherwise starts a load if none is pending.
	 */
	private void loadView(int position, CellViewHolder holder) {
		Player player = holder.player;
		if (player.isLoading() || null == player.getAvatarData()) {
			holder.imageview.setImageBitmap(mDefaultBitmap);
			holder.imageview.setOnClickListener(null);
		} else {
			Bitmap bitmap = mIcons.get(player);

			if (null == bitmap || bitmap.isRecycled()) {
				LoadImageTask task = mTasks.get(player);
				if (null == task) {
					task = new LoadImageTask();
					task.mPlayer = player;
					mTasks.put(player, task);
					// SERIAL_EXECUTOR runs the decodes one after another.
					task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, holder);
				}
				// The load ends on the cell that shows its player now.
				task.mHolder = holder;
				holder.imageview.setImageBitmap(mDefaultBitmap);
				holder.imageview.setOnClickListener(null);
			} else {
				holder.imageview.setImageBitmap(bitmap);
				holder.imageview.setOnClickListener(ChooseFriendAdapter.this);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_select_icon:
			// Hides the previous selection so only one cell shows its background.
			if (iBackground != null) {
				iBackground.setVisibility(View.GONE);
			}
			// The avatar's grandparent is the cell root carrying the holder tag, so the nesting in
			// select_icon_item must keep that depth.
			View view = (View) v.getParent().getParent();
			CellViewHolder holder = (CellViewHolder) view.getTag();
			iBackground = holder.iconBackground;
			iBackground.setVisibility(View.VISIBLE);
			Player player = holder.player;
			// Either way the current activity is finished right after the choice.
			if (isForAction) {
				ChooseFriendAdapterResult.createResult(player);
			} else {
				if (isChangeMainPlayer) {
					WePlayerMgr.setMainPlayer(player);
				} else {
					WePlayerMgr.setSecPlayer(player);
				}
			}
			CommicApplication.getsCurrentActivity().finish();
			break;

		default:
			break;
		}
	}

	class CellViewHolder {
		private LinearLayout select_layout;
		private FrameLayout select_frame_layout;
		public int index;
		public ImageView imageview;
		public TextView nameTextView;
		private TextView groupTextView;
		public ImageView iconBackground;
		private Player player;
	}

	/**
	 * EventBus calls this on the main thread. LOAD_PLAYER_SUCCESS only redraws, so cells pick up
	 * avatars that have finished loading.
	 */
	public void onEventMainThread(PlayerEventMsg event) {
		if (event.id == EventID.LOAD_NIENIE_FRIENDS_SUCCESS) {
			isLoadingNienieFriends = false;
		}
		if (event.id == EventID.LOAD_FRIENDS_SUCCESS) {
			isLoadingSnsFriends = false;
		}
		if (event.id == EventID.LOAD_PLAYER_SUCCESS) {
			LogHelper.w(TAG, "LOAD_PLAYER_FINISHED ->> accountid: "
					+ event.player.getAccountId());
			notifyDataSetChanged();
		}
		// The rebuild needs both friend loads finished and the event to concern the user player.
		if (!isLoadingSnsFriends && !isLoadingNienieFriends
				&& event.player == WePlayerMgr.getUserPlayer()) {
			LogHelper.w(TAG, "LOAD_FRIENDS_SUCCESS");
			// Cleared first because resetFriends appends to the list.
			mFriendsPlayer.clear();
			resetFriends();
			notifyDataSetChanged();
		}
	}

	/**
	 * One-shot handoff: createResult overwrites the static slot, and getResult returns it and
	 * clears it, so a second call returns null.
	 */
	public static class ChooseFriendAdapterResult {
		private ChooseFriendAdapterResult() {
		}

		public static ChooseFriendAdapterResult createResult(Player player) {
			ChooseFriendAdapterResult result = new ChooseFriendAdapterResult();
			result.player = player;
			mResult = result;
			return result;
		}

		public static ChooseFriendAdapterResult getResult() {
			ChooseFriendAdapterResult temp = mResult;
			mResult = null;
			return temp;
		}

		public static ChooseFriendAdapterResult mResult = null;

		public Player player = null;
	}

	private Player getPlayerAtPosition(int index) {
		return mIsSearching ? mSearchFriendsPlayer.get(index)
				: mFriendsPlayer.get(index);
	}

	public int getPlayerCounts() {
		return mFriendsPlayer.size();
	}

	/**
	 * Does nothing when there is no user player yet.
	 */
	private void resetFriends() {
		if (WePlayerMgr.getUserPlayer() != null) {
			isLoadingNienieFriends = true;
			isLoadingSnsFriends = true;
			friendsWithSnstype = WePlayerMgr.getUserPlayer().getM_snsFriends();
			CopyOnWriteArrayList<String> tempSystems;
			if (friendsWithSnstype.containsKey("system")) {
				tempSystems = friendsWithSnstype.get("system");
			} else {
				tempSystems = new CopyOnWriteArrayList<String>();
			}
			// Two fixed account ids are always added to the system group; removeDuplicate then
			// keeps repeated rebuilds from growing the list.
			tempSystems.add("33");
			tempSystems.add("174");
			removeDuplicate(tempSystems);
			friendsWithSnstype.put("system", tempSystems);
			if (null == mFriendsPlayer) {
				mFriendsPlayer = new ArrayList<Player>();
			}
			// The user player goes first so position 0 is "me", followed by nienie then system
			// friends.
			mFriendsPlayer.add(WePlayerMgr.getUserPlayer());
			addFriendsPlayerByType("nienie");
			addFriendsPlayerByType("system");
			LogHelper.d(TAG, "getCount() mFriendsPlayer.size(): " + mFriendsPlayer.size());
			mCount = mFriendsPlayer.size();
			// Re-applies an active search to the rebuilt list.
			if (mIsSearching) {
				search(mSearchString);
			}
		}
	}

	/**
	 * Each id is resolved through checkCreateAccount; null accounts are skipped, and every match
	 * gets a new Player tagged with the given type.
	 */
	private void addFriendsPlayerByType(String snsType) {
		List<String> list = friendsWithSnstype.get(snsType);
		if (list != null) {
			for (String str : list) {
				WeModelAccount acc = WeAccountMgr.getInst().checkCreateAccount(
						str);
				if (acc != null) {
					Player p = WePlayerMgr.createPlayer(acc, false);
					p.setM_snsType(snsType);
					mFriendsPlayer.add(p);
				}
			}
		}
	}

	/**
	 * Goes through a HashSet, so order is not kept: [a, b, a] becomes two elements in hash order.
	 */
	public static void removeDuplicate(CopyOnWriteArrayList objects) {
		HashSet set = new HashSet();
		Object t;
		for (Iterator iter = objects.iterator(); iter.hasNext();) {
			t = iter.next();
			set.add(t);
		}
		objects.clear();
		objects.addAll(set);

	}

	/**
	 * Keeps the first player per account id; j runs downward so a removal never shifts an
	 * unchecked index, e.g. [A1, B, A2] loses A2.
	 */
	public static void removeDuplicateFriend(ArrayList<Player> list) {
		for (int i = 0; i < list.size() - 1; i++) {
			for (int j = list.size() - 1; j > i; j--) {
				if (list.get(j).getAccountId()
						.equals(list.get(i).getAccountId())) {
					list.remove(j);
				}
			}
		}
	}

	class LoadImageTask extends AsyncTask<CellViewHolder, Void, Bitmap> {
		private CellViewHolder mHolder;
		private Player mPlayer;

		@Override
		protected Bitmap doInBackground(CellViewHolder... params) {
			Bitmap bitmap = null;
			// A task cancelled before it runs skips the decode and returns null.
			if (!isCancelled()) {
				bitmap = FileHelper.getInstance().getRoundCornerUserIconBitmap(
						mPlayer, 400, 400, 25);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// The result is cached even when null.
			mIcons.put(mPlayer, result);
			// Views are reused, so the bitmap is set only if the holder still shows this player.
			if (mHolder.player == mPlayer) {
				mHolder.imageview.setImageBitmap(result);
				mHolder.imageview.setOnClickListener(ChooseFriendAdapter.this);
			}
			// Dropping the entry lets a later loadView start a fresh load if the bitmap is
			// recycled.
			mTasks.remove(mPlayer);
		}
	}

	/**
	 * Joins the storage directory and the given relative path with the platform separator.
	 */
	public String getRealPath(String path) {
		StringBuilder builder = new StringBuilder();
		builder.append(FileHelper.getStorageDirectory());
		builder.append(File.separator);
		builder.append(path);
		return builder.toString();
	}
	
	/**
	 * Unregisters first so no event triggers a rebuild while tasks are cancelled and bitmaps
	 * recycled.
	 */
	public void onDestroy() {
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		cancelTask();
		recycleBitmap();
	}
	
	/**
	 * Entries stay in mTasks; only unfinished tasks are cancelled.
	 */
	public void cancelTask() {
		Iterator<Player> i = mTasks.keySet().iterator();
		while(i.hasNext()) {
			Player player = i.next();
			LoadImageTask task = mTasks.get(player);
			if (!task.getStatus().equals(AsyncTask.Status.FINISHED)) {
				task.cancel(true);
			}
		}
	}

	/**
	 * Recycles every cached bitmap not yet recycled, then empties the cache and the friend list.
	 */
	public void recycleBitmap() {
		Iterator<Player> i = mIcons.keySet().iterator();
		while(i.hasNext()) {
			Player player = i.next();
			Bitmap bitmap = mIcons.get(player);
			if (null != bitmap && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		mIcons.clear();
		mFriendsPlayer.clear();
	}
}
