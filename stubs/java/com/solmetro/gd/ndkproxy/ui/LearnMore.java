// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gd.ndkproxy.ui;

/**
 * The library's "learn more" help screens.
 */
public final class LearnMore {

    public enum Screen {
        LEARN_MORE_PROVISION_VIEW,
        LEARN_MORE_UNLOCK_VIEW,
        LEARN_MORE_ACTIVATION_DELEGATION_VIEW
    }

    private LearnMore() {
    }
}
