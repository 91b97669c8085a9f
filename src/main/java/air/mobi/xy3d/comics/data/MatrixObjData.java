/*
 * Extends MatrixData with one int layerLevel, which reads 0 until set and accepts any int.
 */
package air.mobi.xy3d.comics.data;

public class MatrixObjData extends MatrixData {

    private static final String TAG = MatrixObjData.class.getSimpleName();

    private int layerLevel;

    public int getLayerLevel() {
        return layerLevel;
    }

    public void setLayerLevel(int layerLevel) {
        this.layerLevel = layerLevel;
    }
}
