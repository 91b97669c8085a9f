/*
 * Declares the login steps an implementation supplies: getting a token from social-platform
 * parameters, token login, success and failure handlers, and login.
 */
package air.mobi.xy3d.comics.login;

import air.mobi.xy3d.comics.sns.SnsPlatforms;

import java.util.Map;

public interface ILoginListener {
	public void loginSuccess();
	public void obtainTokenBySNSPF(SnsPlatforms platforms, Map<String, String> loginParams);
	public void tokenLogin(boolean autoLogin);
	public void loginFailed();
	public boolean login();
}
