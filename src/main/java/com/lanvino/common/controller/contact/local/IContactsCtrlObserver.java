package com.lanvino.common.controller.contact.local;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Callbacks of the local contacts controller.
 */
public interface IContactsCtrlObserver extends IRealCtrlObserver
{
	void onContactDeleted();
	void onContactListChanged();
	void onContactsLoaded();
	void onPhoneNumberListUpdated();
}
