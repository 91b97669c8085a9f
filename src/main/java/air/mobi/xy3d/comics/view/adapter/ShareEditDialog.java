/*
 * Shows a full-screen, undimmed dialog anchored to the bottom, holding an image and a text field
 * for share text. onCreate reads the image and starting text once, so setmBitmapImg and
 * setmTextString only take effect when called before the dialog is first shown. Clicks on the
 * confirm view and on the bottom area both go to the listener from setmEnsureClickListener, which
 * can tell them apart by view id.
 */
package air.mobi.xy3d.comics.view.adapter;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class ShareEditDialog extends Dialog implements
		View.OnClickListener {
	private ImageView mImgView;
	private EditText mEditText;
	private View mViewBottom;
	private Bitmap mBitmapImg;
	private String mTextString;
	private TextView mEnsure;
	private View.OnClickListener mEnsureListener;

	public ShareEditDialog(Context context) {
		super(context);
	}

	public ShareEditDialog(Context context, int theme) {
		super(context, theme);
	}

	public ShareEditDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to come before setContentView, because Android rejects window features requested
		// after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(true);
		setCancelable(true);
		// Color 0 is fully transparent, so only what the layout itself draws is visible.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);
		setContentView(R.layout.dialog_edit_input);

		mEditText = (EditText) findViewById(R.id.edit_input_edit_text);
		mEnsure = (TextView) findViewById(R.id.edit_input_ok);
		mImgView = (ImageView) findViewById(R.id.edit_input_eidt_image);
		mViewBottom = findViewById(R.id.edit_input_bottom);
		mEditText.setFocusable(true);
		mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Keeps the soft keyboard shown while the field has focus.
				if (hasFocus) {
					getWindow()
							.setSoftInputMode(
									WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(s.length()>0){
					// A leading space clears the whole text, not just the space, so input can
					// never start with a blank.
					if (s.charAt(0) == ' ') {
						mEditText.setText("");
					}
					
					// Once the text reaches 140 characters, every change shows a warning toast;
					// the text itself is not cut.
					if(s.length()>139){
					Toast.makeText(CommicApplication.getContext(), CommicApplication.getContext().getString(R.string.edit_title), Toast.LENGTH_SHORT).show();
					}
				}			
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		if (mBitmapImg != null) {
			mImgView.setImageBitmap(mBitmapImg);
		}
		if (mTextString != null) {
			mEditText.setText(mTextString);
		}

		mViewBottom.setOnClickListener(this);
		mEnsure.setOnClickListener(this);
	}

	public EditText getmEditText() {
		return mEditText;
	}

	public void setmEditText(EditText mEditText) {
		this.mEditText = mEditText;
	}

	public Bitmap getmBitmapImg() {
		return mBitmapImg;
	}

	public void setmBitmapImg(Bitmap mBitmapImg) {
		this.mBitmapImg = mBitmapImg;
	}

	public String getmTextString() {
		return mTextString;
	}

	public void setmTextString(String mTextString) {
		this.mTextString = mTextString;
	}

	

	@Override
	public void onClick(View v) {
		// With no listener set, both clicks do nothing and the dialog stays open.
		if (mEnsureListener != null) {
			mEnsureListener.onClick(v);
		}
	}
	
	public void setmEnsureClickListener(View.OnClickListener listener) {
		this.mEnsureListener = listener;
	}
}
