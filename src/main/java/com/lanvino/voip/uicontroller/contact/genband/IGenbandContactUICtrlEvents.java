package com.lanvino.voip.uicontroller.contact.genband;

import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.util.genband.GenbandException;

import java.util.List;

/**
 * UI-side Genband contact actions: friends and directory lists, searches and address book entries.
 */
public interface IGenbandContactUICtrlEvents extends IUICtrlEvents {

	enum EGenbandContactUIState implements IUIStateEnum {
		eDefault
	}

	String getAndEraseErrorMessage();

	int getListSize(boolean pFriends) throws GenbandException;

	int getListSize(boolean pFriends, boolean official) throws GenbandException;

	GenbandContactDataObject getContactItem(int aIndex, boolean pFriends) throws GenbandException;

	GenbandContactDataObject getContactItem(int aIndex, boolean pFriends, boolean official) throws GenbandException;

	List<GenbandContactDataObject> getContactByAddress(String pFirstName, String pLastName);

	List<GenbandContactDataObject> getContactByNumber(String phoneNumber, String accountName);

	GenbandContactDataObject getContact(String pFirstName, String pLastName) throws GenbandException;

	void deleteAddressBookEntryService(GenbandContactDataObject pContact) throws GenbandException;

	void modifyAddressBookEntryService(String pOldFirstName, GenbandContactDataObject pNewContact) throws GenbandException;

	void addAddressBookEntry(GenbandContactDataObject pContact) throws GenbandException;

	void setFriendsSearchString(String strSearch);

	String getFriendsSearchString();

	void reloadBuddyList();

	void setDirectorySearchString(String strSearch);

	int getDirectoryListSize() throws GenbandException;

	GenbandContactDataObject getDirectoryContactItem(int pIndex) throws GenbandException;

	boolean isFirstLoadingFriends();

	boolean isFriendContact(String phoneNumber, String accountName);

	boolean isOngoingSearch();

	void reSortFriends();
}
