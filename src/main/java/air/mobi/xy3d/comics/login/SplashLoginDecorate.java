/*
 * Extends the base login flow so that, after the shared success handling, its MainEntryConcrete is
 * asked to check whether to move to the next activity. The entry object can be swapped through the
 * setter; the other overrides only delegate.
 */
package air.mobi.xy3d.comics.login;

import air.mobi.xy3d.comics.transition.MainEntryConcrete;

public class SplashLoginDecorate extends LoginConcrete {
	private MainEntryConcrete mainEntry = new MainEntryConcrete();
	private static final String logTag = SplashLoginDecorate.class.getSimpleName();
	@Override
	public void updateUI(){
		super.updateUI();
	}
	@Override
	public boolean login() {
		return super.login();
	}

	@Override
	public void loginSuccess() {
		super.loginSuccess();
		mainEntry.checkGotoNextActivity();
	}
	


	@Override
	public void loginFailed() {
		super.loginFailed();
	}


	public MainEntryConcrete getMainEntryConcrete() {
		return mainEntry;
	}

	public void setMainEntryConcrete(MainEntryConcrete mainEntryConcrete) {
		this.mainEntry = mainEntryConcrete;
	}
}
