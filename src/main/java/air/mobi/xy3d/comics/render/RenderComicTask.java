/*
 * Renders one comic into the bitmap or bitmaps held by an IRenderEntity and reports the outcome
 * through IRenderComicCallBack. runTask picks a path from the entity's result type. Type 3 decodes
 * a stored thumbnail PNG. The other types cut the comic background bitmap into 328-pixel-high
 * strips and, after each strip, draw the avatars whose layer level equals that strip's index; type
 * 2 then writes the result to a PNG file. Avatar data comes either from Java WeComicsAvatar
 * objects or from a native comic handle read through LibComic. Each avatar is drawn by a LibAvatar
 * context that is created, bound to a target bitmap, rendered and released, while mIsAbort is
 * polled between strips and avatars.
 */
package air.mobi.xy3d.comics.render;

import air.mobi.xy3d.comics.bitmapmanager.BitmapManager;
import air.mobi.xy3d.comics.comics.ComicsMgr;
import air.mobi.xy3d.comics.comics.WeComicsAvatar;
import air.mobi.xy3d.comics.comics.WeComicsDrawMgr;
import air.mobi.xy3d.comics.create.task.BaseTask;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.data.Comic;
import air.mobi.xy3d.comics.data.MatrixData;
import air.mobi.xy3d.comics.helper.FileHelper;
import air.mobi.xy3d.comics.helper.Util;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.player.Player;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.render.entity.IRenderEntity;
import air.mobi.xy3d.comics.render.entity.RenderComicAlphaEntity;
import air.mobi.xy3d.comics.render.entity.RenderComicEntity;
import air.mobi.xy3d.comics.render.entity.RenderExportEntity;
import air.mobi.xy3d.comics.render.entity.RenderThumbnailEntity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import mobi.privevik.Avatar_con;
import mobi.privevik.LibAvatar;
import mobi.privevik.LibComic;

/**
 * Render comic data
 * Result: bitmap
 */
public class RenderComicTask extends BaseTask {

    /**
     * Set as the first step of runTask; doAbort reads it to decide whether it must send the
     * failure callback itself, because before this point no run path has reported anything.
     */
    private volatile boolean mHasStart;
    private Comic mComicData;

    /**
     * Target of the render: its result type fixes mRenderAim and its concrete class picks which
     * drawing method runs. Cleared to null by dispose.
     */
    private IRenderEntity mResult;
    private int mRenderAim;// 1:dynamic 2:export 3:thumbnail
    private String mExportTitle;
    /**
     * Divisor for every strip height, source width and destination size; the constructor sets it
     * to 1, so 328 / mSampleSize stays 328 and positions pass through unchanged.
     */
    private int mSampleSize;
    /**
     * When true, runTask skips render() entirely and treats the drawing step as already
     * successful.
     */
    private boolean mExportUseSrcBitmap;   //whether use src avatar bitmap as comic bitmap! if false use comic bg bitmap
    /**
     * Background source loaded in render(): all strips stacked vertically, each 448 pixels wide
     * and 328 high at sample size 1. render() hands it back to the BUFFER pool on every path after
     * loading.
     */
    private Bitmap mComicBitmap;
    /**
     * Cleared by dispose; every report below checks it for null before calling it.
     */
    private volatile IRenderComicCallBack mCallBack;

    /**
     * Per-avatar placement read once from the native comic before the strip loop, so each pass
     * only compares renderLayer and makes no further LibComic queries.
     */
    class NativeRenderRecord {
        public int renderLayer;
        public float posX, posY;
        public float scaleX, scaleY;
        public int rotate;
    }

    /**
     * Copies the entity's result type into mRenderAim first, because the export branch below
     * depends on it. For exports (type 2) a missing title is generated from the comic by
     * ComicsMgr, and the task priority is raised to 1.
     */
    public RenderComicTask(Comic comic, IRenderEntity result, int sampleSize, boolean exportUseSrcBitmap,
                           String exportTitle, IRenderComicCallBack callBack) {
        mResult = result;
        mRenderAim = mResult.getResultType();
        mComicData = comic;
        mCallBack = callBack;
        mSampleSize = 1;
        mExportUseSrcBitmap = exportUseSrcBitmap;
        mExportTitle = exportTitle;
        if (mRenderAim == 2) {
            if (mExportTitle == null && mComicData != null) {
                mExportTitle = ComicsMgr.getInstance().generateComicText(comic);
            } else if (exportTitle != null) {
                mExportTitle = exportTitle;
            }
            mPriority = 1;
        }
    }

    @Override
    public boolean runTask() {
        // Marked before any check so a later doAbort no longer fires the failure callback; from
        // here on the paths below report the outcome.
        mHasStart = true;

        // Dynamic renders (type 1) are dropped while the draw manager reports scrolling, and they
        // go through the same failure callback as an abort.
        if (mRenderAim == 1) {
            WeComicsDrawMgr builder = WeComicsDrawMgr.getInstance();
            if (builder.isScrolling()) {
                mIsAbort = true;
            }
        }

        // Only the thumbnail path changes this value; every other path returns true and reports
        // success or failure through the callback instead.
        boolean result = true;
        if (mIsAbort) {
            renderFail();
        } else {
            // Registers this comic's model key with ComicsMgr before either the thumbnail decode
            // or any rendering starts.
            ComicsMgr.setStaticComic(ComicsMgr.getComicModelKey(mComicData));

            if (mRenderAim == 3) {//get thumb bitmap
                result = decodeThumbnail();
            } else {
                // render() returns true on failure
                boolean failed;
                // With the source-bitmap option nothing is drawn here: an export writes the
                // entity's bitmap as it stands, and other aims report success.
                if (mExportUseSrcBitmap) {//use original avatar bg bitmap as comic bg bitmap
                    failed = false;
                } else {//use original comic bg bitmap
                    failed = render();
                }

                if (failed) {
                    renderFail();
                } else {
                    // Rechecked because an abort can arrive after render() made its last poll of
                    // the flag.
                    if (mIsAbort) {
                        renderFail();
                    } else {
                        // Export: the drawn bitmap is taken from the RenderExportEntity and saved
                        // as a PNG under a freshly generated export path.
                        if (mRenderAim == 2) {
                            Bitmap dst = null;
                            if (mResult instanceof RenderExportEntity) {
                                RenderExportEntity exportEntity = (RenderExportEntity) mResult;
                                dst = exportEntity.getBitmap();
                            }

                            // The generated export path is resolved by getRealPath before the
                            // stream opens it, and this same resolved path is what the callback
                            // receives.
                            String path = FileHelper.getInstance().generateExportPath(false);
                            path = FileHelper.getInstance().getRealPath(path);
                            boolean saved = false;
                            OutputStream stream = null;
                            try {
                                stream = new FileOutputStream(path);
                                // PNG is lossless, so the quality value 100 does not change the
                                // output; compress returns false if encoding fails, which counts
                                // as not saved.
                                saved = dst.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                stream.flush();
                            } catch (Exception e) {
                                saved = false;
                                e.printStackTrace();
                            } finally {
                                // A failed close also counts as not saved, because buffered bytes
                                // may not have reached the file.
                                if (stream != null) {
                                    try {
                                        stream.close();
                                    } catch (Exception e) {
                                        saved = false;
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // The export bitmap is recycled whether or not the save succeeded, so
                            // it cannot be drawn again once this task has run.
                            dst.recycle();
                            // On success only onExportComicComplete is called, not renderSuc, so
                            // the caller receives the file path rather than a boolean.
                            if (!saved) {
                                renderFail();
                            } else if (mCallBack != null) {
                                mCallBack.onExportComicComplete(path);
                            }
                        } else {
                            // Non-export renders report success as a boolean; the drawn bitmaps
                            // stay in mResult for the caller.
                            renderSuc();
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Decodes the stored thumbnail PNG into the entity's existing bitmap. It returns false only
     * when mResult is not a RenderThumbnailEntity, and in that case no callback fires. Every other
     * outcome returns true and reports through the callback.
     */
    private boolean decodeThumbnail() {
        boolean result = true;

        if (mResult instanceof RenderThumbnailEntity) {
            RenderThumbnailEntity thumbnailEntity = (RenderThumbnailEntity) mResult;
            String path;
            Comic comic;
            // Locked because dispose, synchronized on this task, nulls mComicData. The comic is
            // copied to a local so the decode after the block can run without holding the lock.
            synchronized (this) {
                if (mComicData != null && thumbnailEntity.getBitmap() != null) {
                    comic = mComicData;
                    // The file name is the comic id followed by thumb1.png under Atlas/Comics, so
                    // id 42 gives Atlas/Comics/42thumb1.png before getRealPath resolves it.
                    path = FileHelper.getInstance().getRealPath("Atlas/Comics/" + mComicData.getM_id() + "thumb1.png");
                    File f = new File(path);
                    // A missing file leads to deleteComicThumb for this id and version, with true
                    // as the last argument, and then the task reports failure.
                    if (!f.exists()) {
                        ComicsMgr.getInstance().deleteComicThumb(mComicData.getM_id(), mComicData.getM_version(), true);
                        renderFail();
                        return result;
                    }
                } else {
                    // A disposed task, or an entity whose bitmap is null, reports failure directly
                    // without deleting anything.
                    if (mCallBack != null) {
                        mCallBack.onRenderComicAvatarComplete(false);
                    }
                    return result;
                }
            }
            if (path != null) {
                // Decodes into the entity's own bitmap at mSampleSize; a false return leads to a
                // header probe below.
                boolean decoded = LibAvatar.decode_png(path, thumbnailEntity.getBitmap(), mSampleSize);
                if (!decoded) {
                    int[] infos = LibAvatar.get_png_info(path);
                    // The thumbnail is deleted only when the PNG info cannot be read or its first
                    // or second value is zero. A readable file that still fails to decode is kept,
                    // and failure is reported either way.
                    if (infos == null || infos[0] == 0 || infos[1] == 0) {
                        ComicsMgr.getInstance().deleteComicThumb(comic.getM_id(), comic.getM_version(), true);
                    }
                }
                if (mCallBack != null) {
                    mCallBack.onRenderComicAvatarComplete(decoded);
                }
            }
        } else {
            result = false;
        }
        return result;
    }

    // returns true on failure, false once the comic has been rendered
    private boolean render() {
        // Starts as failure; only the full success path at the end clears it.
        boolean result = true;

        ComicsMgr mgr = ComicsMgr.getInstance();
        // Without a PNG name or a loadable background bitmap, nothing is drawn and failure is
        // returned without touching the BUFFER pool.
        if (mComicData != null && mComicData.getPngName() != null) {
            mComicBitmap = mgr.getMapImage(mComicData.getPngName(), false, mSampleSize);
            if (mComicBitmap != null) {
                // Comics loaded in Java build one WeComicsAvatar per avatar slot from the comic's
                // multi data; slot 0 uses the main player and every later slot the second player.
                if (mComicData.isLoadedInJava()) {
                    WeComicsAvatar[] comicsAvatars = new WeComicsAvatar[mComicData.getAvatarNum()];
                    Player player1 = WePlayerMgr.getMainPlayer();
                    Player player2 = WePlayerMgr.getSecPlayer();

                    for (int i = 0; i < mComicData.getAvatarNum(); i++) {
                        // If the multi data is null, the slots stay null and the render loops skip
                        // them, so only the background is drawn.
                        if (mComicData.getMulti() != null) {
                            Player player = (i == 0) ? player1 : player2;
                            WeComicsAvatar comicsAvatar = new WeComicsAvatar(mComicData.getM_id(), mComicData.getMulti().getSingleArr()[i], player);
                            comicsAvatars[i] = comicsAvatar;
                        }
                    }

                    boolean rendered;
                    // The entity itself is asked for its type here; mRenderAim holds the same
                    // value from the constructor.
                    if (mResult.getResultType() == 2) {
                        rendered = renderExportComic(false, comicsAvatars);
                    } else {
                        rendered = renderComic(false, comicsAvatars);
                    }

                    if (!rendered) {
                        BitmapManager.getInstance().recycleBitmap(BitmapManager.BITMAPTAG.BUFFER, mComicBitmap);
                        return result;
                    }
                } else if (mComicData.isLoadedInNative()) {
                    boolean rendered;
                    if (mResult.getResultType() == 2) {
                        rendered = renderExportNativeComic(false);
                    } else {
                        rendered = renderNativeComic(false);
                    }

                    if (!rendered) {
                        BitmapManager.getInstance().recycleBitmap(BitmapManager.BITMAPTAG.BUFFER, mComicBitmap);
                        return result;
                    }
                } else {
                    BitmapManager.getInstance().recycleBitmap(BitmapManager.BITMAPTAG.BUFFER, mComicBitmap);
                    return result;
                }
                // The background bitmap goes back to the BUFFER pool after it has been drawn
                // into the result, or as soon as the render fails.
                BitmapManager.getInstance().recycleBitmap(BitmapManager.BITMAPTAG.BUFFER, mComicBitmap);
                result = false;
            }
        }

        return result;
    }

    /**
     * Draws every strip of the background into the single export bitmap, with the avatars of each
     * layer on top, scaled by the export scale. The cast requires mResult to be a
     * RenderExportEntity. An exception while drawing a strip is only printed and the loop goes on,
     * whereas the non-export methods fail.
     */
    private boolean renderExportComic(boolean onlyBg, WeComicsAvatar[] comicsAvatars) {
        Bitmap dst = ((RenderExportEntity) mResult).getBitmap();
        if (mComicBitmap == null || dst == null || dst.isRecycled()) {
            LogHelper.e("ComicRenderTask", "Render comic fail since comic bitmap is null:" + mComicData.getText());
            return false;
        }
        LogHelper.d("Player", "renderComic..." + dst.getWidth() + "***" + dst.getHeight());

        int height = RenderConst.getkExportHeight();
        int width = RenderConst.getkExportWidth();
        // Number of strips in the stacked background: with sample size 1, a bitmap 984 pixels high
        // gives 984 / 328 = 3 strips. A remainder shorter than one strip is ignored.
        int renderComicCount = mComicBitmap.getHeight() / (328 / mSampleSize);
        Canvas c = new Canvas(dst);

        Paint p = new Paint();
        p.setFilterBitmap(true);
        p.setXfermode(null);
        p.setColor(Color.BLACK);
        // Camera comics get a light grey base (220, 220, 220), others opaque white, before any
        // strip is drawn.
        if (mComicData.hasCameraComic())
            c.drawARGB(255, 220, 220, 220);
        else
            c.drawARGB(255, 255, 255, 255);

        // draw comic
        Rect dstRect = new Rect(0, 0, (width / mSampleSize), (height / mSampleSize));

        // Every strip is stretched into the same destination rectangle, so later strips are drawn
        // over earlier ones. Avatars drawn right after strip c_i sit above it and below strip
        // c_i+1.
        for (int c_i = 0; c_i < renderComicCount; c_i++) {
            if (mIsAbort)
                return false;

            // Strip c_i covers rows c_i*328 to (c_i+1)*328; for c_i = 1 the source rectangle is
            // (0, 328, 448, 656).
            int top = c_i * 328 / mSampleSize;
            Rect srcRect = new Rect(0, top, 448 / mSampleSize, (top + 328 / mSampleSize));

            try {
                c.drawBitmap(mComicBitmap, srcRect, dstRect, p);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (onlyBg)
                continue;

            for (int j = 0; j < comicsAvatars.length; j++) {

                if (mIsAbort)
                    return false;

                WeComicsAvatar wa = comicsAvatars[j];
                if (wa == null)
                    continue;

                // An avatar is drawn only in the pass whose index equals its layer level, so a
                // level outside 0 to count-1 is never drawn.
                if (wa.layerLevel() != c_i)
                    continue;

                String jsonStr = ResourceUtil.avatarToJson(wa.avatarData());
                // A fresh native avatar context is made for each avatar it draws. It is released
                // on every exit after this point, including both failure returns.
                Avatar_con avatarCon = LibAvatar.avatar_con_create(jsonStr, false);
                if (avatarCon == null)
                    return false;

                MatrixData md = wa.matrix();
                // Binds the export bitmap as the native draw target; any nonzero return is treated
                // as failure.
                int drawBufferRet = LibAvatar.avatar_set_draw_buffer(dst, 2.0F, 3);
                if (drawBufferRet != 0) {
                    LibAvatar.avatar_con_release(avatarCon);
                    return false;
                }

                // Position and scale are multiplied by the export scale and divided by the sample
                // size. For example, export scale 2 and posX 100 give 200 at sample size 1.
                float scale = RenderConst.getkExportScale();
                int ret = LibAvatar.avatar_con_render(avatarCon, false, scale * md.getPosX() / mSampleSize, scale * md.getPosY() / mSampleSize, scale * md.getScaleX() / mSampleSize, scale * md.getScaleY() / mSampleSize, md.getRotation(), false, false, true);
                if (ret != 0) {
                    LibAvatar.avatar_con_release(avatarCon);
                    return false;
                }
                LibAvatar.avatar_con_release(avatarCon);
            }
        }

        return true;
    }

    /**
     * Export render for a natively held comic. It keeps the same strip and layer order as the Java
     * export, but placement comes from LibComic fields and avatar JSON from getPlayerJsonForComic.
     * A comic with no avatars fails here instead of producing a background-only image.
     */
    private boolean renderExportNativeComic(boolean onlyBg) {
        Bitmap dst = ((RenderExportEntity) mResult).getBitmap();
        if (mComicBitmap == null || dst == null || dst.isRecycled()) {
            LogHelper.e("ComicRenderTask", "Render comic fail since comic bitmap is null:" + mComicData.getText());
            return false;
        }
        LogHelper.d("Player", "renderNativeComic..." + dst.getWidth() + "***" + dst.getHeight());

        int height = RenderConst.getkExportHeight();
        int width = RenderConst.getkExportWidth();
        int renderComicCount = mComicBitmap.getHeight() / (328 / mSampleSize);
        Canvas c = new Canvas(dst);

        Paint p = new Paint();
        p.setFilterBitmap(true);
        p.setXfermode(null);
        p.setColor(Color.BLACK);
        if (mComicData.hasCameraComic())
            c.drawARGB(255, 220, 220, 220);
        else
            c.drawARGB(255, 255, 255, 255);

        // draw comic
        Rect dstRect = new Rect(0, 0, (width / mSampleSize), (height / mSampleSize));
        if (mIsAbort)
            return false;

        // Native handle for the comic; every LibComic query below uses it.
        int comic = mComicData.getNativeKey();
        int avatarNum = mComicData.getAvatarNum();
        if (avatarNum <= 0)
            return false;

        NativeRenderRecord[] renderRecord = new RenderComicTask.NativeRenderRecord[mComicData.getAvatarNum()];
        for (int i = 0; i < mComicData.getAvatarNum(); i++) {
            NativeRenderRecord nrr = new NativeRenderRecord();
            // Field paths follow multi.singleArr[i].matrixObj, so index 1 reads
            // multi.singleArr[1].matrixObj.posX and so on for each value.
            nrr.renderLayer = LibComic.getComicInt(comic, "multi.singleArr[" + i + "].matrixObj.layerLevel");
            nrr.posX = LibComic.getComicFloat(comic, "multi.singleArr[" + i + "].matrixObj.posX");
            nrr.posY = LibComic.getComicFloat(comic, "multi.singleArr[" + i + "].matrixObj.posY");
            nrr.scaleX = LibComic.getComicFloat(comic, "multi.singleArr[" + i + "].matrixObj.scaleX");
            nrr.scaleY = LibComic.getComicFloat(comic, "multi.singleArr[" + i + "].matrixObj.scaleY");
            nrr.rotate = LibComic.getComicInt(comic, "multi.singleArr[" + i + "].matrixObj.rotation");
            renderRecord[i] = nrr;
        }

        for (int c_i = 0; c_i < renderComicCount; c_i++) {
            if (mIsAbort)
                return false;

            int top = c_i * 328 / mSampleSize;
            Rect srcRect = new Rect(0, top, 448 / mSampleSize, (top + 328 / mSampleSize));

            try {
                c.drawBitmap(mComicBitmap, srcRect, dstRect, p);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (onlyBg)
                continue;

            // Loops over getAvatarNum() again, which has to match the length of renderRecord built
            // above.
            for (int j = 0; j < mComicData.getAvatarNum(); j++) {

                if (mIsAbort)
                    return false;

                NativeRenderRecord mwaRec = renderRecord[j];
                if (mwaRec == null)
                    continue;

                if (mwaRec.renderLayer != c_i)
                    continue;

                // Avatar JSON for slot j comes from the native comic rather than from a Java
                // avatar object.
                String jsonStr = LibComic.getPlayerJsonForComic(comic, j);
                Avatar_con avatarCon = LibAvatar.avatar_con_create(jsonStr, false);
                if (avatarCon == null)
                    return false;

                int drawBufferRet = LibAvatar.avatar_set_draw_buffer(dst, 2.0F, 3);
                if (drawBufferRet != 0) {
                    LibAvatar.avatar_con_release(avatarCon);
                    return false;
                }

                float scale = RenderConst.getkExportScale();
                int ret = LibAvatar.avatar_con_render(avatarCon, false, scale * mwaRec.posX / mSampleSize, scale * mwaRec.posY / mSampleSize, scale * mwaRec.scaleX / mSampleSize, scale * mwaRec.scaleY / mSampleSize, mwaRec.rotate, false, false, true);
                if (ret != 0) {
                    LibAvatar.avatar_con_release(avatarCon);
                    return false;
                }

                LibAvatar.avatar_con_release(avatarCon);
            }
        }

        return true;
    }

    /**
     * Dispatches on the entity class. The alpha entity is tested first, so an object matching both
     * takes the layered path. Any other class returns false, which render() treats as failure.
     */
    private boolean renderComic(boolean onlyBg, WeComicsAvatar[] comicsAvatars) {
        boolean result = false;

        if (mResult instanceof RenderComicAlphaEntity) {
            RenderComicAlphaEntity alphaEntity = (RenderComicAlphaEntity) mResult;
            result = renderComic(onlyBg, comicsAvatars, alphaEntity);
        } else if (mResult instanceof RenderComicEntity) {
            RenderComicEntity comicEntity = (RenderComicEntity) mResult;
            result = renderComic(onlyBg, comicsAvatars, comicEntity);
        }
        return result;
    }

    /**
     * Layered render: each strip goes into its own background bitmap from the entity and each
     * avatar into its own avatar buffer, so nothing is composited here. The entity is cleared and
     * given the strip and avatar counts before any of its buffers is fetched.
     */
    private boolean renderComic(boolean onlyBg, WeComicsAvatar[] comicsAvatars, RenderComicAlphaEntity alphaEntity) {
        alphaEntity.clearBuffer();

        if (mComicBitmap == null) {
            LogHelper.e("ComicRenderTask", "Render comic fail since comic bitmap is null:" + mComicData.getText());
            return false;
        }

        int height = RenderConst.getkComicHeight();
        int width = RenderConst.getkComicWidth();
        int renderComicCount = mComicBitmap.getHeight() / (328 / mSampleSize);
        alphaEntity.setmBGCount(renderComicCount);
        alphaEntity.setmAvatarCount(comicsAvatars.length);

        Paint p = new Paint();

        p.setFilterBitmap(true);
        p.setXfermode(null);
        p.setColor(Color.BLACK);

        // draw comic
        Rect dstRect = new Rect(0, 0, (width / mSampleSize), (height / mSampleSize));
        for (int c_i = 0; c_i < renderComicCount; c_i++) {
            if (mIsAbort)
                return false;

            if (alphaEntity == null)
                return false;
            // A strip without a background bitmap in the entity ends the whole render as a
            // failure.
            if (alphaEntity.getBG(c_i) == null)
                return false;

            // No base colour is painted here, unlike the single-bitmap and export methods.
            Canvas c = new Canvas(alphaEntity.getBG(c_i));

            int top = c_i * 328 / mSampleSize;
            Rect srcRect = new Rect(0, top, 448 / mSampleSize, (top + 328 / mSampleSize));

            try {
                c.drawBitmap(mComicBitmap, srcRect, dstRect, p);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            if (onlyBg)
                continue;

            for (int j = 0; j < comicsAvatars.length; j++) {

                if (mIsAbort)
                    return false;

                WeComicsAvatar wa = comicsAvatars[j];
                if (wa == null)
                    continue;

                if (wa.layerLevel() != c_i)
                    continue;

                String jsonStr = ResourceUtil.avatarToJson(wa.avatarData());
                Avatar_con avatarCon = LibAvatar.avatar_con_create(jsonStr, false);
                if (avatarCon == null)
                    return false;

                MatrixData md = wa.matrix();
                // Each avatar draws into the entity's buffer for its own index j, not into the
                // strip bitmap.
                int drawBufferRet = LibAvatar.avatar_set_draw_buffer(alphaEntity.getAvatar(j), 2.0F, 3);
                if (drawBufferRet != 0) {
                    LibAvatar.avatar_con_release(avatarCon);
                    return false;
                }

                // Comic-sized renders use the comic scale and the comic width and height instead
                // of the export values.
                int scale = RenderConst.getkComicScale();
                int ret = LibAvatar.avatar_con_render(avatarCon, false, scale * md.getPosX() / mSampleSize, scale * md.getPosY() / mSampleSize, scale * md.getScaleX() / mSampleSize, scale * md.getScaleY() / mSampleSize, md.getRotation(), true, false, true);
                if (ret != 0) {
                    LibAvatar.avatar_con_release(avatarCon);
                    return false;
                }
                LibAvatar.avatar_con_release(avatarCon);
                LogHelper.i("_drawComic", "addAvatarLayer: renderPass: " + c_i + " index: " + j + " comic: " + mComicData.getM_name());
                // The pair (pass c_i, avatar j) is recorded in the entity only after the render
                // call returned 0.
                alphaEntity.addAvatarLayer(c_i, j);
            }
        }
        return true;
    }

    /**
     * Single-bitmap comic render: fills the entity bitmap with the base colour, then draws strips
     * and their avatars into it at comic size. Unlike the export version, an exception while
     * drawing a strip fails the whole render.
     */
    private boolean renderComic(boolean onlyBg, WeComicsAvatar[] comicsAvatars, RenderComicEntity comicEntity) {
        Bitmap dst = comicEntity.getBitmap();

        if (mComicBitmap == null) {
            LogHelper.e("ComicRenderTask", "Render comic fail since comic bitmap is null:" + mComicData.getText());
            return false;
        }

        int height = RenderConst.getkComicHeight();
        int width = RenderConst.getkComicWidth();
        int renderComicCount = mComicBitmap.getHeight() / (328 / mSampleSize);
        Canvas c = new Canvas(dst);

        Paint p = new Paint();
        p.setFilterBitmap(true);
        p.setXfermode(null);
        p.setColor(Color.BLACK);
        if (mComicData.hasCameraComic())
            c.drawARGB(255, 220, 220, 220);
        else
            c.drawARGB(255, 255, 255, 255);

        // draw comic
        Rect dstRect = new Rect(0, 0, (width / mSampleSize), (height / mSampleSize));
        for (int c_i = 0; c_i < renderComicCount; c_i++) {
            if (mIsAbort)
                return false;

            int top = c_i * 328 / mSampleSize;
            Rect srcRect = new Rect(0, top, 448 / mSampleSize, (top + 328 / mSampleSize));

            try {
                c.drawBitmap(mComicBitmap, srcRect, dstRect, p);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            if (onlyBg)
                continue;

            for (int j = 0; j < comicsAvatars.length; j++) {

                if (mIsAbort)
                    return false;

                WeComicsAvatar wa = comicsAvatars[j];
                if (wa == null)
                    continue;

                if (wa.layerLevel() != c_i)
                    continue;

                String jsonStr = ResourceUtil.avatarToJson(wa.avatarData());
                Avatar_con avatarCon = LibAvatar.avatar_con_create(jsonStr, false);
                if (avatarCon == null)
                    return false;

                MatrixData md = wa.matrix();
                int drawBufferRet = LibAvatar.avatar_set_draw_buffer(dst, 2.0F, 3);
                if (drawBufferRet != 0) {
                    LibAvatar.avatar_con_release(avatarCon);
                    return false;
                }

                int scale = RenderConst.getkComicScale();
                // Passes false in the slot where the layered methods pass true; the other flags
                // match.
                int ret = LibAvatar.avatar_con_render(avatarCon, false, scale * md.getPosX() / mSampleSize, scale * md.getPosY() / mSampleSize, scale * md.getScaleX() / mSampleSize, scale * md.getScaleY() / mSampleSize, md.getRotation(), false, false, true);
                if (ret != 0) {
                    LibAvatar.avatar_con_release(avatarCon);
                    return false;
                }
                LibAvatar.avatar_con_release(avatarCon);

            }
        }
        return true;
    }

    /**
     * Same dispatch as the Java renderComic, for natively loaded comics: alpha entity first, any
     * other class fails.
     */
    private boolean renderNativeComic(boolean onlyBg) {
        boolean result = false;
        if (mResult instanceof RenderComicAlphaEntity) {
            RenderComicAlphaEntity alphaEntity = (RenderComicAlphaEntity) mResult;
            result = renderNativeComic(onlyBg, alphaEntity);
        } else if (mResult instanceof RenderComicEntity) {
            RenderComicEntity comicEntity = (RenderComicEntity) mResult;
            result = renderNativeComic(onlyBg, comicEntity);
        }
        return result;
    }

    /**
     * Layered native render: follows the Java alpha method but reads placement once from LibComic
     * and fetches avatar JSON per slot. Zero avatars fail before any strip is drawn.
     */
    private boolean renderNativeComic(boolean onlyBg, RenderComicAlphaEntity alphaEntity) {
        alphaEntity.clearBuffer();

        if (mComicBitmap == null) {
            LogHelper.e("ComicRenderTask", "Render comic fail since comic bitmap is null:" + mComicData.getText());
            return false;
        }

        int height = RenderConst.getkComicHeight();
        int width = RenderConst.getkComicWidth();
        int renderComicCount = mComicBitmap.getHeight() / (328 / mSampleSize);
        alphaEntity.setmBGCount(renderComicCount);
        alphaEntity.setmAvatarCount(mComicData.getAvatarNum());

        Paint p = new Paint();
        p.setFilterBitmap(true);
        p.setXfermode(null);
        p.setColor(Color.BLACK);

        // draw comic
        Rect dstRect = new Rect(0, 0, (width / mSampleSize), (height / mSampleSize));
        // Checked once before the records are read, then again for every strip and every avatar.
        if (mIsAbort)
            return false;

        int comic = mComicData.getNativeKey();
        int avatarNum = mComicData.getAvatarNum();
        if (avatarNum <= 0)
            return false;

        NativeRenderRecord[] renderRecord = new RenderComicTask.NativeRenderRecord[mComicData.getAvatarNum()];
        for (int i = 0; i < mComicData.getAvatarNum(); i++) {
            NativeRenderRecord nrr = new NativeRenderRecord();
            nrr.renderLayer = LibComic.getComicInt(comic, "multi.singleArr[" + i + "].matrixObj.layerLevel");
            nrr.posX = LibComic.getComicFloat(comic, "multi.singleArr[" + i + "].matrixObj.posX");
            nrr.posY = LibComic.getComicFloat(comic, "multi.singleArr[" + i + "].matrixObj.posY");
            nrr.scaleX = LibComic.getComicFloat(comic, "multi.singleArr[" + i + "].matrixObj.scaleX");
            nrr.scaleY = LibComic.getComicFloat(comic, "multi.singleArr[" + i + "].matrixObj.scaleY");
            nrr.rotate = LibComic.getComicInt(comic, "multi.singleArr[" + i + "].matrixObj.rotation");
            renderRecord[i] = nrr;
        }

        for (int c_i = 0; c_i < renderComicCount; c_i++) {
            if (mIsAbort)
                return false;

            if (alphaEntity.getBG(c_i) == null)
                return false;

            Canvas c = new Canvas(alphaEntity.getBG(c_i));

            int top = c_i * 328 / mSampleSize;
            Rect srcRect = new Rect(0, top, 448 / mSampleSize, (top + 328 / mSampleSize));

            try {
                c.drawBitmap(mComicBitmap, srcRect, dstRect, p);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            if (onlyBg)
                continue;

            for (int j = 0; j < mComicData.getAvatarNum(); j++) {

                if (mIsAbort)
                    return false;

                NativeRenderRecord mwaRec = renderRecord[j];
                if (mwaRec == null)
                    continue;

                if (mwaRec.renderLayer != c_i)
                    continue;

                String jsonStr = LibComic.getPlayerJsonForComic(comic, j);
                Avatar_con avatarCon = LibAvatar.avatar_con_create(jsonStr, false);
                if (avatarCon == null)
                    return false;

                int drawBufferRet = LibAvatar.avatar_set_draw_buffer(alphaEntity.getAvatar(j), 2.0F, 3);
                if (drawBufferRet != 0) {
                    LibAvatar.avatar_con_release(avatarCon);
                    return false;
                }

                int scale = RenderConst.getkComicScale();
                int ret = LibAvatar.avatar_con_render(avatarCon, false, scale * mwaRec.posX / mSampleSize, scale * mwaRec.posY / mSampleSize, scale * mwaRec.scaleX / mSampleSize, scale * mwaRec.scaleY / mSampleSize, mwaRec.rotate, true, false, true);
                if (ret != 0) {
                    LibAvatar.avatar_con_release(avatarCon);
                    return false;
                }

                LibAvatar.avatar_con_release(avatarCon);
                LogHelper.i("_drawComic", "addAvatarLayer: renderPass: " + c_i + " index: " + j + " comic: " + mComicData.getM_name());
                alphaEntity.addAvatarLayer(c_i, j);
            }
        }
        return true;
    }

    /**
     * Single-bitmap native render at comic size, with the same base colour, strip order and layer
     * matching as the Java version.
     */
    private boolean renderNativeComic(boolean onlyBg, RenderComicEntity comicEntity) {
        Bitmap dst = comicEntity.getBitmap();
        if (mComicBitmap == null) {
            LogHelper.e("ComicRenderTask", "Render comic fail since comic bitmap is null:" + mComicData.getText());
            return false;
        }

        int height = RenderConst.getkComicHeight();
        int width = RenderConst.getkComicWidth();
        int renderComicCount = mComicBitmap.getHeight() / (328 / mSampleSize);
        Canvas c = new Canvas(dst);

        Paint p = new Paint();
        p.setFilterBitmap(true);
        p.setXfermode(null);
        p.setColor(Color.BLACK);
        if (mComicData.hasCameraComic())
            c.drawARGB(255, 220, 220, 220);
        else
            c.drawARGB(255, 255, 255, 255);

        // draw comic
        Rect dstRect = new Rect(0, 0, (width / mSampleSize), (height / mSampleSize));
        if (mIsAbort)
            return false;

        int comic = mComicData.getNativeKey();
        int avatarNum = mComicData.getAvatarNum();
        if (avatarNum <= 0)
            return false;

        NativeRenderRecord[] renderRecord = new RenderComicTask.NativeRenderRecord[mComicData.getAvatarNum()];
        for (int i = 0; i < mComicData.getAvatarNum(); i++) {
            NativeRenderRecord nrr = new NativeRenderRecord();
            nrr.renderLayer = LibComic.getComicInt(comic, "multi.singleArr[" + i + "].matrixObj.layerLevel");
            nrr.posX = LibComic.getComicFloat(comic, "multi.singleArr[" + i + "].matrixObj.posX");
            nrr.posY = LibComic.getComicFloat(comic, "multi.singleArr[" + i + "].matrixObj.posY");
            nrr.scaleX = LibComic.getComicFloat(comic, "multi.singleArr[" + i + "].matrixObj.scaleX");
            nrr.scaleY = LibComic.getComicFloat(comic, "multi.singleArr[" + i + "].matrixObj.scaleY");
            nrr.rotate = LibComic.getComicInt(comic, "multi.singleArr[" + i + "].matrixObj.rotation");
            renderRecord[i] = nrr;
        }

        for (int c_i = 0; c_i < renderComicCount; c_i++) {
            if (mIsAbort)
                return false;

            int top = c_i * 328 / mSampleSize;
            Rect srcRect = new Rect(0, top, 448 / mSampleSize, (top + 328 / mSampleSize));

            try {
                c.drawBitmap(mComicBitmap, srcRect, dstRect, p);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            if (onlyBg)
                continue;

            for (int j = 0; j < mComicData.getAvatarNum(); j++) {

                if (mIsAbort)
                    return false;

                NativeRenderRecord mwaRec = renderRecord[j];
                if (mwaRec == null)
                    continue;

                if (mwaRec.renderLayer != c_i)
                    continue;

                String jsonStr = LibComic.getPlayerJsonForComic(comic, j);
                Avatar_con avatarCon = LibAvatar.avatar_con_create(jsonStr, false);
                if (avatarCon == null)
                    return false;

                int drawBufferRet = LibAvatar.avatar_set_draw_buffer(dst, 2.0F, 3);
                if (drawBufferRet != 0) {
                    LibAvatar.avatar_con_release(avatarCon);
                    return false;
                }

                int scale = RenderConst.getkComicScale();
                int ret = LibAvatar.avatar_con_render(avatarCon, false, scale * mwaRec.posX / mSampleSize, scale * mwaRec.posY / mSampleSize, scale * mwaRec.scaleX / mSampleSize, scale * mwaRec.scaleY / mSampleSize, mwaRec.rotate, false, false, true);
                if (ret != 0) {
                    LibAvatar.avatar_con_release(avatarCon);
                    return false;
                }

                LibAvatar.avatar_con_release(avatarCon);
            }
        }
        return true;
    }

    /**
     * Height in pixels of the export title block, with text size 18 times the export scale, bold
     * and anti-aliased, wrapped to 398 times the export scale. For example, export scale 2 gives
     * size 36 and width 796. Empty text gives 0 and any non-empty text at least 32.
     */
    public static int getExportHeight(String title) {
        int result = 0;
        if (Util.isTextEmpty(title)) {
            result = 0;
        } else {
            TextPaint mTextPaint = new TextPaint();
            mTextPaint.setColor(Color.BLACK);
            mTextPaint.setTextSize(RenderConst.getkExportScale() * 18f);
            mTextPaint.setFakeBoldText(true);
            mTextPaint.setAntiAlias(true);
            mTextPaint.setTypeface(ResourceUtil.getTypeface());
            // Line spacing is the font height times 1.0 plus 5 extra pixels, with font padding
            // included; getHeight returns the full wrapped block.
            StaticLayout textLayout = new StaticLayout(title, mTextPaint, (int) (398 * RenderConst.getkExportScale()), Layout.Alignment.ALIGN_NORMAL, 1.0F, 5.0f, true);
            result = textLayout.getHeight();
            if (result < 32)
                result = 32;
        }
        return result;
    }

    @Override
    public synchronized void dispose() {
        mResult = null;
        mComicData = null;
        mCallBack = null;
        super.dispose();
    }

    @Override
    public synchronized boolean doAbort() {
        if (!mHasStart) {
            renderFail();
        }
        return super.doAbort();
    }

    /**
     * Both report helpers go through onRenderComicAvatarComplete, with false here and true below.
     */
    private void renderFail() {
        if (mCallBack != null)
            mCallBack.onRenderComicAvatarComplete(false);
    }

    private void renderSuc() {
        if (mCallBack != null)
            mCallBack.onRenderComicAvatarComplete(true);
    }
}
