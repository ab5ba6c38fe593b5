/*
 * Notification action that tells an IMAP sync observer its messages were synced.
 */
package com.lanvino.common.controller.sync;

import com.lanvino.common.util.INotificationAction;

class MessagesSyncedAction implements INotificationAction<IIMAPSyncCtrlObserver> {

	@Override
	public void execute(IIMAPSyncCtrlObserver aObserver) {
		aObserver.onIMAPMessagesSynced();
	}
}
