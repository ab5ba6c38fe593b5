// Stand-in for Amazon in-app purchasing (not served by any registry): answers unpaid, called members only.
package com.amazon.inapp.purchasing;

import android.content.Context;

/**
 * Receives the answers of PurchasingManager's requests on the main thread.
 */
public abstract class BasePurchasingObserver {

    public BasePurchasingObserver(Context context) {
    }

    public void onSdkAvailable(boolean isSandboxMode) {
    }

    public void onGetUserIdResponse(GetUserIdResponse response) {
    }

    public void onItemDataResponse(ItemDataResponse response) {
    }

    public void onPurchaseResponse(PurchaseResponse response) {
    }

    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
    }
}
