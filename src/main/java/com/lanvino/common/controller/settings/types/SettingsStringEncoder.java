package com.lanvino.common.controller.settings.types;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of stored strings (SettingEncryptedString, the "_secure" raw resources) and the
 * escaping of separators inside serialized values.
 *
 * Encryption is AES/CBC/PKCS5Padding with a random IV written in front of the cipher text; text is
 * carried as Base64. Two keys exist: the old one, used by settings written before settings
 * revision 4, and the new one, used by default.
 */
public final class SettingsStringEncoder {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	private static final byte[] OLD_KEY = deriveKey("settings-store/1");
	private static final byte[] NEW_KEY = deriveKey("settings-store/4");

	private static byte[] sKey = NEW_KEY;
	private static final SecureRandom sRandom = new SecureRandom();

	private SettingsStringEncoder() {
	}

	private static byte[] deriveKey(String seed) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] digest = md.digest(seed.getBytes(UTF8));
			byte[] key = new byte[16];
			System.arraycopy(digest, 0, key, 0, key.length);
			return key;
		} catch (GeneralSecurityException e) {
			throw new RuntimeException("SHA-256 not available", e);
		}
	}

	/** Switches to the key used before settings revision 4. */
	public static synchronized void useOldKey() {
		sKey = OLD_KEY;
	}

	/** Switches to the current key. */
	public static synchronized void useNewKey() {
		sKey = NEW_KEY;
	}

	public static synchronized byte[] encrypt(byte[] data) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			sRandom.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sKey, "AES"), new IvParameterSpec(iv));
			byte[] body = cipher.doFinal(data);
			byte[] out = new byte[iv.length + body.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(body, 0, out, iv.length, body.length);
			return out;
		} catch (GeneralSecurityException e) {
			throw new RuntimeException("Encryption failed: " + e);
		}
	}

	public static synchronized byte[] decrypt(byte[] data) {
		if (data == null || data.length <= IV_LENGTH) {
			throw new IllegalArgumentException("Not an encrypted block.");
		}
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sKey, "AES"), new IvParameterSpec(data, 0, IV_LENGTH));
			return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("Decryption failed: " + e);
		}
	}

	public static String encrypt(String text) {
		return Base64.encodeToString(encrypt(text.getBytes(UTF8)), Base64.NO_WRAP);
	}

	public static String decrypt(String text) {
		return new String(decrypt(Base64.decode(text, Base64.NO_WRAP)), UTF8);
	}

	/**
	 * Replaces every separator in text with the escape string, so the result can be joined with
	 * raw separators. The escape's first character is itself written followed by a '!'
	 * (e.g. "%" becomes "%!" for the escape "%%"), which keeps the mapping reversible.
	 */
	public static String encodeSeparator(String text, String separator, String escape) {
		if (text == null) {
			return null;
		}
		char escChar = escape.charAt(0);
		StringBuilder sb = new StringBuilder(text.length() + 8);
		int i = 0;
		while (i < text.length()) {
			if (text.startsWith(separator, i)) {
				sb.append(escape);
				i += separator.length();
			} else {
				char c = text.charAt(i++);
				sb.append(c);
				if (c == escChar) {
					sb.append('!');
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Reverses encodeSeparator. Text that holds no escapes (e.g. written by hand in branding) is
	 * returned as it is.
	 */
	public static String decodeSeparator(String text, String separator, String escape) {
		if (text == null) {
			return null;
		}
		char escChar = escape.charAt(0);
		StringBuilder sb = new StringBuilder(text.length());
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c == escChar && i + 1 < text.length() && text.charAt(i + 1) == '!') {
				sb.append(c);
				i += 2;
			} else if (text.startsWith(escape, i)) {
				sb.append(separator);
				i += escape.length();
			} else {
				sb.append(c);
				i++;
			}
		}
		return sb.toString();
	}
}
