/*
 * A no-title dialog that lists the given strings, using the app typeface. Tapping a row posts a
 * DetailEventMsg with the row's position as text on the default EventBus. The dialog does not
 * close itself after the tap.
 */
package air.mobi.xy3d.comics.view.custom;

import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.EventMsg;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.List;

public class DetailDialog extends Dialog {

	private final static String TAG = DetailDialog.class.getSimpleName();
	private ListView listView;
	private List<String> mList;

	public DetailDialog(Context context, List<String> list) {
		super(context);
		init(list);
	}

	protected DetailDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener, List<String> list) {
		super(context, cancelable, cancelListener);
		init(list);
	}

	public DetailDialog(Context context, int theme, List<String> list) {
		super(context, theme);
		init(list);
	}

	/**
	 * The no-title feature must be requested before setContentView, which happens later in
	 * onCreate. The list is kept by reference, so changes the caller makes to it appear the next
	 * time the rows are drawn.
	 */
	private void init(List<String> list) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mList = list;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_detail);
		listView = (ListView) findViewById(R.id.dedtail_listView);
		TextView temp = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.dialog_detail_list_item, null)
				.findViewById(R.id.dialogdetail_textView);
		temp.setTypeface(ResourceUtil.getTypeface());
		DetailAdapter adapter = new DetailAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position goes out as a string, for example "2" for the third row. Receivers
				// must parse it back.
				EventBus.getDefault().post(new DetailEventMsg(EventID.DETAIL_DIALOG, String.valueOf(position)));
			}
		});
	}

	/**
	 * Draws each entry of mList as black text in the app typeface. It inflates a fresh row for
	 * every getView call.
	 */
	class DetailAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = (View) LayoutInflater.from(getContext()).inflate(R.layout.dialog_detail_list_item, null);
			TextView tv = (TextView) view.findViewById(R.id.dialogdetail_textView);
			tv.setTextColor(Color.BLACK);
			tv.setTypeface(ResourceUtil.getTypeface());
			tv.setText(mList.get(position));
			return view;
		}
	}

	/**
	 * This is an inner class, so each message keeps a reference to the dialog that created it.
	 */
	public class DetailEventMsg extends EventMsg {
		public DetailEventMsg(EventID id, String msg) {
			super(id, msg);
		}
	}

}
