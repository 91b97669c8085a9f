/*
 * Declares callbacks for login progress, resource-update progress, errors and completion; the
 * meaning of progress values is left to the implementations.
 */
package air.mobi.xy3d.comics.login;

public interface IUIEvent {
    void resourceUpdating(int progress, int max);

    void onError(int errorCode);

    void loginFail(int errorCode);

    void loginComplete();

    void checkResourceUpdate();

    void checkResourceUpdateComplete();

    void logining(int progress);

    void startAutoLogin();

    void updateLDBUI(int progress);

    /**
     * 更新显示界面
     */
    void showLoginView();

}
