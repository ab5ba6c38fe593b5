/*
 * Carries a provisioning error code plus an optional message, empty by default, and an untyped
 * details object, null by default; both are set after construction.
 */
package com.lanvino.common.controller.provisioning;

public class ProvisioningError {
	private EProvisioningError mError = null;
	private String mErrorMsg = "";
	private Object mMoreDetails = null;
	
	public ProvisioningError(EProvisioningError error) {
		mError = error;
	}
	
	public EProvisioningError getError() {
		return mError;
	}
	
	public String getErrorMsg() {
		return mErrorMsg;
	}
	
	public Object getMoreDetails() {
		return mMoreDetails;
	}
	
	public void setErrorMsg(String msg) {
		mErrorMsg = msg;
	}
	
	public void setMoreDetails(Object moreDetails) {
		mMoreDetails = moreDetails;
	}
}
