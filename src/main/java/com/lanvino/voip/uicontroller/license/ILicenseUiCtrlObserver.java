package com.lanvino.voip.uicontroller.license;

import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ELicenseVerificationError;
import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Hears the result of a requested license verification.
 */
public interface ILicenseUiCtrlObserver extends IUICtrlObserver {

	void onRequestedLicenseVerified2(ELicenseType aLicenseType, boolean aValid, String aMessage, ELicenseVerificationError aError);
}
