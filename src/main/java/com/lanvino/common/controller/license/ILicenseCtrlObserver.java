package com.lanvino.common.controller.license;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface ILicenseCtrlObserver extends IRealCtrlObserver
{
	/**
	 * The market license check refused the application.
	 */
	void onLicenseNotAllowed();

	/**
	 * Result of a license validation requested through validateLicense.
	 */
	void onRequestedLicenseVerified1(ELicenseType eLicenseType, boolean bApproved, String errorString,
			ELicenseVerificationError eLicenseVerificationError);
}
