/*
 * Connects the core provisioning controller to the UI. Login, logout, logging and skip requests go
 * straight to the provisioning controller. Errors and login-state changes come back through
 * observer callbacks and go out to UI observers. Before an error is passed on, its message is
 * replaced with a localized string that fits its error code. Login-state changes also update the
 * UI state. At construction, a provisioning-to-GUI key map is built from the settings UI
 * controller and handed to the provisioning controller.
 */
package com.lanvino.voip.uicontroller.provisioning;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.license.ELicenseVerificationError;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlActions;
import com.lanvino.voip.uicontroller.provisioning.ccs.ProvisioningUiCcsMap;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

public class ProvisioningUiCtrl
		extends
		SpecUICtrl<IProvisioningUiCtrlObserver, IProvisioningUiCtrlActions, IProvisioningUiCtrlActions.EProvisioningUiState>
		implements IProvisioningCtrlObserver, IUIBaseType.Provisioning,
		IProvisioningUiCtrlActions {
    
    private IUIController mUiController;
    private IRealCtrlBase< IControllerObserver, IController> mController;
    private IProvisioningCtrlActions mProvCtrl;
    private ISettingsUiCtrlActions mSettingsUiCtrl;
    private ILicenseUiCtrlActions mLicenseUiCtrl;
    
    /**
     * Built once in the constructor. Its map is passed to the provisioning controller right away.
     */
    private ProvisioningUiMap mProvUiMap;

    public ProvisioningUiCtrl(IUIController aUiController, IRealCtrlBase<IControllerObserver, IController> aController) {
        mController = aController;
        mUiController = aUiController;
        
        // Caches the provisioning actions. Every login and logout call later goes through this
        // reference.
        mProvCtrl = mController.getEvents().getProvisioningCtrl().getEvents();
        // The settings and license UI controllers must already exist in aUiController when this
        // constructor runs.
        mSettingsUiCtrl = aUiController.getSettingsUICBase().getUICtrlEvents();
        mLicenseUiCtrl = aUiController.getLicenseUICBase().getUICtrlEvents();

        // Callbacks start after this point. The key map below is set up only after registration.
        mController.getEvents().getProvisioningCtrl().getObservable().attachObserver(this);

        // Takes the settings GUI key map as input, so the settings UI controller has to be fully
        // usable here.
        mProvUiMap = new ProvisioningUiCcsMap (mSettingsUiCtrl.getGuiKeyMap());
        mProvCtrl.initializeGuiKeyMap(mProvUiMap.getMap());

    }

    /**
     * Forwards the error object as is to every observer. By then onProvisioningError has already
     * set its message.
     */
    private void fireOnProvisioningError(final ProvisioningError aProvError){
        notifyObserver(new INotificationAction<IProvisioningUiCtrlObserver>() {
			public void execute(IProvisioningUiCtrlObserver aObserver) {
				aObserver.onProvisioningError(aProvError);
			}
		});
	}

    private void fireOnProvisioningLoginStateChanged(final EProvisioningLoginState aLoginState) {
        notifyObserver(new INotificationAction<IProvisioningUiCtrlObserver>() {
            public void execute(IProvisioningUiCtrlObserver aObserver) {
                aObserver.onProvisioningLoginStateChanged(aLoginState);
            }
        });

    }

	/**
	 * Logs at debug level for each observer before calling showRegeventDialog on it.
	 */
	private void fireOnshowRegeventDialog(){
        notifyObserver(new INotificationAction<IProvisioningUiCtrlObserver>() {
			public void execute(IProvisioningUiCtrlObserver aObserver) {
				Log.d(ProvisioningUiCtrl.class.getSimpleName(), "fire an event: ProvisioningUiCtrl::fireOnshowRegeventDialog()::showRegeventDialog()");
				aObserver.showRegeventDialog();
			}
		});
	}
	
	/**
	 * Reads the state live from the provisioning controller, not from the cached mState.
	 */
	public EProvisioningLoginState getLoginState() {
		return mProvCtrl.getLoginState();
	}

	public IProvisioningUiCtrlActions getUICtrlEvents() {
		return this;
	}

	/**
	 * Passes the arguments through unchanged. The outcome arrives later through
	 * onProvisioningLoginStateChanged or onProvisioningError.
	 */
	public void logIn(String aUserName, String aPassword,
			String aProvDomain, boolean aIsAutoLogin) {
		mProvCtrl.logIn(aUserName, aPassword, aProvDomain, aIsAutoLogin);
	}

	public void logLastProvisioningResponse() {
		mProvCtrl.logLastProvisioningResponse();
	}

	public void logOut() {
		mProvCtrl.logOut();
	}

	/**
	 * Sets a user-facing message on the error before forwarding it. ErrorParsingProvResponse
	 * reuses the UnableToRetreiveProvData text. Any code not listed keeps whatever message it
	 * already had.
	 */
	public void onProvisioningError(ProvisioningError aProvError) {
		switch (aProvError.getError()) {
		case ErrorContactingProvServer:
			aProvError
					.setErrorMsg(LocalString.getStr(R.string.tErrorContactingProvServer));
			break;

		case UnableToRetreiveProvData:
			aProvError.setErrorMsg(LocalString.getStr(R.string.tUnableToRetreiveData));
			break;

		case ErrorParsingProvResponse:
			aProvError.setErrorMsg(LocalString.getStr(R.string.tUnableToRetreiveData));
			break;

		case Unauthorized:
			aProvError.setErrorMsg(LocalString.getStr(R.string.tProvUnauthorized));
			break;

		case LicenseVerificationError:
			// For this code, getMoreDetails must hold an ELicenseVerificationError or the cast
			// throws ClassCastException. The license UI controller supplies the text.
			ELicenseVerificationError verificationError = (ELicenseVerificationError)aProvError.getMoreDetails();
			aProvError.setErrorMsg(mLicenseUiCtrl.getLicenseVerificationErrorMessage(verificationError));
			break;

		case RequiredFieldMissing:
			aProvError.setErrorMsg(LocalString.getStr(R.string.tProvRequiredFieldMissing));
			break;
		case NoNetworkConnectivity:
			aProvError
					.setErrorMsg(LocalString.getStr(R.string.tErrorContactingProvServerNoNetwork));
			break;
		default:
			break;
		}
		fireOnProvisioningError(aProvError);
	}

	/**
	 * mState is updated before observers are notified, so an observer that reads the UI state sees
	 * the new value. There is no default case, so any other login state leaves mState as it was.
	 */
	public void onProvisioningLoginStateChanged(EProvisioningLoginState aLoginState) {
		switch (aLoginState) {
		case LoggedOut:
			mState = EProvisioningUiState.eLoggedOut;
			break;

		case TryingToLogin:
			mState = EProvisioningUiState.eTryingToLogin;
			break;

		case LoggedIn:
			mState = EProvisioningUiState.eLoggedIn;
			break;
		}
		
		fireOnProvisioningLoginStateChanged(aLoginState);
	}

	/**
	 * Left empty, so the provisioning controller shutting down needs no action here.
	 */
	public void onRCShuttingDown(
			IRealCtrlBase<? extends IRealCtrlObserver, ?> aProvCtrl) {
		
	}

	/**
	 * Detaches through mController, which stays set. Only mUiController is cleared.
	 */
	public void onUiCtrlShutDown() {
		mController.getEvents().getProvisioningCtrl().getObservable()
				.detachObserver(this);
		mUiController = null;
		
	}

	public void setSkippedLogin(boolean aSkipped) {
		mProvCtrl.setSkippedLogin(aSkipped);
	}
	
	/**
	 * Logs the call, then asks every observer to show the regevent dialog.
	 */
	public void showRegeventDialog(){
		Log.d(ProvisioningUiCtrl.class.getSimpleName(), "called ProvisioningUiCtrl::showRegeventDialog()");
		this.fireOnshowRegeventDialog();
	}
}
