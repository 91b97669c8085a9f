/*
 * Stores expression settings for a head as ints (mouth, per-side brows, eyes and eyelids, lipsync,
 * tongue, h_rot), plus an int array of lids and an array of Pupils entries. Plain accessors read
 * and write each field with no range checks, so any int, including a negative one, is kept as
 * given. Unset ints read as 0 and unset arrays as null.
 */
package air.mobi.xy3d.comics.data;

public class HeadEmotionData {

    private static final String TAG = HeadEmotionData.class.getSimpleName();

    private int h_rot;

    private int mouth;

    private int brow_L;

    private int brow_R;

    private int eye_L;

    private int eye_R;

    private int eyelid_L;

    private int eyelid_R;

    private int lipsync;

    private int tongue;

    /**
     * Array length is not fixed here, and getLids() returns this same array, so writes into it
     * change this object.
     */
    private int[] lids;

    private Pupils[] pupils;

    /**
     * Mutable holder with public float fields, each zero until assigned; every element of pupils
     * is a separate instance.
     */
    public static class Pupils {
        public float x;
        public float y;
        public float width;
    }

    public int getH_rot() {
        return h_rot;
    }

    public void setH_rot(int h_rot) {
        this.h_rot = h_rot;
    }

    public int getTongue() {
        return tongue;
    }

    public void setTongue(int tongue) {
        this.tongue = tongue;
    }

    /**
     * Returns the stored array, not a copy, and returns null when it was never set.
     */
    public Pupils[] getPupils() {
        return pupils;
    }

    public void setPupils(Pupils[] pupils) {
        this.pupils = pupils;
    }

    public int[] getLids() {
        return lids;
    }

    public void setLids(int[] lids) {
        this.lids = lids;
    }

    public int getBrow_R() {
        return brow_R;
    }

    public void setBrow_R(int brow_R) {
        this.brow_R = brow_R;
    }

    public int getEye_L() {
        return eye_L;
    }

    public void setEye_L(int eye_L) {
        this.eye_L = eye_L;
    }

    public int getEye_R() {
        return eye_R;
    }

    public void setEye_R(int eye_R) {
        this.eye_R = eye_R;
    }

    public int getMouth() {
        return mouth;
    }

    public void setMouth(int mouth) {
        this.mouth = mouth;
    }

    public int getLipsync() {
        return lipsync;
    }

    public void setLipsync(int lipsync) {
        this.lipsync = lipsync;
    }

    public int getBrow_L() {
        return brow_L;
    }

    public void setBrow_L(int brow_L) {
        this.brow_L = brow_L;
    }

    public int getEyelid_L() {
        return eyelid_L;
    }

    public void setEyelid_L(int eyelid_L) {
        this.eyelid_L = eyelid_L;
    }

    public int getEyelid_R() {
        return eyelid_R;
    }

    public void setEyelid_R(int eyelid_R) {
        this.eyelid_R = eyelid_R;
    }

    /**
     * Object's default form, so no field values appear in the text.
     */
    @Override
    public String toString() {
        return super.toString();
    }
}
