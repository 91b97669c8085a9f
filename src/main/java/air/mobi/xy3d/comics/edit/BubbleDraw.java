/*
 * Draws one comic speech bubble whose outline comes from the BubbleData record matching the id
 * given to the constructor, scaled into the current content box. It also lays out editable text
 * inside that outline. Whenever the size or position changes, calTextPosition recomputes the text
 * rectangle, and drawContent reads it to paint the bubble first and the text second. The two flip
 * flags are toggled by the corner buttons. They mirror the shape on the canvas and swap the margin
 * pairs, so the text area follows the mirrored outline.
 */
package air.mobi.xy3d.comics.edit;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.render.RenderConst;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.util.Iterator;

public class BubbleDraw extends EditModel implements EditModel.OnClickListener {

    /**
     * The text size follows the editor scale factor, so text grows with the edit scale.
     */
    private final float textSize = 18f * RenderConst.getkEditScale();
    private String text = "";
    private TextPaint mTextPaint;
    private float mTextX;
    private float mTextY;
    private float mTextWidth;
    private float mTextHeight;
    private BubbleData mBubble;
    private Paint paintFill;
    private Paint paintStr;
    /**
     * These base insets are added to the bubble's own margins, in unscaled units, before the
     * result is multiplied by x_scale or y_scale.
     */
    private int mTextHorizontalBaseMargin = 25;
    private int mTextVerticalBaseMargin = 20;
    /**
     * mFlipHorizontal mirrors across the horizontal axis (scale y by -1), and mFlipVertical
     * mirrors across the vertical axis (scale x by -1).
     */
    private boolean mFlipVertical = false;
    private boolean mFlipHorizontal = false;

    /**
     * Takes the first entry in bubbleData whose id equals the given one. If no id matches, mBubble
     * and the paints stay unset.
     */
    public BubbleDraw(String id) {
        Iterator iterator = bubbleData.iterator();

        while(iterator.hasNext()) {
            BubbleData tmp = (BubbleData)iterator.next();
            if(tmp.getBubbleId().equals(id)) {
                mBubble = tmp;
                break;
            }
        }

        if (mBubble != null ) {
            // Round bubbles start 100 wide, and the others start 150 wide. Every bubble starts 100
            // high.
            if(mBubble.getIsRound() == 1) {
                mEditWidth = 100;
            } else {
                mEditWidth = 150;
            }

            mEditHeight = 100;

            text = CommicApplication.getContext().getResources().getString(R.string.default_bubble_text);

            // Corner flip buttons are attached only when the matching VerHor flag is 1: index 1
            // adds the right-top button and index 0 adds the left-bottom button.
            if(mBubble.getVerHor()[1] == 1) {
                setRightTopBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/paster/fv.png"));
            }
            if(mBubble.getVerHor()[0] == 1) {
                setLeftBottomBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/paster/fh.png"));
            }

            setOnClickListener(this);

            mTextPaint = new TextPaint();
            // 相同的画笔。保证文字样式统一
            mTextPaint.setColor(Color.BLACK);
            mTextPaint.setTextSize(textSize);
            // 使用抗锯齿
            mTextPaint.setAntiAlias(true);
            // 透明度
            mTextPaint.setAlpha(66);
            mTextPaint.setTypeface(ResourceUtil.getTypeface());

            paintFill = new Paint();
            paintStr = new Paint();
            paintFill.setAntiAlias(true);paintFill.setStyle(Paint.Style.FILL);
            // The stroke paint starts fully transparent, so an outline shows only when the bubble
            // supplies a stroke colour.
            paintStr.setAntiAlias(true);paintStr.setColor(Color.parseColor("#00000000"));
            paintStr.setStyle(Paint.Style.STROKE);
        }
    }

    @Override
    protected void drawContent(Canvas canvas) {
        super.drawContent(canvas);

        // The canvas is saved only when a flip is active, so the mirror scaling can be undone
        // before the text is drawn.
        if(mFlipHorizontal || mFlipVertical ) {
            canvas.save();
        }

        if(mFlipHorizontal) {
            canvas.scale(1f, -1f, mContentX + mContentWidth / 2f, mContentY + mContentHeight / 2f);
        }

        if(mFlipVertical) {
            canvas.scale(-1f, 1f, mContentX + mContentWidth / 2f, mContentY + mContentHeight / 2f);
        }

        // The stroke pass is drawn first, and the fill pass is painted over it with the same path.
        drawRect(canvas, true);
        drawRect(canvas, false);

        if(mFlipHorizontal || mFlipVertical ) {
            canvas.restore();
        }

        // Text is drawn after the restore, so it is never mirrored.
        drawText(canvas);
    }

    @Override
    protected void onSizePositionChanged() {
        super.onSizePositionChanged();
        calTextPosition();
    }

    /**
     * Margins are ordered as left, top, right, bottom. The vertical flip swaps left and right, and
     * the horizontal flip swaps top and bottom.
     */
    private void calTextPosition() {
        int top, bottom, left, right;

        if(!mFlipHorizontal) {
            top = mBubble.getMargin()[1];
            bottom = mBubble.getMargin()[3];
        } else {
            top = mBubble.getMargin()[3];
            bottom = mBubble.getMargin()[1];
        }

        if (!mFlipVertical) {
            left = mBubble.getMargin()[0];
            right = mBubble.getMargin()[2];
        } else {
            left = mBubble.getMargin()[2];
            right = mBubble.getMargin()[0];
        }

        // For example, with mContentX=10, x_scale=2, left=5 and mContentWidth=300, right=5:
        // mTextX=10+(25+5)*2=70, and mTextWidth=310-30*2-70=180.
        mTextX = mContentX + (mTextHorizontalBaseMargin + left ) * x_scale;
        mTextY = mContentY + ( mTextVerticalBaseMargin + top) * y_scale;
        mTextWidth = (mContentX +mContentWidth) - (mTextHorizontalBaseMargin +right) * x_scale  - mTextX ;
        mTextHeight = (mContentY +mContentHeight) - (mTextVerticalBaseMargin +bottom) * y_scale  - mTextY ;
    }

    /**
     * Rebuilds the path on every call from drawType opcodes. getNum gives the repeat count for
     * each opcode. The index value walks the point table and advances by the number of points each
     * opcode uses.
     */
    private void drawRect(Canvas canvas, boolean flag) {
        Paint paint = flag ? paintStr : paintFill;
        float startX = mContentX;
        float startY = mContentY;

        int index = 0;
        int colorFill;
        int cStr;
        Path pathBubblePath = new Path();

        for(int j = 0;j < mBubble.getDrawType().size();j++){

            //判断绘图的类型添加图层
            if(mBubble.getDrawType().get(j).equals("5")){
                // Opcode 5 closes the current contour and uses no points, so its repeat count is
                // skipped.
                pathBubblePath.close();
                continue;
            }

            for(int k = 0;k < ((Integer) mBubble.getNum().get(j)).intValue();k++){
                if(mBubble.getDrawType().get(j).equals("1")){
                    float x_position = (float) mBubble.getDataD()[index][0];
                    float y_position = (float) mBubble.getDataD()[index][1];
                    pathBubblePath.moveTo( x_position * x_scale + startX, y_position * y_scale + startY);
                    index++;
                    continue;
                }

                if(mBubble.getDrawType().get(j).equals("2")){
                    // Each record is stored end point first, followed by its two control points.
                    // For that reason, index+1 and index+2 are the controls and index is the end,
                    // and 3 points are consumed.
                    pathBubblePath.cubicTo(
                            (float) mBubble.getDataD()[index+1][0] * x_scale + startX ,(float) mBubble.getDataD()[index+1][1] * y_scale + startY ,
                            (float) mBubble.getDataD()[index+2][0] * x_scale + startX ,(float) mBubble.getDataD()[index+2][1] * y_scale + startY ,
                            (float) mBubble.getDataD()[index][0] * x_scale + startX ,(float) mBubble.getDataD()[index][1] * y_scale + startY );
                    index+=3;
                    continue;
                }

                if(mBubble.getDrawType().get(j).equals("3")){

                    RectF nRectF = new RectF(
                            (float) mBubble.getData()[index] * x_scale + startX, (float) mBubble.getData()[index+1] * y_scale + startY, (float)(mBubble.getData()[index + 2]+mBubble.getData()[index]) * x_scale + startX, (float)(mBubble.getData()[index+3]+mBubble.getData()[index+1]) * y_scale + startY);
                    // The rounded rectangle reads x, y, width, height and corner radius from the
                    // flat data array. The index value is not advanced here.
                    pathBubblePath.addRoundRect(nRectF, (float) mBubble.getData()[index+4], (float) mBubble.getData()[index+4],Path.Direction.CW);
                    continue;
                }

                if(mBubble.getDrawType().get(j).equals("4")){

                    pathBubblePath.lineTo((float) mBubble.getDataD()[index][0] * x_scale + startX , (float) mBubble.getDataD()[index][1] * y_scale + startY);
                    index++;
                }

            }

        }


        //设置填充颜色
        if((int)(mBubble.getColorFill()[0]) == 1){
            // Colour arrays hold an enable flag followed by RGBA in the range 0 to 1. For example,
            // 0.5 becomes (int)127.5 = 127.
            colorFill = Color.argb((int)(mBubble.getColorFill()[4] * 255.0), (int)(mBubble.getColorFill()[1] * 255.0), (int)(mBubble.getColorFill()[2] * 255.0), (int)(mBubble.getColorFill()[3] * 255.0));
            paintFill.setColor(colorFill);
        }

        //设置描边颜色
        if((int)(mBubble.getStrokeColor()[0]) == 1){
            cStr = Color.argb((int)(mBubble.getStrokeColor()[4] * 255.0), (int)(mBubble.getStrokeColor()[1] * 255.0), (int)(mBubble.getStrokeColor()[2] * 255.0), (int)(mBubble.getStrokeColor()[3] * 255.0));
            paintStr.setColor(cStr);
        }

        if(mBubble.getLineWidth() != 0){
            // A stored line width of 2 gives a stroke 6 pixels wide. A width of 0 leaves the
            // previous stroke width unchanged.
            paintStr.setStrokeWidth(mBubble.getLineWidth() * 3);
        }

        canvas.drawPath(pathBubblePath, paint);
    }

    // 文字超出可用行数时按估算的每行字数截断并追加省略号
    private void drawText(Canvas canvas) {
        // Returns when the margins leave no positive width or height for the text box.
        if (mTextWidth <= 0 || mTextHeight <= 0) {
            return;
        }

        float heightOffset = 0f;

        StaticLayout layout = new StaticLayout(text, mTextPaint,
                (int) mTextWidth, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);

        int lineCount = layout.getLineCount();
        // The line height is the average taken over the centred layout. maxLineNumber is how many
        // of those lines fit in mTextHeight.
        int wordHeight = layout.getHeight() / lineCount;
        int maxLineNumber = (int) (mTextHeight / wordHeight);

        if (layout.getLineCount() <= maxLineNumber) {
            // When the text fits, it is centred vertically inside the text box.
            heightOffset = (mTextHeight - layout.getHeight()) / 2;
        } else {
            // When not even one line fits, only an ellipsis is drawn.
            if (maxLineNumber == 0) {
                layout = new StaticLayout("…", mTextPaint,
                        (int) mTextWidth, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
            } else {
                float firstLineWidth = layout.getLineWidth(0);
                float lastLineWidth = layout.getLineWidth(lineCount - 1);
                // Estimates the average character width from the line widths. For example, 10
                // characters on 3 lines, with a first line of 40 and a last line of 20, give
                // (2*40+20)/10=10, which means 4 characters per line.
                float charWidth = ( (lineCount - 1) * firstLineWidth + lastLineWidth ) / text.length();
                int charNumberPerLine = Math.max(1, (int) (firstLineWidth / charWidth));

                // Continuing that example with 2 lines that fit, the text keeps 4*2-1=7
                // characters, and the ellipsis takes the eighth slot.
                StringBuffer newTextBuffer = new StringBuffer(text.substring(0, charNumberPerLine * maxLineNumber - 1));
                newTextBuffer.append("…");

                layout = new StaticLayout(newTextBuffer.toString(), mTextPaint,
                        (int) mTextWidth, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
            }
        }

        // StaticLayout draws from the origin, so the canvas is moved to the text box's top-left
        // corner, offset by the vertical centring.
        canvas.translate(mTextX, mTextY + heightOffset);
        layout.draw(canvas);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        // Any text that is set is drawn fully opaque, unlike the faint default text.
        mTextPaint.setAlpha(255);
        this.text = text;
    }

    @Override
    public void onRightTopButtonClick() {
        // Flipping swaps the margins, so the text rectangle must be recomputed before the
        // container redraws.
        mFlipVertical = !mFlipVertical;
        calTextPosition();
        getContainer().redraw();
    }

    @Override
    public void onLeftBottomButtonClick() {
        mFlipHorizontal = !mFlipHorizontal;
        calTextPosition();
        getContainer().redraw();
    }

    @Override
    public void onDoubleTapClick() {
        // A double tap hands the current text to the container to be edited.
        getContainer().requestText(text);
    }

    @Override
    public void onCenterBottomClick() {
        // This button performs the same toggle as the left-bottom button.
        mFlipHorizontal = !mFlipHorizontal;
        calTextPosition();
        getContainer().redraw();
    }
}
