package com.lanvino.common.controller.contact.buddy;

import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.settings.branding.EAccountType;

import java.util.ArrayList;
import java.util.List;

/**
 * The buddy list of all SIP and XMPP accounts and the pending buddy requests.
 */
public interface IBuddyCtrlEvents {

	/**
	 * Which buddies the buddy list shows.
	 */
	enum EBuddyFilterType {
		eAll,
		eOnline,
		eRequests
	}

	void acceptAllBuddyRequests();

	void addNewBuddyRequest(BuddyRequest buddyRequest);

	boolean addNewBuddyWithName(String accountId, String uri, int contactId, String fullName, String vCard, EAccountType buddyType);

	boolean addNewBuddyWithName(String accountId, String uri, int contactId, String firstName, String lastName, String vCard,
			EAccountType buddyType);

	void declineAllBuddyRequests();

	void editBuddyName(String accountId, String uri, String displayName);

	IBuddy getBuddy(String buddyUri, String accountId);

	EBuddyFilterType getBuddyFilterType();

	int getBuddyRequestsCount();

	List<BuddyRequest> getBuddyRequestsList();

	List<BuddyRequest> getBuddyRequestsList(IBuddyRequest.EBuddyRequestType type);

	ContactFullInfo getContactFromXmppBuddy(XmppBuddy buddy);

	ArrayList<IBuddy> getListOfBuddies();

	ArrayList<IBuddy> getListOfBuddies(IBuddy.EBuddyType buddyType);

	ArrayList<IBuddy> getListOfOnlineBuddies();

	ArrayList<IBuddy> getListOfSubscribedBuddies();

	int getNewRequestsCount();

	int getNumberOfContactsWithPresence();

	ArrayList<XmppBuddy> getXmppBuddiesByPhoneNumber(String phoneNumber);

	XmppBuddy getXmppBuddyByPhoneNumber(String phoneNumber);

	void handleGenbandResponse(BuddyRequest buddyRequest, IBuddyRequest.EGenbandResponseType responseType);

	void handleXmppResponse(BuddyRequest buddyRequest, IBuddyRequest.EXmppResponseType responseType);

	void removeBuddy(String accountId, String buddyId);

	void removeRequestFromList(BuddyRequest buddyRequest);

	void setAllBuddyRequestsSeen();

	void setBuddyFilterType(EBuddyFilterType buddyFilterType);
}
