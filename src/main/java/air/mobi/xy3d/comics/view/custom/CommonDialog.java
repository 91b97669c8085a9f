/*
 * A simple confirm dialog with a title, a message and two buttons, built from one layout. Either
 * button runs its optional listener and then closes the dialog.
 */
package air.mobi.xy3d.comics.view.custom;

import air.mobi.xy3d.comics.R;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

public class CommonDialog extends Dialog {
	
	private TextView mTitle;
	private TextView mContent;
	private TextView mRightView;
	private TextView mLeftView;
	private View.OnClickListener mRightClickListener;
	private View.OnClickListener mLeftClickListener;

	public CommonDialog(Context context) {
		super(context);
		init();
	}

	protected CommonDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		init();
	}

	public CommonDialog(Context context, int theme) {
		super(context, theme);
		init();
	}
	
	/**
	 * Every constructor calls this, so the views are ready before any setter below runs. Touching
	 * outside does not close the dialog, but the back key still cancels it.
	 */
	private void init(){
		setContentView(R.layout.dialog_common);
		setCanceledOnTouchOutside(false);
		setCancelable(true);
		mTitle = (TextView) findViewById(R.id.delete_title);
		mContent = (TextView) findViewById(R.id.delete_content);
		mRightView = (TextView) findViewById(R.id.delete_update);
		mLeftView = (TextView) findViewById(R.id.delete_cancle);
		mLeftView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mLeftClickListener != null){
					mLeftClickListener.onClick(v);
				}
				// Dismisses even when no listener is set, so a tap always closes the dialog.
				dismiss();
			}
		});
		mRightView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mRightClickListener != null){
					mRightClickListener.onClick(v);
				}
				dismiss();
			}
		});
	}
	
	/**
	 * Calling with a String picks this overload over Dialog.setTitle(CharSequence). That fills the
	 * title TextView in the layout, not the window title.
	 */
	public void setTitle(String text){
		mTitle.setText(text);
	}
	
	public void setTitleViewInvisible(){
		mTitle.setVisibility(View.GONE);
	}
	
	public void setContent(String text){
		mContent.setText(text);
	}
	
	public void setContentViewInvisible(){
		mContent.setVisibility(View.GONE);
	}
	
	/**
	 * The left button shows the negative text and the right button the positive.
	 */
	public void setOption(String negative , String positive){
		mLeftView.setText(negative);
		mRightView.setText(positive);
	}
	
	public void setLeftClickListener(View.OnClickListener l){
		this.mLeftClickListener = l;
	}
	
	public void setRightClickListener(View.OnClickListener l){
		this.mRightClickListener = l;
	}

}
