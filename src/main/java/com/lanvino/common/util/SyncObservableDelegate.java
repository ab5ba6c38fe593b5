package com.lanvino.common.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Observer list that notifies synchronously, on the caller's thread, in the order the observers
 * were attached. Observers are held strongly until detached. Each notification walks a snapshot,
 * so an observer may attach or detach (itself or others) while being notified.
 */
public class SyncObservableDelegate<T> implements IObservable<T> {

	private final List<T> m_observers = new CopyOnWriteArrayList<T>();

	/**
	 * Attaching an observer that is already attached does nothing, so it is not notified twice.
	 */
	@Override
	public void attachObserver(T observer) {
		if (observer == null)
			throw new NullPointerException("observer is null");
		synchronized (m_observers) {
			if (!m_observers.contains(observer))
				m_observers.add(observer);
		}
	}

	@Override
	public void detachObserver(T observer) {
		if (observer == null)
			throw new NullPointerException("observer is null");
		m_observers.remove(observer);
	}

	/**
	 * Runs the action once for every attached observer.
	 */
	public void notifyObserver(INotificationAction<T> notificationAction) {
		for (T observer : m_observers) {
			notificationAction.execute(observer);
		}
	}
}
