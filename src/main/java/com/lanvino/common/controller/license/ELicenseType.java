package com.lanvino.common.controller.license;

import com.lanvino.common.controller.license.xml.element.ClientLicense;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.util.Log;

/**
 * Each constant holds mutable license state. Enum constants are singletons, so this state is
 * shared across the whole process.
 */
public enum ELicenseType
{
	eBaseLicense,				// base license
	eG729License;				// G729 license

	/**
	 * Starts unlicensed until a check or the cache sets it.
	 */
	private ELicenseState mCurrentLicenseState = ELicenseState.eNotLicensed;				// is codec licensed - either from previous check/got from cache or current response from license server

	// client license refresh values
	private long	mCheckIntervalRangePercent;
    private long	mInitialCheckDelayInSec;
    private long	mMinimumCheckIntervalInSec;					// in seconds
	private long 	mExpireTimeInSec;			// license expire time in seconds

	private String 	mEnteredKey = "";			// key entered by user to purchase/enable this license

	private long mTimeOfLastLicCheckInSec;					// time when last license check was done

	/**
	 * Copies refresh settings and expire time from the client license received from the license server
	 */
	void extractDataFromClientLicense(ClientLicense clientLic)
	{
		// clientLic and its refresh element must not be null.
		setCheckIntervalRangePercent(clientLic.getRefresh().getCheckIntervalRangePercent());
		setInitialCheckDelay(clientLic.getRefresh().getInitialCheckDelaySeconds());
		setMinimumCheckInterval(clientLic.getRefresh().getMinimumCheckIntervalSeconds());
		setExpireTime(clientLic.getExpires());
	}
	
	// convenience method to get brand parameter of each object
	String getBrand(ISettings<ESetting> settings)
	{
		// Returns null for any type that has no brand setting.
		if(this == eBaseLicense)
		{
			return settings.getStr(ESetting.BaseLicenseBrand);
		}
		else if(this == eG729License)
		{
			return settings.getStr(ESetting.G729LicenseBrand);
		}
		else
		{
			return null;
		}
	}	

	public boolean isLicensed()
	{
		return mCurrentLicenseState.isLicensed();
	}	
	
	long getCheckIntervalRangePercent()
	{
		return mCheckIntervalRangePercent;
	}

	ELicenseState getCurrentLicenseState()
	{
		return mCurrentLicenseState;
	}
	
	String getEnteredKey()
	{
		return mEnteredKey;
	}
	
	long getExpireTime()
	{
		return mExpireTimeInSec;
	}

	long getInitialCheckDelay(){
		return mInitialCheckDelayInSec;
	}

    long getMinimumCheckIntervalInSec()
	{
		return mMinimumCheckIntervalInSec;
	}

	long getTimeOfLastLicCheck()
	{
		return mTimeOfLastLicCheckInSec;
	}



	void setCheckIntervalRangePercent(long checkIntervalRangePercent)
	{
		mCheckIntervalRangePercent = checkIntervalRangePercent;
	}	
	
	void setCurrentLicenseState(ELicenseState currentLicenseState)
	{
		mCurrentLicenseState = currentLicenseState;
	}	
	
	void setEnteredKey(String enteredKey)
	{
		mEnteredKey = enteredKey;
	}

	void setExpireTime(long expireTimeInSec)
	{
		this.mExpireTimeInSec = expireTimeInSec;
	}

	void setInitialCheckDelay(long initialCheckDelay)
	{
		this.mInitialCheckDelayInSec = initialCheckDelay;
	}

	void setMinimumCheckInterval(long minimumCheckInterval)
	{
		this.mMinimumCheckIntervalInSec = minimumCheckInterval;
	}	

	void setTimeOfLastLicCheck(long timeOfLastLicCheckInSec)
	{
		this.mTimeOfLastLicCheckInSec = timeOfLastLicCheckInSec;
	}

	// this method only updates License state - not time of last check, extracting settings!
	void updateCurrentLicenseState(boolean wasLicCheckSuccessful)
	{
		// A successful check always sets the licensed state, whatever the previous state was.
		if(wasLicCheckSuccessful)
		{
			mCurrentLicenseState = ELicenseState.eLicensedPreviousAttemptSuccessful;
		}
		else
		{
			switch (mCurrentLicenseState)
			{
				// Unlicensed and expired states stay unchanged when a check fails.
				case eNotLicensed:
				case eLicenseExpired:
					break;
				case eLicensedPreviousAttemptSuccessful:
				case eLicensedPreviousAttemptNotSuccessful:
					// This compares the last check time, not the current time, so it must be set
					// before this call. For example, expiry 1000 and last check 1001 gives
					// expired, while a last check of 1000 does not.
					if(mTimeOfLastLicCheckInSec > mExpireTimeInSec)
					{
						mCurrentLicenseState = ELicenseState.eLicenseExpired;				// after an unsuccessful attempt the license is treated as expired only if expire time has passed
					}
					else
					{
						mCurrentLicenseState = ELicenseState.eLicensedPreviousAttemptNotSuccessful;				// just update state to show that previous check was not successful
					}
					break;
				default:
					Log.e("unexpected license state, mCurrentLicenseState="+mCurrentLicenseState);
			}
		}
	}
}
