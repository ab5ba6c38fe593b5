// Plain stand-in for Google Play services (not served by any registry): no Play services here, called members only.
package com.google.android.gms.common.api;

/**
 * Status code of an API call; 0 is success.
 */
public final class Status implements Result {

    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public boolean isSuccess() {
        return mStatusCode == 0;
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
