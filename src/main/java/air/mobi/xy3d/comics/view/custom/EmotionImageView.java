/*
 * A view that shows and edits bubble, paster and action drawings over a square preview, each an
 * EditModel kept in one of two lists. Models are stored in a fixed edit coordinate space;
 * onSizeChanged works out the zoom between that space and the view, and onDraw scales the canvas
 * back down. A touch-down picks the topmost model that is hit, moves it to the end of its list and
 * routes the rest of the gesture to it alone. The models call back through the container interface
 * to redraw the view or delete the selected model.
 */
package air.mobi.xy3d.comics.view.custom;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.edit.ActionDraw;
import air.mobi.xy3d.comics.edit.BubbleDraw;
import air.mobi.xy3d.comics.edit.EditConstants;
import air.mobi.xy3d.comics.edit.EditModel;
import air.mobi.xy3d.comics.edit.PasterDraw;
import air.mobi.xy3d.comics.helper.ToastHelper;
import air.mobi.xy3d.comics.player.Player;
import air.mobi.xy3d.comics.render.RenderConst;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * 图片view
 *
 */
public class EmotionImageView extends ImageView implements EditConstants, EditModel.ContainerLisitenr {

    /**
     * Holds every model made from a name other than "action_", PasterDraw included; it is
     * hit-tested first and limited to mEditModelLimitNum entries.
     */
    private LinkedList<EditModel> mBubbleModels;
    /**
     * Holds only ActionDraw models, so changeEmotion's cast of its last entry holds; this is the
     * only list onDraw paints, and later entries are on top.
     */
    private LinkedList<EditModel> mPasterModels;

    /**
     * Edit units per view pixel; stays -1 until onSizeChanged runs, and addEditModel reads it
     * together with the view size to place new models.
     */
    private float mZoomRate = -1;
    private float mReverseZoomRate = -1;

    private Paint mBitmapPaint = null;
    private Rect mBackgroundRect = null;
    private RectF mCanvasRectF = null;
    private Rect mMinRect = null;
    private int mEditModelLimitNum = 10;
    private EditModel mSelectEditModel = null;

    public EmotionImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public EmotionImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EmotionImageView(Context context) {
        super(context);
        init();
    }

    private void init() {
        mBackgroundRect = new Rect();
        mCanvasRectF = new RectF();
        mMinRect = new Rect();
        mBitmapPaint = new Paint();
        mBitmapPaint.setAntiAlias(true);
        mBitmapPaint.setFilterBitmap(true);

        mBubbleModels = new LinkedList<EditModel>();
        mPasterModels = new LinkedList<EditModel>();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mCanvasRectF.set(0, 0, w, h);
        mBackgroundRect.set(0, 0, w, h);
        // The smaller of the two ratios is kept: with a hypothetical edit size of 720×960 and a
        // 360×360 view, zoomx 2.0 and zoomy 2.67 give mZoomRate 2.0 and mReverseZoomRate 0.5.
        float zoomx = (float) RenderConst.getkEditWidth() / w;
        float zoomy = (float) RenderConst.getkEditHeight() / h;
        mZoomRate = zoomx;
        if (zoomx > zoomy) {
            mZoomRate = zoomy;
        }
        mReverseZoomRate = 1 / mZoomRate;

    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // Models draw in edit units, so scaling by the reverse rate maps them onto the view; save
        // and restore keep the scale from leaking into later drawing.
        canvas.scale(mReverseZoomRate, mReverseZoomRate);
        drawEditModel(canvas);
        canvas.restore();
    }

    private void drawEditModel(Canvas canvas) {
        // Only the paster list is drawn here, in list order, so the last model appears on top.
        for (EditModel editModel : mPasterModels) {
            editModel.draw(canvas);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // Bubbles are hit-tested before pasters, and each list from its end, so the model on
            // top wins when shapes overlap.
            EditModel preSelectEditModel = mSelectEditModel;
            mSelectEditModel = null;
            for (int i = mBubbleModels.size() - 1; i >= 0; i--) {
                EditModel editModel = mBubbleModels.get(i);
                if (editModel.onTouchEvent(event)) {
                    if (preSelectEditModel != null) {
                        preSelectEditModel.setIsSelected(false);
                    }
                    mSelectEditModel = editModel;
                    mSelectEditModel.setIsSelected(false);
                    break;
                }
            }
            if (mSelectEditModel == null) {
                for (int i = mPasterModels.size() - 1; i >= 0; i--) {
                    EditModel editModel = mPasterModels.get(i);
                    if (editModel.onTouchEvent(event)) {
                        if (preSelectEditModel != null) {
                            preSelectEditModel.setIsSelected(false);
                        }
                        mSelectEditModel = editModel;
                        mSelectEditModel.setIsSelected(false);
                        break;
                    }
                }
                // Moving the hit model to the end puts it on top for drawing and for later hit
                // tests. A touch that hits nothing leaves no model selected.
                if (mSelectEditModel != null) {
                    mPasterModels.remove(mSelectEditModel);
                    mPasterModels.addLast(mSelectEditModel);
                } else {
                    if (preSelectEditModel != null) {
                        preSelectEditModel.setIsSelected(false);
                    }
                }
            } else {
                mBubbleModels.remove(mSelectEditModel);
                mBubbleModels.addLast(mSelectEditModel);
            }
            invalidate();
            break;
        case MotionEvent.ACTION_UP:
            // Later events in the gesture go only to the model chosen on touch-down; with none
            // chosen they are ignored.
            if (mSelectEditModel != null) {
                mSelectEditModel.onTouchEvent(event);
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (mSelectEditModel != null) {
                mSelectEditModel.onTouchEvent(event);
                invalidate();
            }
            break;
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_POINTER_DOWN:
        case MotionEvent.ACTION_CANCEL:
            if (mSelectEditModel != null) {
                mSelectEditModel.onTouchEvent(event);
            }
            break;
        }
        // Always consumes the event so the view keeps receiving the rest of the gesture.
        return true;
    }

    public void changeEmotion(String emotionId) {
        // Without a selected ActionDraw it falls back to the last paster, the one most recently
        // added or touched; with no pasters it returns without a change.
        if ((mSelectEditModel == null || !(mSelectEditModel instanceof ActionDraw))) {
            if (mPasterModels.size() <= 0) {
                return;
            } else {
                if (mSelectEditModel != null) {
                    mSelectEditModel.setIsSelected(false);
                }
                mSelectEditModel = mPasterModels.getLast();
                mSelectEditModel.setIsSelected(false);
            }
        }
        ((ActionDraw) mSelectEditModel).changeEmotion(emotionId);
    }

    public void changePlayer(Player player) {
        if ((mSelectEditModel != null) && (mSelectEditModel instanceof ActionDraw)) {
            ((ActionDraw) mSelectEditModel).changePlayer(player);
        }
    }

    public void addEditModel(String filename) {
        // Action names count against the paster limit and all other names against the bubble
        // limit; at the limit a toast is shown and nothing is added.
        if (filename.startsWith("action_")) {
            if (mPasterModels.size() >= mEditModelLimitNum) {
                ToastHelper.makeText(getContext(), R.string.reach_paster_num_limit).show();
                return;
            }
        } else {
            if (mBubbleModels.size() >= mEditModelLimitNum) {
                ToastHelper.makeText(getContext(), R.string.reach_bubble_num_limit).show();
                return;
            }
        }
        EditModel editModel = null;
        // The type prefix is stripped before the name is passed to the model.
        if (filename.startsWith("bubble_")) {
            editModel = new BubbleDraw(filename.replace("bubble_", ""));
        } else if (filename.startsWith("paster_")) {
            editModel = new PasterDraw(filename.replace("paster_", ""));
        } else if (filename.startsWith("action_")) {
            editModel = new ActionDraw(filename.replace("action_", ""));
        }
        editModel.setContainer(this);
        if (filename.startsWith("action_")) {
            // New models start at the view centre in edit units, shifted 10 units for each model
            // already in the list: with 2 pasters present the new one sits 20 right of and 20
            // above the centre, so repeated adds don't land exactly on top of each other.
            editModel
                    .initParam(mZoomRate, getWidth() * mZoomRate / 2 + mPasterModels.size() * 10, getHeight() * mZoomRate / 2
                            - mPasterModels.size() * 10);
            mPasterModels.add(editModel);
        } else {
            editModel.initParam(mZoomRate, getWidth() * mZoomRate / 2 + mBubbleModels.size() * 10, getHeight() * mZoomRate / 2
                    - mBubbleModels.size() * 10);
            mBubbleModels.add(editModel);
        }
        if (mSelectEditModel != null) {
            mSelectEditModel.setIsSelected(false);
        }
        editModel.setIsSelected(false);
        mSelectEditModel = editModel;
        invalidate();
    }

    /**
     * Adds an existing drawing without the limit check or initParam, so it keeps whatever position
     * it already has, and makes it the selection.
     */
    public void addActionDraw(ActionDraw actionDraw) {
        EditModel editModel = actionDraw;
        editModel.setContainer(this);
        mPasterModels.add(editModel);
        if (mSelectEditModel != null) {
            mSelectEditModel.setIsSelected(false);
        }
        editModel.setIsSelected(false);
        mSelectEditModel = editModel;
        invalidate();
    }

    public void cancelSelect() {
        if (mSelectEditModel != null) {
            mSelectEditModel.setIsSelected(false);
            mSelectEditModel = null;
            invalidate();
        }
    }

    /**
     * Returns friend account ids joined by "#" only when at least one action shows the user and at
     * least one shows another player; otherwise it returns an empty string. For example, the user
     * plus friends a, b, a gives "a#b" or "b#a", since the HashSet drops the repeat and keeps no
     * order.
     */
    public String getInteractionUserIds() {
        StringBuilder idsStrBuilder = new StringBuilder();
        boolean hasMe = false;
        boolean hasFriends = false;
        Set<String> idSet = new HashSet<String>();
        for (EditModel editModel : mPasterModels) {
            if (editModel instanceof ActionDraw) {
                Player player = ((ActionDraw) editModel).getPlayer();
                if (player != null) {
                    if (player.isUserPlayer()) {
                        hasMe = true;
                    } else {
                        hasFriends = true;
                        idSet.add(player.getAccountId());
                    }
                }
            }
        }
        if (hasMe && hasFriends) {
            for (String id : idSet) {
                idsStrBuilder.append(id).append("#");
            }
            // Removes the trailing "#"; idSet holds at least one id here because hasFriends is
            // true.
            idsStrBuilder.deleteCharAt(idsStrBuilder.length() - 1);
        }
        return idsStrBuilder.toString();
    }

    public void destory() {
        // Only empties the lists; the current selection is kept.
        mBubbleModels.clear();
        mPasterModels.clear();
    }

    @Override
    public void redraw() {
        invalidate();
    }

    @Override
    public void deleteEditModel() {
        // A bubble still showing the default text is removed at once, while an edited bubble needs
        // confirmation in a dialog on the current activity. Other models are removed from the list
        // that holds them: ActionDraw from the pasters, everything else from the bubbles.
        if (mSelectEditModel != null) {
            if (mSelectEditModel instanceof BubbleDraw) {
                String text = ((BubbleDraw) mSelectEditModel).getText();
                if (text.equals(CommicApplication.getContext().getResources()
                        .getString(R.string.default_bubble_text))) {
                    mSelectEditModel.setIsSelected(false);
                    mBubbleModels.remove(mSelectEditModel);
                    invalidate();
                } else {
                    AlertDialog.Builder mBuilder = new AlertDialog.Builder(CommicApplication.getsCurrentActivity());
                    mBuilder.setTitle(getResources().getString(R.string.del_bubble));
                    mBuilder.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Runs later, on the button press, and removes whatever is selected at
                            // that moment.
                            mSelectEditModel.setIsSelected(false);
                            mBubbleModels.remove(mSelectEditModel);
                            invalidate();
                        }
                    });
                    mBuilder.setNegativeButton(getResources().getString(R.string.no), null);
                    mBuilder.show();
                }
            } else {
                mSelectEditModel.setIsSelected(false);
                if (mSelectEditModel instanceof ActionDraw) {
                    mPasterModels.remove(mSelectEditModel);
                } else {
                    mBubbleModels.remove(mSelectEditModel);
                }
                invalidate();
            }
        }
    }

    @Override
    public void deleteEditModelQuietly() {
        // The same removal as deleteEditModel, but it never asks, even for edited bubbles.
        if (mSelectEditModel != null) {
            mSelectEditModel.setIsSelected(false);
            if (mSelectEditModel instanceof ActionDraw) {
                mPasterModels.remove(mSelectEditModel);
            } else {
                mBubbleModels.remove(mSelectEditModel);
            }
            invalidate();
        }
    }

    @Override
    public void requestText(String text) {
    }

}
