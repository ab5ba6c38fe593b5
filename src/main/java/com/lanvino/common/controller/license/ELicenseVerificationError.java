package com.lanvino.common.controller.license;

/**
 * Why a license verification requested from the UI failed; eNone when it succeeded. The
 * eResponse... values follow the license server's error codes (see
 * LicenseController.getLicenseVerificationError).
 */
public enum ELicenseVerificationError
{
	eNone,
	eUnknownError,
	eInternalError,
	eTimedout,
	eBadServerCertificate,
	eInvalidSigner,
	eCannotLoadUrl,
	eEmptyResponse,
	eResponseException,
	eResponseLicenseException,
	eResponseLicenseRequestException,
	eResponseLicenseBrandNotFoundException,
	eResponseLicenseNotFountException,
	eResponseLicenseNoneForBrandException,
	eResponseLicenseNoneAvailableException,
	eResponseLicenseRevokedException,
	eResponseLicenseCertificateException,
	eResponseLicenseConstraintException,
	eResponseLicenseIpBlacklistException,
	eResponseLicenseExpiredException,
	eResponseLicenseTemporaryBlacklistException,
	eResponseLicensePermanentBlacklistException
}
