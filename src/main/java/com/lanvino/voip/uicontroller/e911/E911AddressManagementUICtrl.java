/*
 * Bridges the E911 address controller and the UI. Requests and web-view load results go down to
 * the controller, and address-update callbacks come back and are re-broadcast to this object's own
 * observers. The constructor caches the controller's events and registers as its observer.
 * onUiCtrlShutDown unregisters, and onRCShuttingDown drops both controller references, after which
 * the forwarding methods must not be called.
 */
package com.lanvino.voip.uicontroller.e911;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.e911.IE911AddressManagementCtrlEvents;
import com.lanvino.common.controller.e911.IE911AddressManagementCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

public class E911AddressManagementUICtrl extends
		SpecUICtrl<IE911AddressManagementUICtrlObserver, IE911AddressManagementUICtrlActions, IE911AddressManagementUICtrlActions.E911AddressManagementUiState>
		implements IE911AddressManagementCtrlObserver, IUIBaseType.E911AddressManagement, IE911AddressManagementUICtrlActions
{
	private IController mCtrl;
	private IUIController mUICtrl;
	private IE911AddressManagementCtrlEvents mE911AddressManagementController;

	public E911AddressManagementUICtrl(IController iCtrl, IUIController iUICtrl)
	{
		mCtrl = iCtrl;
		mUICtrl = iUICtrl;
		mE911AddressManagementController = mCtrl.getE911AddressCtrl().getEvents();
		// This registration keeps onE911AddressUpdated arriving until onUiCtrlShutDown detaches
		// it.
		mCtrl.getE911AddressCtrl().getObservable().attachObserver(this);
	}

	@Override
	public IE911AddressManagementUICtrlActions getUICtrlEvents()
	{
		return this;
	}

	@Override
	public void onUiCtrlShutDown()
	{
		// The check is false once onRCShuttingDown has cleared mCtrl; the detach is then skipped
		// because no controller reference is left to detach from.
		if (mCtrl != null)
		{
			mCtrl.getE911AddressCtrl().getObservable().detachObserver(this);
		}
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> iRC)
	{
		mCtrl = null;
		mE911AddressManagementController = null;
	}

	@Override
	public String getFormattedE911Address()
	{
		return mE911AddressManagementController.getFormattedE911Address();
	}

	@Override
	public void requestE911Address()
	{
		mE911AddressManagementController.requestE911Address();
	}

	@Override
	public void webViewFinishedLoading(String pageTitle, String url)
	{
		Log.d("E911UICtrl", "Page Title is: " + url);
		mE911AddressManagementController.webViewFinishedLoading(pageTitle, url);
	}

	@Override
	public void onE911AddressUpdated()
	{
		fireOnE911AddressUpdated();
	}
	
	/**
	 * The callback is wrapped in a notification action so that the base class's notifyObserver can
	 * deliver it to the attached UI observers.
	 */
	protected void fireOnE911AddressUpdated()
	{
		notifyObserver(new INotificationAction<IE911AddressManagementUICtrlObserver>()
		{
			@Override
			public void execute(IE911AddressManagementUICtrlObserver aObserver)
			{
				aObserver.onE911AddressUpdated();
			}
		});
	}
}
