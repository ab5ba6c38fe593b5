package com.lanvino.common.controller.license;

public interface ILicenseValidatorListener
{
	/**
	 * Called on the UI thread; result is null when the validation was cancelled.
	 */
	void onLicenseValidationFinished(LicenseResponse licenseResponse);
}
