/*
 * Bridges the Genband contact controller to the UI. Address-book, friends-list and directory
 * queries and edits are forwarded to the controller's events interface, and its list-update
 * callbacks are re-sent to UI observers. A searching flag is set when a directory search string is
 * submitted and cleared when the directory list update arrives, so the UI can ask whether a search
 * is still pending. The constructor registers this object with the Genband controller and
 * onUiCtrlShutDown unregisters it. Callbacks from the local contacts observer interface are
 * accepted but do nothing.
 */
package com.lanvino.voip.uicontroller.contact.genband;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlObserver;
import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;

import java.util.List;
import java.util.Map;

public class GenbandContactUICtrl extends SpecUICtrl<IGenbandContactUICtrlObserver, IGenbandContactUICtrlEvents, IGenbandContactUICtrlEvents.EGenbandContactUIState> 	
                                implements IGenbandContactCtrlObserver, IContactsCtrlObserver, IUIBaseType.GenbandContact, IGenbandContactUICtrlEvents
{
	private IRealCtrlBase<IControllerObserver, IController>		mCtrl;
	private IController 										mController;
	private IGenbandContactCtrlEvents 							mGenbandContactCtrlEvents;
	
	private IGenbandContactUICtrlObserver.ECommunityFindStatus	mCommFindStaus;
	/**
	 * True between setDirectorySearchString and the next onDirectoryContactListUpdated callback;
	 * isOngoingSearch returns it.
	 */
	private boolean												mSearchingStatus = false;
	
	Map<Integer, Map<String, Boolean>> mUsExt = null ;	
	
	public GenbandContactUICtrl(UIController pUIController, IRealCtrlBase<IControllerObserver, IController> pCtrl) {
		mCtrl = pCtrl;
		// mCtrl and mController are the same object. The cast assumes the passed real controller
		// also implements IController, and construction fails with a ClassCastException otherwise.
		mController = (IController)mCtrl;
		// mState is inherited from SpecUICtrl; starting in eDefault gives the UI a defined state
		// before any event arrives.
		mState = EGenbandContactUIState.eDefault;
		mCommFindStaus = IGenbandContactUICtrlObserver.ECommunityFindStatus.eNotStarted;
		mController.getGenbandContactCtrl().getObservable().attachObserver(this);
		mGenbandContactCtrlEvents = mController.getGenbandContactCtrl().getEvents();
	}
	
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> controller) {}

	public void onUiCtrlShutDown() {
		// Pairs with the attach in the constructor; without it the Genband controller keeps this
		// object and keeps sending it list updates.
		mController.getGenbandContactCtrl().getObservable().detachObserver(this);
	}

    @Override
	public void onFriendsContactListUpdated() {
		fireOnFriendsContactListUpdated();
	}

	@Override
	public void onDirectoryContactListUpdated() {
		// The flag is cleared before notifying, so observers that call isOngoingSearch during the
		// callback already see the search as finished.
		mSearchingStatus = false;
		fireOnDirectoryContactListUpdated();
	}
    

    @Override
    public String getAndEraseErrorMessage()
    {
        return mGenbandContactCtrlEvents.getAndEraseErrorMessage();
    }
    @Override
    public int getListSize(boolean pFriends) throws GenbandException
    {
        // Shorthand for the non-official list: the official flag is passed as false.
        return mGenbandContactCtrlEvents.getListSize(pFriends, false);
    }
    @Override
    public int getListSize(boolean pFriends, boolean official) throws GenbandException
    {
        return mGenbandContactCtrlEvents.getListSize(pFriends,official);
    }
    @Override
    public GenbandContactDataObject getContactItem(int aIndex, boolean pFriends) throws GenbandException
    {
        // Same as the three-argument overload with official set to false.
        return mGenbandContactCtrlEvents.getContactItem(aIndex, pFriends, false);
    }
    
	@Override
	public GenbandContactDataObject getContactItem(int aIndex, boolean pFriends, boolean official) throws GenbandException {
		return mGenbandContactCtrlEvents.getContactItem(aIndex, pFriends, official);
	}
    @Override
    public List<GenbandContactDataObject> getContactByAddress(String pFirstName, String pLastName)
    {
		return mGenbandContactCtrlEvents.getContactByAddress(pFirstName, pLastName);
    }
    
    @Override
	public List<GenbandContactDataObject> getContactByNumber(String phoneNumber, String accountName) {
    	// Delegates to the controller's address-and-phone lookup, the same one isFriendContact
    	// uses.
    	return mGenbandContactCtrlEvents.getContactByAddressAndPhone(phoneNumber,accountName);
	}

	@Override
    public GenbandContactDataObject getContact(String pFirstName, String pLastName)
    {
        return mGenbandContactCtrlEvents.getContact(pFirstName, pLastName);
    }
    @Override
    public void deleteAddressBookEntryService(GenbandContactDataObject pContact) throws GenbandException
    {
    	mGenbandContactCtrlEvents.deleteAddressBookEntryService(pContact);
    }
    @Override
    public void modifyAddressBookEntryService(String pOldFirstName, GenbandContactDataObject pNewContact) throws GenbandException
    {
    	mGenbandContactCtrlEvents.modifyAddressBookEntryService(pOldFirstName, pNewContact);
    }
    @Override
    public void addAddressBookEntry(GenbandContactDataObject pContact) throws GenbandException
    {
    	mGenbandContactCtrlEvents.addAddressBookEntry(pContact);
    }
    @Override
    public void setFriendsSearchString(String strSearch)
    {
    	mGenbandContactCtrlEvents.setFriendsSearchString(strSearch);
    }
    @Override
    public String getFriendsSearchString()
    {
        return mGenbandContactCtrlEvents.getFriendsSearchString();
    }
    @Override
    public void reloadBuddyList()
    {
    	mGenbandContactCtrlEvents.reloadBuddyList();
    }
    @Override
    public void setDirectorySearchString(String strSearch)
    {
		// The flag is raised before the search is handed off, so a list update fired synchronously
		// by the controller during this call still clears it.
		mSearchingStatus = true;
		mGenbandContactCtrlEvents.setDirectorySearchString(strSearch);
    }
    @Override
    public int getDirectoryListSize() throws GenbandException
    {
        return mGenbandContactCtrlEvents.getDirectoryListSize();
    }
    @Override
    public GenbandContactDataObject getDirectoryContactItem(int pIndex) throws GenbandException
    {
        return mGenbandContactCtrlEvents.getDirectoryContactItem(pIndex);
    }
	public void reSortFriends() {
		mGenbandContactCtrlEvents.reSortFriends();
	}
	
	@Override
	public boolean isFirstLoadingFriends() {
		return mGenbandContactCtrlEvents.isFirstLoadingFriends();
	}

	@Override
	public IGenbandContactUICtrlEvents getUICtrlEvents() {
		return this;
	}
	
	/**
	 * Each fire method wraps one observer callback in an action that notifyObserver applies to the
	 * registered UI observers.
	 */
	private void fireOnFriendsContactListUpdated() {
		notifyObserver(new INotificationAction<IGenbandContactUICtrlObserver>() {
			@Override
			public void execute(IGenbandContactUICtrlObserver pObserver) {
				pObserver.onFriendsContactListUpdated();
			}
		});
	}

	
	private void fireOnDirectoryContactListUpdated() {
		notifyObserver(new INotificationAction<IGenbandContactUICtrlObserver>() {
			@Override
			public void execute(IGenbandContactUICtrlObserver pObserver) {
				pObserver.onDirectoryContactListUpdated();
			}
		});
	}

	/**
	 * Required by IContactsCtrlObserver; these callbacks do nothing in this class.
	 */
	@Override
	public void onPhoneNumberListUpdated() {
		
	}


	@Override
	public void onContactListChanged() {
		
	}


	@Override
	public void onContactDeleted() {
		
	}


	@Override
	public void onContactsLoaded() {
		
	}


	@Override
	public boolean isFriendContact(String phoneNumber, String accountName) {
		List<GenbandContactDataObject> result = mGenbandContactCtrlEvents.getContactByAddressAndPhone(phoneNumber,accountName);
		// A null or empty lookup result means the contact is not a friend; any match, such as a
		// list holding one contact, returns true.
		return result == null || result.isEmpty() ? false : true;
	}


	@Override
	public boolean isOngoingSearch() {
		return mSearchingStatus;
	}
	
}
