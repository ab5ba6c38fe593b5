package com.lanvino.common.controller.nabsync;

/**
 * Calls into the network address book sync controller.
 */
public interface INabSyncCtrlActions
{
	long getLastSyncTime();
	boolean isSyncInProgress();
	void syncContacts(NabSyncController.NabSyncTrigger trigger);
}
