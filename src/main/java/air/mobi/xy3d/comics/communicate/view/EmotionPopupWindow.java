/*
 * Provides a floating bar of four emotion choices plus a close area, tied to one MainCellView. The
 * constructor builds the popup, hands each EmotionLinearLayout its bitmaps, then computes its
 * scale factors and shows it in the off state. A single touch listener on the content view drives
 * selection by horizontal position: while the finger moves, the choice under it is turned on and
 * enlarged; on release, the choice under it sends one of request types 29 to 32 through the cell's
 * sendRequest with the cell's media id, and the popup closes.
 */
package air.mobi.xy3d.comics.communicate.view;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.communicate.IViewRequest;
import air.mobi.xy3d.comics.log.LogHelper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

public class EmotionPopupWindow extends PopupWindow implements
		IViewRequest,View.OnTouchListener {

	private View contentView;
	private ImageView emtionClose;
	private ImageView emtionBar;
	private EmotionLinearLayout emotionWow;
	private EmotionLinearLayout emotionLaugh;
	private EmotionLinearLayout emotionHehe;
	private EmotionLinearLayout emotionShy;
	private MainCellView mMainCellView;

	public EmotionPopupWindow(Activity context,MainCellView mainCellView) {
		contentView = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.popupwindow_emotion, null);
		setContentView(contentView);	
		// Listening on the whole content view, rather than on each choice, lets one press slide
		// across all choices and be judged by x position alone.
		contentView.setOnTouchListener(EmotionPopupWindow.this);
		setBackgroundDrawable(new ColorDrawable(0));
		// Width and height are 250x70 dp converted with the display density, e.g. 500x140 px at
		// density 2.
		setWidth((int) (250 * CommicApplication.getContext().getResources().getDisplayMetrics().density));
		setHeight((int) (70 * CommicApplication.getContext().getResources().getDisplayMetrics().density));
		setFocusable(true);
		setOutsideTouchable(true);
		update();
		setAnimationStyle(R.style.AnimExpandAndShrink);
		
		emtionClose = (ImageView) contentView.findViewById(R.id.emotion_close);
		emtionBar = (ImageView) contentView.findViewById(R.id.emotion_bar);
		emotionWow = (EmotionLinearLayout) contentView.findViewById(R.id.emotion_wow);
		emotionLaugh = (EmotionLinearLayout) contentView.findViewById(R.id.emotion_laugh);
		emotionHehe = (EmotionLinearLayout) contentView.findViewById(R.id.emotion_hehe);
		emotionShy = (EmotionLinearLayout) contentView.findViewById(R.id.emotion_shy);
		emtionClose.setImageBitmap(sEmotionCloseBitmap);
		emtionBar.setImageBitmap(sEmotionBarBitmap);
		emotionWow.setEmiotnOnBitmap(sEmotionWowOnBitmap);
		emotionLaugh.setEmiotnOnBitmap(sEmotionLaughOnBitmap);
		emotionHehe.setEmiotnOnBitmap(sEmotionHeheOnBitmap);
		emotionShy.setEmiotnOnBitmap(sEmotionShyOnBitmap);		
		emotionWow.setEmtionOffBitmap(sEmotionWowOffBitmap);
		emotionLaugh.setEmtionOffBitmap(sEmotionLaughOffBitmap);
		emotionHehe.setEmtionOffBitmap(sEmotionHeheOffBitmap);
		emotionShy.setEmtionOffBitmap(sEmotionShyOffBitmap);		
		// Order matters for each choice: the bitmaps must be set before setScaleFactors reads the
		// off bitmap's size, and the factors must exist before emotionOff builds the matrix.
		emotionWow.setEmtionMatrix(emotionWow.getEmotionImageView().getImageMatrix());
		emotionLaugh.setEmtionMatrix(emotionLaugh.getEmotionImageView().getImageMatrix());
		emotionHehe.setEmtionMatrix(emotionHehe.getEmotionImageView().getImageMatrix());
		emotionShy.setEmtionMatrix(emotionShy.getEmotionImageView().getImageMatrix());
		emotionWow.setScaleFactors();
		emotionLaugh.setScaleFactors();
		emotionHehe.setScaleFactors();
		emotionShy.setScaleFactors();
		emotionWow.emotionOff();
		emotionLaugh.emotionOff();
		emotionHehe.emotionOff();
		emotionShy.emotionOff();
		emotionWow.getEmotionTextView().setText(R.string.wow);
		emotionLaugh.getEmotionTextView().setText(R.string.laugh);
		emotionHehe.getEmotionTextView().setText(R.string.hehe);
		emotionShy.getEmotionTextView().setText(R.string.shy);
		mMainCellView = mainCellView;
		
	}
	
	/**
	 * Toggles: a call while showing dismisses instead. The -70 dp y offset equals the popup's
	 * height, so its bottom edge meets the anchor's bottom edge rather than hanging below it.
	 */
	public void showPopupWindow(View v){
        if (!this.isShowing()) {
            this.showAsDropDown(v,
            		(int) (-10 * CommicApplication.getContext().getResources().getDisplayMetrics().density),
            		(int) (-70 * CommicApplication.getContext().getResources().getDisplayMetrics().density));
        } else {
            this.dismiss();
        }	
	}
	
    @Override  
    public boolean onTouch(View v, MotionEvent event) {
     	LogHelper.d("Emotion", "Move: X: " + event.getX() + "Y: " + event.getY());
    	float moveX = event.getX();
    	// Edges are read from the children on every event, so they follow the current layout, and
    	// are compared with event.getX(), which is relative to the content view.
    	float closeStart = emtionClose.getX();
    	float wowStart = emotionWow.getX();
    	float laughStart = emotionLaugh.getX();
    	float heheStart = emotionHehe.getX();
    	float shyStart = emotionShy.getX();
    	float shyEnd = emotionShy.getRight();
    	// Slot width is taken from the first two choices and reused for every choice's zoom.
    	float emotionUnit = laughStart - wowStart;
        switch(event.getActionMasked()){  
        case MotionEvent.ACTION_DOWN:
        	LogHelper.d("Emotion", "Down: X: " + event.getX() + "Y: " + event.getY());
        	break;
        case MotionEvent.ACTION_UP:
        	// Ranges are half-open, [start, next start), so a release on a shared edge picks only
        	// the right-hand choice; a release outside every range leaves the popup open.
        	LogHelper.d("Emotion", "Up: X: " + event.getX() + "Y: " + event.getY());
        	// 29..32: emotion requests for wow, laugh, hehe and shy
        	if(moveX >= wowStart && moveX < laughStart){
        		mMainCellView.sendRequest(29, 
        				mMainCellView.getmData().getMedia_id());
        		dismiss();
        	}
        	if(moveX >= laughStart && moveX < heheStart){
        		mMainCellView.sendRequest(30, 
        				mMainCellView.getmData().getMedia_id());
        		dismiss();
        	}
        	if(moveX >= heheStart && moveX < shyStart){
        		mMainCellView.sendRequest(31, 
        				mMainCellView.getmData().getMedia_id());
        		dismiss();
        	}
        	if(moveX >= shyStart && moveX < shyEnd){
        		mMainCellView.sendRequest(32, 
        				mMainCellView.getmData().getMedia_id());
        		dismiss();
        	}      	
        	// The close area runs from the close image's left edge up to the first choice.
        	if(moveX >= closeStart && moveX < wowStart){
        		dismiss();
        	}
        	// Every release clears the highlight, even after dismiss, so the next showing starts
        	// with none lit.
        	emotionWow.emotionOff();
        	emotionLaugh.emotionOff();
        	emotionHehe.emotionOff();
        	emotionShy.emotionOff();
            break;  
        case MotionEvent.ACTION_CANCEL:
        	LogHelper.d("Emotion", "Cancel: X: " + event.getX() + "Y: " + event.getY());
        	// A cancelled gesture sends nothing and only clears the highlight.
        	emotionWow.emotionOff();
        	emotionLaugh.emotionOff();
        	emotionHehe.emotionOff();
        	emotionShy.emotionOff();
        	break;
        case MotionEvent.ACTION_MOVE: 
        	LogHelper.d("Emotion", "Move: X: " + event.getX() + "Y: " + event.getY());
        	if(moveX >= wowStart && moveX < laughStart){
            	emotionWow.emotionOn();
            	emotionLaugh.emotionOff();
            	emotionHehe.emotionOff();
            	emotionShy.emotionOff();
            	// Zoom peaks at the slot centre and falls off linearly. Example: wowStart 40, unit
            	// 60, centre 70; at x=70 the scale is 2.0, at x=40 it is 2.0-30/60=1.5, so across
            	// a slot it stays between 1.5 and 2.
            	emotionWow.scaleImageView(2.0f-Math.abs((moveX-(wowStart+emotionUnit/2))/emotionUnit));
            	
        	}
        	if(moveX >= laughStart && moveX < heheStart){
            	emotionWow.emotionOff();
            	emotionLaugh.emotionOn();
            	emotionHehe.emotionOff();
            	emotionShy.emotionOff();
            	emotionLaugh.scaleImageView(2.0f-Math.abs((moveX-(laughStart+emotionUnit/2))/emotionUnit));
        	}
        	if(moveX >= heheStart && moveX < shyStart){
            	emotionWow.emotionOff();
            	emotionLaugh.emotionOff();
            	emotionHehe.emotionOn();
            	emotionShy.emotionOff();
            	emotionHehe.scaleImageView(2.0f-Math.abs((moveX-(heheStart+emotionUnit/2))/emotionUnit));
        	}           	
        	if(moveX >= shyStart && moveX < shyEnd){
            	emotionWow.emotionOff();
            	emotionLaugh.emotionOff();
            	emotionHehe.emotionOff();
            	emotionShy.emotionOn();
            	emotionShy.scaleImageView(2.0f-Math.abs((moveX-(shyStart+emotionUnit/2))/emotionUnit));
        	}
        	// Outside the row of choices nothing is lit; the close area lies left of wowStart and
        	// lands here too.
        	if(moveX < wowStart || moveX > shyEnd){
            	emotionWow.emotionOff();
            	emotionLaugh.emotionOff();
            	emotionHehe.emotionOff();
            	emotionShy.emotionOff();
        	}           	
            break;  
        default:  
            break;  
        }  
        // Returning true for every action claims the gesture, so later MOVE and UP events keep
        // arriving here.
        return true;  
    }
	/**
	 * The IViewRequest methods here do nothing and return null, 0 or false.
	 */
	@Override
	public <V> void request(V o) {
		
	}
	@Override
	public void refresh() {
		
	}
	@Override
	public <T> T getData() {
		return null;
	}
	@Override
	public int getResourceId(int requestType) {
		return 0;
	}
	@Override
	public String getMedia_link() {
		return null;
	}
	@Override
	public int getUserid() {
		return 0;
	}
	@Override
	public void setImage(Bitmap bitmap) {
		
	}
	@Override
	public void setIcon(Bitmap bitmap) {
		
	}
	@Override
	public String getLog() {
		return null;
	}
	@Override
	public int getIconVersion() {
		return 0;
	}
	@Override
	public View generateView() {
		return null;
	}
	@Override
	public void getDate(long date) {
		
	}
	@Override
	public void updateCommendImage(boolean commend) {
		
	}
	@Override
	public boolean handlerRequest(Integer requestId, Integer requestType,
			Integer callback) {
		return false;
	}
	@Override
	public boolean checkImageRequest(Integer resourceId, Integer requestType,
			Integer callback) {
		return false;
	}

}
