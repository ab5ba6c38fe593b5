// Stand-in for Amazon in-app purchasing (not served by any registry): answers unpaid, called members only.
package com.amazon.inapp.purchasing;

import java.util.Set;

public final class ItemDataResponse {

    public enum ItemDataRequestStatus {
        SUCCESSFUL,
        SUCCESSFUL_WITH_UNAVAILABLE_SKUS,
        FAILED
    }

    private final ItemDataRequestStatus mStatus;
    private final Set<String> mUnavailableSkus;

    ItemDataResponse(ItemDataRequestStatus status, Set<String> unavailableSkus) {
        mStatus = status;
        mUnavailableSkus = unavailableSkus;
    }

    public ItemDataRequestStatus getItemDataRequestStatus() {
        return mStatus;
    }

    public Set<String> getUnavailableSkus() {
        return mUnavailableSkus;
    }
}
