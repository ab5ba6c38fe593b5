package com.lanvino.common.suainterface;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;

/**
 * Receives the registration results of the stack's accounts.
 */
public interface IRegistrationManagerObserver {

	void onAccountStatusChanged(Account account, EAccountStatus newStatus, int errorCode, String errorMessage);

	void onVpnConnectionFailed(int status, String errMsg);
}
