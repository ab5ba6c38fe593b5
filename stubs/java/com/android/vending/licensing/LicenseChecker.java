// Stand-in for the market licensing library (not served by any registry): this checker always refuses.
package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Checks the application's license with the market. No market is reachable here, so every check
 * is answered, on the main thread, with a not-licensed response given to the policy and a refusal
 * given to the callback.
 */
public class LicenseChecker {

    private final Policy mPolicy;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        mPolicy = policy;
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mPolicy.processServerResponse(Policy.LicenseResponse.NOT_LICENSED, new ResponseData());
                callback.dontAllow();
            }
        });
    }

    public synchronized void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
