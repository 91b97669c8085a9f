/*
 * A vertical layout showing a photo preview above a pair of boy and girl toggle buttons. drawPic
 * builds the children. The preview gets whatever height remains after the buttons, margins, status
 * bar and caller offset, and keeps the bitmap's aspect ratio. The buttons split the width evenly.
 * Tapping a button selects it, deselects the other and rewrites "gender" in FaceViewController's
 * shared map to "1" or "2", and clear removes everything.
 */
package air.mobi.xy3d.comics.facepp;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.helper.Util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.HashMap;

@SuppressLint("NewApi")
public class GenderSelectView extends LinearLayout {

    public GenderSelectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public GenderSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GenderSelectView(Context context) {
        super(context);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Each call appends two more children, so clear() is needed before redrawing.
     */
    public void drawPic(Bitmap originBitmap, int offset, final int mSex,final int btMargin) {

        final int margin_width = CommicApplication.ScreenWidth / 30;
        final int[] ints = Util.getBitmapSize(R.drawable.boy_pushed);
        // Button height keeps the drawable's aspect ratio: with ScreenWidth 1080, margin_width is
        // 36 and a button is 468 wide, so a 300x200 drawable gives bHeight 312.
        final int bHeight =ints[1] * (CommicApplication.ScreenWidth / 2 - margin_width*2) / ints[0];

        setBackgroundColor(getResources().getColor(R.color.base_bg));

        ImageView preView = new ImageView(getContext());
        final Button bView = new Button(getContext());
        final Button gView = new Button(getContext());

        // 预览区
        preView.setImageBitmap(originBitmap);
        preView.setScaleType(ImageView.ScaleType.FIT_XY);
        // Example: ScreenHeight 1920, offset 100, bHeight 312, 108 for the margins and a 60 status
        // bar give 1340, and a 720x1280 bitmap then gets width 1340 * 720 / 1280 = 753.
        int mNewHeight = CommicApplication.ScreenHeight - offset - bHeight - margin_width * 3 - CommicApplication.StatusBarHeight;
        int mNewWidth = (mNewHeight * originBitmap.getWidth()) / originBitmap.getHeight();
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(mNewWidth, mNewHeight);
        params1.gravity = Gravity.CENTER_HORIZONTAL;
        preView.setLayoutParams(params1);

        // 性别选择区
        LinearLayout layerLayout = new LinearLayout(getContext());
        layerLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params_layer = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        layerLayout.setLayoutParams(params_layer);
        // A weight sum of 2 with weight 1 and width 0 on each button gives every button exactly
        // half the row.
        layerLayout.setWeightSum(2);

        // 选择按钮
        bView.setBackgroundResource(R.drawable.boy_selector);
        gView.setBackgroundResource(R.drawable.girl_selector);
        int select_margin = margin_width;

        bView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!bView.isSelected()) {
                    bView.setSelected(true);
                    gView.setSelected(false);
                    HashMap<String, Object> mMap = FaceViewController.getInstance().getMap();
                    // The gender entry is only replaced when the map already has one, so an absent
                    // key stays absent.
                    if (mMap.containsKey("gender")) {
                        mMap.remove("gender");
                        mMap.put("gender", "1");
                    }
                }

            }
        });

        gView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!gView.isSelected()) {
                    bView.setSelected(false);
                    gView.setSelected(true);
                    HashMap<String, Object> mMap = FaceViewController.getInstance().getMap();
                    if (mMap.containsKey("gender")) {
                        mMap.remove("gender");
                        mMap.put("gender", "2");
                    }
                }
            }
        });

        // One params object is shared by both buttons; btMargin sets the space below the row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, bHeight);
        params.topMargin = select_margin * 3;
        params.leftMargin = select_margin;
        params.rightMargin = select_margin;
        params.bottomMargin = btMargin;
        params.weight = 1;
        bView.setLayoutParams(params);
        gView.setLayoutParams(params);

        layerLayout.addView(bView);
        layerLayout.addView(gView);
        // A sex above 1 preselects the girl button and anything else preselects the boy;
        // preselection does not write to the map.
        if (mSex > 1) {
            bView.setSelected(false);
            gView.setSelected(true);
        } else {
            bView.setSelected(true);
            gView.setSelected(false);
        }

        this.addView(preView);
        this.addView(layerLayout);
    }

 
    /**
     * Removes the preview and buttons and drops the background so the view shows nothing.
     */
    public void  clear(){
        removeAllViews();
        setBackgroundColor(Color.TRANSPARENT);
    }
}
