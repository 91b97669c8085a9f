/*
 * Base exit handler that registers on the EventBus when constructed, unregisters in detach, and
 * holds a MainEntryConcrete: initMainEntry always replaces it, and getMainEntryConcrete creates
 * one only when none exists.
 */
package air.mobi.xy3d.comics.transition;

import de.greenrobot.event.EventBus;

public class BaseExit {
	protected MainEntryConcrete mainEntryConcrete;

	public BaseExit() {
		EventBus.getDefault().register(this);
	}
	
	public void detach() {
		if(EventBus.getDefault().isRegistered(this)){
			EventBus.getDefault().unregister(this);
		}
	}

	public void initMainEntry() {
		mainEntryConcrete = new MainEntryConcrete();
	}

	public MainEntryConcrete getMainEntryConcrete() {
		if (mainEntryConcrete == null) {
			mainEntryConcrete = new MainEntryConcrete();
		}
		return mainEntryConcrete;
	}

	public void setMainEntryConcrete(MainEntryConcrete mainEntryConcrete) {
		this.mainEntryConcrete = mainEntryConcrete;
	}

}
