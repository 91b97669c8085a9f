/*
 * Provides a bottom-anchored, full-width dialog for entering a comment, with a character counter
 * and a send button. The constructors set up the window through init(), and onCreate then inflates
 * the layout and wires the text watcher, the back-key handler and the click handlers.
 * onTextChanged copies the typed text into mText. The send button passes that text to the
 * IDialogListener and closes the dialog, unless the text is empty. refresh and replyObject only
 * act once onCreate has found the edit field, and replyObject shows mName as the hint, so setmName
 * should be called first.
 */
package air.mobi.xy3d.comics.communicate.view;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.communicate.IDialogListener;
import air.mobi.xy3d.comics.helper.ToastHelper;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InputDialog extends Dialog implements TextWatcher{
	public static final int INVALID_ID = 0;
	
	private LinearLayout inputLayout;
	private IDialogListener iDialogListener;
	private Button mButton;
	private BackEditText mEditText;
	private String mName;
	private TextView mTextCount;
	/**
	 * Latest text of the edit field, updated on each change; it stays null until the user first
	 * types, and the send button treats null as empty.
	 */
	private String mText; 
	
	public InputDialog(Context context){
		super(context);
		init();
	}
	
	protected InputDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener){
		super(context, cancelable, cancelListener);
		init();
	}
	
	public InputDialog(Context context, int theme){
		super(context, theme);
		init();
	}
	
	private void init(){
		// Must run before setContentView in onCreate, because Android rejects window features
		// requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(true);
		
		Window window = getWindow();
		window.setGravity(Gravity.BOTTOM);
		// Opens the soft keyboard when the dialog shows; FLAG_DIM_BEHIND is cleared below so the
		// screen behind the dialog is not dimmed.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		window.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
		android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_input);
		
		// Forces the root input layout to the full screen width in pixels, to match the
		// MATCH_PARENT window.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(CommicApplication.ScreenWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
		inputLayout = (LinearLayout) findViewById(R.id.input_layout);
		inputLayout.setLayoutParams(layoutParams);
		
		mButton = (Button)findViewById(R.id.inputButton);
		mEditText = (BackEditText) findViewById(R.id.inputEdit);
		mTextCount = (TextView) findViewById(R.id.inputTextCount);
		
		mEditText.addTextChangedListener(this);
		// The back key inside the edit field closes the dialog at once, without sending anything.
		mEditText.setListener(new IEditListener() {
			@Override
			public void onKeyBack() {
				dismiss();
			}
		});
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty or null text keeps the dialog open and only shows a toast; otherwise the
				// listener, if one is set, gets the text, and the dialog is dismissed whether or
				// not a listener exists.
				if(TextUtils.isEmpty(mText)){
					ToastHelper.makeText(CommicApplication.getsCurrentActivity(), CommicApplication.getContext().getResources().getString(R.string.empty_comment)).show();
				}else{
					if(iDialogListener != null){
						iDialogListener.getEdit(mText);
					}
					dismiss();
				}
			} 
		});
		
		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning false leaves IME actions to the default handling.
				return false;
			}
		});
	}
	
	public void setListener(IDialogListener l){
		this.iDialogListener = l;
	}
	
	public void refresh(String str){
		if(mEditText != null){
			mEditText.setText(str);
		}
	}
	
	public void replyObject(){
		if(mEditText != null){
			mEditText.setHint(mName);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		mText = s.toString();
		// Counts down from 140, so 5 typed characters show 135; the send button switches to the
		// highlight colour once there is any text.
		int size = 140 - s.length();
		mTextCount.setText(new StringBuilder(String.valueOf(size)).toString());
		if(s.length() > 0){
			mButton.setTextColor(CommicApplication.getContext().getResources().getColor(R.color.custom_red));
		}else{
			mButton.setTextColor(CommicApplication.getContext().getResources().getColor(R.color.text_color));
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
	
	public String getmName() {
		return mName;
	}

	public void setmName(String name) {
		this.mName = name;
	}

	public interface IEditListener{
		public void onKeyBack();
	}
}
