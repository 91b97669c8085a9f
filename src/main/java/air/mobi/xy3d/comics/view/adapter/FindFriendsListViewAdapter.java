/*
 * Lists friends as rows showing an avatar, a name and two buttons; each row is built from a map
 * with the keys "name" and "avatar_large". reloadData replaces the list and refreshes the rows.
 * The adapter itself handles clicks for both buttons of every row. The button with id
 * cell_find_friends_button_hudong reads the friend's name from its tag. Depending on the type set
 * through setType, it either shares an invitation on Sina Weibo that mentions that name, at most
 * once every two seconds, or looks up a contact's phone number by name and starts sending a text
 * message.
 */
package air.mobi.xy3d.comics.view.adapter;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.sns.SnsMgr;
import air.mobi.xy3d.comics.transition.TransitionHelper;
import air.mobi.xy3d.comics.volley.model.images.ImageCacheManager;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.android.volley.toolbox.NetworkImageView;

import java.util.List;
import java.util.Map;

public class FindFriendsListViewAdapter extends BaseAdapter implements
		OnClickListener {
	private String type = "";

	/**
	 * Static, so the two-second limit is shared by every instance of the adapter; -1 means no
	 * invite has been sent yet.
	 */
	private static long mClickPersonTime = -1;
	private Context context;
	private LayoutInflater layoutInflater;
	private List<Map<String, String>> friendsArray;

	public void reloadData(List<Map<String, String>> friendsArray) {
		this.friendsArray = friendsArray;
		notifyDataSetChanged();
	}

	public FindFriendsListViewAdapter() {
		context = CommicApplication.getContext();
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list yields zero rows, so getView is not reached before the first reloadData.
		return friendsArray != null ? friendsArray.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	class CellFindFriendsViewHolder {
		public NetworkImageView imageview;
		public Button button;
		public TextView nameTextView;
		public Button interactButton;

		public int index;
		public String type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		CellFindFriendsViewHolder cellviewHolder = null;
		if (convertView == null) {

			cellviewHolder = new CellFindFriendsViewHolder();
			convertView = layoutInflater.inflate(R.layout.cell_view_find_friends,
					null);
			cellviewHolder.imageview = (NetworkImageView) convertView
					.findViewById(R.id.cell_find_friends_networkimageview_avatar);
			cellviewHolder.button = (Button) convertView
					.findViewById(R.id.cell_find_friends_button_avatar);
			cellviewHolder.nameTextView = (TextView) convertView
					.findViewById(R.id.cell_find_friends_textview_name);
			cellviewHolder.interactButton = (Button) convertView
					.findViewById(R.id.cell_find_friends_button_hudong);
			// Both buttons use the adapter as their listener, so nothing in the listener knows the
			// row; the name is passed to onClick through the button's tag.
			cellviewHolder.interactButton.setOnClickListener(this);
			cellviewHolder.button.setOnClickListener(this);
			convertView.setTag(cellviewHolder);

		} else {
			cellviewHolder = (CellFindFriendsViewHolder) convertView.getTag();
		}

		cellviewHolder.index = position;

		Map<String, String> user = friendsArray.get(position);
		cellviewHolder.nameTextView.setText(user.get("name"));
		cellviewHolder.interactButton.setTag(user.get("name"));
		// The default image shows while the avatar loads or if the URL is missing.
		cellviewHolder.imageview.setDefaultImageResId(R.drawable.defaultfriendsimage);
		cellviewHolder.imageview.setImageUrl(user.get("avatar_large"),
				ImageCacheManager.getInstance().getImageLoader());
		return convertView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.cell_find_friends_button_hudong: {
			// The step is only recorded in the application's process log while its countdown timer
			// is running; the text is four string resources joined together.
			if (CommicApplication.isInCountDownTimer()) {
				// 添加操作流程
				CommicApplication.addProcess(CommicApplication.getContext()
						.getResources().getString(R.string.click)
						+ CommicApplication.getContext().getResources()
								.getString(R.string.friends_view_find)
						+ CommicApplication.getContext().getResources()
								.getString(R.string.button)
						+ CommicApplication.getContext().getResources()
								.getString(R.string.find_friends_cell_hudong));
			}
			String arg = ((String) v.getTag());

			// type starts as "", so neither branch runs until setType has set "weibo" or "mobile".
			if (type.equals("weibo")) {
				// Example: a click at 10000 ms records the time; a click at 11500 is 1500 ms
				// later, so it is ignored and the time stays the same; a click at 12100 is 2100 ms
				// later, so it proceeds and records 12100.
				if (mClickPersonTime > 0) {
					long now = System.currentTimeMillis();
					if (now - mClickPersonTime > 2000) {
						mClickPersonTime = now;
					} else {
						break;
					}
				} else {
					mClickPersonTime = System.currentTimeMillis();
				}
				LogHelper.e("Share", "invite clicked!");
				SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
				// 设置分享文本
				sp.setText(CommicApplication.getContext().getResources()
						.getString(R.string.nienie_invite_text_weibo)
						+ "@"
						+ arg
						+ "\n"
						+ CommicApplication.getContext().getResources()
								.getString(R.string.nienie_download_text));
				// 分享网络图片
				sp.setImageUrl("http://cdn.example/invite/comic/img/icon.png");
				Platform weibo = SnsMgr.inst().getmWeibo();
				// The SnsMgr instance receives the share's completion, error and cancel callbacks.
				weibo.setPlatformActionListener(SnsMgr.inst());
				// 执行图文分享
				weibo.share(sp);

			} else if (type.equals("mobile")) {
				// Unlike the Weibo text, the message has no mention, only the invite and download
				// texts.
				String str = CommicApplication.getContext().getResources()
						.getString(R.string.nienie_invite_text_weibo)
						+ CommicApplication.getContext().getResources()
								.getString(R.string.nienie_download_text);
				String phonenumber = getPhoneNumber(arg,
						CommicApplication.getContext());

				TransitionHelper.startSendMessage(phonenumber, str);

			}
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Finds phone numbers of contacts whose display name contains the name anywhere, so "Li" also
	 * matches "Lina". It takes the number from the first row the provider returns and returns
	 * "Unsaved" when no contact matches.
	 */
	public String getPhoneNumber(String name, Context context) {
		String number = null;
		String sql = "display_name like ?";
		String[] selectionArgs = new String[] { "%" + name + "%" };
		String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER };
		Cursor cursor = context.getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection,
				sql, selectionArgs, null);
		if (cursor.moveToFirst()) {
			number = cursor.getString(0);
		}
		// The cursor is closed on both paths, matched and unmatched, before the fallback is
		// applied.
		cursor.close();
		if (number == null) {
			number = "Unsaved";
		}
		return number;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

}
