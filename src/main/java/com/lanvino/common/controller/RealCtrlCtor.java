package com.lanvino.common.controller;

import com.lanvino.common.uicf.IRCLifeTimeObserver;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.SyncObservableDelegate;

/**
 * Keeps the observers of the real controllers' life time for the Controller that owns it.
 */
class RealCtrlCtor implements IRCFireBase<IRealCtrlCtorEvents, IRCLifeTimeObserver>, IRealCtrlCtorEvents {

	private final SyncObservableDelegate<IRCLifeTimeObserver> mObservable = new SyncObservableDelegate<IRCLifeTimeObserver>();

	@Override
	public IObservable<IRCLifeTimeObserver> getObservable() {
		return mObservable;
	}
}
