/*
 * Groups modifier lists for the left and right brows, eyes and detail_E2 slots, each an array of
 * BaseMods. Arrays are null until set and are stored and returned by reference, so callers sharing
 * one array see each other's edits.
 */
package air.mobi.xy3d.comics.data;

public class HeadModsData {

    private static final String TAG = HeadModsData.class.getSimpleName();

    private BaseMods[] brow_L;

    private BaseMods[] brow_R;

    private BaseMods[] detail_E2_L;

    private BaseMods[] detail_E2_R;

    private BaseMods[] eye_L;

    private BaseMods[] eye_R;

    public BaseMods[] getDetail_E2_R() {
        return detail_E2_R;
    }

    public void setDetail_E2_R(BaseMods[] detail_E2_R) {
        this.detail_E2_R = detail_E2_R;
    }

    public BaseMods[] getBrow_R() {
        return brow_R;
    }

    public void setBrow_R(BaseMods[] brow_R) {
        this.brow_R = brow_R;
    }

    public BaseMods[] getEye_L() {
        return eye_L;
    }

    public void setEye_L(BaseMods[] eye_L) {
        this.eye_L = eye_L;
    }

    public BaseMods[] getEye_R() {
        return eye_R;
    }

    public void setEye_R(BaseMods[] eye_R) {
        this.eye_R = eye_R;
    }

    public BaseMods[] getDetail_E2_L() {
        return detail_E2_L;
    }

    public void setDetail_E2_L(BaseMods[] detail_E2_L) {
        this.detail_E2_L = detail_E2_L;
    }

    public BaseMods[] getBrow_L() {
        return brow_L;
    }

    public void setBrow_L(BaseMods[] brow_L) {
        this.brow_L = brow_L;
    }

    /**
     * Identity string only, so no modifier values are printed.
     */
    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Flat record of one int a and four floats x, y, xs and ys, all zero until written; nothing
     * checks their ranges.
     */
    public static class BaseMods {

        public int a;

        public float x;

        public float y;

        public float xs;

        public float ys;

    }
}
