// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gt.icc;

/**
 * Told of an activation request from another application.
 */
public interface ActivationDelegationServerListener {
    void onReceiveActivationRequest(String application, String appId, String appName, String appVersion, String packageName, String nonce);
}
