package com.lanvino.common.controller.billing;

import android.content.Context;

import com.lanvino.common.controller.settings.ISettingsCtrlActions;

/**
 * One billing service (Google, Amazon or none) as driven by BillingCtrl.
 */
public interface IBillingImpl {

    void create(Context context, ISettingsCtrlActions settings, IBillingImplListener listener);

    void destroy();

    /**
     * Starts the purchase flow of the item on the given activity context.
     */
    void purchase(EBillingItem item, Context context);
}
