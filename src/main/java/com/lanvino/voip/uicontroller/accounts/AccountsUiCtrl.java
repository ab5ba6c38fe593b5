/*
 * Bridges the accounts controller and the UI layer. The constructor attaches this object as an
 * observer of the accounts controller, and each account event is then relayed to this object's own
 * UI observers through notifyObserver until onUiCtrlShutDown detaches it. Most action methods
 * forward to the accounts controller, and those returning an EAccountResult pass it through
 * updatetErrorMessageForAccountResult so the result carries a localized message. Enabling an
 * account and checking whether it can call add connection-type rules drawn from the settings UI
 * controller. Registration status changes drive TLS error dialogs and optional registration-issue
 * alerts, which are tracked per account id.
 */
package com.lanvino.voip.uicontroller.accounts;

import android.text.format.DateUtils;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.VisibilitiesHelper;
import com.lanvino.common.suainterface.RegistrationManager;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlEvents;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.uicontroller.tab.SimpleNotification;
import com.solmetro.gd.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountsUiCtrl extends SpecUICtrl<IAccountsUiCtrlObserver, IAccountsUiCtrlActions, IAccountsUiCtrlActions.EAccountsUiCtrlState>
		implements IAccountsCtrlObserver, IAccountsUiCtrlActions, IUIBaseType.Accounts {
	
	/**
	 * Maps an account id to true once a registration-failure alert was shown for it, and to false
	 * after a Disabled or Registered status. It is created lazily on the first status that needs
	 * it, so it can be null before then.
	 */
	private HashMap<Integer, Boolean> mFailedBefore;
    /**
     * Counts RegistrationFailed events across all accounts, because the one field is shared. Every
     * status path resets it except a failure that does not yet trigger an alert.
     */
    private int failureCounter = 0;
	private IUIController mUiCtrl;
	private IAccountsCtrlActions mAccountsCtrl;
    private ISettingsUiCtrlActions mSettingsUiCtrl;
	private IRealCtrlBase<IControllerObserver, IController> mController;
	
	/**
	 * Holds the last value passed to setAccountAction; it is null until then.
	 */
	private EAccountAction mAccountAction;
			
	/**
	 * Resolves the accounts controller actions and the settings UI controller once, then registers
	 * this object as an accounts observer. From then on, callbacks such as onAccountStatusChanged
	 * can arrive until onUiCtrlShutDown detaches it.
	 */
	public AccountsUiCtrl(IUIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> ctrl) {
		mUiCtrl = uiCtrl;
		mController = ctrl;
		
		mAccountsCtrl = mController.getEvents().getAccountsCtrl().getEvents();
		mSettingsUiCtrl = uiCtrl.getSettingsUICBase().getUICtrlEvents();

		mController.getEvents().getAccountsCtrl().getObservable().attachObserver(this);
	}
	
	/**
	 * Wraps each accounts event in an INotificationAction so notifyObserver can invoke it on every
	 * attached UI observer. The parameters are final because the anonymous class captures them.
	 */
	private void fireOnAccountChangedDeletedOrAdded(final Account account) {
		notifyObserver(new INotificationAction<IAccountsUiCtrlObserver>() {
			@Override
			public void execute(IAccountsUiCtrlObserver observer) {
				observer.onAccountChangedDeletedOrAdded(account);
			}
		});
	}
    
    private void fireOnAccountStatusChanged(final Account acc, final EAccountStatus newAccountStatus, final int statusCode, final String statusText) {
        notifyObserver(new INotificationAction<IAccountsUiCtrlObserver>() {
            @Override
            public void execute(IAccountsUiCtrlObserver observer) {
                observer.onAccountStatusChanged(acc, newAccountStatus, statusCode, statusText);
            }
        });
    }
	
	private void fireOnAccountVMNumberChanged(final VoiceMail vmTarget) {
		notifyObserver(new INotificationAction<IAccountsUiCtrlObserver>() {
			@Override
			public void execute(IAccountsUiCtrlObserver observer) {
				observer.onAccountVMNumberChanged(vmTarget);
			}
		});
	}
    
    private void fireOnPrimaryAccountChanged(final Account primaryAcc) {
        notifyObserver(new INotificationAction<IAccountsUiCtrlObserver>() {
            @Override
            public void execute(IAccountsUiCtrlObserver observer) {
                observer.onPrimaryAccountChanged(primaryAcc);
            }
        });
    }
		
	/**
	 * Returns the localized label for a mandatory account field. Nickname and AccountName both
	 * yield the nickname label, and any other setting yields null.
	 */
	private String getTitleOfMandatoryField(EAccSetting fieldName) {
		
		String title = null;
		
		if (fieldName == EAccSetting.Nickname) {
			title = LocalString.getStr(R.string.tNickname);
		}
		else if (fieldName == EAccSetting.AccountName) {
            title = LocalString.getStr(R.string.tNickname);
		}
        else if (fieldName == EAccSetting.UserName) {
            title = LocalString.getStr(R.string.tUserName);
        }
        else if (fieldName == EAccSetting.Domain) {
            title = LocalString.getStr(R.string.tSipDomain);
        }
        else if (fieldName == EAccSetting.Password) {
            title = LocalString.getStr(R.string.tPassword);
        }

		return title;
	}
		
	/**
	 * Stores the localized message on the enum constant itself and returns that same constant, so
	 * every holder of that constant sees the message until the next call overwrites it. Success,
	 * MaxAccountsReached and NotFound get an empty message. Results not listed, such as
	 * LicenseCheckFailed or CellDataNotEnabled, keep whatever message they already had.
	 */
	private EAccountResult updatetErrorMessageForAccountResult(EAccountResult resultCode) {
		
		switch (resultCode) {
		 case Success:
			 resultCode.setErrorMessage("");
			 break;
		 case DuplicateNickname:
			 resultCode.setErrorMessage(LocalString.getStr(R.string.tAccountAlreadyExists));
			 break;
		 case MaxAccountsReached:
			 resultCode.setErrorMessage("");
			 break;
		 case EmptyMandatoryField:
			 String str = LocalString.getStr(R.string.tMandatoryFieldMissing);
			 // The result details must be an EAccSetting naming the empty field, or the cast
			 // throws ClassCastException. The field's label is then substituted into the localized
			 // format string.
			 String fieldName = getTitleOfMandatoryField((EAccSetting) resultCode.getResultDetails());
			 resultCode.setErrorMessage(String.format(str, fieldName));
			 break;
		 case NotUniqueUserDomain:
			 resultCode.setErrorMessage(LocalString.getStr(R.string.tAccountWithTheUsernameAndDomainAlreadyExists));
			 break;
		 case NotFound:
			 resultCode.setErrorMessage("");
			 break;

			 default: 
				 break;
		}
		return resultCode;
	}

	/**
	 * Answers false for a null, disabled or unregistered account. On a cellular connection it also
	 * needs both global settings, Allow3gCall and AllowVoipCalls, and both per-account flags.
	 * Example: on eCell with Allow3gCall true but AllowVoipCalls false the result is false, while
	 * on any other connection type only enabled and registered matter.
	 */
	@Override
	public boolean accountCanMakeCall(Account acc) {

        if (acc == null)
            return false;

        if (!acc.isEnabled() || !acc.isRegistered()) 
            return false;

        IConnectivityCtrlObserver.EDataConType cType = mController.getEvents().getNetworkCtrl().getEvents().getConnectivityCtrl().getConnectionType();
        boolean is3gCallGloballyAllowed = mSettingsUiCtrl.getBool(ESetting.Allow3gCall) && mSettingsUiCtrl.getBool(ESetting.AllowVoipCalls);
        boolean is3gCallAllowedForAccount = acc.getAllow3gCallAcc() && acc.getAllowVoipCallAcc();
        
        if (cType == IConnectivityCtrlObserver.EDataConType.eCell && (!is3gCallGloballyAllowed || !is3gCallAllowedForAccount)) 
            return false;

		return true;
	}
	
	@Override
	public EAccountResult changeAccount(Account acc, boolean accIsPrimary) {
		return updatetErrorMessageForAccountResult(mAccountsCtrl.changeAccount(acc, accIsPrimary));
	}
	
	@Override
	public EAccountResult createAccount(AccTemplate accountTemplate) {
		return updatetErrorMessageForAccountResult(mAccountsCtrl.createAccount(accountTemplate));
	}
	
	@Override
	public void disableAccount(Account acc) {
		mAccountsCtrl.disableAccount(acc);
	}
		
	@Override
	public void updateAccountPoints(Account acc) {
	    mAccountsCtrl.updateAccountPoints(acc);
	}
	
	/**
	 * Unlike accountCanMakeCall, the cellular gate here checks only Allow3gCall, globally and per
	 * account, and not the VoIP flags. When blocked on eCell, the accounts controller is never
	 * called. A dialog is shown instead, and CellDataNotEnabled is returned without passing
	 * through updatetErrorMessageForAccountResult.
	 */
	@Override
	public EAccountResult enableAccount(Account acc) {
		EAccountResult result;
		
        IConnectivityCtrlObserver.EDataConType cType = mController.getEvents().getNetworkCtrl().getEvents()
                .getConnectivityCtrl().getConnectionType();
        boolean is3gCallGloballyAllowed = mSettingsUiCtrl.getBool(ESetting.Allow3gCall);
        boolean is3gCallAllowedForAccount = acc.getAllow3gCallAcc();

		if (cType == IConnectivityCtrlObserver.EDataConType.eCell && (!is3gCallGloballyAllowed || !is3gCallAllowedForAccount)) {
			StringBuffer msgBuf = null;
			// The second part of the message depends on the settings. With genbandEnabled() it
			// uses tCellDataConnectionIsNotEnabledGenband. Otherwise it uses
			// tCellDataConnectionIsNotEnabled if the Allow3gCalls GUI key is Enabled, and
			// tNoWifiConnection for any other or null visibility.
			if (mSettingsUiCtrl.genbandEnabled()) {
				msgBuf = new StringBuffer(LocalString.getStr(R.string.tRegistrationFailed, acc.getAccountName()));
	            msgBuf.append("\n\n");
	            msgBuf.append(LocalString.getStr(R.string.tCellDataConnectionIsNotEnabledGenband));
			}
			else {
				IGuiKey key = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("Allow3gCalls");
				EGuiVisibility vis = mSettingsUiCtrl.getGuiVisibility(key);
				
				if(vis != null && vis == EGuiVisibility.Enabled) {
		            msgBuf = new StringBuffer(LocalString.getStr(R.string.tRegistrationFailed, acc.getAccountName()));
		            msgBuf.append("\n\n");
		            msgBuf.append(LocalString.getStr(R.string.tCellDataConnectionIsNotEnabled));
		        }
				else {
		            msgBuf = new StringBuffer(LocalString.getStr(R.string.tRegistrationFailed, acc.getAccountName()));
	                msgBuf.append("\n\n");
	                msgBuf.append(LocalString.getStr(R.string.tNoWifiConnection));
				}
			}
			
			SimpleNotification notification = new SimpleNotification(msgBuf.toString(),
					SimpleNotification.DEF_TITLE, -1);
			mUiCtrl.showNotification(R.id.dlgIdCellConnectionNotEnabled, notification);
			
			result = EAccountResult.CellDataNotEnabled;
		}
		else {
			result = mAccountsCtrl.enableAccount(acc);
			
			// A failed license check also posts an urgent status-bar message. Its text depends on
			// whether the network controller reports EConnType.None. If the status bar events are
			// null, only the result is returned.
			if(result == EAccountResult.LicenseCheckFailed) {
				IStBarUICtrlEvents statusBarUiCtrlEvents = mUiCtrl.getStatusBarUICBase().getUICtrlEvents();
				INetworkCtrlEvents networkCtrlEvents = mController.getEvents().getNetworkCtrl().getEvents();
				if(statusBarUiCtrlEvents != null) {
					StatusMessage m = new StatusMessage();
					m.Type = StatusMessage.EStatusMsgType.MSG_TYPE_URGENT;
					m.Title = LocalString.getStr(R.string.tLicenseErrorTitle);
					if(networkCtrlEvents.getConnectionStatus() == INetworkCtrlObserver.EConnType.None )							
						m.Message = LocalString.getStr(R.string.tLicenseVerificationDidNotPassNoNetwork);
					else
						m.Message = LocalString.getStr(R.string.tLicenseVerificationDidNotPass);
				
					statusBarUiCtrlEvents.sendNewMsg(m);			
				}
			}
			
			// Runs for every result the controller returns, so listed results carry their
			// localized message.
			result = updatetErrorMessageForAccountResult(result);
		}
		
		return result;
	}

	@Override
	public Map<IGuiKey, EGuiVisibility> getAccGuiVisibilities(Account acc) {
		//Convert map String --> EGuiVisibility to map IGuiKey --> EGuiVisibility
		Map<String, EGuiVisibility> map = mAccountsCtrl.getAccGuiVisibilities(acc);
		return VisibilitiesHelper.toKeyMap(mSettingsUiCtrl.getGuiKeyMap(), map);
	}
	
	@Override
	public Account getAccount(String accountId) {
		return mAccountsCtrl.getAccount(accountId);
	}
	
	@Override
	public List<Account> getAccounts() {
		return mAccountsCtrl.getAccounts();
	}
	
	@Override
	public List<Account> getAccounts(EAccountType e) {
		return mAccountsCtrl.getAccounts(e);
	}

	@Override
	public int getAccountsSize() {
		return mAccountsCtrl.getAccountsSize();
	}
	
	@Override
	public List<Account> getAccountsWithActivePush(EAccountType... types) {
		return mAccountsCtrl.getAccountsWithActivePush(types);
	}
	
    @Override
    public List<Account> getActiveAccounts(EAccountType... types) {
        return mAccountsCtrl.getActiveAccounts(types);
    }
	
	@Override
	public List<Account> getActiveAccountsWithEnabledSMS(EAccountType... types) {
		return mAccountsCtrl.getActiveAccountsWithEnabledSMS(types); 
	}
	
	@Override
	public List<Account> getActiveImAccounts() {
		return mAccountsCtrl.getActiveImAccounts();
	}
	
	@Override
	public List<Account> getActiveImAccountsForDomain(String sipDomain) {
		return mAccountsCtrl.getActiveImAccountsForDomain(sipDomain);
	}
	
	@Override
	public List<Account> getEnabledAccounts(EAccountType... types) {
		return mAccountsCtrl.getEnabledAccounts(types);
	}

	@Override
	public List<Account> getEnabledPushAccounts(EAccountType... types) {
	    return mAccountsCtrl.getEnabledPushAccounts(types);
	}
	@Override
	public int getNumberActiveAccounts(EAccountType... types) {
		return mAccountsCtrl.getNumberActiveAccounts(types);
	}
	
	@Override
	public Account getPrimaryAccount() {
		return mAccountsCtrl.getPrimaryAccount();
	}

	/**
	 * This controller serves as its own actions interface.
	 */
	@Override
	public IAccountsUiCtrlActions getUICtrlEvents() {
		return this;
	}
		
	@Override
	public int getVMCountForAllMwiSubscribedActiveAccounts() {
		return mAccountsCtrl.getVMCountForAllMwiSubscribedActiveAccounts();
	}

	@Override
	public boolean isPrimaryAccount(Account acc) {
		return mAccountsCtrl.isPrimaryAccount(acc);
	}
	
	@Override
	public boolean isThereVMForActiveAccounts() {
		return mAccountsCtrl.isThereVMForActiveAccounts();
	}
	
	@Override
	public boolean isVideoEnabled(Account acc) {
		return mAccountsCtrl.isVideoEnabled(acc);
	}
	
	/**
	 * Callbacks from the accounts controller are re-fired unchanged to the UI observers.
	 */
	@Override
	public void onAccountChangedDeletedOrAdded(Account account) {
		fireOnAccountChangedDeletedOrAdded(account);
	}
	
    /**
     * Observers are notified first, and the dialogs are decided afterwards. A RegistrationFailed
     * on a TLS account with a non-null status tag shows the certificate error with the tag text
     * and skips the alert tracking entirely. Otherwise tracking runs only when ShowRegIssueAlert
     * is on; with it off, every status just resets failureCounter.
     */
    @Override
    public void onAccountStatusChanged(Account acc, EAccountStatus newAccountStatus, int statusCode, String statusText) {
        fireOnAccountStatusChanged(acc, newAccountStatus, statusCode, statusText);
        if(newAccountStatus == EAccountStatus.RegistrationFailed && newAccountStatus.getTag() != null && acc.getSipTransportType() == ESipTransportType.TLS) {
        	StringBuffer msgBuf = new StringBuffer(500);
        	msgBuf.append(LocalString.getStr(R.string.tTlsCertError));
        	msgBuf.append("\n\n");
        	msgBuf.append(newAccountStatus.getTag());
            SimpleNotification notification = new SimpleNotification(msgBuf.toString(),
            		LocalString.getStr(R.string.tTlsRegistrationError), -1);
            mUiCtrl.showNotification(R.id.dlgIdTlsCertError, notification);
            failureCounter = 0;
        } else if(mSettingsUiCtrl.getBool(ESetting.ShowRegIssueAlert)) {
            // Disabled clears the account's alerted flag, so a later run of failures can alert
            // again.
            if(newAccountStatus == EAccountStatus.Disabled) {
                failureCounter = 0;
                if(mFailedBefore == null)
                    mFailedBefore = new HashMap<Integer, Boolean>();
                mFailedBefore.remove(acc.getId());
                mFailedBefore.put(acc.getId(), false);
            } else if(newAccountStatus == EAccountStatus.RegistrationFailed) {
                if(mFailedBefore == null)
                    mFailedBefore = new HashMap<Integer, Boolean>();

                // An account that has already been alerted stays quiet on further failures, and
                // the shared counter is reset.
                if(mFailedBefore.get(acc.getId()) != null && mFailedBefore.get(acc.getId()))
                    failureCounter = 0;
                else {
                    // alert only after repeated failures; a connectivity check result of -3 counts twice
                    failureCounter++;
                    if(RegistrationManager.getInstance().checkNetworkConnectivity() == -3)
                        failureCounter++;                    
    
                    // Example: from a counter of 0, a failure with a check result other than -3
                    // gives 1 and no alert, and the next such failure gives 2 and alerts. A single
                    // failure with -3 goes straight to 2. Because the counter is shared, failures
                    // of two different accounts also add up toward the alert.
                    if(failureCounter > 1) {
                        failureCounter = 0;
                        mFailedBefore.remove(acc.getId());
                        // Marks the account as alerted so the Registered branch can later report
                        // the recovery.
                        mFailedBefore.put(acc.getId(), true);
    
                        StringBuffer msgBuf = new StringBuffer(128);
                        long now = System.currentTimeMillis();
                        // Formats the current moment with date, time, weekday and year, and
                        // appends it in parentheses after the message.
                        String dt = DateUtils.formatDateRange(Utils.getContext(), now, now, DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR);
                        msgBuf.append(LocalString.getStr(R.string.tRegistrationFailed, acc.getDisplayName()));
                        SimpleNotification notification = new SimpleNotification(msgBuf.toString() + " (" + dt + ")",
                                LocalString.getStr(R.string.tRegistrationError), -1);
                        mUiCtrl.showNotification(R.id.dlgIdRegisterStateChange, notification);
                        // Besides showing the dialog, this brings the main activity to the
                        // foreground.
                        mUiCtrl.getTabUICBase().getUICtrlEvents().bringMainActToForeground();
                    }
                }
            } else if(newAccountStatus == EAccountStatus.Registered) {
                failureCounter = 0;
                if(mFailedBefore != null) {
                    // A recovery dialog is shown only if this account had a failure alert; an
                    // ordinary Registered status shows nothing.
                    if(mFailedBefore.get(acc.getId()) != null && mFailedBefore.get(acc.getId())) {
                        StringBuffer msgBuf = new StringBuffer(128);
                        long now = System.currentTimeMillis();
                        String dt = DateUtils.formatDateRange(Utils.getContext(), now, now, DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR);
                        msgBuf.append(LocalString.getStr(R.string.tRegistrationSucceeded, acc.getDisplayName()));
                        SimpleNotification notification = new SimpleNotification(msgBuf.toString() + " (" + dt + ")",
                                LocalString.getStr(R.string.tReRegister), -1);
                        mUiCtrl.showNotification(R.id.dlgIdRegisterStateChange, notification);
                        mUiCtrl.getTabUICBase().getUICtrlEvents().bringMainActToForeground();
                    }
                }
                // Re-arms the account by setting its flag to false, so a later run of failures
                // alerts again.
                if(mFailedBefore == null)
                    mFailedBefore = new HashMap<Integer, Boolean>();
                mFailedBefore.remove(acc.getId());
                mFailedBefore.put(acc.getId(), false);
            } else {
                failureCounter = 0;
            }
        } else {
            failureCounter = 0;
        }
    }

	@Override
	public void onAccountVMNumberChanged(VoiceMail vmTarget) {
		fireOnAccountVMNumberChanged(vmTarget);
	}

    @Override
    public void onPrimaryAccountChanged(Account primaryAcc) {
        fireOnPrimaryAccountChanged(primaryAcc);
    }

	/**
	 * Does nothing when the real controller shuts down; detaching happens in onUiCtrlShutDown
	 * instead.
	 */
	@Override
	public void onRCShuttingDown(
			IRealCtrlBase<? extends IRealCtrlObserver, ?> src) {
		
	}
	
	@Override
	public void onUiCtrlShutDown() {
		// Without this detach, the accounts controller would keep calling into this object after
		// UI shutdown.
		mController.getEvents().getAccountsCtrl().getObservable().detachObserver(this);
	}

	@Override
	public void onVpnConnectionFailed(int protocol, String str) {
		// Posts the VPN failure under the network category, with str as the detail text.
		mUiCtrl.getStatusBarUICBase().getUICtrlEvents().sendNewErrorMsg(LocalString.getStr(R.string.tVpnFailure), str, StatusMessage.EStatusMsgCategory.NETWORK_CATEGORY);
	}
		
	@Override
	public void reInit() {
		mAccountsCtrl.reInit();
	}
	
	@Override
	public EAccountResult removeAccount(Account acc) {
		return updatetErrorMessageForAccountResult(mAccountsCtrl.removeAccount(acc));
	}
	@Override
	public EAccountAction getAccountAction() {
		return mAccountAction;
	}

	@Override
	public void setAccountAction(EAccountAction accountAction) {
		this.mAccountAction = accountAction;		
	}

	@Override
	public void setPrimaryAccount(Account acc) {
		mAccountsCtrl.setPrimaryAccount(acc);
	}
	@Override
	public void unregisterAllAccounts() {
		mAccountsCtrl.unregisterAllAccounts();
	}
}
