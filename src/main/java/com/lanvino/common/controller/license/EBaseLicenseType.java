package com.lanvino.common.controller.license;

public enum EBaseLicenseType
{
	eFree("Free"),				// free version
	eTrial("Trial"),			// trial version
	eAndroidMarket("Android Market"),		// this is android market based purchase
	eCounterpath("License Server");			// this is license server based purchase

	/**
	 * Human-readable name of the license type, returned by getLicenseTypeString.
	 */
	private String mLicenseString;

	EBaseLicenseType(String licenseString) {
		mLicenseString = licenseString;
	}

	public String getLicenseTypeString()
	{
		return mLicenseString;
	}
};
