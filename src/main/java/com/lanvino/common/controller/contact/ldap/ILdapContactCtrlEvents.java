package com.lanvino.common.controller.contact.ldap;

import com.lanvino.common.util.ldap.LdapException;

/**
 * Calls into the LDAP directory controller.
 */
public interface ILdapContactCtrlEvents
{
	String getAndEraseErrorMessage();
	LdapContactDataObject getContact(String key) throws LdapException;
	void setDirectorySearchString(String searchString);
	int getDirectoryListSize() throws LdapException;
	LdapContactDataObject getDirectoryContactItem(int position) throws LdapException;
}
