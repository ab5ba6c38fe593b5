// Stand-in for the market licensing library (not served by any registry): called members only.
package com.android.vending.licensing;

/**
 * Result of LicenseChecker.checkAccess.
 */
public interface LicenseCheckerCallback {

    /**
     * Errors of the check itself, as opposed to a refusal.
     */
    enum ApplicationErrorCode {
        INVALID_PACKAGE_NAME,
        NON_MATCHING_UID,
        NOT_MARKET_MANAGED,
        CHECK_IN_PROGRESS,
        INVALID_PUBLIC_KEY,
        MISSING_PERMISSION
    }

    void allow();

    void dontAllow();

    void applicationError(ApplicationErrorCode errorCode);
}
