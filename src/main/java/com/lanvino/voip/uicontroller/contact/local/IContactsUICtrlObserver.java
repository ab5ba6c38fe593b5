package com.lanvino.voip.uicontroller.contact.local;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Hears local contact list changes.
 */
public interface IContactsUICtrlObserver extends IUICtrlObserver {

	void onContactDeleted();

	void onContactListChanged();

	void onContactsLoaded();
}
