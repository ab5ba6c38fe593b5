package com.lanvino.common.controller.accounts;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Observer of the accounts controller.
 */
public interface IAccountsCtrlObserver extends IRealCtrlObserver {

	void onAccountChangedDeletedOrAdded(Account account);

	void onPrimaryAccountChanged(Account account);

	void onAccountVMNumberChanged(VoiceMail voiceMail);

	void onAccountStatusChanged(Account account, EAccountStatus newStatus, int errorCode, String errorMessage);

	void onVpnConnectionFailed(int status, String errMsg);
}
