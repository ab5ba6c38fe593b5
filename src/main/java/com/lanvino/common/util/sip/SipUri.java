package com.lanvino.common.util.sip;

/**
 * Parsing of SIP contact addresses.
 */
public class SipUri {

	private SipUri() {
	}

	/**
	 * User and domain parts of a contact. The domain keeps any ";parameters" after it; both are
	 * empty strings when absent, never null.
	 */
	public static class ParsedSipContactInfos {
		public String userName = "";
		public String domain = "";
	}

	/**
	 * Parses a contact such as "Alice" &lt;sip:alice@example.com;transport=tcp&gt;, sip:alice@example.com
	 * or alice@example.com: the display name and angle brackets are dropped, then the scheme
	 * (sip:, sips:, tel:), then the part before '@' is the user and the rest the domain. Without
	 * '@' the whole address is the user.
	 */
	public static ParsedSipContactInfos parseSipContact(String contact) {
		ParsedSipContactInfos info = new ParsedSipContactInfos();
		if (contact == null)
			return info;
		String address = contact.trim();
		int open = address.indexOf('<');
		if (open >= 0) {
			int close = address.indexOf('>', open);
			address = close > open ? address.substring(open + 1, close) : address.substring(open + 1);
		}
		address = address.trim();
		String lower = address.toLowerCase();
		if (lower.startsWith("sip:") || lower.startsWith("tel:"))
			address = address.substring(4);
		else if (lower.startsWith("sips:"))
			address = address.substring(5);
		int at = address.indexOf('@');
		if (at >= 0) {
			info.userName = address.substring(0, at);
			info.domain = address.substring(at + 1);
		} else {
			info.userName = address;
		}
		return info;
	}
}
