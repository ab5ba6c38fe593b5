// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gt.icc;

public interface IccManagerStateListener {
    void onStateUpdate(IccManagerState state);
}
