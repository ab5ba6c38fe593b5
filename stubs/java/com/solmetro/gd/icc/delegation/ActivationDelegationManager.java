// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gd.icc.delegation;

import android.content.Context;

/**
 * Asks another application to activate this one; the answer goes to the listener. No other
 * application can be asked here.
 */
public final class ActivationDelegationManager {

    private static ActivationDelegationManager sInstance;

    private ActivationDelegationListener mListener;

    private ActivationDelegationManager() {
    }

    public static synchronized ActivationDelegationManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ActivationDelegationManager();
        }
        return sInstance;
    }

    public void setListener(ActivationDelegationListener listener) {
        mListener = listener;
    }
}
