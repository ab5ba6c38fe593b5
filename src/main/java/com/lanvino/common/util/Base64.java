package com.lanvino.common.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 (RFC 4648) of byte arrays: encoding without line breaks, decoding that skips line breaks.
 */
public class Base64 {

	private Base64() {
	}

	public static String encodeBytes(byte[] source) {
		return new String(java.util.Base64.getEncoder().encode(source), StandardCharsets.US_ASCII);
	}

	public static byte[] decode(String s) {
		return java.util.Base64.getMimeDecoder().decode(s);
	}
}
