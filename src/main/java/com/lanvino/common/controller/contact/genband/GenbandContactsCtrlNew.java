/*
 * Keeps the user's personal address book (held on a server) and the locally known buddies merged
 * into sorted friends lists, in an "all" and an "online" form with search-filtered copies, and
 * runs directory searches, notifying observers after each change. An address-book change event
 * starts one background load at a time. On the first load it seeds the cache mPabAllContactSync;
 * on later loads it compares the server list with the cache and produces lists of new, modified
 * and deleted contacts. A main-thread step then rebuilds or patches mPabAll, mFriendsAll and
 * mFriendsOnline. Add, modify and delete requests also run on their own threads and feed the same
 * patch routine, friendsContactListUpdated. Presence subscriptions are counted against each
 * account's maximum, and an account with a presence list URI has its subscription carried by that
 * list rather than by per-contact Subscribe calls.
 */
package com.lanvino.common.controller.contact.genband;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.protocols.SIPImManager;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.suainterface.IPresenceWatcherSubsObserver;
import com.lanvino.common.suainterface.ISopiAddrBookCtrlObserver;
import com.lanvino.common.suainterface.PresenceWatcherSubsClient;
import com.lanvino.common.suainterface.SopiAddrBookSubsClient;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.common.util.genband.adrbook.AddressBookSopiClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GenbandContactsCtrlNew extends RCtrlBase<IGenbandContactCtrlObserver, IGenbandContactCtrlEvents>
    implements IAccountsCtrlObserver, IBuddyCtrlObserver, IGenbandContactCtrlEvents, IPresenceCtrlObserver, IProvisioningCtrlObserver, ISettingsObserver, IPresenceWatcherSubsObserver, ISopiAddrBookCtrlObserver {

    static final String      LOG_TAG = "GenbandContactsCtrlNew";


    private IController                     mController;
    private Context                         mContext;
    private IAccountsCtrlActions            mAccountsCtrl;
    private ISettingsCtrlActions            mSettingsCtrl;
    /**
     * Read once in the constructor and kept current by onProvisioningLoginStateChanged;
     * onAccountStatusChanged resets the address-book state on registration only while this is
     * LoggedIn.
     */
    private EProvisioningLoginState         provisioningLoginState;
    private SIPImManager                    mSIPImManager;
    /**
     * Branded user agent read once at construction and passed to every AddressBookSopiClient call,
     * so later changes to the setting are not picked up here.
     */
    private String                          httpUserAgent;
    private IBuddyCtrlEvents                mBuddyCtrl;

    /**
     * Server-side copy of the address book, written by the loader thread and by the add, modify
     * and delete threads. A synchronized list does not lock its iterators, so every walk over it
     * holds the list's own monitor. UI lists never hold these objects directly: cloneList copies
     * them.
     */
    private List<GenbandContactDataObject>  mPabAllContactSync = Collections.synchronizedList(new ArrayList<GenbandContactDataObject>()); // this is the list to be cached only
    
    /**
     * Outputs of the comparison step in loadFriendContactData. They are filled on the loader
     * thread before it posts to the main thread, and read there by friendsContactListUpdated.
     */
    private List<GenbandContactDataObject>  mNewFriendsLoaded = new ArrayList<GenbandContactDataObject>();
    private List<GenbandContactDataObject>  mDeprecatedFriendsLoaded = new ArrayList<GenbandContactDataObject>();
    private List<GenbandContactDataObject>  mModifiedLoaded = new ArrayList<GenbandContactDataObject>();
    /**
     * Per-request results of the modify, add and delete threads. Each thread clears its list
     * first, and the main-thread callback locks the list while applying it.
     */
    private List<GenbandContactDataObject>  mModified = Collections.synchronizedList(new ArrayList<GenbandContactDataObject>());
    private List<GenbandContactDataObject>      mNewFriends = Collections.synchronizedList(new ArrayList<GenbandContactDataObject>());
    private List<GenbandContactDataObject>      mDeprecatedFriends = Collections.synchronizedList(new ArrayList<GenbandContactDataObject>());
    
    /**
     * May be null when getInstance fails, so every use below checks it first.
     */
    private PresenceWatcherSubsClient       mPresenceWatcherSubs;
    /**
     * Main-thread clones of the cached contacts; the PAB part of mFriendsAll, holding the same
     * objects.
     */
    private List<GenbandContactDataObject>  mPabAll;
    /**
     * Buddies from the buddy controller, kept separately so reloadBuddyList can later take exactly
     * this set back out of mFriendsAll and mFriendsOnline with removeAll.
     */
    private List<GenbandContactDataObject>  mLocalBuddiesAll;
    private List<GenbandContactDataObject>  mLocalBuddiesOnline;
    /**
     * Merged, sorted lists served to observers by index. friendContactListInitialised swaps in new
     * list objects, so do not keep references to these across a reload.
     */
    private List<GenbandContactDataObject>  mFriendsAll;
    private List<GenbandContactDataObject>  mFriendsOnline;
    /**
     * Current directory search results; replaced as a whole by searches rather than edited in
     * place.
     */
    private List<GenbandContactDataObject>  mDirectorySearchData = new ArrayList<GenbandContactDataObject>();
    private List<GenbandContactDataObject>  mFriendsSearchedAll;
    private List<GenbandContactDataObject>  mFriendsSearchedOnline;
    /**
     * Active friends filter; null or empty means no filter, and getList then serves the unfiltered
     * lists.
     */
    private String                          mFriendsSearchString;
    private String                          friendsSearchString = null;
    /**
     * Most recently requested directory search. Results and notifications from a background search
     * are applied only while this still equals the text that search ran for, so an older, slower
     * search is dropped.
     */
    private String                          mDirectorySearchString = null;
    private enum FirstLoadingFriendsStatusType {
        eUninitialised, eInProgress, eFinished
    };
    /**
     * Moves to eInProgress when the first loader thread starts and to eFinished when its results
     * are applied; account registration and cleanFriendList return it to eUninitialised.
     */
    private FirstLoadingFriendsStatusType   firstLoadingFriendsStatus = FirstLoadingFriendsStatusType.eUninitialised;
    /**
     * False means the next load replaces the cache wholesale and the main thread rebuilds every
     * list; true means loads are compared with the cache and applied as a patch. It is set to true
     * only on the main thread.
     */
    private boolean                         mPabFriendsInitialised = false;
    /**
     * Gate for onAddressBookChanged. It is refreshed from the primary account's
     * personal-address-book setting on login and on every settings change.
     */
    private boolean                         mFriendsEnabled = false;
    /**
     * Non-null while an address-book load is running. Change events that arrive in that time are
     * dropped, not queued. The field is cleared on the main thread only after the load's results
     * have been applied.
     */
    Thread                                  runningLoadingFriendsContactDataThread = null;
    /**
     * Static, so it is shared by every instance and account. initSubscription sets it when any
     * account has a presence list URI, and nothing in this class sets it back to false.
     */
    public static boolean                   PRESENCE_LIST_ENABLED = false;
    /**
     * Number of presence subscriptions in use. It changes only through takeSubscriptionSlot and
     * releaseSubscriptionSlot, though deleteAddressBookEntryService reads it directly.
     */
    private int                             presenceSubscriptionsCounter = 0;
    /**
     * Last failure text from a background operation, or null after a success;
     * getAndEraseErrorMessage hands it out once.
     */
    private String                          errorMessage = null;
    /**
     * True after unsubscribeFriendList, false again after subscribeFriendList.
     */
    private boolean                         mAllFriendsUnsubscribedInBackground = false;
    private boolean                         ignoreSopiCertVerify;
    /**
     * Set by the reload worker thread itself and cleared on the main thread just before the
     * results are swapped in; reloadBuddyList starts nothing while it is set.
     */
    private boolean                         mReloadBuddyListThreadrunning = false;

    /**
     * Registers this object as an observer of the accounts, presence, provisioning and buddy
     * controllers and of both subscription clients, then creates empty lists so that size and
     * index queries work before any load.
     */
    public GenbandContactsCtrlNew(IController c, Context ctx) {
        mController = c;
        mContext = ctx;
        mAccountsCtrl = mController.getAccountsCtrl().getEvents();
        mController.getAccountsCtrl().getObservable().attachObserver(this);

        mSettingsCtrl = mController.getSettingsCtrl().getEvents();
        mController.getPresenceCtrl().getObservable().attachObserver(this);
        
        // The current state is captured here because a registration event may arrive before any
        // login-state callback does.
        provisioningLoginState = mController.getProvisioningCtrl().getEvents().getLoginState();
        mController.getProvisioningCtrl().getObservable().attachObserver(this);
        mSIPImManager = SIPImManager.getInstance();
        httpUserAgent = LocalString.getBrandedString(mSettingsCtrl.getStr(ESetting.HttpUserAgent));
        mBuddyCtrl = mController.getBuddyCtrl().getEvents();
        mController.getBuddyCtrl().getObservable().attachObserver(this);
        // A missing client is only logged; this controller then receives no address-book change
        // events, so no friends load is ever started.
        SopiAddrBookSubsClient sopiAddrInstance = SopiAddrBookSubsClient.getInstance(mController.getAccountsCtrl());
        if (sopiAddrInstance != null)
            sopiAddrInstance.attachObserver(this);
        else
            Log.e(LOG_TAG,  "Failed to get instace of SopiAddrBookSubsClient");
        mPresenceWatcherSubs = PresenceWatcherSubsClient.getInstance(mController.getAccountsCtrl(), mBuddyCtrl);
        if(mPresenceWatcherSubs!=null)
            mPresenceWatcherSubs.attachObserver(this);
        else
            Log.e(LOG_TAG,  "Failed to get instace of PresenceWatcherSubsClient");
        // Allocated empty so that getList and getListSize never see null before the first load.
        mPabAll = new ArrayList<GenbandContactDataObject>();
        mLocalBuddiesAll = new ArrayList<GenbandContactDataObject>();
        mLocalBuddiesOnline = new ArrayList<GenbandContactDataObject>();
        mFriendsAll = new ArrayList<GenbandContactDataObject>();
        mFriendsOnline = new ArrayList<GenbandContactDataObject>();
        mFriendsSearchedAll = new ArrayList<GenbandContactDataObject>();
        mFriendsSearchedOnline = new ArrayList<GenbandContactDataObject>();
        mFriendsSearchString = "";
    }

    /**
     * Starts presence tracking for one buddy if a slot is free. Contacts that are already
     * subscribed, that have an unknown account or that are not buddies are left alone. Example:
     * with GenbandAccMaxSubscribers at 2 and two slots in use, takeSubscriptionSlot refuses, so
     * the contact stays unsubscribed and its presence is not touched.
     */
    private void initSubscription(final GenbandContactDataObject tmp) {
        if (tmp.isSubscribed()) {
            Log.d(LOG_TAG, "Already subscribed - " + tmp.getDisplayName());
            return;
        }

        Account account = null;
        try {
            account = getGenbandAccount(tmp.getAccountId());
            if (account == null) {
                return;
            }
        } catch (GenbandException e) {
            Log.w(LOG_TAG, e.getMessage());
            return;
        }
        // noPresenceList describes only this contact's account, while PRESENCE_LIST_ENABLED is
        // global and stays set once any account has turned it on.
        boolean noPresenceList = true;
        Log.w(LOG_TAG, "initSubscription - "+account.getStr(EAccSetting.GenbandPresenceListUri));
        if (account.getStr(EAccSetting.GenbandPresenceListUri) != null && !account.getStr(EAccSetting.GenbandPresenceListUri).trim().equals("")) {
        	noPresenceList = false;
        	PRESENCE_LIST_ENABLED =true;

        }
        // The isBuddy and isSubscribed tests come before takeSubscriptionSlot, so contacts that
        // will not be subscribed never use up a slot.
        if (tmp.isBuddy() && !tmp.isSubscribed() && takeSubscriptionSlot(account.getInt(EAccSetting.GenbandAccMaxSubscribers))) {
            try {   
                // The slot is taken before the attempt so the limit holds. It is returned below
                // only when Subscribe reports failure.
                // A fresh offline presence is built when no account has yet set
                // PRESENCE_LIST_ENABLED or the contact has none. With the flag set and a presence
                // already present, that presence is kept and the direct subscribe below still
                // runs.
                if (!PRESENCE_LIST_ENABLED || tmp.getPresence() == null) {
	                Presence presence = new Presence(tmp.getPrimaryContact(), account);
	                presence.setStatus(Presence.EPresenceStatus.eOffline);
	                presence.setNickname(tmp.getDisplayName());
	                presence.setSubscription(true);
	                tmp.setPresence(presence);
	            
	                // with a presence list the subscription is handled by the list
	                if(!noPresenceList){
	                    // The return keeps the slot taken above; endSubscription gives it back
	                    // later when the contact is unsubscribed.
	                    tmp.setSubscribed(true);
	                    return;
	                }
                }
                // A direct subscription runs when the account has no presence list URI, or when
                // PRESENCE_LIST_ENABLED is set and the contact already has a presence.
                if (mSIPImManager.Subscribe(account.getNickname(), tmp.getPrimaryContact())) {
                	tmp.setSubscribed(true);
              	 } else {
              		 // On failure the presence is dropped and the slot returned, so the next buddy
              		 // in line can still subscribe.
              		 tmp.setPresence(null);
	                 tmp.setSubscribed(false);
	                 releaseSubscriptionSlot();

	            }
            } catch (Exception e) {
                Log.w(LOG_TAG, e.getMessage());
            }
        }
    }
    /**
     * A null or empty nickname selects the primary account. The method never returns null: an
     * unknown nickname throws GenbandException instead.
     */
    private Account getGenbandAccount(String aAccountNickname) 
        throws GenbandException {
        Account account = null;
        if(TextUtils.isEmpty(aAccountNickname))
            account = mAccountsCtrl.getPrimaryAccount();
        else
            account = mAccountsCtrl.getAccount(aAccountNickname);
        if (account == null) {
            throw new GenbandException("That account does not exist.");
        }   
        return account;
    }

    /**
     * Takes one subscription slot if fewer than aMax are in use.
     */
    private synchronized boolean takeSubscriptionSlot(int aMax) {
        // Example: aMax 5 with 5 slots in use returns false and leaves the count unchanged; with 4
        // in use the count becomes 5 and the method returns true. Any aMax of zero or below
        // refuses every request.
        if (aMax <= presenceSubscriptionsCounter) {
            return false;
        }
        presenceSubscriptionsCounter++;
        return true;
    }

    /**
     * Has no lower bound, so each call must pair with an earlier successful takeSubscriptionSlot;
     * callers check isSubscribed before ending a subscription.
     */
    private synchronized void releaseSubscriptionSlot() {
        presenceSubscriptionsCounter--;
    }

    /**
     * Stops tracking one subscribed contact. Without a presence list, or when preservePresence is
     * false, the contact leaves mFriendsOnline and loses its presence. The slot is always
     * released. A per-contact Unsubscribe is sent only without a presence list, because list
     * subscriptions are stopped as a whole in unsubscribeFriendList.
     */
    private void endSubscription(GenbandContactDataObject tmp, boolean preservePresence) {
        Account account = null;
        try {
            // If the account lookup fails, the account stays null and is treated as having no
            // presence list, so the contact is unsubscribed directly.
            account = getGenbandAccount(tmp.getAccountId());
        } catch (GenbandException e) {
            Log.w(LOG_TAG, e.getMessage());           
        }
        boolean noPresenceList = true;
        if (account != null && account.getStr(EAccSetting.GenbandPresenceListUri) != null && !account.getStr(EAccSetting.GenbandPresenceListUri).trim().equals("")) {
        	noPresenceList = false;
        }
        
        Log.w(LOG_TAG, "endSubscription - "+noPresenceList);
        if (noPresenceList || !preservePresence) { 
	        // On this path the contact must carry a presence, since its status is read without a
	        // null check.
	        if (!tmp.getPresence().isStatusOffline()) {
	            mFriendsOnline.remove(tmp);
	        }
	    	
	    	tmp.setPresence(null);
        }
        // The slot is released whether or not the Unsubscribe call below succeeds.
        releaseSubscriptionSlot();
        tmp.setSubscribed(false);
        if (noPresenceList && mSIPImManager.Unsubscribe(tmp.getPrimaryContact())) {
        	Log.d(LOG_TAG, "Unsubscribed : "+tmp.getPrimaryContact());
        }
    }

    /**
     * Appends, and never clears, every buddy that belongs to the given account, converted
     * according to the account type. Callers must pass empty or freshly cleared lists. Buddies
     * that belong to other accounts are skipped by comparing the buddy's account name with the
     * account nickname.
     */
    private void reloadBuddyList(final Account account, final List<GenbandContactDataObject> buddies, List<GenbandContactDataObject> onlineBuddies) {
    	Log.d(LOG_TAG, "reloadBuddyList enteres...");
        GenbandContactDataObject obj = null;
        List<IBuddy> listOfBuddies = mBuddyCtrl.getListOfBuddies();
        for (IBuddy buddy : listOfBuddies) {
        	if (buddy.getAccount().equals(account.getNickname())) {//check if the buddy not connected to the different account
        		obj = null;
        		if (account.getType() == EAccountType.Sip)
		            obj = GenbandContactDataConversion.getDataObject((SipBuddy)buddy);
		        else if (account.getType() == EAccountType.Xmpp)
		            obj = GenbandContactDataConversion.getDataObject((XmppBuddy)buddy);

		        // Every matching buddy goes into buddies; only those with a non-null presence that
		        // is not offline also go into onlineBuddies.
		        buddies.add(obj);

		        if (obj.getPresence() == null || obj.getPresence().isStatusOffline()) {
		            continue;
		        }
		        onlineBuddies.add(obj);
        	}
        }
    }
    
    /**
     * Selects one of four lists. friendsOnly, or an empty filter, selects the unfiltered lists.
     * Example: with the filter "an", friendsOnly false and isPresenceListAll true, the result is
     * mFriendsSearchedAll; the same call with friendsOnly true returns mFriendsAll.
     */
    private List<GenbandContactDataObject> getList(boolean isPresenceListAll, boolean friendsOnly){
    	List<GenbandContactDataObject> list = null;
    	if ((friendsOnly || mFriendsSearchString == null || mFriendsSearchString.equals(""))) {
            if (isPresenceListAll) {
                list = mFriendsAll;
            } else {
                list = mFriendsOnline;
            }
        } else {
            if (isPresenceListAll) {
                list = mFriendsSearchedAll;
            } else {
                list = mFriendsSearchedOnline;
            }
        }	
    	return list;
    }
    
	/**
	 * Acts only for the primary account. When a SIP primary account registers while logged in, the
	 * cache and the loaded flags are reset so that the next address-book event loads from scratch;
	 * the visible lists stay as they are until that load finishes. When the account is disabled or
	 * unregistered, its subscriptions are ended and every list is cleared.
	 */
	@Override
	public void onAccountStatusChanged(Account aAccount, EAccountStatus aStatus, int aError, String aMsg) {
        try {
            if (mAccountsCtrl.isPrimaryAccount(aAccount) == true) {
                if (aStatus == EAccountStatus.Registered && provisioningLoginState == EProvisioningLoginState.LoggedIn) {
                    if(aAccount.getType() == EAccountType.Sip) {
                        Log.d(LOG_TAG, "Account registered!");
                        synchronized (mPabAllContactSync) {
                            mPabAllContactSync.clear();
                        }
                        mPabFriendsInitialised = false;
                        this.firstLoadingFriendsStatus = FirstLoadingFriendsStatusType.eUninitialised;
                        ignoreSopiCertVerify = aAccount.getBool(EAccSetting.GenbandAccIgnoreSopiCertVerify);
                    }
                }
                else if (aStatus == EAccountStatus.Disabled || aStatus == EAccountStatus.Unregistered) {
                    // Subscriptions are ended before cleanFriendList empties mFriendsAll, because
                    // the unsubscribe walk iterates that list and clearing does not release slots.
                    unsubscribeFromFriendList(aAccount);
                    cleanFriendList();
                }
            }
        } catch (Exception e) {
            // Any exception in this handler is logged and swallowed, so it never reaches the
            // accounts controller.
            Log.e(LOG_TAG, e.getMessage());
        }
	}

	@Override
	public void onAccountChangedDeletedOrAdded(Account aAccount) {
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail aVoiceMail) {
	}

	@Override
	public void onBuddyRequestNumberChanged(int aNewIncomingRequests,
			int aNewPendingRequests) {
	}

	@Override
	public void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType aType) {
	}

	/**
	 * Tracks presence for local buddies only; cached PAB contacts are updated through
	 * onPresenceStatusChanged instead. Offline removes the matching buddy from both online lists.
	 * Online adds a known buddy to them, or builds an unknown buddy from the buddy controller and
	 * adds it to all four lists. Observers are notified only when a list changed.
	 */
	@Override
	public void onBuddyPresenceChanged(Presence aPresence) {
	    boolean modified = false;
		boolean found = false;
        Log.d(LOG_TAG, "onBuddyPresenceChanged status: address:" + aPresence.getAddress() + " status:" + aPresence.getStatus().toString());
        if (aPresence.isStatusOffline()) {

            for (GenbandContactDataObject gc : mLocalBuddiesOnline) {
                if (gc.getPrimaryContact() != null && gc.getPrimaryContact().equals(aPresence.getAddress())) {
                    // The break right after removing matters: continuing a for-each loop over the
                    // list it has just changed would throw ConcurrentModificationException.
                    mLocalBuddiesOnline.remove(gc);
                    mFriendsOnline.remove(gc);
                    found = true;
                    modified = true;
                    break;
                }
            }
        }
        else {
            // Already listed as online: nothing changes and no notification is sent.
            for (GenbandContactDataObject gc : mLocalBuddiesOnline) {
                if (gc.getPrimaryContact() != null && gc.getPrimaryContact().equals(aPresence.getAddress())) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                for (GenbandContactDataObject gc : mLocalBuddiesAll) {
                    if (gc.getPrimaryContact() != null && gc.getPrimaryContact().equals(aPresence.getAddress())) {
                        mLocalBuddiesOnline.add(gc);
                        mFriendsOnline.add(gc);
                        found = true;
                        // Re-sorting keeps mFriendsOnline in the sorted order that index-based
                        // access relies on.
                        Collections.sort(mFriendsOnline);
                        modified = true;
                        break;
                    }
                }
            }
            if (!found) {
                // buddy not known locally yet - build it from the buddy controller
                IBuddy buddy = mBuddyCtrl.getBuddy(aPresence.getAddress(), aPresence.getAccountId());
                // If the buddy controller does not know the address either, the event is ignored.
                if (buddy == null) {
                    return;
                }
                GenbandContactDataObject gc = null;
                // The account type decides which conversion applies to the buddy object.
                if (mAccountsCtrl.getAccount(aPresence.getAccountId()).getType() == EAccountType.Sip) {
                    gc = GenbandContactDataConversion.getDataObject((SipBuddy)buddy);
                } else if (mAccountsCtrl.getAccount(aPresence.getAccountId()).getType() == EAccountType.Xmpp) {
                    gc = GenbandContactDataConversion.getDataObject((XmppBuddy)buddy);                 
                }
                 
                mLocalBuddiesOnline.add(gc);
                mFriendsOnline.add(gc);
                mFriendsAll.add(gc);
                mLocalBuddiesAll.add(gc);

                Collections.sort(mFriendsOnline);
                Collections.sort(mFriendsAll);
                modified = true;
            }
        }
        if (modified)
            fireOnFriendsContactListUpdated();
	}

	@Override
	public void onPrimaryAccountChanged(Account account) {
	}

    @Override
    public void onVpnConnectionFailed(int aStatusCode, String aReason) {
	}

	/**
	 * Only the LoggedIn state refreshes mFriendsEnabled; other states leave it as it was. A
	 * missing primary account only prints a stack trace.
	 */
	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState aState) {
	    this.provisioningLoginState = aState;
	    
        if (provisioningLoginState == EProvisioningLoginState.LoggedIn ) {
            try {
                mFriendsEnabled = getGenbandAccount(null).getBool(EAccSetting.GenbandAccEnablePersonalAddressBook);
            } catch (GenbandException e) {
                e.printStackTrace();
            }
        }
	}

	@Override
	public void onProvisioningError(ProvisioningError aError) {
	}

	/**
	 * Ignores which settings changed and re-reads both address-book flags from the primary
	 * account. If the address book is now disabled, its subscriptions end and every list is
	 * cleared. Observers are notified in every case.
	 */
	@Override
	public void onSettingsChanged(final Set<ESetting> aChangedValues) {
        try {
            Account account = getGenbandAccount(null);
            mFriendsEnabled = account.getBool(EAccSetting.GenbandAccEnablePersonalAddressBook);
            ignoreSopiCertVerify = account.getBool(EAccSetting.GenbandAccIgnoreSopiCertVerify);
        } catch (GenbandException e) {
            e.printStackTrace();
        }
        
        if (mFriendsEnabled == false) {
            // This must run before cleanFriendList, which empties the mPabAll list that this
            // unsubscribe walks over.
            unsubscribePabFromFriendList();
            cleanFriendList();
        }
        
        fireOnFriendsContactListUpdated();
	}

	@Override
	public void onBuddyListUpdated() {
	    reloadBuddyList();
	}

    @Override
    public void setFriendsSearchString(String aNewPattern) {
        mFriendsSearchString = aNewPattern;
        updateFriendsSearched();
    }
    
    private void cleanFriendSearchData(){
    	mFriendsSearchedAll.clear();
        mFriendsSearchedOnline.clear();
    }
    
    @Override
    public void cleanFriendList() {
        mFriendsAll.clear();
        mFriendsOnline.clear();
        mFriendsSearchString = "";
        mFriendsSearchedAll.clear();
        mFriendsSearchedOnline.clear();
        mLocalBuddiesOnline.clear();
        mLocalBuddiesAll.clear();
        
        // The PAB contacts are removed from the buddy controller before mPabAll is cleared, since
        // this loop needs its contents.
        for (GenbandContactDataObject obj : mPabAll) {
            mBuddyCtrl.removeBuddy(obj.getAccountId(), obj.getPrimaryContact());
        }
        mPabAll.clear();
        synchronized (mPabAllContactSync) {
            mPabAllContactSync.clear();
        }
        
        mPabFriendsInitialised = false;
        firstLoadingFriendsStatus = FirstLoadingFriendsStatusType.eUninitialised;        
        fireOnFriendsContactListUpdated();
    }

    @Override
    public int getListSize(boolean isPresenceListAll, boolean friendsOnly) throws GenbandException {
    	return getList(isPresenceListAll,friendsOnly).size();
    }

    @Override
    public List<GenbandContactDataObject> getContactByAddress(String aContactAddress, String aAccountName) {
        if (mFriendsAll == null) {
            return null;
        }
        List<GenbandContactDataObject> list = new ArrayList<GenbandContactDataObject>();
        Iterator<GenbandContactDataObject> itr = mFriendsAll.iterator();
        while (itr.hasNext()) {

            GenbandContactDataObject obj = itr.next();
            if (obj.getPrimaryContact().equals(aContactAddress) && obj.getAccountId().equals(aAccountName)) {
                list.add(obj);
            }
        }                   
        
        return list;
    }

    @Override
    public GenbandContactDataObject getContact(String aContactName, String aAccountName) {
        GenbandContactDataObject obj = null;
        int found = 0;
        if (mFriendsAll == null || mFriendsAll.isEmpty()) {
            return null;
        } else {
            for (int i=0; i< mFriendsAll.size() && found == 0; i++) {
                obj = mFriendsAll.get(i);
                if (obj.getName() == null) {
                    continue;
                }
                if (obj.getName().equals(aContactName) && aAccountName != null) {
                    if (obj.getAccountId().equals(aAccountName)) {
                        found = 1;
                    } 
                }
            }
            // Without this reset, obj would still hold the last element inspected, and a miss
            // would return an unrelated contact.
            if (found == 0) {
                obj = null;
            }
        }
        return obj;
    }

    /**
     * Same search as getContact, but over the cache while holding its lock. It returns the cached
     * object itself, so callers edit the cache directly.
     */
    private GenbandContactDataObject getPabContact(String aContactName, String aAccountName) {
        GenbandContactDataObject obj = null;
        int found = 0;
        if (mPabAllContactSync == null || mPabAllContactSync.isEmpty()) {
            return null;
        } else {
            synchronized (mPabAllContactSync) {
                for (int i=0; i< mPabAllContactSync.size() && found == 0; i++) {
                    obj = mPabAllContactSync.get(i);
                    if (obj.getName() == null) {
                        continue;
                    }
                    if (obj.getName().equals(aContactName)  && aAccountName != null) {
                        if (obj.getAccountId().equals(aAccountName)) {
                            found = 1;
                        } 
                    }
                }
            } // synchronized
            if (found == 0) {
                obj = null;
            }
        }
        return obj;
    }
    
    /**
     * Collects, under the cache lock, every cached contact with a matching primary contact and
     * account. The returned list is new, but its elements are the cache's own objects.
     */
    private List<GenbandContactDataObject> getPabContactByAddress(String aContactAddress, String aAccountName) {
        if (mPabAllContactSync == null) {
            return null;
        }
        List<GenbandContactDataObject> list = new ArrayList<GenbandContactDataObject>();
        synchronized (mPabAllContactSync) {
            Iterator<GenbandContactDataObject> itr = mPabAllContactSync.iterator();
            while (itr.hasNext()) {

                GenbandContactDataObject obj = itr.next();
                if (obj.getPrimaryContact().equals(aContactAddress) && obj.getAccountId().equals(aAccountName)) {
                    list.add(obj);
                }
            }    
        } // synchonized
        
        return list;
    }
    
    @Override
    public List<GenbandContactDataObject> getContactByAddressAndPhone(String aContactAddress, String aAccountName) {
        if (mFriendsAll == null || aContactAddress == null) {
            return null;
        }
        List<GenbandContactDataObject> list = new ArrayList<GenbandContactDataObject>();
        Iterator<GenbandContactDataObject> itr = mFriendsAll.iterator();
        while (itr.hasNext()) {

            GenbandContactDataObject obj = itr.next();
            if (obj.getAccountId().equals(aAccountName)) {            	
	            String primary = obj.getPrimaryContact();
	            String busPhone = obj.getBusinessPhoneNumber();
	            String fax = obj.getFax();
	            String homePhone = obj.getHomePhoneNumber();
	            String mobile = obj.getMobile();
	            if ((aContactAddress.equals(primary) || aContactAddress.equals(busPhone) || 
	                aContactAddress.equals(fax) || aContactAddress.equals(homePhone) || aContactAddress.equals(mobile))) {
	                list.add(obj);
	            }
            }
        }                  
        return list;
    }
    
    /**
     * Case-insensitive substring test on first name, last name and name. Example: the filter "an"
     * matches a last name "Brand". It requires mFriendsSearchString to be non-null, which
     * updateFriendsSearched checks first.
     */
    private boolean isMatchingSearchedFilter(GenbandContactDataObject obj) {
        String firstName = obj.getFirstName();
        String lastName = obj.getLastName();
        String name = obj.getName();
        
        return 
          (firstName != null && firstName.toLowerCase().contains(mFriendsSearchString.toLowerCase()) || 
           (lastName != null && lastName.toLowerCase().contains(mFriendsSearchString.toLowerCase())) ||
             (name != null && name.toLowerCase().contains(mFriendsSearchString.toLowerCase())));
    }
    
    /**
     * Rebuilds both filtered lists from mFriendsAll. mFriendsAll is sorted, so the results keep
     * that order. With no filter set, both lists are simply left empty.
     */
    private void updateFriendsSearched(){  
        cleanFriendSearchData();
        if (mFriendsSearchString != null && !mFriendsSearchString.equals("")) {
            Iterator<GenbandContactDataObject> itr = mFriendsAll.iterator();
           
            while (itr.hasNext()) {
                GenbandContactDataObject obj = itr.next();
                if (isMatchingSearchedFilter(obj)) {
                	mFriendsSearchedAll.add(obj);
                    if (obj.getPresence() == null || obj.getPresence().isStatusOffline()) {
                        continue;
                    }
                    mFriendsSearchedOnline.add(obj);
                }
            }
        }
    }
    
    @Override
    public GenbandContactDataObject getContactItem(int aPosition, boolean friendsAll, boolean friendsOnly) throws GenbandException {
        // An index past the end of the selected list throws IndexOutOfBoundsException; callers
        // size their index with getListSize using the same two flags.
        return getList(friendsAll, friendsOnly).get(aPosition);
    }

    private void fireOnFriendsContactListUpdated() {
        // Each observer attached through RCtrlBase receives onFriendsContactListUpdated.
        notifyObserver(new INotificationAction<IGenbandContactCtrlObserver>() {
            @Override
            public void execute(IGenbandContactCtrlObserver aObserver) {
                aObserver.onFriendsContactListUpdated();
                
            }
        });
    }
    
    private void fireOnDirectoryContactListUpdated() {
        notifyObserver(new INotificationAction<IGenbandContactCtrlObserver>() {
            @Override
            public void execute(IGenbandContactCtrlObserver aObserver) {
                aObserver.onDirectoryContactListUpdated();

            }
        });
    }

    @Override
    public void onSubscriptionStartResult(int aResult) {
    }

    @Override
    public void onSubscriptionStopResult(int aResult) {
    }

    /**
     * Applies a presence status to every cached PAB buddy with this address and account, changing
     * the cache's Presence objects in place. Contacts without a presence are skipped, and no
     * presence is created for them. The changed contacts are then passed as modified to
     * friendsContactListUpdated, which copies them into the mPabAll entries with the same names
     * and moves those entries into or out of mFriendsOnline.
     */
    @Override
    public void onPresenceStatusChanged(final Account aAccount, final String aRemoteAddress,
        Presence.EPresenceStatus aNewPresenceStatus, final String aNewPresenceStatusText)
    {
        final List<GenbandContactDataObject> changed = new ArrayList<>();
        
        Log.d(LOG_TAG, "onPresenceStatusChanged entered. aRemoteAddress is " + aRemoteAddress + ". aNewPresenceStatus is " + aNewPresenceStatus);
        if (aAccount == null) {
            return;
        }
        List<GenbandContactDataObject> dataObjects = getPabContactByAddress(aRemoteAddress, aAccount.getNickname());
        for (GenbandContactDataObject dataObject : dataObjects) {
            if (dataObject != null && dataObject.isBuddy()) {
                Presence presence = null;
                if (dataObject.isBuddy()) {
                    presence = dataObject.getPresence();
                    if (presence != null) {
                        Log.d(LOG_TAG, "dataObject presence is " + presence.getStatus().toString());
                        // Contacts already at the new status are not counted, so a repeated event
                        // produces no update or notification.
                        if (!presence.getStatus().equals(aNewPresenceStatus)) {
                            presence.setStatus(aNewPresenceStatus);
                            changed.add(dataObject);
                        }
                    } else {
                        Log.d(LOG_TAG, "dataObject  is not Buddy or its presence status is null!");
                    }
                }
            }
        }
        
        Log.d(LOG_TAG, "onPresenceStatusChanged finished. Modified " + changed.size() + " elements!");
        if (!changed.isEmpty()) {
            friendsContactListUpdated(null, changed, null);
            fireOnFriendsContactListUpdated();
        }
	}

    @Override
    public void onPresenceWatcherListChanged(int aPresenceWatcherListSize, String aEvent) {
    }

    public int removeNonPabContactsByAddress(String aContactAddress, String aAccountNickname) throws GenbandException {
        // Returns 0 and leaves every list as it is.
        return 0;
    }

	@Override
	public void onRCShuttingDown(final IRealCtrlBase<? extends IRealCtrlObserver, ?> aShuttingDownCtrlBase) {
		// Detaches only from the presence controller; the other registrations made in the
		// constructor stay in place.
		mController.getPresenceCtrl().getObservable().detachObserver(this);
	}

	@Override
	public void subscribeFriendList() {
		if (mFriendsAll == null || mFriendsAll.size() < 1) {
			return;
		}
		Iterator<GenbandContactDataObject> itr = mFriendsAll.iterator();
        
        while (itr.hasNext()) {
        	GenbandContactDataObject obj = itr.next();
        	if (obj.isBuddy() && !obj.isSubscribed()) {
        		initSubscription(obj);
            }
        }
        // Cleared after the per-contact subscriptions so that
        // getAllFriendsUnsubscribedInBackground reports the foreground state again.
        mAllFriendsUnsubscribedInBackground = false;
        List<Account> genbandAccounts = mAccountsCtrl.getAccountsWithEnabledPWA();
        for (Account account:genbandAccounts) {
            if (mPresenceWatcherSubs != null)
                mPresenceWatcherSubs.initPresenceWatcherSubscription(account.getNickname(), account.getUserName(), account.getDomain());
        }   
    }
	
	@Override
	public void unsubscribeFriendList(final boolean preservePresence) {

		if (mFriendsAll == null || mFriendsAll.size() < 1) {
			return;
		}
		Iterator<GenbandContactDataObject> itr = mFriendsAll.iterator();
        boolean presenceSLEnabled = false;
        while (itr.hasNext()) {
        	GenbandContactDataObject obj = itr.next();
        	// Accounts are looked up only until the first one with a presence list URI is found;
        	// after that the lookup is skipped for the remaining contacts.
        	if (!presenceSLEnabled) {
                Account account = null;
                try {
                    account = getGenbandAccount(obj.getAccountId());
                } catch (GenbandException e) {
                    Log.w(LOG_TAG, e.getMessage());           
                }
                if (account != null && account.getStr(EAccSetting.GenbandPresenceListUri) != null && !account.getStr(EAccSetting.GenbandPresenceListUri).trim().equals("")) {
                	presenceSLEnabled = true;
                }
        	}
        	if (obj.isSubscribed()) {
        		this.endSubscription(obj, preservePresence);
        	}
        }

        mAllFriendsUnsubscribedInBackground = true;
        if (presenceSLEnabled) {
            // The list subscription is stopped once here, because endSubscription sends no
            // per-contact Unsubscribe while a presence list is in use.
            mSIPImManager.stopPresenceListSubscription(null, null, null, null);
        }

        if (mPresenceWatcherSubs != null) {
            mPresenceWatcherSubs.stopPresenceWatcherSubscription();
        }
    }

	/**
	 * Runs on the loader thread and leaves its results for the main thread. An unknown account
	 * makes it return quietly. The first load replaces the cache and subscribes each contact.
	 * Later loads match contacts by name and account. Example: a cache of A and B against a server
	 * list of A' and C, where A' differs from A, gives modified [A'], deprecated [B] and new [C],
	 * and the cache becomes [A', C].
	 */
	private void loadFriendContactData(String nickName) throws GenbandException {

        Account primaryAccount;
        try {
            primaryAccount = getGenbandAccount(nickName);            
        } catch (GenbandException e) {
            return;
        }
        
        Log.i(LOG_TAG, "GetAddressBook: " + primaryAccount.getUserName() + "@" + primaryAccount.getDomain() + " " + primaryAccount.getStr(EAccSetting.GenbandAccSopiServer));            
        List<GenbandContactDataObject> genbandContacts = AddressBookSopiClient.getAddressBook(primaryAccount.getUserName() + "@" + primaryAccount.getDomain(), primaryAccount.getPassword(), primaryAccount.getStr(EAccSetting.GenbandAccSopiServer), httpUserAgent, 
           ignoreSopiCertVerify, primaryAccount.getNickname());     
        Log.d(LOG_TAG, "Friends contacts loaded. Size: "+genbandContacts.size());
        // The server list is sorted first, so the cache keeps sorted order once it is replaced
        // below.
        Collections.sort(genbandContacts);
        if (!mPabFriendsInitialised) {
            synchronized (mPabAllContactSync){
                Log.d(LOG_TAG, "PabFriends initializing!");
                mPabAllContactSync.clear();
                mPabAllContactSync.addAll(genbandContacts);
                // initSubscription runs while the cache lock is held, so threads waiting for the
                // cache wait for these subscriptions as well.
                for (GenbandContactDataObject obj : mPabAllContactSync) {
                    initSubscription(obj);
                }
            }
        } else {
            // ... setting of changed, deleted and added instances of GenbandContactDataObject.
            mModifiedLoaded.clear();
            mNewFriendsLoaded.clear();
            mDeprecatedFriendsLoaded.clear();
            GenbandContactDataObject serverContact;
            List<GenbandContactDataObject> serverContactLoaded = new ArrayList<GenbandContactDataObject>();
            synchronized (mPabAllContactSync){
                Iterator<GenbandContactDataObject> iteratorOnCachedContact = mPabAllContactSync.iterator();
                while (iteratorOnCachedContact.hasNext()){
                    GenbandContactDataObject oldContatct = iteratorOnCachedContact.next();
                    serverContact = getContact(oldContatct.getName(), oldContatct.getAccountId(), genbandContacts);
                    if (serverContact != null){
                        if (serverContact.isBuddy()) {
                            if (!oldContatct.isBuddy()) {
                                // A contact that has just become a buddy gets a fresh
                                // subscription; the server object is the one used, because it
                                // replaces the cached object below.
                                this.initSubscription(serverContact);
                            } else {
                                // The cached object is about to be discarded, so its presence and
                                // subscribed flag move to the server object; otherwise the
                                // subscription would be forgotten while its slot stayed counted.
                                serverContact.setPresence(oldContatct.getPresence());
                                serverContact.setSubscribed(oldContatct.isSubscribed());
                            }
                        }
                        serverContactLoaded.add(serverContact);
                        // Only contacts whose full comparison differs are reported as modified, so
                        // unchanged entries are not patched in the UI lists.
                        if(serverContact.compareFull(oldContatct) != 0)
                            mModifiedLoaded.add(serverContact);
                    } else {
                        mDeprecatedFriendsLoaded.add(oldContatct);
                    }
                }
            }
            
            // A second pass finds server contacts with no cached counterpart; looking them up in
            // serverContactLoaded, the matched server objects, avoids locking the cache again.
            Iterator<GenbandContactDataObject> iteratorOnServerContact = genbandContacts.iterator();
            while (iteratorOnServerContact.hasNext()){
                serverContact = iteratorOnServerContact.next();
                GenbandContactDataObject oldContatct = getContact(serverContact.getName(), serverContact.getAccountId(),
                    serverContactLoaded);
                if (oldContatct == null){
                    mNewFriendsLoaded.add(serverContact);
                    initSubscription(serverContact);
                }    
            }
            // The server objects replace the cache; presence state has already been carried over
            // to them.
            synchronized (mPabAllContactSync){
                mPabAllContactSync.clear();
                mPabAllContactSync.addAll(genbandContacts);
            }
        }
	}
	
	/**
	 * Runs the name, phone-number and user-name searches and merges them with duplicates by name
	 * removed. Example: a name search giving [X, Y] and a phone search giving [Y, Z] merge to [X,
	 * Y, Z]. The result is sorted and stored only if this search is still the current one.
	 */
	private void loadDirectoryContactData(String searchString) throws GenbandException {
	    
	    Account primaryAccount = getGenbandAccount(null);
	    List<GenbandContactDataObject> genbandContacts = null;
	    
	    if (!TextUtils.isEmpty(searchString)) {
	        Log.i(LOG_TAG, "SearchDirectory: " + primaryAccount.getUserName() + "@" + primaryAccount.getDomain() + " " + primaryAccount.getStr(EAccSetting.GenbandAccSopiServer));
            genbandContacts = AddressBookSopiClient.searchGABByNameRange(
                primaryAccount.getUserName() + "@" + primaryAccount.getDomain(), primaryAccount.getPassword(), 
                primaryAccount.getStr(EAccSetting.GenbandAccSopiServer), searchString, httpUserAgent, ignoreSopiCertVerify, primaryAccount.getNickname());
            
            addOnlyDifferentlyItems(genbandContacts, AddressBookSopiClient.searchGABByPhoneNumberRange(
                primaryAccount.getUserName() + "@" + primaryAccount.getDomain(), primaryAccount.getPassword(), 
                primaryAccount.getStr(EAccSetting.GenbandAccSopiServer), searchString, httpUserAgent, ignoreSopiCertVerify, primaryAccount.getNickname())
            );
            
            addOnlyDifferentlyItems(genbandContacts, AddressBookSopiClient.searchGABByUserNameRange(
                primaryAccount.getUserName() + "@" + primaryAccount.getDomain(), primaryAccount.getPassword(), 
                primaryAccount.getStr(EAccSetting.GenbandAccSopiServer), searchString, httpUserAgent, ignoreSopiCertVerify, primaryAccount.getNickname()
                ));
	    } else {
	        Log.w(LOG_TAG, " Search text doesn't exist or is empty!");
	    }
        
        // TextUtils.equals also treats two nulls as equal, so the comparison needs no null checks.
        if (TextUtils.equals(mDirectorySearchString, searchString)) {
            Collections.sort(genbandContacts);
            mDirectorySearchData = genbandContacts;
        }
	}

	/**
	 * Appends each candidate whose name is not already in list. Candidates are compared with the
	 * original list only, not with each other, because they are collected in toAdd and added
	 * afterwards. Example: list [X] with additions [Y, Y] becomes [X, Y, Y].
	 */
	private void addOnlyDifferentlyItems(List<GenbandContactDataObject> list,
            List<GenbandContactDataObject> newAddition) {
	    boolean equals = false;
	    List<GenbandContactDataObject> toAdd = new ArrayList<GenbandContactDataObject>();
	    
	    for (GenbandContactDataObject candidate: newAddition) {
	        equals = false;
	        Iterator<GenbandContactDataObject> it = list.iterator();
	        while (it.hasNext() && !equals) {
	            GenbandContactDataObject itemUnderComparison = it.next();
	            if (candidate.getName().equals(itemUnderComparison.getName())) {
	                equals = true;
	            }
	        }
	        
	        if (!equals) {
	            toAdd.add(candidate);
	        }
	    }
	    
	    list.addAll(toAdd);
    }

    @Override
    public void reSortFriends() {
    }

    public void onSubscriptionRequest(String aFrom, String aRealm, String aHeaders) {
    }

    @Override
    public String getFriendsSearchString() {
        return mFriendsSearchString;
    }

	@Override
	public IGenbandContactCtrlEvents getEvents() {
		return this;
	}
	
	/**
	 * True from the moment the first load's results are applied until a registration or
	 * cleanFriendList resets it.
	 */
	@Override
	public boolean areFriendsLoaded() {

        return mPabFriendsInitialised;
    }

	@Override
	public boolean isFirstLoadingFriends() {
		return firstLoadingFriendsStatus == FirstLoadingFriendsStatusType.eInProgress;
	}
	
    public boolean subscribeNativeNumbers(final Map<Integer, List<PhoneNumber>> phoneNumbers) throws GenbandException {
        // Returns false without doing anything.
        return false;
    }

    public boolean isCommunityNumber(int aContactId) {
        return false; 
    }
    
    @Override
    public String getPhoneTypeForGenbandFriend(String aPhoneNumber,
        GenbandContactDataObject aDataObject) {
        String ret = "";
        ContactFullInfo contact = GenbandContactDataConversion.getFriendsContactFullInfo(aDataObject);
        List<PhoneNumber> nonCommunityNumbers = new ArrayList<PhoneNumber>();
        for (PhoneNumber pn: contact.getPhones()) {
            if (pn.getMainType() != PhoneNumber.EPhoneNumberType.ePhoneNumber) continue;
            nonCommunityNumbers.add(pn);
        }
        for (PhoneNumber pn: contact.getSoftphones()) {
            nonCommunityNumbers.add(pn);
        }
        if (!TextUtils.isEmpty(contact.getSipAddress())) {
            final PhoneNumber sipURI = new PhoneNumber();
            sipURI.setMainType(PhoneNumber.EPhoneNumberType.eSipAddress);
            sipURI.setSubType(0);
            sipURI.setNumber(contact.getSipAddress());
        
            nonCommunityNumbers.add(sipURI);
        }
        
        for (int i = 0; i < nonCommunityNumbers.size(); i++) {
            if (!TextUtils.isEmpty(nonCommunityNumbers.get(i).getNumber()) && nonCommunityNumbers.get(i).getNumber().equals(aPhoneNumber)) {
                ret = nonCommunityNumbers.get(i).getSubTypeString();
                break;
            }
        }
        
        return ret;        
    }

    @Override
    public boolean getAllFriendsUnsubscribedInBackground() {
        return mAllFriendsUnsubscribedInBackground;
    }

	@Override
	public GenbandContactDataObject getDirectoryContactItem(int aItem)
			throws GenbandException {
		// Reads the results of the latest search applied; a search thread may replace the list
		// between a size query and this call.
		return mDirectorySearchData.get(aItem);
	}

	@Override
	public int getDirectoryListSize() throws GenbandException {
		return mDirectorySearchData.size();
	}

	@Override
	public String getAndEraseErrorMessage() {
		String ret = errorMessage;
		errorMessage = null;
		return ret;
	}
	
	@Override
	public void setDirectorySearchString(final String searchString) {
	    mDirectorySearchString = searchString;
	    
	    if (searchString != null && !searchString.equals("")) {
	        Runnable run = new Runnable() {
	            @Override
	            public void run() {
	                try {
	                    loadDirectoryContactData(searchString);
	                    errorMessage = null;
	                } catch (GenbandException e) {
	                    errorMessage = e.getMessage();
	                    // An exception without a message falls back to the tDirectorySearchError
	                    // resource string, so callers always see some text.
	                    errorMessage = errorMessage==null || errorMessage.isEmpty()?Utils.getResourceString("tDirectorySearchError"):errorMessage;
	                    Log.e(LOG_TAG, "Directory search has failed." , e);
	                }
	                
	                Threading.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (TextUtils.equals(mDirectorySearchString, searchString)) {
                                 fireOnDirectoryContactListUpdated();
                            }
                        }
	                });
	            }
	        };
	        
	        new Thread(run).start();
	    } else {
	        // A new empty list is assigned instead of clearing the old one, because a running
	        // search may still hold or replace that reference.
	        mDirectorySearchData = new ArrayList<GenbandContactDataObject>();
	        fireOnDirectoryContactListUpdated();
	    }
    }

	public GenbandContactDataObject getDirectoryContact(String aKey) throws GenbandException {
		return getDirectoryContactByKey(aKey);
	}
	
	/**
	 * Finds the first result whose name exactly equals aKey. Empty results return null, while a
	 * non-empty list without a match throws GenbandException. Example: results [X, Y] with key "Z"
	 * throw; results [] with key "Z" return null.
	 */
	private GenbandContactDataObject getDirectoryContactByKey(String aKey) throws GenbandException {
		int found = 0;
		GenbandContactDataObject ret = null;
		if (mDirectorySearchData == null || mDirectorySearchData.isEmpty()) {
			ret = null;
		} else {
			// Locks on the list object currently assigned; a new search swaps in a different
			// object rather than waiting for this lock.
			synchronized (mDirectorySearchData) {
				for (int i=0; i< mDirectorySearchData.size() && found == 0; i++) {
					ret = mDirectorySearchData.get(i);
					if (ret.getName().equals(aKey)) {
						found = 1;
					}
				}
			}
			if (found == 0) {
				throw new GenbandException("Directory contact with nick name "+aKey+" is not found.");
			}
		}
		return ret;
	}

	@Override
	public void modifyAddressBookEntryService(final String aAddressBookEntryName,
        final GenbandContactDataObject aDataObject) throws GenbandException 
    {
	    synchronized (this) { 
    		Runnable r = new Runnable() {
    	        @Override
    	        public void run() {
    	        	GenbandContactDataObject modelObj = null;
    	            try {
    	                mModified.clear();
    	                String accName = aDataObject.getAccountId();
    	                Account primaryAccount = getGenbandAccount(accName);   
    	                // Both getPabContact calls return the same cached object, so the old
    	                // primary contact must be read before the clone below overwrites it.
    	                modelObj = getPabContact(aAddressBookEntryName, accName);
    	                AddressBookSopiClient.modifyAddressBookEntryService(primaryAccount.getUserName() + "@" + primaryAccount.getDomain(),
                        	primaryAccount.getPassword(),
                        	primaryAccount.getStr(EAccSetting.GenbandAccSopiServer),
                        	aAddressBookEntryName, aDataObject, httpUserAgent, ignoreSopiCertVerify);
    	                GenbandContactDataObject dataObject = getPabContact(aAddressBookEntryName, accName);
    	                boolean isChangePrimaryContact = !modelObj.getPrimaryContact().equals(aDataObject.getPrimaryContact());
    	                String oldPrimaryContact = modelObj.getPrimaryContact();
    	                dataObject.clone(aDataObject, true);
    	                
    	                mModified.add(dataObject);
                        if (dataObject.isBuddy() && !dataObject.isSubscribed()) {
                        	initSubscription(dataObject);
                        }
                        else if (!dataObject.isBuddy() && dataObject.isSubscribed()) {
                        	endSubscription(dataObject, false);
                        }						
                        else if (isChangePrimaryContact) {
                            String newPrimaryContact = dataObject.getPrimaryContact();
                            // The old address is put back briefly so that endSubscription
                            // unsubscribes the address actually in use; then the new address is
                            // restored and subscribed.
                            dataObject.setPrimaryContact(oldPrimaryContact);
                            endSubscription(dataObject, false);
                            dataObject.setPrimaryContact(newPrimaryContact);
                            initSubscription(dataObject);
                        }
                        synchronized (mPabAllContactSync) {
                        	Collections.sort(mPabAllContactSync);
                        }
                        // Re-sorting keeps the cache ordered after a rename.
                        errorMessage = null;
                        
                    } catch (Exception e) {
                    	// Any failure ends here, including a name that is not in the cache. The
                    	// main-thread step still runs with whatever mModified holds.
                    	errorMessage = "Modifiying data is failed. " + e.getMessage();
                    }
    	            
    	            Threading.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
		    	            synchronized (mModified) {
		    	                for (GenbandContactDataObject dataObject : mModified) {
		    	                    // A rename is applied to the UI copies first, because
		    	                    // friendsContactListUpdated finds mPabAll entries by name and
		    	                    // would otherwise miss the renamed contact.
		    	                    if (!aAddressBookEntryName.equals(dataObject.getName())) {
		    	                        Log.d(LOG_TAG, "Old name: " + aAddressBookEntryName + " new: " + dataObject.getName());
		    	                        for (GenbandContactDataObject obj : mPabAll) {
		    	                            if (obj.getName().equals(aAddressBookEntryName)) {
		    	                                obj.setName(dataObject.getName());
		    	                                break;
		    	                            }
		    	                        }

		    	                        for (GenbandContactDataObject obj : mFriendsAll) {
		    	                            if (obj.getName().equals(aAddressBookEntryName)) {
		    	                                obj.setName(dataObject.getName());
		    	                                break;
		    	                            }
		    	                        }

		    	                        for (GenbandContactDataObject obj : mFriendsOnline) {
		    	                            if (obj.getName().equals(aAddressBookEntryName)) {
		    	                                obj.setName(dataObject.getName());
		    	                                break;
		    	                            }
		    	                        }
		    	                    }
		    	                }
		    	            	friendsContactListUpdated(null, mModified, null);
		    	            }
		    	            fireOnFriendsContactListUpdated();
						}
    	            });
    	        }
    		};
    		new Thread(r).start();
	    } 
    }

	@Override
	public void addAddressBookEntry(final GenbandContactDataObject aDataObject) throws GenbandException {
        synchronized (this) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        mNewFriends.clear();
                        Account primaryAccount = getGenbandAccount(null);
                        aDataObject.setAccountId(primaryAccount.getNickname());
                        if (aDataObject.getName() == null || aDataObject.getName().equals("")) {
                            // An empty name is built from first and last name joined by one space.
                            aDataObject.setName(aDataObject.getFirstName() + " " + aDataObject.getLastName());
                        }
                        // Without a primary contact the mobile, business and home numbers are
                        // tried in that order, each overriding the last. Example: with mobile and
                        // home both set, the home number becomes the primary contact.
                        if (aDataObject.getPrimaryContact() == null || aDataObject.getPrimaryContact().equals("")) {
                            if (aDataObject.getMobile() != null) {
                                aDataObject.setPrimaryContact(aDataObject.getMobile());
                            } 
                            if (aDataObject.getBusinessPhoneNumber() != null) {
                                aDataObject.setPrimaryContact(aDataObject.getBusinessPhoneNumber());
                            }
                            
                            if (aDataObject.getHomePhoneNumber() != null) {
                                aDataObject.setPrimaryContact(aDataObject.getHomePhoneNumber());
                            }
                        }
                        else if (mSettingsCtrl.getBool(ESetting.ShowUriDomain)) {
                            // With the ShowUriDomain setting on, a primary contact without "@"
                            // gets the primary account's domain appended.
                            if (!aDataObject.getPrimaryContact().contains("@")) {
                                aDataObject.setPrimaryContact(aDataObject.getPrimaryContact() + "@" + primaryAccount.getDomain());
                            }
                        }
                        
                        if (aDataObject.getType() == GenbandContactDataObject.ContactType.eGab)
                        	aDataObject.setType(GenbandContactDataObject.ContactType.ePab);
                        
                        AddressBookSopiClient.addAddressBookEntry(primaryAccount.getUserName() + "@" + primaryAccount.getDomain(),
                            primaryAccount.getPassword(),
                            primaryAccount.getStr(EAccSetting.GenbandAccSopiServer), aDataObject, 
                            httpUserAgent, ignoreSopiCertVerify);
                        
                        // Subscription comes after the server accepted the entry, so a failed add
                        // never takes a slot.
                        initSubscription(aDataObject);
                        
                        synchronized (mPabAllContactSync) {
                            if (!mPabAllContactSync.contains(aDataObject)) {
                                mPabAllContactSync.add(aDataObject);
                            }
                            
                            Collections.sort(mPabAllContactSync);
                        }
                        
                        mNewFriends.add(aDataObject);
                        
                        errorMessage = null;
                    } catch (GenbandException e) {
                        errorMessage = "Adding data is failed. " + e.getMessage();
                    }
                    Threading.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mNewFriends) {
                                // friendsContactListUpdated adds clones of these entries and then
                                // clears mNewFriends itself.
                                friendsContactListUpdated(mNewFriends, null, null);
                            }
                            fireOnFriendsContactListUpdated();
                        }
                    });
                }
            };
            new Thread(r).start();
        }
    }

    @Override
	public void deleteAddressBookEntryService(final GenbandContactDataObject aDataObject) throws GenbandException {
        synchronized (this) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                	try {
                		mDeprecatedFriends.clear();
                		String name = aDataObject.getName();
                		String accName = aDataObject.getAccountId();
                		Account primaryAccount = getGenbandAccount(accName);
    	            	AddressBookSopiClient.deleteAddressBookEntryService(primaryAccount.getUserName() + "@" + primaryAccount.getDomain(),
    	                    primaryAccount.getPassword(),
    	                    primaryAccount.getStr(EAccSetting.GenbandAccSopiServer), name,
    	                    httpUserAgent,
    	                    ignoreSopiCertVerify);
    	            	
    	            	GenbandContactDataObject remember = getPabContact(name, accName);
    	            	if (remember != null) {
    	            		synchronized (mPabAllContactSync) {
        	            		mPabAllContactSync.remove(remember);
        	            	}
    	            		// The caller's object is recorded rather than the cached one; deletion
    	            		// in friendsContactListUpdated matches by name, so either works.
    	            		mDeprecatedFriends.add(aDataObject);
    	            	
        	            	// if buddy is subscribed - unsubscribe.
    	            		if (remember.isBuddy() && remember.isSubscribed()) {
    	            			endSubscription(remember, false);

    	            			// if we can subscribe more and there are buddies - subscribe some of them.
    	            			if (primaryAccount.getInt(EAccSetting.GenbandAccMaxSubscribers) > presenceSubscriptionsCounter) {
    	            				synchronized (mPabAllContactSync) {
        	            				int flag = 0;
        	            				for (int i=0; flag == 0 && i < mPabAllContactSync.size(); i++) {
        	            					if (mPabAllContactSync.get(i).isBuddy() && !mPabAllContactSync.get(i).isSubscribed()) {
        	            						flag = 1;
        	            						initSubscription(mPabAllContactSync.get(i));
        	            					}
        	            				}
        	            			}
        	            		}
        	            	}
    	            	}
    	            	
						errorMessage = null;
					} catch (GenbandException e) {
						errorMessage = "Removing data is failed. " + e.getMessage();
					}
                	Threading.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							synchronized (mDeprecatedFriends) {
		    	                friendsContactListUpdated(null, null, mDeprecatedFriends);
		    	            }
		    	            fireOnFriendsContactListUpdated();
						}
                	});
                }
            };
            new Thread(r).start();
        }
    }
	
	private void unsubscribeFromFriendList(Account aAccount) {
        // Ends subscriptions only for subscribed buddies in mFriendsAll that belong to the given
        // account, whether they are PAB contacts or local buddies.
        if (mFriendsAll == null || mFriendsAll.size() < 1) {
            return;
        }
        Iterator<GenbandContactDataObject> itr = mFriendsAll.iterator();
        while (itr.hasNext()) {
            GenbandContactDataObject obj = itr.next();   
            if (obj.getAccountId().equals(aAccount.getNickname()) && obj.isBuddy()) {
                if (obj.isSubscribed()) {
                    this.endSubscription(obj, false);
                }
            }
        }
    }

	private void unsubscribePabFromFriendList() {
        // Walks mPabAll only, so local buddies keep their subscriptions.
        if (mPabAll == null || mPabAll.size() < 1) {
            return;
        }
        Iterator<GenbandContactDataObject> itr = mPabAll.iterator();
        while (itr.hasNext()) {
            GenbandContactDataObject obj = itr.next();
            if(obj.isSubscribed()){
                this.endSubscription(obj, false);
            }
        }
    } 
    
    //After Buddies was updated this method should be called to insure that mFriendsAll is actual. 
    private void friendContactListInitialised()
    {
        // Rebuilds every list from scratch on the main thread. mPabAll becomes clones of the
        // cache, and buddies are reloaded synchronously for each account. mFriendsAll and
        // mFriendsOnline are replaced with new sorted list objects, and the search results are
        // recomputed.
        List<GenbandContactDataObject> allList = new ArrayList<GenbandContactDataObject>();
        List<GenbandContactDataObject> onlineAndLocalBuddylist = new ArrayList<GenbandContactDataObject>();
        mPabAll.clear();
        // Cloning keeps the UI objects apart from the cache, so background threads editing the
        // cache do not change entries that observers are reading.
        cloneList(mPabAll);
        for (GenbandContactDataObject obj: mPabAll){
            if (obj.isBuddy() && obj.getPresence() != null && !obj.getPresence().isStatusOffline()){
                onlineAndLocalBuddylist.add(obj);
            }
        }
        allList.addAll(mPabAll);
        
        /*
        Now mPabAll list has updated. We need to add local buddy list
        */
        mLocalBuddiesAll.clear();
        mLocalBuddiesOnline.clear();
        List<Account> accounts = mAccountsCtrl.getAccounts();
        // Runs on the calling thread, unlike the public reloadBuddyList, which defers its work to
        // a worker thread.
        for (Account account : accounts) {
            reloadBuddyList(account, mLocalBuddiesAll, mLocalBuddiesOnline);
        }
        allList.addAll(mLocalBuddiesAll);
        Collections.sort(allList);
        mFriendsAll = allList;
        onlineAndLocalBuddylist.addAll(mLocalBuddiesOnline);
        Collections.sort(onlineAndLocalBuddylist);
        mFriendsOnline = onlineAndLocalBuddylist;
        updateFriendsSearched();  
        Log.d(LOG_TAG, "Frieds list initialised. Size = " + mFriendsAll.size() + ", online: " + mFriendsOnline.size());
    }
    
    /*
     * Applies the lists of new, modified and deleted contacts to the
     * pabAll, friends and online lists.
     */
    
    private void friendsContactListUpdated(List<GenbandContactDataObject> newAdded,
        List<GenbandContactDataObject> modified, List<GenbandContactDataObject> deleted) {
        /*
         * List[0] == null - no new added list;  
         * List[1] == null - no modified list;
         * List[2] == null - no deleted list;
         */
        Log.d(LOG_TAG, "Updating friends list...");
        //First of all we need to delete deleted contacts from pabAll list and (mFriendsAll and mFriendsOnline) lists.
        if (deleted != null && !deleted.isEmpty()) {
            // Deletions are applied first, then modifications, then additions, and each is matched
            // by name. Only ePab entries are matched, so a local buddy with the same name is
            // untouched. Online matches also leave mFriendsOnline.
            Log.d(LOG_TAG, "Number of deleted: " + deleted.size());
            List<GenbandContactDataObject> dataObjDeleting = new ArrayList<GenbandContactDataObject>();
            for (GenbandContactDataObject deletedContact : deleted){
                for (GenbandContactDataObject obj : mPabAll){
                    if(obj.getType() == GenbandContactDataObject.ContactType.ePab && obj.getName().equals(deletedContact.getName())){
                        dataObjDeleting.add(obj);
                        if (obj.isBuddy() && obj.getPresence() != null && !obj.getPresence().isStatusOffline()){
                            Log.d(LOG_TAG, "Removing contact with name "+obj.getName()+" from the onlines! " + " mFriendsOnline.size="+mFriendsOnline.size());
                            mFriendsOnline.remove(obj);
                        }
                    }
                }
            }
            // Matches are collected first and removed afterwards, so mPabAll is not changed while
            // it is being iterated.
            if(!dataObjDeleting.isEmpty()){
                mPabAll.removeAll(dataObjDeleting);
                mFriendsAll.removeAll(dataObjDeleting);
            }
        }
        
        if (modified != null && !modified.isEmpty()) {
            Log.d(LOG_TAG, "Number of modified: " + modified.size());
            boolean presence = false;
            // The old and new presence decide the online list. Example: an entry online before and
            // offline or without presence now leaves mFriendsOnline; an entry offline before and
            // online now is added after the clone. An entry whose old presence is null is not
            // added here even when the new data is online.
            for (GenbandContactDataObject modifiedContact: modified){
                for (GenbandContactDataObject obj: mPabAll){
                    if(obj.getType() == GenbandContactDataObject.ContactType.ePab && obj.getName().equals(modifiedContact.getName())){
                        presence = false;
                        if (obj.isBuddy() && obj.getPresence() != null){
                            if(!obj.getPresence().isStatusOffline()){     
                                if (modifiedContact.isBuddy() && modifiedContact.getPresence() != null){
                                    if(modifiedContact.getPresence().isStatusOffline())
                                        mFriendsOnline.remove(obj);
                                }
                                else
                                    mFriendsOnline.remove(obj);
                            }
                            else if (modifiedContact.isBuddy() && modifiedContact.getPresence() != null){
                                if (!modifiedContact.getPresence().isStatusOffline())
                                    presence = true;
                            }
                        }
                        // The data is copied into the existing object, so the single instance
                        // shared by mPabAll, mFriendsAll and mFriendsOnline changes everywhere at
                        // once.
                        obj.clone(modifiedContact, true);
                        if (presence == true){
                            Log.d(LOG_TAG, "Adding contact with name "+obj.getName()+" to the onlines! " + "mFriendsOnline.size="+mFriendsOnline.size());
                            if(!mFriendsOnline.contains(obj))
                            mFriendsOnline.add(obj);
                        }
                    }
                }
            }        
        }
        
        if (newAdded != null && !newAdded.isEmpty())
        {
            Log.d(LOG_TAG, "Number of newadded: " + newAdded.size());
            GenbandContactDataObject added;
            for (GenbandContactDataObject adding: newAdded){
                // New contacts are cloned, so the UI lists never share objects with the cache or
                // with the caller's list.
                added = new GenbandContactDataObject();
                added.clone(adding, true);
                mPabAll.add(added);
                mFriendsAll.add(added);
                if (added.isBuddy() && added.getPresence() != null && !added.getPresence().isStatusOffline()){
                    Log.d(LOG_TAG, "Adding contact with name "+added.getName()+" to the onlines! " + "mFriendsOnline.size="+mFriendsOnline.size());
                    mFriendsOnline.add(added);
                }  
            }
            // mNewFriends is cleared even when the additions came from mNewFriendsLoaded.
            mNewFriends.clear();
        }
        
        // Both visible lists are re-sorted after every kind of change, keeping the ordered indexes
        // that getContactItem serves.
        Collections.sort(mFriendsOnline);
        Collections.sort(mFriendsAll);
        /*searchedLists values will be refreshed*/
        updateFriendsSearched();
    }
    
    /**
     * Returns the first entry in list with equal name and account id. A null account name never
     * matches, and a null or empty list returns null.
     */
    private GenbandContactDataObject getContact(String aName, String aAccountName, List<GenbandContactDataObject> list){
        if (list == null || list.isEmpty()){
            return null;
        }
        Iterator<GenbandContactDataObject> itr = list.iterator();
        while (itr.hasNext()){
            GenbandContactDataObject obj = itr.next();
            if (obj.getName() != null && obj.getName().equals(aName)){
                if (aAccountName != null){
                    if (obj.getAccountId().equals(aAccountName)){
                        return obj;
                    } 
                }
            }
        }
        
        return null;
    }
    
    /**
     * Appends clones of every cached contact to aList while holding the cache lock; callers clear
     * aList first.
     */
    private void cloneList(List<GenbandContactDataObject> aList){
        GenbandContactDataObject obj;
        GenbandContactDataObject cObj;
        synchronized (mPabAllContactSync) {
            Iterator<GenbandContactDataObject> itr = mPabAllContactSync.iterator(); 
            while (itr.hasNext()) {           
                obj = itr.next();  
                cObj = new GenbandContactDataObject();
                cObj.clone(obj, true);
                aList.add(cObj);
            }
        } // synchronized
    }
    
    @Override
    public void reloadBuddyList() {
        // A second call while a reload is running does nothing. The worker collects the buddies of
        // every account into fresh lists; the main thread then swaps the old local buddies for the
        // new ones in both friends lists, re-sorts them, refreshes the search results and
        // notifies.
        if (!mReloadBuddyListThreadrunning) {
            Runnable r = new Runnable() {
                List<GenbandContactDataObject> newbuddies = new ArrayList<GenbandContactDataObject>();
                List<GenbandContactDataObject> newbuddiesOnline = new ArrayList<GenbandContactDataObject>();

                @Override
                public void run(){
                    mReloadBuddyListThreadrunning = true;
                    for (Account account : mAccountsCtrl.getAccounts()) {
                        reloadBuddyList(account, newbuddies, newbuddiesOnline);
                    }
                    Threading.executeOnMainThread(new Runnable(){
                        @Override
                        public void run() {
                            mReloadBuddyListThreadrunning = false;
                            // removeAll works because the previous mLocalBuddiesAll holds the very
                            // objects that were added to mFriendsAll, so the old set is removed
                            // exactly.
                            mFriendsAll.removeAll(mLocalBuddiesAll);
                            mFriendsAll.addAll(newbuddies);
                            Collections.sort(mFriendsAll);
                            mLocalBuddiesAll = newbuddies;
                            
                            mFriendsOnline.removeAll(mLocalBuddiesOnline);
                            mFriendsOnline.addAll(newbuddiesOnline);
                            Log.d(LOG_TAG, "Updating mFriendsOnline list. Depricated " + mLocalBuddiesOnline.size() + ", new added " + newbuddiesOnline.size());
                            Collections.sort(mFriendsOnline);
                            mLocalBuddiesOnline = newbuddiesOnline;
                            Log.d(LOG_TAG, "Online Buddies list changed. Current count: " + newbuddiesOnline.size());
                            // after buddy list all recreated mFriendsAll and mFriendsOnline lists
                            // therefore we need to call this method as well.
                            updateFriendsSearched();
                            fireOnFriendsContactListUpdated();
                        }
                    });
                }
            };
            new Thread(r).start();
        }
    }

	@Override
	public void shutDown() throws Throwable {
	}

    @Override
    public void onAddressBookChanged(final int changeType, final String nickName) {
        if (mFriendsEnabled) {
            synchronized (this) { 
                if (runningLoadingFriendsContactDataThread == null) {
                    if (firstLoadingFriendsStatus == FirstLoadingFriendsStatusType.eUninitialised) {
                        // Only the very first load marks itself in progress; later reloads leave
                        // the status at eFinished.
                        firstLoadingFriendsStatus = FirstLoadingFriendsStatusType.eInProgress;
                    }                
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                loadFriendContactData(nickName);
                            } catch (GenbandException e) {
                                Threading.executeOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The toast must be shown on the main thread, hence the
                                        // post; the completion step below still runs afterwards.
                                        Toast.makeText(mContext, Utils.getResourceString("tReloadGenbandAddressBookFailed"), Toast.LENGTH_LONG).show();                                          
                                    }
                                });
                            }
                            Threading.executeOnMainThread(new Runnable(){
                                @Override
                                public void run() {
                                    // The reference is cleared only after the results are applied,
                                    // so a new load cannot overwrite the three result lists before
                                    // this step has used them.
                                    runningLoadingFriendsContactDataThread = null;
                                    if (firstLoadingFriendsStatus == FirstLoadingFriendsStatusType.eInProgress) {
                                        firstLoadingFriendsStatus = FirstLoadingFriendsStatusType.eFinished;
                                    }
                                    
                                    // This branch runs even when the first load failed, so the
                                    // list is then marked initialised and built from whatever the
                                    // cache holds.
                                    if (!mPabFriendsInitialised) {
                                        mPabFriendsInitialised = true;
                                        friendContactListInitialised();
                                    } else {
                                        friendsContactListUpdated(mNewFriendsLoaded, mModifiedLoaded, mDeprecatedFriendsLoaded);
                                    }
                                    fireOnFriendsContactListUpdated();
                                }
                            });
                        }
                    };
                    
                    runningLoadingFriendsContactDataThread = new Thread(r);
                    runningLoadingFriendsContactDataThread.start();
                }
            } 
        } 
    }
}
