/*
 * Tracks and periodically re-checks the app's licenses against a license server, keeping
 * per-license state in settings and reporting results to observers. On creation it restores each
 * license type's saved data and arms one timer per licensed type, timed by
 * sCalcTimeOfNextLicenseCheck. When a timer fires, or the UI calls validateLicense, refreshLicense
 * builds a LicenseRequest and hands it to a LicenseHelper, which reports back through
 * onLicenseValidationFinished. That callback updates the license state, re-arms the timer, saves
 * the data and, only for UI-started requests, notifies observers. isLicensed answers queries from
 * the saved state, billing purchases, branding rules or, in Android Market builds, the AML license
 * controller.
 */
package com.lanvino.common.controller.license;

import android.content.Context;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.controller.license.aml.AmlLicenseContoller;
import com.lanvino.common.controller.license.aml.IAmlLicenceObserver;
import com.lanvino.common.controller.license.xml.element.ClientLicense;
import com.lanvino.common.controller.license.xml.element.Hardware;
import com.lanvino.common.controller.license.xml.element.LicenseRequest;
import com.lanvino.common.controller.license.xml.element.MachineInformation;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.ITimeout;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.TimeoutHandler;
import com.lanvino.common.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class LicenseController extends RCtrlBase<ILicenseCtrlObserver, ILicenseCtrlActions>
implements ILicenseCtrlActions, ILicenseValidatorListener,IAmlLicenceObserver,INetworkCtrlObserver,ITimeout {

	// Instance fields
	private Context						    mContext;
	/**
	 * Read for the license server URL and for each license type's saved check data, and written
	 * back through update transactions.
	 */
	private ISettingsCtrlActions		    mSettingsCtrl;
	/**
	 * Supplies the accounts listed in every license request.
	 */
	private IAccountsCtrlActions		    mAccountsCtrl;
	/**
	 * Asked whether the G.729 codec was bought, which can license that codec without a license
	 * key.
	 */
	private IBillingCtrlActions				mBillingControler;
	/**
	 * Shared by every LicenseHelper this controller creates.
	 */
	private ILicenseValidator				mLicenseValidator = new LicenseValidator();
	/**
	 * Replaced on each refreshLicense call, so cancelValidation acts only on the most recent
	 * request.
	 */
	private LicenseHelper					mLicenseHelper;
	/**
	 * Keeps one timer per ELicenseType, since the type is the key passed to restartTimer and comes
	 * back as the onTimeout parameter.
	 */
	private TimeoutHandler					mTimeoutHandler;
	/**
	 * Copied into every license request; set from outside through setUserPortionAor.
	 */
	private String							mUserPortionAor = new String("");
	/**
	 * -1 means no value was given, and the field is then left out of the request.
	 */
	private int								mMaximumSubscribers = -1;
	private String							mKeySourceUrl = "";
    /**
     * Set only by validateLicense and cleared after each result, so only UI-started checks produce
     * an onRequestedLicenseVerified1 notification.
     */
    private boolean                         mbLicenseRequestInitializedFromUI = false;
    private RCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> mNetworkCtrl;
    /**
     * Last known connection type, compared in onDataConnected to spot a change from no connection
     * to a live one.
     */
    private INetworkCtrlObserver.EConnType  mConnType;
    /**
     * Created only in Android Market builds; the Android Market branches of isLicensed and
     * onDataConnected call it without a null check.
     */
    private AmlLicenseContoller             amlLicenseContoller = null;

	// Helper instances
	static Random	mRandom = new Random(System.currentTimeMillis());

	/* Creates the instance of the license controller. */
	public LicenseController(Context context, ISettingsCtrlActions settingsCtrl, RCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> networkCtrl, RCtrlBase<IBillingCtrlObserver, IBillingCtrlActions> billingControler, IAccountsCtrlActions accountsCtrl)
	{
	    // Fields must be set before the restore loop below, which reads settings and arms timers.
	    mContext            = context;
	    mSettingsCtrl       = settingsCtrl;
        mAccountsCtrl       = accountsCtrl;
	    mTimeoutHandler     = new TimeoutHandler(this);

	    // The AML controller is only needed when the app's base license comes from Android Market.
	    if (LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eAndroidMarket)
        {
            amlLicenseContoller = new AmlLicenseContoller(mContext, this, mSettingsCtrl);
        }	    
	    
	    // Registering as observer and reading the current status lets onDataConnected see later
	    // connection changes.
	    mNetworkCtrl = networkCtrl;
        mBillingControler = billingControler.getEvents();
	    networkCtrl.getObservable().attachObserver(this);
	    mConnType = networkCtrl.getEvents().getConnectionStatus();

		// Unix time in seconds, the unit of all saved license times.
		long now = System.currentTimeMillis() / 1000;

		// Trial builds never restore license data or schedule checks; isLicensed reports every
		// type as licensed for them.
		if (LicenseUtil.getAppBaseLicenseType() != EBaseLicenseType.eTrial)
		{
            // Each license type is an enum constant holding its own state, so restoring fills the
            // shared constant for the rest of the app.
            for (ELicenseType iLicenseType : ELicenseType.values())
            {
                restoreLicData(iLicenseType);

                // A type without a license gets no timer; a new check only starts from
                // validateLicense.
                if (ELicenseState.eNotLicensed == iLicenseType.getCurrentLicenseState())
                {
                    continue;
                }

                // Gets the absolute time of the next check, or 0 if the saved check parameters are
                // out of range.
                long timeOfNextLicCheck = sCalcTimeOfNextLicenseCheck(
                        iLicenseType.getCurrentLicenseState().getPreviousLicenseCheckWasSuccessful(),
                        iLicenseType.getTimeOfLastLicCheck(), 
                        now,
                        iLicenseType.getExpireTime(),
                        iLicenseType.getInitialCheckDelay(),
                        iLicenseType.getCheckIntervalRangePercent(),
                        iLicenseType.getMinimumCheckIntervalInSec());

                Log.d("lcn", "sCalcTimeOfNextLicCheck(), offsetsAreFromTimeOfLastCheck :"
                            + "bPrevLicCheckWasSuccess=" + iLicenseType.getCurrentLicenseState().getPreviousLicenseCheckWasSuccessful()
                            + "; timeOfLastLicCheckOffset=" + (iLicenseType.getTimeOfLastLicCheck() - iLicenseType.getTimeOfLastLicCheck())
                            + "; nowOffset=" + (now - iLicenseType.getTimeOfLastLicCheck()) 
                            + "; expireTimeOffset=" + (iLicenseType.getExpireTime() - iLicenseType.getTimeOfLastLicCheck())
                            + "; initialCheckDelaySeconds=" + iLicenseType.getInitialCheckDelay()
                            + "; checkIntervalRangePercent=" + iLicenseType.getCheckIntervalRangePercent()
                            + "; minCheckIntervalSeconds=" + iLicenseType.getMinimumCheckIntervalInSec()
                            + " *** retValOffset=" + (timeOfNextLicCheck - iLicenseType.getTimeOfLastLicCheck()) );

                // A result of 0 means the parameters were invalid, so no check is scheduled for
                // this type.
                if (0 != timeOfNextLicCheck)
                {
                    // The result is never earlier than now, so the delay is zero or more.
                    long delta_ms = (timeOfNextLicCheck - now) * 1000;

                    //handle value that may be equal to zero
                    if (0L == delta_ms)
                    {
                         // A zero delay happens when the next check is already due; it is pushed
                         // to one second from now.
                         delta_ms = 1 * 1000;
                    }

                    // Restarting replaces any timer already set for this license type.
                    mTimeoutHandler.restartTimer(iLicenseType, delta_ms);
                }
            }
		}
	}

	/*
	 * Fill license request with all fixed settings of the license validation process. Return non null license_response if this filling is failed.
	 */
	private LicenseResponse fillFixedLicenseRequestFields(LicenseRequest licenseRequest, ELicenseType eLicenseType)
	{
		/*Make first couple of initializations for constant fields and passing through all possible errors */
		licenseRequest.setCertificateId(2);
		// Fixed fields are set before the device id check, so they are filled even when that check
		// fails.
		licenseRequest.setInstanceKey("");
		licenseRequest.setLanguage("en-US");
		licenseRequest.setLicenseMode("StandAlone");

		// With no device id no request can be built; the response returned carries
		// eDeviceIdIsEmpty and the license type so the result handler can map it.
		String cDeviceId = Utils.getDeviceId();
		if (TextUtils.isEmpty(cDeviceId))
		{
			LicenseResponse npr = new LicenseResponse();
			npr.setInternalStatus(LicenseServer.EInternalStatus.eDeviceIdIsEmpty);
			npr.setLicenseType(eLicenseType);
			return npr;
		}

		// The hashed id fills the machine hash, hard disk serial and MAC address fields, while the
		// raw id goes only into the machine name.
		String cHashedDeviceId = LicenseUtil.digestMessageAndEncode(cDeviceId);
		licenseRequest.setMachineHash(cHashedDeviceId);
		licenseRequest.setMachineInformation(new MachineInformation().setHarddiskPnpId("").setHarddiskSn(cHashedDeviceId).setHardware(new Hardware())
				.setMacAddress(cHashedDeviceId).setMotherboard(""));
		licenseRequest.setMachineName(cDeviceId);
		licenseRequest.setUserPortionAor(mUserPortionAor);

		licenseRequest.setKeySourceUrl( mKeySourceUrl );
		
		// Every account goes in, enabled or not, with its state written as text.
		List<Account> allAccounts = mAccountsCtrl.getAccounts();
				
		ArrayList<LicenseRequest.AccountInfo> accountArray = new ArrayList<LicenseRequest.AccountInfo>();
				
		if (allAccounts != null)
		{
			for (Account account: allAccounts)
			{
				// Any account type other than Sip is reported as "XMPP".
				accountArray.add(new LicenseRequest.AccountInfo(account.getType() == EAccountType.Sip   ? "SIP"     : "XMPP",
																account.isEnabled()                           ? "Enabled" : "Disabled",
																account.getUserName() + "@" + account.getDomain()));
			}
		}
				
		// Set even when there are no accounts, in which case the list is empty.
		licenseRequest.setAccounts(accountArray);
		
		// -1 is the "not set" marker, so the field stays unset until setMaximumSubscribers gives a
		// real value.
		if (-1 != mMaximumSubscribers)
		{
			licenseRequest.setMaximumSubscribers(Integer.toString(mMaximumSubscribers));
		}
		licenseRequest.setVersion(3);

		/* No error. Return null */
		return null;
	}

	/**
	 * Turns a license response into the error code passed to observers for UI-started checks;
	 * eNone only for HTTP 200 with a client license.
	 */
	private ELicenseVerificationError getLicenseVerificationError(LicenseResponse licenseResponse)
	{
		ELicenseVerificationError eLicenseVerificationError = ELicenseVerificationError.eNone;

		// Only eInternalOk responses are looked at further; every other internal status maps
		// directly to an error class.
		switch (licenseResponse.getInternalStatus())
		{
		case eInternalOk:
			ClientLicense clientLicense = licenseResponse.getClientLicense();
			// HTTP 200 without a client license is still counted as an error, since there is
			// nothing to apply.
			if (licenseResponse.getHttpResponseCode() == 200)
			{
				if (clientLicense != null)
				{
					eLicenseVerificationError = ELicenseVerificationError.eNone;
				} else
				{
					eLicenseVerificationError = ELicenseVerificationError.eUnknownError;
				}
			} else if (licenseResponse.getHttpResponseCode() == 400)
			{
				// On HTTP 400 the server's error code selects the error; for example code 1205
				// gives eResponseLicenseRevokedException and any unlisted code gives
				// eUnknownError.
				switch (licenseResponse.getError().getErrorCode())
				{
				case 1000:
					eLicenseVerificationError = ELicenseVerificationError.eResponseException;
					break;
				case 1100:
					eLicenseVerificationError = ELicenseVerificationError.eResponseLicenseException;
					break;
				case 1200:
					eLicenseVerificationError = ELicenseVerificationError.eResponseLicenseRequestException;
					break;
				case 1201:
					eLicenseVerificationError = ELicenseVerificationError.eResponseLicenseBrandNotFoundException;
					break;
				case 1202:
					eLicenseVerificationError = ELicenseVerificationError.eResponseLicenseNotFountException;
					break;
				case 1203:
					eLicenseVerificationError = ELicenseVerificationError.eResponseLicenseNoneForBrandException;
					break;
				case 1204:
					eLicenseVerificationError = ELicenseVerificationError.eResponseLicenseNoneAvailableException;
					break;
				case 1205:
					eLicenseVerificationError = ELicenseVerificationError.eResponseLicenseRevokedException;
					break;
				case 1206:
					eLicenseVerificationError = ELicenseVerificationError.eResponseLicenseCertificateException;
					break;
				case 1207:
					eLicenseVerificationError = ELicenseVerificationError.eResponseLicenseConstraintException;
					break;
				case 1208:
					eLicenseVerificationError = ELicenseVerificationError.eResponseLicenseIpBlacklistException;
					break;
				case 1209:
					eLicenseVerificationError = ELicenseVerificationError.eResponseLicenseExpiredException;
					break;
				case 1210:
					eLicenseVerificationError = ELicenseVerificationError.eResponseLicenseTemporaryBlacklistException;
					break;
				case 1211:
					eLicenseVerificationError = ELicenseVerificationError.eResponseLicensePermanentBlacklistException;
					break;
				default:
					eLicenseVerificationError = ELicenseVerificationError.eUnknownError;
					break;
				}
			} else
			{
				// Any HTTP code other than 200 or 400 has no specific mapping.
				eLicenseVerificationError = ELicenseVerificationError.eUnknownError;
			}
			break;
		case eExceptionEncountered:
			eLicenseVerificationError = ELicenseVerificationError.eInternalError;
			break;
		case eTimeoutOccured:
			eLicenseVerificationError = ELicenseVerificationError.eTimedout;
			break;

		// The three signature and certificate validation failures all give the same error to
		// observers.
		case eCertificationPathValidationFailed:
			eLicenseVerificationError = ELicenseVerificationError.eBadServerCertificate;
			break;
		case eReferenceValidationFailed:
			eLicenseVerificationError = ELicenseVerificationError.eBadServerCertificate;
			break;
		case eSignatureValidationFailed:
			eLicenseVerificationError = ELicenseVerificationError.eBadServerCertificate;
			break;
		case eNullResponse:
			eLicenseVerificationError = ELicenseVerificationError.eEmptyResponse;
			break;
		// An empty device id is a local problem, so it is reported as an internal error rather
		// than a server one.
		case eDeviceIdIsEmpty:
			eLicenseVerificationError = ELicenseVerificationError.eInternalError;
			break;

		default:
			eLicenseVerificationError = ELicenseVerificationError.eInternalError;
			break;
		}
		return eLicenseVerificationError;
	}


	/* Refresh the current license state. Does not change any saved data. */
	private void refreshLicense(ELicenseType eLicenseType)
	{
	    Log.d("lcn", "LicenseController::refreshLicense() called, eLicenseType=" + eLicenseType + " ; threadId=" + Thread.currentThread().getId());


	    // The params object carries the request, the target URL, the license type and any early
	    // error response to the helper.
	    LicenseRequestParams licenseRequestParams = new LicenseRequestParams();

	    licenseRequestParams.mLicenseType = eLicenseType;
	    // The server URL is read from settings on every check, so a changed setting takes effect
	    // on the next request.
	    licenseRequestParams.mCpLicenseServerUrl = mSettingsCtrl.getStr(ESetting.CpLicenseServerUrl);


		/*
		 * Fill license request with all fixed settings of the license validation process. A non null response
		 * reports that the filling failed and is passed on to the helper
		 */
		LicenseRequest	licenseRequest = licenseRequestParams.mLicenseRequest;
		// On success this is null; otherwise it is the ready-made failure response, and the
		// variable fields below are still filled.
		licenseRequestParams.mLicenseResponse = fillFixedLicenseRequestFields(licenseRequest, eLicenseType);

		/*
		 * Fill variable fields of the license request
		 */
		licenseRequest.setBrand(eLicenseType.getBrand(mSettingsCtrl));
		licenseRequest.setClientVersion(Utils.getFullVersion());

		// Client time and time of last check share this value, so the schedule is based on when
		// the request started, not when it finished.
		long nowInUnixTime =  System.currentTimeMillis() / 1000;

		licenseRequest.setClientTime(nowInUnixTime);
		licenseRequest.setKey(eLicenseType.getEnteredKey());
		
		// Changes only the in-memory value; it is saved by storeLicData after the result comes
		// back.
		eLicenseType.setTimeOfLastLicCheck( nowInUnixTime );

        /*
         * Prepare and execute an instance of License Helper
         */
        mLicenseHelper = new LicenseHelper(mLicenseValidator, this);
        // The helper runs the request and calls onLicenseValidationFinished with the response.
        mLicenseHelper.execute(licenseRequestParams);
    }

    /**
     * Loads a license type's saved state, check timing and entered key from its own settings keys
     * into the enum constant.
     */
    private void restoreLicData(ELicenseType eLicenseType)
    {
        // Only the base and G.729 license types have settings keys; any other type keeps its
        // current in-memory values.
        switch (eLicenseType)
        {
            case eBaseLicense:
                eLicenseType.setCurrentLicenseState(ELicenseState.fromInt(mSettingsCtrl.getInt(ESetting.BaseLicenseState)));
                eLicenseType.setTimeOfLastLicCheck(mSettingsCtrl.getLong(ESetting.BaseTimeOfLastLicenseCheck));
                eLicenseType.setInitialCheckDelay(mSettingsCtrl.getLong(ESetting.BaseInitialCheckDelaySeconds));
                eLicenseType.setMinimumCheckInterval(mSettingsCtrl.getLong(ESetting.BaseMinimumCheckIntervalSeconds));
                eLicenseType.setCheckIntervalRangePercent(mSettingsCtrl.getLong(ESetting.BaseCheckIntervalRangePercent));
                eLicenseType.setExpireTime(mSettingsCtrl.getLong(ESetting.BaseExpireTime));
                eLicenseType.setEnteredKey(mSettingsCtrl.getStr(ESetting.BaseEnteredKey));
                break;

            case eG729License:
                eLicenseType.setCurrentLicenseState(ELicenseState.fromInt(mSettingsCtrl.getInt(ESetting.G729LicenseState)));
                eLicenseType.setTimeOfLastLicCheck(mSettingsCtrl.getLong(ESetting.G729TimeOfLastLicenseCheck));
                eLicenseType.setInitialCheckDelay(mSettingsCtrl.getLong(ESetting.G729InitialCheckDelaySeconds));
                eLicenseType.setMinimumCheckInterval(mSettingsCtrl.getLong(ESetting.G729MinimumCheckIntervalSeconds));
                eLicenseType.setCheckIntervalRangePercent(mSettingsCtrl.getLong(ESetting.G729CheckIntervalRangePercent));
                eLicenseType.setExpireTime(mSettingsCtrl.getLong(ESetting.G729ExpireTime));
                eLicenseType.setEnteredKey(mSettingsCtrl.getStr(ESetting.G729EnteredKey));
                break;

            default:
                Log.e("lcn", "Unexpected type of ELicenseType specified, eLicenseType=" + eLicenseType);
        }
    }




	/*
	 * Calculates and returns the time point when the next license check should take place based on the provided parameters
	 *
	 * Returns : time in seconds since Unix epoch (January 1, 1970) UTC
	 *
	 * Special case: returns 0 if
	 1) any of initialCheckDelaySeconds, minimumCheckIntervalSeconds is negative or checkIntervalRangePercent is outside range from 0 to 100
	 */
	static long sCalcTimeOfNextLicenseCheck(boolean bPrevLicCheckWasSuccessful, long timeOfLastLicenseCheck, long now, long expireTime,
			long initialCheckDelaySeconds, long checkIntervalRangePercent, long minimumCheckIntervalSeconds)
	{
        // Every branch clamps the result so it is never earlier than now, except the invalid-input
        // case which returns 0.
        long retVal;

        // Invalid parameters make the caller skip scheduling; a percent of exactly 0 or 100 is
        // still accepted.
        if (   checkIntervalRangePercent < 0
            || checkIntervalRangePercent > 100
            || initialCheckDelaySeconds < 0
            || minimumCheckIntervalSeconds < 0
        )
        {
            Log.e("lcn","unexpected conditions: bPreviusLicenseCheckWasSuccessful="+ bPrevLicCheckWasSuccessful 
                            +"; timeOfLastLicenseCheck="+ timeOfLastLicenseCheck
                            +"; now="+ now
                            +"; expireTime="+ expireTime
                            +"; initialCheckDelaySeconds="+ initialCheckDelaySeconds
                            +"; checkIntervalRangePercent="+ checkIntervalRangePercent
                            +"; minimumCheckIntervalSeconds="+ minimumCheckIntervalSeconds
            );

            retVal = 0;
        }

        else if (now > expireTime)
        {
            // Once expired, the next check is one minimum interval after the last one, or right
            // now if that is already past; e.g. last 1000, min 3600, now 9000 gives 4600, raised
            // to 9000.
            retVal = timeOfLastLicenseCheck + minimumCheckIntervalSeconds;

            Log.d("lcn", "sCalcTimeOfNextLicenseCheck() returned from #10, retVal=" + ((retVal > now) ? retVal : now)
                + "; retValOffset=" + (((retVal > now) ? retVal : now) - timeOfLastLicenseCheck) );

            if (retVal <= now)
            {
                retVal = now;
            }
        }

        else
        {
                                                  final double PERCENTS = 100.0;                                           
            // The expected check window ends this far before expiry: a range percent of the time
            // from last check to expiry. E.g. last 1000, expire 11000, percent 20 gives 11000 -
            // 10000*0.2 = 9000; percent 0 gives the expiry time and 100 gives the time of last
            // check.
            retVal = expireTime - (long)( (double)(expireTime - timeOfLastLicenseCheck) * ((double)checkIntervalRangePercent / PERCENTS) );

            if (bPrevLicCheckWasSuccessful)
            {
                // If the initial delay reaches past expiry the delay is ignored and the minimum
                // interval is used as the lower bound; e.g. last 1000, delay 11000, expire 11000
                // gives a random time between last+min and 9000.
                if (timeOfLastLicenseCheck + initialCheckDelaySeconds > expireTime) // invalid case, probably something is wrong
                                                                                      // in license server response
                {
                    Log.d("lcn", "error: inconsistent data in license server response: timeOfLastLicenseCheck=" 
                                                 + timeOfLastLicenseCheck + "; initialCheckDelaySeconds=" + initialCheckDelaySeconds 
                                                 + " ; expireTime=" + expireTime );
                                                 
                    retVal = sRandomBetween(timeOfLastLicenseCheck + minimumCheckIntervalSeconds, retVal);

                    Log.d("lcn", "sCalcTimeOfNextLicenseCheck() returned from #20, retVal=" + ((retVal > now) ? retVal : now )
                        + "; retValOffset=" + (((retVal > now) ? retVal : now) - timeOfLastLicenseCheck) );

                    if (retVal <= now)
                    {
                        retVal = now;
                    }
                }
                else if (   timeOfLastLicenseCheck + initialCheckDelaySeconds
                          > retVal
                ) // time point which is timeOfLastLicenseCheck plus initialCheckDelaySeconds, belongs to the
                  // range where check of a valid license is expected
                {
                    retVal = timeOfLastLicenseCheck + initialCheckDelaySeconds;

                    Log.d("lcn", "sCalcTimeOfNextLicenseCheck() returned from #30, retVal=" + ((retVal > now) ? retVal : now)
                        + "; retValOffset=" + (((retVal > now) ? retVal : now) - timeOfLastLicenseCheck) );

                    retVal = (retVal > now) ? retVal : now;
                }
                else // time point which is timeOfLastLicenseCheck plus initialCheckDelaySeconds, belongs to the
                     // range where check of a valid license is not expected, therefore random check time point should be
                     // generated
                {
                    // With a delay of 500 the lower bound is 1500, so the check falls at a random
                    // time between 1500 and 9000, and no earlier than now.
                    retVal = sRandomBetween(timeOfLastLicenseCheck + initialCheckDelaySeconds, retVal);

                    Log.d("lcn", "sCalcTimeOfNextLicenseCheck() returned from #40, retVal=" + ((retVal > now) ? retVal : now)
                        + "; retValOffset=" + (((retVal > now) ? retVal : now) - timeOfLastLicenseCheck) );

                    retVal = (retVal > now) ? retVal : now;
                }
            }
            else // if previous license check failed
            {
                // After a failed check, if one minimum interval from now would pass expiry, the
                // check waits until expiry; e.g. now 8000, min 3600, expire 11000 gives 11000.
                if (now + minimumCheckIntervalSeconds > expireTime)
                {
                    // if now + minimumCheckIntervalSeconds > expireTime then sleep until expireTime
                    retVal = expireTime;

                    Log.d("lcn", "sCalcTimeOfNextLicenseCheck() returned from #50, retVal=" + retVal);
                }
                else if (   timeOfLastLicenseCheck + minimumCheckIntervalSeconds
                          > retVal
                )
                {
                    retVal = timeOfLastLicenseCheck + minimumCheckIntervalSeconds;

                    Log.d("lcn", "sCalcTimeOfNextLicenseCheck() returned from #60, retVal=" + ((retVal > now) ? retVal : now) 
                        + "; retValOffset=" + (((retVal > now) ? retVal : now) - timeOfLastLicenseCheck) );

                    retVal = (retVal > now) ? retVal : now;
                }
                else
                {
                    // E.g. last 1000, min 3600, window end 9000 gives a random time between 4600
                    // and 9000, and no earlier than now.
                    retVal = sRandomBetween(timeOfLastLicenseCheck + minimumCheckIntervalSeconds, retVal);

                    Log.d("lcn", "sCalcTimeOfNextLicenseCheck() returned from #70, retVal=" + ((retVal > now) ? retVal : now )
                        + "; retValOffset=" + (((retVal > now) ? retVal : now) - timeOfLastLicenseCheck) );

                    retVal = (retVal > now) ? retVal : now;
                }
            }
        }

        return retVal;
    }



    /*
     * Returns a random value from the given range; returns uLowerBound when both bounds are equal
     *
     * randomness is not very good (one-sided distribution etc)
     */

    static long sRandomBetween(long uLowerBound, long uUpperBound)
    {
        // Equal bounds return early, which also keeps the modulo below from dividing by zero.
        if (uLowerBound == uUpperBound)
            return uLowerBound;

        // The delta is lower minus upper; the remainder below has magnitude under that delta's
        // size.
        long uMaxMinDelta = (uLowerBound - uUpperBound);

        // Returns the midpoint shifted by half the remainder; e.g. bounds 100 and 200 give a
        // remainder between -99 and 99 and a result between 100 and 199.
        long uRandomNumber = (uLowerBound
                                     + uUpperBound
                                     + (mRandom.nextLong() % uMaxMinDelta)
                ) / 2;

        return  uRandomNumber;
    }

    /*
     * Saves the license data of the given license type in the settings.
     */
    private void storeLicData(ELicenseType eLicenseType)
    {
        // Logs the license type and expiry before anything is written.
        Log.e("*##*", "storeLicData() : eLicenseType=" + eLicenseType + "; eLicenseType.getExpireTime()=" + eLicenseType.getExpireTime());

        // All fields of one license type are written in a single transaction, so the saved values
        // stay consistent with each other.
        SettingsCtrl.SettingsUpdateTransaction transac = mSettingsCtrl.startUpdateTransaction();

        switch (eLicenseType)
        {
            case eBaseLicense:
                // The state is saved as its ordinal and read back by restoreLicData with
                // ELicenseState.fromInt, so the enum's constant order is part of the saved format.
                transac.set(ESetting.BaseLicenseState, eLicenseType.getCurrentLicenseState().ordinal());
                transac.set(ESetting.BaseTimeOfLastLicenseCheck, eLicenseType.getTimeOfLastLicCheck());
                transac.set(ESetting.BaseInitialCheckDelaySeconds, eLicenseType.getInitialCheckDelay());
                transac.set(ESetting.BaseMinimumCheckIntervalSeconds, eLicenseType.getMinimumCheckIntervalInSec());
                transac.set(ESetting.BaseCheckIntervalRangePercent, eLicenseType.getCheckIntervalRangePercent());
                transac.set(ESetting.BaseExpireTime, eLicenseType.getExpireTime());
                transac.set(ESetting.BaseEnteredKey, eLicenseType.getEnteredKey());
                break;

            case eG729License:
                transac.set(ESetting.G729LicenseState, eLicenseType.getCurrentLicenseState().ordinal());
                transac.set(ESetting.G729TimeOfLastLicenseCheck, eLicenseType.getTimeOfLastLicCheck());
                transac.set(ESetting.G729InitialCheckDelaySeconds, eLicenseType.getInitialCheckDelay());
                transac.set(ESetting.G729MinimumCheckIntervalSeconds, eLicenseType.getMinimumCheckIntervalInSec());
                transac.set(ESetting.G729CheckIntervalRangePercent, eLicenseType.getCheckIntervalRangePercent());
                transac.set(ESetting.G729ExpireTime, eLicenseType.getExpireTime());
                transac.set(ESetting.G729EnteredKey, eLicenseType.getEnteredKey());
                break;

            default:
                Log.e("lcn", "Unexpected type of LicenseType specified, eLicenseType=" + eLicenseType);
                // An unknown type returns before commitUpdates, so nothing is saved for it.
                return;
                
        }

        // Writes all the values set above in one commit.
        transac.commitUpdates();
    }

	/*
	 * Cancels the running license validation.
	 */
	@Override public void cancelValidation(ELicenseType eLicenseType)
	{
		// Cancels the most recent helper whatever type is passed; it assumes refreshLicense has
		// run at least once.
		mLicenseHelper.cancel(true);
	}


	/*
	 * Notifies the observers that the license is not allowed
	 */
	void fireOnRequestedLicenseNotAllowed()
	{
		// Called from onDontAllow to tell observers the license is not allowed.
		notifyObserver( new INotificationAction<ILicenseCtrlObserver>()
		{
			public void execute( ILicenseCtrlObserver observer )
			{
				observer.onLicenseNotAllowed();
			}
		} );
	}


	/*
	 * Notifies the observers about the result of a license validation requested from the UI
	 */
	void fireOnRequestedLicenseVerified1( final ELicenseType eLicenseType, final boolean bApproved, final String errorString,
										  final ELicenseVerificationError eLicenseVerificationError )
	{
		// Sent only when mbLicenseRequestInitializedFromUI is set, with the new licensed state and
		// the mapped error.
		notifyObserver( new INotificationAction<ILicenseCtrlObserver>()
		{
			public void execute( ILicenseCtrlObserver observer )
			{
				observer.onRequestedLicenseVerified1( eLicenseType, bApproved, errorString, eLicenseVerificationError );
			}
		} );
	}

	/**
	 * The controller is its own actions interface.
	 */
	@Override
	public ILicenseCtrlActions getEvents()
	{
		return this;
	}

	/**
	 * Tells whether the given license type is licensed, depending on the base license type of the application
	 * and on the branding.
	 */
	@Override
	public boolean isLicensed(ELicenseType eLicenseType)
	{
        // Each branch assigns this exactly once; the default branch covers an unknown base license
        // type with false.
        boolean bRetVal;

		EBaseLicenseType eAppLicenseType = LicenseUtil.getAppBaseLicenseType();

		switch( eAppLicenseType )
		{
		// Free builds always have the base license; G.729 depends only on a billing purchase.
		case eFree:
            if (eLicenseType == ELicenseType.eBaseLicense)
            {
                bRetVal = true;
            }
            else if (eLicenseType == ELicenseType.eG729License)
            {
                bRetVal = mBillingControler.isPurchased(EBillingItem.G729Codec);
            } else
            {
                bRetVal = true;
            }
            break;
		    
		// Trial builds report every license type as licensed, matching the constructor skipping
		// all checks.
		case eTrial:
			bRetVal = true;
			break;

		// Only the base license comes from the AML controller; other types use saved state,
		// billing and branding.
		case eAndroidMarket:
		    if( eLicenseType == ELicenseType.eBaseLicense )
            {
        	    Log.d(eAppLicenseType.getLicenseTypeString() + " version, licensed = " + amlLicenseContoller.isLicensed(eLicenseType));
        	    bRetVal = amlLicenseContoller.isLicensed(eLicenseType);
            }
		    else if( eLicenseType == ELicenseType.eG729License)
		    {
                // The first operand repeats the check in the second, so the FeatureAutoBuyG729
                // setting alone decides this branch.
                if(    (Utils.isMaxis() && mSettingsCtrl.getBool(ESetting.FeatureAutoBuyG729))
                    || mSettingsCtrl.getBool(ESetting.FeatureAutoBuyG729)
                ) {
                    bRetVal = true;
                } else if(    Utils.isConnPortal()
                        || Utils.isMTT()
                        || Utils.isBTHipcom()
                        || Utils.isIristel()
                        || Utils.isBigRiver()
                        || Utils.isSatcom()
                        || Utils.isMaxis()
                ) {
    			    Log.d(eAppLicenseType.getLicenseTypeString() + " g729 codec, licensed = " + amlLicenseContoller.isLicensed(ELicenseType.eBaseLicense) + " (branding override)");
                    bRetVal = amlLicenseContoller.isLicensed(ELicenseType.eBaseLicense);
                } else {
                    // Otherwise G.729 counts as licensed if either a key check succeeded or the
                    // codec was bought.
                    Log.d(eAppLicenseType.getLicenseTypeString() + " g729 codec, licensed = " + (eLicenseType.getCurrentLicenseState().isLicensed() ||
                            mBillingControler.isPurchased(EBillingItem.G729Codec)) );
                    bRetVal = eLicenseType.getCurrentLicenseState().isLicensed() ||
                              mBillingControler.isPurchased(EBillingItem.G729Codec);
                }
		    }
		    else
		    {
    			Log.d(eAppLicenseType.getLicenseTypeString() + " version, licensed = " + eLicenseType.getCurrentLicenseState().isLicensed());
    			bRetVal = eLicenseType.getCurrentLicenseState().isLicensed();
		    }
		    
		    break;
		    
		// Counterpath builds use only the saved license states, never billing.
		case eCounterpath:
			// branding override: the G.729 license follows the BASE license
			if(        ( Utils.isMTT()         || Utils.isMetaswitch() || Utils.isGenband()
			          || Utils.isITP()         || Utils.isBTHipcom()   || Utils.isIristel()
			        ) &&
			        eLicenseType == ELicenseType.eG729License
			) {
			    Log.d(eAppLicenseType.getLicenseTypeString() + " version, licensed = " + ELicenseType.eBaseLicense.getCurrentLicenseState().isLicensed() + " (branding override)");
				bRetVal = ELicenseType.eBaseLicense.getCurrentLicenseState().isLicensed();
			}
			else
			{
    			Log.d(eAppLicenseType.getLicenseTypeString() + " version, licensed = " + eLicenseType.getCurrentLicenseState().isLicensed());
    			bRetVal = eLicenseType.getCurrentLicenseState().isLicensed();
			}
			break;

		default:
			Log.e("Invalid base license type!");
			bRetVal = false;
		    break;
		}

		return bRetVal;
	}



    /**
     * Takes the helper's response, updates the license type's state, re-arms its timer, saves the
     * data and reports to the UI if the request came from there.
     */
    @Override
    public void onLicenseValidationFinished(LicenseResponse licenseResponse)
    {
        // These strings only build the log line below and are filled only for a non-null response.
        String licenseRespMsg = "licenseResponse==null";
        String originalErrorMsg = "";

        if (licenseResponse != null)
        {
            licenseRespMsg = "licenseResponse!=null; licenseType==" + licenseResponse.getLicenseType()
                            +"; internalStatus==" + licenseResponse.getInternalStatus()
                            + "; httpResponseCode==" + licenseResponse.getHttpResponseCode()
                            +"; clientLicense" + ((licenseResponse.getClientLicense() != null) ? ("!=null") : ("==null"));

            originalErrorMsg =  (licenseResponse.getError() != null)                                  ?
                                 "; errorCode==" + licenseResponse.getError().getErrorCode() +
                                "; errorText==" + licenseResponse.getError().getText()  :
                                "; error==null";
        }

        Log.d("lcn", "LicenseController::onLicenseValidationFinished() : "+licenseRespMsg+originalErrorMsg+"; threadId=="+Thread.currentThread().getId());

        // What does the license response mean for us in terms of key validity
        if (null == licenseResponse)
        {
            Log.e("lcn", "onLicenseValidationFinished() : licenseResponse == null ; this should not happened; #10");

            // With no response there is no license type to update or save, so only the UI flag is
            // cleared.
            mbLicenseRequestInitializedFromUI = false; // make sure that the flag is not left set
        }
        else
        {
            boolean                    bCurrentLicenseStatusChanged = false;
            // The license type comes from the response, so the enum constant whose request
            // finished is the one updated.
            ELicenseType               eLicenseType = licenseResponse.getLicenseType();
            
            LicenseServer.EInternalStatus eInternalStatus = licenseResponse.getInternalStatus();



            switch (eInternalStatus)
            {
                case eInternalOk:
                {
                    ClientLicense  clientLicense = licenseResponse.getClientLicense();
                    int nHttpResponseCode = licenseResponse.getHttpResponseCode();

                    if (200 == nHttpResponseCode)
                    {
                        if (null != clientLicense)
                        {
                            // Expiry and check timing from the server are copied into the enum
                            // constant before the state is updated, so the scheduling below uses
                            // the new values.
                            eLicenseType.extractDataFromClientLicense(clientLicense);

                            eLicenseType.updateCurrentLicenseState(true);

                            Log.d("lcn", "#20");
                        }
                        else
                        {
                            Log.e("lcn", "unexpected case: internalStatus==eInternalOk && httpResponseCode==200 && clientLicense!=null, #30");

                            eLicenseType.updateCurrentLicenseState(false);
                        }

                        // Both 200 outcomes count as a change, which leads to scheduling and
                        // saving below.
                        bCurrentLicenseStatusChanged = true;
                    }
                else if (400 == nHttpResponseCode)
                {
                    // An HTTP 400 response is expected to carry an error object; its code decides
                    // how the state changes.
                    switch (licenseResponse.getError().getErrorCode())
                    {
                        case 1000:
                        case 1100:
                        case 1200:
                        case 1201:
                        case 1202:
                        case 1203:
                        case 1204:
                        case 1206:
                        case 1207:
                        case 1208:
                        case 1209:
                        case 1210:
                        case 1211:
                        {
                            eLicenseType.updateCurrentLicenseState(false);
                            bCurrentLicenseStatusChanged = true;

                            Log.d("lcn", "responseErrorCode==" + licenseResponse.getError().getErrorCode() + "; #40");

                            break;
                        }

                        // A revoked license drops straight to eNotLicensed, so no new check is
                        // scheduled for it below.
                        case 1205: // license revoked
                        {
                            eLicenseType.setCurrentLicenseState(ELicenseState.eNotLicensed);

                            bCurrentLicenseStatusChanged = true;

                            Log.d("lcn", "responseErrorCode==" + licenseResponse.getError().getErrorCode() + "#50");

                            break;
                        }

                        default:
                        {       
                            Log.e("lcn", "unexpected error code in licenseResponse, errorCode=" + licenseResponse.getError().getErrorCode() + ", #60");

                            eLicenseType.updateCurrentLicenseState(false);
                            bCurrentLicenseStatusChanged = true;
                        }
                    }
                }

                else // httpResponseCode is not 200 nor 400
                {
                    // Any other HTTP code is treated as a failed check.
                    eLicenseType.updateCurrentLicenseState(false);
                    bCurrentLicenseStatusChanged = true;

                    Log.e("lcn", "not expected, #70");
                }

                    break;
                }

                // Transport, timeout, signature and empty-response problems all count as a failed
                // check, not a revocation.
                case eExceptionEncountered:
                case eTimeoutOccured:
                case eCertificationPathValidationFailed:
                case eReferenceValidationFailed:
                case eSignatureValidationFailed:
                case eNullResponse:
                {
                    Log.w("lcn", "internalStatus=" + licenseResponse.getInternalStatus() + ", #80");

                    eLicenseType.updateCurrentLicenseState(false);
                    bCurrentLicenseStatusChanged = true;

                    break;
                }

                // Reached when fillFixedLicenseRequestFields found no device id.
                case eDeviceIdIsEmpty:
                {
                    Log.w("lcn", "internalStatus=" + licenseResponse.getInternalStatus() + ", #90");

                    eLicenseType.updateCurrentLicenseState(false);
                    bCurrentLicenseStatusChanged = true;

                    break;
                }

                // Every path sets the change flag, so scheduling and saving run for any non-null
                // response.
                default:
                    Log.e("lcn", "unexpected value, eInternalStatus=" + licenseResponse.getInternalStatus() + ", #200");

                    eLicenseType.updateCurrentLicenseState(false);
                    bCurrentLicenseStatusChanged = true;

                    break;
            }

            // setting timer for the next iteration...

            long now = System.currentTimeMillis() / 1000;

            // Only licensed states are scheduled; after a revocation the type waits for a new
            // validateLicense.
            if (    bCurrentLicenseStatusChanged
                 && eLicenseType.getCurrentLicenseState() != ELicenseState.eNotLicensed
               )
            {
                long timeOfNextLicCheck = sCalcTimeOfNextLicenseCheck(
                                eLicenseType.getCurrentLicenseState().getPreviousLicenseCheckWasSuccessful(),
                                eLicenseType.getTimeOfLastLicCheck(),
                                now,
                                eLicenseType.getExpireTime(),
                                eLicenseType.getInitialCheckDelay(),
                                eLicenseType.getCheckIntervalRangePercent(),
                                eLicenseType.getMinimumCheckIntervalInSec());

                Log.d("lcn", "sCalcTimeOfNextLicCheck():bPrevLicCheckWasSuccess=" + eLicenseType.getCurrentLicenseState().getPreviousLicenseCheckWasSuccessful()
                    + "; timeOfLastLicCheckOffset=" + (eLicenseType.getTimeOfLastLicCheck() - eLicenseType.getTimeOfLastLicCheck())
                    + "; nowOffset=" + (now - eLicenseType.getTimeOfLastLicCheck())
                    + "; expireTimeOffset=" + (eLicenseType.getExpireTime() - eLicenseType.getTimeOfLastLicCheck())
                    + "; initialCheckDelaySeconds=" + eLicenseType.getInitialCheckDelay()
                    + "; checkIntervalRangePercent=" + eLicenseType.getCheckIntervalRangePercent()
                    + "; minCheckIntervalSeconds=" + eLicenseType.getMinimumCheckIntervalInSec()
                    + " *** retValOffset=" + (timeOfNextLicCheck - eLicenseType.getTimeOfLastLicCheck()) );

                if (0 != timeOfNextLicCheck)
                {
                    // The extra 200 ms keeps the timer from firing just before the computed time;
                    // a result equal to now gives 200 ms.
                    long delta_ms = (timeOfNextLicCheck - now) * 1000 + 200;

                    mTimeoutHandler.restartTimer(eLicenseType, delta_ms);
                }
            }

            // Updating data in the settings:
            storeLicData(eLicenseType);

		
            // Background timer checks stay silent; only checks from validateLicense reach
            // observers.
            if (mbLicenseRequestInitializedFromUI)
            {
                String  errorString = null;

                //Get desired error string to show in the UI
                if (    (null != licenseResponse.getError())
                     && (null != licenseResponse.getError().getText())
                   )
                {
                    errorString = licenseResponse.getError().getText();
                }

                // If device id is empty, use proper string to show in the UI
                if (LicenseServer.EInternalStatus.eDeviceIdIsEmpty == licenseResponse.getInternalStatus())
                {
                    // The empty device id message overrides any server error text.
                    errorString = licenseResponse.getInternalStatus().getStatusCodeDescription();
                }

                // Reports the licensed state after the update, with the error mapped by
                // getLicenseVerificationError.
                fireOnRequestedLicenseVerified1( eLicenseType,
                                                 eLicenseType.getCurrentLicenseState().isLicensed(),
                                                 errorString, 
                                                 getLicenseVerificationError( licenseResponse ) );
            }

            // Cleared after every result, so the next timer-driven check is not reported as coming
            // from the UI.
            mbLicenseRequestInitializedFromUI = false;
        }
    }



    /**
     * Only data connect and disconnect events are used.
     */
    @Override
    public void onConnectionLost(String arg) {}

    /**
     * In Android Market builds a move from no connection to any connection triggers an AML
     * refresh, but only while the base license is not yet granted.
     */
    @Override
    public void onDataConnected(INetworkCtrlObserver.EConnType connType) 
    {
        if (    LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eAndroidMarket
             && (mConnType == INetworkCtrlObserver.EConnType.None) && (connType != INetworkCtrlObserver.EConnType.None)
          && !( amlLicenseContoller.isLicensed(ELicenseType.eBaseLicense) )
        ) {
            amlLicenseContoller.Refresh();
        }

        // Stored after the check so the next event compares against this one.
        mConnType = connType;
    }

    @Override
    public void onDataDisconnected() 
    {
        // Marks no connection, so the next onDataConnected is seen as a reconnect.
        mConnType = INetworkCtrlObserver.EConnType.None;
    }

    @Override
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> arg0) { /* Do nothing */ }

    /**
     * @param param1 the license type whose license shall be refreshed
     */
    @Override
    public void onTimeout(Object param1)
    {
        Log.d("lcn", "onTimeout");

        refreshLicense((ELicenseType)param1);
    }


	/* Shuts down the controller. */
	@Override
	public void shutDown() throws Throwable
	{

	    // The AML controller exists only in Android Market builds, hence the null check here.
	    if( null != amlLicenseContoller)
	        amlLicenseContoller.shutDown();
	    
		// Timers are cancelled before detaching so no check starts during shutdown.
		mTimeoutHandler.cancelAllTimers();
		mNetworkCtrl.getObservable().detachObserver(this);
		// The field is unused after detaching, so it is cleared.
		mNetworkCtrl = null;
	}

	/**
	 * Used from the next license request on.
	 */
	@Override
	public void setUserPortionAor(String userPortionAor)
	{
		mUserPortionAor = userPortionAor;
	}

	/**
	 * Any value other than -1 is sent in later requests.
	 */
	@Override
	public void setMaximumSubscribers(int maxSubscribers)
	{
		mMaximumSubscribers = maxSubscribers;
	}

	/**
	 * Copied into every later license request.
	 */
	@Override
	public void setKeySourceUrl (String cKeySourceUrl) 
	{
	    mKeySourceUrl = cKeySourceUrl;
    }

    /*
     * Refresh the current licensing status. This will send a license request to license server.
     */
    @Override
    public void validateLicense(ELicenseType eLicenseType, String licenseKey)
    {
        // The flag must be set before the request starts so its result gets reported to the
        // observers.
        mbLicenseRequestInitializedFromUI = true; // license request is called from UI

        // The key is only held in memory here and is saved by storeLicData once the result
        // arrives.
        eLicenseType.setEnteredKey(licenseKey);
        refreshLicense(eLicenseType);
    }

    /**
     * Passes the not-allowed event on to this controller's observers.
     */
    @Override
    public void onDontAllow()
    {
        fireOnRequestedLicenseNotAllowed();
    }
}
