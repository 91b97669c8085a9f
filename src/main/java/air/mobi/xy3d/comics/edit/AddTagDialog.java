/*
 * Lets the user pick up to six short tags for a shared image and writes them into a
 * ShareImageDialog's tag text. On creation a background task samples up to 30 distinct tags from
 * ComicsMgr. These are laid out as centred rows of tappable suggestions, and a new row starts when
 * the estimated width would overflow. Tapping a suggestion, or typing a word and then a space,
 * adds a removable "×" chip to editSrc; tapping a chip removes it and re-enables the matching
 * suggestion. The OK button joins a prefix chosen by mType with the chip texts, shows the result
 * on the share dialog and cancels this dialog, so setmType and setShareDialog must be called
 * before it is pressed.
 */
package air.mobi.xy3d.comics.edit;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.comics.ComicsMgr;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.view.MainViewHolder;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class AddTagDialog extends Dialog {

	private LinearLayout mLayout;
	private EditText mText;
	private ImageButton mButton;
	private int screenWidth, screenHeight;
	float density;
	private List<TextView> textViewList;
	/**
	 * Distinct tags drawn by randomGetTag, at most 30; filled on the background thread, then
	 * published one by one in order.
	 */
	private List<String> tagRndList = new ArrayList<String>();
	private LinearLayout editLayout;
	private RelativeLayout titleLayout;
	private LinearLayout editSrc;
	private ShareImageDialog shareDialog ;
	private String mType;
	private String mString ;
	
	public AddTagDialog(Context context , int theme){
		super(context, theme);
		init();
	}
	
	private void init(){
		setContentView(R.layout.view_addtag);
		
		mLayout = (LinearLayout) findViewById(R.id.container);
		editSrc = (LinearLayout) findViewById(R.id.addTag_edit_src);
		titleLayout = (RelativeLayout) findViewById(R.id.addTag_title_layout);
		editLayout = (LinearLayout) findViewById(R.id.addTag_edit_layout); 
		mText = (EditText) findViewById(R.id.addTag_edit_tag);
		mButton = (ImageButton) findViewById(R.id.addTag_output);
		mButton.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/OK.png"));
		mText.setHintTextColor(Color.parseColor("#8A000000"));
		
		screenWidth = CommicApplication.ScreenWidth ;
		// Leaves 80dp of horizontal room for the suggestion rows, e.g. 1080px at density 2 gives
		// 920px.
		screenWidth = (int) (screenWidth - CommicApplication.ScreenDensity * 80);
		screenHeight = CommicApplication.ScreenHeight ;
		textViewList = new ArrayList<TextView>();
		
		// Title and input bars each take one thirteenth of the screen height, e.g. 1920px gives
		// 147px.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, screenHeight / 13);
		titleLayout.setLayoutParams(params);
		editLayout.setLayoutParams(params);
		
		// Runs on the shared thread pool so tag sampling stays off the UI thread; rows are added
		// on the UI thread as progress arrives.
		new TabTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		mText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				 // A leading space clears the box. A trailing space commits the whole text, space
				 // included, but only when it is at most six characters, so "hello " (6) becomes a
				 // chip while "hellos " (7) only shows a toast. Clearing the box fires this
				 // listener again with empty text, which the length check ignores.
				 if(s.length() > 0 ){
					 if(s.charAt(0) ==  ' '){
						 mText.setText("");
					 }else{
						 // a trailing space commits the typed word as a tag
						 if(s.charAt(s.length()-1) == ' '){
							 if(s.length()> 6){
								 Toast.makeText(CommicApplication.getContext(), 
										 CommicApplication.getContext().getString(R.string.add_num), Toast.LENGTH_SHORT).show();
							 }else{
								 String str = s.toString() ;
								 addSrc(str);
								 mText.setText("");
							 }
						 }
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
		
		mButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setTagString();
			}
		});
		
	}
	
	/**
	 * Any mType other than "PhotoActivity" takes its prefix from the tab currently selected in
	 * MainViewHolder.
	 */
	private void setTagString(){
		if(mType.equals("PhotoActivity")){
			mString = CommicApplication.getContext().getResources().getString(R.string.tag_photo);
		}else{
			mString = MainViewHolder.getInstance().getSelectTabString();
		}
		for(int i = 0 ; i<editSrc.getChildCount() ; i++){
			// Chip texts end in " ×" from iniTextView; stripping it leaves the tag, still carrying
			// the trailing space of typed tags, which is appended after a single space.
			String tag=((TextView)editSrc.getChildAt(i)).getText().toString().replace(" ×", "");
			mString = mString +" "+ tag ;
		}
		
		// Posted to the share dialog's view, so the layout and text are applied on its UI queue
		// after this method has returned and cancelled this dialog.
		shareDialog.addTagText.post(new Runnable() {
			
			@Override
			public void run() {
				LinearLayout.LayoutParams params_text_tag = null;
				// Long strings get a fixed width of two thirds of the screen, e.g. on a 1080px
				// screen a string estimated above 810px is shown 720px wide; shorter ones wrap
				// their content.
				if(getLength(mString) > CommicApplication.ScreenWidth*3/4){
					params_text_tag = new LinearLayout.LayoutParams(CommicApplication.ScreenWidth*2/3, LinearLayout.LayoutParams.MATCH_PARENT);
				}else {
					params_text_tag = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
				}
				params_text_tag.setMargins(10, 0, 0, 0);
				shareDialog.addTagText.setLayoutParams(params_text_tag);
				
				shareDialog.addTagText.setText(mString);
				shareDialog.addTagText.setGravity(Gravity.CENTER_VERTICAL);
				
			}
		});
		
		cancel();
	}
	
	private LinearLayout initLayout(){
		LinearLayout layout = new LinearLayout(CommicApplication.getContext()) ;
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		return layout ;
	}
	
	private View initView(String str){
		View view = LayoutInflater.from(CommicApplication.getContext()).inflate(R.layout.cell_addtag_item, null);
		TextView textString = (TextView) view.findViewById(R.id.addtag_text);
		textString.setTextColor(Color.parseColor("#8A000000"));
		textString.setText(str);
		textString.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The suggestion's tag holds its raw text, set in initView. addSrc is called even
				// when six chips exist; it then only shows a toast, and the suggestion stays
				// selectable.
				String str = (String) v.getTag();
				if (editSrc.getChildCount() < 6) {
					v.setSelected(true);
					((TextView)v).setTextColor(Color.WHITE);
					v.setClickable(false);
				}
				addSrc(str);
			}
		});
		textString.setTag(str);
		textViewList.add(textString);
		return view ;
	}
	
	private TextView iniTextView(final String str){
		TextView textView = new TextView(CommicApplication.getContext());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params.setMargins(5, 5, 5, 5);
		textView.setLayoutParams(params);
		// The " ×" suffix marks the chip as removable and is stripped again in setTagString.
		textView.setText(str +" ×");
		textView.setTextSize(12);
		textView.setSingleLine(true);
		textView.setPadding(10, 10, 10, 10);
		textView.setTextColor(Color.WHITE);
		textView.setBackgroundDrawable(CommicApplication.getContext().getResources().getDrawable(R.drawable.bg_addtag_edit));
		textView.setClickable(true);
		textView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((LinearLayout)editSrc.getTag()).removeView(v);
				TextView t ;
				for(int i = 0 ; i<textViewList.size() ; i++){
					t = textViewList.get(i) ;
					// Suggestions are re-enabled by matching their text to this chip's tag; a
					// typed tag keeps its trailing space, so it only matches a suggestion with
					// that same space.
					if(t.getText().toString().equals(str)){
						t.setSelected(false);
						t.setTextColor(Color.parseColor("#8A000000"));
						t.setClickable(true);
					} 
				}
				
			}
		});
		return textView ;
	}
	
	private void addLayout(List<String> items){
		LinearLayout layout = initLayout();
		for(String item : items){
			View view = initView(item);
			layout.addView(view);
		}
		mLayout.addView(layout);
	}
	
	public void addSrc(String str){
		TextView textView = iniTextView(str);
		// At most six chips; a seventh attempt only shows the tag_counts toast.
		if(editSrc.getChildCount() < 6){
			editSrc.addView(textView);
			// Stores editSrc as its own tag so the chip click handlers can reach it.
			editSrc.setTag(editSrc);
		}else{
			Toast.makeText(CommicApplication.getContext(), CommicApplication.getContext().getResources().getString(R.string.tag_counts), Toast.LENGTH_SHORT).show();
		}
	}
	
	class TabTask extends AsyncTask<Void, String, Boolean>{
		/**
		 * Estimated width and tags of the row being filled; touched only on the UI thread in
		 * onPreExecute, onProgressUpdate and onPostExecute.
		 */
		int lineWidth = 0;
		LinearLayout lineLayout = null;
		List<String> items = null ;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			items = new ArrayList<String>();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			if(ComicsMgr.getInstance().getmTagList() != null){
				randomGetTag(ComicsMgr.getInstance().getmTagList());
				for(int i = 0 ; i<tagRndList.size() ; i++){
					this.publishProgress(tagRndList.get(i));
				}
			}
			return true;
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			// Adds this tag's estimated width. On overflow the current row is flushed and this tag
			// starts the next row with its own width.
			int length = getLength(values[0]);
			lineWidth += length;
			
			// start a new row once the current one would overflow
			if(lineWidth > (screenWidth - (80 * density))){
				addLayout(items);
				items.clear();
				items.add(values[0]);
				lineWidth = length;
			} else {
				items.add(values[0]);
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Flushes the last, partly filled row.
			addLayout(items);
		}
	}
	
	/**
	 * Estimates a chip's width as 12sp per character plus 30dp of padding, in pixels; e.g. with a
	 * scale of 2 for both, "hello" gives 5×24+60 = 180px.
	 */
	private int getLength(String value) {
		int strLength = value.length();
		float strPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, CommicApplication.getContext().getResources().getDisplayMetrics());
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, CommicApplication.getContext().getResources().getDisplayMetrics());
		int totalLength = (int) (strLength * strPx + px);
		return totalLength;
	}
	
	public void randomGetTag(List<String> list){
		if(list != null){
			for(int i = 0 ; i<list.size() ; i++){
				// Makes list.size() draws with replacement and keeps only new tags, so repeated
				// draws make the result shorter than the list, e.g. a 10-tag list may yield 6. It
				// stops early once 30 distinct tags are kept.
				int num = (int)(list.size()*Math.random());
				String str = list.get(num);
				if(!tagRndList.contains(str)){
					tagRndList.add(str);
				}
				if(tagRndList.size() == 30){
					break ;
				}
			}
		}
	}

	public ShareImageDialog getShareDialog() {
		return shareDialog;
	}

	public void setShareDialog(ShareImageDialog shareDialog) {
		this.shareDialog = shareDialog;
	}

	public String getmType() {
		return mType;
	}

	public void setmType(String mType) {
		this.mType = mType;
	}
	
}
