// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gd.utils;

public final class LocalizedText {

    private LocalizedText() {
    }

    public static String get(String text) {
        return Localizer.localize(text);
    }
}
