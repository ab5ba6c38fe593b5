package com.lanvino.common.uicf;

import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.SyncObservableDelegate;

/**
 * Base of every specific UI controller held by a UIControllerBase. Like RCtrlBase, the controller
 * implements its own events interface and is its own observable; it also keeps a UI state.
 *
 * @param <Observer> the UI observers it notifies
 * @param <Events>   the interface it is driven through, implemented by the subclass
 * @param <State>    the enum of its UI states
 */
public abstract class SpecUICtrl<Observer extends IUICtrlObserver, Events extends IUICtrlEvents, State extends IUIStateEnum>
		implements IObservable<Observer>, IRealCtrlObserver {

	protected SyncObservableDelegate<Observer> m_observableAdapter = new SyncObservableDelegate<Observer>();

	protected State mState;

	@SuppressWarnings("unchecked")
	public Events getUICtrlEvents() {
		return (Events) this;
	}

	public IObservable<Observer> getObservable() {
		return this;
	}

	public State getState() {
		return mState;
	}

	@Override
	public void attachObserver(Observer observer) {
		m_observableAdapter.attachObserver(observer);
	}

	@Override
	public void detachObserver(Observer observer) {
		m_observableAdapter.detachObserver(observer);
	}

	/**
	 * Notifies synchronously every attached observer.
	 */
	public void notifyObserver(INotificationAction<Observer> action) {
		m_observableAdapter.notifyObserver(action);
	}

	/**
	 * Called once by UIControllerBase.shutDownAll(); detaches from the real controllers here.
	 */
	public abstract void onUiCtrlShutDown();
}
