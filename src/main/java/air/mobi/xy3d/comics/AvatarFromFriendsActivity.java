/*
 * Lists avatars in a ListView whose adapter is registered on the event bus for this activity's
 * lifetime, so posted events can fill the list while the screen is open. The button starts the
 * create transition with arguments 3 and 2 and then closes this screen. Leaving with back instead
 * shows a busy dialog and posts a token-login-failure event with an empty message.
 */
package air.mobi.xy3d.comics;

import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.SnsEventMsg;
import air.mobi.xy3d.comics.transition.TransitionHelper;
import air.mobi.xy3d.comics.view.adapter.AvatarFromFriendsAdapter;
import air.mobi.xy3d.comics.view.custom.BusyDialog;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import de.greenrobot.event.EventBus;

public class AvatarFromFriendsActivity extends BaseActivity {

	private ListView listview;

	private Button button;

	private AvatarFromFriendsAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_avatar_from_friends);

		listview = (ListView) findViewById(R.id.view_avatar_from_friends_listview);

		button = (Button) findViewById(R.id.view_avatar_from_friends_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				TransitionHelper.startCreate(3, 2);
				AvatarFromFriendsActivity.this.finish();
			}
		});

		adapter = new AvatarFromFriendsAdapter();
		listview.setAdapter(adapter);

		// 注册adapter接收EventBus事件，在onDestroy中取消注册
		EventBus.getDefault().register(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.avatar_from_friends, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the register call in onCreate, so the adapter stops receiving events once the
		// screen is gone.
		EventBus.getDefault().unregister(adapter);
	}

	public void onBackPressed() {
		super.onBackPressed();
		// 按下回退键时发送token登录失败事件
		BusyDialog.createDialog().show();
		EventBus.getDefault().post(new SnsEventMsg(EventID.TOKEN_LOGIN_FAIL, ""));
		this.finish();
	};
}
