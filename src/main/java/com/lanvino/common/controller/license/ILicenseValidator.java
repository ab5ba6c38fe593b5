package com.lanvino.common.controller.license;

import com.lanvino.common.controller.license.xml.element.LicenseRequest;

public interface ILicenseValidator
{
	/**
	 * Returns licenseResponse when it is not null (the request could not be filled), otherwise the
	 * license server's answer to the request sent to licenseURL.
	 */
	LicenseResponse validateLicense(ELicenseType type, LicenseRequest request, LicenseResponse licenseResponse, String licenseURL);
}
