package com.lanvino.voip.uicontroller.contact.ldap;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Hears LDAP directory list updates.
 */
public interface ILdapContactUICtrlObserver extends IUICtrlObserver {

	void onDirectoryContactListUpdated();

	void onFriendsContactListUpdated();
}
