package com.lanvino.common.controller.provisioning;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IProvisioningCtrlObserver extends IRealCtrlObserver {

	void onProvisioningLoginStateChanged(EProvisioningLoginState loginState);

	void onProvisioningError(ProvisioningError error);
}
