/*
 * Connects the call management controller to the UI layer. UI calls such as getItem,
 * requestActiveRule and hasActiveRule are forwarded to the controller's events object, and
 * callbacks from the controller are passed on to UI observers through notifyObserver. The
 * constructor registers with the call management controller. It also registers with the
 * provisioning UI controller, but only when the FeatureProvisioning setting is on.
 * onRCShuttingDown undoes both registrations and nulls the events reference, so the forwarding
 * methods may only be used before that point. The class also holds the CallManagementItem the UI
 * has selected, and it notes a logout so that the blocked-number web view can be refreshed on the
 * next login.
 */
package com.lanvino.voip.uicontroller.callmanagement;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.callmanagement.CallManagementItem;
import com.lanvino.common.controller.callmanagement.ICallManagementCtrlEvents;
import com.lanvino.common.controller.callmanagement.ICallManagementCtrlObserver;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlObserverCallMgmt;

import java.util.Iterator;

public class CallManagementUICtrl extends SpecUICtrl<ICallManagementUICtrlObserver, ICallManagementUICtrlActions, ICallManagementUICtrlActions.ECallManagementUIState> implements ICallManagementCtrlObserver, IUIBaseType.CallManagementinterface, ICallManagementUICtrlActions, IProvisioningUiCtrlObserverCallMgmt {

	private IController mCtrl;
	private IUIController mUiCtrl;
	private ICallManagementCtrlEvents mCallManagementController;
	private CallManagementItem mCallManagementItem;
	/**
	 * Set by a LoggedOut event and cleared once the refresh has run after the next LoggedIn event.
	 */
	private boolean mWebviewRefreshRequired = false;
	
	public CallManagementUICtrl(final IController aCtrl, final IUIController aUIController) {
		mCtrl = aCtrl;
		mUiCtrl = aUIController;
		// This events object serves every forwarding method below, and it stays valid until
		// onRCShuttingDown clears it.
		mCallManagementController = mCtrl.getCallManagementCtrl().getEvents();
		mCtrl.getCallManagementCtrl().getObservable().attachObserver(this);
		// Provisioning login state changes reach this class only through this registration, which
		// happens only when the feature setting is on.
		if (mUiCtrl.getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureProvisioning)) {
			mUiCtrl.getProvisioningUICBase().getObservable().attachObserver(this);
		}
	}

	@Override
	public ICallManagementUICtrlActions getUICtrlEvents() {
		return this;
	}

	@Override
	public void onProvisioningError(ProvisioningError anError) {
				
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aCtrl) {
		// detach observable
		mCtrl.getCallManagementCtrl().getObservable().detachObserver(this);
		mCallManagementController = null;
		if (mUiCtrl.getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureProvisioning)) {
			mUiCtrl.getProvisioningUICBase().getObservable().detachObserver(this);
		}

	}

	@Override
	public void onUiCtrlShutDown() {
				
	}

	@Override
	public void webViewFinishedLoading(String aURL, String aTitle) {
		Log.d("CallManagementUICtrl", "Page Title is: " + aTitle);
		mCallManagementController.webViewFinishedLoading(aURL, aTitle);
	}
	
	@Override
	public CallManagementItem getItem(String aName) {
		CallManagementItem item = null;
		Iterator<CallManagementItem> iterator = mCallManagementController.getItems().iterator();
		while (iterator.hasNext()) {
			CallManagementItem ci = iterator.next();
			if (ci.getName().equalsIgnoreCase(aName)) return ci;
			
			if (ci.hasSubItems()) {
				Iterator<CallManagementItem> subIt = ci.getSubItems().iterator();
				while (subIt.hasNext()) {
					CallManagementItem sci = subIt.next();
					if (sci.getName().equalsIgnoreCase(aName)) {
						item = sci;
						// This break leaves only the sub-item loop, so the remaining top-level
						// items are still checked.
						break;
					}
				}
			}
		}
		return item;
	}

	@Override
	public void requestActiveRule() {
		mCallManagementController.requestActiveRule();		
	}

	@Override
	public void onActiveRuleUpdated(boolean aFromTitleHash) {
		fireOnActiveRuleUpdated(aFromTitleHash);
	}

	/**
	 * Passes the controller's flag to every UI observer unchanged.
	 */
	protected void fireOnActiveRuleUpdated(final boolean aFromTitleHash){
		notifyObserver(new INotificationAction<ICallManagementUICtrlObserver>(){
			@Override
			public void execute(ICallManagementUICtrlObserver aObs) {
				aObs.onActiveRuleUpdated(aFromTitleHash);
			}
		});
	}

	@Override
	public void onRefreshWebView(final CallManagementItem aCi) {
		// Relays the controller's request to reload a web view for the given item to every UI
		// observer.
		notifyObserver(new INotificationAction<ICallManagementUICtrlObserver>(){
			@Override
			public void execute(ICallManagementUICtrlObserver aObs) {
				aObs.onRefreshWebview(aCi);
			}
		});
	}
	
	@Override
	public boolean hasActiveRule() {
		return mCallManagementController.hasActiveRule();
	}
	
	@Override
	public CallManagementItem getCallManagementItem() {
		return mCallManagementItem;
	}

	@Override
	public void setCallManagementItem(CallManagementItem aCallManagementItem) {
		mCallManagementItem = aCallManagementItem;
	}

	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState aState) {
		// A LoggedIn event refreshes the view only after a LoggedOut has been seen, so the first
		// login does nothing. Other states leave the flag untouched.
		if (aState == EProvisioningLoginState.LoggedIn) {
			if (mWebviewRefreshRequired) {
				mCallManagementController.refreshBlockedNumberWebView();
				// Cleared after refreshing, so each logout leads to at most one refresh.
				mWebviewRefreshRequired = false;
			}
		} else if (aState == EProvisioningLoginState.LoggedOut) {
			mWebviewRefreshRequired = true;
		}
	}

	@Override
	public void showRegeventDialog() {
		// nothing to implement
		
	}

}
