// Plain stand-in for the Facebook SDK 3 (not served by any registry): no Facebook sign-in here, called members only.
package com.facebook;

/**
 * Whether login goes through the Facebook application (single sign-on) or a web dialog.
 */
public enum SessionLoginBehavior {
    SSO_ONLY,
    SUPPRESS_SSO
}
