/*
 * Loads the bubble definition table as UTF-8 text through ResourceWrapper and turns it into
 * BubbleData objects. The table is a JSON object keyed by consecutive numbers from 0. An entry
 * that has a non-null "img" keeps only its id; any other entry has its drawing fields copied into
 * the bubble. If a JSON error occurs, the trace is printed and the bubbles collected so far are
 * returned.
 */
package air.mobi.xy3d.comics.edit;

import air.mobi.xy3d.comics.init.ResourceWrapper;
import air.mobi.xy3d.comics.log.LogHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseBubbleJson {
    public static byte[] getLDBResource(String assertFileName) {
		ResourceWrapper resWrapper = ResourceWrapper.getInstance();
		return resWrapper.getResource(assertFileName);
	}
    /**
     * Returns null when ResourceWrapper has no bytes for the path. A decoding failure prints the
     * trace and also yields null.
     */
    public static String getAssertString(String path) {
        byte[] tmpBytes;
        String info = null;
        try {
            tmpBytes = getLDBResource(path);
            if (tmpBytes == null) {
                return null;
            } else {
                info = new String(tmpBytes, "UTF-8");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return info;
    }
    //气泡数据的json解析
    public List<BubbleData> parseBubbleList() {
        List<BubbleData> bubbleData = new ArrayList<BubbleData>();
        String config = getAssertString("builder/table/bubbleData.json");//json的path

        JSONObject jsonObject = null;
        JSONObject bubbleDraw = null;
        JSONArray tmpArray;
        try {
            jsonObject = new JSONObject(config);

            // Keys are looked up as "0", "1" and so on up to the entry count, so a gap in the
            // numbering throws JSONException and ends parsing with the bubbles read so far.
            for (int i = 0; i < jsonObject.length(); i++) {
                bubbleDraw = jsonObject.getJSONObject(i + "");
                BubbleData bubble = new BubbleData();

                if (bubbleDraw.isNull("img")) {
                    for (int j = 0; j < bubbleDraw.length(); j++) {
                        List<String> drawTmp = new ArrayList<String>();
                        for (int m = 0; m < bubbleDraw.getJSONArray("drawType").length(); m++) {
                            String draw = bubbleDraw.getJSONArray("drawType").getString(m);
                            drawTmp.add(draw);
                        }
                        bubble.setDrawType(drawTmp);
                        List<Integer> numTmp = new ArrayList<Integer>();
                        for (int n = 0; n < bubbleDraw.getJSONArray("num").length(); n++) {
                            Integer num1 = bubbleDraw.getJSONArray("num").getInt(n);
                            numTmp.add(num1);
                        }
                        bubble.setNum(numTmp);
                        int numz = bubbleDraw.getJSONArray("data").length();
                        // When the first drawType is "3", data is a flat list of numbers stored
                        // through setData. Otherwise each data element is an [x, y] array stored
                        // through setDataD, and any values after the second are ignored; for
                        // example, [[10,20],[30,40]] gives two rows.
                        if (bubbleDraw.getJSONArray("drawType").getString(0).equals("3")) {
                            double[] dataTmp = new double[numz];
                            for (int n1 = 0; n1 < numz; n1++) {
                                dataTmp[n1] = bubbleDraw.getJSONArray("data").getDouble(n1);
                            }
                            bubble.setData(dataTmp);
                        } else {
                            double[][] dataDTmp = new double[numz][];
                            for (int m1 = 0; m1 < numz; m1++) {
                                for (int n2 = 0; n2 <  bubbleDraw.getJSONArray("data").getJSONArray(m1).length(); n2++) {
                                    tmpArray = bubbleDraw.getJSONArray("data").getJSONArray(m1);
                                    dataDTmp[m1] = new double[2] ;
                                    dataDTmp[m1][0] = tmpArray.getDouble(0);//x坐标
                                    dataDTmp[m1][1] = tmpArray.getDouble(1);//y坐标
                                }
                            }
                            bubble.setDataD(dataDTmp);
                        }
                        // colorFill and strokeColor are copied as doubles and margin as ints, each
                        // array taking its length from the JSON.
                        int numCF = bubbleDraw.getJSONArray("colorFill").length();
                        double[] cFillTmp = new double[numCF];
                        for (int t1 = 0; t1 < numCF; t1++) {
                            cFillTmp[t1] = bubbleDraw.getJSONArray("colorFill").getDouble(t1);
                        }
                        bubble.setColorFill(cFillTmp);
                        int numSC = bubbleDraw.getJSONArray("strokeColor").length();
                        double[] sColorTmp = new double[numSC];
                        for (int t2 = 0; t2 < numSC; t2++) {
                            sColorTmp[t2] = bubbleDraw.getJSONArray("strokeColor").getDouble(t2);
                        }
                        bubble.setStrokeColor(sColorTmp);
                        // A missing lineWidth, isround or isSignleLine key throws JSONException,
                        // which ends parsing of this and all later entries.
                        bubble.setLineWidth(bubbleDraw.getInt("lineWidth"));
                        int numMar = bubbleDraw.getJSONArray("margin").length();
                        int[] marginTmp = new int[numMar];
                        for (int t3 = 0; t3 < numMar; t3++) {
                            marginTmp[t3] = bubbleDraw.getJSONArray("margin").getInt(t3);
                        }
                        bubble.setMargin(marginTmp);
                        bubble.setIsRound(bubbleDraw.getInt("isround"));
                        bubble.setIsSingleLine(bubbleDraw.getInt("isSignleLine"));
                        // verHor is copied as ints, with the same length as its JSON array.
                        int numVer = bubbleDraw.getJSONArray("verHor").length();
                        int[] verTmp = new int[numVer];
                        for (int t4 = 0; t4 < numVer; t4++) {
                            verTmp[t4] = bubbleDraw.getJSONArray("verHor").getInt(t4);
                        }
                        bubble.setVerHor(verTmp);
                    }
                }
                // The id is the entry's key, so ids follow the table order "0", "1" and so on,
                // including for image-only entries.
                bubble.setBubbleId(i + "");
                LogHelper.d("bubbleDraw", "list******" + bubble.getBubbleId());

                bubbleData.add(bubble);
            }

            return bubbleData;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bubbleData;
    }


}
