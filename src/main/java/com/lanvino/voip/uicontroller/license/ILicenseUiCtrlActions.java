package com.lanvino.voip.uicontroller.license;

import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ELicenseVerificationError;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * UI-side license actions: validation and the texts shown for it.
 */
public interface ILicenseUiCtrlActions extends IUICtrlEvents {

	enum ELicenseUiCtrlState implements IUIStateEnum {
		eIdle,
		eVerifyingBaseLicense,
		eVerifyingG729License
	}

	void validateLicense(ELicenseType eLicenseType, String strKey);

	void cancelValidation(ELicenseType eLicenseType);

	boolean isLicensed(ELicenseType type);

	String getLicenseVerificationErrorMessage(ELicenseVerificationError eError);

	String getStringOnTheTop(ELicenseType eLicenseType);

	ELicenseUiCtrlState getVerifyingUiState(ELicenseType eLicenseType);

	String getPurchaseLink(ELicenseType eLicenseType);

	INetworkCtrlObserver.EConnType getConnectionType();
}
