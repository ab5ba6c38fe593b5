/*
 * Exposes the LDAP contact controller to the UI. Single-contact lookup, directory search and
 * directory paging are forwarded to the controller's events interface, and its friends and
 * directory update callbacks are re-sent to UI observers. A searching flag is set when a directory
 * search string is submitted and cleared when the directory update comes back. Observer
 * registration happens in the constructor and is undone by onUiCtrlShutDown.
 */
package com.lanvino.voip.uicontroller.contact.ldap;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.contact.ldap.ILdapContactCtrlEvents;
import com.lanvino.common.controller.contact.ldap.ILdapContactCtrlObserver;
import com.lanvino.common.controller.contact.ldap.LdapContactDataObject;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.ldap.LdapException;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;

public class LdapContactUICtrl extends SpecUICtrl<ILdapContactUICtrlObserver,ILdapContactUICtrlEvents,ILdapContactUICtrlEvents.ELdapContactUIState>
		implements ILdapContactCtrlObserver, IUIBaseType.LdapContact, ILdapContactUICtrlEvents {

	private IRealCtrlBase<IControllerObserver, IController>		mCtrl;
	private IController 									    mController;
	private ILdapContactCtrlEvents                              mLdapContactCtrlEvents;
	
	/**
	 * Read by isOngoingSearch; true only between setDirectorySearchString and the following
	 * onDirectoryContactListUpdated.
	 */
	private boolean												mSearchingStatus = false;
	
    public LdapContactUICtrl (UIController pUIController, IRealCtrlBase<IControllerObserver, IController> pCtrl) {
        Log.d("LdapContactUICtrl","LdapContactUICtrl constructor");
		mCtrl = pCtrl;
		// The cast assumes the passed real controller is also an IController; otherwise
		// construction fails with a ClassCastException.
		mController = (IController)mCtrl;
		mState = ELdapContactUIState.eDefault;
		mController.getLdapContactCtrl().getObservable().attachObserver(this);
		mLdapContactCtrlEvents = mController.getLdapContactCtrl().getEvents();
	}
	
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> controller) {}

	/**
	 * Undoes the registration made in the constructor; until it runs, the LDAP controller holds a
	 * reference to this object.
	 */
	public void onUiCtrlShutDown() {
		mController.getLdapContactCtrl().getObservable().detachObserver(this);
	}

	@Override
	public void onFriendsContactListUpdated() {
		fireOnFriendsContactListUpdated();
	}

	@Override
	public void onDirectoryContactListUpdated() {
		// The flag is cleared before observers run, so an observer that checks isOngoingSearch
		// inside its callback sees false.
		mSearchingStatus = false;
		fireOnDirectoryContactListUpdated();
	}
    
    @Override
    public String getAndEraseErrorMessage()
    {
        return mLdapContactCtrlEvents.getAndEraseErrorMessage();
    }
        
    @Override
    public LdapContactDataObject getContact(String pId) throws LdapException
    {
        return mLdapContactCtrlEvents.getContact(pId);
    }
        
    public void setDirectorySearchString(String strSearch)
    {
		// The flag is set before delegating, so an update delivered synchronously during the call
		// still leaves it false.
		mSearchingStatus = true;
		mLdapContactCtrlEvents.setDirectorySearchString(strSearch);
    }
    
    @Override
    public int getDirectoryListSize() throws LdapException
    {
        return mLdapContactCtrlEvents.getDirectoryListSize();
    }
        
    /**
     * pIndex is passed on unchecked; range handling is left to the LDAP controller, whose method
     * is declared to throw LdapException.
     */
    @Override
    public LdapContactDataObject getDirectoryContactItem(int pIndex) throws LdapException
    {
        return mLdapContactCtrlEvents.getDirectoryContactItem(pIndex);
    }
        
	@Override
	public ILdapContactUICtrlEvents getUICtrlEvents() {
		return this;
	}
	
	private void fireOnFriendsContactListUpdated() {
		notifyObserver(new INotificationAction<ILdapContactUICtrlObserver>() {
			@Override
			public void execute(ILdapContactUICtrlObserver pObserver) {
				pObserver.onFriendsContactListUpdated();
			}
		});
	}
	
	private void fireOnDirectoryContactListUpdated() {
		notifyObserver(new INotificationAction<ILdapContactUICtrlObserver>() {
			@Override
			public void execute(ILdapContactUICtrlObserver pObserver) {
				pObserver.onDirectoryContactListUpdated();
			}
		});
	}

	@Override
	public boolean isOngoingSearch() {
		return mSearchingStatus;
	}
	

}
