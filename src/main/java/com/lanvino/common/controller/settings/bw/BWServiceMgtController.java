/*
 * Keeps a local cache of a user's BroadWorks call services (Anywhere, three kinds of call
 * forwarding, do-not-disturb, remote office and simultaneous ring) and moves them to and from the
 * XSI server through BroadWorksConnectionManager. Every server request runs on a new background
 * thread, which reads the BroadWorks account's user name, password and domain and the XSI server
 * setting, while toasts and observer notifications are posted to the main thread. Loaders replace
 * a cached field and then fire onDataChanged. Setters push a value and store it only on success,
 * and fire onDataChanged only on failure. A provisioning login triggers a full reload, which
 * reloadDataCounter counts down to onReloadDataFinished; a logout drops the cache, and getters
 * hand out clones of cached objects or null.
 */
package com.lanvino.common.controller.settings.bw;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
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
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhere;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhereLocation;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.broadworks.object.CallForwardingBusy;
import com.lanvino.common.util.broadworks.object.CallForwardingNoAnswer;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.lanvino.common.util.broadworks.object.RemoteOffice;
import com.lanvino.common.util.broadworks.object.SimultaneousRingPersonal;

public class BWServiceMgtController extends RCtrlBase<IBWServiceMgtCtrlObserver, IBWServiceMgtCtrlActions> implements IAccountsCtrlObserver,
		IProvisioningCtrlObserver, IBWServiceMgtCtrlActions {

	/**
	 * Log tag used for every warning and info message this controller writes.
	 */
	private static final String TAG = "BWDoNotDisturbDetailsScreen";

	/**
	 * Pause in milliseconds that sleep() inserts after each load in reloadData and after the
	 * comm-log reload; a value of zero or below disables the pause.
	 */
	private static int SLEEP_TIME = 500;

	/**
	 * Length in milliseconds of the window after callEnterpriseNumber during which
	 * isEnterpriseCallTimePeriod can report true.
	 */
	private static long ENTERPRISE_CALL_TIME_PERIOD = 5000;

	private Context context;
	private IController controller;
	private ISettingsCtrlActions settingsCtrl;

	/**
	 * Number of onDataChanged notifications still expected from the current full reload.
	 * reloadData sets it to 7 and fireOnDataChanged counts it down on the main thread, firing
	 * onReloadDataFinished when it reaches zero.
	 */
	private int reloadDataCounter;

	/**
	 * Cached service objects. Null means not loaded yet, cleared by clearData, or the last load
	 * failed. Loaders write them from background threads on success and from the main thread on
	 * failure.
	 */
	private CallForwardingAlways callForwardingAlways = null;
	private CallForwardingBusy callForwardingBusy = null;
	private CallForwardingNoAnswer callForwardingNoAnswer = null;
	private DoNotDisturb doNotDisturb = null;
	private RemoteOffice remoteOffice = null;
	private SimultaneousRingPersonal simultaneousRingPersonal = null;
	private BroadWorksAnywhere broadWorksAnywhere = null;
	/**
	 * Time in milliseconds of the last enterprise-call request, or -1 when none is pending. A
	 * failed call resets it, and so does each isEnterpriseCallTimePeriod query.
	 */
	private long lastEnterpriseCallTime = -1;

	/**
	 * Only the provisioning observable is attached here, so a login or logout reaches
	 * onProvisioningLoginStateChanged. The settings actions are fetched once and kept for all
	 * later credential and server lookups.
	 */
	public BWServiceMgtController(IController controller, Context context) {
		this.context = context;
		this.controller = controller;
		this.settingsCtrl = controller.getSettingsCtrl().getEvents();
		controller.getProvisioningCtrl().getObservable().attachObserver(this);
	}

	@Override
	public void callEnterpriseNumber(final String phoneNumber) throws BroadWorksException {
		// The account object is taken on the calling thread, but its user name, password and
		// domain, and the XSI server setting, are read only when the background task runs.
		final Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();
		Runnable task = new Runnable() {

			@Override
			public void run() {
				try {
					BroadWorksConnectionManager.callEnterpriseNumber(phoneNumber,
							broadWorksAccount.getStr(EAccSetting.BwUserName), broadWorksAccount.getDomain(),
							broadWorksAccount.getStr(EAccSetting.BwPassword),
							settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
				} catch (BroadWorksException e) {
					// The message is copied into a final local so the main-thread runnable can use
					// it. The failure also resets lastEnterpriseCallTime, so
					// isEnterpriseCallTimePeriod stops reporting an active call.
					final String exceptionMessage = e.getLocalizedMessage();
					Threading.executeOnMainThread(new Runnable() {

						@Override
						public void run() {
							Log.w(TAG, exceptionMessage);
							lastEnterpriseCallTime = -1;
							Toast.makeText(
									context,
									Utils.getResourceString("tBroadWorksEnterpriseCallCannotBeCompleted") + "\n"
											+ exceptionMessage, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		};
		// The timestamp is set before the thread starts, so the window counts from the request,
		// not from the server's answer. Example: a request at 10000 ms and a query at 13000 ms
		// give 3000 < 5000, so the query returns true.
		lastEnterpriseCallTime = System.currentTimeMillis();
		new Thread(task).start();
	}

	@Override
	public void createBWBroadWorksAnywhereLocation(final BroadWorksAnywhereLocation obj) throws BroadWorksException {
		final Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();
		Runnable task = new Runnable() {

			@Override
			public void run() {
				try {
					BroadWorksConnectionManager.createBroadWorksAnywhereLocation(obj,
							broadWorksAccount.getStr(EAccSetting.BwUserName), broadWorksAccount.getDomain(),
							broadWorksAccount.getStr(EAccSetting.BwPassword),
							settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
					// A successful create reloads the whole Anywhere object, and that loader fires
					// onDataChanged, so no separate notification is sent here. The failure path
					// only logs and toasts, without notifying observers.
					loadBroadWorksAnywhere();
				} catch (BroadWorksException e) {
					// Failed creates and deletes of a location show the Anywhere loading-failed
					// text followed by the exception message.
					final String exceptionMessage = e.getLocalizedMessage();
					Threading.executeOnMainThread(new Runnable() {

						@Override
						public void run() {
							Log.w(TAG, exceptionMessage);
							Toast.makeText(
									context,
									Utils.getResourceString("tBroadWorksAnywhereLoadingFailed") + "\n"
											+ exceptionMessage, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		};
		new Thread(task).start();
	}

	@Override
	public void deleteBWBroadWorksAnywhereLocation(final String number) throws BroadWorksException {
		final Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();
		Runnable task = new Runnable() {

			@Override
			public void run() {
				try {
					BroadWorksConnectionManager.deleteBroadWorksAnywhereLocation(
							broadWorksAccount.getStr(EAccSetting.BwUserName), broadWorksAccount.getDomain(),
							broadWorksAccount.getStr(EAccSetting.BwPassword),
							settingsCtrl.getStr(ESetting.BroadWorksXsiServer), number);
					// As with creating, a successful delete refreshes the cached Anywhere data
					// through loadBroadWorksAnywhere rather than editing the cached object
					// locally.
					loadBroadWorksAnywhere();
				} catch (BroadWorksException e) {
					final String exceptionMessage = e.getLocalizedMessage();
					Threading.executeOnMainThread(new Runnable() {

						@Override
						public void run() {
							Log.w(TAG, exceptionMessage);
							Toast.makeText(
									context,
									Utils.getResourceString("tBroadWorksAnywhereLoadingFailed") + "\n"
											+ exceptionMessage, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		};
		new Thread(task).start();
	}

	/**
	 * Drops every cached service without notifying observers. Getters return null afterwards until
	 * the matching loader succeeds.
	 */
	private void clearData() {
		callForwardingAlways = null;
		callForwardingBusy = null;
		callForwardingNoAnswer = null;
		doNotDisturb = null;
		remoteOffice = null;
		simultaneousRingPersonal = null;
		broadWorksAnywhere = null;
	}

	@Override
	public BroadWorksAnywhere getBroadWorksAnywhere() {
		// Returns the clone rather than the cached instance, or null when nothing is cached; the
		// other getters below follow the same rule for their own field.
		return broadWorksAnywhere != null ? broadWorksAnywhere.clone() : null;
	}

	@Override
	public CallForwardingAlways getCallForwardingAlways() {
		return callForwardingAlways != null ? callForwardingAlways.clone() : null;
	}

	@Override
	public CallForwardingBusy getCallForwardingBusy() {
		return callForwardingBusy != null ? callForwardingBusy.clone() : null;
	}

	@Override
	public CallForwardingNoAnswer getCallForwardingNoAnswer() {
		return callForwardingNoAnswer != null ? callForwardingNoAnswer.clone() : null;
	}

	@Override
	public DoNotDisturb getDoNotDisturb() {
		return doNotDisturb != null ? doNotDisturb.clone() : null;
	}

	@Override
	public IBWServiceMgtCtrlActions getEvents() {
		// The controller itself implements the actions interface, so callers reach the loaders and
		// setters through this reference.
		return this;
	}

	@Override
	public RemoteOffice getRemoteOffice() {
		return remoteOffice != null ? remoteOffice.clone() : null;
	}

	@Override
	public SimultaneousRingPersonal getSimultaneousRingPersonal() {
		return simultaneousRingPersonal != null ? simultaneousRingPersonal.clone() : null;
	}

	@Override
	public boolean isEnterpriseCallTimePeriod() {
		// Reading the field also resets it to -1, so only the first query after a call can return
		// true. Example: with a stamp at 1000, queries at 4000 and 4500 return true and then
		// false. A first query at 7000 returns false because 6000 is not below 5000.
		long lastTime = lastEnterpriseCallTime;
		lastEnterpriseCallTime = -1;
		return lastTime >= 0 ? (System.currentTimeMillis() - lastTime) < ENTERPRISE_CALL_TIME_PERIOD
				: false;
	}

	/**
	 * Every call site in this class runs on the main thread, so the counter is read and written
	 * there only. Any onDataChanged counts toward a running reload, including those from setter
	 * failures or location changes. Example: after reloadData sets 7, the seventh notification
	 * takes the counter from 1 to 0 and fires onReloadDataFinished once. With the counter at 0,
	 * later notifications leave it at 0.
	 */
	private void fireOnDataChanged() {
		notifyObserver(new INotificationAction<IBWServiceMgtCtrlObserver>() {
			@Override
			public void execute(IBWServiceMgtCtrlObserver obs) {
				obs.onDataChanged();
			}
		});
		if (reloadDataCounter > 0) {
			--reloadDataCounter;
			if (reloadDataCounter == 0) {
				fireOnReloadDataFinished();
			}
		}
	}

	/**
	 * Called only from fireOnDataChanged, when a reload countdown reaches zero.
	 */
	private void fireOnReloadDataFinished() {
		notifyObserver(new INotificationAction<IBWServiceMgtCtrlObserver>() {
			@Override
			public void execute(IBWServiceMgtCtrlObserver obs) {
				obs.onReloadDataFinished();
			}
		});
	}

	/**
	 * Each public loader starts one background fetch and posts exactly one onDataChanged, on
	 * success or failure. This is what lets reloadData expect seven notifications from its seven
	 * loads.
	 */
	public void loadBroadWorksAnywhere() throws BroadWorksException {
		final Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					// The fetched object replaces the cache directly from the background thread.
					broadWorksAnywhere = BroadWorksConnectionManager.loadBroadWorksAnywhere(
							broadWorksAccount.getStr(EAccSetting.BwUserName), broadWorksAccount.getDomain(),
							broadWorksAccount.getStr(EAccSetting.BwPassword),
							settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
				} catch (BroadWorksException e) {
					final String exceptionMessage = e.getLocalizedMessage();
					Threading.executeOnMainThread(new Runnable() {

						@Override
						public void run() {
							broadWorksAnywhere = null;
							Log.w(TAG, exceptionMessage);
							Toast.makeText(
									context,
									Utils.getResourceString("tBroadWorksAnywhereLoadingFailed") + "\n"
											+ exceptionMessage, Toast.LENGTH_SHORT).show();
							fireOnDataChanged();
						}
					});
					// The catch path has already posted its own onDataChanged, so returning here
					// keeps it to one notification per call.
					return;
				}
				Threading.executeOnMainThread(new Runnable() {

					@Override
					public void run() {
						fireOnDataChanged();
					}
				});
			}
		};
		new Thread(r).start();
	}

	public void loadCallForwardingAlways() throws BroadWorksException {
		final Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					callForwardingAlways = BroadWorksConnectionManager.loadCallForwardingAlways(
							broadWorksAccount.getStr(EAccSetting.BwUserName), broadWorksAccount.getDomain(),
							broadWorksAccount.getStr(EAccSetting.BwPassword),
							settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
				} catch (BroadWorksException e) {
					// Unlike the Anywhere loader, this catch does not return. The cache is nulled
					// on the main thread, and control then falls through to the common
					// notification below, so this loader also fires onDataChanged exactly once.
					final String exceptionMessage = e.getLocalizedMessage();
					Threading.executeOnMainThread(new Runnable() {

						@Override
						public void run() {
							callForwardingAlways = null;
							Log.w(TAG, exceptionMessage);
							Toast.makeText(context,
									Utils.getResourceString("tBroadWorksCallForwardingAlwaysLoadingFailed") + "\n"
											+ exceptionMessage, Toast.LENGTH_SHORT).show();
						}
					});
				}
				// Posted after the try/catch, so it runs after both a successful and a failed
				// fetch. The remaining loaders use the same shape with their own field and failure
				// text.
				Threading.executeOnMainThread(new Runnable() {

					@Override
					public void run() {
						fireOnDataChanged();
					}
				});
			}
		};
		new Thread(r).start();
	}

	public void loadCallForwardingBusy() throws BroadWorksException {
		final Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					callForwardingBusy = BroadWorksConnectionManager.loadCallForwardingBusy(
							broadWorksAccount.getStr(EAccSetting.BwUserName), broadWorksAccount.getDomain(),
							broadWorksAccount.getStr(EAccSetting.BwPassword),
							settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
				} catch (BroadWorksException e) {
					final String exceptionMessage = e.getLocalizedMessage();
					Threading.executeOnMainThread(new Runnable() {

						@Override
						public void run() {
							callForwardingBusy = null;
							Log.w(TAG, exceptionMessage);
							Toast.makeText(context,
									Utils.getResourceString("tBroadWorksCallForwardingBusyLoadingFailed") + "\n"
											+ exceptionMessage, Toast.LENGTH_SHORT).show();
						}
					});
				}
				Threading.executeOnMainThread(new Runnable() {

					@Override
					public void run() {
						fireOnDataChanged();
					}
				});
			}
		};
		new Thread(r).start();
	}

	public void loadCallForwardingNoAnswer() throws BroadWorksException {
		final Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					callForwardingNoAnswer = BroadWorksConnectionManager.loadCallForwardingNoAnswer(
							broadWorksAccount.getStr(EAccSetting.BwUserName), broadWorksAccount.getDomain(),
							broadWorksAccount.getStr(EAccSetting.BwPassword),
							settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
				} catch (BroadWorksException e) {
					final String exceptionMessage = e.getLocalizedMessage();
					Threading.executeOnMainThread(new Runnable() {

						@Override
						public void run() {
							callForwardingNoAnswer = null;
							Log.w(TAG, exceptionMessage);
							Toast.makeText(context,
									Utils.getResourceString("tBroadWorksCallForwardingNoAnswerLoadingFailed") + "\n"
											+ exceptionMessage, Toast.LENGTH_SHORT).show();
						}
					});
				}
				Threading.executeOnMainThread(new Runnable() {

					@Override
					public void run() {
						fireOnDataChanged();
					}
				});
			}
		};
		new Thread(r).start();
	}

	public void loadDoNotDisturb() throws BroadWorksException {
		final Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					doNotDisturb = BroadWorksConnectionManager.loadDoNotDisturb(
							broadWorksAccount.getStr(EAccSetting.BwUserName), broadWorksAccount.getDomain(),
							broadWorksAccount.getStr(EAccSetting.BwPassword),
							settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
				} catch (BroadWorksException e) {
					final String exceptionMessage = e.getLocalizedMessage();
					Threading.executeOnMainThread(new Runnable() {

						@Override
						public void run() {
							doNotDisturb = null;
							Log.w(TAG, exceptionMessage);
							Toast.makeText(
									context,
									Utils.getResourceString("tBroadWorksDoNotDisturbLoadingFailed") + "\n"
											+ exceptionMessage, Toast.LENGTH_SHORT).show();
						}
					});
				}
				Threading.executeOnMainThread(new Runnable() {

					@Override
					public void run() {
						fireOnDataChanged();
					}
				});
			}
		};
		new Thread(r).start();
	}

	public void loadRemoteOffice() throws BroadWorksException {
		final Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					remoteOffice = BroadWorksConnectionManager.loadRemoteOffice(
							broadWorksAccount.getStr(EAccSetting.BwUserName), broadWorksAccount.getDomain(),
							broadWorksAccount.getStr(EAccSetting.BwPassword),
							settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
				} catch (BroadWorksException e) {
					final String exceptionMessage = e.getLocalizedMessage();
					Threading.executeOnMainThread(new Runnable() {

						@Override
						public void run() {
							remoteOffice = null;
							Log.w(TAG, exceptionMessage);
							Toast.makeText(context,
									Utils.getResourceString("tBroadWorksRemoteOfficeLoadingFailed") + "\n"
											+ exceptionMessage, Toast.LENGTH_SHORT).show();
						}
					});
				}
				Threading.executeOnMainThread(new Runnable() {

					@Override
					public void run() {
						fireOnDataChanged();
					}
				});
			}
		};
		new Thread(r).start();
	}

	public void loadSimultaneousRingPersonal() throws BroadWorksException {
		final Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					simultaneousRingPersonal = BroadWorksConnectionManager.loadSimultaneousRingPersonal(
							broadWorksAccount.getStr(EAccSetting.BwUserName), broadWorksAccount.getDomain(),
							broadWorksAccount.getStr(EAccSetting.BwPassword),
							settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
				} catch (BroadWorksException e) {
					final String exceptionMessage = e.getLocalizedMessage();
					Threading.executeOnMainThread(new Runnable() {

						@Override
						public void run() {
							simultaneousRingPersonal = null;
							Log.w(TAG, exceptionMessage);
							Toast.makeText(
									context,
									Utils.getResourceString("tBroadWorksSimultaneousRingLoadingFailed") + "\n"
											+ exceptionMessage, Toast.LENGTH_SHORT).show();
						}
					});
				}
				Threading.executeOnMainThread(new Runnable() {

					@Override
					public void run() {
						fireOnDataChanged();
					}
				});
			}
		};
		new Thread(r).start();
	}

	/**
	 * No reaction to account events. Credentials reach the BroadWorks account only on a
	 * provisioning login.
	 */
	@Override
	public void onAccountChangedDeletedOrAdded(Account acc) {
	}

	@Override
	public void onAccountStatusChanged(Account acc, EAccountStatus newStatus, int statusCode, String statusText) {
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail vmail) {
	}

	@Override
	public void onPrimaryAccountChanged(Account acc) {
	}

	@Override
	public void onProvisioningError(ProvisioningError error) {
	}

	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState newState) {
		// Only LoggedIn and LoggedOut are handled; other states leave the cache as it is.
		if (newState == EProvisioningLoginState.LoggedIn) {
			String bwXsiUserName = settingsCtrl.getStr(ESetting.BroadWorksXsiUsername);
			String bwXsiPassword = settingsCtrl.getStr(ESetting.BroadWorksXsiPassword);

			// Both XSI values are replaced together whenever either is empty. A non-empty XSI user
			// name with an empty XSI password therefore still ends up with the provisioning user
			// name and password.
			if (TextUtils.isEmpty(bwXsiUserName) || TextUtils.isEmpty(bwXsiPassword)) {
				bwXsiUserName = settingsCtrl.getStr(ESetting.ProvisioningUsername);
				bwXsiPassword = settingsCtrl.getStr(ESetting.ProvisioningPassword);
			}

			// TextUtils.isEmpty already caught a null XSI value. This check covers the
			// provisioning fallback: when that yields null, nothing is stored and no reload
			// starts.
			if (bwXsiUserName != null && bwXsiPassword != null) {
				try {
					Account a = settingsCtrl.getBroadWorksAccount();
					a.set(EAccSetting.BwUserName, bwXsiUserName);
					a.set(EAccSetting.BwPassword, bwXsiPassword);
					// The credentials are set and the account is saved before reloadData starts,
					// so the loaders' tasks start only after the account change.
					controller.getAccountsCtrl().getEvents().changeAccount(a, true);
					reloadData();
				} catch (BroadWorksException e) {
					// A BroadWorksException from this block is logged at info level. If it is
					// thrown before reloadData, no reload runs.
					Log.i(TAG, e.getMessage());
				}
			}
		} else if (newState == EProvisioningLoginState.LoggedOut) {
			// Logout only empties the cache. Observers are not notified, and reloadDataCounter
			// keeps its value.
			clearData();
		}
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> ctrl) {
	}

	@Override
	public void onVpnConnectionFailed(int loginApiStatusCode, String url) {
	}

	/**
	 * Clears the cache synchronously, then a background thread starts the seven loaders one after
	 * another with a pause after each, so their requests start about SLEEP_TIME (500 ms) apart.
	 * Each loader runs on its own thread, so this thread does not wait for any fetch to finish.
	 */
	private void reloadData() {
		clearData();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					// one pending onDataChanged per service loaded below
					Threading.executeOnMainThread(new Runnable() {

						@Override
						public void run() {
							// Set on the main thread, where fireOnDataChanged also runs, so the
							// countdown is only ever touched on one thread.
							reloadDataCounter = 7;
						}
					});
					loadBroadWorksAnywhere();
					sleep();
					loadCallForwardingAlways();
					sleep();
					loadCallForwardingBusy();
					sleep();
					loadCallForwardingNoAnswer();
					sleep();
					loadDoNotDisturb();
					sleep();
					loadRemoteOffice();
					sleep();
					loadSimultaneousRingPersonal();
					sleep();
				} catch (BroadWorksException e) {
					// A BroadWorksException from any load call skips the loads after it. The toast
					// names a missing data network when the network controller reports no
					// connection, and otherwise shows the exception message.
					Log.w(TAG, e.getLocalizedMessage());
					final String exceptionMesage = e.getLocalizedMessage();
					Threading.executeOnMainThread(new Runnable() {

						@Override
						public void run() {
							if (controller.getNetworkCtrl().getEvents().getConnectionStatus() == INetworkCtrlObserver.EConnType.None) {
								Toast.makeText(
										context,
										Utils.getResourceString("tBroadWorksServiceManagementLoadingFailed") + "\n"
												+ Utils.getResourceString("tNoDataNetworkAvailable"), Toast.LENGTH_SHORT)
										.show();
							} else {
								Toast.makeText(
										context,
										Utils.getResourceString("tBroadWorksServiceManagementLoadingFailed") + "\n"
												+ exceptionMesage, Toast.LENGTH_SHORT).show();

							}
						}
					});
				}
			}
		};
		new Thread(r).start();
	}

	@Override
	public void reloadAllBroadWorksData() {
		// reloadData returns at once because its work runs on a background thread. The comm-log
		// reload runs only when the enterprise call log setting is on, and contacts are reloaded
		// in every case.
		reloadData();
		if (settingsCtrl.getBool(ESetting.BroadWorksEnterpriseCallLog)) {
			controller.getBroadWorksCommLogCtrl().getEvents().reloadCommLogData();
			// sleep() blocks whichever thread called reloadAllBroadWorksData for SLEEP_TIME before
			// the contact reload starts.
			sleep();
		}
		controller.getBWContactCtrl().getEvents().reloadContactData();
	}

	@Override
	public void setBroadWorksAnywhere(final BroadWorksAnywhere broadWorksAnywhere) throws BroadWorksException {
		final Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					BroadWorksConnectionManager.setBroadWorksAnywhere(broadWorksAnywhere,
							broadWorksAccount.getStr(EAccSetting.BwUserName), broadWorksAccount.getDomain(),
							broadWorksAccount.getStr(EAccSetting.BwPassword),
							settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
					// On success the passed object itself, not a clone, becomes the cache, and no
					// onDataChanged is fired.
					BWServiceMgtController.this.broadWorksAnywhere = broadWorksAnywhere;
				} catch (BroadWorksException e) {
					final String exceptionMessage = e.getLocalizedMessage();
					Threading.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							Log.w(TAG, exceptionMessage);
							Toast.makeText(
									context,
									Utils.getResourceString("tBroadWorksAnywhereLoadingFailed") + "\n"
											+ exceptionMessage, Toast.LENGTH_SHORT).show();
							// On failure the cache keeps its earlier value. Observers are
							// notified, and a getter then returns that unchanged value.
							fireOnDataChanged();
						}
					});
				}
			}
		};
		new Thread(r).start();
	}

	@Override
	public void setCallForwardingAlways(final CallForwardingAlways callForwardingAlways) throws BroadWorksException {
		final Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					BroadWorksConnectionManager.setCallForwardingAlways(callForwardingAlways,
							broadWorksAccount.getStr(EAccSetting.BwUserName), broadWorksAccount.getDomain(),
							broadWorksAccount.getStr(EAccSetting.BwPassword),
							settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
					// The passed object is stored only after the server accepted it, as for the
					// Anywhere setter.
					BWServiceMgtController.this.callForwardingAlways = callForwardingAlways;
				} catch (BroadWorksException e) {
					final String exceptionMessage = e.getLocalizedMessage();
					Threading.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							Log.w(TAG, exceptionMessage);
							Toast.makeText(context,
									Utils.getResourceString("tBroadWorksCallForwardingAlwaysLoadingFailed") + "\n"
											+ exceptionMessage, Toast.LENGTH_SHORT).show();
							fireOnDataChanged();
						}
					});
				}
			}
		};
		new Thread(r).start();
	}

	@Override
	public void setCallForwardingBusy(final CallForwardingBusy callForwardingBusy) throws BroadWorksException {
		final Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					BroadWorksConnectionManager.setCallForwardingBusy(callForwardingBusy,
							broadWorksAccount.getStr(EAccSetting.BwUserName), broadWorksAccount.getDomain(),
							broadWorksAccount.getStr(EAccSetting.BwPassword),
							settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
					// Busy forwarding follows the same rule: cache on success, and a notification
					// only on failure.
					BWServiceMgtController.this.callForwardingBusy = callForwardingBusy;
				} catch (BroadWorksException e) {
					final String exceptionMessage = e.getLocalizedMessage();
					Threading.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							Log.w(TAG, exceptionMessage);
							Toast.makeText(context,
									Utils.getResourceString("tBroadWorksCallForwardingBusyLoadingFailed") + "\n"
											+ exceptionMessage, Toast.LENGTH_SHORT).show();
							fireOnDataChanged();
						}
					});
				}
			}
		};
		new Thread(r).start();
	}

	@Override
	public void setCallForwardingNoAnswer(final CallForwardingNoAnswer callForwardingNoAnswer)
			throws BroadWorksException {
		final Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					BroadWorksConnectionManager.setCallForwardingNoAnswer(callForwardingNoAnswer,
							broadWorksAccount.getStr(EAccSetting.BwUserName), broadWorksAccount.getDomain(),
							broadWorksAccount.getStr(EAccSetting.BwPassword),
							settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
					// No-answer forwarding is cached only after the server call returns without an
					// exception.
					BWServiceMgtController.this.callForwardingNoAnswer = callForwardingNoAnswer;
				} catch (BroadWorksException e) {
					final String exceptionMessage = e.getLocalizedMessage();
					Threading.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							Log.w(TAG, exceptionMessage);
							Toast.makeText(context,
									Utils.getResourceString("tBroadWorksCallForwardingNoAnswerLoadingFailed") + "\n"
											+ exceptionMessage, Toast.LENGTH_SHORT).show();
							fireOnDataChanged();
						}
					});
				}
			}
		};
		new Thread(r).start();
	}

	@Override
	public void setDoNotDisturb(final DoNotDisturb doNotDisturb) throws BroadWorksException {
		final Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					BroadWorksConnectionManager.setDoNotDisturb(doNotDisturb,
							broadWorksAccount.getStr(EAccSetting.BwUserName), broadWorksAccount.getDomain(),
							broadWorksAccount.getStr(EAccSetting.BwPassword),
							settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
					// Do-not-disturb is handled the same way; a failure leaves the earlier value
					// cached and notifies observers.
					BWServiceMgtController.this.doNotDisturb = doNotDisturb;
				} catch (BroadWorksException e) {
					final String exceptionMessage = e.getLocalizedMessage();
					Threading.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							Log.w(TAG, exceptionMessage);
							Toast.makeText(
									context,
									Utils.getResourceString("tBroadWorksDoNotDisturbLoadingFailed") + "\n"
											+ exceptionMessage, Toast.LENGTH_SHORT).show();
							fireOnDataChanged();
						}
					});
				}
			}
		};
		new Thread(r).start();
	}

	@Override
	public void setRemoteOffice(final RemoteOffice remoteOffice) throws BroadWorksException {
		final Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					BroadWorksConnectionManager.setRemoteOffice(remoteOffice,
							broadWorksAccount.getStr(EAccSetting.BwUserName), broadWorksAccount.getDomain(),
							broadWorksAccount.getStr(EAccSetting.BwPassword),
							settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
					// Remote office is cached only on success; the failure path below toasts and
					// then notifies observers.
					BWServiceMgtController.this.remoteOffice = remoteOffice;
				} catch (BroadWorksException e) {
					final String exceptionMessage = e.getLocalizedMessage();
					Threading.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							Log.w(TAG, exceptionMessage);
							Toast.makeText(context,
									Utils.getResourceString("tBroadWorksRemoteOfficeLoadingFailed") + "\n"
											+ exceptionMessage, Toast.LENGTH_SHORT).show();
							fireOnDataChanged();
						}
					});
				}
			}
		};
		new Thread(r).start();
	}

	@Override
	public void setSimultaneousRingPersonal(final SimultaneousRingPersonal simultaneousRingPersonal)
			throws BroadWorksException {
		final Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					BroadWorksConnectionManager.setSimultaneousRingPersonal(simultaneousRingPersonal,
							broadWorksAccount.getStr(EAccSetting.BwUserName), broadWorksAccount.getDomain(),
							broadWorksAccount.getStr(EAccSetting.BwPassword),
							settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
					// Simultaneous ring is stored the same way as the other setters, as the passed
					// instance rather than a copy.
					BWServiceMgtController.this.simultaneousRingPersonal = simultaneousRingPersonal;
				} catch (BroadWorksException e) {
					final String exceptionMessage = e.getLocalizedMessage();
					Threading.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							Log.w(TAG, exceptionMessage);
							Toast.makeText(
									context,
									Utils.getResourceString("tBroadWorksSimultaneousRingLoadingFailed") + "\n"
											+ exceptionMessage, Toast.LENGTH_SHORT).show();
							fireOnDataChanged();
						}
					});
				}
			}
		};
		new Thread(r).start();
	}

	@Override
	public void shutDown() throws Throwable {
	}

	private void sleep() {
		// With the current value of 500 this always pauses. An interruption is logged and
		// swallowed, so a reload sequence continues with its next load.
		if (SLEEP_TIME > 0) {
			try {
				Thread.sleep(SLEEP_TIME);
			} catch (InterruptedException e) {
				Log.w(TAG, e.getLocalizedMessage());
			}
		}
	}

}
