/*
 * Renders one comic action frame into a bitmap the caller supplies, as a BaseTask. runTask fetches
 * the action's background strip from ComicsMgr at the requested sample size. It then either draws
 * only the background, or also loads the action's pose data, applies it to the player's avatar
 * data and draws the avatar over the first frame through LibAvatar. Results go back through
 * IRenderComicCallBack, and the fetched background bitmap is then returned to BitmapManager's
 * BUFFER pool. Emotion presets are parsed once from an asset table into a static map that all
 * tasks share.
 */
package air.mobi.xy3d.comics.render;

import air.mobi.xy3d.comics.bitmapmanager.BitmapManager;
import air.mobi.xy3d.comics.comics.ComicsMgr;
import air.mobi.xy3d.comics.create.task.BaseTask;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.data.AvatarData;
import air.mobi.xy3d.comics.data.AvatarIcon;
import air.mobi.xy3d.comics.data.HeadEmotionData;
import air.mobi.xy3d.comics.helper.FileHelper;
import air.mobi.xy3d.comics.player.Player;
import air.mobi.xy3d.comics.player.WePlayerMgr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.HashMap;

import mobi.privevik.Avatar_con;
import mobi.privevik.LibAvatar;

import org.json.JSONException;
import org.json.JSONObject;

public class RenderActionTask extends BaseTask {
    private Bitmap mOutDst;
    private IRenderComicCallBack mCallBack;
    /**
     * Divisor applied to kIconWidth to get the frame size, and to the avatar placement, so it must
     * be non-zero. A value of 1 raises the task priority from 1 to 2.
     */
    private int mSampleSize;
    private Player mPlayer;
    private boolean mIsExport;
    private AvatarIcon mComicData;
    private String mActionID;
    /**
     * The value "-1" keeps the emotion taken from the action data; any other value n selects the
     * preset stored under the key "newemo" + n.
     */
    private String mEmotionID;
    private boolean onlyBackground;

    public RenderActionTask(Player player, String actionID, String emotionID, int sampleSize,
                            Bitmap outDst, IRenderComicCallBack callBack, boolean onlyBackground) {
        mOutDst = outDst;
        mCallBack = callBack;
        mSampleSize = sampleSize;
        mPlayer = player;
        mActionID = actionID;
        mEmotionID = emotionID;
        mPriority = 1;
        mIsExport = false;
        this.onlyBackground = onlyBackground;
        if (sampleSize == 1 || mIsExport) {
            mPriority = 2;
        }
    }

    @Override
    public boolean runTask() {

        // An aborted task does nothing, sends no callback and still returns true.
        if (!mIsAbort) {
            ComicsMgr mgr = ComicsMgr.getInstance();

            Bitmap comicBitmap = mgr.getAvatarActionBG(mActionID, mSampleSize);

            if (onlyBackground == true) {

                if (mCallBack != null) {
                    renderIcon(true, comicBitmap, null);
                }

                mCallBack.onRenderComicAvatarBackgroundComplete(mOutDst);

                // The strip is recycled only after renderIcon has copied it into mOutDst and the
                // callback has returned.
                BitmapManager.getInstance().recycleBitmap(BitmapManager.BITMAPTAG.BUFFER, comicBitmap);
            } else {
                mComicData = mgr.getAvatarAction(mActionID);

                // Missing action data is the only case in which runTask returns false.
                if (mComicData == null) {
                    mCallBack.onRenderComicAvatarComplete(false);
                    return false;
                } else {

                    // Pose changes are applied to the AvatarData returned by cloneAvatarData, not
                    // to the object the player returns.
                    AvatarData data = WePlayerMgr.cloneAvatarData(mPlayer.getAvatarData());

                    if (data != null) {
                        // A failure while copying the pose fields is logged, and rendering goes on
                        // with whatever fields were already set.
                        try {
                            coverIconAvatarData(data, mComicData);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        // If no avatar data is available, nothing is drawn, yet the callback below
                        // still reports true.
                        renderIcon(false, comicBitmap, data);
                    }

                    if (mIsExport) {
                        FileHelper fileHelper = FileHelper.getInstance();
                        String output = fileHelper.generateExportPath(false);
                        String outputStr = fileHelper.getRealPath(output);
                        try {
                            OutputStream outputstream = new FileOutputStream(outputStr);
                            mOutDst.compress(Bitmap.CompressFormat.PNG, 80, outputstream);
                            outputstream.flush();
                            outputstream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (mCallBack != null) {
                            mCallBack.onExportComicComplete(outputStr);
                        }
                        
                    } else {
                        if (mCallBack != null) {
                            mCallBack.onRenderComicAvatarComplete(true);
                        }
                    }
                    BitmapManager.getInstance().recycleBitmap(BitmapManager.BITMAPTAG.BUFFER, comicBitmap);
                }
            }
        }
        return true;
    }

    /**
     * Copies each pose, head and body setting from the action's body onto target. Only the
     * embedded pose is skipped when it is null, so target then keeps its own. The head emotion set
     * here can be replaced by changeEmotion when renderIcon runs.
     */
    private void coverIconAvatarData(AvatarData target, AvatarIcon data) {
        target.getPose().setAction(data.getBody().getAction());
        target.getPose().setGesture(data.getBody().getGesture());
        target.getPose().setMode(data.getBody().getMode());
        if (data.getBody().getPose() != null) {
            target.getPose().setEmbedPose(data.getBody().getPose());
        }
        target.getPose().setStance(data.getBody().getStance());
        target.getHead().setEmotion(data.getBody().getHead());
        target.getHead().setRotation(data.getBody().getHead().getH_rot());
        target.getBody().setHeadAngle(data.getBody().getHead_angle());
        target.getBody().setRotation(data.getBody().getMaster_rotation());
        target.getBody().setOnlyHead(data.getBody().isOnlyHead());
    }

    /**
     * Each frame of the strip is scaled to cover all of mOutDst, and the bitmap is cleared only
     * before frame 0. Later frames therefore paint over earlier ones and over the avatar drawn
     * after frame 0. Example: sample size 2 gives 200-pixel frames, so a strip 600 pixels tall
     * yields 3 frames. A null background leaves mOutDst untouched, and the loop stops early once
     * the task is aborted.
     */
    private void renderIcon(boolean onlyBackground, Bitmap comicBitmap, AvatarData avatarData) {
        changeEmotion(avatarData);
        if (comicBitmap != null) {
            // the background bitmap is a vertical strip of square frames
            final int kcount = comicBitmap.getHeight() / (RenderConst.kIconWidth / mSampleSize);
            Canvas bitmapDrawHelper = new Canvas(mOutDst);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(false);
            paint.setXfermode(null);
            paint.setColor(Color.BLACK);

            Rect aimRect = new Rect(0, 0, mOutDst.getWidth(), mOutDst.getHeight());

            for (int i = 0; i < kcount && !mIsAbort; i++) {
                // Source rectangle for frame i: one frame wide, covering rows i*side to i*side +
                // side, where side is 400 / mSampleSize with integer division. For sample size 3,
                // side is 133.
                Rect artRect = new Rect(
                        0,
                        i * RenderConst.kIconWidth / mSampleSize,
                        RenderConst.kIconWidth / mSampleSize,
                        i * RenderConst.kIconWidth / mSampleSize
                        + RenderConst.kIconWidth / mSampleSize
                );
                try {
                    if (i == 0) {
                        // CLEAR makes the whole bitmap transparent before the first frame, so
                        // nothing from an earlier render remains.
                        bitmapDrawHelper.drawColor(0, PorterDuff.Mode.CLEAR);
                    }
                    bitmapDrawHelper.drawBitmap(comicBitmap, artRect, aimRect, paint);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!onlyBackground) {
                    if (i == 0) {
                        String jsonStr = ResourceUtil.avatarToJson(avatarData);
                        Avatar_con avatar = LibAvatar.avatar_con_create(jsonStr, false);
                        // Positions are scaled from the 400x400 icon space to the size of mOutDst
                        // and multiplied by mSampleSize, which the render call then divides back
                        // out. Example: x of 100 with a 200-pixel-wide output and sample size 2
                        // gives 100 * 0.5 * 2 = 100, which is passed as 50. The position map
                        // values must be Float objects for these casts.
                        float x = (Float) mComicData.getPosition().get("x") *
                                ((float) mOutDst.getWidth() / RenderConst.kIconWidth) * mSampleSize;
                        float y = (Float) mComicData.getPosition().get("y") *
                                ((float) mOutDst.getHeight() / RenderConst.kIconHeight) * mSampleSize;
                        float scaleValue = mComicData.getScale() *
                                ((float) mOutDst.getWidth() / RenderConst.kIconWidth) * mSampleSize;
                        LibAvatar.avatar_set_draw_buffer(mOutDst, 2.0f, 0x03);
                        LibAvatar.avatar_con_render(avatar, false, x / mSampleSize, y / mSampleSize, scaleValue / mSampleSize, scaleValue / mSampleSize, Math.round(mComicData.getTurn()), false, false, true);
                        LibAvatar.avatar_con_release(avatar);
                    }
                }
            }
        }
    }

    /**
     * Loaded on the first render that uses a non-default emotion and kept for the life of the
     * process. If the asset fails to parse, the map stays empty and is not loaded again.
     */
    private static HashMap<String, HeadEmotionData> greater_emo_map;
    private static int _emotionCount;

    private void changeEmotion(AvatarData renderAvatarData) {

        if (!mEmotionID.equals("-1")) {
            if (greater_emo_map == null) {
                String greater_emo_map_string = ResourceUtil.getAssertString("builder/table/Emotions.json");
                greater_emo_map = new HashMap<>();

                try {
                    final JSONObject jsonObject = new JSONObject(greater_emo_map_string);
                    _emotionCount = jsonObject.getInt("count");
                    final Type headEmotion = new TypeToken<HeadEmotionData>() {
                    }.getType();
                    // Keys run from newemo0 to newemo(count-1); an entry that fails to deserialize
                    // is stored as null.
                    for (int i = 0; i < _emotionCount; i++) {
                        String tmpId = "newemo" + i;
                        HeadEmotionData data = null;
                        Gson gson = new Gson();
                        try {
                            data = gson.fromJson(jsonObject.getString(tmpId), headEmotion);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        greater_emo_map.put(tmpId, data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            String key = "newemo" + mEmotionID;
            HeadEmotionData emotionData = greater_emo_map.get(key);
            // An ID with no matching key passes null to setEmotion.
            renderAvatarData.getHead().setEmotion(emotionData);
        }
    }

    @Override
    public void dispose() {

        // Releases this task's references to the output bitmap, the action data and the callback
        // before BaseTask's own disposal.
        mComicData = null;
        mOutDst = null;
        mCallBack = null;
        super.dispose();
    }

    @Override
    public boolean doAbort() {
        return super.doAbort();
    }
}
