// Stand-in for Amazon in-app purchasing (not served by any registry): answers unpaid, called members only.
package com.amazon.inapp.purchasing;

/**
 * Position in a user's purchase history from which updates are requested.
 */
public final class Offset {

    public static final Offset BEGINNING = new Offset("BEGINNING");

    private final String mValue;

    private Offset(String value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
