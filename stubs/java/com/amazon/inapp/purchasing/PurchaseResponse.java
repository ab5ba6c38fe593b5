// Stand-in for Amazon in-app purchasing (not served by any registry): answers unpaid, called members only.
package com.amazon.inapp.purchasing;

public final class PurchaseResponse {

    public enum PurchaseRequestStatus {
        SUCCESSFUL,
        ALREADY_ENTITLED,
        INVALID_SKU,
        FAILED
    }

    private final String mRequestId;
    private final String mUserId;
    private final PurchaseRequestStatus mStatus;
    private final Receipt mReceipt;

    PurchaseResponse(String requestId, String userId, PurchaseRequestStatus status, Receipt receipt) {
        mRequestId = requestId;
        mUserId = userId;
        mStatus = status;
        mReceipt = receipt;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public String getUserId() {
        return mUserId;
    }

    public PurchaseRequestStatus getPurchaseRequestStatus() {
        return mStatus;
    }

    /**
     * Null unless the purchase succeeded.
     */
    public Receipt getReceipt() {
        return mReceipt;
    }
}
