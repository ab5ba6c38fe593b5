package com.lanvino.common.util;

/**
 * Something observers of type T can attach to and detach from.
 */
public interface IObservable<T> {
	void attachObserver(T observer);

	void detachObserver(T observer);
}
