/*
 * Connects the UI layer to the analytics controller. The constructor caches the controller's
 * action interface and registers this object as its observer, and collectAnalyticsData passes each
 * event to that cached interface. onRCShuttingDown detaches the observer and clears the cached
 * reference, so collectAnalyticsData has to be called before that shutdown.
 */
package com.lanvino.voip.uicontroller.analytics;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlActions;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

public class AnalyticsUICtrl
extends
SpecUICtrl<IAnalyticsUICtrlObserver, IAnalyticsUICtrlActions, IAnalyticsUICtrlActions.EAnalyticsUIState>
implements
IAnalyticsCtrlObserver,
IUIBaseType.AnalyticsInterface,
IAnalyticsUICtrlActions
{


	private IController mController;

	private IUIController mUIController;
	
	private IAnalyticsCtrlActions mAnalyticsController;

	public AnalyticsUICtrl(IController ctrl, IUIController uiController)
	{
		mController = ctrl;
		mUIController = uiController;
		
		// Fetched once and reused for every event, so collectAnalyticsData makes no lookup through
		// mController.
		mAnalyticsController = mController.getAnalyticsCtrl().getEvents();

		mController.getAnalyticsCtrl().getObservable().attachObserver(this);
	}

	@Override
	public void collectAnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents event) {
		
		// A direct pass-through; after onRCShuttingDown sets the field to null, this call throws
		// NullPointerException.
		mAnalyticsController.collectAnalyticsData(event);
		
	}
	
	@Override
	public IAnalyticsUICtrlActions getUICtrlEvents()
	{
		// The controller implements its own action interface, so UI code calls back into this same
		// object.
		return this;
	}

	@Override
	public void onUiCtrlShutDown()
	{

	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> realCtrl)
	{
		mController.getAnalyticsCtrl().getObservable().detachObserver(this);
		mAnalyticsController = null;
	}



}
