package com.lanvino.common.controller.billing;

/**
 * Results reported by a billing implementation to BillingCtrl.
 */
public interface IBillingImplListener {

    void onBillingSupportedResult(boolean isSupported);

    void onItemPurchasedStateChange(EBillingItem item, boolean isPurchased);

    /**
     * Every item is to be reported as not purchased, e.g. when another store user logs in.
     */
    void onResetAllItemsPurchasedState();

    void onBillingNotification(BillingNotification notification);
}
