package com.lanvino.voip.uicontroller.nabsync;

import com.lanvino.common.controller.nabsync.NabSyncController;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * UI-side contact sync actions.
 */
public interface INabSyncUICtrlActions extends IUICtrlEvents {

	enum ENabSyncUIState implements IUIStateEnum {
	}

	void syncContacts(NabSyncController.NabSyncTrigger trigger);

	long getLastSyncTime();

	boolean isSyncInProgress();
}
