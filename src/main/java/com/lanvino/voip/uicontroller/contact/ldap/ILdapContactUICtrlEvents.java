package com.lanvino.voip.uicontroller.contact.ldap;

import com.lanvino.common.controller.contact.ldap.LdapContactDataObject;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.util.ldap.LdapException;

/**
 * UI-side LDAP directory actions.
 */
public interface ILdapContactUICtrlEvents extends IUICtrlEvents {

	enum ELdapContactUIState implements IUIStateEnum {
		eDefault
	}

	String getAndEraseErrorMessage();

	LdapContactDataObject getContact(String pId) throws LdapException;

	void setDirectorySearchString(String strSearch);

	int getDirectoryListSize() throws LdapException;

	LdapContactDataObject getDirectoryContactItem(int pIndex) throws LdapException;

	boolean isOngoingSearch();
}
