/*
 * Turns the build's billing string from Utils into an EBillingType once and caches it in a static
 * field for later calls.
 */
package com.lanvino.common.controller.billing;

import com.lanvino.common.util.Utils;

public class BillingUtils {

    private static EBillingType mBillingType = null;

    public static EBillingType getBillingType() {
        if (mBillingType == null) {
            String billingStr = Utils.getBillingType();
            // Any string other than google or amazon, unknown ones included, falls back to None.
            if (billingStr.equals("none"))
                mBillingType = EBillingType.None;
            else if (billingStr.equals("google"))
                mBillingType = EBillingType.Google;
            else if (billingStr.equals("amazon"))
                mBillingType = EBillingType.Amazon;
            else
                mBillingType = EBillingType.None;
        }

        return mBillingType;
    }

    public static boolean isBillingAvailable() {

        // Reads only the cache, so it reports false until getBillingType has been called once.
        if (mBillingType == null || mBillingType == EBillingType.None)
            return false;
        else
            return true;
    }

}
