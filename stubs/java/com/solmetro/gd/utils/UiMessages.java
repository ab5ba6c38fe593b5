// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gd.utils;

import android.os.Message;

/**
 * Builds the messages that the library's screens send.
 */
public final class UiMessages {

    private UiMessages() {
    }

    public static Message create(int what) {
        return Message.obtain(null, what);
    }

    public static Message create(int what, Object argument) {
        return Message.obtain(null, what, argument);
    }
}
