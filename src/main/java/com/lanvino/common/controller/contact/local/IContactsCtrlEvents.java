package com.lanvino.common.controller.contact.local;

import android.database.Cursor;

import com.lanvino.common.controller.contact.facebook.FacebookContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactDataBase;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Calls into the local contacts controller.
 */
public interface IContactsCtrlEvents
{
	boolean areAllContactsSentToUI();
	void setAllContactsSentToUI(boolean status);

	boolean deleteContactById(int id);

	ContactDataBase getBaseContactById(int id);
	ContactDataBase getBaseContactDataForNumber(String number);
	ContactData getCachedContactById(int id);
	ContactData getContactById(int id);
	ContactData getContactByNumber(String number);
	ContactData getContactByNumberAndName(String phoneNumber, String displayName);
	ContactData getContactFullName(ContactDataBase contact);
	int getContactID(String number);
	String getContactNameById(int id);
	Collection<? extends ContactData> getContacts();
	PhoneNumber getDefaultPhoneNumberForContact(ContactFullInfo contact);
	Cursor getExistingCursor();
	String getExtensionAndDomainForUser(int contactID);
	FacebookContactDataObject getFacebookDataByContactId(int id);

	String getFilterText();
	void setFilterText(String filterText);

	String getFormattedPhoneNumberForDataId(long phoneDataID);
	ArrayList<ContactDataPhoneNumberPair> getFormattedPhoneNumbersForContact(int contactID);
	ArrayList<ContactIDPhoneNumberPair> getListOfIdsByPhoneNumber(String phoneNumber);
	int getNumberOfContacts();
	int getNumberOfContactsByPhoneNumber(String phoneNumber);
	ArrayList<ContactDataPhoneNumberPair> getPhoneNumbersForContact(int id);
	String getPhoneTypeForNumber(String number, int id);
	String getRingTone(String number);

	boolean isCursorLoaded();
	void setCursorLoaded(boolean loaded);
	boolean isUpdateInProgress();

	void loadPhotos(int lastPos);
	void loadPhotos(int lastPos, boolean reload);

	void requestContactsUpdate(Cursor contactsCursor, Map<String, FacebookContactDataObject> fbFriends);
	void resortList();
	int[] searchContacts(String name);
	ArrayList<ContactDataPhoneNumberPair> searchPhoneNumbers(String value, int maxResults);
	void updateContactsInBackground();
}
