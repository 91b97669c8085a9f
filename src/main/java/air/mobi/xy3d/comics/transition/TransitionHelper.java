/*
 * Centralizes screen navigation for the app. Each start method reads the foreground activity from
 * CommicApplication, builds an explicit Intent with the extras its target screen reads, and
 * launches it from that activity. Most methods follow the same guard order: return if
 * isTransitioning is already set, return if the foreground activity is already the target type,
 * then set isTransitioning before launching, so a burst of taps opens at most one screen. Many
 * also hand a localized step label to CommicApplication.addProcess while the application's
 * countdown timer runs. A static list of activities, filled by addList and trimmed by pop, is
 * finished all at once by cleanActivityStack when the main screen opens, and two static teardown
 * flags gate reentry into the splash and editor screens.
 */
package air.mobi.xy3d.comics.transition;

import air.mobi.xy3d.comics.AlbumDetailActivity;
import air.mobi.xy3d.comics.AvatarFromFriendsActivity;
import air.mobi.xy3d.comics.CameraActivity;
import air.mobi.xy3d.comics.CameraAlbumActivity;
import air.mobi.xy3d.comics.ChooseFriendActivity;
import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.EditActivity;
import air.mobi.xy3d.comics.EditNameActivity;
import air.mobi.xy3d.comics.EditStoreActivity;
import air.mobi.xy3d.comics.FindFriendsActivity;
import air.mobi.xy3d.comics.GridActivity;
import air.mobi.xy3d.comics.InviteFriendsActivity;
import air.mobi.xy3d.comics.ListWithTitleActivity;
import air.mobi.xy3d.comics.MainActivity;
import air.mobi.xy3d.comics.MediaViewerActivity;
import air.mobi.xy3d.comics.OtherPersonActivity;
import air.mobi.xy3d.comics.PersonalActivity;
import air.mobi.xy3d.comics.PhotoActivity;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.SearchFriendsActivity;
import air.mobi.xy3d.comics.SettingActivity;
import air.mobi.xy3d.comics.SplashActivity;
import air.mobi.xy3d.comics.StoreActivity;
import air.mobi.xy3d.comics.StoreItemDetailActivity;
import air.mobi.xy3d.comics.WePhoneLoginActivity;
import air.mobi.xy3d.comics.create2.EditorActivity;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.login.LoginStatus;
import air.mobi.xy3d.comics.view.custom.BusyDialog;

import android.app.Activity;
import android.content.Intent;

import com.learnncode.mediachooser.MediaChooser;
import com.learnncode.mediachooser.MediaChooserConstants;
import com.learnncode.mediachooser.activity.HomeFragmentActivity;

import java.util.LinkedList;

public class TransitionHelper {

    /**
     * Tag used for the debug log lines written by startEdit and exitEdit.
     */
    private static final String TAG = TransitionHelper.class.getSimpleName();

    /**
     * Extra key under which startEdit passes the list type; exitEdit later compares the remembered
     * value with INTENT_FILTER_DETAILLIST.
     */
    public static final String List = "list";

    /**
     * Int codes and String keys shared with the target activities. Several ints repeat
     * (INTENT_LOGIN and INTENT_FILTER_MAINLIST are both 1), so a value only has meaning together
     * with the key it is read under.
     */
    public static final int INTENT_LOGIN = 1;
    public static final int INTENT_AUTOLOGIN = 0;
    public static final int INTENT_FILTER_DETAILLIST = 2;
    public static final int INTENT_FILTER_MAINLIST = 1;
    public static final String INTENT_FILTER_CHANGEPORTRAIT = "changeportrait";
    public static final String INTENT_FILTER = "filter";
    public static final String INTENT_FILTER_AUTOLOGIN = "autoLogin";
    public static final String INTENT_FILTER_AUTOLOGIN_PF = "autoLoginpf";

    /**
     * Purpose codes sent under the "purpose" key to EditorActivity. The no-argument and sex-only
     * startCreate overloads always send INTENT_FILTER_CREATE_FORSELF (4); the other overloads send
     * whatever the caller passes.
     */
    public static final String INTENT_FILTER_CREATE_PURPOSE = "purpose";
    public static final int INTENT_FILTER_CREATE_FRIEND = 1;
    public static final int INTENT_FILTER_CREATE_NOFACEFRIEND = 2;
    public static final int INTENT_FILTER_CREATE_SELF = 3;
    public static final int INTENT_FILTER_CREATE_FORSELF = 4;
    public static final int INTENT_FILTER_CREATE_EDIT = 5;
    public static final int INTENT_FILTER_CREATE_FORFRIENDS = 6;
    public static final int INTENT_FILTER_UPDATE_AVATAR = 7;

    /**
     * Extra keys read by the editor for the step and the sex value passed by the startCreate
     * overloads.
     */
    public static final String INTENT_FILTER_CREATE_STEP = "step";
    public static final String INTENT_FILTER_CREATE_CAMERO = "camera";
    public static final String INTENT_FILTER_CREATE_SEX = "sex";
    /**
     * Accessed through the synchronized getter and setter below; volatile additionally guarantees
     * a write is visible to any thread that reads it.
     */
    private static volatile boolean lockScreen = false;
    // Which list the edit screen was opened from
    public static int sListType = -1;
    public static int sClassification = -1;
    /**
     * Public shared gate checked first by every navigation method in this class. This class only
     * ever sets it to true, so until other code sets it back to false, each guarded start call
     * returns without navigating.
     */
    public static boolean isTransitioning = false;
    public static final String POSITION = "position";

    /**
     * Millisecond timestamps of the last accepted tap for the personal and other-person screens.
     * The starting value -1 fails the "> 0" test, so the first call always passes the debounce and
     * just records its time.
     */
    private static long mClickPersonTime = -1;
    private static long mClickOtherTime = -1;

    /**
     * Activities registered through addList, kept in registration order and finished together by
     * cleanActivityStack.
     */
    private static LinkedList<Activity> mList = new LinkedList<Activity>();

    // / flag whether splash is destroyed
    private static boolean splashIsDestory = true;
    /**
     * Starts true. startCreate() and startCreate(int) return early while it is false; the
     * purpose/step overloads do not read it.
     */
    private static boolean createIsDestory = true;

    /**
     * Synchronized on the class object, like setLockScreen, so the pair acts as a single shared
     * switch across threads.
     */
    public synchronized static boolean isLockScreen() {
        return lockScreen;
    }

    public synchronized static void setLockScreen(boolean islockScreen) {
        lockScreen = islockScreen;
    }

    /**
     * Opens the main screen and then finishes every activity tracked in mList through
     * cleanActivityStack, so main becomes the base of the tracked history. Passing true also
     * finishes the current activity, even if it was never added to mList.
     */
    public static void startMain(boolean isFinishCurrent) {
        if (isTransitioning) {
            return;
        }
        // Already on the main screen: nothing happens and isTransitioning is left as it was.
        if (CommicApplication.getsCurrentActivity() instanceof MainActivity) {
            return;
        }
        isTransitioning = true;
        // A failure to show the busy dialog is only printed, so navigation still proceeds; the
        // dialog is dismissed as soon as startActivity returns.
        try {
            BusyDialog.createDialog().show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Activity act = CommicApplication.getsCurrentActivity();
        Intent i = new Intent(act, MainActivity.class);
        act.startActivity(i);
        BusyDialog.disappear();
        if (isFinishCurrent) {
            act.finish();
        }
        // Runs after the launch, so the tracked screens close behind the newly started main
        // screen.
        cleanActivityStack();
    }

    /**
     * Opens settings with no extras; unlike startMain it leaves the current activity and the
     * tracked list in place.
     */
    public static void startSetting() {
        if (isTransitioning) {
            return;
        }
        if (CommicApplication.getsCurrentActivity() instanceof SettingActivity) {
            return;
        }
        isTransitioning = true;
        Activity act = CommicApplication.getsCurrentActivity();
        Intent i = new Intent(act, SettingActivity.class);
        act.startActivity(i);
        // A step label is recorded through addProcess only while the application's countdown timer
        // is running; outside that window nothing is recorded. The same check repeats in most
        // start methods below.
        if (CommicApplication.isInCountDownTimer()) {
            CommicApplication.addProcess(CommicApplication.getContext().getResources()
                    .getString(R.string.start_setting));
        }

    }

    /**
     * Opens the titled list screen with the caller's type string under "type"; the receiving
     * screen must read the same key.
     */
    public static void startListWithTitle(String type) {
        if (isTransitioning) {
            return;
        }
        if (CommicApplication.getsCurrentActivity() instanceof ListWithTitleActivity) {
            return;
        }
        isTransitioning = true;
        Activity act = CommicApplication.getsCurrentActivity();
        Intent i = new Intent(act, ListWithTitleActivity.class);
        i.putExtra("type", type);
        act.startActivity(i);
    }

    /**
     * Same as the one-argument form, plus the user id under "userid".
     */
    public static void startListWithTitle(String type, int userid) {
        if (isTransitioning) {
            return;
        }
        if (CommicApplication.getsCurrentActivity() instanceof ListWithTitleActivity) {
            return;
        }
        isTransitioning = true;
        Activity act = CommicApplication.getsCurrentActivity();
        Intent i = new Intent(act, ListWithTitleActivity.class);
        i.putExtra("type", type);
        i.putExtra("userid", userid);
        act.startActivity(i);
    }

    /**
     * Opens the media viewer at a position. The position travels under the key "id", not
     * "position", so the viewer must read "id".
     */
    public static void startMediaViewer(int position, int type) {
        if (isTransitioning) {
            return;
        }
        if (CommicApplication.getsCurrentActivity() instanceof MediaViewerActivity) {
            return;
        }

        isTransitioning = true;
        Activity act = CommicApplication.getsCurrentActivity();
        Intent i = new Intent(act, MediaViewerActivity.class);
        i.putExtra("id", position);
        i.putExtra("type", type);
        act.startActivity(i);

    }

    /**
     * Same as above, adding the album name under "album_name", the same key
     * startAlbumDetailActivity uses.
     */
    public static void startMediaViewer(int position, int type, String albumName) {
        if (isTransitioning) {
            return;
        }
        if (CommicApplication.getsCurrentActivity() instanceof MediaViewerActivity) {
            return;
        }

        isTransitioning = true;
        Activity act = CommicApplication.getsCurrentActivity();
        Intent i = new Intent(act, MediaViewerActivity.class);
        i.putExtra("id", position);
        i.putExtra("type", type);
        i.putExtra("album_name", albumName);
        act.startActivity(i);

    }

    /**
     * Opens an album's detail screen, sending its id under "album_id" and its name under
     * "album_name".
     */
    public static void startAlbumDetailActivity(int id, String name) {
        if (isTransitioning) {
            return;
        }
        if (CommicApplication.getsCurrentActivity() instanceof AlbumDetailActivity) {
            return;
        }

        isTransitioning = true;
        Activity act = CommicApplication.getsCurrentActivity();
        Intent i = new Intent(act, AlbumDetailActivity.class);
        i.putExtra("album_id", id);
        i.putExtra("album_name", name);
        act.startActivity(i);
    }

    /**
     * Opens another user's profile, ignoring taps that arrive within 2000 ms of the last accepted
     * one. It has no check for OtherPersonActivity already being in front, so a profile can be
     * opened on top of another profile.
     */
    public static void startOtherPerson(int uesrid, String userName) {
        // Debounce trace: with mClickOtherTime at 10000, a call at 11500 differs by 1500, which is
        // not over 2000, so it returns; a call at 12100 differs by 2100, stores 12100 and goes on.
        if (mClickOtherTime > 0) {
            long curr = System.currentTimeMillis();
            if ((curr - mClickOtherTime) > 2000) {
                mClickOtherTime = curr;
            } else {
                return;
            }
        } else {
            mClickOtherTime = System.currentTimeMillis();
        }

        // The timestamp is stored before this check, so a call rejected here still starts a fresh
        // 2000 ms window.
        if (isTransitioning) {
            return;
        }
        isTransitioning = true;
        Activity act = CommicApplication.getsCurrentActivity();
        Intent i = new Intent(act, OtherPersonActivity.class);
        // The parameter spelled uesrid is sent under the key "userid".
        i.putExtra("userid", uesrid);
        i.putExtra("username", userName);
        act.startActivity(i);
        if (CommicApplication.isInCountDownTimer()) {
            CommicApplication.addProcess(CommicApplication.getContext().getResources()
                    .getString(R.string.start_other_person));
        }
    }

    /**
     * Opens the personal screen for a user name, with its own 2000 ms debounce on
     * mClickPersonTime. That timestamp is separate from the other-person one, so a tap on one
     * screen type does not block the other. There is no check for PersonalActivity already being
     * in front.
     */
    public static void startPsersonActivity(String userName) {
        if (mClickPersonTime > 0) {
            long curr = System.currentTimeMillis();
            if ((curr - mClickPersonTime) > 2000) {
                mClickPersonTime = curr;
            } else {
                return;
            }
        } else {
            mClickPersonTime = System.currentTimeMillis();
        }

        if (isTransitioning) {
            return;
        }
        isTransitioning = true;
        Activity act = CommicApplication.getsCurrentActivity();
        Intent i = new Intent(act, PersonalActivity.class);
        i.putExtra("username", userName);
        act.startActivity(i);
        if (CommicApplication.isInCountDownTimer()) {
            CommicApplication.addProcess(CommicApplication.getContext().getResources()
                    .getString(R.string.start_person));
        }
    }

    /**
     * Opens the editor with purpose INTENT_FILTER_CREATE_FORSELF (4). This overload and
     * startCreate(int) also return while createIsDestory is false, that is, after
     * setCreateIsDestory(false) and before it is set back to true.
     */
    public static void startCreate() {
        if (!createIsDestory) {
            return;
        }
        if (isTransitioning) {
            return;
        }
        if (CommicApplication.getsCurrentActivity() instanceof EditorActivity) {
            return;
        }
        isTransitioning = true;
        Activity act = CommicApplication.getsCurrentActivity();
        Intent i = new Intent(act, EditorActivity.class);
        i.putExtra(TransitionHelper.INTENT_FILTER_CREATE_PURPOSE, INTENT_FILTER_CREATE_FORSELF);
        act.startActivity(i);
        if (CommicApplication.isInCountDownTimer()) {
            CommicApplication.addProcess(CommicApplication.getContext().getResources()
                    .getString(R.string.start_create));
        }
    }

    /**
     * Same as the no-argument form, also passing the sex value under "sex".
     */
    public static void startCreate(int sex) {
        if (!createIsDestory) {
            return;
        }
        if (isTransitioning) {
            return;
        }
        if (CommicApplication.getsCurrentActivity() instanceof EditorActivity) {
            return;
        }
        isTransitioning = true;
        Activity act = CommicApplication.getsCurrentActivity();
        Intent i = new Intent(act, EditorActivity.class);
        i.putExtra(TransitionHelper.INTENT_FILTER_CREATE_PURPOSE, INTENT_FILTER_CREATE_FORSELF);
        i.putExtra(INTENT_FILTER_CREATE_SEX, sex);
        act.startActivity(i);
        if (CommicApplication.isInCountDownTimer()) {
            CommicApplication.addProcess(CommicApplication.getContext().getResources()
                    .getString(R.string.start_create));
        }
    }

    /**
     * Launches the editor with a caller-chosen purpose and step. Unlike the two overloads above,
     * it does not consult createIsDestory, so it can launch while that flag is false.
     */
    public static void startCreate(int purpose, int step) {
        if (isTransitioning) {
            return;
        }
        if (CommicApplication.getsCurrentActivity() instanceof EditorActivity) {
            return;
        }
        isTransitioning = true;
        Activity act = CommicApplication.getsCurrentActivity();
        Intent i = new Intent(act, EditorActivity.class);
        i.putExtra(TransitionHelper.INTENT_FILTER_CREATE_PURPOSE, purpose);
        i.putExtra(TransitionHelper.INTENT_FILTER_CREATE_STEP, step);
        act.startActivity(i);
        if (CommicApplication.isInCountDownTimer()) {
            CommicApplication.addProcess(CommicApplication.getContext().getResources()
                    .getString(R.string.start_create));
        }
    }

    /**
     * Same as the purpose/step overload, with "sex" added to the extras.
     */
    public static void startCreate(int purpose, int step, int sex) {
        if (isTransitioning) {
            return;
        }
        if (CommicApplication.getsCurrentActivity() instanceof EditorActivity) {
            return;
        }
        isTransitioning = true;
        Activity act = CommicApplication.getsCurrentActivity();
        Intent i = new Intent(act, EditorActivity.class);
        i.putExtra(TransitionHelper.INTENT_FILTER_CREATE_PURPOSE, purpose);
        i.putExtra(TransitionHelper.INTENT_FILTER_CREATE_STEP, step);
        i.putExtra(TransitionHelper.INTENT_FILTER_CREATE_SEX, sex);
        act.startActivity(i);
        if (CommicApplication.isInCountDownTimer()) {
            CommicApplication.addProcess(CommicApplication.getContext().getResources()
                    .getString(R.string.start_create));
        }
    }

    /**
     * Instruct to the activity used to select avatar from user's friends
     */
    public static void startSelectAvatar() {
        if (isTransitioning) {
            return;
        }
        if (CommicApplication.getsCurrentActivity() instanceof AvatarFromFriendsActivity) {
            return;
        }
        isTransitioning = true;
        BusyDialog.createDialog().show();

        Activity act = CommicApplication.getsCurrentActivity();
        Intent i = new Intent(act, AvatarFromFriendsActivity.class);
        act.startActivity(i);
        if (CommicApplication.isInCountDownTimer()) {
            CommicApplication.addProcess(CommicApplication.getContext().getResources()
                    .getString(R.string.start_select_avatar));
        }
    }

    /**
     * Opens the edit screen for an item and remembers listType in sListType so exitEdit can later
     * tell which list the edit began from. For example, startEdit(3, 2) sends 3 under "position"
     * and 2 under "list", and afterwards exitEdit returns true.
     */
    public static void startEdit(int position, int listType) {
        if (isTransitioning) {
            return;
        }

        if (CommicApplication.getsCurrentActivity() instanceof EditActivity) {
            return;
        }
        isTransitioning = true;

        LogHelper.d(TAG, "start edit listType: " + listType);

        // Stored before startActivity, so the value is already set by the time EditActivity runs
        // and later consults exitEdit.
        sListType = listType; // for callback
        Activity act = CommicApplication.getsCurrentActivity();
        Intent i = new Intent(act, EditActivity.class);
        i.putExtra(POSITION, position);
        i.putExtra(List, listType);
        act.startActivity(i);

        if (CommicApplication.isInCountDownTimer()) {
            CommicApplication.addProcess(CommicApplication.getContext().getResources()
                    .getString(R.string.start_edit));
        }

    }

    /**
     * Opens the photo screen for a file path under "path", sliding in from the right while the old
     * screen stays in place.
     */
    public static void startPhoto(String path) {
        if (isTransitioning) {
            return;
        }
        if (CommicApplication.getsCurrentActivity() instanceof PhotoActivity) {
            return;
        }
        isTransitioning = true;
        Activity act = CommicApplication.getsCurrentActivity();
        Intent i = new Intent(act, PhotoActivity.class);
        i.putExtra("path", path);
        act.startActivity(i);
        // overridePendingTransition has to follow startActivity directly to replace the default
        // animation for this launch.
        act.overridePendingTransition(R.anim.base_slide_right_in, R.anim.base_stay_orig);
        if (CommicApplication.isInCountDownTimer()) {
            CommicApplication.addProcess(CommicApplication.getContext().getResources()
                    .getString(R.string.start_photo));
        }
    }

    /**
     * Uses the same slide animation as startPhoto and records the same start_photo step label.
     */
    public static void startCameraAlbum() {
        if (isTransitioning) {
            return;
        }
        if (CommicApplication.getsCurrentActivity() instanceof CameraAlbumActivity) {
            return;
        }
        isTransitioning = true;
        Activity act = CommicApplication.getsCurrentActivity();
        Intent i = new Intent(act, CameraAlbumActivity.class);
        act.startActivity(i);
        act.overridePendingTransition(R.anim.base_slide_right_in, R.anim.base_stay_orig);
        if (CommicApplication.isInCountDownTimer()) {
            CommicApplication.addProcess(CommicApplication.getContext().getResources()
                    .getString(R.string.start_photo));
        }
    }

    /**
     * Opens the name editor, passing the caller's string under "from".
     */
    public static void startEditName(String from) {
        if (isTransitioning) {
            return;
        }
        if (CommicApplication.getsCurrentActivity() instanceof EditNameActivity) {
            return;
        }
        isTransitioning = true;
        BusyDialog.createDialog().show();

        Activity act = CommicApplication.getsCurrentActivity();
        Intent i = new Intent(act, EditNameActivity.class);
        i.putExtra("from", from);
        act.startActivity(i);

        if (CommicApplication.isInCountDownTimer()) {
            CommicApplication.addProcess(CommicApplication.getContext().getResources()
                    .getString(R.string.arrive_change_name));
        }
    }

    /**
     * Opens GridActivity and selects its mode through the "filter" key with the String
     * "changeportrait". startCamera puts an int under the same key, so each receiver must read the
     * type its sender writes.
     */
    public static void startChangePortrait() {
        if (isTransitioning) {
            return;
        }
        if (CommicApplication.getsCurrentActivity() instanceof GridActivity) {
            return;
        }
        isTransitioning = true;
        BusyDialog.createDialog().show();

        Activity act = CommicApplication.getsCurrentActivity();
        Intent i = new Intent(act, GridActivity.class);
        i.putExtra(INTENT_FILTER, INTENT_FILTER_CHANGEPORTRAIT);
        act.startActivity(i);

        if (CommicApplication.isInCountDownTimer()) {
            CommicApplication.addProcess(CommicApplication.getContext().getResources()
                    .getString(R.string.start_change_portrait));
        }
    }

    /**
     * Callback type with a single no-argument go() method.
     */
    public interface gotoSplashActivity {
        void go();
    }

    private static gotoSplashActivity go = null;

    /**
     * Replaces the current screen with the splash screen, passing l under "autoLogin", and
     * finishes the caller right after the launch. It returns early while setSplashIsDestory(false)
     * is in effect.
     */
    public static void startSplash(int l) {
        if (!splashIsDestory) {
            return;
        }
        if (isTransitioning) {
            return;
        }
        if (CommicApplication.getsCurrentActivity() instanceof SplashActivity) {
            return;
        }
        isTransitioning = true;
        Activity act = CommicApplication.getsCurrentActivity();
        Intent i = new Intent(act, SplashActivity.class);
        i.putExtra(INTENT_FILTER_AUTOLOGIN, l);
        act.startActivity(i);
        act.finish();
        if (CommicApplication.isInCountDownTimer()) {
            CommicApplication.addProcess(CommicApplication.getContext().getResources()
                    .getString(R.string.start_splash));
        }
    }

    /**
     * Like startSplash, but sends the pf string under "autoLoginpf" and does not check
     * splashIsDestory.
     */
    public static void startSplashAuToLogin(String pf) {
        if (isTransitioning) {
            return;
        }
        if (CommicApplication.getsCurrentActivity() instanceof SplashActivity) {
            return;
        }
        isTransitioning = true;
        Activity act = CommicApplication.getsCurrentActivity();
        Intent i = new Intent(act, SplashActivity.class);
        i.putExtra(INTENT_FILTER_AUTOLOGIN_PF, pf);
        act.startActivity(i);
        act.finish();
        if (CommicApplication.isInCountDownTimer()) {
            CommicApplication.addProcess(CommicApplication.getContext().getResources()
                    .getString(R.string.start_splash_auto_login));
        }
    }

    public interface gotoCreateActivity {
        void go();
    }

    private static gotoCreateActivity gotoCre = null;

    /**
     * Opens the phone login screen in "register" mode through the "fragment" extra; startPhoneBind
     * opens the same activity with "bind".
     */
    public static void startPhoneLogin() {
        if (isTransitioning) {
            return;
        }
        if (CommicApplication.getsCurrentActivity() instanceof WePhoneLoginActivity) {
            return;
        }

        isTransitioning = true;
        Activity act = CommicApplication.getsCurrentActivity();
        Intent i = new Intent(act, WePhoneLoginActivity.class);
        i.putExtra("fragment", "register");
        act.startActivity(i);
        if (CommicApplication.isInCountDownTimer()) {
            CommicApplication.addProcess(CommicApplication.getContext().getResources()
                    .getString(R.string.start_phone_login));
        }
    }

    public static void startPhoneBind() {
        if (isTransitioning) {
            return;
        }
        // The guard checks only the activity type, so a bind request made while the register mode
        // is in front does nothing.
        if (CommicApplication.getsCurrentActivity() instanceof WePhoneLoginActivity) {
            return;
        }

        isTransitioning = true;
        Activity act = CommicApplication.getsCurrentActivity();
        Intent i = new Intent(act, WePhoneLoginActivity.class);
        i.putExtra("fragment", "bind");
        act.startActivity(i);
        if (CommicApplication.isInCountDownTimer()) {
            CommicApplication.addProcess(CommicApplication.getContext().getResources()
                    .getString(R.string.start_phone_bind));
        }
    }

    /**
     * Returns true only when the last startEdit call passed INTENT_FILTER_DETAILLIST (2). Before
     * any edit, sListType is -1, so the result is false; a listType of 1 also gives false.
     */
    public static boolean exitEdit(int id) {
        LogHelper.d(TAG, "exitEdit sListType: " + sListType);
        return sListType == INTENT_FILTER_DETAILLIST;// 2
    }

    /**
     * Opens the friend finder with no extras.
     */
    public static void startFindFriends() {
        if (isTransitioning) {
            return;
        }
        if (CommicApplication.getsCurrentActivity() instanceof FindFriendsActivity) {
            return;
        }
        isTransitioning = true;
        Activity act = CommicApplication.getsCurrentActivity();
        Intent i = new Intent(act, FindFriendsActivity.class);
        act.startActivity(i);
        if (CommicApplication.isInCountDownTimer()) {
            CommicApplication.addProcess(CommicApplication.getContext().getResources()
                    .getString(R.string.start_find_friends));
        }
    }

    /**
     * Opens the invite screen with the caller's type string under "type"; no step label is
     * recorded.
     */
    public static void startInviteFriends(String type) {
        if (isTransitioning) {
            return;
        }
        if (CommicApplication.getsCurrentActivity() instanceof InviteFriendsActivity) {
            return;
        }
        isTransitioning = true;
        Activity act = CommicApplication.getsCurrentActivity();
        Intent i = new Intent(act, InviteFriendsActivity.class);
        i.putExtra("type", type);
        act.startActivity(i);
    }

    /**
     * Hands off to the system SMS composer through an implicit ACTION_VIEW intent typed
     * vnd.android-dir/mms-sms, with the recipient under "address" and the text under "sms_body".
     * The target is not one of this app's activity types, so isTransitioning is the only guard
     * against repeated calls.
     */
    public static void startSendMessage(String mobile, String smsBody) {
        if (isTransitioning) {
            return;
        }
        isTransitioning = true;
        Activity act = CommicApplication.getsCurrentActivity();
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.setType("vnd.android-dir/mms-sms");
        sendIntent.putExtra("address", mobile);
        sendIntent.putExtra("sms_body", smsBody);
        act.startActivity(sendIntent);
    }

    /**
     * startSearch and startSearchFriends both open SearchFriendsActivity with no extras and record
     * the same step label.
     */
    public static void startSearch() {
        if (isTransitioning) {
            return;
        }
        if (CommicApplication.getsCurrentActivity() instanceof SearchFriendsActivity) {
            return;
        }
        isTransitioning = true;
        Activity act = CommicApplication.getsCurrentActivity();
        Intent i = new Intent(act, SearchFriendsActivity.class);
        act.startActivity(i);

        if (CommicApplication.isInCountDownTimer()) {
            CommicApplication.addProcess(CommicApplication.getContext().getResources()
                    .getString(R.string.start_search_friends));
        }
    }

    public static void startSearchFriends() {
        if (isTransitioning) {
            return;
        }
        if (CommicApplication.getsCurrentActivity() instanceof SearchFriendsActivity) {
            return;
        }
        isTransitioning = true;
        Activity act = CommicApplication.getsCurrentActivity();
        Intent i = new Intent(act, SearchFriendsActivity.class);
        act.startActivity(i);

        if (CommicApplication.isInCountDownTimer()) {
            CommicApplication.addProcess(CommicApplication.getContext().getResources()
                    .getString(R.string.start_search_friends));
        }
    }

    /**
     * Shows the busy dialog, then opens the camera with an int filter under "filter". Passing true
     * for finishCurrent also finishes the calling screen after the launch.
     */
    public static void startCamera(int filter, boolean finishCurrent) {
        if (isTransitioning) {
            return;
        }
        if (CommicApplication.getsCurrentActivity() instanceof CameraActivity) {
            return;
        }
        isTransitioning = true;
        BusyDialog.createDialog().show();
        Activity act = CommicApplication.getsCurrentActivity();
        Intent i = new Intent(act, CameraActivity.class);
        i.putExtra(INTENT_FILTER, filter);
        act.startActivity(i);
        if (finishCurrent) {
            act.finish();
        }

        if (CommicApplication.isInCountDownTimer()) {
            CommicApplication.addProcess(CommicApplication.getContext().getResources()
                    .getString(R.string.start_camera));
        }
    }

    /**
     * Opens the media chooser's home screen after setting the library's static options: images
     * only, no video or camera video, the selected-media counter reset to 0, and a limit of one
     * item. These are static settings, so they remain in effect until other code changes them.
     * Only isTransitioning guards this method.
     */
    public static void startAlbum() {
        if (isTransitioning) {
            return;
        }

        isTransitioning = true;
        Activity act = CommicApplication.getsCurrentActivity();
        Intent i = new Intent(act, HomeFragmentActivity.class);
        MediaChooserConstants.showVideo = false;
        MediaChooserConstants.showImage = true;
        MediaChooserConstants.showCameraVideo = false;
        MediaChooserConstants.SELECTED_MEDIA_COUNT = 0;
        MediaChooser.setSelectionLimit(1);
        act.startActivity(i);

        if (CommicApplication.isInCountDownTimer()) {
            CommicApplication.addProcess(CommicApplication.getContext().getResources()
                    .getString(R.string.start_album));
        }
    }

    /**
     * Opens the friend picker, passing the caller's flag under "isChangeMainPlayer".
     */
    public static void startChooseFriend(boolean isChangeMainPlayer) {
        if (isTransitioning) {
            return;
        }
        if (CommicApplication.getsCurrentActivity() instanceof ChooseFriendActivity) {
            return;
        }
        isTransitioning = true;
        Activity act = CommicApplication.getsCurrentActivity();
        Intent i = new Intent(act, ChooseFriendActivity.class);
        i.putExtra("isChangeMainPlayer", isChangeMainPlayer);
        act.startActivity(i);
    }
    
    /**
     * Opens the same picker with "isForAction" set to true. Because of the activity-type guard,
     * neither form opens while the picker is already in front.
     */
    public static void startChooseFriendForAction() {
        if (isTransitioning) {
            return;
        }
        if (CommicApplication.getsCurrentActivity() instanceof ChooseFriendActivity) {
            return;
        }
        isTransitioning = true;
        Activity act = CommicApplication.getsCurrentActivity();
        Intent i = new Intent(act, ChooseFriendActivity.class);
        i.putExtra("isForAction", true);
        act.startActivity(i);
    }

    /**
     * Opens the store, passing the caller's flag under "isFromCamera".
     */
    public static void startStore(boolean isFromCamera) {
        if (isTransitioning) {
            return;
        }
        if (CommicApplication.getsCurrentActivity() instanceof StoreActivity) {
            return;
        }
        isTransitioning = true;
        Activity act = CommicApplication.getsCurrentActivity();
        Intent i = new Intent(act, StoreActivity.class);
        i.putExtra("isFromCamera", isFromCamera);
        act.startActivity(i);

        if (CommicApplication.isInCountDownTimer()) {
            CommicApplication.addProcess(CommicApplication.getContext().getResources()
                    .getString(R.string.start_store));
        }
    }

    /**
     * Opens one store item, sending its index under "position" (the same text as POSITION) along
     * with the isFromCamera flag.
     */
    public static void startStoreItemDetail(int position, boolean isFromCamera) {
        if (isTransitioning) {
            return;
        }
        if (CommicApplication.getsCurrentActivity() instanceof StoreItemDetailActivity) {
            return;
        }
        isTransitioning = true;
        Activity act = CommicApplication.getsCurrentActivity();
        Intent i = new Intent(act, StoreItemDetailActivity.class);
        i.putExtra("position", position);
        i.putExtra("isFromCamera", isFromCamera);
        act.startActivity(i);

        if (CommicApplication.isInCountDownTimer()) {
            CommicApplication.addProcess(CommicApplication.getContext().getResources()
                    .getString(R.string.start_store_detail));
        }
    }
    
    /**
     * Opens the store editor and records the same start_store_detail label as
     * startStoreItemDetail.
     */
    public static void editStore() {
        if (isTransitioning) {
            return;
        }
        if (CommicApplication.getsCurrentActivity() instanceof EditStoreActivity) {
            return;
        }
        isTransitioning = true;
        Activity act = CommicApplication.getsCurrentActivity();
        Intent i = new Intent(act, EditStoreActivity.class);
        act.startActivity(i);

        if (CommicApplication.isInCountDownTimer()) {
            CommicApplication.addProcess(CommicApplication.getContext().getResources()
                    .getString(R.string.start_store_detail));
        }
    }

    /**
     * Registers an activity for a later cleanActivityStack. contains relies on equals, which
     * Activity does not override, so adding the same instance twice keeps a single entry.
     */
    public static void addList(Activity act) {
        if (!mList.contains(act)) {
            mList.add(act);
        }
    }

    /**
     * Removes the most recently added entry without finishing it; on an empty list it does
     * nothing. It always removes the last entry, whichever activity calls it, so screens must pop
     * in the reverse order they were added.
     */
    public static void pop() {
        if (mList != null) {
            if (mList.size() > 0) {
                mList.remove(mList.size() - 1);
            }
        }
    }

    /**
     * Finishes all tracked activities and clears the stack
     */
    public static void cleanActivityStack() {
        LogHelper.w("DEBUG_ACTIVITY", "cleanActivityStack: mList " + mList.size());
        
        // The first-login check runs before any tracked screen is finished.
        if (LoginStatus.getbFirstLogin()) {
            LoginStatus.checkFirstLogin();
        }
        
        // Each tracked activity is finished and then the list is emptied, so later addList calls
        // start a new history.
        for (Activity ac : mList) {
            ac.finish();
        }
        mList.clear();
    }

    /**
     * Unsynchronized setters and getters for the two teardown flags read by startSplash and
     * startCreate.
     */
    public static void setSplashIsDestory(boolean b) {
        splashIsDestory = b;
    }

    public static void setCreateIsDestory(boolean b) {
        createIsDestory = b;
    }

    public static boolean getSplashIsDestory() {
        return splashIsDestory;
    }

    public static boolean getCreateIsDestory() {
        return createIsDestory;
    }
}
