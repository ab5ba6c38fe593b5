// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gd.utils;

/**
 * Texts of the library's screens; only the built-in English texts exist here.
 */
public final class Localizer {

    private Localizer() {
    }

    public static String localize(String text) {
        return text;
    }
}
