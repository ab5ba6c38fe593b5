/*
 * UI-side controller behind the local contacts screens. It passes nearly every query and update to
 * the contacts controller's events interface, which it gets from the IController. It uses the
 * buddy controller to copy edited names and photos into presence, and to look up presence for a
 * contact. The constructor registers it as an observer of the contacts controller, and
 * onUiCtrlShutDown removes it again. While registered, it relays contact-deleted, list-changed and
 * loaded callbacks to its own UI observers. It also holds per-instance state that the screens
 * share: the contact being edited and the edit screen type.
 */
package com.lanvino.voip.uicontroller.contact.local;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.facebook.FacebookContactDataObject;
import com.lanvino.common.controller.contact.local.ContactDataPhoneNumberPair;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.contact.ContactsEditScreen;
import com.lanvino.voip.uicontroller.IUIBaseType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class ContactsUICtrl
	extends SpecUICtrl<IContactsUICtrlObserver, IContactsUICtrlEvents, IContactsUICtrlEvents.EContactsUIState>
	implements IContactsCtrlObserver, IUIBaseType.Contacts, IContactsUICtrlEvents
{
	
	/**
	 * Source of the contacts and buddy controllers and of the Android context. getPresence also
	 * reads the buddy controller through it.
	 */
	private IController mController;
	
	private IBuddyCtrlEvents mBuddyCtrl;
	private IContactsCtrlEvents mContactsCtrl;
	
	private Context mContext;
	
	/**
	 * Contact handed between screens through getContactForScreens and setContactForScreens.
	 */
	private ContactFullInfo mContact;
	
	/**
	 * The field is static, so each new instance overwrites the label that every instance sees.
	 */
	private static String mExtensionLabel = null;
	private int mNewPersonID = -1;
	private boolean mDirectAdding = false;

	private String mPhoneNumberFromCallLog = null;
	
	private boolean 	mForceIntercept = false;
	
	public ContactsUICtrl(IController ctrl, String extLabel)
	{
		mController = ctrl;
		mContactsCtrl = mController.getContactsCtrl().getEvents();
		mBuddyCtrl = mController.getBuddyCtrl().getEvents();
		
		// Must stay paired with the detach in onUiCtrlShutDown. Otherwise the contacts controller
		// keeps this instance and keeps calling it after shutdown.
		mController.getContactsCtrl().getObservable().attachObserver(this);	
		
		mContext = mController.getContext();
		
		mExtensionLabel = extLabel;
		mNewPersonID = -1;
		mDirectAdding = false;
		
	}
	
	@Override
	public void onUiCtrlShutDown()
	{
		mController.getContactsCtrl().getObservable().detachObserver(this);
	}

	@Override
	public Cursor getExistingCursor()
	{
		return mContactsCtrl.getExistingCursor();
	}
	
	@Override
	public void setCursorLoaded(boolean bLoaded)
	{
		mContactsCtrl.setCursorLoaded(bLoaded);
	}
	
	@Override
	public boolean isCursorLoaded()
	{
		return mContactsCtrl.isCursorLoaded();
	}
	
	@Override
	public void requestContactsUpdate(Cursor cursor, Map<String, FacebookContactDataObject> facebookData)
	{
		mContactsCtrl.requestContactsUpdate(cursor, facebookData);
	}

	@Override
	public boolean areAllContactSentToUI()
	{
		return mContactsCtrl.areAllContactsSentToUI();
	}

	@Override
	public void setAllContactSentToUI(boolean allContactAreSent)
	{
		mContactsCtrl.setAllContactsSentToUI(allContactAreSent);
	}

	@Override
	public boolean isNumberExistingInContacts(String number)
	{
		// getContactID gives -1 or less when no contact owns the number.
		return mContactsCtrl.getContactID(number) > -1;
	}

	@Override
	public ContactFullInfo getContactForScreens()
	{
		// Created lazily so callers never get null. After setContactForScreens(null), the next
		// call starts a fresh empty contact.
		if( mContact == null )
			mContact = new ContactFullInfo();
		
		return mContact;
	}

	@Override
	public void setContactForScreens(ContactFullInfo contact)
	{
		mContact = contact;
	}
	
	@Override
	public ContactFullInfo getFullContactData(int contactID)
	{
		ContactData data = mContactsCtrl.getContactById(contactID);
		// Wraps the looked-up data in a new ContactFullInfo, or returns null when the id is
		// unknown.
		return data != null ? new ContactFullInfo(data) : null;
	}

	@Override
	public Collection< ? extends ContactData> getContacts()
	{
		return mContactsCtrl.getContacts();
	}

	/**
	 * Each fire helper wraps a single observer callback in an INotificationAction and passes it to
	 * SpecUICtrl's notifyObserver, which applies it to the registered UI observers.
	 */
	private void fireOnContactDeleted()
	{
		notifyObserver(new INotificationAction<IContactsUICtrlObserver>()
		{
			@Override
			public void execute(IContactsUICtrlObserver observer)
			{
				observer.onContactDeleted();
			}
		});
	}

	private void fireOnContactListChanged()
	{
		notifyObserver(new INotificationAction<IContactsUICtrlObserver>()
		{
			@Override
			public void execute(IContactsUICtrlObserver observer)
			{
				observer.onContactListChanged();
			}
		});
	}

	private void fireOnContactsLoaded()
	{
		notifyObserver(new INotificationAction<IContactsUICtrlObserver>()
		{
			@Override
			public void execute(IContactsUICtrlObserver observer)
			{
				observer.onContactsLoaded();
			}
		});
	}
	
	/**
	 * Callbacks from the contacts controller are forwarded unchanged to this controller's UI
	 * observers.
	 */
	@Override
	public void onContactDeleted()
	{
		fireOnContactDeleted();
	}

	@Override
	public void onContactListChanged()
	{
		fireOnContactListChanged();
	}

	@Override
	public void onContactsLoaded()
	{
		fireOnContactsLoaded();
	}

	@Override
	public boolean deleteContact(int contactId)
	{
		return mContactsCtrl.deleteContactById(contactId);
	}

	@Override
	public boolean saveContactChanges(ContactFullInfo oldContactData, ContactFullInfo newContactData)
	{
		// A null old contact is treated as a new, empty one, so the save still runs.
		// saveContactData reports whether anything differed.
		ContactFullInfo info = oldContactData;
		boolean bChanged = false;
		
		if(info == null)
			info = new ContactFullInfo();
		
		bChanged = info.saveContactData(newContactData);
			
		if( bChanged )
		{
			// The buddy is synced only after a real change and only for contacts with an
			// extension. It is found by extension-with-domain plus account id. If no buddy
			// matches, only the background refresh runs.
			if( newContactData.containsExtension() )
			{
				IBuddy buddy = mBuddyCtrl.getBuddy(newContactData.getExtensionWithDomain(), newContactData.getAccountId());
				if( buddy != null )
				{
					// Name
					if( !newContactData.getDisplayName().equals(buddy.getDisplayName()))
					{
						// The name goes to both the buddy and its presence nickname, and only when
						// it differs from the buddy's current name.
						buddy.setDisplayName(newContactData.getDisplayName());
						buddy.getPresence().setNickname(newContactData.getDisplayName());
					}
					
					// Photo
					if( newContactData.isPhotoChanged() )
					{
						// The photo is pushed only when the new data flags it as changed, so an
						// unchanged photo is not resent.
						buddy.getPresence().setImage(newContactData.getPhoto());
					}
				}	
			}
			
			// Refreshes the cached contacts so lists show the saved edit. This is skipped when
			// nothing changed.
			mContactsCtrl.updateContactsInBackground();
		}		
		
		return bChanged;
	}

	@Override
	public ContactData getCachedContactData(int id)
	{
		return mContactsCtrl.getCachedContactById(id);
	}

	@Override
	public String getDisplayName(int contactID)
	{
		return mContactsCtrl.getContactNameById(contactID);
	}

	@Override
	public boolean searchContactActivity(Activity activity)
	{
		Log.d("ContactsUICtrl", "searchContactActivity()");
		
		// Opens the activity's search UI and always reports success.
		activity.onSearchRequested();
		return true;
	}

	@Override
	public int[] searchContacts(String text)
	{
		return mContactsCtrl.searchContacts(text);
	}

	@Override
	public int getContactIDByNumber(String number)
	{
		return mContactsCtrl.getContactID(number);
	}
	
	@Override
	public ArrayList<ContactDataPhoneNumberPair> getFormattedPhoneNumbersForContact(int contactId)
	{
		return mContactsCtrl.getFormattedPhoneNumbersForContact(contactId);
	}
	
	@Override
	public ArrayList<ContactDataPhoneNumberPair> getPhoneNumbersForContact(int contactId)
	{
		return mContactsCtrl.getPhoneNumbersForContact(contactId);
	}

	@Override
	public String getFormattedPhoneNumberForDataId(long dataId)
	{
		return mContactsCtrl.getFormattedPhoneNumberForDataId(dataId);
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> ctrl)
	{
	}

	@Override
	public void onPhoneNumberListUpdated()
	{
	}

	@Override
	public void resortList()
	{
		mContactsCtrl.resortList();
	}

	@Override
	public FacebookContactDataObject getFacebookDataByContactId(int contactId)
	{
		return mContactsCtrl.getFacebookDataByContactId(contactId);
	}

	@Override
	public ContactData getContactByNumber(String phoneNumber)
	{
		return mContactsCtrl.getContactByNumber(phoneNumber);
	}

	@Override
	public ContactData getContactByNumberAndName(String phoneNumber, String contactName)
	{
		return mContactsCtrl.getContactByNumberAndName(phoneNumber, contactName);
	}

	@Override
	public Presence getPresence(int contactId)
	{
		// Resolves the contact's extension with domain, then looks up the buddy with a null
		// account. Presence is returned only for a SipBuddy. A missing extension, a missing buddy
		// or another buddy type gives null.
		String toExt = mContactsCtrl.getExtensionAndDomainForUser(contactId);
		if(toExt != null)
		{
			IBuddy buddy = mController.getBuddyCtrl().getEvents().getBuddy(toExt, null);
			if(buddy != null && buddy instanceof SipBuddy)
				return buddy.getPresence();
			else
				return null;
		}
		return null;		
	}

	@Override
	public int getNumberOfContactsByPhoneNumber(String phoneNumber)
	{
		return mContactsCtrl.getNumberOfContactsByPhoneNumber(phoneNumber);
	}

	@Override
	public boolean isUpdateInProgress()
	{
		return mContactsCtrl.isUpdateInProgress();
	}

	@Override
	public ContactFullInfo getFullDataForFbMergedContact(ContactData partialData)
	{
		// Full data is reloaded by id. The Facebook merge flag, link and uid are then taken from
		// the partial data and set on the loaded object before it is wrapped. An unknown id
		// returns null.
		ContactData data = mContactsCtrl.getContactById(partialData.getId());
		if (data != null)
		{
			data.setIsFacebookMerged(partialData.isFacebookMerged());
			data.setFacebookLink(partialData.getFacebookLink());
			data.setFacebookUid(partialData.getFacebookUid());
		}
		
		return data != null ? new ContactFullInfo(data) : null;
	}

	@Override
	public void updateContactsInBackground()
	{
		mContactsCtrl.updateContactsInBackground();
	}

	@Override
	public void loadPhotos(int id, boolean bLoadBigPhoto)
	{
		mContactsCtrl.loadPhotos(id, bLoadBigPhoto);
	}
	
	@Override
	public void loadPhotos(int id)
	{
		mContactsCtrl.loadPhotos(id);
	}

	@Override
	public ContactsEditScreen.ContactEditScreenType getContactType()
	{
		return mContactType;
	}

	@Override
	public void setContactType(ContactsEditScreen.ContactEditScreenType type)
	{
		mContactType = type;
		
	}

	
	/**
	 * Defaults to Regular until setContactType is called. Being declared below its accessors does
	 * not matter, since the initializer runs at construction.
	 */
	private ContactsEditScreen.ContactEditScreenType mContactType = ContactsEditScreen.ContactEditScreenType.Regular;

	@Override
	public String getFilterText()
	{
		return mContactsCtrl.getFilterText();
	}

	@Override
	public void setFilterText(String text)
	{
		mContactsCtrl.setFilterText(text);
	}

	@Override
	public PhoneNumber getDefaultPhoneNumberForContact(ContactFullInfo contactData)
	{
		return mContactsCtrl.getDefaultPhoneNumberForContact(contactData);
	}
	
	@Override
	public ArrayList<ContactDataPhoneNumberPair> searchPhoneNumbers(String query, int maxCount)
	{
		return mContactsCtrl.searchPhoneNumbers(query, maxCount);
	}
	
	/**
	 * @return TRUE if interception is forced
	 */
	@Override
	public final boolean getForceIntercept()
	{
		// Every call is logged with the current value.
		Log.d("ContactsUICtrl", "getForceIntercept - " + mForceIntercept);
		return mForceIntercept;
	}
	
}
