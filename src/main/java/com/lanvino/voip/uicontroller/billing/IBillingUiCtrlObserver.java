package com.lanvino.voip.uicontroller.billing;

import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Hears billing notifications and purchase state changes of billing items.
 */
public interface IBillingUiCtrlObserver extends IUICtrlObserver {

	void onBillingNotificationPending();

	void onItemPurchasedStateChange(EBillingItem aItem, boolean aPurchased);
}
