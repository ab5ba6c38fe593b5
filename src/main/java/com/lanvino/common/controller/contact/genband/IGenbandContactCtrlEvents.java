package com.lanvino.common.controller.contact.genband;

import com.lanvino.common.util.genband.GenbandException;

import java.util.List;

/**
 * Calls into the GENBAND friends and directory controller.
 */
public interface IGenbandContactCtrlEvents
{
	void setFriendsSearchString(String aNewPattern);
	String getFriendsSearchString();
	void cleanFriendList();
	int getListSize(boolean isPresenceListAll, boolean friendsOnly) throws GenbandException;
	List<GenbandContactDataObject> getContactByAddress(String aContactAddress, String aAccountName);
	GenbandContactDataObject getContact(String aContactName, String aAccountName);
	List<GenbandContactDataObject> getContactByAddressAndPhone(String aContactAddress, String aAccountName);
	GenbandContactDataObject getContactItem(int aPosition, boolean friendsAll, boolean friendsOnly) throws GenbandException;
	void subscribeFriendList();
	void unsubscribeFriendList(boolean preservePresence);
	void reSortFriends();
	boolean areFriendsLoaded();
	boolean isFirstLoadingFriends();
	String getPhoneTypeForGenbandFriend(String aPhoneNumber, GenbandContactDataObject aDataObject);
	boolean getAllFriendsUnsubscribedInBackground();
	GenbandContactDataObject getDirectoryContactItem(int aItem) throws GenbandException;
	int getDirectoryListSize() throws GenbandException;
	String getAndEraseErrorMessage();
	void setDirectorySearchString(String searchString);
	void modifyAddressBookEntryService(String aAddressBookEntryName, GenbandContactDataObject aDataObject) throws GenbandException;
	void addAddressBookEntry(GenbandContactDataObject aDataObject) throws GenbandException;
	void deleteAddressBookEntryService(GenbandContactDataObject aDataObject) throws GenbandException;
	void reloadBuddyList();
}
