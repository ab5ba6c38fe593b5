// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gd.ndkproxy.ui;

import com.solmetro.gd.ndkproxy.GDLog;

/**
 * Opens the library's own screens. The stand-in has none of them, so it only logs the request.
 */
public final class GDLibraryUI {

    private static GDLibraryUI sInstance;

    private GDLibraryUI() {
    }

    public static synchronized GDLibraryUI getInstance() {
        if (sInstance == null) {
            sInstance = new GDLibraryUI();
        }
        return sInstance;
    }

    public void openLearnMoreScreen(LearnMore.Screen screen) {
        GDLog.log(14, "GDLibraryUI: learn more screen " + screen + " is not available\n");
    }

    public void openProvisionUI(boolean accessKeyMode) {
        GDLog.log(14, "GDLibraryUI: provisioning screen (access key " + accessKeyMode + ") is not available\n");
    }
}
