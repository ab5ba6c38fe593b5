package com.lanvino.voip.uicontroller.presence;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Hears presence status changes of remote contacts.
 */
public interface IPresenceUIObserver extends IUICtrlObserver {

	void onPresenceStatusChanged(Account aAccount, String aRemoteAddress, Presence.EPresenceStatus aNewPresenceStatus, String aPresenceNote);
}
