// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gd.utils;

import android.os.Message;

/**
 * Builds the messages sent to the library's service: a code and its argument.
 */
public final class MessageFactory {

    private MessageFactory() {
    }

    public static Message create(int what, Object argument) {
        return Message.obtain(null, what, argument);
    }
}
