// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gt.ndkproxy.util;

import android.util.Log;

/**
 * The library's log; levels 12 to 16 run from error to debug.
 */
public final class GTLog {

    private GTLog() {
    }

    public static void log(int level, String tag, String message) {
        if (level <= 12) {
            Log.e(tag, message);
        } else if (level == 13) {
            Log.w(tag, message);
        } else if (level == 14) {
            Log.i(tag, message);
        } else {
            Log.d(tag, message);
        }
    }
}
