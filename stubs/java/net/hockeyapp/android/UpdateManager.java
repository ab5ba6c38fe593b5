// Plain stand-in for the HockeyApp SDK (not served by any registry): no update checks, called members only.
package net.hockeyapp.android;

import android.app.Activity;

import android.util.Log;

public final class UpdateManager {

    private UpdateManager() {
    }

    public static void register(Activity activity, String appIdentifier) {
        Log.d("UpdateManager", "update checks are not available, app id " + appIdentifier);
    }
}
