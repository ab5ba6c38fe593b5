package com.lanvino.voip.uicontroller.e911;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Hears E911 address updates.
 */
public interface IE911AddressManagementUICtrlObserver extends IUICtrlObserver {

	void onE911AddressUpdated();
}
