/*
 * Contract the contacts screens use to reach their UI controller. It covers cursor load state,
 * contact lookup by id, number or name, search, editing and saving, presence, photo loading and
 * filter text. ContactsUICtrl implements it mostly by delegating to the contacts controller.
 */
package com.lanvino.voip.uicontroller.contact.local;

import android.app.Activity;
import android.database.Cursor;

import com.lanvino.common.controller.contact.facebook.FacebookContactDataObject;
import com.lanvino.common.controller.contact.local.ContactDataPhoneNumberPair;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.voip.ui.contact.ContactsEditScreen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public interface IContactsUICtrlEvents extends IUICtrlEvents
{

	/**
	 * Declares no states. It exists only as the state type parameter that SpecUICtrl requires.
	 */
	public enum EContactsUIState implements IUIStateEnum {
	}

	/**
	 * The cursor and its loaded flag are held by the contacts controller, so every caller sees the
	 * same state.
	 */
	Cursor getExistingCursor();

	boolean isCursorLoaded();

	void setCursorLoaded( boolean bLoaded );

	boolean areAllContactSentToUI();
	void setAllContactSentToUI( boolean allContactAreSent );

	/**
	 * True when the number maps to a contact id above -1.
	 */
	boolean isNumberExistingInContacts(String number);
	
	/**
	 * Never returns null: an empty contact is created on demand.
	 */
	ContactFullInfo getContactForScreens();
	void setContactForScreens( ContactFullInfo contact );
	
	ContactFullInfo getFullContactData(int contactID);
	
	Collection<? extends ContactData> getContacts();
	
	void requestContactsUpdate(Cursor phoneContactCursor, Map<String, FacebookContactDataObject> facebookData);


	boolean deleteContact(int contactID);
	
	/**
	 * Returns true only when the new data differed from the old. A null old contact counts as
	 * empty.
	 */
	boolean saveContactChanges(ContactFullInfo oldContactData, ContactFullInfo newContactData);

	ContactData getCachedContactData(int id);
	
	String getDisplayName(int contactID);
	
	boolean searchContactActivity(Activity activity);
	
	int[]  searchContacts(String text);
	ArrayList<ContactDataPhoneNumberPair> searchPhoneNumbers(String query, int maxCount);
	
	/**
	 * A result of -1 or less means no match. isNumberExistingInContacts relies on this.
	 */
	int getContactIDByNumber(String phoneNumber);
	
	ArrayList<ContactDataPhoneNumberPair> getFormattedPhoneNumbersForContact(int contactId);
	ArrayList<ContactDataPhoneNumberPair> getPhoneNumbersForContact(int contactId);
	
	String getFormattedPhoneNumberForDataId(long phoneNumberDataId);
	
	void resortList();

	FacebookContactDataObject getFacebookDataByContactId(int contactId);
	
	ContactData getContactByNumber(String phoneNumber);
	ContactData getContactByNumberAndName(String phoneNumber, String contactName);

	/**
	 * Null when the contact has no extension or no matching SIP buddy.
	 */
	Presence getPresence(int contactId);

	int getNumberOfContactsByPhoneNumber(String phoneNumber);

	boolean isUpdateInProgress();

	/**
	 * Returns the stored contact for the given data's id, carrying that data's Facebook merge
	 * fields, or null for an unknown id.
	 */
	ContactFullInfo getFullDataForFbMergedContact(ContactData data);
	void updateContactsInBackground();
	void loadPhotos(int id, boolean loadBigPhoto);
	
	void loadPhotos(int id);

	ContactsEditScreen.ContactEditScreenType getContactType();
	void setContactType(ContactsEditScreen.ContactEditScreenType type);
	
	String getFilterText();
	void   setFilterText(String text);
	
	PhoneNumber getDefaultPhoneNumberForContact( ContactFullInfo contactData );
	
	/**
	 * Reports the implementation's force-intercept flag.
	 */
	boolean getForceIntercept();
}
