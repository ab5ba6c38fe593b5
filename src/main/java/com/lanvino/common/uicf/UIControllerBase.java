package com.lanvino.common.uicf;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.util.IObservable;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the specific UI controllers, hands them out by class and shuts them down together. It
 * also keeps the screens' saved state for the life of the service.
 */
public abstract class UIControllerBase implements IUIControllerBase, IRCLifeTimeObserver {

	private final List<SpecUICtrl<?, ?, ?>> mSpecificControllers = new ArrayList<SpecUICtrl<?, ?, ?>>();

	private final ScreenStateStorage mScreenStateStorage = new ScreenStateStorage();

	protected void addSpecificController(SpecUICtrl<?, ?, ?> ctrl) {
		mSpecificControllers.add(ctrl);
	}

	/**
	 * @return the specific controller of exactly this class, or null when none was added
	 */
	protected SpecUICtrl<?, ?, ?> getSpecUICtrl(Class<?> ctrlClass) {
		for (SpecUICtrl<?, ?, ?> ctrl : mSpecificControllers) {
			if (ctrl.getClass() == ctrlClass)
				return ctrl;
		}
		return null;
	}

	/**
	 * Shuts down the specific controllers in the reverse order of their adding, so each goes down
	 * before the ones it was built on, and forgets them.
	 */
	protected void shutDownAll() {
		for (int i = mSpecificControllers.size() - 1; i >= 0; i--) {
			mSpecificControllers.get(i).onUiCtrlShutDown();
		}
		mSpecificControllers.clear();
	}

	/**
	 * Registers this with the life-time observable of the real controllers.
	 */
	public void attachRToCobserver(IObservable<IRCLifeTimeObserver> observable) {
		observable.attachObserver(this);
	}

	@Override
	public void saveScreenState(ScreenStateStorage.ScreenKey key, ScreenStateStorage.ScreenState state) {
		mScreenStateStorage.saveScreenState(key, state);
	}

	@Override
	public ScreenStateStorage.ScreenState restoreScreenState(ScreenStateStorage.ScreenKey key) {
		return mScreenStateStorage.restoreScreenState(key);
	}
}
