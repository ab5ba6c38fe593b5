/*
 * Keeps an in-memory buddy map keyed by "account|address" and a list of pending buddy requests. It
 * fills and updates them from XMPP and SIP IM manager callbacks, the local contacts database and
 * account, settings, billing and provisioning events. Queries such as online, subscribed or
 * phone-number lookups read the map, and some of them first prune SIP buddies whose address-book
 * contact has gone. Every change is pushed to IBuddyCtrlObserver listeners through notifyObserver.
 * The constructor attaches this object to every source, and shutDown detaches and nulls the shared
 * state, so no other method may run after shutDown.
 */
package com.lanvino.common.controller.contact.buddy;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.ContactsObserver;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactDataBase;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.protocols.IImManagerObserver;
import com.lanvino.common.controller.im.protocols.SIPImManager;
import com.lanvino.common.controller.im.protocols.XMPPImManager;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.common.util.genband.pwa.PresenceAuthorizationSopiClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BuddyController extends RCtrlBase<IBuddyCtrlObserver, IBuddyCtrlEvents> implements IAccountsCtrlObserver, IBillingCtrlObserver,
		IBuddyCtrlEvents, ContactsObserver.ContactsChangeListener, IImManagerObserver, IProvisioningCtrlObserver, ISettingsObserver
{
	/**
	 * Parent controller that supplies the accounts, contacts, settings, billing, provisioning, IM
	 * and Genband contact controllers used throughout.
	 */
	private IController mController;

	private XMPPImManager mXMPPImManager;
	private SIPImManager mSIPImManager;
	private IContactsCtrlEvents mContactsController;
	private IAccountsCtrlActions mAccountsController;
	/**
	 * Buddy map keyed by getBuddyKey(accountNickname, imAddress), holding both SipBuddy and
	 * XmppBuddy entries; every lookup, insert and removal must build the key the same way or
	 * entries will not match.
	 */
	private Hashtable<String, IBuddy> mBuddyList;
	/**
	 * Pending incoming buddy requests; duplicates are rejected by equals in addNewBuddyRequest,
	 * and each add or remove fires the request-count event.
	 */
	private List<BuddyRequest> mBuddyRequstsList;
	private Context mAppContext;
	/**
	 * Only stored and broadcast through setBuddyFilterType; no list query here filters by it.
	 */
	private EBuddyFilterType mBuddyFilterType;
	/**
	 * Listener registration on the native contacts provider; onContactsChange reloads SIP buddies,
	 * and onRCShuttingDown unregisters it.
	 */
	private ContactsObserver mContactsObserver;

	/**
	 * Registers with both IM managers and the four controller observables, then creates the map
	 * and request list before the optional DB load, because loadSipBuddiesFromDB writes into
	 * mBuddyList.
	 */
	public BuddyController(IController aController)
	{
		mController = aController;

		mAccountsController = mController.getAccountsCtrl().getEvents();
		mContactsController = mController.getContactsCtrl().getEvents();
		mXMPPImManager = XMPPImManager.getInstance();
		mXMPPImManager.attachObserver(this);

		mSIPImManager = SIPImManager.getInstance();
		mSIPImManager.attachObserver(this);

		mController.getBillingCtrl().getObservable().attachObserver(this);
		mController.getAccountsCtrl().getObservable().attachObserver(this);
		mController.getSettingsCtrl().getObservable().attachObserver(this);
		mController.getProvisioningCtrl().getObservable().attachObserver(this);
		mAppContext = aController.getContext();
		mContactsObserver = ContactsObserver.register(mAppContext);
		mContactsObserver.addContactsChangeListener(this);
		mBuddyFilterType = EBuddyFilterType.eAll;
		mBuddyList = new Hashtable<String, IBuddy>();
		mBuddyRequstsList = new ArrayList<BuddyRequest>();

		// SIP buddies are loaded from the contacts database only while the IM presence setting is
		// on; refreshBuddyStuff repeats this load when the setting is later switched on.
		if (mController.getSettingsCtrl().getEvents().getBool(ESetting.ImPresence))
		{
			loadSipBuddiesFromDB();
		}
	}

	/**
	 * Passes the accept or block answer for an incoming subscription straight to the XMPP manager
	 * and returns its result.
	 */
	public boolean AcknowledgeSubscriptionRequest(String accountId, String buddyId, String displayName, boolean accept)
	{
		return mXMPPImManager.AcknowledgeSubscriptionRequest(accountId, buddyId, displayName, accept);
	}

	/**
	 * Empties the request list without firing a count event; called only on provisioning logout.
	 */
	private void clearBuddyRequestsList()
	{
		Log.d("BuddyController", "Deleting buddy requests list!");
		mBuddyRequstsList.clear();
	}

	/**
	 * Approves every pending request. Iterating a copy is required because handleGenbandResponse
	 * and handleXmppResponse remove each request from mBuddyRequstsList, which would break a loop
	 * over the live list.
	 */
	@Override
	public void acceptAllBuddyRequests()
	{
		List<BuddyRequest> acceptList = new ArrayList<BuddyRequest>();
		acceptList.addAll(mBuddyRequstsList);
		for (BuddyRequest buddyRequest : acceptList)
		{
			if (buddyRequest.getType() == IBuddyRequest.EBuddyRequestType.Genband)
			{
				handleGenbandResponse(buddyRequest, IBuddyRequest.EGenbandResponseType.Approve);
				// Add presence enabled friends to the PAB
				List<GenbandContactDataObject> contacts = mController.getGenbandContactCtrl().getEvents()
						.getContactByAddress(buddyRequest.getUri(), buddyRequest.getAccountNickname());
				if (contacts == null || contacts.isEmpty())
				{
					GenbandContactDataObject contact = new GenbandContactDataObject();
					contact.setAccountId(buddyRequest.getAccountNickname());
					contact.setPrimaryContact(buddyRequest.getUri());
					String name = TextUtils.isEmpty(buddyRequest.getDisplayName()) ? buddyRequest.getUri() : buddyRequest.getDisplayName();
					contact.setName(name);
					contact.setType(GenbandContactDataObject.ContactType.ePab);
					contact.setBuddy(true);

					try
					{
						mController.getGenbandContactCtrl().getEvents().addAddressBookEntry(contact);
					}
					catch (GenbandException e)
					{
						Log.e("BuddyController", "Exception while adding friend to the PAB: " + buddyRequest.getUri());
						e.printStackTrace();
					}
				}
			}
			else if (buddyRequest.getType() == IBuddyRequest.EBuddyRequestType.Xmpp)
			{
				handleXmppResponse(buddyRequest, IBuddyRequest.EXmppResponseType.Accept);
			}
		}
	}

	/**
	 * Ignored completely while IM presence is off. A new request is flagged as new and triggers
	 * the count event; an equal request already in the list causes no change and no event.
	 */
	@Override
	public void addNewBuddyRequest(BuddyRequest buddyRequest)
	{
		Log.d("BuddyController", "Adding request to list: " + buddyRequest.getUri());

		boolean isImpsEnabled = mController.getSettingsCtrl().getEvents().getBool(ESetting.ImPresence);
		if (!isImpsEnabled)
		{
			Log.d("BuddyController", "Adding request to list - IMPS disabled, ignore");
			return;
		}

		if (!isRequestInList(buddyRequest))
		{
			buddyRequest.setIsNewRequest(true);
			mBuddyRequstsList.add(buddyRequest);
			fireOnBuddyRequestNumberChanged(getNewRequestsCount(), getBuddyRequestsCount());
		}

		for (BuddyRequest request : mBuddyRequstsList)
		{
			Log.i("BuddyController", " request a " + request);
		}
	}

	/**
	 * Splits a full name at spaces into first and last name, then delegates to the other overload.
	 * Example: "Anna Maria Lee" gives first "Anna" and last "Maria Lee" after trimming the
	 * trailing space; "Anna" alone gives first "Anna" and an empty last name.
	 */
	@Override
	public boolean addNewBuddyWithName(String accountId, String uri, int contactId, String fullName, String vCard, EAccountType buddyType)
	{
		Log.d("BuddyController", "addNewBuddy(" + accountId + ", " + uri + ", " + fullName + ", " + buddyType);

		String firstName = "";
		String lastName = "";

		if (!TextUtils.isEmpty(fullName) && fullName.contains(" "))
		{
			String[] names = fullName.split(" ");
			firstName = names[0];
			for (int i = 1; i < names.length; i++)
			{
				lastName += names[i] + " ";
			}
			lastName = lastName.trim();
		}
		else
		{
			firstName = fullName;
		}

		return addNewBuddyWithName(accountId, uri, contactId, firstName, lastName, vCard, buddyType);
	}

	/**
	 * Resolves the account and its domain, then subscribes through the XMPP or SIP manager
	 * depending on buddyType. Returns false, without firing, when no account nickname can be
	 * found, when an XMPP account is not connected, or when the subscribe call fails.
	 */
	@Override
	public boolean addNewBuddyWithName(String accountId, String uri, int contactId, String firstName, String lastName, String vCard,
			EAccountType buddyType)
	{
		String displayName = (firstName + " " + lastName).trim(); // trimmed in case the first name is missing
		String domain = "";

		// With no account given, getAccountFromImUri only matches accounts that already hold a
		// buddy under this URI, so a brand-new address without an account id is not resolved and
		// the add fails.
		if (TextUtils.isEmpty(accountId))
		{
			Account account = getAccountFromImUri(uri);
			if (account != null)
			{
				accountId = account.getNickname();
				domain = account.getDomain();
			}
		}
		else
		{
			Account account = mAccountsController.getAccount(accountId);
			if (account != null)
			{
				domain = account.getDomain();
			}
		}

		boolean success = false;

		if (!TextUtils.isEmpty(accountId))
		{
			if (buddyType == EAccountType.Xmpp)
			{
				if (!uri.contains("@"))
				{
					if (!TextUtils.isEmpty(domain))
					{
						uri = String.format("%s@%s", uri, domain);
					}
					else
					{
						Log.e("BuddyController", "Domain for: " + uri + "is NULL!");
					}
				}
				// XMPP buddies are not put into mBuddyList here; the map gains them when the XMPP
				// manager reports them through onItemAdded or onRemotePartyList.
				if (mXMPPImManager.isConnected(accountId))
				{
					if (TextUtils.isEmpty(displayName))
					{
						mXMPPImManager.Add(accountId, uri);
					}
					else
					{
						mXMPPImManager.Add(accountId, uri, displayName);
					}
					success = mXMPPImManager.Subscribe(accountId, uri, vCard);
				}
			}
			else if (buddyType == EAccountType.Sip)
			{
				// SIP buddies are added to the map locally only after the subscribe succeeds,
				// because no roster callback delivers them.
				success = mSIPImManager.Subscribe(accountId, uri);
				if (success)
				{
					String key = getBuddyKey(accountId, uri);
					SipBuddy newBuddy = new SipBuddy();
					newBuddy.setAccount(accountId);
					newBuddy.setContactId(contactId);
					newBuddy.setDisplayName(displayName);
					newBuddy.setImAddress(uri);

					Account account = mAccountsController.getAccount(accountId);

					// Without a known account the buddy is stored with no Presence object; later
					// presence callbacks create one on demand.
					if (null != account)
					{
						Presence presence = new Presence(uri, account);
						presence.setSubscription(true);
						presence.setNickname(displayName);

						ContactDataBase contact = mContactsController.getBaseContactById(contactId);
						if (contact != null)
						{
							presence.setImage(contact.getPhoto());

							ContactData details = mContactsController.getContactFullName(contact);
							if (details != null)
							{
								newBuddy.setFirstName(details.getFirstName());
								newBuddy.setLastName(details.getLastName());
							}
						}
						newBuddy.setPresence(presence);
					}

					mBuddyList.put(key, newBuddy);
				}
			}
		}

		if (success)
		{
			fireOnBuddyListUpdated();
		}

		return success;
	}

	/**
	 * Declines every pending request: Genband ones are banned and XMPP ones blocked. The copy is
	 * iterated for the same reason as in acceptAllBuddyRequests.
	 */
	@Override
	public void declineAllBuddyRequests()
	{
		List<BuddyRequest> declineList = new ArrayList<BuddyRequest>();
		declineList.addAll(mBuddyRequstsList);
		for (BuddyRequest buddyRequest : declineList)
		{
			if (buddyRequest.getType() == IBuddyRequest.EBuddyRequestType.Genband)
			{
				handleGenbandResponse(buddyRequest, IBuddyRequest.EGenbandResponseType.Decline);
			}
			else if (buddyRequest.getType() == IBuddyRequest.EBuddyRequestType.Xmpp)
			{
				handleXmppResponse(buddyRequest, IBuddyRequest.EXmppResponseType.Block);
			}
		}
	}

	/**
	 * Renames a buddy locally and, when the account's XMPP connection is up, re-adds it to the
	 * XMPP manager with the new name, or with no name if the new name is empty. The list-updated
	 * event fires even when the key is absent.
	 */
	@Override
	public void editBuddyName(String accountId, String uri, String displayName)
	{
		String key = getBuddyKey(accountId, uri);

		if (mBuddyList.containsKey(key))
		{
			IBuddy buddy = mBuddyList.get(key);
			buddy.setDisplayName(displayName);
			if (mXMPPImManager.isConnected(accountId))
			{
				if (TextUtils.isEmpty(displayName))
				{
					mXMPPImManager.Add(accountId, uri);
				}
				else
				{
					mXMPPImManager.Add(accountId, uri, displayName);
				}
			}
		}
		fireOnBuddyListUpdated();
	}

	/**
	 * An empty accountId is resolved from the URI's domain only for accounts that already hold
	 * this buddy; returns null when no entry matches the built key.
	 */
	@Override
	public IBuddy getBuddy(String buddyUri, String accountId)
	{
		if (TextUtils.isEmpty(accountId))
		{
			Account account = getAccountFromImUri(buddyUri);
			if (account != null)
			{
				accountId = account.getNickname();
			}
		}
		String buddyKey = getBuddyKey(accountId, buddyUri);
		return mBuddyList.containsKey(buddyKey) ? mBuddyList.get(buddyKey) : null;
	}

	@Override
	public EBuddyFilterType getBuddyFilterType()
	{
		return mBuddyFilterType;
	}

	public String getBuddyKey(String accountNickname, String buddyUri)
	{
		return String.format("%s|%s", accountNickname, buddyUri);
	}

	@Override
	public int getBuddyRequestsCount()
	{
		Log.d("BuddyController", "getBuddyRequestsCount() called : " + mBuddyRequstsList.size());
		return mBuddyRequstsList.size();
	}

	/**
	 * Returns the live list itself, so changes made by the caller alter this controller's state
	 * without firing any event.
	 */
	@Override
	public List<BuddyRequest> getBuddyRequestsList()
	{
		return mBuddyRequstsList;
	}

	@Override
	public List<BuddyRequest> getBuddyRequestsList(IBuddyRequest.EBuddyRequestType type)
	{
		Log.d("BuddyController", "getBuddyRequestsList() called for type: " + type.toString());
		List<BuddyRequest> outList = new ArrayList<BuddyRequest>();
		for (BuddyRequest buddy : mBuddyRequstsList)
		{
			if (buddy.getType() == type)
			{
				outList.add(buddy);
			}
		}
		return outList;
	}

	/**
	 * Builds a contact view of an XMPP buddy, marking its presence as subscribed. When a vCard
	 * exists its avatar replaces the presence image, and if that avatar is null no photo is set.
	 */
	@Override
	public ContactFullInfo getContactFromXmppBuddy(XmppBuddy buddy)
	{
		ContactFullInfo contactInfo = new ContactFullInfo();
		contactInfo.setBuddyContact(true);
		contactInfo.setDisplayName(buddy.getDisplayName());
		contactInfo.setFirstName(buddy.getFirstName());
		contactInfo.setLastName(buddy.getLastName());
		contactInfo.setPresence(buddy.getPresence());
		if (contactInfo.getPresence() != null)
		{
			contactInfo.getPresence().setSubscription(true);
		}
		Bitmap photo = null;
		if (buddy.getPresence() != null)
		{
			photo = buddy.getPresence().getImage();
		}
		if (buddy.getVCard() != null)
		{
			photo = buddy.getVCard().getAvatar();
		}
		if (photo != null)
		{
			contactInfo.setPhoto(photo);
		}
		return contactInfo;
	}

	@Override
	public IBuddyCtrlEvents getEvents()
	{
		return this;
	}

	/**
	 * Copies all buddies, drops SIP buddies whose contact is gone from both the copy and the map,
	 * refreshes names, then sorts by the user's contact sort order.
	 */
	@Override
	public ArrayList<IBuddy> getListOfBuddies()
	{
		ArrayList<IBuddy> buddyList = new ArrayList<IBuddy>(mBuddyList.values());
		syncWithNativeContactList(buddyList);
		sortBuddyList(buddyList);
		return buddyList;

	}

	@Override
	public ArrayList<IBuddy> getListOfBuddies(IBuddy.EBuddyType buddyType)
	{
		ArrayList<IBuddy> buddyList = new ArrayList<IBuddy>();
		for (IBuddy buddy : mBuddyList.values())
		{
			if (buddy.getBuddyType() == buddyType)
			{
				buddyList.add(buddy);
			}
		}
		sortBuddyList(buddyList);
		return buddyList;

	}

	/**
	 * Keeps only buddies with a presence that is neither offline nor unknown; buddies without a
	 * Presence object are left out.
	 */
	@Override
	public ArrayList<IBuddy> getListOfOnlineBuddies()
	{
		ArrayList<IBuddy> buddyList = new ArrayList<IBuddy>();
		for (IBuddy buddy : mBuddyList.values())
		{
			Presence presence = buddy.getPresence();
			if (presence != null)
			{
				if (!Presence.isOfflineOrUnknown(presence.getStatus()))
				{
					buddyList.add(buddy);
				}
			}
		}
		syncWithNativeContactList(buddyList);
		sortBuddyList(buddyList);
		return buddyList;
	}
	
	/**
	 * Keeps buddies whose presence is flagged subscribed; no contact sync is done on this path.
	 */
	@Override
	public ArrayList<IBuddy> getListOfSubscribedBuddies()
	{
		ArrayList<IBuddy> buddyList = new ArrayList<IBuddy>();
		for (IBuddy buddy : mBuddyList.values())
		{
			Presence presence = buddy.getPresence();
			if(presence!=null)
			{
				if(presence.isSubscribed())
				{
					buddyList.add(buddy);
				}
			}
		}
		sortBuddyList(buddyList);
		return buddyList;
	}

	/**
	 * Counts requests still flagged new; setAllBuddyRequestsSeen clears every flag.
	 */
	@Override
	public int getNewRequestsCount()
	{
		Log.d("BuddyController", "getNewRequestsCount() called");
		int count = 0;
		for (BuddyRequest request : mBuddyRequstsList)
		{
			count = request.isNewRequest() ? count + 1 : count;
		}
		return count;
	}

	/**
	 * Counts every map entry, whether or not it carries a Presence object.
	 */
	@Override
	public int getNumberOfContactsWithPresence()
	{
		return mBuddyList.keySet().size();
	}

	/**
	 * Searches a clone of the map so changes from callbacks do not disturb the loop. A buddy is
	 * added once per vCard phone entry equal to the number, so one buddy can appear more than
	 * once.
	 */
	@Override
	public ArrayList<XmppBuddy> getXmppBuddiesByPhoneNumber(String phoneNumber)
	{
		ArrayList<XmppBuddy> xmppBuddies = new ArrayList<XmppBuddy>();
		Hashtable<String, IBuddy> tempMap = (Hashtable<String, IBuddy>) mBuddyList.clone();

		if (!TextUtils.isEmpty(phoneNumber))
		{
			for (IBuddy buddy : tempMap.values())
			{
				if (buddy.getBuddyType().ordinal() == IBuddy.EBuddyType.XMPP.ordinal())
				{

					XmppBuddy tempBuddy = (XmppBuddy) buddy;

					if (tempBuddy.getVCard() != null)
					{
						for (VCard.PhoneNumberType pnt : tempBuddy.getVCard().getPhoneList())
						{
							if (phoneNumber.equals(pnt.number))
							{
								xmppBuddies.add(tempBuddy);
							}
						}
					}
				}
			}
		}
		return xmppBuddies;
	}

	/**
	 * Returns the first XMPP buddy whose vCard lists the exact number; the labelled break stops
	 * both loops at that match.
	 */
	@Override
	public XmppBuddy getXmppBuddyByPhoneNumber(String phoneNumber)
	{
		Hashtable<String, IBuddy> tempMap = (Hashtable<String, IBuddy>) mBuddyList.clone();
		XmppBuddy xmppBuddy = null;

		if (!TextUtils.isEmpty(phoneNumber))
		{
			search: for (IBuddy buddy : tempMap.values())
			{
				if (buddy.getBuddyType().ordinal() == IBuddy.EBuddyType.XMPP.ordinal())
				{
					XmppBuddy candidate = (XmppBuddy) buddy;
					if (candidate.getVCard() != null)
					{
						for (VCard.PhoneNumberType phone : candidate.getVCard().getPhoneList())
						{
							if (phoneNumber.equals(phone.number))
							{
								xmppBuddy = candidate;
								break search;
							}
						}
					}
				}
			}
		}

		// Hashtable.contains compares values, so a buddy found in the snapshot but removed from
		// the live map since then yields null.
		return (xmppBuddy == null || !mBuddyList.contains(xmppBuddy)) ? null : xmppBuddy;
	}

	/**
	 * Looks up the request's account and, on a background thread, sends the SOPI authorization
	 * call that matches the response type. Approve and ApproveAndAdd send the same authorized-user
	 * request. The request is removed at once without waiting for the network result, and a
	 * failure is only logged, so the request is not restored.
	 */
	@Override
	public void handleGenbandResponse(final BuddyRequest buddyRequest, final IBuddyRequest.EGenbandResponseType responseType)
	{

		Account account = mAccountsController.getAccount(buddyRequest.getAccountNickname());

		if (account == null)
		{
			Log.e("BuddyController", "Genband account not defined!");
		}
		else
		{

			// Credentials and server settings are read into finals on the calling thread so the
			// background job does not touch the Account object.
			final String username = account.getUserName() + "@" + account.getDomain();
			final String password = account.getPassword();
			final String server = account.getStr(EAccSetting.GenbandAccSopiServer);
			final String URI = buddyRequest.getUri();
			final String httpUserAgent = LocalString.getBrandedString(mController.getSettingsCtrl().getEvents()
					.getStr(ESetting.HttpUserAgent));
			final boolean ignoreSopiCertVerify = account.getBool(EAccSetting.GenbandAccIgnoreSopiCertVerify);

			Runnable rJob = new Runnable()
			{

				@Override
				public void run()
				{
					try
					{
						switch (responseType)
						{
							case Approve:
								PresenceAuthorizationSopiClient.addAuthorizedUserRequest(username, password, server, URI, httpUserAgent,
										ignoreSopiCertVerify);
								break;
							case ApproveAndAdd:
								PresenceAuthorizationSopiClient.addAuthorizedUserRequest(username, password, server, URI, httpUserAgent,
										ignoreSopiCertVerify);
								break;
							case Decline:
								PresenceAuthorizationSopiClient.addBannedUserRequest(username, password, server, URI, httpUserAgent,
										ignoreSopiCertVerify);
								break;
							case ShowOffline:
								PresenceAuthorizationSopiClient.addPoliteBlockedUserRequest(username, password, server, URI, httpUserAgent,
										ignoreSopiCertVerify);
								break;
							default:
								Log.d("BuddyController", "Unknown response type!");
						}
					}
					catch (GenbandException e)
					{
						Log.d("BuddyController", "Error executing SOPI request: " + e.getMessage());
					}
				}
			};
			new Thread(rJob).start();

			removeRequestFromList(buddyRequest);
		}
	}

	/**
	 * Accept uses the request's display name as nickname, overridden by an existing buddy's
	 * display name; Block rejects with no nickname; Ignore sends nothing. The request is removed
	 * from the list in every case.
	 */
	@Override
	public void handleXmppResponse(BuddyRequest buddyRequest, IBuddyRequest.EXmppResponseType responseType)
	{
		switch (responseType)
		{
			case Accept:
				String presenceNickname = null;
				if (!TextUtils.isEmpty(buddyRequest.getDisplayName()))
					presenceNickname = buddyRequest.getDisplayName();

				IBuddy buddy = getBuddy(buddyRequest.getUri(), buddyRequest.getAccountNickname());
				if (buddy != null)
					presenceNickname = buddy.getDisplayName();

				AcknowledgeSubscriptionRequest(buddyRequest.getAccountNickname(), buddyRequest.getUri(), presenceNickname, true);
				break;
			case Block:
				AcknowledgeSubscriptionRequest(buddyRequest.getAccountNickname(), buddyRequest.getUri(), null, false);
				break;

			case Ignore:
				break;
			default:
				Log.d("BuddyController", "Unknown response type!");
		}

		removeRequestFromList(buddyRequest);
	}

	private void fireOnBuddyFilterChanged()
	{
		notifyObserver(new INotificationAction<IBuddyCtrlObserver>()
		{
			@Override
			public void execute(IBuddyCtrlObserver observer)
			{
				observer.onBuddyFilterChanged(mBuddyFilterType);
			}
		});
	}

	private void fireOnBuddyListUpdated()
	{
		notifyObserver(new INotificationAction<IBuddyCtrlObserver>()
		{
			@Override
			public void execute(IBuddyCtrlObserver observer)
			{
				observer.onBuddyListUpdated();
			}
		});
	}

	private void fireOnBuddyPresenceChanged(final Presence aPresence)
	{
		notifyObserver(new INotificationAction<IBuddyCtrlObserver>()
		{
			@Override
			public void execute(IBuddyCtrlObserver observer)
			{
				observer.onBuddyPresenceChanged(aPresence);
			}
		});
	}

	private void fireOnBuddyRequestNumberChanged(final int newBuddyRequests, final int allBuddyRequests)
	{
		notifyObserver(new INotificationAction<IBuddyCtrlObserver>()
		{
			@Override
			public void execute(IBuddyCtrlObserver observer)
			{
				observer.onBuddyRequestNumberChanged(newBuddyRequests, allBuddyRequests);
			}
		});
	}

	/**
	 * Finds the account whose domain equals the address's domain and which already stores a buddy
	 * under that address; returns null when the address has no domain or no such buddy exists.
	 */
	private Account getAccountFromImUri(String imuri)
	{
		IImCtrlEvents.SplittedAddress sa = new IImCtrlEvents.SplittedAddress(imuri);
		if (sa.hasDomain())
		{
			String domain = sa.Domain;
			for (Account account : mAccountsController.getAccounts())
			{
				if (account.getDomain().equals(domain))
				{
					// potential match for account
					String key = getBuddyKey(account.getNickname(), imuri);
					if (mBuddyList.containsKey(key))
					{
						return account;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Picks the sort name: format 1 tries first then last name, any other value last then first;
	 * display name is the fallback and an empty string the last resort. Example: first "Ann", last
	 * empty, format 2 gives "Ann".
	 */
	private String getName4Compare(IBuddy buddy, int nameFormat)
	{
		String str = "";

		// 1 sorts by first name, anything else by last name
		if (nameFormat == 1)
		{
			str = buddy.getFirstName();
			if(TextUtils.isEmpty(str))
			{
				str = buddy.getLastName();
			}
		}
		else
		{
			str = buddy.getLastName();
			if(TextUtils.isEmpty(str))
			{
				str = buddy.getFirstName();
			}
		}

		if(TextUtils.isEmpty(str))
		{
			str = buddy.getDisplayName();
		}

		if (str == null)
		{
			str = "";
		}

		return str;
	}

	/**
	 * Compares with equals across the whole list; the result is true if any request matches.
	 */
	private boolean isRequestInList(BuddyRequest r)
	{
		boolean result = false;
		for (BuddyRequest request : mBuddyRequstsList)
		{
			result = request.equals(r) ? true : result;
		}
		return result;
	}
	
	/**
	 * Synchronized so overlapping reloads from the constructor, contact changes and the settings
	 * refresh do not interleave. Does nothing when there is no SIP account.
	 */
	private synchronized void loadSipBuddiesFromDB()
	{
		Log.d("BuddyController", "loadSipBuddiesFromDB()");
		IAccountsCtrlActions accounts = mController.getAccountsCtrl().getEvents();
		ArrayList<Account> sipAccounts = (ArrayList<Account>) accounts.getAccounts(EAccountType.Sip);
		if(sipAccounts!=null&&sipAccounts.size()>0)
		{
			ContactsDB cDB = new ContactsDB(Utils.getContext());
			for (Integer contactId : cDB.getAllContactsWithExtensions())
			{
				String address = cDB.getExtensionWithDomainForUser(contactId);
				if(!TextUtils.isEmpty(address))
				{
					ContactDataBase contact = mContactsController.getBaseContactById(contactId);
					if (contact != null)
					{
						Account tempAccount = null;
						String nickname = cDB.getAccountForUser(contactId);
						if(!TextUtils.isEmpty(nickname))
						{
							tempAccount = mAccountsController.getAccount(nickname);
						}
						if (tempAccount == null)
						{
							for (Account account : sipAccounts)
							{
								if (address.endsWith(account.getDomain()))
								{
									tempAccount = account;
									break;
								}
							}
	
						}
	
						if (tempAccount != null)
						{
							// potential match for account
							String key = getBuddyKey(tempAccount.getNickname(), address);
							ContactData details = mContactsController.getContactFullName(contact);
	
							boolean existingBuddy = false;
							SipBuddy buddy;
	
							// An existing SipBuddy is updated in place and keeps its Presence, so
							// live presence state survives a reload; any other entry under the key
							// is replaced by a new SipBuddy.
							if (mBuddyList.containsKey(key) && mBuddyList.get(key) instanceof SipBuddy)
							{
								buddy = (SipBuddy) mBuddyList.get(key);
								existingBuddy = true;
							}
							else
							{
								buddy = new SipBuddy();
								mBuddyList.put(key, buddy);
							}
	
							buddy.setContactId(contactId);
							buddy.setImAddress(address);
							buddy.setDisplayName(contact.getDisplayName());
							if(details!=null)
							{
								buddy.setFirstName(details.getFirstName());
								buddy.setLastName(details.getLastName());
							}
	
							buddy.setAccount(tempAccount.getNickname());
	
							// Only new buddies get a fresh Presence: with IM presence on the
							// account, it carries the contact's name and photo and becomes unknown
							// when the account is disabled; with IM presence off, its status is
							// set to unknown directly.
							if (!existingBuddy)
							{
								if (tempAccount.getIsIMPresence())
								{
									Presence presence = new Presence(address, tempAccount);
									presence.setNickname(contact.getDisplayName());
									presence.setImage(contact.getPhoto());
									
									if(!tempAccount.isEnabled())
									{
										presence.setStatus(Presence.EPresenceStatus.eUnknown);
									}
	
									buddy.setPresence(presence);
								}
								else
								{
									Presence presence = new Presence(address, tempAccount);
									presence.setNickname(contact.getDisplayName());
									presence.setStatus(Presence.EPresenceStatus.eUnknown);
									buddy.setPresence(presence);
								}
							}
						}
					}
				}
			}
			
			if(cDB != null)
			{
				try
				{
					cDB.close();
				}
				catch(Exception ex)
				{
					Log.e("BuddyController", "DB close failed "+ex);
				}
			}
		}
	}
	
	/**
	 * With immediateUpdate or a changed IM presence setting: when presence is off, every
	 * non-unknown presence becomes unknown with one event each and a single list event; when on,
	 * the map is cleared and only SIP buddies are reloaded, so XMPP entries return only through
	 * later roster callbacks.
	 */
	private void refreshBuddyStuff(Set<ESetting> settings, boolean immediateUpdate)
	{
		if (immediateUpdate || settings != null)
		{
			Log.d("BuddyController", "onSettingsChanged()");

			if (immediateUpdate || settings.contains(ESetting.ImPresence))
			{
				boolean imps = mController.getSettingsCtrl().getEvents().getBool(ESetting.ImPresence);
				if (!imps)
				{
					boolean needListUpdate = false;
					for (IBuddy buddy : mBuddyList.values())
					{
						Presence presence = buddy.getPresence();
						if (presence != null)
						{
							if (presence.getStatus().ordinal() != Presence.EPresenceStatus.eUnknown.ordinal())
							{
								presence.setStatus(Presence.EPresenceStatus.eUnknown);
								fireOnBuddyPresenceChanged(presence);
								needListUpdate = true;
							}
						}
					}

					if (needListUpdate)
					{
						fireOnBuddyListUpdated();
					}
				}
				else
				{
					mBuddyList.clear();
					loadSipBuddiesFromDB();
				}
			}
		}
	}

	/**
	 * For a SIP account only, sets every buddy of that account to unknown status with an empty
	 * note and notifies; the buddies stay in the map.
	 */
	private void removeAccountPresenceChange(Account account)
	{
		if (account.getType() == EAccountType.Sip)
		{
			boolean needListUpdate = false;
			for (IBuddy buddy : mBuddyList.values())
			{
				if (buddy.getAccount().equals(account.getNickname()))
				{
					Presence presence = buddy.getPresence();
					if (presence != null)
					{
						presence.setStatus(Presence.EPresenceStatus.eUnknown);
						presence.setPresenceNote("");
						fireOnBuddyPresenceChanged(presence);
						needListUpdate = true;
					}
				}
			}
			if (needListUpdate)
			{
				fireOnBuddyListUpdated();
			}
		}
	}

	/**
	 * Removes through the iterator to avoid a ConcurrentModificationException, and fires the count
	 * event even if nothing was removed.
	 */
	private void removeRequestsForDisconectedAccount(String accountId)
	{
		Iterator<BuddyRequest> it = mBuddyRequstsList.iterator();
		while (it.hasNext())
		{
			BuddyRequest request = it.next();
			if (request.getAccountNickname().equals(accountId))
			{
				it.remove();
			}
		}
		fireOnBuddyRequestNumberChanged(getNewRequestsCount(), getBuddyRequestsCount());

	}

	private void sortBuddyList(ArrayList<IBuddy> buddyList)
	{
		// The sort order is read once so every comparison in one sort uses the same setting.
		final int NameSortOrder = Utils.getContactSortOrder();

		Collections.sort(buddyList, new Comparator<IBuddy>()
		{
			@Override
			public int compare(IBuddy b1, IBuddy b2)
			{
				String name1 = getName4Compare(b1, NameSortOrder);
				String name2 = getName4Compare(b2, NameSortOrder);
				return name1.compareToIgnoreCase(name2);
			}
		});
	}

	/**
	 * Removes SIP buddies whose contact id no longer resolves from both the passed list and the
	 * map. For the others, the display name, presence nickname and first and last names are
	 * refreshed when the contact's display name differs from either stored name.
	 */
	private void syncWithNativeContactList(ArrayList<IBuddy> buddyList)
	{
		Iterator<IBuddy> listIterator = buddyList.iterator();

		while (listIterator.hasNext())
		{
			IBuddy buddy = listIterator.next();

			// if buddy type is sip check contact with ID. Contact maybe has been deleted from address book but buddy yet exist.
			if (buddy.getBuddyType().ordinal() == EAccountType.Sip.ordinal())
			{
				SipBuddy sipBuddy = (SipBuddy) buddy;
				ContactDataBase contact = mContactsController.getBaseContactById(sipBuddy.getContactId());
				if (contact == null)
				{
					listIterator.remove();
					String buddyKey = getBuddyKey(buddy.getAccount(), buddy.getImAddress());
					mBuddyList.remove(buddyKey);
				}
				else
				{
					String newDisplayName = contact.getDisplayName();
					if (!TextUtils.equals(sipBuddy.getDisplayName(), newDisplayName)
							|| (sipBuddy.getPresence() != null && !TextUtils.equals(sipBuddy.getPresence().getNickname(), newDisplayName)))
					{
						sipBuddy.setDisplayName(newDisplayName);
						if (sipBuddy.getPresence() != null)
						{
							sipBuddy.getPresence().setNickname(newDisplayName);
						}
						ContactData details = mContactsController.getContactFullName(contact);
						if (details != null)
						{
							sipBuddy.setFirstName(details.getFirstName());
							sipBuddy.setLastName(details.getLastName());
						}
					}
				}
			}
		}
	}

	/**
	 * Acts only when the account no longer exists, treating that as a deletion; changed or added
	 * accounts are ignored.
	 */
	@Override
	public void onAccountChangedDeletedOrAdded(Account account)
	{
		Account checkAccount = mAccountsController.getAccount(account.getNickname());
		if (checkAccount == null)
		{
			removeAccountPresenceChange(account);
		}
	}

	/**
	 * Any status other than Registered marks the account's SIP buddies unknown.
	 */
	@Override
	public void onAccountStatusChanged(Account account, EAccountStatus status, int errorCode, String errorText)
	{
		if (status != EAccountStatus.Registered)
		{
			removeAccountPresenceChange(account);
		}
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail allMessages)
	{
	}

	@Override
	public void onBillingNotificationPending()
	{
	}

	@Override
	public void onConnect(String aAccountId)
	{
	}

	/**
	 * Reloads SIP buddies from the database on every native contact change, whatever the IM
	 * presence setting.
	 */
	@Override
	public void onContactsChange()
	{
		loadSipBuddiesFromDB();
	}

	/**
	 * Rebuilds the map without the disconnected account's buddies instead of removing entries
	 * during iteration, then swaps in the new table and drops that account's pending requests.
	 */
	@Override
	public void onDisconnect(String accountId, int reason)
	{
		Hashtable<String, IBuddy> temporaryHashTable = new Hashtable<String, IBuddy>();

		for (IBuddy buddy : mBuddyList.values())
		{
			if (!buddy.getAccount().equals(accountId))
			{
				String key = getBuddyKey(buddy.getAccount(), buddy.getImAddress());
				temporaryHashTable.put(key, buddy);
			}
		}
		mBuddyList = temporaryHashTable;
		fireOnBuddyListUpdated();

		removeRequestsForDisconectedAccount(accountId);
	}

	@Override
	public void onError(String accountId, String remoteAddress, String domain, int status, BriaError error)
	{
	}

	@Override
	public void onGCParticipantStatusChanged(int aNumberOfParticipants, String aStatusMessage, String userURI, String reason)
	{
	}

	@Override
	public void onGCStatusUpdated()
	{
	}

	@Override
	public void onImArrived(String aLocalAddress, String aAccountNickname, String aRemoteAddress, String aRemoteName, Date aTime, String aBody,
			ImSession.ESessionType aMediaType, String aTextType, String aData, String aPortAndSslStatus)
	{
	}

	@Override
	public void onImErrorResponse(String aSessionId, int aResponseCode, String aRemoteAddress, String aMessageId)
	{
	}

	@Override
	public void onInviteArrived(String localAddress, String accountNickname, String remoteAddress, String remoteName, String displayName,
			Date userData, String groups, ImSession.ESessionType mediaType)
	{
	}

	/**
	 * Replaces any existing entry for the key with the reported XMPP buddy and notifies; a null
	 * buddy is only logged.
	 */
	@Override
	public void onItemAdded(String accountId, XmppBuddy buddy, String groupName, int groupIndex)
	{
		if (buddy != null)
		{
			String key = getBuddyKey(accountId, buddy.getImAddress());
			if (mBuddyList.containsKey(key))
			{
				mBuddyList.remove(key);
			}
			mBuddyList.put(key, buddy);
			fireOnBuddyListUpdated();
		}
		else
		{
			Log.d("BuddyController", "onItemAdded - XMPPBuddy is NULL");
		}
	}

	/**
	 * Buying or losing the IMPS feature forces a full refresh; any exception is only logged so the
	 * billing notifier is not interrupted.
	 */
	@Override
	public void onItemPurchasedStateChange(EBillingItem item, boolean aPurchased)
	{
		try
		{
			Log.v("BuddyController", "onItemPurchasedStateChange");

			if (item == EBillingItem.IMPSFeature)
			{
				Log.v("BuddyController", "IMPS");

				refreshBuddyStuff(null, true);
			}
		}
		catch (Exception e)
		{
			Log.v("BuddyController", "e: " + e);
		}
	}

	/**
	 * Removes the entry without firing a list-updated event.
	 */
	@Override
	public void onItemRemoved(String accountId, String remoteAddress)
	{

		String key = getBuddyKey(accountId, remoteAddress);
		if (mBuddyList.containsKey(key))
		{
			mBuddyList.remove(key);
		}
		else
		{
			Log.d("BuddyController", "onItemRemoved - " + remoteAddress + " NOT in buddy list!");
		}
	}

	/**
	 * Marks the buddy subscribed, creating a Presence on demand; addresses not in the map are only
	 * logged.
	 */
	@Override
	public void onItemSubscribed(String accountId, String remoteAddress)
	{

		String key = getBuddyKey(accountId, remoteAddress);
		if (mBuddyList.containsKey(key))
		{
			IBuddy buddy = mBuddyList.get(key);
			Presence presence = buddy.getPresence();
			if (presence == null)
			{
				Account account = mAccountsController.getAccount(accountId);
				presence = new Presence(remoteAddress, account);
			}
			presence.setSubscription(true);
			buddy.setPresence(presence);
			fireOnBuddyListUpdated();
		}
		else
		{
			Log.d("BuddyController", "onItemSubscribed - " + remoteAddress + " NOT in buddy list!");
		}
	}

	/**
	 * Updates the name and sets subscribed only when subscriptionState equals 8; every other value
	 * clears the flag.
	 */
	@Override
	public void onItemUpdated(String accountId, String remoteAddress, String displayName, String groupName, int subscriptionState)
	{
		String key = getBuddyKey(accountId, remoteAddress);
		if (mBuddyList.containsKey(key))
		{
			IBuddy buddy = mBuddyList.get(key);
			buddy.setDisplayName(displayName);
			boolean isSubscribed = subscriptionState == 8 ? true : false;
			Presence presence = buddy.getPresence();
			if (presence == null)
			{
				Account account = mAccountsController.getAccount(accountId);
				presence = new Presence(remoteAddress, account);
			}
			presence.setSubscription(isSubscribed);
			buddy.setPresence(presence);
			fireOnBuddyListUpdated();
		}
		else
		{
			Log.d("BuddyController", "onItemUpdated - " + remoteAddress + " NOT in buddy list!");
		}
	}

	@Override
	public void onPrimaryAccountChanged(Account account)
	{
	}

	@Override
	public void onProvisioningError(ProvisioningError error)
	{
	}

	/**
	 * Logging out of provisioning drops all pending requests, with no count event.
	 */
	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState aState)
	{
		if (aState == EProvisioningLoginState.LoggedOut)
		{
			clearBuddyRequestsList();
		}
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aController)
	{
		mContactsObserver.unregister();
	}

	/**
	 * Stores or replaces the roster entry under its key and notifies.
	 */
	@Override
	public void onRemotePartyList(String aAccountId, XmppBuddy aBuddy)
	{
		Log.d("BuddyController", "onRemotePartyList()");
		String key = getBuddyKey(aAccountId, aBuddy.getImAddress());

		if (mBuddyList.containsKey(key))
		{
			mBuddyList.remove(key);
		}

		mBuddyList.put(key, aBuddy);

		fireOnBuddyListUpdated();
	}

	/**
	 * Applies a presence update only to buddies already in the map. An offline status always
	 * clears the status message, and SIP buddies are marked subscribed since presence reaching
	 * them implies an active subscription.
	 */
	@Override
	public void onRemotePartyPresenceStatusChanged(String accountId, String remoteAddress, Presence.EPresenceStatus presenceStatus,
			String statusMessage, EAccountType accountType)
	{
		Log.i("BuddyController", "onRemotePartyPresenceStatusChanged - " + "accountId: " + accountId + ", remoteAddress:" + remoteAddress
				+ ", presenceStatus:" + presenceStatus + ", aStatusMessage:" + statusMessage + " accountType:" + accountType.toString());
		String key = getBuddyKey(accountId, remoteAddress);

		if (mBuddyList.containsKey(key))
		{
			IBuddy buddy = mBuddyList.get(key);
			Presence presence = buddy.getPresence();

			if (presenceStatus == Presence.EPresenceStatus.eOffline)
				statusMessage = null;

			if (presence != null)
			{
				presence.setStatus(presenceStatus);
				presence.setPresenceNote(statusMessage);
			}
			else
			{
				// A Presence created here is stored on the buddy below, so later updates change it
				// in place.
				Account account = mAccountsController.getAccount(accountId);
				presence = new Presence(remoteAddress, account);
				presence.setStatus(presenceStatus);
				presence.setPresenceNote(statusMessage);
			}

			if (buddy.getBuddyType() == IBuddy.EBuddyType.SIP)
			{
				presence.setSubscription(true);
			}

			buddy.setPresence(presence);

			fireOnBuddyPresenceChanged(presence);
		}
	}

	@Override
	public void onSelfPresenceStatusChanged(String accountId, Presence.EPresenceStatus selfPresenceStatus, String statusMessage, EAccountType accountType)
	{
	}

	@Override
	public void onSettingsChanged(final Set<ESetting> settings)
	{
		refreshBuddyStuff(settings, false);
	}

	/**
	 * Wraps an incoming XMPP subscription as a request with an empty display name and passes it to
	 * addNewBuddyRequest, which applies the presence setting and duplicate checks.
	 */
	@Override
	public void onSubscriptionRequest(String aAccountId, String aFrom, String aAlias)
	{

		if (Utils.isTabletApp())
		{
		}

		BuddyRequest newBuddy = new BuddyRequest(aFrom, "", aAccountId, IBuddyRequest.EBuddyRequestType.Xmpp, true);

		addNewBuddyRequest(newBuddy);
	}

	@Override
	public void onTypingMessage(String aAccountId, String aRemoteAddr, int aState, String aContentType)
	{
	}

	/**
	 * Stores the vCard on the buddy under the card's JID and copies a non-null avatar into its
	 * presence image; the list-updated event fires even when the JID is unknown.
	 */
	@Override
	public void onVCard(String aAccountId, VCard aCard)
	{
		String key = getBuddyKey(aAccountId, aCard.getJid());
		if (mBuddyList.containsKey(key))
		{
			XmppBuddy buddy = (XmppBuddy) mBuddyList.get(key);
			Bitmap img = aCard.getAvatar();
			if (img != null && buddy.getPresence() != null)
			{
				buddy.getPresence().setImage(img);
			}
			buddy.setVCard(aCard);
		}
		fireOnBuddyListUpdated();
	}

	@Override
	public void onVpnConnectionFailed(int code, String msg)
	{
	}

	/**
	 * Unsubscribes through the matching IM manager, removes the map entry, then gives each open IM
	 * session with that address and account a fresh Presence that keeps only the old nickname. The
	 * list event fires whether or not the buddy existed.
	 */
	@Override
	public void removeBuddy(String accountId, String buddyId)
	{
		if (TextUtils.isEmpty(accountId))
		{
			Account account = getAccountFromImUri(buddyId);
			if (account != null)
			{
				accountId = account.getNickname();
			}
		}
		String key = getBuddyKey(accountId, buddyId);
		if (mBuddyList.containsKey(key))
		{
			IBuddy buddy = mBuddyList.get(key);

			if (buddy.getBuddyType() == IBuddy.EBuddyType.XMPP)
			{
				mXMPPImManager.Unsubscribe(accountId, buddyId);
				mXMPPImManager.Remove(accountId, buddyId);// this removes it from roster!
			}
			else if (buddy.getBuddyType() == IBuddy.EBuddyType.SIP)
			{
				mSIPImManager.Unsubscribe(buddyId);
			}

			mBuddyList.remove(key);

			ArrayList<ImSession> imSessions = (ArrayList<ImSession>) (ArrayList) mController.getImCtrl().getEvents()
					.getAllSessions();
			for (ImSession session : imSessions)
			{
				if (session.getRemoteAddress().equals(buddyId) && session.getAccountId().equals(accountId))
				{
					Presence presence = new Presence(buddyId, mAccountsController.getAccount(accountId));
					presence.setNickname(session.getPresence().getNickname());
					session.setPresence(presence);
				}
			}
		}

		fireOnBuddyListUpdated();
	}

	/**
	 * Removes by equals and fires the count event only when a matching request existed.
	 */
	@Override
	public void removeRequestFromList(BuddyRequest buddyRequest)
	{
		Log.d("BuddyController", "Removing request from list: " + buddyRequest.getUri());
		if (isRequestInList(buddyRequest))
		{
			mBuddyRequstsList.remove(buddyRequest);
			fireOnBuddyRequestNumberChanged(getNewRequestsCount(), getBuddyRequestsCount());
		}

		for (BuddyRequest request : mBuddyRequstsList)
		{
			Log.i("BuddyController", " request r " + request);
		}
	}

	/**
	 * Clears every new flag and reports zero new requests along with the unchanged total.
	 */
	@Override
	public void setAllBuddyRequestsSeen()
	{
		Log.d("BuddyController", "getNewRequestsCount() called");
		for (BuddyRequest request : mBuddyRequstsList)
		{
			request.setIsNewRequest(false);
		}
		fireOnBuddyRequestNumberChanged(0, getBuddyRequestsCount());
	}

	@Override
	public void setBuddyFilterType(EBuddyFilterType buddyFilterType)
	{
		mBuddyFilterType = buddyFilterType;
		fireOnBuddyFilterChanged();
	}

	/**
	 * Detaches from all sources and destroys both IM manager singletons; nulling the fields means
	 * any later call into this controller fails.
	 */
	@Override
	public void shutDown() throws Throwable
	{
		Log.d("BuddyController", "shutdown()");
		mXMPPImManager.detachObserver(this);
		mSIPImManager.detachObserver(this);

		XMPPImManager.destroyInstance();
		SIPImManager.destroyInstance();

		mController.getAccountsCtrl().getObservable().detachObserver(this);
		mController.getSettingsCtrl().getObservable().detachObserver(this);
		mController.getBillingCtrl().getObservable().detachObserver(this);
		mController.getProvisioningCtrl().getObservable().detachObserver(this);

		mXMPPImManager = null;
		mSIPImManager = null;
		mBuddyList = null;
		mBuddyRequstsList = null;
	}

}
