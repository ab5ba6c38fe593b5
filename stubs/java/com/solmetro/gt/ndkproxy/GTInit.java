// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gt.ndkproxy;

/**
 * Whether inter-container communication is on; there is no container here.
 */
public final class GTInit {

    private GTInit() {
    }

    public static boolean isIccEnabled() {
        return false;
    }
}
