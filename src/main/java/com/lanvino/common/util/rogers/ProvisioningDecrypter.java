/*
 * Turns a provisioning response into XML text. Responses that already begin like XML pass through;
 * anything else is treated as Base64 AES ciphertext. The key is the first 16 bytes of
 * LicenseUtil.digestMessage applied to rasid joined with a fixed suffix. Any exception during
 * decryption is logged and gives an empty string instead of being thrown.
 */
package com.lanvino.common.util.rogers;

import android.util.Base64;

import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ProvisioningDecrypter {

    public static String decrypt(String payload, String rasid)
    {
        String decryptedXML = payload;

        if (isEncrypted(decryptedXML)) {
            //generate keystring
            String keyString = rasid + "KEY_SALT_PLACEHOLDER";

            //decrypt payload
            try {
                //generate digest of keystring
                byte[] digest = LicenseUtil.digestMessage(keyString.getBytes());

                //generate encryption key
                byte[] secretKey = new byte[16];
                // Takes 16 bytes for a 128-bit AES key. A digest shorter than 16 bytes makes
                // arraycopy throw, which the catch turns into an empty result.
                System.arraycopy(digest, 0, secretKey, 0, 16);

                // Plain "AES" uses the provider's default mode and padding, so init is given no
                // IV.
                Cipher aesCipher = Cipher.getInstance("AES");

                SecretKeySpec keyspec = new SecretKeySpec(secretKey, "AES");

                aesCipher.init(Cipher.DECRYPT_MODE, keyspec);

                // DEFAULT flags let the decoder accept line breaks inside the Base64 text.
                byte[] decrypted = aesCipher.doFinal(Base64.decode(decryptedXML, Base64.DEFAULT));

                decryptedXML = new String(decrypted, "UTF-8");
            } catch (Exception e) {
                Log.e("RogersProvisioningDecrypter", "Exception decrypting provisioning response: ",e);
                decryptedXML = "";
            }
        }
        return decryptedXML;
    }

    /**
     * Detection is by prefix only. Anything not starting with "<cpc_mobile" or "<?xml version="
     * counts as encrypted, including XML with leading whitespace. A null payload throws
     * NullPointerException here.
     */
    private static boolean isEncrypted(String input)
    {
        boolean encrypted = true;
        if (input.startsWith("<cpc_mobile") || input.startsWith("<?xml version="))
        {
            encrypted = false;
        }
        return encrypted;
    }
}
