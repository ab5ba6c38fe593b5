// Stand-in for the market licensing library (not served by any registry): called members only.
package com.android.vending.licensing;

/**
 * Decides from the license responses received whether the application may run.
 */
public interface Policy {

    /**
     * The license check's answers.
     */
    enum LicenseResponse {
        NOT_LICENSED
    }

    boolean allowAccess();

    void processServerResponse(LicenseResponse response, ResponseData rawData);
}
