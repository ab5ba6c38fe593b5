/*
 * Callbacks a buddy controller sends to its observers when the buddy filter, the buddy list, the
 * pending request count or a buddy's presence changes.
 */
package com.lanvino.common.controller.contact.buddy;

import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IBuddyCtrlObserver extends IRealCtrlObserver {
	
	void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType mustRespond);

	void onBuddyListUpdated();
	
	void onBuddyRequestNumberChanged(int number, int waitingRequest);

	void onBuddyPresenceChanged(Presence presence);
}
