/*
 * Subclass of the base login flow whose overrides only delegate to it, so it behaves the same.
 */
package air.mobi.xy3d.comics.login;

public class MainLoginDecorate extends LoginConcrete{

	@Override
	public void loginSuccess() {
		super.loginSuccess();
	}

	@Override
	public void loginFailed() {
		super.loginFailed();
	}

	@Override
	public boolean login() {
		return super.login();
	}
}
