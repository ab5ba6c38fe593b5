/*
 * Adapts the billing controller for UI code. Queries and commands (pending notification, support
 * check, purchase state, suppression, purchase) go to the billing controller's action interface,
 * and callbacks it raises are passed on to this object's own UI observers through notifyObserver.
 * The constructor starts in eIdle and attaches as a billing observer. onUiCtrlShutDown detaches
 * it, and onRCShuttingDown drops both controller references. Because the detach goes through
 * mBillingController, onUiCtrlShutDown has to run before onRCShuttingDown, or it dereferences
 * null.
 */
package com.lanvino.voip.uicontroller.billing;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.billing.BillingNotification;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

public class BillingUiCtrl
extends
SpecUICtrl<IBillingUiCtrlObserver, IBillingUiCtrlActions, IBillingUiCtrlActions.EBillingUiCtrlState>
implements
IBillingCtrlObserver,
IUIBaseType.Billing,
IBillingUiCtrlActions
{

	private IRealCtrlBase<IControllerObserver, IController>	mCtrl;
	/**
	 * Taken from the root controller in the constructor, and each forwarding method reaches the
	 * billing actions through its getEvents().
	 */
	private IRealCtrlBase<IBillingCtrlObserver, IBillingCtrlActions>	mBillingController;
			
	public BillingUiCtrl(IUIController uiController,
			IRealCtrlBase<IControllerObserver, IController> controller)
	{
		super();
		mState = EBillingUiCtrlState.eIdle; 
		mCtrl = controller;
		mBillingController = mCtrl.getEvents().getBillingCtrl();
		mBillingController.getObservable().attachObserver(this);
	}
	

	private void fireOnBillingNotificationPending()
	{
		// Wraps the callback in an action that notifyObserver runs against the registered UI
		// observers.
		notifyObserver(new INotificationAction<IBillingUiCtrlObserver>() {
			public void execute(IBillingUiCtrlObserver observer) {
				observer.onBillingNotificationPending();
			}
		});
	}
	
	private void fireOnItemPurchasedStateChange(final EBillingItem item, final boolean itemIsPurchased)
	{
		// item and itemIsPurchased are final so that the anonymous action can capture them for
		// later execution.
		notifyObserver(new INotificationAction<IBillingUiCtrlObserver>() {
			public void execute(IBillingUiCtrlObserver observer) {
				observer.onItemPurchasedStateChange(item, itemIsPurchased);
			}
		});
	}

	
	
	/*
	 * ************************
	 * Start of IBillingUiCtrl
	 * ************************
	 */
	@Override
	public BillingNotification getPendingNotification()
	{
		return mBillingController.getEvents().getPendingNotification();
	}

	/*
	 * ************************
	 * Start of UICtrl (IBillingUiCtrl) interfaces
	 * ************************
	 */

	@Override
	public IBillingUiCtrlActions getUICtrlEvents()
	{
		return this;
	}
	

	/*
	 * ************************
	 * Start of SpecUICtrl (IBillingUiCtrl) interfaces
	 * ************************
	 */




	@Override
	public void onUiCtrlShutDown()
	{
		// Uses mBillingController, so this must happen while onRCShuttingDown has not yet cleared
		// it.
		mBillingController.getObservable().detachObserver(this);
	}
	
	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> realCtrl)
	{
		mCtrl = null;
		mBillingController = null;
	}
	

	@Override
	public Boolean isBillingSupported() {
		return mBillingController.getEvents().isBillingSupported();
	}

	@Override
	public boolean isPurchased(EBillingItem feature) {
		return mBillingController.getEvents().isPurchased(feature);
	}

	@Override
	public void onBillingNotificationPending() {
		// Relayed unchanged and on the calling thread, so observers such as
		// BillingUiNotificationObserver switch to the main thread themselves.
		fireOnBillingNotificationPending();
	}

	@Override
	public void onItemPurchasedStateChange(EBillingItem item, boolean itemIsPurchased) {
		fireOnItemPurchasedStateChange(item, itemIsPurchased);
	}

	@Override
	public void supressNotifications(BillingNotification.EBillingNotificationType notificationType, boolean suppress) {
		mBillingController.getEvents().supressNotifications(notificationType, suppress);
	}

	@Override
	public void purchase(EBillingItem item, Context context) {
		mBillingController.getEvents().purchase(item, context);
	}

}
