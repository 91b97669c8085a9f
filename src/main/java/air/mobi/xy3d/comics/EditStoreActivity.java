/*
 * Lists the items from the local store database's items table; when there are none, it shows a
 * notice and a button that leads to the store. The list adapter reports its length through
 * StoreListListener, and a report of 0 switches the screen to the notice view.
 */
package air.mobi.xy3d.comics;

import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.store.StoreDBMgr;
import air.mobi.xy3d.comics.store.StoreInventoryData;
import air.mobi.xy3d.comics.transition.TransitionHelper;
import air.mobi.xy3d.comics.view.adapter.EditStoreAdapter;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class EditStoreActivity extends BaseActivity {
	private ListView storeeditlist;

	public ImageButton backButton;

	public TextView notice;

	public Button gotoStoreButton;

	private String TAG;
	ArrayList<HashMap<String, Object>> listItem;

	/**
	 * Callback through which the adapter reports a list length; the listener below reacts only to
	 * a length of 0.
	 */
	public interface StoreListListener {
		public void listNotify(int length);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editstore);

		storeeditlist = (ListView) findViewById(R.id.storeeditlist);
		backButton = (ImageButton) findViewById(R.id.BackButton);
		notice = (TextView) findViewById(R.id.notice);
		gotoStoreButton = (Button) findViewById(R.id.gotoStoreButton);

		backButton.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/back.png"));

		ArrayList<StoreInventoryData> lists = StoreDBMgr.getInstance().getAllItemsInItemsTable();
		// A null or empty result goes straight to the notice view, and no adapter or item listener
		// is set.
		if (lists != null && lists.size() != 0) {
			EditStoreAdapter adapter = new EditStoreAdapter(lists);
			adapter.setListener(new StoreListListener() {

				@Override
				public void listNotify(int length) {
					// Emptying the list at run time swaps to the notice, but nothing here swaps
					// back to the list.
					if (length == 0) {
						showText();
					}
				}
			});

			storeeditlist.setAdapter(adapter);
			showList();
			storeeditlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
					TAG = String.valueOf(pos);
					Log.d("tag", "hello " + TAG);
					setTitle("Pressed");

				}
			});
		} else {
			showText();
		}

		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditStoreActivity.this.finish();

			}
		});

		gotoStoreButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the store with true and closes this screen, so backing out of the store
				// does not return here.
				TransitionHelper.startStore(true);
				EditStoreActivity.this.finish();

			}
		});

	}

	/**
	 * showList and showText set the same three views in opposite ways, so either the list or the
	 * notice with its button is visible, never both.
	 */
	private void showList() {
		notice.setVisibility(View.GONE);
		gotoStoreButton.setVisibility(View.GONE);
		storeeditlist.setVisibility(View.VISIBLE);
	}

	private void showText() {
		storeeditlist.setVisibility(View.GONE);
		notice.setVisibility(View.VISIBLE);
		gotoStoreButton.setVisibility(View.VISIBLE);
	}

}
