package com.lanvino.voip.uicontroller.contact.buddy;

import com.lanvino.common.controller.contact.buddy.BuddyRequest;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.IBuddyRequest;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * UI-side buddy actions: the buddy lists, buddy requests and the contact filter.
 */
public interface IBuddyUICtrlEvents extends IUICtrlEvents {

	enum EBuddyUIState implements IUIStateEnum {
		eReady
	}
	enum EContactFilterType {
		eContacts,
		eBuddies
	}

	IBuddyCtrlEvents.EBuddyFilterType getBuddyFilterType();

	void setBuddyFilterType(IBuddyCtrlEvents.EBuddyFilterType aType);

	void removeBuddy(String aBuddyId);

	void removeBuddy(String aAccountId, String aBuddyId);

	ArrayList<IBuddy> getListOfBuddies();

	void editBuddyName(String aAccountId, String aUri, String aDisplayName);

	ArrayList<IBuddy> getListOfSubscribedBuddies();

	ArrayList<IBuddy> getListOfOnlineBuddies();

	boolean addNewBuddyWithName(String aAccountId, String aUri, int aContactId, String aFullName, String aVCard, EAccountType aBuddyType);

	boolean addNewBuddyWithName(String aAccountId, String aUri, int aContactId, String aFirstName, String aLastName, String aVCard, EAccountType aBuddyType);

	IBuddy getBuddyForDisplay();

	void setBuddyForDisplay(IBuddy aBuddy);

	int getNewRequestsCount();

	ContactFullInfo getContactFromXmppBuddy(XmppBuddy aBuddy);

	int getBuddyRequestsCount();

	List<BuddyRequest> getBuddyRequestsList();

	void handleGenbandResponse(BuddyRequest req, IBuddyRequest.EGenbandResponseType aResponse);

	void handleXmppResponse(BuddyRequest req, IBuddyRequest.EXmppResponseType aResponse);

	void setAllBuddyRequestsSeen();

	IBuddy getBuddy(String aBuddyUri, String aAccountId);

	void declineAllBuddyRequests();

	void acceptAllBuddyRequests();

	void setContactFilterType(EContactFilterType aContactFilterType);
}
