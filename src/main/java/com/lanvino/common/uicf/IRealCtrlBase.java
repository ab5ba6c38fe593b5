package com.lanvino.common.uicf;

import com.lanvino.common.util.IObservable;

/**
 * A real (non-UI) controller: its events interface, where its observers attach, and its shutdown.
 *
 * @param <Observer> the observers it notifies
 * @param <Events>   the interface it is driven through
 */
public interface IRealCtrlBase<Observer extends IRealCtrlObserver, Events> {
	Events getEvents();

	IObservable<Observer> getObservable();

	void shutDown() throws Throwable;
}
