package com.lanvino.common.controller.contact.discovery;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Callbacks of the contact discovery controller: a sync with the discovery server is needed, or
 * one has finished.
 */
public interface IContactDiscoveryCtrlObserver extends IRealCtrlObserver
{
	void onSyncNeeded();
	void onSyncCompleted();
}
