package com.lanvino.common.controller.im.protocols;

import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.SyncObservableDelegate;

/**
 * Observer registration and notification go through a SyncObservableDelegate, which notifies
 * synchronously.
 */
public class ImManager implements IObservable<IImManagerObserver> {
	private SyncObservableDelegate<IImManagerObserver> mObservableAdapter = new SyncObservableDelegate<IImManagerObserver>();

	@Override
	public void attachObserver(IImManagerObserver observer) {
		mObservableAdapter.attachObserver(observer);
	}

	@Override
	public void detachObserver(IImManagerObserver observer) {
		mObservableAdapter.detachObserver(observer);
	}
	
	/**
	 * Keeps only the text before the first "/", or the whole string if there is none; e.g.
	 * "bob@host/phone" gives "bob@host".
	 */
	protected String getRemoteAddress(String remoteAddress) {
		int indexOfSlash = remoteAddress.contains("/") ? remoteAddress.indexOf("/") : remoteAddress.length();			// Trim off slash info if it exists
		remoteAddress = remoteAddress.substring(0, indexOfSlash);
		return remoteAddress;
	}


	/**
	 * Notifies synchronously all registered observers about an event.
	 * @param action INotificationAction used to notify each observer
	 */
	public void notifyObserver(INotificationAction<IImManagerObserver> action) {
		mObservableAdapter.notifyObserver(action);
	}
}
