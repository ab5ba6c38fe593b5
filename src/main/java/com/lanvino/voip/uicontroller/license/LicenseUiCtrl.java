/*
 * Bridges the license controller to the UI layer. The constructor takes the license controller's
 * actions from the supplied controller base and attaches itself as that controller's observer.
 * Validation and cancellation requests are forwarded while an idle or verifying state is tracked.
 * Verification results are relayed to this class's own UI observers. License types and
 * verification errors are also mapped to display strings, purchase links come from settings, and
 * the network connection type is reported; onRCShuttingDown clears the controller references, so
 * the methods that use them expect to run before that.
 */
package com.lanvino.voip.uicontroller.license;

import android.content.res.Resources;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ELicenseVerificationError;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.license.ILicenseCtrlObserver;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

public class LicenseUiCtrl
		extends SpecUICtrl<ILicenseUiCtrlObserver, ILicenseUiCtrlActions, ILicenseUiCtrlActions.ELicenseUiCtrlState>
		implements ILicenseCtrlObserver, IUIBaseType.License, ILicenseUiCtrlActions
{
	/**
	 * Actions of the license controller, taken from the license controller base in the constructor
	 * and cleared in onRCShuttingDown.
	 */
	private ILicenseCtrlActions mLicenseController;
	/**
	 * UI controller used for context resources, the settings UI controller and the accounts UI
	 * controller.
	 */
	private IUIController       mUiCtrl;
	/**
	 * Root controller base whose events give access to the license and network controllers;
	 * cleared in onRCShuttingDown.
	 */
	private IRealCtrlBase<IControllerObserver, IController> mCtrl;

	/* * * * * * * * * * * * ON NOTIFY * * * * * * * * * * * * * * */

	private void fireOnRequestedLicenseVerified2(final ELicenseType eLicenseType, final boolean bIsLicensed, final String sIfNot, final ELicenseVerificationError eError)
	{
		// The result is wrapped in a notification action so notifyObserver can run the same call
		// against the registered UI observers.
		notifyObserver(new INotificationAction<ILicenseUiCtrlObserver>()
		{
			@Override
            public void execute(ILicenseUiCtrlObserver target)
			{
				target.onRequestedLicenseVerified2(eLicenseType, bIsLicensed, sIfNot, eError);
			}
		});
	}

	/* * * * * * * * * * * * CONSTRUCTORS * * * * * * * * * * * * * * */

	public LicenseUiCtrl(IUIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> iController)
	{
		// Starts idle; only validateLicense moves it to a verifying state.
		mState = ELicenseUiCtrlState.eIdle;
		mCtrl = iController;
		mUiCtrl = uiCtrl;
		// The license controller base supplies both the actions cached below and the observable
		// this object attaches to.
		IRealCtrlBase<ILicenseCtrlObserver, ILicenseCtrlActions> licCtrl = mCtrl.getEvents().getLicenseCtrl();
		mLicenseController = licCtrl.getEvents();
		// Attaching here, before any validation is started, lets onRequestedLicenseVerified1 and
		// onLicenseNotAllowed reach this object for every later request.
		licCtrl.getObservable().attachObserver(this);
	}

	/* * * * * * * * * * * * * UI CTRL INTERFACE * * * * * * * * * * * */

	@Override
    public void onUiCtrlShutDown()
	{
	}

	@Override
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> source)
	{
		// After these are cleared, validateLicense, cancelValidation, isLicensed and
		// getConnectionType cannot use the controllers, so they must not be called past this
		// point.
		mCtrl = null;
		mLicenseController = null;
	}

	/* * * * * * * * * * * * * ACTIONS * * * * * * * * * * * * * * * * * * */

	@Override
    public void validateLicense(ELicenseType eLicenseType, String strKey)
	{
		// The state is set before the request is sent; if the license controller reported back
		// synchronously, the idle state set by onRequestedLicenseVerified1 would otherwise be
		// overwritten by this verifying state. For a type other than base or G729,
		// getVerifyingUiState gives null and that null becomes the state.
		mState = getVerifyingUiState(eLicenseType);
		mLicenseController.validateLicense(eLicenseType, strKey);
	}

	@Override
    public void cancelValidation(ELicenseType eLicenseType)
	{
		// Returns to idle at once, without waiting for a callback from the license controller.
		mState = ELicenseUiCtrlState.eIdle;
		mLicenseController.cancelValidation(eLicenseType);
	}

	/* * * * * * * * * * * * * LICENSE OBSERVER * * * * * * * * * * * * * * * * * * */

	@Override
    public void onLicenseNotAllowed()
	{
		// A license refusal unregisters every account through the accounts UI controller.
		mUiCtrl.getAccountsUICBase().getUICtrlEvents().unregisterAllAccounts();
	}

	@Override
    public void onRequestedLicenseVerified1(ELicenseType eLicenseType, boolean bIsLicensed, String sIfNot, ELicenseVerificationError eError)
	{
		Log.e("onRequestedLicenseVerified1");
		// Back to idle before observers are notified, so an observer reading the state during the
		// callback sees eIdle.
		mState = ELicenseUiCtrlState.eIdle;
		fireOnRequestedLicenseVerified2(eLicenseType, bIsLicensed, sIfNot, eError);
	}

	/* * * * * * * * * * * * * * * * * * UI BASE TYPE, LICENSE * * * * * * * * * * * * * * * * */

	@Override
    public boolean isLicensed(ELicenseType type)
	{
		return mLicenseController.isLicensed(type);
	}

	/* * * * * * * * * * * * * * * * * UI CONTROLLER ACCESS * * * * * * * * * * * * * * * * * */

	@Override
    public ILicenseUiCtrlActions getUICtrlEvents()
	{
		return this;
	}

	/* * * * * * * * * * * * * * * * * LICENSE CTRL ACCESS * * * * * * * * * * * * * * * * * */

	@Override
    public String getLicenseVerificationErrorMessage(ELicenseVerificationError eError)
	{
        Resources res = mUiCtrl.getContext().getResources();
		// Each error value is compared in turn and mapped to its string resource; for example
		// eTimedout yields tLicErr_Timedout. eNone has its own message, and a value not listed
		// here yields null.
		return (eError == ELicenseVerificationError.eNone ? res.getString(R.string.tLicErr_None) :
				eError == ELicenseVerificationError.eTimedout ? res.getString(R.string.tLicErr_Timedout) :
				eError == ELicenseVerificationError.eEmptyResponse ? res.getString(R.string.tLicErr_EmptyResponse) :
				eError == ELicenseVerificationError.eInvalidSigner ? res.getString(R.string.tLicErr_InvalidSigner) :
				eError == ELicenseVerificationError.eCannotLoadUrl ? res.getString(R.string.tLicErr_CannotLoadUrl) :
				eError == ELicenseVerificationError.eBadServerCertificate ? res.getString(R.string.tLicErr_BadServerCertificate) :
				eError == ELicenseVerificationError.eInternalError ? res.getString(R.string.tLicErr_InternalError) :
				eError == ELicenseVerificationError.eResponseException ? res.getString(R.string.tLicErr_ResponseException) :
				eError == ELicenseVerificationError.eResponseLicenseException ? res.getString(R.string.tLicErr_ResponseLicenseException) :
				eError == ELicenseVerificationError.eResponseLicenseRequestException ? res.getString(R.string.tLicErr_ResponseLicenseRequestException) :
				eError == ELicenseVerificationError.eResponseLicenseBrandNotFoundException ? res.getString(R.string.tLicErr_ResponseLicenseBrandNotFoundException) :
				eError == ELicenseVerificationError.eResponseLicenseNotFountException ? res.getString(R.string.tLicErr_ResponseLicenseNotFountException) :
				eError == ELicenseVerificationError.eResponseLicenseNoneForBrandException ? res.getString(R.string.tLicErr_ResponseLicenseNoneForBrandException) :
				eError == ELicenseVerificationError.eResponseLicenseNoneAvailableException ? res.getString(R.string.tLicErr_ResponseLicenseNoneAvailableException) :
				eError == ELicenseVerificationError.eResponseLicenseRevokedException ? res.getString(R.string.tLicErr_ResponseLicenseRevokedException) :
				eError == ELicenseVerificationError.eResponseLicenseCertificateException ? res.getString(R.string.tLicErr_ResponseLicenseCertificateException) :
				eError == ELicenseVerificationError.eResponseLicenseConstraintException ? res.getString(R.string.tLicErr_ResponseLicenseConstraintException) :
				eError == ELicenseVerificationError.eResponseLicenseIpBlacklistException ? res.getString(R.string.tLicErr_ResponseLicenseIpBlacklistException) :
				eError == ELicenseVerificationError.eResponseLicenseExpiredException ? res.getString(R.string.tLicErr_ResponseLicenseExpiredException) :
				eError == ELicenseVerificationError.eResponseLicenseTemporaryBlacklistException ? res.getString(R.string.tLicErr_ResponseLicenseTemporaryBlacklistException) :
				eError == ELicenseVerificationError.eResponseLicensePermanentBlacklistException ? res.getString(R.string.tLicErr_ResponseLicensePermanentBlacklistException) :
				eError == ELicenseVerificationError.eUnknownError ? res.getString(R.string.tLicErr_UnknownError) : null);
	}

	@Override
    public String getStringOnTheTop(ELicenseType eLicenseType)
	{
		// Only the base and G729 license types have a prompt; any other type gives null. Text
		// comes from LocalString rather than the context resources used above.
		return (eLicenseType == ELicenseType.eBaseLicense ? LocalString.getStr(R.string.tEnterBaseLicenceKey) :
			    eLicenseType == ELicenseType.eG729License ? LocalString.getStr(R.string.tEnterG729LicenceKey) : null);
	}

	@Override
	public ELicenseUiCtrlState getVerifyingUiState(ELicenseType eLicenseType)
	{
		// Any type other than base or G729 gives null.
		return (eLicenseType == ELicenseType.eBaseLicense ? ELicenseUiCtrlState.eVerifyingBaseLicense :
				eLicenseType == ELicenseType.eG729License ? ELicenseUiCtrlState.eVerifyingG729License : null);
	}

	@Override
    public String getPurchaseLink(ELicenseType eLicenseType)
	{
		// Purchase links are settings values, read through the settings UI controller's events
		// cast to ISettingsUiCtrlActions; other types give null.
		return (eLicenseType == ELicenseType.eBaseLicense ? ((ISettingsUiCtrlActions) mUiCtrl.getSettingsUICBase().getUICtrlEvents()).getStr(ESetting.BaseLicensePurchaseLink) :
			    eLicenseType == ELicenseType.eG729License ? ((ISettingsUiCtrlActions) mUiCtrl.getSettingsUICBase().getUICtrlEvents()).getStr(ESetting.G729LicensePurchaseLink) : null);
	}

	@Override
    public INetworkCtrlObserver.EConnType getConnectionType()
	{
		// Missing network pieces fall back to EConnType.None with a log entry, so null is returned
		// only when getConnectionStatus itself returns null.
		INetworkCtrlObserver.EConnType retVal = null;
		IRealCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> prev = mCtrl.getEvents().getNetworkCtrl();
		if(prev != null)
		{
			INetworkCtrlEvents networkCtrlEvents = prev.getEvents();
			if(networkCtrlEvents != null)
			{
				retVal = networkCtrlEvents.getConnectionStatus();
			}
			else
			{
				Log.e(LicenseUiCtrl.class.getSimpleName(), "Network controller's INetworkCtrlEvents is not present!");
				retVal = INetworkCtrlObserver.EConnType.None;
			}
		}
		else 
		{
			Log.e(LicenseUiCtrl.class.getSimpleName(), "Network controller is not present!");
			retVal = INetworkCtrlObserver.EConnType.None;
		}
		
		return retVal;
	}
}
