// Stand-in for the market licensing library (not served by any registry): called members only.
package com.android.vending.licensing;

/**
 * Hides the values a policy stores from other applications.
 */
public interface Obfuscator {
}
