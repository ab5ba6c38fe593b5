package com.lanvino.common.controller.license;

/**
 * License controller actions: license state queries, key validation requests and the request
 * fields supplied by provisioning.
 */
public interface ILicenseCtrlActions
{
	boolean isLicensed(ELicenseType eLicenseType);

	/**
	 * Sends the key to the license server; the result comes back through
	 * ILicenseCtrlObserver.onRequestedLicenseVerified1.
	 */
	void validateLicense(ELicenseType eLicenseType, String licenseKey);

	void cancelValidation(ELicenseType eLicenseType);

	void setUserPortionAor(String userPortionAor);

	void setMaximumSubscribers(int maxSubscribers);

	void setKeySourceUrl(String keySourceUrl);
}
