// Plain stand-in for the Facebook SDK 3 (not served by any registry): no Facebook sign-in here, called members only.
package com.facebook;

/**
 * Who sees what the application publishes.
 */
public enum SessionDefaultAudience {
    FRIENDS
}
