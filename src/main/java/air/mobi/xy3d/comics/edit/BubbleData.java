/*
 * Gson holder for one bubble shape as the class comment lists it; every field has a getter and a
 * setter except isSingleLine, which can only be set.
 */
package air.mobi.xy3d.comics.edit;

import java.util.List;

/**
 * One speech bubble shape from bubbleData.json: path commands (drawType, num, points), fill and stroke
 * colours as {flag, r, g, b, a} in 0..1, line width, text margins {left, top, right, bottom} and flip flags.
 */
public class BubbleData {
    private String bubbleId;
    private List<String> drawType;
    /**
     * drawType, num and data together describe the path; nothing here checks that their lengths
     * agree.
     */
    private List<Integer> num;
    private double[] data;
    /**
     * dataD is a second, two-dimensional form of the points; nothing in this class fills it from
     * data or keeps the two in step.
     */
    private double[][] dataD;
    /**
     * Five entries: a flag, then red, green, blue and alpha from 0 to 1, so opaque white is {flag,
     * 1, 1, 1, 1}.
     */
    private double[] colorFill;
    private double[] strokeColor;
    private int lineWidth;
    /**
     * Four margins in left, top, right, bottom order; the getter returns the stored array itself,
     * so editing it changes this bubble.
     */
    private int[] margin;
    private int isRound;
    private int isSingleLine;
    private int[] verHor;

    public String getBubbleId() {
        return bubbleId;
    }

    public void setBubbleId(String bubbleId) {
        this.bubbleId = bubbleId;
    }

    public List<String> getDrawType() {
        return drawType;
    }

    public void setDrawType(List<String> drawType) {
        this.drawType = drawType;
    }

    public List<Integer> getNum() {
        return num;
    }

    public void setNum(List<Integer> num) {
        this.num = num;
    }

    public double[] getData() {
        return data;
    }

    public void setData(double[] data) {
        this.data = data;
    }

    public double[][] getDataD() {
        return dataD;
    }

    public void setDataD(double[][] dataD) {
        this.dataD = dataD;
    }

    public double[] getColorFill() {
        return colorFill;
    }

    public void setColorFill(double[] colorFill) {
        this.colorFill = colorFill;
    }

    public double[] getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(double[] strokeColor) {
        this.strokeColor = strokeColor;
    }

    public int getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
    }

    public int[] getMargin() {
        return margin;
    }

    public void setMargin(int[] margin) {
        this.margin = margin;
    }

    public int getIsRound() {
        return isRound;
    }

    public void setIsRound(int isRound) {
        this.isRound = isRound;
    }

    public void setIsSingleLine(int isSingleLine) {
        this.isSingleLine = isSingleLine;
    }

    public int[] getVerHor() {
        return verHor;
    }

    public void setVerHor(int[] verHor) {
        this.verHor = verHor;
    }
}
