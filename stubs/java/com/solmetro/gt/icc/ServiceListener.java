// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gt.icc;

import org.apache.http.util.ByteArrayBuffer;

public interface ServiceListener {
    /**
     * Appends the server certificate for the service to certificate and sets the enterprise user;
     * false when the service cannot be offered.
     */
    boolean getServerCertificate(String uri, ByteArrayBuffer certificate, ByteArrayBuffer chain, IntegerHolder enterpriseUser);
}
