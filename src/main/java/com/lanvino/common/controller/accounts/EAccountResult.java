package com.lanvino.common.controller.accounts;

/**
 * Result of an account operation. The details name what the result concerns (the new account's
 * nickname, the missing mandatory field, the id of an account not found); the error message is
 * the text the UI shows for it.
 */
public enum EAccountResult {
	Success,
	DuplicateNickname,
	NotFound,
	EmptyMandatoryField,
	NotUniqueUserDomain,
	MaxAccountsReached,
	LicenseCheckFailed,
	CellDataNotEnabled,
	CallInProgress;

	private Object mResultDetails;
	private String mErrorMessage;

	public Object getResultDetails() {
		return mResultDetails;
	}

	public void setResultDetails(Object resultDetails) {
		mResultDetails = resultDetails;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		mErrorMessage = errorMessage;
	}
}
