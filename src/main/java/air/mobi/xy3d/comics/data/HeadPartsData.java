/*
 * Maps 42 head slots to one String each, with one getter and one setter per field; the slots cover
 * cranium, jaw, nose, mouth, eyes, brows, ears, hair, facial hair, accessories and several detail
 * slots. Every field starts null, and setters store whatever they get, null and empty strings
 * included, with the last write winning. Left and right slots are separate fields, so changing one
 * side never changes the other, and code that mirrors a face must set both.
 */
package air.mobi.xy3d.comics.data;

public class HeadPartsData {

    /**
     * Derived from the class's simple name, so it follows a rename of the class.
     */
    private static final String TAG = HeadPartsData.class.getSimpleName();

    private String tongue;

    private String jaw;

    private String cranium;

    private String chin;

    private String forehead;

    /**
     * stachin and stachout are independent of the moustache, goatee and beard fields below. Each
     * slot holds its own value, and none is derived from another.
     */
    private String stachin;

    private String stachout;

    private String nose;

    /**
     * cheek_L and cheek_R follow the per-side rule, as do ear_L/ear_R and earring_L/earring_R
     * further down. Setting an ear neither clears nor fills its earring.
     */
    private String cheek_L;

    private String cheek_R;

    /**
     * The detail slots form several families: detail_T, detail_L/detail_R, detail_L2_L/R, and
     * further down detail_E_L/R and detail_E2_L/R. Each is its own field with its own accessor
     * pair.
     */
    private String detail_T;

    private String detail_L2_L;

    private String detail_L2_R;

    private String detail_L;

    private String detail_R;

    private String moustache;

    private String mouth;

    private String goatee;

    private String beard;

    /**
     * eyelash, eye, pupil and eyelid are stored per side; the left group is here and the right
     * group is in the next four fields.
     */
    private String eyelash_L;

    private String eye_L;

    private String pupil_L;

    private String eyelid_L;

    private String eyelash_R;

    private String eye_R;

    private String pupil_R;

    private String eyelid_R;

    private String detail_E2_L;

    private String detail_E2_R;

    private String detail_E_L;

    private String detail_E_R;

    private String brow_L;

    private String brow_R;

    private String hat;

    private String ear_L;

    private String earring_L;

    private String ear_R;

    private String earring_R;

    private String glasses;

    /**
     * hair_back and hair_front use an underscore while hairbottom does not. Accessor names follow
     * each field's spelling exactly, for example getHairbottom.
     */
    private String hair_back;

    private String hair_front;

    private String hairbottom;

    /**
     * Accessors are not in field order, so find a slot's getter and setter by name; their order
     * carries no meaning.
     */
    public String getBeard() {
        return beard;
    }

    /**
     * Like every setter here, stores the reference without trimming or checking, so a blank string
     * is kept as a value distinct from null.
     */
    public void setBeard(String beard) {
        this.beard = beard;
    }

    public String getPupil_L() {
        return pupil_L;
    }

    public void setPupil_L(String pupil_L) {
        this.pupil_L = pupil_L;
    }

    public String getHat() {
        return hat;
    }

    public void setHat(String hat) {
        this.hat = hat;
    }

    public String getGlasses() {
        return glasses;
    }

    public void setGlasses(String glasses) {
        this.glasses = glasses;
    }

    public String getForehead() {
        return forehead;
    }

    public void setForehead(String forehead) {
        this.forehead = forehead;
    }

    public String getDetail_L2_L() {
        return detail_L2_L;
    }

    public void setDetail_L2_L(String detail_L2_L) {
        this.detail_L2_L = detail_L2_L;
    }

    public String getMouth() {
        return mouth;
    }

    public void setMouth(String mouth) {
        this.mouth = mouth;
    }

    public String getCranium() {
        return cranium;
    }

    public void setCranium(String cranium) {
        this.cranium = cranium;
    }

    public String getStachout() {
        return stachout;
    }

    public void setStachout(String stachout) {
        this.stachout = stachout;
    }

    public String getDetail_T() {
        return detail_T;
    }

    public void setDetail_T(String detail_T) {
        this.detail_T = detail_T;
    }

    public String getBrow_L() {
        return brow_L;
    }

    public void setBrow_L(String brow_L) {
        this.brow_L = brow_L;
    }

    public String getHair_front() {
        return hair_front;
    }

    public void setHair_front(String hair_front) {
        this.hair_front = hair_front;
    }

    public String getDetail_E2_R() {
        return detail_E2_R;
    }

    public void setDetail_E2_R(String detail_E2_R) {
        this.detail_E2_R = detail_E2_R;
    }

    public String getBrow_R() {
        return brow_R;
    }

    public void setBrow_R(String brow_R) {
        this.brow_R = brow_R;
    }

    public String getTongue() {
        return tongue;
    }

    public void setTongue(String tongue) {
        this.tongue = tongue;
    }

    public String getHairbottom() {
        return hairbottom;
    }

    public void setHairbottom(String hairbottom) {
        this.hairbottom = hairbottom;
    }

    public String getEarring_R() {
        return earring_R;
    }

    public void setEarring_R(String earring_R) {
        this.earring_R = earring_R;
    }

    public String getEye_R() {
        return eye_R;
    }

    public void setEye_R(String eye_R) {
        this.eye_R = eye_R;
    }

    public String getEyelid_R() {
        return eyelid_R;
    }

    public void setEyelid_R(String eyelid_R) {
        this.eyelid_R = eyelid_R;
    }

    public String getCheek_L() {
        return cheek_L;
    }

    public void setCheek_L(String cheek_L) {
        this.cheek_L = cheek_L;
    }

    public String getDetail_L() {
        return detail_L;
    }

    public void setDetail_L(String detail_L) {
        this.detail_L = detail_L;
    }

    public String getEyelash_R() {
        return eyelash_R;
    }

    public void setEyelash_R(String eyelash_R) {
        this.eyelash_R = eyelash_R;
    }

    public String getMoustache() {
        return moustache;
    }

    public void setMoustache(String moustache) {
        this.moustache = moustache;
    }

    public String getEyelash_L() {
        return eyelash_L;
    }

    public void setEyelash_L(String eyelash_L) {
        this.eyelash_L = eyelash_L;
    }

    public String getStachin() {
        return stachin;
    }

    public void setStachin(String stachin) {
        this.stachin = stachin;
    }

    public String getNose() {
        return nose;
    }

    public void setNose(String nose) {
        this.nose = nose;
    }

    public String getEar_R() {
        return ear_R;
    }

    public void setEar_R(String ear_R) {
        this.ear_R = ear_R;
    }

    public String getEye_L() {
        return eye_L;
    }

    public void setEye_L(String eye_L) {
        this.eye_L = eye_L;
    }

    public String getEar_L() {
        return ear_L;
    }

    public void setEar_L(String ear_L) {
        this.ear_L = ear_L;
    }

    public String getEarring_L() {
        return earring_L;
    }

    public void setEarring_L(String earring_L) {
        this.earring_L = earring_L;
    }

    public String getDetail_L2_R() {
        return detail_L2_R;
    }

    public void setDetail_L2_R(String detail_L2_R) {
        this.detail_L2_R = detail_L2_R;
    }

    public String getGoatee() {
        return goatee;
    }

    public void setGoatee(String goatee) {
        this.goatee = goatee;
    }

    public String getJaw() {
        return jaw;
    }

    public void setJaw(String jaw) {
        this.jaw = jaw;
    }

    public String getDetail_E2_L() {
        return detail_E2_L;
    }

    public void setDetail_E2_L(String detail_E2_L) {
        this.detail_E2_L = detail_E2_L;
    }

    public String getDetail_R() {
        return detail_R;
    }

    public void setDetail_R(String detail_R) {
        this.detail_R = detail_R;
    }

    public String getEyelid_L() {
        return eyelid_L;
    }

    public void setEyelid_L(String eyelid_L) {
        this.eyelid_L = eyelid_L;
    }

    public String getPupil_R() {
        return pupil_R;
    }

    public void setPupil_R(String pupil_R) {
        this.pupil_R = pupil_R;
    }

    public String getCheek_R() {
        return cheek_R;
    }

    public void setCheek_R(String cheek_R) {
        this.cheek_R = cheek_R;
    }

    public String getHair_back() {
        return hair_back;
    }

    public void setHair_back(String hair_back) {
        this.hair_back = hair_back;
    }

    public String getDetail_E_L() {
        return detail_E_L;
    }

    public void setDetail_E_L(String detail_E_L) {
        this.detail_E_L = detail_E_L;
    }

    public String getDetail_E_R() {
        return detail_E_R;
    }

    public void setDetail_E_R(String detail_E_R) {
        this.detail_E_R = detail_E_R;
    }

    public String getChin() {
        return chin;
    }

    public void setChin(String chin) {
        this.chin = chin;
    }

    /**
     * Returns Object's identity text, so none of the 42 slot values appears; read the individual
     * getters to see contents.
     */
    @Override
    public String toString() {
        return super.toString();
    }
}
