package com.lanvino.voip.uicontroller.provisioning;

import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Hears provisioning login state changes and errors.
 */
public interface IProvisioningUiCtrlObserver extends IUICtrlObserver {

	void onProvisioningError(ProvisioningError aError);

	void onProvisioningLoginStateChanged(EProvisioningLoginState aState);

	void showRegeventDialog();
}
