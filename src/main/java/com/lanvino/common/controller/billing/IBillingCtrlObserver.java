package com.lanvino.common.controller.billing;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IBillingCtrlObserver extends IRealCtrlObserver {

    void onItemPurchasedStateChange(EBillingItem item, boolean isPurchased);

    /**
     * A notification was queued; fetch it with IBillingCtrlActions.getPendingNotification.
     */
    void onBillingNotificationPending();
}
