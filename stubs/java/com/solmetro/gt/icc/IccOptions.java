// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gt.icc;

public final class IccOptions {

    /**
     * Which side of an exchange is to be in the foreground.
     */
    public enum ForegroundPreference {
        NoForegroundPreference,
        PreferPeerInForeground,
        PreferMeInForeground
    }

    private IccOptions() {
    }
}
