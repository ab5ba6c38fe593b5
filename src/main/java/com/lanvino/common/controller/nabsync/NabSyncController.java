/*
 * Implements the sync actions as no-ops: it serves as its own events object, reports no sync ever
 * run (time 0) and none in progress, and ignores every trigger as well as shutdown.
 */
package com.lanvino.common.controller.nabsync;

import com.lanvino.common.controller.IController;
import com.lanvino.common.uicf.RCtrlBase;

public class NabSyncController extends RCtrlBase<INabSyncCtrlObserver, INabSyncCtrlActions>
		implements INabSyncCtrlActions {

	public enum NabSyncTrigger {
		AUTH_FAILED,
		MANUAL,
		SCHEDULED,
		FOREGROUND,
		BACKGROUND,
		CONTACTCHANGEEXTERNAL,
		CONTACTCHANGEINTERNAL
	}

	public NabSyncController(IController ctrl) {
		// NOP
	}

	@Override
	public INabSyncCtrlActions getEvents() {
		return this;
	}

	@Override
	public long getLastSyncTime() {
		return 0;
	}

	@Override
	public boolean isSyncInProgress() {
		return false;
	}

	@Override
	public void syncContacts(NabSyncTrigger trigger) {
		// NOP
	}
	
	@Override
	public void shutDown() throws Throwable {
		// NOP
	}
}
