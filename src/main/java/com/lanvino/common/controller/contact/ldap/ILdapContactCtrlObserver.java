package com.lanvino.common.controller.contact.ldap;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Callbacks for changes to the LDAP friends or directory contact list.
 */
public interface ILdapContactCtrlObserver extends IRealCtrlObserver
{
	void onFriendsContactListUpdated();
	void onDirectoryContactListUpdated();
}
