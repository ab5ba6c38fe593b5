package com.lanvino.common.util;

/**
 * One notification, run by an observable once for each attached observer.
 */
public interface INotificationAction<T> {
	void execute(T observer);
}
