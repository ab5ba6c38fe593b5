// Plain stand-in for Google Play services cast (not served by any registry): no cast devices here, called members only.
package com.google.android.gms.cast;

/**
 * Description of a launched receiver application.
 */
public final class ApplicationMetadata {

    private final String mName;

    ApplicationMetadata(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
