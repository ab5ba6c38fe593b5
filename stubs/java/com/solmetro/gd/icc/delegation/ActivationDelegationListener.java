// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gd.icc.delegation;

public interface ActivationDelegationListener {
    void onActivationDelegationResponse(int resultCode, String userId, String accessKey, boolean success);
}
