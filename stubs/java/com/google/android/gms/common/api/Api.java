// Plain stand-in for Google Play services (not served by any registry): no Play services here, called members only.
package com.google.android.gms.common.api;

/**
 * An API that a GoogleApiClient can be built with.
 */
public final class Api<O> {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
