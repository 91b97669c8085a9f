/*
 * Describes a posed figure: int mode, stance, action, gesture and master_rotation, a float
 * head_angle, a free-form pose map, an emotion record of type HeadEmotionData, and an onlyHead
 * flag. Accessors store and return references as given, with no validation.
 */
package air.mobi.xy3d.comics.data;

import java.util.HashMap;

public class IconBodyData {

    private static final String TAG = IconBodyData.class.getSimpleName();

    private int mode;

    private int stance;

    private int action;

    private int gesture;

    private int master_rotation;

    /**
     * A float, unlike the int master_rotation, so fractional head angles survive.
     */
    private float head_angle;

    /**
     * Values are typed Object, so readers must cast each entry themselves. The stored map is
     * returned directly and is null when never set.
     */
    private HashMap<String, Object> pose;

    private HeadEmotionData head;

    /**
     * Reads false until set.
     */
    private boolean onlyHead;

    public int getMaster_rotation() {
        return master_rotation;
    }

    public void setMaster_rotation(int master_rotation) {
        this.master_rotation = master_rotation;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public float getHead_angle() {
        return head_angle;
    }

    public void setHead_angle(float head_angle) {
        this.head_angle = head_angle;
    }

    public int getGesture() {
        return gesture;
    }

    public void setGesture(int gesture) {
        this.gesture = gesture;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getStance() {
        return stance;
    }

    public void setStance(int stance) {
        this.stance = stance;
    }

    public HashMap<String, Object> getPose() {
        return pose;
    }

    public void setPose(HashMap<String, Object> pose) {
        this.pose = pose;
    }

    public HeadEmotionData getHead() {
        return head;
    }

    public void setHead(HeadEmotionData head) {
        this.head = head;
    }

    public boolean isOnlyHead() {
        return onlyHead;
    }

    public void setOnlyHead(boolean onlyHead) {
        this.onlyHead = onlyHead;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
