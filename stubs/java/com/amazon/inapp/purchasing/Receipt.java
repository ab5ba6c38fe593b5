// Stand-in for Amazon in-app purchasing (not served by any registry): answers unpaid, called members only.
package com.amazon.inapp.purchasing;

/**
 * Proof of one purchase. The stand-in store sells nothing, so it never hands one out.
 */
public final class Receipt {

    private final String mSku;
    private final String mItemType;
    private final String mPurchaseToken;

    Receipt(String sku, String itemType, String purchaseToken) {
        mSku = sku;
        mItemType = itemType;
        mPurchaseToken = purchaseToken;
    }

    public String getSku() {
        return mSku;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }
}
