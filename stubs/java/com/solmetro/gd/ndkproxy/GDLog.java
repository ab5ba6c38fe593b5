// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gd.ndkproxy;

import android.util.Log;

/**
 * The library's log; levels 12 to 16 run from error to debug.
 */
public final class GDLog {

    private static final String TAG = "GD";

    private GDLog() {
    }

    public static void log(int level, String message) {
        if (level <= 12) {
            Log.e(TAG, message);
        } else if (level == 13) {
            Log.w(TAG, message);
        } else if (level == 14) {
            Log.i(TAG, message);
        } else {
            Log.d(TAG, message);
        }
    }
}
