/*
 * Wraps a PopupWindow, built once in the constructor from the popup_grid layout, that shows an
 * image, a caption and edit and share buttons centred over the given view. showPopup fills in the
 * image and text and shows it, and dismissPopup hides it.
 */
package air.mobi.xy3d.comics.view;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.EditActivity;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.log.LogHelper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

public class PopupMgr{
	private static final String TAG = PopupMgr.class.getSimpleName();
	private PopupWindow pop;
	private Button editButton;
	private Button shareButton;
	private TextView textView;
	private ImageView imageView;
	private View viewContainer;
	public PopupMgr(View v){
		viewContainer = v;
		init();
	}
	
	private void init(){
		// Inflation uses the activity current at construction time, and viewContainer is used
		// later as the anchor for showAtLocation.
		LayoutInflater inflater = LayoutInflater.from(CommicApplication.getsCurrentActivity());
		View view  = inflater.inflate(R.layout.popup_grid, null);
		// Full width, with a fixed height of 200 px. The false flag starts it unfocusable, but
		// setFocusable below turns focus on.
		pop = new PopupWindow(view,android.view.ViewGroup.LayoutParams.MATCH_PARENT,200, false);
		// Giving a PopupWindow a background is what lets the outside-touch setting dismiss it when
		// the user taps outside.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
        pop.setFocusable(true);  
        imageView = (ImageView) view.findViewById(R.id.popup_imageView);
		textView = (TextView) view.findViewById(R.id.popup_textView);
		shareButton = (Button) view.findViewById(R.id.popup_share_button);
		editButton = (Button) view.findViewById(R.id.popup_edit_button);
		shareButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		editButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Edit starts EditActivity from whichever activity is current at the time of the
				// click.
				Intent intent = new Intent(CommicApplication.getContext(),EditActivity.class);
				CommicApplication.getsCurrentActivity().startActivity(intent);
			}
		});
	}
	
	public void showPopup(Bitmap img,String text){
		LogHelper.d(TAG, "showPopup");
		// A null bitmap is only logged; the popup still shows, with the image view left empty.
		if(img==null){
			LogHelper.e(TAG, "showPopup bitmap is null!!!");
		}
       
		imageView.setImageBitmap(img);
		textView.setText(text);
		pop.showAtLocation(viewContainer, Gravity.CENTER, 0, 0);
	}
	
	public void dismissPopup(){
		pop.dismiss();
	}

}
