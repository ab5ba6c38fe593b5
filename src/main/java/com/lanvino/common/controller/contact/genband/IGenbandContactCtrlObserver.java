/*
 * Callbacks telling an observer that the friends or directory contact list changed.
 */
package com.lanvino.common.controller.contact.genband;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IGenbandContactCtrlObserver extends IRealCtrlObserver
{
	void onFriendsContactListUpdated();
	void onDirectoryContactListUpdated();
}
