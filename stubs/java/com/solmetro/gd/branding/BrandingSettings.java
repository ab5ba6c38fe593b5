// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gd.branding;

/**
 * Branding of the library's screens; no accent color is configured here.
 */
public final class BrandingSettings {

    private static BrandingSettings sInstance;

    private Integer mAccentColor;

    private BrandingSettings() {
    }

    public static synchronized BrandingSettings getInstance() {
        if (sInstance == null) {
            sInstance = new BrandingSettings();
        }
        return sInstance;
    }

    public boolean hasAccentColor() {
        return mAccentColor != null;
    }

    public Integer getAccentColor() {
        return mAccentColor;
    }
}
