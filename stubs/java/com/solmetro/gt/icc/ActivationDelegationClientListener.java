// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gt.icc;

/**
 * Told the answer of an activation request sent to another application.
 */
public interface ActivationDelegationClientListener {
    void onActivationResponse(int code, String provisionId, String pin, String uri, boolean success);
}
