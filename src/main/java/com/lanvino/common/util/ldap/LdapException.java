/*
 * Checked exception whose message keeps only the trimmed text after the first colon of the given
 * message.
 */
package com.lanvino.common.util.ldap;

public class LdapException extends Exception {
	
	private static final long serialVersionUID = -6170767292338686648L;

	public LdapException(String message) {
		super(getCorrectErrorMessage(message));
	}

	/**
	 * For "err: bad bind", indexOf gives 3, so substring(4) trims to "bad bind". With no colon,
	 * indexOf gives -1 and the whole message is kept.
	 */
	private static String getCorrectErrorMessage(String message) {
		return message.substring(message.indexOf(":") + 1).trim();
	}

}
