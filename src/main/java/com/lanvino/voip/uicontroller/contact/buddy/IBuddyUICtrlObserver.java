package com.lanvino.voip.uicontroller.contact.buddy;

import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Hears buddy list, buddy request and filter changes.
 */
public interface IBuddyUICtrlObserver extends IUICtrlObserver {

	void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType aFilterType);

	void onBuddyListUpdated();

	void onBuddyRequestNumberChanged(int aNumber, int aAllRequests);

	void onContactFilterChanged(IBuddyUICtrlEvents.EContactFilterType aFilterType);
}
