package com.lanvino.common.controller.contact.bw;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Callbacks of the BroadWorks enterprise directory controller.
 */
public interface IBWContactCtrlObserver extends IRealCtrlObserver
{
	void onContactListUpdated();
}
