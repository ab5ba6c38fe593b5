// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gt.icc.impl;

import android.content.ComponentName;
import android.content.Intent;

/**
 * Tracks an exchange with another application: waiting for its answer, then finished.
 */
public class IccStateHandler {

    private boolean mWaiting;
    private boolean mFinished = true;

    public boolean isWaiting() {
        return mWaiting;
    }

    public boolean hasFinished() {
        return mFinished;
    }

    public void startWaiting() {
        mWaiting = true;
        mFinished = false;
    }

    /**
     * An intent from the other application ends the wait.
     */
    public void forwardIntent(Intent intent, ComponentName caller) {
        mWaiting = false;
        mFinished = true;
    }
}
