/*
 * Keeps a map from local contact ids to numbers and AORs that a discovery server reports, and
 * drives two background tasks: a loading task for reloading contacts and a sync task for talking
 * to the server. Contact-change and account-change callbacks lead to runTask, and the completion
 * callbacks decide which task runs next. The delta, the discovered map, the number-to-id cache and
 * the paging state (page, remaining count, cookies) are read and written through synchronized
 * accessors. The discovered map is saved to a private file as three-line records and restored in
 * initialize. A daemon timer re-arms itself after each run and starts a sync every refresh
 * interval.
 */
package com.lanvino.common.controller.contact.discovery;

import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.DialPlanHelper;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.local.ContactsObserver;
import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;

public class ContactDiscoveryController extends
		RCtrlBase<IContactDiscoveryCtrlObserver, IContactDiscoveryCtrlActions>
		implements IAccountsCtrlObserver, IContactDiscoveryCtrlActions, IContactDiscoveryCtrlObserver, ContactsObserver.ContactsChangeListener, IContactsCtrlObserver
{
	private final String LOG_TAG = "ContactDiscoveryController";

	/**
	 * Kinds of delta entry; toString returns the constant name, so ADD prints as "ADD".
	 */
	protected enum EDeltaType {
		DELETE, EDIT, ADD;

		@Override
		public String toString() {
			return name();
		}
	}

	/**
	 * Commands accepted by runTask: RELOAD_CONTACTS starts the loading task and SYNCHRONIZE starts
	 * the sync task.
	 */
	public enum ECommand {
		RELOAD_CONTACTS,
		SYNCHRONIZE;
	}
	
	/**
	 * Set when runTask cancels a live task. While a flag is true, runTask starts no new task of
	 * that kind, so callers clear the flag before asking again.
	 */
	private boolean mIsLoadingScheduled=false;
	private boolean mIsSyncScheduled=false;
	private Context mAppContext;
	private IController mController;
	private ISettingsCtrlActions mSettings;
	private IAccountsCtrlActions mAccounts;
	private ContactsObserver mContactsObserver;
	private ContactDiscoveryLoadingThread mLoadingThread;
	private ContactDiscoverySyncThread mSyncThread;
	
	private Account mDiscoveryAccount;
	
	/**
	 * Created lazily by getLock, so every caller shares the same monitor object.
	 */
	private Object mLock;
	private Set<ContactPair> mDelta; // contacts from local data source, waiting to be sent to the server
	private SparseArray<ContactDiscoverySyncThread.Number> mDiscovered; // list of discovered contacts, maps id -> num|aor
	/**
	 * mergeLists needs this cache to turn a server number back into contact ids, and it fails
	 * while the cache is null.
	 */
	private Map<String, HashSet<Integer>> mContactsCache; // maps num -> Set<id>
	
	// data for synchronization
	private int mCurrentPage = -1;
	/**
	 * Together with mCurrentPage, -1 means no paged sync batch is in progress. onSyncCompleted
	 * sets both back to -1 when nothing remains.
	 */
	private int mRemainingContacts = -1;
	/**
	 * Cookies kept between paged sync requests and cleared once the sync finishes or the state is
	 * reset.
	 */
	private Header[] mCookies;
	
	private Timer mRefresher;
	private TimerTask mScheduledRefresh;

	/**
	 * Registers with the contacts controller, the accounts controller and the content observer,
	 * whether or not discovery is on. When it starts disabled, initialize runs later from
	 * onAccountChangedDeletedOrAdded.
	 */
	public ContactDiscoveryController(IController pController) {
		mAppContext = pController.getContext();
		mController = pController;
		mSettings = pController.getSettingsCtrl().getEvents();
		mAccounts = pController.getAccountsCtrl().getEvents();
		mContactsObserver = ContactsObserver.register(mAppContext);


		mController.getContactsCtrl().getObservable().attachObserver(this);
		mController.getAccountsCtrl().getObservable().attachObserver(this);
		mContactsObserver.addContactsChangeListener(this);

		if (isDiscoveryEnabled()) {
			initialize();
		}
	}

	/**
	 * Arms the refresh timer, then adds the saved entries into the current discovered map with
	 * put, so existing ids not in the file are kept. It then requests a contact reload.
	 */
	public synchronized void initialize() {
		if (isDiscoveryEnabled()) {
			startTimer();
		}
		if (readDiscoveredFromFile()) {
			Log.i(LOG_TAG, "Restored data from file");
		}
		runTask(ECommand.RELOAD_CONTACTS);

	}
	
	/**
	 * runTask does nothing while this flag is false; checkForDiscovery and the account callback
	 * write it.
	 */
	public boolean isDiscoveryEnabled() {
		return mSettings.getBool(ESetting.FeatureContactDiscovery);
	}

	@Override
	public IContactDiscoveryCtrlActions getEvents() {
		return this;
	}

	@Override
	public void shutDown() throws Throwable {
	}

	/**
	 * Detaches every listener, then cancels the timer and both tasks with interruption, so no
	 * further callbacks start new work.
	 */
	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> pCtrl) {
		mController.getContactsCtrl().getObservable().detachObserver(this);
		mController.getContactDiscoveryCtrl().getObservable().detachObserver(this);
		mController.getAccountsCtrl().getObservable().detachObserver(this);
		mContactsObserver.unregister();
		if (mRefresher != null) {
			mRefresher.cancel();
		}
		if (mScheduledRefresh != null) {
			mScheduledRefresh.cancel();
		}
		if (mLoadingThread != null) {
			mLoadingThread.cancel(true);
		}
		if (mSyncThread != null) {
			mSyncThread.cancel(true);
		}
	}

	@Override
	public void onVpnConnectionFailed(int pCode, String pMessage) {
	}

	@Override
	public void onAccountStatusChanged(Account pAccount, EAccountStatus pStatus, int pCause, String pWarning) {
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail pVM) {
	}

	@Override
	public void onPrimaryAccountChanged(Account pNwPrimary) {
	}

	/**
	 * Compares the state before and after checkForDiscovery. Example: an account with CdEnabled is
	 * added while none existed, so wasEnabled is false and isEnabled is true; its settings are
	 * copied and initialize runs. Dial plans are compared as sets in both directions, so order and
	 * duplicates make no difference.
	 */
	@Override
	public void onAccountChangedDeletedOrAdded(Account account) {
		boolean discoveryWasEnabled = isDiscoveryEnabled();
		List<DialPlanHelper.DialPlan> before = DialPlanHelper.getAllDialPlans(mDiscoveryAccount);
		checkForDiscovery();
		boolean discoveryIsEnabled = isDiscoveryEnabled();
		List<DialPlanHelper.DialPlan> after = DialPlanHelper.getAllDialPlans(mDiscoveryAccount);
		boolean dialPlansEqual = before.containsAll(after) && after.containsAll(before);
		
		// startTimer reads ContactDiscoveryRefreshInterval, so these values must be copied before
		// initialize runs.
		if(discoveryIsEnabled) {
			int pageSize = mDiscoveryAccount.getInt(EAccSetting.CdPageSize);
			long refreshInterval = mDiscoveryAccount.getLong(EAccSetting.CdRefreshTime);
			String url = mDiscoveryAccount.getStr(EAccSetting.CdServiceUrl);
			
			mSettings.set(ESetting.FeatureContactDiscovery, true);
			mSettings.set(ESetting.ContactDiscoveryMaxEntries, pageSize);
			mSettings.set(ESetting.ContactDiscoveryRefreshInterval, refreshInterval);
			mSettings.set(ESetting.ContactDiscoveryUrl, url);
			
			if(!discoveryWasEnabled) {
				initialize();
			}
		}
		
		// Turning discovery off or changing the dial plans makes stored numbers unreliable. All
		// sync state is dropped, the revision goes back to 0 and the file is deleted, so the next
		// sync starts from scratch.
		if(!discoveryIsEnabled || !dialPlansEqual) {
			setContactsCache(null);
			setCurrentPage(-1);
			setCookies(null);
			setDelta(null);
			setDiscovered(new SparseArray<ContactDiscoverySyncThread.Number>());
			setRemainingContacts(-1);
			mSettings.set(ESetting.ContactDiscoveryLocalRevision, 0);
			deleteFile();
		}

		// Runs in every case; runTask ignores it while discovery is disabled.
		onContactListChanged();
	}

	/**
	 * Syncs only when there is a non-empty delta. Clearing the flag lets runTask either start a
	 * sync or cancel the live one.
	 */
	@Override
	public synchronized void onSyncNeeded() {
		if(mDelta!=null && mDelta.size()>0) {
			mIsSyncScheduled = false;
			runTask(ECommand.SYNCHRONIZE);
		}
	}

	@Override
	public void onContactListChanged() {
		Log.i(LOG_TAG, "onContactListChanged(). Scheduled loading? [" + mIsLoadingScheduled + "]");
		// Clearing the flag first means runTask either cancels a live loader (setting the flag
		// again) or starts a fresh one.
		mIsLoadingScheduled = false;
		runTask(ECommand.RELOAD_CONTACTS);
	}

	@Override
	public void onContactDeleted() {
	}

	@Override
	public void onContactsLoaded() {
	}

	/**
	 * Decides the next step once a sync ends. A pending reload with no pending sync comes first.
	 * Example: remaining 120 with delta 0 starts the next page's sync. Remaining 0 with delta 0
	 * resets the paging state and stops.
	 */
	@Override
	public synchronized void onSyncCompleted() {
		int delta = mDelta == null ? 0 : mDelta.size();
		int disc = mDiscovered == null ? 0 : mDiscovered.size();
		if(mIsLoadingScheduled && !mIsSyncScheduled) {
			mIsLoadingScheduled = false;
			mIsSyncScheduled = false;
			runTask(ECommand.RELOAD_CONTACTS);
		} else if(mIsSyncScheduled && getRemainingContacts() == -1) {
			onSyncNeeded();
		} else if(getRemainingContacts() > 0 || delta > 0) {
			mIsSyncScheduled = false;
			runTask(ECommand.SYNCHRONIZE);
		} else {
			setCurrentPage(-1);
			setRemainingContacts(-1);
			setCookies(null);
			Log.i(LOG_TAG, "Sync finished! Current delta: " + delta + ", discovered: " + disc);
		}
	}

	@Override
	public void onContactsChange() {
		Log.i(LOG_TAG, "onContactsChange()");
		onContactListChanged();
	}
	
	protected synchronized int getCurrentPage() {
		return mCurrentPage;
	}
	
	protected synchronized Map<String, HashSet<Integer>> getContactsCache() {
		return mContactsCache;
	}

	protected synchronized Set<ContactPair> getDelta() {
		return mDelta;
	}
	
	protected synchronized Account getAccount() {
		return mDiscoveryAccount;
	}

	/**
	 * Created under this object's lock, so two threads can never get different lock objects.
	 */
	protected synchronized Object getLock() {
		if (mLock == null) {
			mLock = new Object();
		}
		return mLock;
	}

	/**
	 * Never returns null; a missing map is replaced by an empty one.
	 */
	protected synchronized SparseArray<ContactDiscoverySyncThread.Number> getDiscovered() {
		if (mDiscovered == null) {
			mDiscovered = new SparseArray<ContactDiscoverySyncThread.Number>();
		}
		return mDiscovered;
	}

	@Override
	public ContactDiscoverySyncThread.Number getDiscoveryNumber(int contactId) {
		synchronized (this) {
			return getDiscovered().get(contactId);
		}
	}

	@Override
	public boolean isDiscoveryContact(int contactId) {
		return getDiscoveryNumber(contactId) != null;
	}

	protected synchronized int getRemainingContacts() {
		return mRemainingContacts;
	}

	protected synchronized Header[] getCookies() {
		return mCookies;
	}
	
	protected synchronized void setCookies(Header[] cookies) {
		this.mCookies = cookies;
	}

	protected synchronized void setRemainingContacts(int remainingContacts) {
		this.mRemainingContacts = remainingContacts;
	}
	
	/**
	 * Notifies this controller's observers. The class implements these same callbacks, whose code
	 * reacts to them.
	 */
	protected void fireOnSyncNeeded() {
		notifyObserver(new INotificationAction<IContactDiscoveryCtrlObserver>() {
			@Override
			public void execute(IContactDiscoveryCtrlObserver observer) {
				observer.onSyncNeeded();
			}
		});
	}
	
	protected void fireOnSyncCompleted() {
		notifyObserver(new INotificationAction<IContactDiscoveryCtrlObserver>() {
			@Override
			public void execute(IContactDiscoveryCtrlObserver observer) {
				observer.onSyncCompleted();
			}
		});
	}
	
	/**
	 * Picks the first account with CdEnabled. Example: A off, B on, C on gives B. The feature flag
	 * then equals whether one was found; with no accounts it becomes false.
	 */
	protected synchronized void checkForDiscovery() {
		if(mAccounts == null || mSettings == null) {
			return;
		}
		
		List<Account> accounts = mAccounts.getAccountsSize() > 0 ? mAccounts.getAccounts() : null;

		Account discoveryAccount = null;
		if(accounts != null) {
			for(Account account : accounts) {
				if(account.getBool(EAccSetting.CdEnabled)) {
					discoveryAccount = account;
					break;
				}
			}
		}
		
		mDiscoveryAccount = discoveryAccount;
		boolean enabled = mDiscoveryAccount == null ? false : mDiscoveryAccount.getBool(EAccSetting.CdEnabled);

		mSettings.set(ESetting.FeatureContactDiscovery, enabled);
	}
	
	/**
	 * A failed delete is only logged; writeDiscoveredToFile carries on.
	 */
	private synchronized void deleteFile() {
		try {
	        mController.getContext().deleteFile("DiscoveryContacts.dsc");
		} catch (Exception e) {
			Log.d(LOG_TAG, "Could not delete the storage file.", e);
		}
	}
	
	// SERIALIZATION FORMAT: 
	// each entry takes three lines: ID\nNUM\nAOR\n
	private synchronized boolean writeDiscoveredToFile() {
    	// Deletes the old file and writes every entry as three lines. Example: id 5, num N, aor A
    	// gives "5\nN\nA". trim drops the final newline, and an empty map writes an empty file.
    	// Any exception returns false.
    	boolean success = true;
    	
    	try {
			deleteFile();

			// Prepare the String to write to the file
			StringBuilder sb = new StringBuilder();
			for(int i=0; i<getDiscovered().size(); i++) {
				int key = getDiscovered().keyAt(i);
				ContactDiscoverySyncThread.Number number = getDiscovered().get(key);
				sb.append(key).append("\n").append(number.num).append("\n").append(number.aor).append("\n");
			}
			String contents = sb.toString().trim();
			
			// Open the output stream through the MDM file utilities
			OutputStream os = MdmUtils.getAppropriateFileUtils().openOutputStream(mController.getContext(), "DiscoveryContacts.dsc", Context.MODE_PRIVATE);
				
			// Write to the file
			try {
				os.write(contents.getBytes());
			} finally {
				os.close();
			}
		} catch (Exception e) {
			success = false;
			Log.w(LOG_TAG, "Error while writing to file - ", e);
		}
		
		return success;
	}
	
	/**
	 * Saves the revision first, then applies removals before additions, so a number in both sets
	 * ends up discovered. Example: a number cached for ids 3 and 8 maps both ids to it. Numbers
	 * missing from the cache are ignored, and sent pairs leave the delta. Returns the result of
	 * the file write.
	 */
	protected synchronized boolean mergeLists(Set<ContactDiscoverySyncThread.Number> add, Set<ContactDiscoverySyncThread.Number> remove, Set<ContactPair> sent, long newRevision) {
		boolean success = true;
		
		// With null input, a negative revision or no cache, nothing changes, not even the
		// revision.
		if(add==null || remove==null || sent==null || newRevision<0 || mContactsCache==null) {
			success = false;
		} else {
			// save new revision
			mSettings.set(ESetting.ContactDiscoveryLocalRevision, newRevision);
		
			for(ContactDiscoverySyncThread.Number removedNum : remove) {
				Set<Integer> ids = mContactsCache.get(removedNum.num);
				if(ids != null) {
					for(Integer id : ids) {
						getDiscovered().remove(id);
					}
				}
			}
			
			for(ContactDiscoverySyncThread.Number addedNum : add) {
				Set<Integer> ids = mContactsCache.get(addedNum.num);
				if(ids != null) {
					for(Integer id : ids) {
						getDiscovered().put(id, addedNum);
					}
				}
			}
			
			if(mDelta != null) {
				mDelta.removeAll(sent);
			}
			
			success = writeDiscoveredToFile();
		}

		return success;
	}

	@Override
	public void onPhoneNumberListUpdated() {
	}

	/**
	 * Null, blank or account-less input comes back unchanged; otherwise the discovery account's
	 * dial plan normalises it.
	 */
	protected synchronized String applyDialPlan(String phoneNumber) {
		if (phoneNumber == null || phoneNumber.trim().isEmpty() || mDiscoveryAccount == null) {
			return phoneNumber;
		}
		String normalised = DialPlanHelper.applyDialPlan(phoneNumber, mDiscoveryAccount);
		return normalised;
	}

	/** On finish that was not successful */
	protected void onOperationCanceled(AsyncTask<Void, Void, Boolean> pFinishedTask) {
		// Restarts pending work after a task ends without success, by the same rules
		// onSyncCompleted uses for a pending sync or reload.
		if(pFinishedTask instanceof ContactDiscoverySyncThread) {
			if(mIsSyncScheduled) {
				onSyncNeeded();
			}
		} else if(pFinishedTask instanceof ContactDiscoveryLoadingThread) {
			if(mIsLoadingScheduled && !mIsSyncScheduled) {
				mIsLoadingScheduled = false;
				runTask(ECommand.RELOAD_CONTACTS);
			}
		}
	}

	/**
	 * Restarting is done in two steps. A live task is cancelled and the flag is set. The next
	 * call, made after a callback clears the flag, starts a new task. Example: the first reload
	 * starts a loader; a second cancels it; onOperationCanceled then clears the flag and starts a
	 * fresh one.
	 */
	protected synchronized void runTask(ECommand pCmd) {
		if(isDiscoveryEnabled()) {
			switch(pCmd) {
			case RELOAD_CONTACTS:
				// cancel if running
				if(mLoadingThread != null && !mLoadingThread.isCancelled()) {
					mIsLoadingScheduled = true;
					mLoadingThread.cancel(true);
					mLoadingThread = null;
				} else if(!mIsLoadingScheduled) {
					mLoadingThread = new ContactDiscoveryLoadingThread(this, mAppContext);
					mLoadingThread.execute((Void) null);
				}
				
				break;
			case SYNCHRONIZE:
				// cancel if running
				if(mSyncThread != null && !mSyncThread.isCancelled()) {
					mIsSyncScheduled = true;
					mSyncThread.cancel(true);
					mSyncThread = null;
				} else if(!mIsSyncScheduled) {
					mSyncThread = new ContactDiscoverySyncThread(this, mSettings);
					mSyncThread.execute((Void) null);
				}
				
				break;
			}
		}
	}
	
	/**
	 * Read from storage file and save the contents on mDiscovered.
	 * 
	 * SERIALIZATION FORMAT: 
	 * each entry takes three lines: ID\nNUM\nAOR\n
	 */
	@SuppressWarnings("resource")
	private synchronized boolean readDiscoveredFromFile() {
		// Reads lines up to the first blank one and parses them in groups of three. A partial last
		// group or a non-numeric id throws and returns false, but entries already put stay. A
		// missing file also returns false.
		boolean success=true;
		
		try {
			// Retrieve a BufferedReader on the storage file
			BufferedReader bufferedReader = new BufferedReader(new FileReader(MdmUtils.getAppropriateFileUtils().newFile(mController.getContext().getFilesDir(), "DiscoveryContacts.dsc")));
			
			// Read each line until there is no more
			String line = bufferedReader.readLine();
			List<String> splitList = new ArrayList<String>();
			
			while(line != null && !line.trim().isEmpty()) {
				splitList.add(line.trim());
				line = bufferedReader.readLine();	
			}
			bufferedReader.close();
			
			// i is advanced inside the body, three times per entry.
			for(int i=0; i<splitList.size();) {
				// Retrieve id
				int id = Integer.parseInt(splitList.get(i++));
				String num = splitList.get(i++);
				String aor = splitList.get(i++);

				// Add it to the discovered list
				getDiscovered().put(id, new ContactDiscoverySyncThread.Number(num, aor));
			}
		} catch (FileNotFoundException fnfe) {
			Log.w(LOG_TAG, "File not found");
			success = false;
		} catch (Exception e) {
			success = false;
			Log.w(LOG_TAG, "Something went wrong - ", e);
		}

		return success;
	}

	protected synchronized void setCurrentPage(int currentPage) {
		this.mCurrentPage = currentPage;
	}

	protected synchronized void setDelta(Set<ContactPair> delta) {
		this.mDelta = delta;
	}
	
	protected synchronized void setContactsCache(Map<String, HashSet<Integer>> contactsCache) {
		this.mContactsCache = contactsCache;
	}

	protected synchronized void setDiscovered(SparseArray<ContactDiscoverySyncThread.Number> discovered) {
		this.mDiscovered = discovered;
	}
	
	/**
	 * Replaces any earlier timer and schedules one run after the interval plus 1000 ms; for
	 * example, 60000 fires after 61000 ms. Each run calls startTimer again, which makes the
	 * refresh periodic and re-reads the interval.
	 */
	private void startTimer() {
		if(mSettings != null) {
			long refreshInterval = mSettings.getLong(ESetting.ContactDiscoveryRefreshInterval);
			
			if(mRefresher != null) {
				mRefresher.cancel();
				mRefresher.purge();
			}
			if(mScheduledRefresh != null) {
				mScheduledRefresh.cancel();
			}

			mScheduledRefresh = new TimerTask() {
				@Override
				public void run() {
					Log.i(LOG_TAG, "Auto-refresh initiated");
					
					// A page other than -1 means a batch is in progress, so this refresh skips the
					// sync but still re-arms.
					if(getCurrentPage() == -1) {
						mIsSyncScheduled = false;
						runTask(ECommand.SYNCHRONIZE);
					} else {
						Log.d(LOG_TAG, "Auto-refresh is disabled because the server is in batch mode");
					}
					startTimer();
				}
			};
			
			// A daemon timer, so it never keeps the process alive by itself.
			mRefresher = new Timer(true);
			mRefresher.schedule(mScheduledRefresh, refreshInterval + 1000);
		}
	}
}
