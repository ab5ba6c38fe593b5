/*
 * Holds the outcome of one license request. It carries a parsed client license or an error
 * element, the license type, the HTTP status code, and an internal status that stays eInternalOk
 * unless set.
 */
package com.lanvino.common.controller.license;

import com.lanvino.common.controller.license.xml.element.ClientLicense;

public class LicenseResponse {

	private ClientLicense _clientLicense = null;
	/**
	 * Fully qualified so it does not clash with java.lang.Error.
	 */
	private com.lanvino.common.controller.license.xml.element.Error _error = null;

	private ELicenseType _licenseType = null;

	private int _httpResponseCode;
	private LicenseServer.EInternalStatus _internalStatus = LicenseServer.EInternalStatus.eInternalOk; // default status

	public ClientLicense getClientLicense() {
		return _clientLicense;
	}

	public com.lanvino.common.controller.license.xml.element.Error getError() {
		return _error;
	}

	public int getHttpResponseCode() {
		return _httpResponseCode;
	}

	public LicenseServer.EInternalStatus getInternalStatus() {
		return _internalStatus;
	}

	public ELicenseType getLicenseType() {
		return _licenseType;
	}

	public void setClientLicense(ClientLicense clientLicense) {
		_clientLicense = clientLicense;
	}

	public void setError(com.lanvino.common.controller.license.xml.element.Error error) {
		_error = error;
	}

	public void setHttpResponseCode(int statusCode) {
		_httpResponseCode = statusCode;
	}
	
	/**
	 * Returns this so a response can be created and given a status in one expression.
	 */
	public LicenseResponse setInternalStatus(LicenseServer.EInternalStatus internalStatus) {
		_internalStatus = internalStatus;
		return this;
	}

	public void setLicenseType(ELicenseType licenseType) {
		_licenseType = licenseType;
	}

}
