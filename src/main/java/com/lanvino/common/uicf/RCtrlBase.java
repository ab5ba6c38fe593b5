package com.lanvino.common.uicf;

import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.SyncObservableDelegate;

/**
 * Base of every real controller. The controller itself implements its events interface, so
 * getEvents() hands out the controller, and it is its own observable: observers attached through
 * getObservable() land on attachObserver, which a subclass may override to sort them further.
 *
 * @param <Observer> the observers it notifies
 * @param <Events>   the interface it is driven through, implemented by the subclass
 */
public abstract class RCtrlBase<Observer extends IRealCtrlObserver, Events>
		implements IRealCtrlBase<Observer, Events>, IObservable<Observer> {

	protected SyncObservableDelegate<Observer> m_observableAdapter = new SyncObservableDelegate<Observer>();

	@SuppressWarnings("unchecked")
	@Override
	public Events getEvents() {
		return (Events) this;
	}

	@Override
	public IObservable<Observer> getObservable() {
		return this;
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

	@Override
	public abstract void shutDown() throws Throwable;
}
