// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gt.ndkproxy.icc;

import com.solmetro.gt.icc.IccManagerState;
import com.solmetro.gt.icc.IccManagerStateListener;

/**
 * Tells one state listener the new state, on the manager service's thread.
 */
final class StateUpdateTask implements Runnable {

    private final IccManagerStateListener mListener;
    private final IccManagerState mState;

    StateUpdateTask(IccManagerStateListener listener, IccManagerState state) {
        mListener = listener;
        mState = state;
    }

    @Override
    public void run() {
        mListener.onStateUpdate(mState);
    }
}
