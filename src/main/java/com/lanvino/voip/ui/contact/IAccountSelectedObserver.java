package com.lanvino.voip.ui.contact;

import com.lanvino.common.controller.accounts.Account;

/**
 * Told which account was picked in a SelectAccountDialog (null for none), or that it was cancelled.
 */
public interface IAccountSelectedObserver {
	void onAccountSelected(Account account);

	void onAccountSelectionCanceled();
}
