/*
 * Loads, checks or saves one comic model identified by comic id and version, running as a task and
 * reporting through ComicEventMsg posts on the EventBus. In check-only mode it just records which
 * files exist on disk for an invalid comic. Otherwise checkDownload first makes sure the thumbnail
 * and comic files are present, requesting downloads when they are not. The comic is then loaded
 * natively via LibComic or parsed into Java objects, validated against its PNG, and stored as a
 * model or in the cache; failures delete the model and go through sendFail.
 */
package air.mobi.xy3d.comics.loadreource.task;

import air.mobi.xy3d.comics.comics.ComicsMgr;
import air.mobi.xy3d.comics.create.task.BaseTask;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.data.Comic;
import air.mobi.xy3d.comics.event.ComicEventMsg;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.helper.FileHelper;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.volley.model.DownloadWrapper;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import mobi.privevik.LibAvatar;
import mobi.privevik.LibComic;

public class GetComicTask extends BaseTask {

    public static final String TAG = GetComicTask.class.getSimpleName();
    private String path;
    private boolean saveModel;
    private int comic_id;
    /**
     * Starts false and is set only by checkDownload, when comic files are confirmed as downloaded
     * but no model is saved yet; it makes a plain load also save the model.
     */
    private boolean alsoSaveModel;
    private int version;
    private boolean isNativeOnly;
    private boolean isCheckOnly;

    public GetComicTask(String path, boolean saveModel, int comicID,
            int version, boolean isNativeOnly, boolean checkOnly) {
        this.path = path;
        this.saveModel = saveModel;
        this.comic_id = comicID;
        this.version = version;
        this.isNativeOnly = isNativeOnly;
        this.isCheckOnly = checkOnly;
    }

    @Override
    public boolean runTask() {

        // Combined key for comic_id and version, used for the ComicsMgr status calls and in each
        // posted event.
        int key = ComicsMgr.getComicModelKey(comic_id, version);

        if (isCheckOnly) {
            // Only comics whose status is INVALID get their file status updated;
            // CHECK_COMIC_FINISH is posted in every check-only case.
            if (ComicsMgr.getInstance().getComicStatus(key, true) == Comic.ComicStatus.INVALID) {
                boolean thumbExist = FileHelper.getInstance().isExistInComics(
                        comic_id + "thumb1.png");
                boolean comicExist = FileHelper.getInstance().isValidComic(comic_id + "");
                // The same file checks are recorded with status value 2 when a model is saved and
                // 0 otherwise; absent files leave their status untouched.
                if (ComicsMgr.getInstance().hasComicSaved(comic_id, version)) { // comic files in
                    // directory
                    // check
                    if (thumbExist) {
                        ComicsMgr.getInstance().setFileStatus(key, 1, 2);
                    }

                    if (comicExist) {
                        ComicsMgr.getInstance().setFileStatus(key, 2, 2);
                        ComicsMgr.getInstance().setFileStatus(key, 3, 2);
                    }

                } else { // comic files not in directory
                    // check
                    if (thumbExist) {

                        ComicsMgr.getInstance().setFileStatus(key, 1, 0);
                    }

                    if (comicExist) {
                        ComicsMgr.getInstance().setFileStatus(key, 2, 0);
                        ComicsMgr.getInstance().setFileStatus(key, 3, 0);
                    }
                }
            }

            EventBus.getDefault()
                    .post(new ComicEventMsg(EventID.CHECK_COMIC_FINISH, path, key));

        } else {
            if (!saveModel) {
                Comic comic = ComicsMgr.getInstance().getComic(key, true);
                LogHelper.d("DEBUG", "is loaded in java1: " + (comic != null && comic.isLoadedInJava()));
                // A natively loaded comic needs no reload in native-only mode, so success is
                // posted at once and checkDownload(true) only requests a missing thumbnail.
                if (comic != null && comic.isLoadedInNative() && isNativeOnly) {

                    EventBus.getDefault().post(
                            new ComicEventMsg(EventID.LOAD_COMIC_SUCCESS, path, key));

                    checkDownload(true);

                    return true;
                }
                // A false result means a download was just requested, so the task ends without
                // loading or posting anything.
                if (!checkDownload(false)) {
                    return true;
                }
            } else {
                if (ComicsMgr.getInstance().hasComicSaved(comic_id, version)) {
                    return true;
                }
            }

            Comic comic = null;
            comic = ComicsMgr.getInstance().getComic(key, true);
            LogHelper.d("DEBUG", "is loaded in java2: " + (comic != null && comic.isLoadedInJava()));
            // Kept so a Java parse can be merged into an existing native comic instead of
            // replacing it.
            Comic oldComic = comic;
            // Loading is needed when there is no comic or it lacks the form the current mode
            // needs: native for isNativeOnly, Java otherwise.
            if (comic == null || (isNativeOnly && !comic.isLoadedInNative())
                    || (!isNativeOnly && !comic.isLoadedInJava())) {
                if (isNativeOnly) {
                    int token = -1;

                    String path2 = FileHelper.getInstance().getRealPath(
                            "Atlas/Comics" + File.separator + path);

                    token = LibComic.loadComic(new File(path2));
                    if (token >= 0) {
                        if (comic == null) {
                            comic = ComicsMgr.getInstance().createGetComic(comic_id, version);
                        }
                        comic.setLoadedInNative(token);
                    } else {
                        boolean success = false;
                        // A token of -2 gets exactly one retry after a one-second pause; any other
                        // negative token, or a failed retry, disposes the comic and leaves it
                        // null.
                        if (token == -2) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            token = LibComic.loadComic(new File(path2));
                            if (token >= 0) {
                                success = true;
                                if (comic == null) {
                                    comic = ComicsMgr.getInstance()
                                            .createGetComic(comic_id, version);
                                }
                                comic.setLoadedInNative(token);
                            }
                        }
                        if (!success) {
                            if (comic != null)
                                comic.dispose();
                            comic = null;
                        }
                    }
                } else {

                    InputStream ins = null;
                    try {
                        ins = FileHelper.getInstance().getFileStream(
                                "Atlas/Comics" + File.separator + path);
                        InputStreamReader isr = new InputStreamReader(ins, "UTF-8");
                        comic = ResourceUtil.getDataContainer(isr);
                        isr.close();
                        // Merging keeps both loaded states on one object: the native comic absorbs
                        // the parsed data and stays the instance that gets stored.
                        if (oldComic != null && oldComic.isLoadedInNative()) {
                            LogHelper.d("DEBUG", "native comic" + oldComic);
                            LogHelper.d("DEBUG", "java comic" + comic);
                            oldComic.mergeJavaComic(comic);
                            comic = oldComic;
                        }
                        comic.setLoadedInJava(true);

                    } catch (Exception e) {
                        e.printStackTrace();
                        comic = null;
                    } finally {

                        if (ins != null) {
                            try {
                                ins.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            }

            if (comic != null && comic.isLoaded()) {
                boolean loadPngSucc = false;
                int[] comicSize = LibAvatar.get_png_info(FileHelper.getInstance().getRealPath(
                        "Atlas/Comics" + File.separator + comic.getPngName()));

                // Both of the first two values from get_png_info must be non-zero; otherwise the
                // comic is disposed and treated as failed.
                if (comicSize != null && comicSize[0] != 0 && comicSize[1] != 0) {
                    // This local version shadows the field and holds the comic's own version, read
                    // from native memory when loaded natively; on a mismatch the requested one
                    // wins, e.g. a stored 3 with this.version 4 becomes 4.
                    int version = comic.getM_version();
                    if (comic.isLoadedInNative()) {
                        version = LibComic.getComicInt(comic.getNativeKey(), "m_version");
                    }

                    if (this.version != version) { // change to new version
                        comic.setM_version(this.version);
                    }

                    loadPngSucc = true;

                    // Saving writes a persistent model; a plain load only caches the comic under
                    // its id and the requested version.
                    if (saveModel || alsoSaveModel) {
                        ComicsMgr.getInstance().saveComicModel(comic_id, comic.getM_name(),
                                this.version, comic, path, alsoSaveModel);
                    } else {
                        ComicsMgr.getInstance().putComicCache(comic_id, this.version, comic, path);
                    }
                }

                if (!loadPngSucc) {
                    if (comic != null) {
                        comic.dispose();
                    }
                    // Here version is still the local value taken from the comic, not the field.
                    ComicsMgr.getInstance().deleteComicModel(comic_id, version, true);
                    sendFail(key, path);
                }
            } else {
                LogHelper.e(TAG, "updateDownloadState error null comic: " + path);
                ComicsMgr.getInstance().deleteComicModel(comic_id, version, true);
                sendFail(key, path);

            }
        }
        return true;
    }

    /**
     * Posts DOWNLOAD_COMIC_FAIL when saving was requested or implied and LOAD_COMIC_FAIL whenever
     * saveModel is false, so a load with alsoSaveModel set posts both.
     */
    private void sendFail(int key, String path) {
        if (saveModel || alsoSaveModel) {
            EventBus.getDefault()
                    .post(new ComicEventMsg(EventID.DOWNLOAD_COMIC_FAIL, path, key));
        }
        if (!saveModel) {
            EventBus.getDefault().post(new ComicEventMsg(EventID.LOAD_COMIC_FAIL, path, key));
        }
    }

    /**
     * Every false return follows a download request; with thumbOnly the provenance checks are
     * skipped and a missing thumbnail returns false right after its request.
     */
    private boolean checkDownload(boolean thumbOnly) {
        boolean thumbExist = FileHelper.getInstance().isExistInComics(comic_id + "thumb1.png");
        boolean comicExist = FileHelper.getInstance().isValidComic(comic_id + "");

        // ensure from download
        if (!thumbOnly && !ComicsMgr.getInstance().hasComicSaved(comic_id, version)) {
            if (comicExist) {
                if (DownloadWrapper.getInstance().hasDownloadedComics(comic_id, version)) {
                    alsoSaveModel = true;
                } else {
                    ComicsMgr.getInstance().deleteComicModel(comic_id, version, true);
                    comicExist = false;
                }
            }

            if (thumbExist) {
                if (!DownloadWrapper.getInstance().hasDownloadedComicThumb(comic_id, version)) {
                    ComicsMgr.getInstance().deleteComicThumb(comic_id, version, true);
                    thumbExist = false;
                }
            }
        }

        if (thumbExist && comicExist) {
            return true;
        }
        // For example, with thumbOnly false, a missing thumbnail and an existing comic, the
        // thumbnail is requested and the method still returns true.
        if (!thumbExist) {
            DownloadWrapper.getInstance().requestComicThumb(comic_id, version, false);
            if (thumbOnly) {
                return false;
            }
        }
        if (!comicExist) {
            DownloadWrapper.getInstance().requestComics(comic_id, version, false);
            return false;
        }
        return true;
    }

    @Override
    public boolean doAbort() {
        return super.doAbort();
    }

}
