/*
 * Keeps a call log for the BroadWorks service by fetching it from the Xsi server on a background
 * thread and reporting changes to observers through onLogListUpdated. A reload starts when
 * provisioning reports a login with the enterprise call log setting on, and when a new log entry
 * is created; a logout clears the stored entries. Fetched entries go into allData, and the filter
 * type decides whether readers see allData or filteredData, which refreshCallList rebuilds from
 * allData. Server calls run off the main thread, while list replacement, toasts, counter resets
 * and observer notifications are posted back to the main thread.
 */
package com.lanvino.common.controller.commlog.broadworks;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.commlog.CommLogDataObject;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.ICommLog.ECallStatus;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.commlog.ICommLogCtrlObserver;
import com.lanvino.common.controller.commlog.local.LocalCommLogController.ECallLogFilterType;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.ContactIDPhoneNumberPair;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.broadworks.BroadWorksObjectConversion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BroadWorksCommLogController
		extends RCtrlBase<ICommLogCtrlObserver, ICommLogCtrlEvents>
		implements IAccountsCtrlObserver, ICommLogCtrlEvents,
		IProvisioningCtrlObserver {
	// => use reference to handy Android context, which is qualified at the creation time
	private Context context = null;
	/**
	 * Entry stored and returned for callers through setCommLogDataObject and getCommLogDataObject;
	 * nothing else in this controller reads it.
	 */
	private CommLogDataObject mCommLogDataObject;
	// => local data
	private List<CommLogDataObject> allData = Collections.synchronizedList(new ArrayList<CommLogDataObject>());
	/**
	 * Subset of allData that matches the current filter; it stays empty while the filter is eAll,
	 * because getData then reads allData directly.
	 */
	private List<CommLogDataObject> filteredData = null;
	/**
	 * Chooses the list that getData returns and the status that refreshCallList keeps.
	 */
	private ECallLogFilterType mCallLogFilterType;
	// => missed call received via notification
	private int unreadMissedCall;
	private String lastMissedCallDisplayName = "";
	// => specifies if thread(and process) is executing
	private Thread runningLoadingCommLogDataThread = null;
	// => dependencies
	private IController mController = null;
	/**
	 * Source of the BroadWorks account, the Xsi server address and the provisioned credentials
	 * used by every server call.
	 */
	private ISettingsCtrlActions settingsCtrl;


	/**
	 * Registers with the accounts and provisioning controllers, so provisioning login and logout
	 * events reach onProvisioningLoginStateChanged.
	 */
	public BroadWorksCommLogController(IController controller, Context ctx) {
		context = ctx;
		unreadMissedCall = 0;
		filteredData = new ArrayList<CommLogDataObject>();
		mController = controller;
		mController.getAccountsCtrl().getObservable().attachObserver(this);
		mController.getProvisioningCtrl().getObservable().attachObserver(this);
		settingsCtrl = mController.getSettingsCtrl().getEvents();
		// filteredData must already exist here, since setting the filter runs refreshCallList,
		// which clears it.
		setCallLogFilterType(ECallLogFilterType.eAll);
	}

	private Account getBroadWorksAccount() throws BroadWorksException {
		return settingsCtrl.getBroadWorksAccount();
	}

	private List<CommLogDataObject> getData() {
		return (mCallLogFilterType == ECallLogFilterType.eAll)? allData : filteredData;
	}

	/**
	 * Returns null; this controller does no contact matching for log entries, and the next two
	 * check methods do the same.
	 */
	@Override
	public List<GenbandContactDataObject> checkGenbandOnly(CommLogDataObject objToAdd) {
		return null;
	}
	
	@Override
	public ArrayList<ContactIDPhoneNumberPair> checkGenericOnly(CommLogDataObject objToAdd) {
		return null;
	}
	
	@Override
	public ArrayList<XmppBuddy> checkXMPPBuddiesOnly(CommLogDataObject objToAdd) {
		return null;
	}
	
	@Override
	public void createNewLog(ICommLog pLog) {
		// The reload finishes later on its own thread, but the missed counter rises at once: two
		// missed calls in a row notify observers with 1 and then 2.
		reloadCommLogData();
		if(pLog.getCallStatus().equals(ECallStatus.CALL_STATUS_MISSED)){
			unreadMissedCall++;
			lastMissedCallDisplayName = pLog.getDisplayName();
			fireOnMissedCallListUpdated(unreadMissedCall);
		}			
	}

	@Override
	public void deleteAllLog() {
		// The server delete blocks on network I/O, so it runs on a new thread started for each
		// call.
		Runnable deleteRunnable = new Runnable() {
			@Override
			public void run() {
					try {
						Account broadWorksAccount = getBroadWorksAccount();

						BroadWorksConnectionManager.deleteAllCallLogs(
								broadWorksAccount.getStr(EAccSetting.BwUserName),
								broadWorksAccount.getDomain(),
								broadWorksAccount.getStr(EAccSetting.BwPassword),
								settingsCtrl.getStr(ESetting.BroadWorksXsiServer));

						// The local lists are cleared only after the server call returns without
						// an exception, so a failed delete keeps the entries on screen.
						Threading.executeOnMainThread(new Runnable() {
							@Override
							public void run() {
								allData.clear();
								filteredData.clear();
							}
						});
					} catch (final BroadWorksException e) {
						final String exceptionMessage = e.getMessage();
						Threading.executeOnMainThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(context,
										Utils.getResourceString("tBroadWorksDeleteAllLogFailed")
										+ "\n" + exceptionMessage, Toast.LENGTH_LONG).show();
							}
						});
					}
					// Posted after either outcome, so the missed counter is reset and observers
					// are notified even when the delete failed.
					Threading.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							unreadMissedCall = 0;
							fireOnLogListUpdated();
							fireOnMissedCallListUpdated(0);
						}
					});
			}
		};

		new Thread(deleteRunnable).start();
	}

	@Override
	public void deleteIncomingCallsLog() {
	}

	@Override
	public void deleteLog(int pPosInList, String pName, int pCallToType) {
		// The Xsi server is asked only to delete the whole log, so a single entry is left as it is.
	}

	@Override
	public void deleteMissedCallsLog() {
		
	}

	@Override
	public void deleteOutgoingCallsLog() {
	}

	void fireOnLogListUpdated() {
		notifyObserver(new INotificationAction<ICommLogCtrlObserver>() {

			@Override
			public void execute(ICommLogCtrlObserver pObserver) {
				pObserver.onLogListUpdated();
			}
		});
	}

	/**
	 * The count is passed through unchanged to each observer's onMissedCallListUpdated.
	 */
	void fireOnMissedCallListUpdated(final int pNumOfNotUpToDataMissedCall) {
		notifyObserver(new INotificationAction<ICommLogCtrlObserver>() {

			@Override
			public void execute(ICommLogCtrlObserver pObserver) {
				pObserver.onMissedCallListUpdated(pNumOfNotUpToDataMissedCall);
			}
		});
	}

	@Override
	public ECallLogFilterType getCallLogFilterType() {
		return mCallLogFilterType;
	}

	/**
	 * @return the mCommLogDataObject
	 */
	@Override
	public CommLogDataObject getCommLogDataObject() {
		return mCommLogDataObject;
	}

	@Override
	public CommLogDataObject getCommLogItem(int pIdx) {
		// Indexes the list chosen by the current filter; an index outside it throws
		// IndexOutOfBoundsException from List.get.
		return getData().get(pIdx);
	}

	@Override
	public ICommLogCtrlEvents getEvents() {
		return this;
	}

	@Override
	public CommLogDataObject getLastMissedCall() {
		// First missed call in the sorted list
		for (CommLogDataObject call : allData) {
			// Status 2 is the same value refreshCallList keeps for the eMissed filter; the scan
			// reads allData regardless of the current filter.
			if(call.getCallStatus() == 2)
				return call;
		}
		return null;
	}

	@Override
	public int getListSize() {
		return ((getData() == null) ? 0 : getData().size());
	}

	@Override
	public int getMissedCallCount() {
		return unreadMissedCall;
	}

	
	@Override
	public String getNumberWithDomain(CommLogDataObject logObj) {
		// A number that already contains "@" is returned as is; otherwise the remote host wins
		// over the account domain, e.g. "1001" with an empty remote host and account domain "d"
		// gives "1001@d".
		String number = logObj.getNumber();

		if(!number.contains("@"))	{
			if(!TextUtils.isEmpty(logObj.getRemoteHost()))				
				number += "@" + logObj.getRemoteHost();
			else
				number += "@" + logObj.getAccountDomain();
		}
		return number;
	}

	
	@Override
	public String getNumberWithoutDomain(CommLogDataObject logObj) {
		String number = logObj.getNumber();
		if(number != null){
			int index = number.indexOf("@");
			// index > 0 keeps a number that starts with "@" whole; "1001@d" becomes "1001" and a
			// null number is returned as null.
			if(index > 0){
				number = (String) number.subSequence(0, index);
			}
		}
		return number;
	}

	@Override
	public int getPositionForScreen() {
		// Always 0, and setPositionForScreen stores nothing.
		return 0;
	}

	@Override
	public int markAllRead() {
		// Only clears the counter and notifies; the entries themselves are not changed and the
		// return value is always 0.
		unreadMissedCall = 0;
		fireOnLogListUpdated();
		fireOnMissedCallListUpdated(0);
		return 0;
	}

	@Override
	public void onAccountChangedDeletedOrAdded(Account pAcc) {
	}

	@Override
	public void onAccountStatusChanged(Account pAcc, EAccountStatus pOldStatus, int pStatusCode, String pText) {
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail pVBox) {
	}

	@Override
	public void onPrimaryAccountChanged(Account pAcc) {
	}

	@Override
	public void onProvisioningError(ProvisioningError pErr) {
	}

	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState pNewState) {
		if (pNewState == EProvisioningLoginState.LoggedIn) {
			// => reload the data only if settings is enabled
			if(settingsCtrl.getBool(ESetting.BroadWorksEnterpriseCallLog)) {
				String bwName = settingsCtrl.getStr(ESetting.BroadWorksXsiUsername);
				String bwPass = settingsCtrl.getStr(ESetting.BroadWorksXsiPassword);

				// Changing account credentials accordingly if xsi credentials were not provisioned
				if (TextUtils.isEmpty(bwName) || TextUtils.isEmpty(bwPass)) {
					bwName = settingsCtrl.getStr(ESetting.ProvisioningUsername);
					bwPass = settingsCtrl.getStr(ESetting.ProvisioningPassword);
				}

				// => performing update only if at least account credentials were provisioned
				if (bwName != null && bwPass != null) {
					try {
						Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();
						broadWorksAccount.set(EAccSetting.BwUserName, bwName);
						broadWorksAccount.set(EAccSetting.BwPassword, bwPass);

						// The account is saved with the new credentials before reloadCommLogData
						// reads them back through getBroadWorksAccount.
						mController.getAccountsCtrl().getEvents().changeAccount(broadWorksAccount, true);
						reloadCommLogData();
					} catch (BroadWorksException e) {
						// A failure to get the account is only logged and no reload starts.
						Log.i("BroadWorksCommLogController", e.getMessage());
					}

				}
			}
		} else if (pNewState == EProvisioningLoginState.LoggedOut) {
			// Both lists are cleared on logout on the main thread, and observers are notified.
			Threading.executeOnMainThread(new Runnable() {
				@Override
				public void run() {
					allData.clear();
					filteredData.clear();
					fireOnLogListUpdated();
				}
			});
		}
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> realController) {
	}

	@Override
	public void onVpnConnectionFailed(int pConId, String pMsg) {
	}

	@Override
	public void refreshCallList() {
		// Under eAll the list is simply left empty, since getData uses allData in that case.
		filteredData.clear();
		if(mCallLogFilterType != ECallLogFilterType.eAll){
			// Iterating a Collections.synchronizedList needs a manual lock on the list itself;
			// status 0 maps to eIn, 1 to eOut and 2 to eMissed.
			synchronized (allData) {
			for (CommLogDataObject commlog : allData) {
				if(mCallLogFilterType == ECallLogFilterType.eIn && commlog.getCallStatus() == 0){
					filteredData.add(commlog);
				}else if(mCallLogFilterType == ECallLogFilterType.eOut && commlog.getCallStatus() == 1){
					filteredData.add(commlog);
				}else if(mCallLogFilterType == ECallLogFilterType.eMissed && commlog.getCallStatus() == 2){
					filteredData.add(commlog);
				}
			}
			}
		}
	}

	/**
	 * The method lock together with the thread field makes a call that arrives during a running
	 * load return without doing anything; it does not queue a second load.
	 */
	@Override
	synchronized public void reloadCommLogData() {
		// => clients suppose to expect results to be returned through callbacks
		if(runningLoadingCommLogDataThread == null) {
			try {
				// If the account cannot be read, no thread is started and the field stays null, so
				// the next call can try again.
				final Account broadWorksAccount = getBroadWorksAccount();

				// => final to be an accessible by nested Runnables classes
				Runnable loadRunnable = new Runnable() {
					@Override
					public void run() {
						try {
							final List<CommLogDataObject> updatedData =
									BroadWorksObjectConversion.toDataObjects(
											BroadWorksConnectionManager.loadCallLogs(
													broadWorksAccount.getStr(EAccSetting.BwUserName),
													broadWorksAccount.getDomain(),
													broadWorksAccount.getStr(EAccSetting.BwPassword),
													settingsCtrl.getStr(ESetting.BroadWorksXsiServer)));
							for (CommLogDataObject log : updatedData) {
								// Each entry gets the account domain, and a bare number gets it
								// appended, e.g. "1001" with domain "d" becomes "1001@d", matching
								// the form getNumberWithDomain produces.
								log.setAccountDomaine(broadWorksAccount.getDomain());
								if (!log.getNumber().contains("@")) {
									log.setNumber(log.getNumber() + "@" + broadWorksAccount.getDomain());
								}
							}
							// Uses the natural ordering of CommLogDataObject, which is the order
							// getLastMissedCall scans.
							Collections.sort(updatedData);
							// The sorted data replaces allData on the main thread, where readers
							// use it.
							Threading.executeOnMainThread(new Runnable() {
								@Override
								public void run() {
									// allData is cleared and refilled in one posted task, so
									// main-thread readers see the old or the new list, not a mix.
									allData.clear();
									allData.addAll(updatedData);
								}
							});

						} catch (final BroadWorksException e) {
							final String exceptionMessage = e.getMessage();
							Threading.executeOnMainThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(context,
											Utils.getResourceString(
													"tBroadWorksEnterpriseCommLogLoadingFailed")
													+ "\n" + exceptionMessage, Toast.LENGTH_LONG).
											show();
								}
							});
						}

						// Posted after both the replacement and the error toast, so it runs last
						// on the main thread; clearing the field here keeps new reloads blocked
						// until observers have been told.
						Threading.executeOnMainThread(new Runnable() {
							@Override
							public void run() {
								fireOnLogListUpdated();
								runningLoadingCommLogDataThread = null;
							}
						});
					}
				};

				runningLoadingCommLogDataThread = new Thread(loadRunnable);
				runningLoadingCommLogDataThread.start();

			} catch (BroadWorksException e) {
				Log.w("BroadWorksCommLogController", e.getMessage());
			}
		}
	}

	@Override
	public void setCallLogFilterType(ECallLogFilterType pType) {
		// Changing the filter rebuilds filteredData at once but does not notify observers.
		mCallLogFilterType = pType;
		refreshCallList();
	}

	@Override
	public void setCommLogDataObject(CommLogDataObject logData) {
		mCommLogDataObject = logData;
	}

	@Override
	public void setPositionForScreen(int pLastInboxPosition) {
		
	}

	@Override
	public void shutDown() throws Throwable {
		
	}

	/**
	 * Returns 0 without changing anything; each update method below does the same.
	 */
	@Override
	public int updateContactIdByPhoneNumberAndName(String pPhoneNumber, String pCallerName, long pContactId) {
		return 0;
		}
	
	@Override
	public int updateContactNameById(String pCallerName, long pContactId) {
		return 0;
		}
	
	@Override
	public int updateGenband(List<GenbandContactDataObject> pOldContact, CommLogDataObject pNewContact) {
		return 0;
	}
	
	@Override
	public int updateGenericList(ArrayList<ContactIDPhoneNumberPair> pData, CommLogDataObject pNewContact) {
		return 0;
	}
	
	@Override
	public int updateNumberType(String pNumberType, int pCallLogId) {
		return 0;
	}
	
	@Override
	public int updateXMPPBuddies(ArrayList<XmppBuddy> pOldBuddies, CommLogDataObject pNewContact) {
		return 0;
	}

}
