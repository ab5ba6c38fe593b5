/*
 * Hashes messages with SHA-1, renders bytes as uppercase hexadecimal, and picks the app's base
 * license type from a resource string. digestMessageAndEncode chains the first two steps, turning
 * the 20-byte digest into 40 hex characters.
 */
package com.lanvino.common.controller.license;

import com.lanvino.common.util.Utils;

import java.security.MessageDigest;

public class LicenseUtil {

    //For Base 16 (HEX) codec
    private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    /**
     * Any failure, such as the algorithm being unavailable or a null message, is rethrown
     * unchecked with only the original message kept.
     */
    public static byte[] digestMessage(byte[] message) {
        byte[] digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(message, 0, message.length);
            digest = md.digest();
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
        return digest;
    }

    public static String digestMessageAndEncode(String message) {
        // getBytes uses the platform default charset, so non-ASCII text can hash differently on
        // platforms configured differently.
        byte[] dig = digestMessage(message.getBytes());
        return encodeBase16(dig);
    }

    public static String encodeBase16(byte[] binaryData) {
        char[] embedText = new char[2 * binaryData.length];
        for (int i = 0; i < binaryData.length; i++) {
            // Each byte becomes two characters, high nibble first, and the masks keep negative
            // bytes in range: byte 0xA7 (-89) gives 0xA0>>>4 = 10 -> 'A' and 0x07 -> '7', so "A7".
            // An empty array gives an empty string.
            embedText[2 * i] = HEX_CHARS[(binaryData[i] & 0xF0) >>> 4];
            embedText[2 * i + 1] = HEX_CHARS[binaryData[i] & 0x0F];
        }
        return new String(embedText);
    }
    
    public static EBaseLicenseType getAppBaseLicenseType() {
        String tCommLogDateFormat = Utils.getResourceString("commLogDateFormat");
        // Only the character at index 4 decides: "yyyy-MM-dd" selects eAndroidMarket, a space
        // selects eTrial, '/' selects the third type, and anything else selects eFree. A format
        // shorter than five characters throws StringIndexOutOfBoundsException.
        char sample4 = tCommLogDateFormat.charAt(4);
        if (sample4 == ' ') {
            return EBaseLicenseType.eTrial;
        } else if (sample4 == '-') {
            return EBaseLicenseType.eAndroidMarket;
        } else if (sample4 == '/') {
            return EBaseLicenseType.eCounterpath;
        }
        return EBaseLicenseType.eFree;
    }

}
