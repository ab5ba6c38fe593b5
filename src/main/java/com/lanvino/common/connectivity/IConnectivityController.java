package com.lanvino.common.connectivity;

import com.lanvino.common.util.IObservable;

/**
 * The connectivity controller: its events and where its observers attach.
 */
public interface IConnectivityController extends IConnectivityEvents {
	IObservable<IConnectivityCtrlObserver> getObservable();
}
