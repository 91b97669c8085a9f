/*
 * Searches the user's friends by name and lists the matching accounts. The constructor gathers
 * friend account IDs per social source, adding two fixed "system" accounts, and indexes every
 * non-empty account name and per-source name to the account IDs that carry it. reloadDataByFilter
 * matches a query against those names, either directly or through pinyin for Chinese names, and
 * orders the hits by match position. It then expands them to account IDs in searchResult, reports
 * through noResultBlock and redraws. getView creates a Player for each row and keeps it in the row
 * holder, which onClick reads to open the avatar editor or to start an interaction.
 */
package air.mobi.xy3d.comics.view.adapter;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.UIEventMsg;
import air.mobi.xy3d.comics.helper.FileHelper;
import air.mobi.xy3d.comics.helper.Util;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.model.WeModelAccount;
import air.mobi.xy3d.comics.player.Player;
import air.mobi.xy3d.comics.player.WeAccountMgr;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.transition.TransitionHelper;
import air.mobi.xy3d.comics.util.Chinese2PY;
import air.mobi.xy3d.comics.view.MainViewHolder;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

public class SearchListViewAdapter extends BaseAdapter implements View.OnClickListener {

	/**
	 * Called once at the end of every reloadDataByFilter with true only when at least one account
	 * ID matched.
	 */
	public interface NoResultBlock {
		void block(boolean isSearchHasResult);
	}

	private Context context;
	private LayoutInflater layoutInflater;

	private NoResultBlock noResultBlock;
	/**
	 * 搜索匹配的字典
	 */
	private Map<String, List<String>> searchDic;
	/**
	 * 所有可以模糊查询的名字
	 */
	private List<String> searchNames;
	/**
	 * 已查询到的数据列表
	 */
	private List<String> searchResult;
	/**
	 * 返回所有的朋友列表的数据;筛选时候的临时数据，元素是accountID，跟pointAdapter的生成数据方式一致
	 */
	private Map<String, CopyOnWriteArrayList<String>> friendsDic;
	/**
	 * 具体某一个accountid是来自哪个第三方sns
	 */
	private Map<String, String> accountIdToSnsFromDic;

	public void setNoResultBlock(NoResultBlock noResultBlock) {
		this.noResultBlock = noResultBlock;
	}

	public SearchListViewAdapter() {
		// 获取Context
		context = CommicApplication.getContext();
		layoutInflater = LayoutInflater.from(context);
		setupFriends();
		setupSerachData();
	}

	/**
	 * 通过加载加载匹配好的数据
	 * 
	 * @param str
	 *            代表需要匹配的字符串
	 */
	public void reloadDataByFilter(String str) {
		// Starts from null so no result from the previous query carries over; searchResult is
		// rebuilt lazily below.
		this.clearSearchResult();// 清空搜索的的状态
		List<String> dataArray = searchNames;// 先全部读取在搜索列表

		List<String> allRes = new ArrayList<String>();// 所有的搜索结果

		// Groups the matched names by the index where the query was found, with the index stored
		// as a decimal string key.
		Map<String, List<String>> resultDic = new HashMap<String, List<String>>();

		// A query with no CJK ideographs is matched against plain names directly, and against
		// Chinese names through their full pinyin and pinyin initials. An empty query takes
		// neither branch, so it matches nothing and reports no result.
		if (str.length() > 0 && isIncludeChineseInString(str) == false) {// 如果搜索文字不包含汉字
			for (int i = 0; i < dataArray.size(); i++) {
				// 存在汉字的情况，将汉字转换为拼音和拼音第一个字
				if (isIncludeChineseInString(dataArray.get(i))) {

					// 获取全拼的匹配结构
					String tempPnYinStr = Chinese2PY.chinese2py(dataArray
							.get(i));
					int location = tempPnYinStr.indexOf(str);
					if (location >= 0) {
						List<String> arr = null;
						if (resultDic.containsKey(location + "")) {
							arr = resultDic.get(location + "");
						} else {
							arr = new ArrayList<String>();
						}
						// allRes keeps each name in only one group, at the first position found.
						// For a Chinese name, a full-pinyin match therefore wins over a later
						// initials match.
						if (!allRes.contains(dataArray.get(i))) {
							allRes.add(dataArray.get(i));
							arr.add(dataArray.get(i));
							resultDic.put(location + "", arr);
						}

					}

					// 获取首字母匹配结果
					String tempPnYinHeadStr = Chinese2PY
							.chinese2pyhead(dataArray.get(i));
					int headLocation = tempPnYinHeadStr.indexOf(str);
					if (headLocation >= 0) {
						List<String> arr = null;
						if (resultDic.containsKey(headLocation + "")) {
							arr = resultDic.get(headLocation + "");
						} else {
							arr = new ArrayList<String>();
						}
						if (!allRes.contains(dataArray.get(i))) {
							allRes.add(dataArray.get(i));
							arr.add(dataArray.get(i));
							resultDic.put(headLocation + "", arr);
						}

					}

				} else {// 不存在汉字的情况，直接进行比较
					int titleLocation = dataArray.get(i).indexOf(str);
					if (titleLocation >= 0) {
						List<String> arr = null;
						if (resultDic.containsKey(titleLocation + "")) {
							arr = resultDic.get(titleLocation + "");
						} else {
							arr = new ArrayList<String>();
						}
						if (!allRes.contains(dataArray.get(i))) {
							allRes.add(dataArray.get(i));
							arr.add(dataArray.get(i));
							resultDic.put(titleLocation + "", arr);
						}

					}
				}
			}

		} else if (str.length() > 0 && isIncludeChineseInString(str) == true) {// 包含汉字的情况下
			for (String tempStr : dataArray) {
				int titleLocation = tempStr.indexOf(str);
				if (titleLocation >= 0) {
					List<String> arr = null;
					if (resultDic.containsKey(titleLocation + "")) {
						arr = resultDic.get(titleLocation + "");
					} else {
						arr = new ArrayList<String>();
					}

					if (!allRes.contains(tempStr)) {
						allRes.add(tempStr);
						arr.add(tempStr);
						resultDic.put(titleLocation + "", arr);
					}
				}
			}
		}
		// 按匹配位置分组，生成所有的结果数组
		Set<String> keys = resultDic.keySet();
		// Keys are compared as integers, not strings, so "10" sorts after "2". For example, the
		// query "li" puts "lina" (position 0) before "ali" (position 1). Within one position,
		// names keep the order of searchNames.
		Set<String> orderKeys = new TreeSet<String>(new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return Integer.valueOf(a).compareTo(Integer.valueOf(b));
			}
		});
		orderKeys.addAll(keys);
		List<String> resultnames = new ArrayList<String>();
		for (String num : orderKeys) {
			List<String> accountids = resultDic.get(num);
			if (accountids.size() > 1) {
				List<String> orderedAccountids = accountids;
				resultnames.addAll(orderedAccountids);
			} else {
				resultnames.add(accountids.get(0));
			}
		}
		// Each name expands to every account ID indexed under it. An account reached through two
		// names, such as its account name and its social name, is listed once, at its earliest
		// position.
		for (String name : resultnames) {
			List<String> arr = searchDic.get(name);
			for (String accountid : arr) {
				if (this.searchResult == null) {
					this.searchResult = new ArrayList<String>();
				}
				if (!this.searchResult.contains(accountid)) {
					this.searchResult.add(accountid);
				}
			}
		}
		// noResultBlock is called without a null check, so setNoResultBlock has to run before the
		// first search.
		if (this.searchResult != null && this.searchResult.size() > 0) {
			this.noResultBlock.block(true);
		} else {
			this.noResultBlock.block(false);
		}
		notifyDataSetChanged();// 重新加载表格数据
	}

	/**
	 * 退出重置所有数据
	 */
	public void clearsearchData() {
		this.searchDic = null;
		this.searchNames = null;
		this.searchResult = null;
		this.accountIdToSnsFromDic = null;
	}

	@Override
	public int getCount() {
		return this.searchResult != null ? this.searchResult.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CellViewHolder cellviewHolder = null;
		// Every row uses the same layout, so a recycled view's tag is always a CellViewHolder set
		// below.
		if (convertView == null) {
			cellviewHolder = new CellViewHolder();
			convertView = layoutInflater.inflate(R.layout.cell_view_friends,
					null);
			cellviewHolder.imageview = (ImageView) convertView
					.findViewById(R.id.cell_friends_imageview_avatar);
			cellviewHolder.imagecoverview = (ImageView) convertView
					.findViewById(R.id.cell_friends_cover_avatar);
			cellviewHolder.snstypeTextView = (TextView) convertView
					.findViewById(R.id.cell_friends_textview_snstype);
			cellviewHolder.nameTextView = (TextView) convertView
					.findViewById(R.id.cell_friends_textview_name);
			cellviewHolder.interactButton = (Button) convertView
					.findViewById(R.id.cell_friends_button_hudong);
			cellviewHolder.nietaImageView = (ImageView) convertView
					.findViewById(R.id.cell_friends_imageview_nieta);

			cellviewHolder.interactButton.setOnClickListener(this);
			cellviewHolder.imagecoverview.setOnClickListener(this);
			convertView.setTag(cellviewHolder);
		} else {
			cellviewHolder = (CellViewHolder) convertView.getTag();
		}

		String accountid = searchResult.get(position);
		LogHelper.d("Friends", "SearchsearchResult:  *****" + searchResult);
		// A player is created on every bind, and its loading state decides below whether the real
		// avatar is shown.
		Player player = WePlayerMgr.createPlayer(WeAccountMgr.getInst()
				.checkCreateAccount(accountid), false);
		String snstype = accountIdToSnsFromDic.get(accountid);
		// Looks up the name this friend uses on the source they were found through, and falls back
		// to the account name.
		String snsname = (String) player.getM_snsname().get(snstype);
		if (snsname == null) {
			snsname = player.getName();
		}
		// The account name wins for the main label. The per-source name goes into the source line
		// as "<source label>:<name>".
		if (player.getName() != null) {
			cellviewHolder.nameTextView.setText(player.getName());
		} else {
			cellviewHolder.nameTextView.setText(snsname);
		}
		cellviewHolder.snstypeTextView.setText(convertSNSTypeToStr(snstype)
				+ ":" + snsname);
		// Rows are recycled, so the editing affordance is reset first. It is turned back on only
		// for a loaded player that allows avatar making.
		cellviewHolder.imagecoverview.setClickable(false);
		cellviewHolder.nietaImageView.setVisibility(View.GONE);
		if (!player.isLoading()) {// 加载完毕
			Bitmap cellImage = FileHelper.getInstance().getUserIconBitmap(
					player, 100, 100);
			// A radius of 50 on a 100x100 icon rounds it into a circle; the default head uses half
			// its own width for the same result.
			Bitmap cellImageLast = Util.toRoundCorner(cellImage, 50);
			cellviewHolder.imageview.setImageBitmap(cellImageLast);
			if (player.isCanMakeAvatar()) {// 是否可以捏它
				cellviewHolder.imagecoverview.setClickable(true);
				cellviewHolder.nietaImageView.setVisibility(View.VISIBLE);
			}
		} else {// 加载中，显示默认头像

			Bitmap bitmap = ResourceUtil
					.getBitmapByDpi("ComicImgs/editAvatar/head.png");
			Bitmap bitmapLast = Util.toRoundCorner(bitmap, bitmap.getWidth()/2);
			cellviewHolder.imageview.setImageBitmap(bitmapLast);
		}
		// onClick reads the player back from the holder, so it has to be set on every bind, not
		// only when the row is inflated.
		cellviewHolder.player = player;

		return convertView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cell_friends_cover_avatar:// 点击整个头像，进行捏他操作
		{
			// While the countdown timer runs, the click is recorded as a process entry built from
			// localized strings.
			if (CommicApplication.isInCountDownTimer()) {
				CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.click)+
						  CommicApplication.getContext().getResources().getString(R.string.friends_view_search)
						  +CommicApplication.getContext().getResources().getString(R.string.head)+
						  CommicApplication.getContext().getResources().getString(R.string.nie_friends));
			}
			
			// The cover image sits three levels below the row view that carries the tag, so this
			// lookup depends on the nesting in cell_view_friends.
			CellViewHolder cellViewHolder = (CellViewHolder) ((View) v
					.getParent().getParent().getParent()).getTag();
			Player player = cellViewHolder.player;
			WePlayerMgr.setEditorPlayer(player);
			// 从好友入口进入编辑
			TransitionHelper.startCreate(6, 2);
		}
			break;
		case R.id.cell_friends_button_hudong:// 点击互动按钮，与好友进行互动
		{
			if (CommicApplication.isInCountDownTimer()) {
				CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.click)+
						  CommicApplication.getContext().getResources().getString(R.string.friends_view_search)
						  +CommicApplication.getContext().getResources().getString(R.string.friends_cell_hudong));
			}
			
			// The interact button's direct parent is the tagged row view.
			CellViewHolder cellViewHolder = (CellViewHolder) ((View) v
					.getParent()).getTag();
			Player player = cellViewHolder.player;
			// Does nothing while the friend is still loading. Otherwise the friend becomes the
			// second player and the user the main player, the comic page is told to refresh, and
			// the current activity closes.
			if (!player.isLoading()) {
				WePlayerMgr.setSecPlayer(player);
				WePlayerMgr.setMainPlayer(WePlayerMgr.getUserPlayer());
				EventBus.getDefault().post(
						new UIEventMsg(EventID.REFRESH_COMIC_PAGE, "", 0));
				MainViewHolder.getInstance().updatePlayer();
				CommicApplication.getsCurrentActivity().finish();
			}
			break;
		}
		default:
			break;
		}
	}

	class CellViewHolder {
		public ImageView imagecoverview;
		public ImageView imageview;
		public Button interactButton;
		public TextView nameTextView;
		public Player player;
		public int index;
		public TextView snstypeTextView;// sns=来源
		public ImageView nietaImageView;
	}

	/**
	 * Takes the user's friend map keyed by source and makes sure its "system" entry holds the two
	 * fixed account IDs once each. It starts from an empty map when the player has none.
	 */
	private void setupFriends() {
		friendsDic = WePlayerMgr.getUserPlayer().getM_snsFriends();
		if (friendsDic == null) {
			friendsDic = new HashMap<String, CopyOnWriteArrayList<String>>();
		}
		// 增加系统默认好友
		CopyOnWriteArrayList<String> list = new CopyOnWriteArrayList<String>();
		if (friendsDic.containsKey("system")) {
			list = friendsDic.get("system");
		}
		list.add("33");
		list.add("174");
		removeDuplicate(list);
		friendsDic.put("system", list);
	}
	
	/**
	 * Leaves each element in the list once. The list is refilled from the HashSet, so the original
	 * order is not kept.
	 */
	public static void removeDuplicate(CopyOnWriteArrayList arlList){  
	       HashSet h = new HashSet();  
	       List newList = new ArrayList();  
	        Iterator iter = arlList.iterator();
	        while (iter.hasNext()) {
	            Object element =iter.next();
	            if (h.add(element))
	            newList.add(element);
	        }
	        arlList.clear();
	        arlList.addAll(h);
	     }  


	/**
	 * 清除结果
	 */
	private void clearSearchResult() {
		this.searchResult = null;
	}

	/**
	 * Builds all three indexes in local variables and assigns them to the fields only at the end.
	 */
	private void setupSerachData() {
		Map<String, String> accountIdToSnsFromDic = new HashMap<String, String>();
		final List<String> searchNames = new ArrayList<String>();// 根据所有accountNane
																	// weixin名字
																	// qq名字
																	// weibo名字
		final Map<String, List<String>> searchDic = new HashMap<String, List<String>>();// {
																		// qw:[accountid,
																		// accountid,
																		// accountid]
																		// }

		NameBlock nameBlock = new NameBlock() {

			@Override
			public void block(String name, String accountid) {
				// Null or empty names are skipped. Each name is listed once in searchNames, and
				// each account ID once under that name.
				if (!TextUtils.isEmpty(name)) {
					if (!searchNames.contains(name)) {
						searchNames.add(name);
					}
					List<String> arr = null;
					if (searchDic.containsKey(name)) {
						arr = searchDic.get(name);
					} else {
						arr = new ArrayList<String>();
					}
					if (!arr.contains(accountid)) {
						arr.add(accountid);
					}
					searchDic.put(name, arr);
				}
			}
		};
		Set<String> snsFroms = friendsDic.keySet();
		for (String snsfrom : snsFroms) {
			List<String> accountids = friendsDic.get(snsfrom);
			for (String accountid : accountids) {
				// An account listed under two sources keeps whichever source is visited last,
				// which follows the map's key order.
				accountIdToSnsFromDic.put(accountid, snsfrom);
				WeModelAccount account = WeAccountMgr.getInst()
						.checkCreateAccount(accountid);
				Player player = WePlayerMgr.createPlayer(account, false);
				nameBlock.block(account.getName(), accountid);
				// Indexes both the account name and the name for this source, so a friend can be
				// found by either.
				nameBlock.block((String) player.getM_snsname().get(snsfrom), accountid);
			}
		}

		this.accountIdToSnsFromDic = accountIdToSnsFromDic;
		this.searchNames = searchNames;
		this.searchDic = searchDic;
	}

	private interface NameBlock {
		void block(String name, String accountID);
	}

	// 是否包含中文
	private boolean isIncludeChineseInString(String str) {
		// Looks for a char from U+4E00 to U+9FFE, within the CJK Unified Ideographs block; an
		// empty string returns false.
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			if (0x4e00 <= ch && ch < 0x9fff) {
				return true;
			}
		}
		return false;
	}

	// 返回SNS类型文字
	private String convertSNSTypeToStr(String snstype) {
		// Source keys outside the five known ones get an empty label; snstype must not be null.
		return snstype.equals("mobile") ? CommicApplication.getContext()
				.getString(R.string.phone)
				: snstype.equals("weibo") ? CommicApplication.getContext()
						.getString(R.string.sinaweibo)
						: snstype.equals("qq") ? CommicApplication.getContext()
								.getString(R.string.qq)
								: snstype.equals("weixin") ? CommicApplication
										.getContext().getString(R.string.weixin)
										: snstype.equals("system") ? CommicApplication
												.getContext().getString(
														R.string.default_sns)
												: "";

	}
}
