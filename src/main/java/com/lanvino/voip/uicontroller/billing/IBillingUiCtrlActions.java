package com.lanvino.voip.uicontroller.billing;

import android.content.Context;

import com.lanvino.common.controller.billing.BillingNotification;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * UI-side billing actions: purchases, purchase state and billing notifications.
 */
public interface IBillingUiCtrlActions extends IUICtrlEvents {

	enum EBillingUiCtrlState implements IUIStateEnum {
		eIdle
	}

	BillingNotification getPendingNotification();

	Boolean isBillingSupported();

	boolean isPurchased(EBillingItem feature);

	void supressNotifications(BillingNotification.EBillingNotificationType notificationType, boolean suppress);

	void purchase(EBillingItem item, Context context);
}
