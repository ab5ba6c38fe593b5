// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gd.service.provision;

/**
 * A request to provision the application with an email address and PIN.
 */
public final class ProvisionRequest {
    public final String email;
    public final String pin;

    public ProvisionRequest(String email, String pin) {
        this.email = email;
        this.pin = pin;
    }
}
