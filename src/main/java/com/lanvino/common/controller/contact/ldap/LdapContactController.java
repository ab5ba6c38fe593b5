/*
 * Keeps two kinds of contact lists for observers: a friends list held in synchronized lists, and a
 * directory list filled by searches through LdapManager. Searches and list edits run on new
 * background threads, store their results in fields, and then post observer notifications to the
 * main thread through notifyObserver. Directory searches are coalesced: while one runs, only the
 * newest requested string is kept and searched afterwards. Failures from background work are kept
 * in errorMessage until read through getAndEraseErrorMessage. The controller registers for
 * presence and settings notifications when built and detaches from presence when shutting down.
 */
package com.lanvino.common.controller.contact.ldap;

import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.suainterface.ISopiAddrBookCtrlObserver;
import com.lanvino.common.suainterface.LdapManager;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.ldap.LdapException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Acts as its own events interface, so getEvents returns this and callers start searches and read
 * results through it.
 */
public class LdapContactController extends RCtrlBase<ILdapContactCtrlObserver, ILdapContactCtrlEvents> implements
		ILdapContactCtrlEvents, IPresenceCtrlObserver, ISettingsObserver, ISopiAddrBookCtrlObserver {
	final static String LOG_TAG = "LdapContactController";

	private IController mController;
	private ISettingsCtrlActions mSettingsCtrl;
	
    /**
     * Friends lists are wrapped with Collections.synchronizedList because background threads add
     * and sort while other threads read sizes and positions.
     */
    private List<LdapContactDataObject> mFriendsAllContact = Collections.synchronizedList(new ArrayList<LdapContactDataObject>());
    private List<LdapContactDataObject> mFriendsOnlineContact = Collections.synchronizedList(new ArrayList<LdapContactDataObject>());
    private List<LdapContactDataObject> mFriendsAllSearchData = Collections.synchronizedList(new ArrayList<LdapContactDataObject>());
    private List<LdapContactDataObject> mFriendsOnlineSearchData = Collections.synchronizedList(new ArrayList<LdapContactDataObject>());
    /**
     * Directory results are never edited in place; each search builds a new sorted list and swaps
     * this reference, so readers see either the old result or the new one.
     */
    private List<LdapContactDataObject> mDirectorySearchData = new ArrayList<LdapContactDataObject>();

    /**
     * When non-empty, getData serves the friends search lists instead of the full ones.
     */
    private String friendsSearchString = null;
    /**
     * Last failure text from a background task; it is reset to null after a success and read once
     * through getAndEraseErrorMessage.
     */
    private String errorMessage = null;
    
    /**
     * Needs a controller that already provides settings and presence controllers; the settings
     * observer is limited to a single setting group.
     */
    public LdapContactController(IController contactController) {
		mController = contactController;
		mSettingsCtrl = mController.getSettingsCtrl().getEvents();
		
		// Always watch for presence notifications
		mController.getPresenceCtrl().getObservable().attachObserver(this);
		mSettingsCtrl.attachObserver(this, new ESettingGroup[] { ESettingGroup.GenbandData });
	}
	
	/**
	 * Both fire methods call observers on whatever thread runs them; the background tasks post
	 * them to the main thread first.
	 */
	private void fireOnDirectoryContactListUpdated() {
		notifyObserver(new INotificationAction<ILdapContactCtrlObserver>() {
			@Override
			public void execute(ILdapContactCtrlObserver aObserver) {
				aObserver.onDirectoryContactListUpdated();
			}
		});
	}

	private void fireOnFriendsContactListUpdated() {
		notifyObserver(new INotificationAction<ILdapContactCtrlObserver>() {
			@Override
			public void execute(ILdapContactCtrlObserver aObserver) {
				aObserver.onFriendsContactListUpdated();
			}
		});
	}
	
	/**
	 * Linear scan of the directory search results by exact, case-sensitive name, skipping entries
	 * whose name is null. The loop stops at the first match, so that entry is returned, or null
	 * when nothing matches.
	 */
	private LdapContactDataObject getContactByKey(String nickname) {
		Log.d(LOG_TAG, "getContactByKey " + nickname);
        LdapContactDataObject contactInfoObject = null;
        boolean isExist = false;
        for (int i = 0; isExist == false && i < mDirectorySearchData.size(); i++) {
            contactInfoObject = mDirectorySearchData.get(i);
            String tmpName = contactInfoObject.getName();
            if (tmpName != null) {
                if (tmpName.equals(nickname)) {
                    isExist = true;
                }
            }
        }
        return isExist == false ? null : contactInfoObject;
    }
	
	/**
	 * Chooses which friends list callers index into: the search lists when friendsSearchString is
	 * non-empty, otherwise the full lists; all picks the all-contacts list over the online one.
	 * Example: all=false with no search string gives mFriendsOnlineContact.
	 */
	private List<LdapContactDataObject> getData(boolean all) {
		Log.d(LOG_TAG, "getData ");
        List<LdapContactDataObject> currentContact = null;
        if (friendsSearchString != null && !friendsSearchString.equals("")) {
            currentContact = all ? mFriendsAllSearchData : mFriendsOnlineSearchData;
        } else {
            currentContact = all ? mFriendsAllContact : mFriendsOnlineContact;
        }
        return currentContact;
    }

	/**
	 * Unlike getContactByKey, a miss on a non-empty result list throws LdapException, while an
	 * empty or null result list returns null without throwing.
	 */
	private LdapContactDataObject getDirectoryContactByKey(String nickname) throws LdapException {
		LdapContactDataObject contactInfodata = null;
        boolean isExist = false;
        Log.d(LOG_TAG, "getDirectoryContactByKey " + nickname);
        if (mDirectorySearchData != null && !mDirectorySearchData.isEmpty()) {
            for (int i = 0; isExist == false && i < mDirectorySearchData.size(); i++) {
                contactInfodata = mDirectorySearchData.get(i);
                String tmpName = contactInfodata.getName();
                if (tmpName.equals(nickname)) {
                    isExist = true;
                }
            }

            if (isExist == false) {
                throw new LdapException("Directory contact with nick name " + nickname + " is not found.");
            }
        }
        return contactInfodata;
    }
	
	/**
	 * Removes the entries of the first local list from both friends lists, adds the second list to
	 * the full list, then re-sorts it; removal matches by equals, so by field values rather than
	 * identity.
	 */
	private void loadContactData() throws LdapException {
		Log.d(LOG_TAG, "loadContactData");
		List<LdapContactDataObject> listTemp = new ArrayList<LdapContactDataObject>();
        List<LdapContactDataObject> tmplist = new ArrayList<LdapContactDataObject>();

        if (tmplist != null && tmplist.size() > 0) {
        	mFriendsAllContact.removeAll(tmplist);
        	mFriendsOnlineContact.removeAll(tmplist);
        }

        if (listTemp != null && listTemp.size() > 0) {
        	mFriendsAllContact.addAll(listTemp);
        }
        Collections.sort(mFriendsAllContact);
	}
	
	/**
	 * Search coordination state shared by the caller's thread, the search worker and the
	 * main-thread callback: mIsSearching blocks a second worker, mRestartSearch marks that a newer
	 * request is waiting, and mReSearchString holds only the newest such string.
	 */
	private boolean mIsSearching = false;
	private boolean mRestartSearch = false;
	private String mReSearchString = null;

	/**
	 * Runs on the worker thread. An empty string yields an empty list instead of a query; if
	 * search throws, the old results stay, because the field is assigned only after sorting.
	 */
	private void loadDirectoryContactData(String directorySearchString) throws LdapException {
		Log.d(LOG_TAG, "loadDirectoryContactData " + directorySearchString);
		List<LdapContactDataObject> list = new ArrayList<LdapContactDataObject>();
		if (!TextUtils.isEmpty(directorySearchString)) {
			LdapManager ldapManager = LdapManager.getInstance(mController, mSettingsCtrl);
            list = ldapManager.search(directorySearchString);
        } else {
            Log.w(LOG_TAG, " Search text doesn't exist or is empty!");
        }

        Collections.sort(list);
        mDirectorySearchData = list;
	}

	/**
	 * Fills missing fields, adds the entry to the full friends list and notifies observers, all on
	 * a new thread; the lock covers only creating and starting that thread, so this returns before
	 * the entry is added.
	 */
	public void addAddressBookEntry(final LdapContactDataObject entry) throws LdapException {
		Log.d(LOG_TAG, "addAddressBookEntry ");
		
		synchronized (this) {
			Runnable writeData = new Runnable() {
				@Override
				public void run() {
					try {
                        // Example: with an empty name, first name "Ann" and last name "Lee", the
                        // name becomes "Ann Lee".
                        if (entry.getName() == null || entry.getName().equals("")) {
                            entry.setName(entry.getFirstName() + " " + entry.getLastName());
                        }
                        // Each later check overwrites the earlier one, so home beats business and
                        // business beats mobile: with both mobile and home set, the home number
                        // becomes the primary contact.
                        if (entry.getPrimaryContact() == null || entry.getPrimaryContact().equals("")) {
                            if (entry.getMobile() != null) {
                                entry.setPrimaryContact(entry.getMobile());
                            }
                            if (entry.getBusinessPhoneNumber() != null) {
                                entry.setPrimaryContact(entry.getBusinessPhoneNumber());
                            }
                            if (entry.getHomePhoneNumber() != null) {
                                entry.setPrimaryContact(entry.getHomePhoneNumber());
                            }
                        }
                        
                        // Sorting after each add keeps the list in compareTo order, which the
                        // positions used by getContactItem depend on.
                        mFriendsAllContact.add(entry);
                        Collections.sort(mFriendsAllContact);
                        errorMessage = null;
                    } catch (Exception e) {
                        errorMessage = "Adding data is failed. " + e.getMessage();
                    }
                    
                    // Observers are notified on the main thread whether the add succeeded or
                    // failed; on failure errorMessage holds the reason.
                    Threading.executeOnMainThread(new Runnable() {
    					@Override
    					public void run() {
    						fireOnFriendsContactListUpdated();		
    					}
    				});
				}
			};
			Thread newThread = new Thread(writeData);
	        newThread.start();
		}
	}

	public void deleteAddressBookEntryService(String nickName)
			throws LdapException {
		Log.d(LOG_TAG, "deleteAddressBookEntryService ");
	}

	/**
	 * Returns the stored message and clears it, so each failure is reported to at most one caller.
	 */
	@Override
	public String getAndEraseErrorMessage() {
		String res = errorMessage;
		errorMessage = null;
		return res;
	}

	@Override
	public LdapContactDataObject getContact(String key) throws LdapException {
		return getContactByKey(key);
	}

	/**
	 * Returns a new list on each call; it is empty whenever mFriendsAllContact is set, which it is
	 * from construction.
	 */
	public List<LdapContactDataObject> getContactByAddress(String address)
			throws LdapException {
		Log.d(LOG_TAG, "getContactByAddress " + address);
		return mFriendsAllContact == null ? null : new ArrayList<LdapContactDataObject>();
	}

	/**
	 * position must lie within the list getData picks for the same all flag and search state;
	 * otherwise List.get throws IndexOutOfBoundsException.
	 */
	public LdapContactDataObject getContactItem(int position, boolean all) throws LdapException {
		LdapContactDataObject contactInfoObject = null;

		List<LdapContactDataObject> currentContact = getData(all);
		contactInfoObject = currentContact.get(position);

		return contactInfoObject;
	}

	public LdapContactDataObject getDirectoryContact(String nickname) throws LdapException {
		return getDirectoryContactByKey(nickname);
	}

	@Override
	public LdapContactDataObject getDirectoryContactItem(int position) throws LdapException {
		return mDirectorySearchData.get(position);
	}

	@Override
	public int getDirectoryListSize() throws LdapException {
		return mDirectorySearchData.size();
	}
	
	@Override
	public ILdapContactCtrlEvents getEvents() {
		return this;
	}

    /**
     * Size of the same list getContactItem indexes, so positions 0 to size-1 are valid for the
     * same all flag.
     */
    public int getListSize(boolean all) throws LdapException {
        return mFriendsAllContact == null ? 0 : getData(all).size();
    }

	public void modifyAddressBookEntryService(String key,
			LdapContactDataObject data) throws LdapException {
		Log.d(LOG_TAG, "modifyAddressBookEntryService ");
	}

	/**
	 * Reloads friends only when friendsListEnabled is set. A non-null
	 * runningLoadingFriendsContactDataThread means a reload is already running, and changes that
	 * arrive then are dropped rather than queued.
	 */
	@Override
	public void onAddressBookChanged(int type, String key) {
		boolean friendsListEnable = friendsListEnabled;
		if (friendsListEnable) {
			synchronized (this) {
				if (runningLoadingFriendsContactDataThread == null) {
					Runnable task = new Runnable() {
						public void run() {
							try {
								loadContactData();
							} catch (LdapException e) {
								Log.e(LOG_TAG, "Reload Genband address book is failed.", e);
							}
							Threading.executeOnMainThread(new Runnable() {
								@Override
								public void run() {
									fireOnFriendsContactListUpdated();
									// Cleared on the main thread after observers are told, so the
									// next change can start a new reload.
									runningLoadingFriendsContactDataThread = null;
								}
							});

						}
					};
					runningLoadingFriendsContactDataThread = new Thread(task);
					runningLoadingFriendsContactDataThread.start();
				}
			}
		}
	}
	/**
	 * Set under the lock when a reload starts and cleared on the main thread when it ends.
	 */
	Thread runningLoadingFriendsContactDataThread = null;
	/**
	 * Starts false; onAddressBookChanged does nothing while it is false.
	 */
	private boolean friendsListEnabled = false;

	@Override
	public void onPresenceStatusChanged(Account acc, String fromAddress,
			Presence.EPresenceStatus status, String note) {
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> rc) {
		mController.getPresenceCtrl().getObservable().detachObserver(this);
	}

	@Override
	public void onSettingsChanged(Set<ESetting> setting) {
	}

	@Override
	public void onSubscriptionStartResult(int result) {
	}

	@Override
	public void onSubscriptionStopResult(int result) {
	}

	/**
	 * compareTo reads the sort order setting on each call, so re-sorting in place applies a
	 * changed order to both full friends lists; the search result lists are left as they are.
	 */
	public void reSortFriends() {
		if (mFriendsAllContact != null) {
			Collections.sort(mFriendsAllContact);
		}
		if (mFriendsOnlineContact != null) {
			Collections.sort(mFriendsOnlineContact);
		}
	}

	public void reloadBuddyList() {
	}

	@Override
	public void setDirectorySearchString(final String searchString) {
		Log.d(LOG_TAG, "setDirectorySearchString " + searchString);
		if (!mIsSearching) {
			if (searchString != null && !searchString.equals("")) {
				synchronized (this) {
					Runnable writeData = new Runnable() {
						public void run() {
							try {
								mIsSearching = true;
								loadDirectoryContactData(searchString);
								errorMessage = null;
								
								// Repeat with the latest string if a new search came in meanwhile
								while (mRestartSearch) {
									// The flag is cleared before searching, so a request that
									// arrives during this pass triggers one more pass.
									mRestartSearch = false;
									loadDirectoryContactData(mReSearchString);
									errorMessage = null;
								}
							} catch (Exception e) {
								errorMessage = "Directory searching has failed.";
								Log.e(LOG_TAG, "Directory searching has failed. "
										+ e.getMessage());
							}

							Threading.executeOnMainThread(new Runnable() {
								@Override
								public void run() {
									// Cleared before the restart check so that the recursive call
									// below is treated as idle and starts a new worker.
									mIsSearching = false;
									fireOnDirectoryContactListUpdated();
									if (mRestartSearch) {
										mRestartSearch = false;
										setDirectorySearchString(mReSearchString);
									}
								}
							});
						}
					};

					Thread newSearchThread = new Thread(writeData);
					// Set before start so that a request arriving before the worker runs is queued
					// instead of getting a second worker.
					mIsSearching = true;
					newSearchThread.start();
				}
			} else {
				// A new empty list is swapped in rather than clearing the old one, the same way
				// searches replace results.
				mDirectorySearchData = new ArrayList<LdapContactDataObject>();
				fireOnDirectoryContactListUpdated();
			}
		} else {
			// Only the newest string is kept; the running worker or its main-thread callback picks
			// it up.
			mRestartSearch = true;
			mReSearchString = searchString;
			Log.d(LOG_TAG, "new search started before last one finished");
		}
	}

	@Override
	public void shutDown() throws Throwable {
	}
}
