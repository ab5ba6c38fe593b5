package com.lanvino.common.controller.license;

import com.lanvino.common.controller.license.xml.element.LicenseRequest;

/**
 * What one LicenseHelper run needs: the license type, the request to send, the server URL and,
 * when filling the request failed, the response to report instead of sending it.
 */
class LicenseRequestParams
{
	ELicenseType	mLicenseType;
	LicenseRequest	mLicenseRequest = new LicenseRequest();
	LicenseResponse	mLicenseResponse;
	String			mCpLicenseServerUrl;
}
