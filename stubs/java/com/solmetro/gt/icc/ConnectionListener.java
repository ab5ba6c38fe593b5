// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gt.icc;

import org.apache.http.util.ByteArrayBuffer;

public interface ConnectionListener {
    void onConnectionError(String uri, int code, String message, String requestId);

    /**
     * Appends the client certificate used towards the application to certificate.
     */
    boolean getClientCertificate(String application, ByteArrayBuffer certificate, ByteArrayBuffer chain, IntegerHolder enterpriseUser);
}
