// Stand-in for the market licensing library (not served by any registry): called members only.
package com.android.vending.licensing;

/**
 * Obfuscator keyed by a salt, the package name and the device id.
 */
public class AESObfuscator implements Obfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
