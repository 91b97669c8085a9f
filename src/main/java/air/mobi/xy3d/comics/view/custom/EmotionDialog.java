/*
 * A full-screen dialog for choosing an emotion for one action drawing. The caller sets the
 * ActionDraw, and the emotion id to report on cancel, before showing it. onCreate builds the views
 * and hands the drawing to a square EmotionImageView, and each grid pick changes that drawing's
 * emotion at once. The cancel and ensure icons post different UI events on the EventBus and close
 * the dialog, leaving it to subscribers to restore or redraw.
 */
package air.mobi.xy3d.comics.view.custom;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.edit.ActionDraw;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.UIEventMsg;
import air.mobi.xy3d.comics.view.adapter.EmotionGridAdapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.greenrobot.event.EventBus;

public class EmotionDialog extends Dialog implements View.OnClickListener {

    private EmotionImageView mPhotoView;

    private ImageView mCancelImg;
    private ImageView mEnsureImg;

    private GridView mGridView;
    private EmotionGridAdapter mEmotionGridAdapter;

    private int emotionId;// 表情id

    private ActionDraw actionDraw;

    private String actionId;

    public EmotionDialog(Context context, boolean cancelable,
            DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public EmotionDialog(Context context, int theme) {
        super(context, theme);
    }

    public EmotionDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setLayout(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title feature is requested before setContentView, as Android requires.
        setContentView(R.layout.dialog_emotion);
        findViews();
        setSize();
        initGridView();
        // actionDraw is read only when this runnable runs, so setActionDraw must be called before
        // the dialog is shown; posting defers the add until the view's queue runs it, after
        // onCreate returns.
        mPhotoView.post(new Runnable() {
            @Override
            public void run() {
                mPhotoView.addActionDraw(actionDraw);
            }
        });

    }

    private void findViews() {
        mPhotoView = (EmotionImageView) findViewById(R.id.dialog_emotion_view);
        mCancelImg = (ImageView) findViewById(R.id.dialog_emotion_cancel);
        mEnsureImg = (ImageView) findViewById(R.id.dialog_emotion_ensure);
        mGridView = (GridView) findViewById(R.id.dialog_emotion_grid);

        mCancelImg.setImageBitmap(ResourceUtil
                .getBitmapByDpi("ComicImgs/camera/pho-bar-x.png"));
        mEnsureImg.setImageBitmap(ResourceUtil
                .getBitmapByDpi("ComicImgs/camera/pho-bar-ok.png"));
        mCancelImg.setOnClickListener(this);
        mEnsureImg.setOnClickListener(this);

    }

    /**
     * The height equals the screen width, so at full width the preview is square.
     */
    private void setSize() {
        mPhotoView
                .setLayoutParams(new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        CommicApplication.ScreenWidth));
    }

    private void initGridView() {
        mGridView.setSelector(R.color.transparent);
        mEmotionGridAdapter = new EmotionGridAdapter();
        mGridView.setAdapter(mEmotionGridAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                ((EmotionGridAdapter.CellViewHolder) view.getTag()).choseImg
                        .setVisibility(View.VISIBLE);
                mEmotionGridAdapter.setSelectId(position);
                mEmotionGridAdapter.notifyDataSetChanged();

                // This local shadows the field, so grid picks never change the id that cancel
                // reports. The holder id is shifted down by one: id 3 gives emotion "2", while an
                // id of 0 or less gives a negative value and nothing changes.
                int emotionId = ((EmotionGridAdapter.CellViewHolder) view.getTag()).id - 1;
                if (emotionId > -1) {
                    mPhotoView.changeEmotion(String.valueOf(emotionId));
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.dialog_emotion_cancel:
            // Cancel sends the id given to setEmotionId so a subscriber can restore the emotion
            // that was in effect before; the drawing itself is not reverted here.
            EventBus.getDefault().post(
                    new UIEventMsg(
                            EventID.PHOTOIMAGEVIEW_CHANGE_EMOTION_CANCEL,
                            "cancel", emotionId));
            dismiss();
            break;
        case R.id.dialog_emotion_ensure:
            // Ensure only asks for a redraw, because the chosen emotion is already applied to the
            // drawing.
            EventBus.getDefault().post(
                    new UIEventMsg(EventID.PHOTOIMAGEVIEW_REDRAW, "redaw", 0));
            dismiss();
            break;
        default:
            break;
        }
    }

    public int getEmotionId() {
        return emotionId;
    }

    public void setEmotionId(int emotionId) {
        this.emotionId = emotionId;
    }

    public ActionDraw getActionDraw() {
        return actionDraw;
    }

    public void setActionDraw(ActionDraw actionDraw) {
        this.actionDraw = actionDraw;
    }

}
