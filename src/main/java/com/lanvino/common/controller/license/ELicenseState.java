package com.lanvino.common.controller.license;

import com.lanvino.common.util.Log;

public enum ELicenseState
{
	eNotLicensed (false, false),			// this is not licensed
	eLicensedPreviousAttemptSuccessful (true, true),		// this is licensed
	/**
	 * Still counts as licensed even though the last check failed.
	 */
	eLicensedPreviousAttemptNotSuccessful(false, true),
	eLicenseExpired (false, false);		// license has expired
	
	private boolean mbIsLicensed;			// true only if this state represents a licensed state

	private boolean mPreviousLicenseCheckWasSuccessful = false;			// true if previous license check was successful

	/**
	 * Maps by ordinal, so reordering the constants changes which state a stored int means.
	 * Out-of-range values return null.
	 */
	static ELicenseState fromInt(int i)
	{
		for(ELicenseState value : ELicenseState.values()) {
			if(i == value.ordinal()) return value;
		}
		
		Log.e("ELicenseState", "It is not possible to got LicenseControllerState from specified int, i="+i);
		return null;
	}

	/**
	 * Argument order is the previous-check result first, then the licensed flag.
	 */
	ELicenseState(boolean prevCheckWasSuccessful, boolean isLic)
	{
		mPreviousLicenseCheckWasSuccessful = prevCheckWasSuccessful; 
		mbIsLicensed = isLic;
	}
	
	public boolean getPreviousLicenseCheckWasSuccessful()
	{
		return mPreviousLicenseCheckWasSuccessful;
	}

	public boolean isLicensed()
	{
		return mbIsLicensed;
	}	
}
