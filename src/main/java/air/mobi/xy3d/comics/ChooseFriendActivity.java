/*
 * Lets the user pick a friend from a three-column grid with a search header above it. onCreate
 * builds the header, the friend count and the adapter, which takes two flags from the launching
 * intent. Each edit to the search box filters the adapter and shows the count only while the query
 * is empty. onResume loads the friend list once, and a touch outside the focused text box hides
 * the soft keyboard.
 */
package air.mobi.xy3d.comics;

import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.helper.SharedSettingUtil;
import air.mobi.xy3d.comics.helper.ToastHelper;
import air.mobi.xy3d.comics.login.LoginStatus;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.sns.SnsMgr;
import air.mobi.xy3d.comics.transition.TransitionHelper;
import air.mobi.xy3d.comics.view.adapter.ChooseFriendAdapter;
import air.mobi.xy3d.comics.view.custom.GridViewWithHeaderAndFooter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class ChooseFriendActivity extends BaseActivity implements View.OnClickListener{

	private ImageView chooseFriCancel;
	private GridViewWithHeaderAndFooter chooseGridview;
	private ChooseFriendAdapter adapter;
	private View mHeaderView;
	private ImageView mSearchImg;
	private EditText mEditText;
	private TextView mTextView;
	private View mBottomView;
    private boolean firstin = true;
    private boolean istorefresh = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 setContentView(R.layout.activity_choose_friend);
		 // Only on a first login is the activity added to the transition list.
		 if(LoginStatus.getbFirstLogin())
		 TransitionHelper.addList(ChooseFriendActivity.this);
		 
		 chooseFriCancel = 
				 (ImageView) findViewById(R.id.choose_fri_ib_cancel);
		 chooseFriCancel.setOnClickListener(this);
		 
		 // Both intent extras default to false when the caller leaves them out.
		 adapter = new ChooseFriendAdapter(getIntent().getBooleanExtra("isChangeMainPlayer", false),getIntent().getBooleanExtra("isForAction", false));
		 chooseGridview =(GridViewWithHeaderAndFooter) findViewById(R.id.choose_friend_listview);
		 mHeaderView = getLayoutInflater().inflate(R.layout.choose_friends_head, chooseGridview,false);
		 mSearchImg = (ImageView) mHeaderView.findViewById(R.id.header_choose_friends_img);
		 mSearchImg.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/icon-search.png"));
		 mEditText = (EditText) mHeaderView.findViewById(R.id.header_choose_friends_editText);
		 mTextView = (TextView) mHeaderView.findViewById(R.id.header_choose_friends_counts);
		 mBottomView = mHeaderView.findViewById(R.id.header_choose_friends_bootom_view);
		 // Fills the "%s" placeholder with the adapter's player count, so a string like "%s
		 // friends" with 12 players becomes "12 friends".
		 final String mText = CommicApplication.getContext().getResources().getString(R.string.choose_fri_counts).
				 replace("%s",""+adapter.getPlayerCounts());
		 mTextView.setText(mText);
		 // The header is passed with null data and isSelectable false, so it scrolls with the grid
		 // but can't be picked like a friend cell.
		 chooseGridview.addHeaderView(mHeaderView,null,false);
		 Bitmap cancelImage = ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/back.png");
		 chooseFriCancel.setImageBitmap(cancelImage);
		 chooseGridview.setAdapter(adapter);
		 chooseGridview.setNumColumns(3);
		 // A fully transparent selector, so pressed cells show no highlight.
		 chooseGridview.setSelector(new ColorDrawable(0));
		 mEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The count and its bottom view are shown only for an empty query; any other text
				// hides them and the adapter filters on the full string.
				if (s.length() == 0){
					setShowFriendsCount(true);
				}else{
					setShowFriendsCount(false);
				}
				adapter.search(s.toString());
			}
		});
	}
	
	/*隐藏输入框*/
	public boolean dispatchTouchEvent(MotionEvent ev) {  
        // The focus is read before the event is dispatched, so only a touch that starts while an
        // EditText has focus is checked.
        View v = getCurrentFocus();  

        boolean ret = super.dispatchTouchEvent(ev);  

        if (v instanceof EditText) {  
               View w = getCurrentFocus();  
               int scrcoords[] = new int[2];  
               w.getLocationOnScreen(scrcoords);  
               // Turns the raw screen touch into the focused view's parent coordinates, so it can
               // be compared with its bounds. For example, with the view at screen x 100, left 20
               // and raw x 50, x is 50 + 20 - 100 = -30, which is below 20, so the keyboard is
               // hidden.
               float x = ev.getRawX() + w.getLeft() - scrcoords[0];  
               float y = ev.getRawY() + w.getTop() - scrcoords[1];  
         
            // Only ACTION_DOWN is checked, so a drag or a lift doesn't hide the keyboard again.
            if (ev.getAction() == MotionEvent.ACTION_DOWN 
            		&& (x < w.getLeft() || x >= w.getRight() 
                    || y < w.getTop() || y > w.getBottom()) ) {  
               InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
               imm.hideSoftInputFromWindow(w.getWindowToken(), 0); 
              }  
           }  
       return ret;  
    } 
	
	private void setShowFriendsCount(boolean isShow){
		if (isShow){
			mTextView.setVisibility(View.VISIBLE);
			mBottomView.setVisibility(View.VISIBLE);
		}else{
			mTextView.setVisibility(View.GONE);
			mBottomView.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onDestroy() {
		// The adapter releases its own resources before the grid drops it and both references are
		// cleared.
		adapter.onDestroy();
		adapter = null;
		chooseGridview.setAdapter(null);
		chooseGridview = null;
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        // Both branches behave the same. On the first resume an empty or null friend list triggers
        // a full load with a callback, and a non-empty list is refreshed in the background. Later
        // resumes reload only when istorefresh is set.
        boolean refresh = false;		
		if(!WePlayerMgr.getUserPlayer().isLocal()){
			if(firstin){
				if(WePlayerMgr.getUserPlayer().getM_snsFriends()==null || WePlayerMgr.getUserPlayer().getM_snsFriends().size()<=0){
					refresh = true;
				}			
				if(!refresh){
					getFriendsInBackground();
				}					
				// Clearing firstin means the first-resume check runs once per activity instance.
				firstin = false;
				istorefresh = false;
			}
			else if(istorefresh){
				refresh = true;
				istorefresh = false;
			}
		}else{
			if(firstin){
				if(WePlayerMgr.getUserPlayer().getM_snsFriends()==null || WePlayerMgr.getUserPlayer().getM_snsFriends().size()<=0){
					refresh = true;
				}			
				if(!refresh){
					getFriendsInBackground();
				}					
				firstin = false;
				istorefresh = false;
			}
			else if(istorefresh){
				refresh = true;
				istorefresh = false;
			}
		}
		if(refresh){
			getFriends(false);
		}
	}	
	
	private void getFriends(final boolean showTip){
		WePlayerMgr.getUserPlayer().getAllFriends(new SnsMgr.voidBlock() {						
			@Override
			public void voidBlockMethod() {
				// The tip is shown at most once, because a shared setting records that it was
				// shown. The only caller here passes false, so the callback does nothing.
				if (showTip && !SharedSettingUtil.getBoolean("yourfriendisinlist")){
					SharedSettingUtil.setBoolean("yourfriendisinlist",true);
					String text = CommicApplication.getContext().getResources().getString(R.string.yourfriendisinlist);
					ToastHelper.makeText(CommicApplication.getContext(), text, 2000L).show();
				}
			}						
		});
	}
	
	private void getFriendsInBackground(){ 
	    WePlayerMgr.getUserPlayer().getAllFriendsInBackground();
	}		

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.choose_fri_ib_cancel:
			// The cancel button acts like the system back key.
			super.onBackPressed();
		default:
			break;
		}
		
	}
}
