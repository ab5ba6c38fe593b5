package com.lanvino.common.controller;

import com.lanvino.common.util.IObservable;

/**
 * Source of events of type Events, with the observable its observers of type Observer attach to.
 */
public interface IRCFireBase<Events, Observer> {
	IObservable<Observer> getObservable();
}
