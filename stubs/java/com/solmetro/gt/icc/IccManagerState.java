// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gt.icc;

/**
 * State of the inter-container communication: 0 idle, 1 waiting, 2 receiving, 3 sending, 5 in
 * the foreground.
 */
public final class IccManagerState {

    private volatile int mValue;

    public void setValue(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
