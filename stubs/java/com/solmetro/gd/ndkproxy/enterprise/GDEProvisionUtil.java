// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gd.ndkproxy.enterprise;

/**
 * Checks of provisioning input.
 */
public final class GDEProvisionUtil {

    private GDEProvisionUtil() {
    }

    /**
     * A PIN (access key) is 15 letters or digits.
     */
    public static boolean pinChecksumOk(String pin) {
        if (pin == null || pin.length() != 15) {
            return false;
        }
        for (int i = 0; i < pin.length(); i++) {
            if (!Character.isLetterOrDigit(pin.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
