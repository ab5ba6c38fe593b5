/*
 * Manages the app's list of SIP and XMPP accounts. It loads them from numbered settings slots and
 * keeps them in memory beside parallel GUI-visibility maps and a cache of copies that are handed
 * to callers. Every account action (create, change, enable, disable, remove) updates the in-memory
 * list and drives login or logout through the registration manager or the XMPP manager. It then
 * repairs the primary-account nickname, writes everything back in one settings transaction and
 * notifies observers. It also reacts to settings changes, registration status and voicemail
 * indications. It schedules battery-saver logout and login with a debounce and a delayed recheck,
 * retries presence publication while XMPP connects, and fetches an account points balance over
 * HTTP off the main thread.
 */
package com.lanvino.common.controller.accounts;

import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.im.protocols.XMPPImManager;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EBatterySaverMode;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.EMediaType;
import com.lanvino.common.controller.settings.branding.IGuiGroupKey;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.observers.IMwiObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.IRegistrationManagerObserver;
import com.lanvino.common.suainterface.MwiManager;
import com.lanvino.common.suainterface.RegistrationManager;
import com.lanvino.common.suainterface.SipStackManager;
import com.lanvino.common.suainterface.StackInitException;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.broadworks.BroadWorksException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Acts both as the actions object returned by getEvents() and as an observer of settings, MWI and
 * registration events, so the same instance receives its own callbacks from the managers it
 * attaches to in the constructor.
 */
public class AccountsCtrl extends RCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions>
		implements IAccountsCtrlActions, ISettingsObserver, IMwiObserver, IRegistrationManagerObserver {
	
	private static final String TAG = "AccountsCtrl";
	
	/**
	 * Used to reach sibling controllers (phone, IM, network, license, push and others) at call
	 * time rather than holding them directly.
	 */
	private IController mController;
	private ISettingsCtrlActions mSettingsCtrl;
	private RegistrationManager mRegManager;
	
	private MwiManager mVoicemailManager;
	
	/**
	 * Capacity limits read once at construction; mMaxAccounts also fixes how many "AccountN"
	 * settings slots are read and written.
	 */
	private int mMaxAccounts;
	private int mMaxSipAccounts;
	private int mMaxXmppAccounts;
	/**
	 * Internal, mutable account instances in settings-slot order; index i here always corresponds
	 * to index i of mAccountGuiVisibilities and to setting "Account"+i.
	 */
	private ArrayList<Account> mAccounts = new ArrayList<Account>();
	/**
	 * Parallel to mAccounts: every add or remove on one list must be done at the same index on the
	 * other, or visibility maps get attached to the wrong account.
	 */
	private ArrayList<Map<String, EGuiVisibility>> mAccountGuiVisibilities = 
				new ArrayList<Map<String, EGuiVisibility>>();
	
	/**
	 * Nickname of the primary account; fixPrimaryAccount keeps it pointing at an enabled non-XMPP
	 * account where possible.
	 */
	private String mPrimaryAccNickname;
	
	/**
	 * Created in the constructor on the constructing thread's Looper; used to post presence-update
	 * retries.
	 */
	private Handler mPresenceUpdateHandler;
	/**
	 * Retry count for startAccountAndPresenceUpdateProcess; each retry waits counter × 500 ms, and
	 * retries stop after 10.
	 */
	private short mPresenceUpdateCounter = 0;
	private final Runnable mAccountAndPresenceUpdateRunnable = new Runnable() {
		@Override
		public void run() {
			startAccountAndPresenceUpdateProcess();
		}
	};
	
	/**
	 * Cache from account id to a copy of the internal account; null means "rebuild on next
	 * getAccountClone", which is how readAccountsFromSettings invalidates it.
	 */
	private HashMap<Integer, Account> mAccountClones = null;

	/**
	 * True between a battery-saver logout and the next registerAccounts; read by getInBatterySaver
	 * and updateBatterySaverStatus.
	 */
	private Boolean mInBatterySaverMode = false;
	/**
	 * Guards the register/unregister decisions and the delayed timer task so logout and login
	 * cannot interleave.
	 */
	private final Object mBatterySaverLock = new Object();
	/**
	 * Set by the delayed enter step when saver mode applies and cleared by the delayed exit step.
	 */
	private boolean mEnteringBatterySaverMode = false;
	/**
	 * Set by enterBatterySaver and cleared by exitBatterySaver; updateBatterySaverStatus only
	 * exits saver mode when this is false.
	 */
	private boolean mAppIsInBackground = false;
	/**
	 * Replaced with a new Timer on every unregisterAccounts call, because a cancelled
	 * java.util.Timer cannot schedule further tasks.
	 */
	private Timer mBatterySaverTimer = new Timer();
	/**
	 * Time in milliseconds of the last enter or exit request, used to space battery-saver actions
	 * at least 5 seconds apart.
	 */
	private long mLastBatterySaverAction = 0;
	private Handler mBatterySaverHandler;
	
	/**
	 * The max limits must be read before readAccountsFromSettings, whose loop is bounded by
	 * mMaxAccounts; accounts are loaded before the settings observer is attached. A
	 * StackInitException from the SIP stack is only logged, so construction continues without it.
	 */
	public AccountsCtrl(IController controller, ISettingsCtrlActions settingsCtrlActions) {
		mController = controller;
		mSettingsCtrl = settingsCtrlActions;

		mMaxAccounts = mSettingsCtrl.getInt(ESetting.MaxAccounts);
		mMaxSipAccounts = mSettingsCtrl.getInt(ESetting.MaxSipAccounts);
		mMaxXmppAccounts = mSettingsCtrl.getInt(ESetting.MaxXmppAccounts);
		
		readAccountsFromSettings();
		readPrimaryAccNicknameFromSettings();
		
		XMPPImManager.getInstance().init(mSettingsCtrl, mController, this);
		
		try {
			SipStackManager.getInstance().init(mController, mSettingsCtrl, this);
		} catch (StackInitException e) {
			Log.e(TAG, "StackInitException!!!", e);
		}
		
		mRegManager = RegistrationManager.getInstance(controller, mSettingsCtrl, this);
		mRegManager.attachObserver(this);
		attachSettingsObserver();
		
		mPresenceUpdateHandler = new Handler();
		mVoicemailManager = MwiManager.getInstance();
		mVoicemailManager.attachObserver(this); 
		mInBatterySaverMode = false;
		mBatterySaverHandler = new Handler();
	}
	
	/**
	 * Re-initializes the registration manager; changeAccount calls this when asked to unregister
	 * so edited account values take effect.
	 */
	@Override
	public void reInit() {
		Log.d(TAG, "reInit() called.");
		mRegManager.reInitialize();
	}

		
	/**
	 * Fetches the points balance for one internal account instance: the HTTP request runs in
	 * doInBackground on a worker thread, and onPostExecute, on the UI thread, refreshes the cached
	 * copy and notifies observers with it.
	 */
	private class UpdateAccountPointsAsyncTask extends AsyncTask<Account, Void, Account>{
		 
		@Override
		protected Account doInBackground(Account... params) {
			Account a = params[0];
			// Mutates the internal account passed in, not a caller's copy, so the new points
			// persist in memory.
			a.setPhytterPoints(getPhytterPoints(a.getUserName(),a.getPassword()));
			return a;
		}
		
		@Override
		protected void onPostExecute(final Account result) {
			updateAccountClone(result);
			fireOnAccountChangedDeletedOrAdded(getAccountClone(result.getId()));
	     }
	 }
	
	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> rCtrl) {
		//There is no need to do anything here.
	}
	

	/**
	 * Stops pending presence retries and battery-saver work first, then detaches from settings,
	 * registration and MWI, destroys the SIP stack, and only then tells observers this controller
	 * is going down.
	 */
	@Override
	public void shutDown() throws Throwable {
		Log.d(TAG, "shutdown()");
		
		mPresenceUpdateHandler.removeCallbacks(mAccountAndPresenceUpdateRunnable);
		mPresenceUpdateHandler = null;
		mBatterySaverHandler.removeCallbacksAndMessages(null);
		mBatterySaverTimer.cancel();
		detachSettingsObserver();
		mRegManager.detachObserver(this);
		mVoicemailManager.detachObserver(this);
		SipStackManager.destroyInstance();
		
		fireOnRCShuttingDown();
	}
	
	///<!-- Accounts list management
	/**
	 * Method writes list of accounts to settings.
	 * This method should be called after each change of member variable mAccounts.
	 */
	private void writeAccountsToSettings() {
		// Commits all account slots in one transaction; the observer is detached around the commit
		// so this controller does not treat its own write as an external account change and reload
		// everything in onSettingsChanged.
		SettingsCtrl.SettingsUpdateTransaction transaction = mSettingsCtrl.startUpdateTransaction();
		writeAccountsToSettings(transaction);
		detachSettingsObserver();
		transaction.commitUpdates();
		attachSettingsObserver();
	}
	
	/**
	 * Writes every slot from 0 to mMaxAccounts-1, clearing unused ones. Example: mMaxAccounts = 3
	 * and two accounts sets Account0, Account1 and their visibility maps, and sets Account2 and
	 * Account2_GuiVisibilities to null. ESetting.valueOf throws IllegalArgumentException if the
	 * enum lacks a slot constant.
	 */
	private void writeAccountsToSettings( SettingsCtrl.SettingsUpdateTransaction transaction ) {
		for (int i=0; i < mMaxAccounts; i++) {
			String accKey = "Account" + i;
			String accGuiVisKey = accKey + "_GuiVisibilities";
			ESetting accKeyEnum = ESetting.valueOf(accKey);
			ESetting accGuiVisKeyEnum = ESetting.valueOf(accGuiVisKey);
			if (i < mAccounts.size()) {
				transaction.set(accKeyEnum, mAccounts.get(i).getAccountSettings());
				transaction.set(accGuiVisKeyEnum, mAccountGuiVisibilities.get(i));
			} else {
				// Clearing trailing slots keeps stored accounts contiguous, which
				// readAccountsFromSettings relies on because it stops at the first empty slot.
				transaction.set(accKeyEnum, (Map) null);
				transaction.set(accGuiVisKeyEnum, (Map) null);
			}
		}
	}
	
	/**
	 * Method reads list of accounts from settings.
	 * This method should be called on Ctrl start.
	 */
	private synchronized void readAccountsFromSettings() {
		// Clears both parallel lists and drops the clone cache so later lookups rebuild copies
		// from the freshly read accounts.
		mAccounts.clear();
		mAccountGuiVisibilities.clear();
		mAccountClones = null;
		String accKey;
		String accGuiVisKey;
		ESetting accKeyEnum;
		ESetting accGuiVisKeyEnum;
		
		for (int i=0; i < mMaxAccounts; i++) {
			accKey = "Account" + i;
			accGuiVisKey = accKey + "_GuiVisibilities";
			accKeyEnum = ESetting.valueOf(accKey);
			accGuiVisKeyEnum = ESetting.valueOf(accGuiVisKey);
			Map accSettings = mSettingsCtrl.getMap(accKeyEnum, EAccSetting.class, SimpleSettingValue.class);
			// The first missing slot ends the scan; accounts stored after a gap are not loaded.
			if (accSettings == null) break;
			Map guiVisibilities = mSettingsCtrl.getMap(accGuiVisKeyEnum, String.class, EGuiVisibility.class);
			mAccounts.add(new Account(accSettings));
			mAccountGuiVisibilities.add(guiVisibilities);
		}
	}

	/**
	 * Method writes primary account nickname to settings.
	 * This method should be called after each change of member variable mPrimaryAccNickname.
	 */
	private void writePrimaryAccNicknameToSettings() {
		// Writes outside any transaction, with the observer detached for the same reason as
		// writeAccountsToSettings.
		detachSettingsObserver();
		mSettingsCtrl.set(ESetting.PrimaryAccountNickname, mPrimaryAccNickname);
		attachSettingsObserver();
	}
	
	/**
	 * Variant that only stages the nickname in the caller's transaction; the caller commits and
	 * handles observer detaching.
	 */
	private void writePrimaryAccNicknameToSettings(SettingsCtrl.SettingsUpdateTransaction transaction) {
		transaction.set(ESetting.PrimaryAccountNickname, mPrimaryAccNickname);
	}


	/**
	 * Method reads primary account nickname from settings.
	 * This method should be called on Ctrl start.
	 */
	private void readPrimaryAccNicknameFromSettings() {
		mPrimaryAccNickname = mSettingsCtrl.getStr(ESetting.PrimaryAccountNickname);
	}

	/**
	 * The set of observed groups is fixed at attach time, so the BroadWorks group is included only
	 * if broadWorksEnabled() is true at that moment; the re-attach after every commit re-evaluates
	 * it.
	 */
	private void attachSettingsObserver() {
		ArrayList<ESettingGroup> groups = new ArrayList<ESettingGroup>();
		groups.add(ESettingGroup.AccountsData);
		groups.add(ESettingGroup.GlobalSettings);
		if (mSettingsCtrl.broadWorksEnabled()) {
			groups.add(ESettingGroup.BroadWorksData);
		}
		mSettingsCtrl.attachObserver(this, groups.toArray(new ESettingGroup[groups.size()]));
	}

	private void detachSettingsObserver() {
		mSettingsCtrl.detachObserver(this);
	}
	
	/**
	 * True if any setting in the AccountsData group appears in the changed set; an empty set
	 * returns false.
	 */
	private boolean isAccountSettingChanged(Set<ESetting> changedSet) {
		boolean isMatching = false;

		ESetting[] allAccountSettings = mSettingsCtrl.getSettingsByGroup(ESettingGroup.AccountsData);
		for (ESetting s : allAccountSettings) {
			if (changedSet.contains(s)) {
				isMatching = true;
				break;
			}
		}
		return isMatching;
	}


	/**
	 * Returns one more than the highest id in mAccounts. Example: ids 1, 3 and 7 give 8; an empty
	 * list gives 1. Ids of removed accounts can be reused if they were the highest.
	 */
	private int generateAccountId() {
		int id = 0;
		for (Account a: mAccounts) {
			id = (a.getId() > id)? a.getId(): id;
		}
		return ++id;
	}

	/**
	 * Method finds account in array list.
	 * @param nickname nickname of account for search.
	 * @return Index in array mAccounts of account with specified name or -1 if account was not found.
	 */
	private int getAccountIdx(String nickname) {
		// Linear search returning the first match; nickname equality is case-sensitive.
		int idx = -1;
		for (int i = 0; i < mAccounts.size(); ++i) {
			if (mAccounts.get(i).getNickname().equals(nickname)) {
				idx = i;
				break;
			}
		}
		
		return idx;
	}

	/**
	 * Method finds account in array list.
	 * @param accountId ID of account for search.
	 * @return Index in array mAccounts of account with specified ID or -1 if account was not found.
	 */

	private int getAccountIdx(int accountId) {
		// Linear search by numeric id, returning the first index whose id matches.
		int idx = -1;
		for (int i = 0; i < mAccounts.size(); ++i) {
			if (mAccounts.get(i).getId() == accountId) {
				idx = i;
				break;
			}
		}
		
		return idx;
	}

	
	// notifications!
	private void fireOnAccountChangedDeletedOrAdded(final Account changedAccount) {
		// Each fire method wraps one observer callback so notifyObserver can deliver it to every
		// attached observer.
		notifyObserver(new INotificationAction<IAccountsCtrlObserver>() {

			@Override
			public void execute(IAccountsCtrlObserver observer) {
				observer.onAccountChangedDeletedOrAdded(changedAccount);
			}
		});
	}

	private void fireOnAccountStatusChanged(final Account changedAccount, final EAccountStatus status, final int errorCode,
			final String errorMessage) {
		notifyObserver(new INotificationAction<IAccountsCtrlObserver>() {

			@Override
			public void execute(IAccountsCtrlObserver observer) {
				observer.onAccountStatusChanged(changedAccount, status, errorCode, errorMessage);
			}
		});
	}
	
	/**
	 * A null account, which getPrimaryAccount returns when no primary is defined or found, is
	 * silently not reported.
	 */
	private void fireOnPrimaryAccountChanged(final Account account) {
		if (account != null) {			
			notifyObserver(new INotificationAction<IAccountsCtrlObserver>() {
	
				@Override
				public void execute(IAccountsCtrlObserver observer) {
					observer.onPrimaryAccountChanged(account);
				}
			});
		}
	}
	
	private void fireOnVpnConnectionFailed(final int status, final String errMsg) {
		notifyObserver(new INotificationAction<IAccountsCtrlObserver>() {

			@Override
			public void execute(IAccountsCtrlObserver observer) {
				observer.onVpnConnectionFailed(status, errMsg);
			}
		});
	}
	
	private void fireOnAccountVMNumberChanged(final VoiceMail voiceMail) {
		notifyObserver(new INotificationAction<IAccountsCtrlObserver>() {

			@Override
			public void execute(IAccountsCtrlObserver observer) {
				observer.onAccountVMNumberChanged(voiceMail);
			}
		});
	}
	
	/**
	 * Called as the last step of shutDown, after all detaching has been done.
	 */
	public void fireOnRCShuttingDown() {
		notifyObserver(new INotificationAction<IAccountsCtrlObserver>() {

			@Override
			public void execute(IAccountsCtrlObserver observer) {
				observer.onRCShuttingDown(AccountsCtrl.this);
			}
		});
	}


	/**
	 * The account must be in mAccounts; its nickname index is used directly to pick the parallel
	 * visibility map, and the map returned is the stored one, so edits to it change in-memory
	 * state.
	 */
	@Override
	public Map<String, EGuiVisibility> getAccGuiVisibilities(Account account) {
		return mAccountGuiVisibilities.get(getAccountIdx(account.getNickname()));
	}
	
	@Override
	public synchronized List<Account> getAccounts() {
		Log.d(TAG, "getAccounts() called.");
		ArrayList<Account> result = new ArrayList<Account>();
		for (int i=0; i<mAccounts.size(); i++) {
			result.add(getAccountClone(mAccounts.get(i).getId()));
		}
		sortAccounts(result);
		return result;
	}
	
	@Override
	public List<Account> getAccounts(EAccountType accountType) {
		Log.d(TAG, "getAccounts(EAccountType type) called.");
		ArrayList<Account> result = new ArrayList<Account>();
		
		for (int i=0; i<mAccounts.size(); i++) {
			if (mAccounts.get(i).getType() == accountType) {
				result.add(getAccountClone(mAccounts.get(i).getId()));
			}
		}
		sortAccounts(result);
		return result;
	}
	
	@Override
	public List<Account> getAccountsWithEnabledPWA() {
		Log.d(TAG, "getAccountsWithActivePWA() called.");
		ArrayList<Account> result = new ArrayList<Account>();
		
		for (int i=0; i<mAccounts.size(); i++) {
			if (mAccounts.get(i).isEnabled() && mAccounts.get(i).getBool(EAccSetting.GenbandAccEnablePresenceWatcher) && mAccounts.get(i).getBool(EAccSetting.GenbandAccEnablePersonalAddressBook)) {
				result.add(getAccountClone(mAccounts.get(i).getId()));
			}
		}
		sortAccounts(result);
		return result;
	}

	@Override
	public List<Account> getActiveAccounts(EAccountType... accountTypes) {
		Log.d(TAG, "getActiveAccounts(EAccountType... types) called.");
		ArrayList<Account> result = new ArrayList<Account>();
		EnumSet<EAccountType> accountTypeSet = EnumSet.noneOf(EAccountType.class);
		for (int i=0; i<accountTypes.length; i++) {
			accountTypeSet.add(accountTypes[i]);
		}
		
		for (int i=0; i < mAccounts.size(); i++) {
			if (accountTypeSet.contains(mAccounts.get(i).getType())) {
				if (mAccounts.get(i).getAccountStatus().isRegistered()) {
					result.add(getAccountClone(mAccounts.get(i).getId()));
				}
			}
		}
		sortAccounts(result);
		return result;
	}
	
	@Override
	public synchronized List<Account> getEnabledAccounts(EAccountType... accountTypes) {
		Log.d(TAG, "getEnabledAccounts(EAccountType... types) called.");
		ArrayList<Account> result = new ArrayList<Account>();
		EnumSet<EAccountType> accountTypeSet = EnumSet.noneOf(EAccountType.class);
		for (int i=0; i<accountTypes.length; i++) {
			accountTypeSet.add(accountTypes[i]);
		}
		
		for (int i=0; i < mAccounts.size(); i++) {
			if (accountTypeSet.contains(mAccounts.get(i).getType())) {
				if (mAccounts.get(i).isEnabled()) {
					result.add(getAccountClone(mAccounts.get(i).getId()));
				}
			}
		}
		sortAccounts(result);
		return result;
	}
	
	@Override
	public List<Account> getEnabledPushAccounts(EAccountType... accountTypes) {
		Log.d(TAG, "getEnabledPushAccounts(EAccountType... types) called.");
		ArrayList<Account> result = new ArrayList<Account>();
		EnumSet<EAccountType> accountTypeSet = EnumSet.noneOf(EAccountType.class);
		for (int i=0; i<accountTypes.length; i++) {
			accountTypeSet.add(accountTypes[i]);
		}
		
		for (int i=0; i < mAccounts.size(); i++) {
			if (accountTypeSet.contains(mAccounts.get(i).getType())) {
				if (mAccounts.get(i).isEnabled()) {
					if (mAccounts.get(i).getBool(EAccSetting.UsePushNotifications)) {
						result.add(getAccountClone(mAccounts.get(i).getId()));
					}
				}
			}
		}
		sortAccounts(result);
		return result;
	}
	
	@Override
	public List<Account> getAccountsWithActivePush(EAccountType... accountTypes) {
		Log.d(TAG, "getAccountsWithActivePush(EAccountType... types) called.");
		ArrayList<Account> result = new ArrayList<Account>();
		EnumSet<EAccountType> accountTypeSet = EnumSet.noneOf(EAccountType.class);
		for (int i=0; i<accountTypes.length; i++) {
			accountTypeSet.add(accountTypes[i]);
		}
		
		for (int i=0; i < mAccounts.size(); i++) {
			if (accountTypeSet.contains(mAccounts.get(i).getType())) {
				if (!mAccounts.get(i).isEnabled()) {
					if (mAccounts.get(i).getBool(EAccSetting.IsPushActive)) {
						result.add(getAccountClone(mAccounts.get(i).getId()));
					}
				}
			}
		}
		sortAccounts(result);
		return result;
	}
	
	@Override
	public List<Account> getAccountsWithIMAPEnabled(EAccountType... accountTypes) {
		ArrayList<Account> result = new ArrayList<Account>();
		if (mSettingsCtrl.getBool(ESetting.FeatureIMAPSync) && mSettingsCtrl.getBool(ESetting.IMAPSyncEnabled)) {
			EnumSet<EAccountType> accountTypeSet = EnumSet.noneOf(EAccountType.class);
			for (int i=0; i<accountTypes.length; i++) {
				accountTypeSet.add(accountTypes[i]);
			}
			
			for (int i=0; i < mAccounts.size(); i++) {
				if (accountTypeSet.contains(mAccounts.get(i).getType())) {
					if (mAccounts.get(i).getBool(EAccSetting.AccountIMAPSyncEnabled)) {
						result.add(getAccountClone(mAccounts.get(i).getId()));
					}
				}
			}
			sortAccounts(result);
		}
		return result;
	}
	
	@Override
	public List<Account> getActiveImAccounts() {
		Log.d(TAG, "getActiveAccounts() called.");
		ArrayList<Account> result = new ArrayList<Account>();
		
		for (int i=0; i < mAccounts.size(); i++) {
			if (mAccounts.get(i).getAccountStatus().isRegistered() && mAccounts.get(i).getIsIMPresence()) {
				result.add(getAccountClone(mAccounts.get(i).getId()));
			}
		}
		sortAccounts(result);
		return result;
	}
	
	@Override
	public List<Account> getActiveAccountsWithEnabledSMS(EAccountType... accountTypes) {
		EnumSet<EAccountType> accountTypeSet = EnumSet.noneOf(EAccountType.class);
		for (int i=0; i<accountTypes.length; i++) {
			accountTypeSet.add(accountTypes[i]);
		}
		
		ArrayList<Account> result = new ArrayList<Account>();
		
		for (int i=0; i < mAccounts.size(); i++) {
			if (accountTypeSet.contains(mAccounts.get(i).getType())) {
				if (mAccounts.get(i).getAccountStatus().isRegistered() && mAccounts.get(i).getBool(EAccSetting.IsSMS)) {
					result.add(getAccountClone(mAccounts.get(i).getId()));
				}
			}
		}
		sortAccounts(result);
		return result;
	}
	
	@Override
	public List<Account> getActiveImAccountsForDomain(String domain) {
		Log.d(TAG, "getActiveAccountsForDomain(String domain) called.");
		ArrayList<Account> result = new ArrayList<Account>();
		
		for (int i=0; i < mAccounts.size(); i++) {
			if (mAccounts.get(i).getType() == EAccountType.Sip && mAccounts.get(i).getDomain().equals(domain) && mAccounts.get(i).getAccountStatus().isRegistered() && mAccounts.get(i).getIsIMPresence()) {
				result.add(getAccountClone(mAccounts.get(i).getId()));
			}
		}
		sortAccounts(result);
		return result;
	}
	
	@Override
	public int getNumberActiveAccounts(EAccountType... accountTypes) {
		Log.d(TAG, "getNumberActiveAccounts(EAccountType... types) called.");
		int numOfActiveAcc = 0;
		EnumSet<EAccountType> accountTypeSet = EnumSet.noneOf(EAccountType.class);
		for (int i=0; i<accountTypes.length; i++) {
			accountTypeSet.add(accountTypes[i]);
		}
		
		for (int i = 0; i < mAccounts.size(); i++) {
			if (accountTypeSet.contains(mAccounts.get(i).getType())) {
				if (mAccounts.get(i).getAccountStatus().isRegistered()) {
					numOfActiveAcc++;
				}
			}
		}
		return numOfActiveAcc;
	}
	
	@Override
	public Account getAccount(String nickname) { 
		int idx = getAccountIdx(nickname);
		return((idx != -1)? getAccountClone(mAccounts.get(idx).getId()): null);
	}
	
	@Override
	public Account getAccount( int index ) { 
		return((index != -1)? getAccountClone(mAccounts.get(index).getId()): null);
	}
	
	@Override
	public EAccountResult changeAccount(Account account, boolean unregister) {
		Log.d(TAG, "changeAccount(Account changedAccount) called. " + unregister);
		
		Account changedAccount = getInternalAccountInstance(account);
		
		// Check if account which should be changed even exists
		if (changedAccount == null) {
			// Result details are stored on the enum constant itself, so callers read them from the
			// returned value right after this call.
			EAccountResult.NotFound.setResultDetails(account.getId());
			return EAccountResult.NotFound;
		}
		
		// Check whether anything has changed
		if (changedAccount.equals(account)) {
			Log.d(TAG, "changeAccount - nothing to change.");
			return EAccountResult.Success;
		}
		
		// Captured before copying so the primary check below compares against the name the account
		// had before this edit.
		String oldNickname = changedAccount.getNickname(); 
		changedAccount.copyValuesFromAccount(account);
		
		if (unregister) {
			reInit();
		}
		
		SettingsCtrl.SettingsUpdateTransaction transaction = mSettingsCtrl.startUpdateTransaction();
		
		// The slot index is taken from the account's current position in mAccounts, matching how
		// writeAccountsToSettings numbers slots.
		ESetting changedAccountKey = ESetting.valueOf("Account" + getAccountIdx(changedAccount.getId()));
		transaction.set(changedAccountKey, changedAccount.getAccountSettings());
		
		// Check if changed account was primary account
		boolean isPrimary = false;
		if (oldNickname.equals(mPrimaryAccNickname)) {
			isPrimary = true;
			
			// change primary account / its nickname if necessary
			if (!changedAccount.getNickname().equals(oldNickname)) {
				mPrimaryAccNickname = changedAccount.getNickname();
				writePrimaryAccNicknameToSettings();
			}
		}
		
		detachSettingsObserver();
		transaction.commitUpdates();
		attachSettingsObserver();
		
		// And notify Controller's observers
		updateAccountClone(changedAccount);
		Account clonedAccount = getAccountClone(changedAccount.getId());
		fireOnAccountChangedDeletedOrAdded(clonedAccount);
		// check whether primary account was changing...
		if (isPrimary) {
			fireOnPrimaryAccountChanged(clonedAccount);
		}
		
		return EAccountResult.Success;
	}

	
	@Override
	public EAccountResult createAccount(AccTemplate accTemplate) {
		Log.d(TAG, "createAccount(AccTemplate newAccountTemplate) called.");
		
		// Check account count
		if (mAccounts.size() >= mMaxAccounts) {
			return EAccountResult.MaxAccountsReached;
		}
		
		// Create and add new account
		Account newAccount = new Account(accTemplate);
		newAccount.setId(generateAccountId());
		// Nicknames are always "acc_" plus the id, e.g. id 4 gives "acc_4", which keeps nicknames
		// unique as long as ids are.
		newAccount.setNickname("acc_" + newAccount.getId());
		// Only the add is synchronized; the parallel visibility map is appended a few steps later.
		synchronized (this) {
			mAccounts.add(newAccount);
		}
		
		// Prepare map of guiVisibilities
		accTemplate.initGuiKeyMap(mSettingsCtrl.getBranding().getGuiKeyMap());
		Map<IGuiKey, EGuiVisibility> guiVisibilityAll = accTemplate.getVisibilitiesForEdit();
		
		// Hide groups that have no visible content
		processVisibilities(guiVisibilityAll);
		
		// Add new guiVisibilities and write to settings
		Map<String, EGuiVisibility> accountGuiVisibilities = new HashMap<String, EGuiVisibility>();
		// Stored by key name so the map can be persisted as String to EGuiVisibility.
		for (Map.Entry<IGuiKey, EGuiVisibility> entry: guiVisibilityAll.entrySet()) {
			accountGuiVisibilities.put(entry.getKey().getName(), entry.getValue());
		}
		mAccountGuiVisibilities.add(accountGuiVisibilities);
		
		// Enable new account if defined
		if (accTemplate.getAutoEnable()) {
			// Enabling happens before the write so the enabled state is included in the saved
			// slot.
			enableAccountInternal(newAccount);
		}

		// Write accountsList to settings, but do not inform settings observers of it
		SettingsCtrl.SettingsUpdateTransaction transaction = mSettingsCtrl.startUpdateTransaction();
		writeAccountsToSettings( transaction );
		
		// write global settings overridden by account template to settings
		if (newAccount == findFirstNonXmppAccount(false)) {
			for (ESetting globalOverride : accTemplate.getGlobalOverrides()) {
				// Each value is cloned so the transaction does not hold the template's own value
				// object.
				transaction.set(globalOverride, accTemplate.getGlobalSettingValue(globalOverride).clone());			
			}
		}

		// pick a new primary account if the current one is not valid
		boolean primAccChanged = fixPrimaryAccount();
		if (primAccChanged){
			writePrimaryAccNicknameToSettings(transaction);
		}

		// inform settings observers, once all set
		detachSettingsObserver();
		transaction.commitUpdates();
		attachSettingsObserver();

		// And notify Controller's observers
		updateAccountClone(newAccount);
		fireOnAccountChangedDeletedOrAdded(getAccountClone(newAccount.getId()));
		if (primAccChanged) {
			fireOnPrimaryAccountChanged(getPrimaryAccount());
		}

		EAccountResult.Success.setResultDetails(newAccount.getNickname());
		return EAccountResult.Success;
	}

	@Override
	public EAccountResult enableAccount(Account accountToEnable) {
		Log.d(TAG, "enableAccount(Account accountToEnable) - account.Nickname = " + accountToEnable.getNickname());
		Account accountInstance = getInternalAccountInstance(accountToEnable);
		
		if (accountInstance == null) {
			Log.e(TAG, "enableAccount - account not found ( id: " + accountToEnable.getId() + " )");
			return EAccountResult.NotFound;
		}

		SettingsCtrl.SettingsUpdateTransaction transaction = mSettingsCtrl.startUpdateTransaction();
		
		// Try to enable account
		EAccountResult result = enableAccountInternal(accountInstance);
		
		// On failure the method returns before committing, so nothing from this call is written to
		// settings.
		if (result != EAccountResult.Success) {
			return result;
		}
		
		// Enable account successfully finished - write accountsList and primaryAccountNicknameList to settings
		writeAccountsToSettings( transaction );
		
		// if changed, try to fix 
		boolean primAccChanged = fixPrimaryAccount();
		if (primAccChanged){
			writePrimaryAccNicknameToSettings( transaction );
		}
		
		detachSettingsObserver();
		transaction.commitUpdates();
		attachSettingsObserver();
		
		// And notify Controller's observers
		if (primAccChanged)
			fireOnPrimaryAccountChanged(getPrimaryAccount());
		return result;
	}

	/**
	 * This is private internal representation of enableAccount method
	 * Only difference is that this method doesn't write anything to settings
	 * @param accountToEnable - is reference to real incarnation of the account in controller's memory
	 * @return result of the enable attempt
	 */
	private EAccountResult enableAccountInternal(Account accountToEnable) {
		Log.d(TAG, "enableAccountInternal() - account.Nickname = " + accountToEnable.getNickname());
		
		// Check if account contains mandatory fields 
		EAccSetting missingMandatoryField = accountToEnable.getMissingMandatoryField();
		if (missingMandatoryField != null) {
			EAccountResult.EmptyMandatoryField.setResultDetails(missingMandatoryField);
			disableAccountInternal(accountToEnable);
			return EAccountResult.EmptyMandatoryField;
		}
		
		// Check if there is other enabled account with same parameters (domain+username)
		for (Account anotherEnabledAccount : mAccounts) {
			// Skips the account itself by id so re-enabling an already enabled account does not
			// count as a duplicate.
			if (anotherEnabledAccount.isEnabled() && anotherEnabledAccount.getId() != accountToEnable.getId()) {
				if (anotherEnabledAccount.isMatching(accountToEnable)) {
					disableAccountInternal(accountToEnable);
					return EAccountResult.NotUniqueUserDomain;
				}
			}
		}
		// Try to enable account
		accountToEnable.enable();
		
		// Save changes into memory
		updateAccountClone(accountToEnable);
		
		// execute login
		if(((ILicenseCtrlActions)mController.getLicenseCtrl().getEvents()).isLicensed(ELicenseType.eBaseLicense)) {
			if (accountToEnable.getType() == EAccountType.Sip) {
				// A negative login result is only logged; the method still reports Success because
				// login completes asynchronously through onAccountStatusChanged.
				int loginResult = mRegManager.loginAccount(accountToEnable);
				if (loginResult < 0) {
					Log.e(TAG, "enableAccountInternal() - loginAcocunt in registeration manager failed: " + loginResult);
				}
			}
			else if (accountToEnable.getType() == EAccountType.Xmpp) {
				// Connects on port 5222, the standard XMPP client port, using the account's
				// resource and outbound proxy.
				XMPPImManager.getInstance().connect(accountToEnable.getNickname(), 
						accountToEnable.getUserName(), accountToEnable.getPassword(), accountToEnable.getDomain(), 
						5222, accountToEnable.getXmppResource(),
						accountToEnable.getOutboundProxy());
			}
			EAccountStatus accStatus = accountToEnable.getAccountStatus();
			Account clonedAccount = getAccountClone(accountToEnable.getId());
			// Reports the status right after enabling; error code 0 and an empty message mean no
			// error.
			fireOnAccountStatusChanged(clonedAccount,accStatus,0,"");
			return EAccountResult.Success;
		} else {
			// disabling the account to prevent trying to register account
			disableAccountInternal(accountToEnable );
			return EAccountResult.LicenseCheckFailed;
		}
		
	}

	@Override
	public void disableAccount(Account accountToDisable) {
		Log.d(TAG, "disableAccount(Account accountToDisable) called.");
		Account accountInstance = getInternalAccountInstance(accountToDisable);
		
		if (accountInstance == null) {
			Log.e(TAG, "disableAccount - account not found ( id: " + accountToDisable.getId() + " )");
			return;
		}

		SettingsCtrl.SettingsUpdateTransaction transaction = mSettingsCtrl.startUpdateTransaction();
		
		disableAccountInternal(accountInstance);

		writeAccountsToSettings( transaction );
		
		// if changed, try to fix
		boolean primAccChanged = fixPrimaryAccount();
		if (primAccChanged) {
			writePrimaryAccNicknameToSettings( transaction );
		}
		
		detachSettingsObserver();
		transaction.commitUpdates();
		attachSettingsObserver();
		
		// And notify Controller's observers
		if (primAccChanged)
			fireOnPrimaryAccountChanged(getPrimaryAccount());

	}

	/**
	 * This is private internal representation of disableAccount method
	 * Only difference is that this method doesn't write anything to settings
	 * @param accountToDisable - is reference to real incarnation of the account in controller's memory
	 */
	private void disableAccountInternal(Account accountToDisable) {
		// Marks the account disabled, refreshes its cached copy, logs out of the matching protocol
		// stack, and reports the new status; nothing is written to settings here.
		Log.d(TAG, "disableAccount() accountNickname==" + accountToDisable.getNickname());
		accountToDisable.disable();
		
		// Save changes into memory
		updateAccountClone(accountToDisable);
		
		disableAccountInSuaInterface(accountToDisable);
		
		Account clonedAccount = getAccountClone(accountToDisable.getId());
		fireOnAccountStatusChanged(clonedAccount,
				accountToDisable.getAccountStatus(), 0,"");
	}

	/**
	 * SIP accounts are logged out by nickname through the registration manager, XMPP accounts are
	 * disconnected; other types are left alone.
	 */
	private void disableAccountInSuaInterface(Account a) {
		if (a.getType() == EAccountType.Sip) {
			mRegManager.logoutAccount(a.getNickname());
		}
		else if (a.getType() == EAccountType.Xmpp) {
			XMPPImManager.getInstance().disconnect(a.getNickname());
		}
	}
	
	@Override
	public EAccountResult removeAccount(Account accountToRemove) {
		Log.d(TAG, "removeAccount(Account accountToRemove) called.");
		int idx = getAccountIdx(accountToRemove.getId());
		// Check if account exits in memory
		if (idx == -1) {
			EAccountResult.NotFound.setResultDetails(accountToRemove.getId());
			return EAccountResult.NotFound;
		}
		
		// Cant remove account with active calls
		ArrayList<CallData> callList = mController.getPhoneCtrl().getEvents().getCallsForAccount(accountToRemove.getNickname());
		if (callList != null && callList.size() != 0) {
			return EAccountResult.CallInProgress;
		}
		
		// Remove account from controller's memory
		Account removedAccount;
		synchronized (this) {
			removedAccount = mAccounts.remove(idx);
			mAccountGuiVisibilities.remove(idx);
		}
		
		// Disable removed account if its enabled
		if (removedAccount.getAccountStatus().isEnabled()) {
			disableAccountInternal(removedAccount);
		}
		
		// if changed, try to fix
		boolean primAccChanged = fixPrimaryAccount();
		
		// Write accountsList and primaryAccountNicknameList to settings
		SettingsCtrl.SettingsUpdateTransaction transaction = mSettingsCtrl.startUpdateTransaction();
		writeAccountsToSettings( transaction );
		if (primAccChanged) {
			writePrimaryAccNicknameToSettings( transaction );
		}
		detachSettingsObserver();
		transaction.commitUpdates();
		attachSettingsObserver();
		
		// And notify Controller's observers
		fireOnAccountChangedDeletedOrAdded(removedAccount);
		if (primAccChanged) {
			fireOnPrimaryAccountChanged(getPrimaryAccount());
		}
		
		return EAccountResult.Success;
	}

	@Override
	public void unregisterAllAccounts() {
		Log.d(TAG, "unregisterAllAccounts() called.");
		SipStackManager.getInstance().getCallManger().hangupAllCalls();
		mRegManager.logoutAllActive();
	}


	@Override
	public void updateAccountPushState(Account account, boolean isActive) {
		// Looks the account up by nickname; an unknown nickname is only logged.
		int idx = getAccountIdx(account.getNickname());
		if (idx != -1) {
			Account internalAccount = mAccounts.get(idx);
			internalAccount.set(EAccSetting.IsPushActive, isActive);
			updateAccountClone(internalAccount);
			writeAccountsToSettings();
		} else {
			Log.d(TAG, "updateAccountPushState - account \"" + account.getNickname() + "\" not found!");
		}
	}

	
	@Override
	public void enterBatterySaver(boolean unprompted) {
		Log.d(TAG, "enterBatterySaver");
		mAppIsInBackground = true;
		Date currentDate = new Date();
		long currentTime = currentDate.getTime();
		long delay = Math.max(0,(mLastBatterySaverAction + 5 * 1000) - currentTime);
		mLastBatterySaverAction = currentTime;
		
		final boolean forced = unprompted;
		
		// Remove pending delayed battery saver runnable
		mBatterySaverHandler.removeCallbacksAndMessages(null);
		
		mBatterySaverHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "enterBatterySaver: Unregister");
				if (shouldGoToBatterySaverMode(forced)) {
					mEnteringBatterySaverMode = true;
				}
				// Friends are unsubscribed even when the account logout below is skipped.
				unsubscribeAllGenbandFriends(forced);
				// If any account is already Deregistered the run stops here and unregisterAccounts
				// is not called.
				for (int x = 0; x < mAccounts.size(); x++) {
					if (mAccounts.get(x).getAccountStatus() == EAccountStatus.Deregistered) {
						return;
					}
				}
				unregisterAccounts(forced);
			}
		}, delay);
	}

	@Override
	public void exitBatterySaver() {
		Log.d(TAG, "exitBatterySaver");
		mAppIsInBackground = false;
		Date currentDate = new Date();
		long currentTime = currentDate.getTime();
		long delay = Math.max(0, (mLastBatterySaverAction + 5 * 1000) - currentTime);
		mLastBatterySaverAction = currentTime;
		
		// Remove pending delayed battery saver runnable
		mBatterySaverHandler.removeCallbacksAndMessages(null);
		
		mBatterySaverHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "exitBatterySaver: Register");
				mEnteringBatterySaverMode = false;
				registerAccounts();
				subscribeAllGenbandFriends();
			}
		}, delay);
	}
	
	@Override
	public void updateBatterySaverStatus() {
		if (shouldGoToBatterySaverMode(false)) {
			enterBatterySaver(false);
		} else if (mInBatterySaverMode && !mAppIsInBackground){
			exitBatterySaver();
		}
	}
	
	@Override
	public IAccountsCtrlActions getEvents() {
		return this;
	}
	
	@Override
	public boolean getInBatterySaver() {
		return mInBatterySaverMode;
	}
	
	/**
	 * Logs all active accounts back in when leaving battery saver mode.
	 */
	private void registerAccounts() {
		synchronized (mBatterySaverLock)
		{
			Log.d(TAG, "registerAccounts");
			if (RegistrationManager.getInstance().getIsDeregistered()) {
				mInBatterySaverMode = false;
				return;
			}
			
			EBatterySaverMode mode = (EBatterySaverMode) mSettingsCtrl.getEnum(ESetting.BatterySaver, EBatterySaverMode.class);
			if (mInBatterySaverMode || mode == EBatterySaverMode.Always || mode == EBatterySaverMode.MobileNetwork) //Always register when leaving background, just to be sure
			{
				Log.d(TAG, "registerAccounts: Login all accounts");
				mBatterySaverTimer.cancel();
				mInBatterySaverMode = false;
				RegistrationManager.getInstance().loginAllActive();
			}
		}
	}
	
	/**
	 * Logs out immediately if conditions allow, then schedules a recheck 3 s later on a fresh
	 * timer thread that logs out again only if conditions still hold and every enabled SIP account
	 * is registered.
	 */
	private void unregisterAccounts(final boolean force) {
		synchronized (mBatterySaverLock) 
		{
			Log.d(TAG, "unregisterAccounts");
			if (checkForUnregisterAccounts(force))
			{
				Log.d(TAG, "unregisterAccounts: Logout all accounts");
				mInBatterySaverMode = true;
				RegistrationManager.getInstance().logoutAllActive();						
			}
	
			// The old timer is cancelled and replaced each time, which also covers the timer
			// cancelled by registerAccounts.
			mBatterySaverTimer.cancel();
			mBatterySaverTimer = new Timer();
			mBatterySaverTimer.schedule(new TimerTask() {
                @Override
                public void run() 
                {
    				synchronized (mBatterySaverLock)
    				{
                      Log.d(TAG, "unregisterAccounts (Background Thread)");
                      if (checkForUnregisterAccounts(force))
                      {
          				boolean allRegistered = true;
          				// Taken inside mBatterySaverLock; getEnabledAccounts then also locks this
          				// controller, so the lock order here is battery-saver lock, then the
          				// controller.
          				List<Account> allActiveAccounts = getEnabledAccounts(EAccountType.Sip);
          				for (Account acc : allActiveAccounts) {
          					// With no enabled SIP accounts the loop does not run and allRegistered
          					// stays true.
          					allRegistered = (allRegistered && acc.isRegistered());
          					Log.d(TAG, "unregisterAccounts (Background Thread): Account: " + acc.getAccountName() + " Registered:" + acc.isRegistered());
          				}
          				
          				//We should make sure all accounts are registered before forcing to deregister to prevent unregistering accounts who have not been registered yet
                        if (allRegistered) {
                          Log.d(TAG, "unregisterAccounts (Background Thread): Logout all accounts");
                          mInBatterySaverMode = true;
                          RegistrationManager.getInstance().logoutAllActive();                       
                        }
                      }
    				}
                }
			}, 3000);
		}
	}
	
	/**
	 * True only when saver mode applies, no call is counted and no incoming call is in progress;
	 * if the incoming-call query throws, it is treated as no incoming call.
	 */
	private boolean checkForUnregisterAccounts(boolean force) {
		boolean result = false;
		boolean goToBatterySaver = shouldGoToBatterySaverMode(force);
		
		if (goToBatterySaver) {
			// Keep the app registered while a call is active
			boolean incomingCallInProgress = false;
			try {
				incomingCallInProgress = mController.getPhoneCtrl()
						.getEvents().isIncomingCallInProgress();
			} catch (Exception e) {
			}
			
			int callCount = 0;
			// Without phone events the call count stays 0.
			if (mController.getPhoneCtrl().getEvents() != null) {
				callCount = mController.getPhoneCtrl().getEvents().getCallCount();
			}
			
			if (callCount == 0 && !incomingCallInProgress && goToBatterySaver) {
				result = true;
			} 
		}
		return result;
	}
	
	/**
	 * Mode Always qualifies directly; MobileNetwork qualifies only when cell service is ready,
	 * which defaults to true if the network controller query throws. Even then it applies only if
	 * forced, the screen is off, or the app is in the background.
	 */
	private boolean shouldGoToBatterySaverMode(boolean force) {
		EBatterySaverMode mode = (EBatterySaverMode) mSettingsCtrl.getEnum(ESetting.BatterySaver, EBatterySaverMode.class);
		boolean cellServiceReady = true;
		try {
			cellServiceReady = mController.getNetworkCtrl()
					.getEvents().isCellServiceReady();
		} catch (Exception e) {
		}

		if (mode == EBatterySaverMode.Always || (mode == EBatterySaverMode.MobileNetwork && cellServiceReady)) {
			// Keep the app registered if setting not exactly right, or if the phone is active
			if (force || !Utils.isScreenOn() || Utils.isApplicationInBackground()) {
				return true;
			}
		}
		return false;
	}
			
	/**
	 * Re-subscribes only if the friend list was previously unsubscribed in the background, and
	 * only when genbandEnabled() is true.
	 */
	private void subscribeAllGenbandFriends() {
		if (mSettingsCtrl.genbandEnabled()) {
			IGenbandContactCtrlEvents genbandEvents = mController.getGenbandContactCtrl().getEvents();
			if (genbandEvents.getAllFriendsUnsubscribedInBackground()) {
				Log.d(TAG, "subscribeAllGenbandFriends");
				genbandEvents.subscribeFriendList();
			}
		}
	}
	
	@Override
	public void unsubscribeAllGenbandFriends(boolean force) {
		if (mSettingsCtrl.genbandEnabled()) {
			IGenbandContactCtrlEvents genbandEvents = mController.getGenbandContactCtrl().getEvents();
			if (!genbandEvents.getAllFriendsUnsubscribedInBackground()) {
				if (force || Utils.isApplicationInBackground()) {
					Log.d(TAG, "unsubscribeAllGenbandFriends");
					genbandEvents.unsubscribeFriendList(false);
				}
			}
		}
	}
	
	@Override
	public void setAccountBuddySubscribed(String nickname, boolean subscribed) {
		Log.d(TAG, "setAccountBuddySubscribed - " + nickname + " " + subscribed );
		int idx = getAccountIdx(nickname);
		if (idx != -1) {
			mAccounts.get(idx).setSubscribed(subscribed);
		}
	}
	
	@Override
	public boolean getAccountBuddySubscribed(String accountNickname) {
		int idx = getAccountIdx(accountNickname);

		return((idx != -1)? mAccounts.get(idx).getSubscribed(): false);
	}
	
	@Override
	public void setPrimaryAccount(Account account) {
		setPrimaryAccount(account.getNickname());
	}
	
	/**
	 * Does nothing when changing the default account is disabled by feature setting or the
	 * nickname is unknown; otherwise saves the nickname and notifies observers.
	 */
	public void setPrimaryAccount(String nickname) {
		Log.d(TAG, "disableAccount(String nickname) called. Nickname: " + nickname);
		
		if (mSettingsCtrl.getBool(ESetting.FeatureDisableChangeDefaultAccount)) {
			Log.e(TAG, "setPrimaryAccount() - changing of primary account is disabled.");
			return;
		}

		// Check if account exists
		if (getAccountIdx(nickname) == -1) {
			Log.e(TAG, "setPrimaryAccount() - could not find specified account: " + nickname);
			return;
		}
		
		mPrimaryAccNickname = nickname;
		writePrimaryAccNicknameToSettings();
		
		fireOnPrimaryAccountChanged(getPrimaryAccount());
	}

	@Override
	public Account getMatchingAccount(EAccountType type, String userName,
			String domain) {
		for (Account a : mAccounts) {
			if (a.isMatching(type, userName, domain)) {
				return getAccountClone(a.getId());
			}
		}
		return null;
	}
	
	@Override
	public boolean isPrimaryAccount(Account account) {
		// Compares nicknames only, so any copy of the primary account qualifies.
		return account.getNickname().equals(mPrimaryAccNickname);
	}
	
	@Override
	public Account getPrimaryAccount() {
		Account result = null;
		if (mPrimaryAccNickname != null && !mPrimaryAccNickname.equals("")) {
			int idx = getAccountIdx(mPrimaryAccNickname);
			if (idx > -1) {
				result = getAccountClone(mAccounts.get(idx).getId());
			} else {
				Log.e(TAG, "getPrimaryAccount() - Primary account not found.");
			}
		} else {
			Log.w(TAG, "getPrimaryAccount() - Primary account not defined." );
			result = null;
		}
		
		return result;
	}

	/**
	 * Picks a new primary when the nickname is unset, or, unless changing the default account is
	 * disabled, when it names a missing, XMPP or non-enabled account. The first enabled non-XMPP
	 * account in slot order wins, or the nickname becomes empty if none exists. Returns whether
	 * the nickname changed. Example: primary "acc_2" disabled, acc_1 XMPP and enabled, acc_3 SIP
	 * and enabled gives "acc_3" and true.
	 */
	private boolean fixPrimaryAccount() {
		boolean fixRequired = false;
		String origPrimaryAccNickname = mPrimaryAccNickname;

		if (mPrimaryAccNickname == null || mPrimaryAccNickname.equals("")) {
			fixRequired = true;
		} else {
			// With the feature on, a set nickname is never replaced here, even if it points at a
			// removed or disabled account.
			if (mSettingsCtrl.getBool(ESetting.FeatureDisableChangeDefaultAccount)) {
				return false;
			}

			int idx = getAccountIdx(mPrimaryAccNickname);
			if (idx == -1 || mAccounts.get(idx).getType() == EAccountType.Xmpp || !mAccounts.get(idx).getAccountStatus().isEnabled()) {
				fixRequired = true;
			}
		}

		if (fixRequired) {
			mPrimaryAccNickname = "";
			for (Account acc : mAccounts) {
				if (acc.getType() != EAccountType.Xmpp && acc.getAccountStatus().isEnabled()) {
					mPrimaryAccNickname = acc.getNickname();
					break;
				}
			}
		}
		
		return (!mPrimaryAccNickname.equals(origPrimaryAccNickname));
	}


	@Override
	public int getAccountsSize() {
		return mAccounts.size();
	}

	/**
	 * Posts the credentials as UTF-8 form fields, or an empty body when the user name is empty,
	 * with 10 s connect and read timeouts. It returns the first response line re-rendered as an
	 * integer, e.g. "0042" gives "42". It returns an empty string on request failure, a non-200
	 * status, or an unreadable or non-numeric body. It blocks, so it is run from
	 * UpdateAccountPointsAsyncTask.
	 */
	public String getPhytterPoints(String username, String password){
		String url = mSettingsCtrl.getStr(ESetting.PhytterBalanceUrl);
		Log.d(TAG, "getPhytterPoints() called, Phytter server URL = " + url);
	    String result = "";
	    
	 // set timeout before creating the HttpClient
	    final int timeout = 10000; // 10 seconds

	    final BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
        HttpConnectionParams.setSoTimeout(httpParams, timeout);     
        // The client comes from MdmUtils so the build-specific HTTP stack is used.
        final HttpClient httpClient = MdmUtils.getAppropriateHttpUtils().getHttpClient(httpParams);
        
        if (Utils.isGoodDynamicsBuild()) {
        	// For GoodDynamics builds the timeouts are also set on the http client directly.
        	httpClient.getParams().setIntParameter("http.connection.timeout", timeout);
        	httpClient.getParams().setIntParameter("http.socket.timeout", timeout);   
        }
	    
	    HttpPost httpPost = null;
	    InputStream inputStream;
	    int statusCode;
	    
	    // Making HTTP Request
        try {
        	httpPost = new HttpPost(url);            
            if (username != null && !username.equals("")) {
            	List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(2);
            	nameValuePairs.add(new BasicNameValuePair("username", username));
            	nameValuePairs.add(new BasicNameValuePair("password", password));
            	httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));             	
            }
       
            // Making HTTP Request
            HttpResponse response = httpClient.execute(httpPost);

            // The stream is taken before the status check so it can be closed on both the success
            // and error paths below.
            inputStream = response.getEntity().getContent(); 
                    
            statusCode = response.getStatusLine().getStatusCode();
        } catch (Exception e) {
            Log.e(TAG, "getPhytterPoints() - Error performing HTTP post request", e);
            return "";
        } 
        
    	// Check that the response was a 200
    	if (statusCode != 200) {
    		Log.e(TAG, "getPhytterPoints() - Unable to connect to server, status code = " + statusCode);
    	} else {
    		// Read the response
    		try {
    			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), 8192);	    			
    			// A missing first line gives readLine null, and Integer.parseInt(null) throws
    			// NumberFormatException, which leaves the result empty.
    			result = Integer.toString(Integer.parseInt(reader.readLine()));
    		} catch (IOException ioError) {
    			Log.e(TAG, "getPhytterPoints - Error reading phytter points balance form server", ioError);
    		} catch (NumberFormatException nError) {
    			Log.e(TAG, "getPhytterPoints - Eror parsing phytter points to integer", nError);
    		} 
    		Log.d(TAG, "getPhytterPoints() result = " + result);
    	}
    	try {
    		inputStream.close();
    	} catch (IOException closeError) {
    		Log.e(TAG, "getPhytterPoints - Error closing response stream", closeError);
    	}
        
        return result;
	}

	/**
	 * Sets the presence once an IM capable account is available, retrying while XMPP accounts are still connecting.
	 */
	private void startAccountAndPresenceUpdateProcess() {
		boolean updatePresence = false;
		boolean waitingForXmpp = false;
		Presence.EPresenceStatus currentStatus = Presence.EPresenceStatus.eUnknown;
		try {
			currentStatus = mController.getImCtrl().getEvents().getPresence().getStatus();
		} catch (Exception e) {
		}
		
		if (currentStatus == Presence.EPresenceStatus.eUnknown || currentStatus == Presence.EPresenceStatus.eOffline) {
			for (int i = 0; i < mAccounts.size(); i++) {
				Account a = mAccounts.get(i);
				if (a.isEnabled()) {
					// An unconnected XMPP account only marks waiting and keeps scanning, so a
					// later qualifying account still triggers an immediate update.
					if (a.getType() == EAccountType.Xmpp) {
						if (XMPPImManager.getInstance().isConnected(a.getNickname())) {
							updatePresence = true;
							break;
						}
						waitingForXmpp = true;
					} else if (a.getBool(EAccSetting.IsIMPresence)) {
						updatePresence = true;
						break;
					}
				}
			}
		}
		
		if (updatePresence) {
			// The status is eConnected when genbandEnabled() is true and eAvailable otherwise, and
			// is combined with the presence details saved in settings.
			Presence.EPresenceStatus presenceStatus = (mSettingsCtrl.genbandEnabled()) ? Presence.EPresenceStatus.eConnected : Presence.EPresenceStatus.eAvailable;
			Presence myPresence = mController.getImCtrl().getEvents().getPresenceFromSettings(presenceStatus);
			// With passive presence on, nothing is published, but the retry loop still ends
			// because updatePresence was set.
			if (!mSettingsCtrl.getBool(ESetting.FeaturePassivePresence)) {
				mController.getImCtrl().getEvents().updatePresence(myPresence, false);
			}
		} else if (waitingForXmpp) {
			mPresenceUpdateCounter++;
			// The counter is never reset here; the ImPresence branch of onSettingsChanged sets it
			// to 0 before starting a new round.
			if (mPresenceUpdateCounter <= 10) {
				mPresenceUpdateHandler.postDelayed(mAccountAndPresenceUpdateRunnable, mPresenceUpdateCounter * 500);
			} else {
				Log.d(TAG, "Unable to update presence after 10 attempts");
			}
		}
	}

	@Override
	public void onSettingsChanged(Set<ESetting> changedSet) {
		
		String settingsNames = "";
		for (ESetting setting : changedSet) {
			if (!settingsNames.equals(""))
				settingsNames += ", ";
			settingsNames += setting.getName();
		}
		Log.d(TAG, "Changed account settings: " + settingsNames);
		
		int accId;
		if (isAccountSettingChanged(changedSet)) {
			Log.d(TAG, "Account settings changed in application upgrade process or during provisioning.");
			// There was changes in account settings it is necessary to update in-memory values.
			mAccountClones = null;
			readAccountsFromSettings();
			readPrimaryAccNicknameFromSettings();
			for (int i = 0; i < mAccounts.size(); i++) {
				// getting the correct ID for each account (from settings_file === as generated in memory) 
				accId = mAccounts.get(i).getInt(EAccSetting.Id); 
				if (accId <= 0 ) { //account without ID
					accId = generateAccountId();
				}
				mAccounts.get(i).setId(accId);
				mAccounts.get(i).setNickname("acc_" + accId);
				
				
				// If there is empty mandatory field then disable account!
				if (mAccounts.get(i).isEnabled()) {
					// Only the flag is cleared here; no logout is issued, and the reInit below
					// re-initializes registration with the new values.
					if ( mAccounts.get(i).getMissingMandatoryField() != null) {
						mAccounts.get(i).disable(); 
					}
				}
			}
			SettingsCtrl.SettingsUpdateTransaction transaction = mSettingsCtrl.startUpdateTransaction();
			// Its result is ignored because the nickname is written and the primary change is
			// announced unconditionally below.
			fixPrimaryAccount(); 
			writeAccountsToSettings( transaction );
			writePrimaryAccNicknameToSettings( transaction );
			detachSettingsObserver();
			transaction.commitUpdates();
			attachSettingsObserver();
			
			// Runs after the commit so the registration manager re-initializes from the settings
			// just written.
			reInit(); //we need to re-init SUA, since those values have changed
			for (int i = 0; i < mAccounts.size(); i++) {
				fireOnAccountChangedDeletedOrAdded(getAccountClone(mAccounts.get(i).getId()));
			}
			fireOnPrimaryAccountChanged(getPrimaryAccount());
		} else if (changedSet.contains(ESetting.ImPresence))
		{
			boolean value = mSettingsCtrl.getBool(ESetting.ImPresence);
			Log.d(TAG, "ImPresence is now " + value );
			
			// Turning IM presence off publishes offline for each enabled account that uses
			// presence, unless presence is passive, and disables enabled XMPP accounts while
			// setting EnabledBefore so they can be restored later.
			if (!value) {
				for (int i = 0; i < mAccounts.size(); ++i) {
					// send offline presence and disable enabled XMPP accounts
					Account a = mAccounts.get(i);
					if (a.isEnabled()) {
						Presence myPresence = new Presence(null, null);
						myPresence.setStatus(Presence.EPresenceStatus.eOffline);
						myPresence.setPresenceNote(""); 
						if (a.getType() == EAccountType.Xmpp) {
							// in case of xmpp update presence when account is disabled
							if (!mSettingsCtrl.getBool(ESetting.FeaturePassivePresence)) {
								mController.getImCtrl().getEvents().updatePresence(myPresence, false);
							}
							disableAccount(a);
							a.set(EAccSetting.EnabledBefore, true);
						} else {
							if (a.getBool(EAccSetting.IsIMPresence)) {
								if (!mSettingsCtrl.getBool(ESetting.FeaturePassivePresence)) {
									mController.getImCtrl().getEvents().updatePresence(myPresence, false);
								}
							}
						}
					}
				}
			} else {
				// Turning IM presence on restores only disabled accounts that have EnabledBefore
				// set: XMPP accounts are re-enabled and, once connected, publish presence, and
				// non-XMPP accounts with IM presence publish it.
				for (int i = 0; i < mAccounts.size(); ++i) {
					Account a = mAccounts.get(i);
					Presence.EPresenceStatus presenceStatus = (mSettingsCtrl.genbandEnabled()) ? Presence.EPresenceStatus.eConnected : Presence.EPresenceStatus.eAvailable;
					Presence myPresence = mController.getImCtrl().getEvents().getPresenceFromSettings(presenceStatus);
					if (!a.isEnabled()) {
						if (a.getBool(EAccSetting.EnabledBefore))
						{
							// re-enable XMPP accounts that were enabled before and send current presence
							
							if (a.getType() == EAccountType.Xmpp) {
								a.enable();
								a.set(EAccSetting.EnabledBefore, true);
								enableAccount(a);
								if (XMPPImManager.getInstance().isConnected(a.getNickname())) {
									if (!mSettingsCtrl.getBool(ESetting.FeaturePassivePresence)) {
										mController.getImCtrl().getEvents().updatePresence(myPresence, false);
									}
								} else {
									// Starting a fresh retry round because the XMPP connection is
									// usually not up yet right after enabling.
									mPresenceUpdateCounter = 0;
									startAccountAndPresenceUpdateProcess();
								}
							} else {
								if (a.getBool(EAccSetting.IsIMPresence)) {
									if (!mSettingsCtrl.getBool(ESetting.FeaturePassivePresence)) {
										mController.getImCtrl().getEvents().updatePresence(myPresence, false);
									}
								}
							}
						}
					}
				}
			}
		}
		
		if (mSettingsCtrl.broadWorksEnabled()) {
			boolean broadWorksUpdate = false;
			String newBwName = "";
			String newBwPass = "";
			
			if (changedSet.contains(ESetting.BroadWorksXsiUsername) || changedSet.contains(ESetting.BroadWorksXsiPassword)) {
				broadWorksUpdate = true;
				// Both XSI values must be non-empty to be used; otherwise the stored provisioning
				// credentials are used instead.
				if (!TextUtils.isEmpty(mSettingsCtrl.getStr(ESetting.BroadWorksXsiUsername)) 
						&& !TextUtils.isEmpty(mSettingsCtrl.getStr(ESetting.BroadWorksXsiPassword))) {
					newBwName = mSettingsCtrl.getStr(ESetting.BroadWorksXsiUsername);
					newBwPass = mSettingsCtrl.getStr(ESetting.BroadWorksXsiPassword);
				} else {
					newBwName = mSettingsCtrl.getStr(ESetting.StoredProvisioningUsername);
					newBwPass = mSettingsCtrl.getStr(ESetting.StoredProvisioningPassword);
				}
			}
			
			if (broadWorksUpdate) {
				Account broadWorksAccount;
				try {
					broadWorksAccount = mSettingsCtrl.getBroadWorksAccount();
					
					broadWorksAccount.set(EAccSetting.BwUserName, newBwName);
					broadWorksAccount.set(EAccSetting.BwPassword, newBwPass);
					// Passing true re-initializes registration so the new credentials take effect.
					changeAccount(broadWorksAccount, true);
				} catch (BroadWorksException e) {
					Log.i(TAG, e.getMessage());
				}
			}
		}
	}
	
	@Override
	public void onAccountStatusChanged(Account a, EAccountStatus newStatus, int errorCode, String errorMessage) {
		Log.d(TAG, "onAccountStatusChanged() - " + " accountNickname==" + a.getNickname() + "; oldAccountStatus=="
				+ a.getAccountStatus() + "; newAccountStatus==" + newStatus + "; errorCode==" + errorCode+ "; errorMessage" + errorMessage);
		Account internalAccount = getInternalAccountInstance(a);
		if (internalAccount == null) {
			Log.e(TAG, "onAccountStatusChanged() - internal account instance not found ( nickname: " + a.getNickname() + ", id: " + a.getId() + " )");
			return;
		}
		
		// Judged from the reporter's copy: once it is Deregistered, only a move to Unregistered is
		// accepted, so a late registration result does not revive it.
		if (a.getAccountStatus() == EAccountStatus.Deregistered && newStatus != EAccountStatus.Unregistered) {
			Log.e(TAG, "onAccountStatusChanged() - race condition. Register happened after deregister. Ignore it");
			return;
		}
		
		// Changing status from Enabled to Disabled (and vice versa) should not be done calling this f-on
		// if changing status from enabled to disabled, it should be done by calling disableAccount() f-on
		// if changing status from disabled to enabled, it should be done by calling enableAccount() f-on
		if (internalAccount.getAccountStatus().isEnabled() != newStatus.isEnabled() && newStatus != EAccountStatus.Deregistered) {
			Log.e(TAG, "onAccountStatusChanged() - this case is not expected, accountNickname==" 
					+ a.getNickname() + "; oldAccountStatus==" + a.getAccountStatus() + ", newAccountStatus==" + newStatus
					+ " ;Changing status from Enabled to Disabled (and vice versa) should not be done calling this f-on");
			return;
		}
		
		if (mSettingsCtrl.getBool(ESetting.FeatureAccountPoints) && ( a.getTemplateType() == EAccTemplateType.Branded || a.getTemplateType() == EAccTemplateType.Provisioned)) {
			// Points are fetched asynchronously on registration, including outbound-only, and
			// cleared on any other status for branded or provisioned accounts.
			if ( newStatus == EAccountStatus.Registered || newStatus == EAccountStatus.RegisteredOutboundOnly ) {
				// receiving and saving updated points
				Log.d(TAG, "onAccountStatusChanged() - scheduleAccountForPointsUpdate");
				updateAccountPoints(a);
			} else {
				internalAccount.setPhytterPoints("");
				updateAccountClone(internalAccount);
				fireOnAccountChangedDeletedOrAdded(getAccountClone(internalAccount.getId()));
			}
		}

		if (newStatus == EAccountStatus.Registered) {
			// save account once it has been seen registered
			if (!a.isSeenRegistered()) {
				// Marks the reporter's copy and saves it through changeAccount, which copies all
				// its values into the internal account and writes the slot.
				a.setSeenRegistered(true);
				changeAccount(a, false);
			}			
			
			// re-register for push if it was already registered before
			if (mSettingsCtrl.getBool(ESetting.FeaturePush) && mSettingsCtrl.getBool(ESetting.PushRegistered)) {
				mController.getPushCtrl().getEvents().registerToPushServer(false);
			}
			// if Genband is enabled, but no Mobile DN...
			if (mSettingsCtrl.genbandEnabled() && TextUtils.isEmpty(a.getStr(EAccSetting.GenbandMobileDn).trim())) {
				// make the MobileDN field editable
				Map<String, EGuiVisibility> visibilities = getAccGuiVisibilities(a);
				if (visibilities != null) {
					// Changes the stored visibility map in memory only; it is not written to
					// settings here.
					visibilities.put("MobileDN", EGuiVisibility.Enabled);
				}
				
			}

			// update BwUserName and BwPassword on the BroadWorks account and reload its data
			if (mSettingsCtrl.broadWorksEnabled()) {
				Account broadWorksAccount = null;
				String bwNewUsername = mSettingsCtrl.getStr(ESetting.BroadWorksXsiUsername);
				String bwNewPassword = mSettingsCtrl.getStr(ESetting.BroadWorksXsiPassword);
				
				// If either XSI value is empty, the provisioning credentials are used instead; the
				// update only proceeds when both chosen values are non-null.
				if( TextUtils.isEmpty( bwNewUsername ) || TextUtils.isEmpty( bwNewPassword ) ) {
					bwNewUsername = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
					bwNewPassword = mSettingsCtrl.getStr(ESetting.ProvisioningPassword);
				}
				if (bwNewUsername != null && bwNewPassword != null) {
					try {
						broadWorksAccount = mSettingsCtrl.getBroadWorksAccount();
						broadWorksAccount.set(EAccSetting.BwUserName, bwNewUsername);
						broadWorksAccount.set(EAccSetting.BwPassword, bwNewPassword);
						changeAccount(broadWorksAccount, true);

						mController.getBWServiceMgtCtrl().getEvents().reloadAllBroadWorksData();
						
					} catch (BroadWorksException e) {
						Log.i(TAG, e.getMessage());
					}
				}
			}
		}
		
		if (newStatus == EAccountStatus.RegistrationFailed) {
			
			// A 403 (Forbidden) with single registration on turns single registration off and
			// saves the account, so the next attempt uses the other mode.
			if (errorCode == 403 && a.getSingleRegister()) {
				a.set(EAccSetting.SingleReg, false);
				changeAccount(a, false);
				Log.d(TAG, "Trying with single register off before disabling account");
			}
			// A 408 (Request Timeout) before the account has ever registered turns off the
			// global-IP option for the current connection type; the option is chosen from the
			// value of mRegManager.getConnectionType().
			if (errorCode == 408 && !a.isSeenRegistered()) {
				int connectionType = mRegManager.getConnectionType(); 
				if (connectionType == 4) {
					if (a.getGlobalIp()) {
						a.set(EAccSetting.GlobalIP, false);
						changeAccount(a, false);
					}
				} else if (connectionType != 0 && a.getGlobalIp3G()) {
					a.set(EAccSetting.GlobalIP3G, false);
					changeAccount(a, false);
				}
			}
		}
		
		internalAccount.setAccountStatus(newStatus);
		internalAccount.setRegistrationErrorCode(errorCode);
		internalAccount.setRegistrationErrorMessage(errorMessage);
		
		// update also account clone
		Account clonedAccount = getAccountClone(internalAccount.getId());
		// Updating the cached copy in place means holders of that copy, from earlier getters, also
		// see the new status.
		if(clonedAccount != null) {
			clonedAccount.setAccountStatus(newStatus);
			clonedAccount.setRegistrationErrorCode(errorCode);
			clonedAccount.setRegistrationErrorMessage(errorMessage);
		}
		else {
			updateAccountClone(internalAccount);
		}
		fireOnAccountStatusChanged( clonedAccount, newStatus, errorCode, errorMessage );
		
		// Status can change enabled state through Deregistered, so the primary account is
		// re-checked and saved outside a transaction if it moved.
		boolean primAccChanged = fixPrimaryAccount();
		if (primAccChanged) {
			writePrimaryAccNicknameToSettings();
			fireOnPrimaryAccountChanged(getPrimaryAccount());
		}
		
	}

	@Override
	public void onVpnConnectionFailed(int status, String errMsg) {
		fireOnVpnConnectionFailed(status, errMsg);
	}
	
	@Override
	public boolean isVideoEnabled(Account a) {
		boolean isWifi = mController.getNetworkCtrl().getEvents().getConnectionStatus() == INetworkCtrlObserver.EConnType.Wifi;
		boolean isVideoCodecEnabled = false;
		for (ECodecType codec : ECodecType.values()) {
			if (codec.getMediaType() == EMediaType.Video) {
				if (isWifi) {
					if (isVideoCodecEnabled || mSettingsCtrl.getBool(codec.getWifiSetting())) {
						isVideoCodecEnabled = true;
					}
				} else {
					if (isVideoCodecEnabled || mSettingsCtrl.getBool(codec.getCellSetting())) {
						isVideoCodecEnabled = true;
					}
				}
			}
		}
		
		return (a == null || !mSettingsCtrl.checkAppFeature(ESetting.FeatureVideo) || !mSettingsCtrl.getBool(ESetting.VideoEnabled) || !a.getBool(EAccSetting.VideoEnabled) || !isVideoCodecEnabled ) ? false : true;
	}
	
	@Override
	public void updateAccountPoints(Account a) {
		if (mSettingsCtrl.getBool(ESetting.FeatureAccountPoints) && ( a.getTemplateType() == EAccTemplateType.Branded || a.getTemplateType() == EAccTemplateType.Provisioned)) {
			Account accountInstance = getInternalAccountInstance(a);
			if (accountInstance != null) {
				new UpdateAccountPointsAsyncTask().execute(accountInstance);
			}
		}
	}
	
	/*//////////////////////////////////////////////////////////////////////////
	// Account unregistering routine
	//////////////////////////////////////////////////////////////////////////*/
	
	@Override
	public void setUnregisterInProgress(String accountNickname,
			boolean unregisterInProgress) {
		// Flag is set on the internal instance only, by nickname; unknown nicknames are ignored.
		int idx = getAccountIdx(accountNickname);
		if (idx != -1) {
			mAccounts.get(idx).setUnregisterInProgress(unregisterInProgress);
		}
	}

	@Override
	public int getVMCountForAllMwiSubscribedActiveAccounts() {
		int count = 0;
		List<Account> allActiveSipAccounts = getActiveAccounts(EAccountType.Sip); 
		for (Account a : allActiveSipAccounts) {
			if (a.getBool(EAccSetting.MwiSubscription) && a.getInt(EAccSetting.NewVMCount) > -1) {
				count += a.getInt(EAccSetting.NewVMCount);
			}
		}
		return count;
	}
	
	@Override
	public boolean isThereVMForActiveAccounts(){
		boolean unreadMsgs = false;
		List<Account> allActiveSipAccounts = getActiveAccounts(EAccountType.Sip); 
		for (Account a : allActiveSipAccounts) {
			if (a.getBool(EAccSetting.MwiSubscription) && (a.getInt(EAccSetting.NewVMCount) > 0 || a.getStr(EAccSetting.MwiWaitingMsg).equalsIgnoreCase((Utils.getResourceString("tYes"))))) {
				unreadMsgs = true;
			}
		}
		
		return unreadMsgs;
	}

	@Override
	public void onMwiChange(VoiceMail voiceMail) {
		Log.d(TAG, "onMwiChange: " + voiceMail._newMessageCount);
		String accountNickname = voiceMail.getAccountNickname();
		if (getAccountIdx(accountNickname) != -1) {
			Account account = mAccounts.get(getAccountIdx(accountNickname));
			account.set(EAccSetting.NewVMCount, voiceMail.getNewMessageCount());
			account.set(EAccSetting.SavedVMCount, voiceMail.getSavedMessageCount());
			account.set(EAccSetting.MwiWaitingMsg, voiceMail.getMwiWaitingMsg());
			updateAccountClone(account);
			writeAccountsToSettings();
	
			fireOnAccountVMNumberChanged(voiceMail);
		} else {
			Log.e(TAG, "onMwiChange - account \"" + accountNickname + "\" not found!");
		}
	}

	/**
	 * Returns the internal instance, not a copy, of the first non-XMPP account in slot order,
	 * optionally requiring it to be enabled, or null.
	 */
	public Account findFirstNonXmppAccount(boolean onlyEnabledAccounts) {
		Account result = null;
		for (Account account : mAccounts) {
			if (account.getType() != EAccountType.Xmpp && (!onlyEnabledAccounts || account.isEnabled())) {
				result = account;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Builds the whole cache on first use; if an id is missing from the cache but present in
	 * mAccounts, one copy is created and cached. Returns null only when no account has that id.
	 */
	private synchronized Account getAccountClone(int id) {
		if(mAccountClones == null) {
			generateAccountClones();
		}
		Account clonedAccount = mAccountClones.get(id);
		if (clonedAccount == null) {
			Log.e(TAG, "getAccountClone - Clone is null!");
			int idx = getAccountIdx(id);
			if (idx == -1) {
				Log.e(TAG, "getAccountClone - Could not find accoutn with id: " + id);
			} else {
				clonedAccount = mAccounts.get(idx).clone();
				mAccountClones.put(clonedAccount.getId(), clonedAccount);
			}
		}
		
		return clonedAccount;
	}
	
	private synchronized void generateAccountClones() {
		mAccountClones = new HashMap<Integer, Account>(mAccounts.size());
		for(int i=0; i<mAccounts.size(); i++) {
			mAccountClones.put(mAccounts.get(i).getId(), mAccounts.get(i).clone());
		}
	}
	
	/**
	 * Does nothing while the cache is null, since the next getAccountClone rebuilds it from
	 * current data anyway.
	 */
	private synchronized void updateAccountClone(Account a) {
		if (mAccountClones != null) {
			mAccountClones.put(a.getId(), a.clone());
		}
	}
	
	/**
	 * Collections.sort is stable, so accounts of the same type keep their slot order; types
	 * compare by enum declaration order, and null entries or types compare as equal.
	 */
	private void sortAccounts(List<Account> aList) {
		Log.d(TAG, "sortAccounts(List<Account> aList) called. For size: " + aList.size());
		Collections.sort(aList, new Comparator<Account>() {
	        public int compare(Account o1, Account o2) {
	        	if (o1 != null && o2 != null && o1.getType() != null && o2.getType() != null)
	        		return o1.getType().compareTo(o2.getType());
	        	else return 0;
	        }
	    });
	}
	
	/**
	 * Goes through the map of account GUI visibilities, finds the root key and invokes processing of all GUigroup (recoursivelly)
	 * @param guiVisibility map where key is IGuiKey and value is EGuiVisibility
	 */
	private void processVisibilities(Map<IGuiKey, EGuiVisibility> guiVisibility) {
		// Process each group recoursivelly - change GuiGroup into hidden if they are empty
		IGuiKey rootKey = findRootGuiKey(guiVisibility);
		if (rootKey == null) {
			Log.e(TAG, "processVisibilities - root gui key not found");
			return;			
		}
		if (rootKey instanceof IGuiGroupKey) {			
			processGuiGroup((IGuiGroupKey)  rootKey, guiVisibility);
		} else {			
			Log.e(TAG, "processVisibilities - root gui key is not IGuiGroupKey");
		}

	}
	
	/**
	 * Scans over the keys and to find root key (key with group == null)
	 * @param guiVisibility map containing  key is IGuiKey and value is EGuiVisibility
	 * @return key with group == null
	 */
	private IGuiKey findRootGuiKey(Map<IGuiKey, EGuiVisibility> guiVisibility) {
		// If more than one key lacks a group, which one is returned depends on the map's iteration
		// order.
		for (Map.Entry<IGuiKey, EGuiVisibility> entry: guiVisibility.entrySet()) {
			if (entry.getKey().getGroup() == null) {
				return entry.getKey();
			}
		}
		return null;
	}
	
	/**
	 * Goes recursivelly through the group and all its children and hides the group
	 * when all its subgroups and keys are hidden
	 * @param currentGroup IGuiGroupKey
	 * @param guiVisibility Map with visibility settings for all groups and keys
	 */
	private void processGuiGroup(IGuiGroupKey currentGroup, Map<IGuiKey, EGuiVisibility> guiVisibility) {		
		boolean allSubgroupsHidden = true;
		// goes through subgroups if any
		IGuiGroupKey[] subgroups = currentGroup.getSubgroups();
		if (subgroups != null) {
			for (IGuiGroupKey subgroup : subgroups) {
				processGuiGroup(subgroup, guiVisibility);
			} 
		}		
		// if there are subgroups then go check if they are all hidden
		if (subgroups != null) {
			for (IGuiGroupKey subgroup : subgroups) {
				EGuiVisibility visForSubgroup = guiVisibility.get(subgroup);				
				if (visForSubgroup == null || visForSubgroup != EGuiVisibility.Hidden) {
					allSubgroupsHidden = false;
					break;
				}
			} 
		}
		// if we went through all subgroups and they are all hidden then iterate over all keys
		IGuiKey[] keys = currentGroup.getKeys();		
		// Keys are checked only if all subgroups were hidden; the same flag then also records
		// whether all keys are hidden.
		if (allSubgroupsHidden && keys != null) {
			for (IGuiKey key : keys) {
				EGuiVisibility visForKey = guiVisibility.get(key);				
				if (visForKey == null || visForKey != EGuiVisibility.Hidden) {
					allSubgroupsHidden = false;
					break;
				}
			}			
		}
		// setting the new visibility value for group
		if (allSubgroupsHidden) {
			guiVisibility.put(currentGroup, EGuiVisibility.Hidden);
		}
	}
	
	/**
	 * Maps a caller's copy back to the live instance in mAccounts by id, or null if it has been
	 * removed.
	 */
	private Account getInternalAccountInstance(Account a) {
		return ((getAccountIdx(a.getId()) > -1) ? mAccounts.get(getAccountIdx(a.getId())) : null);
	}
	
	
}
