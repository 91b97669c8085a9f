/*
 * Declares lifecycle-style callbacks plus a call that starts automatic login.
 */
package air.mobi.xy3d.comics.login;

public interface ISplashListener {
    void onCreate();

    void onStop();

    void onDestroy();

    void onPause();

    void onResume();

    void onReStart();

    void autoLogin();
}
