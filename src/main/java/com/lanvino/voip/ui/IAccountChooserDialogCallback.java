package com.lanvino.voip.ui;

/**
 * Told which account the user picked in an AccountChooserDialog.
 */
public interface IAccountChooserDialogCallback {
	void onAccountChosen(String accountNickname);
}
