/*
 * Draws an avatar from AvatarData into a given bitmap through LibAvatar and reports progress to a
 * Handler. runTask first sends message 4663, then builds a native avatar from the data's JSON and
 * may turn the shared rotation one step. It renders at a position and scale chosen by renderType.
 * Finally it sends 4664 if the avatar could not be created, or else the type-specific message with
 * mId as its object.
 */
package air.mobi.xy3d.comics.render;

import air.mobi.xy3d.comics.create.task.BaseTask;
import air.mobi.xy3d.comics.create.view.CreaeteConstants;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.data.AvatarData;
import air.mobi.xy3d.comics.log.LogHelper;

import android.graphics.Bitmap;
import android.os.Handler;

import mobi.privevik.Avatar_con;
import mobi.privevik.LibAvatar;

public class RenderAvatarTask extends BaseTask implements CreaeteConstants {
    boolean isRedraw;

    Bitmap mBuffer;

    int operation;

    Handler mHandler;

    Avatar_con mAvatar;

    private int mRenderType;

    private int mId;

    public RenderAvatarTask(boolean isRedraw, Bitmap buffer, int operation,
            int renderType, Handler handler, AvatarData avatarData) {
        this.isRedraw = isRedraw;
        this.mBuffer = buffer;
        this.operation = operation;
        this.mHandler = handler;
        mPriority = 2;
        mRenderType = renderType;

        this.avatarData = avatarData;
    }

    /**
     * Same as the first constructor but also sets the ID sent back with the completion message;
     * the first constructor leaves it at 0.
     */
    public RenderAvatarTask(boolean isRedraw, Bitmap buffer, int operation,
            int renderType, Handler handler, AvatarData avatarData, int id) {
        this.isRedraw = isRedraw;
        this.mBuffer = buffer;
        this.operation = operation;
        this.mHandler = handler;
        mPriority = 2;
        mRenderType = renderType;

        this.avatarData = avatarData;
        mId = id;
    }

    private static final String TAG = RenderAvatarTask.class.getSimpleName();

    /**
     * Static, so the facing carries over from one task to the next; its value stays between 0 and
     * 7.
     */
    public static volatile int rotation = 0;

    AvatarData avatarData;

    @Override
    public boolean runTask() {
        mHandler.sendMessage(mHandler.obtainMessage(4663));

        String json = ResourceUtil.avatarToJson(avatarData);
        mAvatar = LibAvatar.avatar_con_create(json, false);

        LibAvatar.avatar_set_draw_buffer(mBuffer, 2.0f, 0x03);

        // rotation cycles through 8 directions
        if (!isRedraw) {
            // Redraws keep the current rotation. Operation 17 steps forward and 18 steps back,
            // wrapping so that 7 + 1 becomes 0 and 0 - 1 becomes 7; any other operation leaves it
            // unchanged.
            switch (operation) {

                case 17:
                    rotation++;
                    if (rotation > 7) {
                        rotation = 0;
                    }
                    break;
                case 18:
                    rotation--;
                    if (rotation < 0) {
                        rotation = 7;
                    }
                    break;

                default:
                    break;
            }

        }

        LogHelper.d(TAG, "rotation: " + rotation);
        if (mAvatar != null) {
            // The same rotation is set on head and body as an integer property.
            LibAvatar.avatar_con_set(mAvatar, "head.rotation", String.valueOf(rotation), LibAvatar.ObjectType.TINT);
            LibAvatar.avatar_con_set(mAvatar, "body.rotation", String.valueOf(rotation), LibAvatar.ObjectType.TINT);
        }

        float x, y, scaleX, scaleY;
        int msg = -1;
        // Types 20 to 22 share message 4661 and type 19 uses 4662. Any other type gets a default
        // placement and leaves msg at -1.
        switch (mRenderType) {
            case 19:
                x = 325;
                y = 950;
                scaleX = 2.1f;
                scaleY = 2.1f;
                msg = 4662;
                break;
            case 20:
                x = 200;
                y = 600;
                scaleX = 1.3f;
                scaleY = 1.3f;
                msg = 4661;
                break;
            case 21:
                x = 224;
                y = 750;
                scaleX = 2.5f;
                scaleY = 2.5f;
                msg = 4661;
                break;
            case 22:
                x = 224;
                y = 1000;
                scaleX = 3.0f;
                scaleY = 3.0f;
                msg = 4661;
                break;
            default:
                x = 200;
                y = 620;
                scaleX = 1.8f;
                scaleY = 1.8f;
                break;
        }

        if (mAvatar == null) {
            mHandler.sendMessage(mHandler.obtainMessage(4664));
        } else {
            LibAvatar.avatar_con_render(mAvatar, false, x, y, scaleX, scaleY, 0, true, false, false);
            LibAvatar.avatar_con_release(mAvatar);
            // The ID travels as the message object, boxed to an Integer.
            mHandler.sendMessage(mHandler.obtainMessage(msg, mId));
        }

        return true;
    }

    @Override
    public boolean doAbort() {
        return super.doAbort();
    }
}
