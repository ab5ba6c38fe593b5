package com.lanvino.voip.uicontroller.accounts;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Hears the account changes that AccountsUiCtrl passes on from the accounts controller.
 */
public interface IAccountsUiCtrlObserver extends IUICtrlObserver {

	void onAccountChangedDeletedOrAdded(Account aAccount);

	void onAccountStatusChanged(Account aAccount, EAccountStatus aStatus, int aStatusCode, String aStatusText);

	void onAccountVMNumberChanged(VoiceMail aVoiceMail);

	void onPrimaryAccountChanged(Account aAccount);
}
