// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gd.service.activation;

/**
 * Credentials received from an activation delegate.
 */
public final class ActivationCredentials {
    public final String userId;
    public final String accessKey;
    public final String nonce;

    public ActivationCredentials(String userId, String accessKey, String nonce) {
        this.userId = userId;
        this.accessKey = accessKey;
        this.nonce = nonce;
    }
}
