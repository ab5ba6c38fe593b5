package com.lanvino.common.controller.e911;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Callback of the emergency (E911) address controller.
 */
public interface IE911AddressManagementCtrlObserver extends IRealCtrlObserver
{
	void onE911AddressUpdated();
}
