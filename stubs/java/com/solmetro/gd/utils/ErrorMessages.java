// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gd.utils;

/**
 * The text shown for an error code of the library's service.
 */
public final class ErrorMessages {

    private ErrorMessages() {
    }

    public static String forCode(int code) {
        return Localizer.localize("The request failed") + " (" + code + ").";
    }
}
