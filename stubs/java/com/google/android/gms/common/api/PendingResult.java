// Plain stand-in for Google Play services (not served by any registry): no Play services here, called members only.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * A result still to come; the callback is called on the main thread once it is there.
 */
public final class PendingResult<R extends Result> {

    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public void setResultCallback(final ResultCallback<R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(mResult);
            }
        });
    }
}
