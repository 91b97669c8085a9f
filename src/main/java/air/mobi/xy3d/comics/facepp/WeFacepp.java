/*
 * Carries the measurements of one detected face as plain float and String fields, each with a
 * getter and a setter that store and return it unchanged; nothing here checks ranges or converts
 * units.
 */
package air.mobi.xy3d.comics.facepp;

/**
 * Face measures from the face-detection reply: face width and height in pixels, the other sizes as
 * ratios of them; gender "1" male, "2" female; glass the glasses part name ("_blank" = none).
 */
public class WeFacepp {
    /**
     * Pixel sizes of the face; the eye, mouth and nose sizes are ratios of them, so an eye 40 px
     * wide on a 200 px wide face is stored as 0.2.
     */
    private float faceWidth;
    private float faceHeight;
    private float eyeWidth;
    private float eyeHeight;
    private float mouthWidth;
    private float mouthHeight;
    private float noseWidth;
    /**
     * pupli_interval is one of the other sizes, so it holds a ratio, not a pixel count.
     */
    private float pupli_interval;
    /**
     * gender is a string code, so compare it with "1" or "2" through equals; any other value
     * matches neither.
     */
    private String gender;
    private String glass;

    public float getFaceWidth() {
        return faceWidth;
    }

    public void setFaceWidth(float faceWidth) {
        this.faceWidth = faceWidth;
    }

    public float getFaceHeight() {
        return faceHeight;
    }

    public void setFaceHeight(float faceHeight) {
        this.faceHeight = faceHeight;
    }

    public float getEyeWidth() {
        return eyeWidth;
    }

    public void setEyeWidth(float eyeWidth) {
        this.eyeWidth = eyeWidth;
    }

    public float getEyeHeight() {
        return eyeHeight;
    }

    public void setEyeHeight(float eyeHeight) {
        this.eyeHeight = eyeHeight;
    }

    public float getMouthWidth() {
        return mouthWidth;
    }

    public void setMouthWidth(float mouthWidth) {
        this.mouthWidth = mouthWidth;
    }

    public float getMouthHeight() {
        return mouthHeight;
    }

    public void setMouthHeight(float mouthHeight) {
        this.mouthHeight = mouthHeight;
    }

    public float getNoseWidth() {
        return noseWidth;
    }

    public void setNoseWidth(float noseWidth) {
        this.noseWidth = noseWidth;
    }

    public float getPupli_interval() {
        return pupli_interval;
    }

    public void setPupli_interval(float pupli_interval) {
        this.pupli_interval = pupli_interval;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getGlass() {
        return glass;
    }

    public void setGlass(String glass) {
        this.glass = glass;
    }
}
