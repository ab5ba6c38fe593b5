// Plain stand-in for Google Play services cast (not served by any registry): no cast devices here, called members only.
package com.google.android.gms.cast;

/**
 * Media route control categories for cast receiver applications.
 */
public final class CastMediaControlIntent {

    private CastMediaControlIntent() {
    }

    public static String categoryForCast(String applicationId) {
        return "com.google.android.gms.cast.CATEGORY_CAST/" + applicationId;
    }
}
