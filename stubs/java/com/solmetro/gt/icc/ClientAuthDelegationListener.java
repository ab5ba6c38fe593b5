// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gt.icc;

public interface ClientAuthDelegationListener {
    /**
     * The authentication key obtained from the delegate, or null when it failed.
     */
    void onAuthKeyReceived(byte[] authKey, String uri, boolean success);
}
