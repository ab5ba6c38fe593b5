package com.lanvino.common.controller.billing;

import android.content.Context;

import com.lanvino.common.controller.billing.BillingNotification.EBillingNotificationType;

/**
 * Billing controller actions: purchase state of the items, purchases and pending notifications.
 */
public interface IBillingCtrlActions {

    boolean isPurchased(EBillingItem item);

    /**
     * Null while the billing implementation has not yet reported whether billing is supported.
     */
    Boolean isBillingSupported();

    /**
     * Oldest pending notification, removed from the queue; null when none is pending.
     */
    BillingNotification getPendingNotification();

    void purchase(EBillingItem item, Context context);

    void supressNotifications(EBillingNotificationType type, boolean isSuppressed);
}
