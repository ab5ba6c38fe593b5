package com.lanvino.common.controller.presence;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Told when a remote party's presence changes on a SIP or XMPP account.
 */
public interface IPresenceCtrlObserver extends IRealCtrlObserver {

	void onPresenceStatusChanged(Account account, String remoteAddress, Presence.EPresenceStatus status, String presenceNote);
}
