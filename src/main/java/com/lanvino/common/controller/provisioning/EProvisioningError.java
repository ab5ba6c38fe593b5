package com.lanvino.common.controller.provisioning;

/**
 * Why a provisioning login or refresh failed; carried by ProvisioningError.
 */
public enum EProvisioningError {
	/** The server refused the login; the message holds the server's error text. */
	ProvLoginError,
	/** The server could not be reached while the device had no network. */
	NoNetworkConnectivity,
	ErrorContactingProvServer,
	ErrorParsingProvResponse,
	Unauthorized,
	UnableToRetreiveProvData,
	LicenseVerificationError,
	/** Provisioned accounts could not be created. */
	RequiredFieldMissing,
	/** The server failed, but the stored login of a provision-once build is still in use. */
	SikpReLoginError
}
