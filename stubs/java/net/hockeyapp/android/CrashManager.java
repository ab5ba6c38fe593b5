// Plain stand-in for the HockeyApp SDK (not served by any registry): crash reports are not sent, called members only.
package net.hockeyapp.android;

import android.content.Context;

import android.util.Log;

public final class CrashManager {

    private CrashManager() {
    }

    public static void register(Context context, String appIdentifier) {
        Log.d("CrashManager", "crash reporting is not available, app id " + appIdentifier);
    }
}
