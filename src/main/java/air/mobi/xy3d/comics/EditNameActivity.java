/*
 * Lets the user set the player name, at most 12 characters with spaces stripped, prefilled with
 * the current name or a default. The "from" extra ("create", "select", "setting" or another value)
 * decides whether the back button shows, where back leads, and what happens after a result. A
 * local player is renamed and saved at once, and this screen posts CHANGE_NAME_SUCCESS to itself.
 * Otherwise a busy dialog shows and saveName runs, and its result arrives as an SnsEventMsg that
 * this screen handles once it has registered on the EventBus at the end of onCreate.
 */
package air.mobi.xy3d.comics;

import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.SnsEventMsg;
import air.mobi.xy3d.comics.event.UploadEventMsg;
import air.mobi.xy3d.comics.helper.ToastHelper;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.login.LoginStatus;
import air.mobi.xy3d.comics.player.Player;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.transition.MainEntryWrapper;
import air.mobi.xy3d.comics.transition.TransitionHelper;
import air.mobi.xy3d.comics.view.custom.BusyDialog;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

public class EditNameActivity extends BaseActivity {

	private EditText editText;
	private ImageButton confirm;
	private ImageView back;
	private String from;
	private TextView title;
	/**
	 * Maximum name length in characters, enforced by the LengthFilter below.
	 */
	private final int EDIT_LIMITED_COUNT = 12;
	private MainEntryWrapper mainEntryWrapper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editname);
		if (LoginStatus.getbFirstLogin()) {
			TransitionHelper.addList(EditNameActivity.this);
		}
		CommicApplication.setsCurrentActivity(EditNameActivity.this);

		Intent intent = getIntent();
		from = intent.getStringExtra("from");

		mainEntryWrapper = new MainEntryWrapper();
		back = (ImageView) this.findViewById(R.id.editname_back);
		editText = (EditText) this.findViewById(R.id.editname_edit);
		confirm = (ImageButton) this.findViewById(R.id.editname_Button);
		title = (TextView) this.findViewById(R.id.editname_text);

		Bitmap bitmap = ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/OK.png");
		confirm.setImageBitmap(bitmap);

		title.setTypeface(ResourceUtil.getTypeface());
		editText.setTypeface(ResourceUtil.getTypeface());

		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A leading space clears the whole field, not just the space.
				if (s.length() > 0) {
					if (s.subSequence(0, 1).toString().equals(" ")) {
						editText.setText("");
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Example: typing "ab c" becomes "abc" with the cursor at 3. setText re-enters the
				// watcher, which then finds no spaces and stops.
				String str = s.toString().replaceAll(" ", "");
				if (!s.toString().equals(str)) {
					editText.setText(str);
					editText.setSelection(str.length());
				}
			}
		});

		InputFilter[] filters = { new InputFilter.LengthFilter(EDIT_LIMITED_COUNT) };
		editText.setFilters(filters);

		// When opened from "create", the back button is hidden and disabled, so the only way
		// forward is to confirm a name.
		if (!from.equals("create")) {
			Bitmap backBit = ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/back.png");
			back.setImageBitmap(backBit);
		} else {
			back.setVisibility(View.GONE);
			back.setEnabled(false);
		}
		String playername = WePlayerMgr.getUserPlayer().getName();
		if (TextUtils.isEmpty(playername)) {
			playername = getResources().getString(R.string.default_name);
		}
		editText.setText(playername);

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (from.equals("create")) {
					TransitionHelper.startCreate();
				} else if (from.equals("select")) {
					TransitionHelper.startSelectAvatar();
				}
				finish();
			}
		});

		confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String name = editText.getText().toString();
				LogHelper.w("TAG", "name: " + name);
				// An empty field saves the localized default name instead.
				if (TextUtils.isEmpty(name)) {
					name = getResources().getString(R.string.default_name);
				}
				if (CommicApplication.isInCountDownTimer()) {
					CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.click)
							+ CommicApplication.getContext().getResources().getString(R.string.editname_confirm));
				}
				if (WePlayerMgr.getUserPlayer().isLocal()) {
					final Player p = WePlayerMgr.getUserPlayer();

					p.setName(name);
					p.save(false);
					// Posting the success event locally sends a local rename down the same handler
					// path as a server reply, including leaving the screen.
					EventBus.getDefault().post(new SnsEventMsg(EventID.CHANGE_NAME_SUCCESS, ""));
				} else {
					BusyDialog.createDialog().show();
					ToastHelper.makeText(
							CommicApplication.getContext(),
							CommicApplication.getContext().getResources().getString(R.string.player_changing_name),
							1000).show();
					WePlayerMgr.getUserPlayer().saveName(name);
				}
			}
		});
		// Registered last, after the views and wrapper exist; onDestroy unregisters before calling
		// super.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// From "create", back does nothing; from "select" it opens avatar selection; from any
		// other origin it finishes this screen.
		if (!from.equals("create")) {
			if (from.equals("select")) {
				TransitionHelper.startSelectAvatar();
			} else {
				finish();
			}
		}
		if (CommicApplication.isInCountDownTimer()) {
			CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.back_press));
		}

	}

	public void onEventMainThread(UploadEventMsg m) {
		EventID id = m.id;

		if (id == EventID.UPLOAD_AVATAR_SUCCESS) {

		}

	}

	public void onEventMainThread(SnsEventMsg m) {
		// Any SnsEventMsg dismisses the busy dialog, including events unrelated to renaming.
		BusyDialog.disappear();
		if (m.id == EventID.CHANGE_NAME_SUCCESS) {

			// An earlier toast, such as the "changing name" one, is cancelled so the result toast
			// replaces it at once.
			if (ToastHelper.instance != null) {
				ToastHelper.instance.cancel();
			}
			ToastHelper.makeText(
					CommicApplication.getContext(),
					CommicApplication.getContext().getResources().getString(R.string.player_change_name_success), 1000)
					.show();
			if (from.equals("setting")) {
				finish();
			} else {
				mainEntryWrapper.initMainEntry();
				mainEntryWrapper.getMainEntryConcrete().checkGotoNextActivity();
			}
		} else if (m.id == EventID.CHANGE_NAME_FAIL) {
			if (ToastHelper.instance != null) {
				ToastHelper.instance.cancel();
			}
			ToastHelper.makeText(CommicApplication.getContext(),
					CommicApplication.getContext().getResources().getString(R.string.player_change_name_fail), 1000)
					.show();
			if (from.equals("setting")) {
				finish();
			} else {
				mainEntryWrapper.initMainEntry();
				mainEntryWrapper.getMainEntryConcrete().checkGotoNextActivity();
			}
		}
	}

	@Override
	protected void onStop() {
		// Dismisses the busy dialog so it is not left showing once the screen is hidden.
		BusyDialog.disappear();
		super.onStop();
	}
}
