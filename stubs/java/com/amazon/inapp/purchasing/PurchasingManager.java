// Stand-in for Amazon in-app purchasing (not served by any registry): answers unpaid, called members only.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Sends requests to the store and answers each on the main thread through the registered
 * observer. There is no store here: the user is a local one, no item is available, the purchase
 * history is empty and every purchase fails, so nothing is ever paid for.
 */
public final class PurchasingManager {

    private static final String LOCAL_USER_ID = "local-user";
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static BasePurchasingObserver sObserver;

    private PurchasingManager() {
    }

    public static void registerObserver(final BasePurchasingObserver observer) {
        sObserver = observer;
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                observer.onSdkAvailable(true);
            }
        });
    }

    public static String initiateGetUserIdRequest() {
        final String requestId = newRequestId();
        answer(new Answer() {
            @Override
            public void to(BasePurchasingObserver observer) {
                observer.onGetUserIdResponse(new GetUserIdResponse(requestId,
                        GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, LOCAL_USER_ID));
            }
        });
        return requestId;
    }

    public static String initiateItemDataRequest(Set<String> skus) {
        final Set<String> unavailable = Collections.unmodifiableSet(new HashSet<String>(skus));
        answer(new Answer() {
            @Override
            public void to(BasePurchasingObserver observer) {
                observer.onItemDataResponse(new ItemDataResponse(unavailable.isEmpty()
                        ? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
                        : ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS, unavailable));
            }
        });
        return newRequestId();
    }

    public static String initiatePurchaseUpdatesRequest(final Offset offset) {
        answer(new Answer() {
            @Override
            public void to(BasePurchasingObserver observer) {
                observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(LOCAL_USER_ID,
                        PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
                        Collections.<Receipt>emptySet(), Collections.<String>emptySet(), offset, false));
            }
        });
        return newRequestId();
    }

    public static String initiatePurchaseRequest(String sku) {
        final String requestId = newRequestId();
        answer(new Answer() {
            @Override
            public void to(BasePurchasingObserver observer) {
                observer.onPurchaseResponse(new PurchaseResponse(requestId, LOCAL_USER_ID,
                        PurchaseResponse.PurchaseRequestStatus.FAILED, null));
            }
        });
        return requestId;
    }

    private interface Answer {
        void to(BasePurchasingObserver observer);
    }

    private static void answer(final Answer answer) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (sObserver != null) {
                    answer.to(sObserver);
                }
            }
        });
    }

    private static String newRequestId() {
        return UUID.randomUUID().toString();
    }
}
