// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gt.icc;

import org.apache.http.util.ByteArrayBuffer;

public interface ServerAuthDelegationListener {
    /**
     * Appends the authentication key for the application to buffer; false refuses it.
     */
    boolean getAuthKey(String application, ByteArrayBuffer buffer);
}
